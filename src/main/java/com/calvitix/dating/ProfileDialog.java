/*
 * Shows a user's profile in a title-less dialog. On each start it asks ChatService for the profile
 * of the given id. The reply arrives through setProfile, which posts the filling of the name and
 * statistics views to the activity's UI thread. The OK button dismisses the dialog.
 */
package com.calvitix.dating;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calvitix.chat.OnProfileReceived;

import org.json.JSONObject;

public class ProfileDialog extends Dialog implements OnProfileReceived, View.OnClickListener
{
    private final Activity activity;
    private final String id;
    private final boolean own;
    private final MyAPP app;
    private final ChatService chatService;

    public ProfileDialog(Activity activity, String id, boolean own, MyAPP app, ChatService chatService)
    {
        super(activity);
        this.activity = activity;
        this.id = id;
        this.own = own;
        this.app = app;
        this.chatService = chatService;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.profile);
        Window window = getWindow();
        if(window != null)
            window.setBackgroundDrawableResource(R.color.translucent_black);
        findViewById(R.id.ok).setOnClickListener(this);
    }

    @Override
    protected void onStart()
    {
        // Asks again on every start, so reopening the dialog fetches the profile anew.
        chatService.getProfile(id, this);
    }

    @Override
    public void onClick(View v)
    {
        dismiss();
    }

    @Override
    public void setProfile(JSONObject profile)
    {
        // Views may only be changed on the UI thread, so the update is posted there whichever
        // thread delivers the profile.
        activity.runOnUiThread(new ProfileRunnable(profile));
    }

    private class ProfileRunnable implements Runnable
    {
        private final JSONObject profile;

        ProfileRunnable(JSONObject profile)
        {
            this.profile = profile;
        }

        @Override
        public void run()
        {
            TextView name = findViewById(R.id.name);
            // The opt getters tolerate missing fields: no name gives "", no colour or rockets give
            // 0, and no online flag reads as offline.
            name.setText(profile.optString("name"));
            name.setTextColor(profile.optInt("color"));
            // For 5 rockets, online and not moderator, the text is "5 " plus the rockets string, a
            // newline, then the online string; a moderator adds a third line.
            String info = profile.optInt("rockets") + " " + activity.getString(R.string.rockets) + "\n"
                    + activity.getString(profile.optBoolean("online") ? R.string.online : R.string.offline);
            if(profile.optBoolean("moderator"))
                info += "\n" + activity.getString(R.string.moderator);
            ((TextView) findViewById(R.id.stat)).setText(info);
        }
    }
}
