/*
 * End-to-end tests of the left drawer against the local chat server. They cover nickname checks
 * and sending, the sound and language-filter buttons, the screen-notification and always-online
 * switches, the admin language chooser with hidden messages, and Google sign-in. Settings are
 * checked through stored preferences and list contents, and server effects through the frames a
 * protocol peer receives.
 */
package com.calvitix.dating;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class DrawerTest extends AppTest {
    @Test
    public void aNewNicknameIsCheckedAndSentWhenTheDrawerCloses() throws Exception {
        Peer bob = peer("7", "pw7");
        login("0", "");
        View menu = view(R.id.drawerMenuButtonhuhu);
        // Wraps the original click listener to count how often a touch sequence opens the drawer.
        View.OnClickListener open = shadowOf(menu).getOnClickListener();
        AtomicInteger clicks = new AtomicInteger();
        menu.setOnClickListener(v -> {
            clicks.incrementAndGet();
            open.onClick(v);
        });
        // A move at the same point between down and up must still count as exactly one click.
        touch(menu, 1, 1, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP);
        assertEquals(1, clicks.get());
        assertTrue(view(R.id.left_drawer).isShown());
        EditText nick = view(R.id.edit_nick);
        // A fresh user's nickname defaults to "User " plus the assigned id.
        assertEquals("User " + app.getMyID(), nick.getText().toString());
        nick.setText("Bob");
        // The taken name is reported only after a server round trip, so the test waits for the
        // error view.
        waitFor(() -> view(R.id.nickerror).isShown());
        assertEquals(activity.getString(R.string.nameexists), ((TextView) view(R.id.nickerror)).getText());
        nick.setText("Alice");
        ((DrawerLayout) view(R.id.drawer_layout)).closeDrawer(Gravity.LEFT);
        send("new name");
        waitFor(() -> bob.got("text").optString("message").equals("new name"));
        assertEquals("Alice", bob.got("text").getString("name"));
        nick.setText("Carol");
        // A second rename right after the first is expected to be refused with the wait text.
        assertEquals("wait 15 minutes", ((TextView) view(R.id.nickerror)).getText().toString());
    }

    @Test
    public void soundLanguageAndAlwaysOnlineSettings() throws Exception {
        Peer bob = peer("7", "pw7");
        controller = login("0", "");
        Button sound = view(R.id.bSound);
        // Reads the current state first, so the toggle check holds whether sound started on or
        // off.
        boolean wasOn = sound.getText().equals(activity.getString(R.string.on));
        sound.performClick();
        assertEquals(activity.getString(wasOn ? R.string.off : R.string.on), sound.getText());
        // The default is the old value, so a missing key fails the check.
        assertEquals(!wasOn, app.getPrefs().getBoolean("sound", wasOn));

        // One French message and one in the device language set up the filter case.
        bob.say("bonjour", "lang", "fr");
        bob.say("hello", "lang", Locale.getDefault().getLanguage());
        waitFor(() -> list().contains("bonjour") && list().contains("hello"));
        // The first press filters to the device language and shows its display name; the second
        // press shows all messages again.
        view(R.id.langButton).performClick();
        assertEquals(Locale.getDefault().getDisplayLanguage(), ((Button) view(R.id.langButton)).getText());
        waitFor(() -> list().contains("hello") && !list().contains("bonjour"));
        view(R.id.langButton).performClick();
        waitFor(() -> list().contains("hello") && list().contains("bonjour"));

        view(R.id.screenNotifications).performClick();
        assertTrue(app.getPrefs().getBoolean("screen_notifications", false));
        view(R.id.alwaysonline).performClick();
        assertTrue(app.getPrefs().getBoolean("alwaysonline", false));
        // With always-online set, stopping the activity starts ChatService. Robolectric only
        // records that start, so onStartCommand is called by hand and must post a foreground
        // notification.
        controller.stop();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ChatService.class.getName(), started.getComponent().getClassName());
        service.onStartCommand(started, 0, 1);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void adminsPickALanguageAndSeeHiddenMessages() throws Exception {
        Peer bob = peer("7", "pw7");
        bob.say("bonjour", "lang", "fr");
        bob.say("hidden one", "lang", "en");
        // Waits for two received frames so both messages exist before one is hidden.
        waitFor(() -> bob.count("received") == 2);
        // got("text") is the last text message, the English one, and that one gets hidden.
        bob.send("type", "toggle_message", "id", bob.got("text").getString("_id"), "visible", false, "lang", "en");
        controller = login("1", "adminpw");
        waitFor(() -> app.getLangs().contains("fr"));
        // Restarting reloads the list once the languages are known.
        controller.stop().restart();
        settle();
        assertTrue(list().contains("bonjour"));
        view(R.id.drawerMenuButtonhuhu).performClick();
        // Admin login shows the moderator menu; showing hidden messages then swaps the list to the
        // hidden one.
        assertTrue(view(R.id.modMenu).isShown());
        view(R.id.showHiddenMessages).performClick();
        waitFor(() -> list().contains("hidden one") && !list().contains("bonjour"));
        view(R.id.langButton).performClick();
        // For admins the language button opens a chooser that lists app.getLangs() in order, so
        // the index of "fr" selects it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(app.getLangs().indexOf("fr"));
        assertEquals("fr", app.getLang());
        assertEquals("fr", ((Button) view(R.id.langButton)).getText());
        waitFor(() -> list().contains("bonjour") && !list().contains("hidden one"));
    }

    @Test
    public void googleSignInSendsTheTokenToTheServer() throws Exception {
        Peer bob = peer("7", "pw7");
        login("0", "");
        view(R.id.sign_in_button).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled sign-in leaves the activity running.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        assertFalse(activity.isFinishing());
        // OK without an id token shows "failed" and leaves the flag false; the default of true
        // makes a missing key fail.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        assertEquals("failed", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getPrefs().getBoolean("signedInByGoogle", true));
        view(R.id.sign_in_button).performClick();
        // With a token, the flag is stored as true.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra(GoogleSignInAccount.EXTRA_ID_TOKEN, "token-1"));
        assertTrue(app.getPrefs().getBoolean("signedInByGoogle", false));
        // The token reaches the server asynchronously, so the peer asks for the profile again
        // until gtoken matches.
        waitFor(() -> {
            bob.send("type", "userprofile", "id", app.getMyID());
            Thread.sleep(50);
            return bob.got("userprofile").optString("gtoken").equals("token-1");
        });
    }
}
