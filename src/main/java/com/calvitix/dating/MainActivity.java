/*
 * Runs the chat screen. It shows a RecyclerView of messages held in the `messages` map, keyed by
 * id, and mirrored in MessagesAdapter, plus a message editor and a left drawer of settings.
 * onStart binds ChatService and onStop unbinds it. When the connection arrives,
 * ChatServiceConnection passes the service to the adapter, registers this activity as its
 * callbacks and triggers a reload. Service callbacks post their UI work through runOnUiThread in
 * small Runnable classes. The field `to` switches between the public list (null) and a private
 * chat with one user id, and the reload methods clear both the map and the adapter before asking
 * the service for messages.
 */
package com.calvitix.dating;

import adrt.ADRTLogCatReader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.calvitix.chat.FindCallback;
import com.calvitix.chat.Message;
import com.calvitix.chat.PongListener;
import com.calvitix.chat.ServiceCallbacks;
import com.calvitix.chat.User;
import com.calvitix.chat.Util;
import com.calvitix.chat.callbacks.NameExistsCallback;
import com.calvitix.dating.games.ChessDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener, DrawerLayout.DrawerListener, View.OnLongClickListener, AdapterView.OnItemClickListener, ServiceCallbacks, View.OnLayoutChangeListener, TextWatcher, View.OnTouchListener, MessageCallbacks, PopupMenu.OnMenuItemClickListener, GoogleApiClient.OnConnectionFailedListener, FindCallback, NameExistsCallback {

    /**
     * Request code passed to startActivityForResult in signIn and matched again in
     * onActivityResult.
     */
    private static final int RC_SIGN_IN = 1;
    /**
     * Item ids for the long-press popup built in onMessageLongClick; onMenuItemClick switches on
     * them, so each id must stay distinct within that menu.
     */
    private static final int MENUITEM_REFER = 0;
    private static final int MENUITEM_BLOCK = 1;
    private static final int MENUITEM_TOGGLE = 2;
    private static final int MENUITEM_TOGGLEALL = 3;
    private static final int MENUITEM_MESSAGES = 4;
    private static final int MENUITEM_MODERATOR = 5;
    private static final int MENUITEM_DELETE = 6;
    private static final int MENUITEM_DELETEALL = 7;
    private static final int MENUITEM_BAN = 8;
    private static final int MENUITEM_PING = 9;
    private static final int MENUITEM_PROFILE = 10;
    private static final int MENUITEM_GETMODERATOR = 11;
    private static final int MENUITEM_CHAT = 12;
    private static final int MENUITEM_CHESS = 13;
    /**
     * Host queried by GetNtpTime on a background thread; the answer only sets timeDiff.
     */
    private static String TIME_SERVER = "time-a.nist.gov";
    /**
     * Holds the last text passed to toast().
     */
    private static String totoast;

    private final int glViewID = 0;
    /**
     * Nickname typed in the drawer editor, stored by afterTextChanged and sent by onDrawerClosed
     * only while nickChanged is true.
     */
    private String newnick;
    private Button langButton;
    private String nick;

    /**
     * Callable from any thread: the text is posted through ToastRunnable, so showToast builds and
     * shows the Toast on the UI thread.
     */
    private void toast(String text) {
        totoast = text;
        runOnUiThread(new ToastRunnable(text));
    }

    private class ToastRunnable implements Runnable {
        private final String text;

        ToastRunnable(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            showToast(text);
        }
    }

    /**
     * Points used by the rocket branch of onLongClick, which sends one rocket per point and then
     * empties the list; the removal and the clear are wrapped in synchronized(rs).
     */
    public static final ArrayList<PointF> rs = new ArrayList<>();
    /**
     * today is captured once in onCreate; thatDay is the next New Year's midnight, and
     * getRemainingMillis subtracts the two.
     */
    private Calendar today;
    private Calendar thatDay;
    private boolean landscape;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private MessagesAdapter mAdapter;
    /**
     * Messages currently listed, by id. The adapter keeps its own ordered keys (addKey,
     * addNextKey, removeKey), so every removal here is paired with a removeKey on the adapter, and
     * the reload paths clear both.
     */
    private HashMap<String, Message> messages = new HashMap<>();
    /**
     * Set by MessageScrollListener before loadMore. It is reset when a paged message arrives, in
     * autoScroll and in getMessages, so scrolling near the top sends no second page request in
     * between.
     */
    private boolean loading;
    /**
     * Open chess game, or null before startChess; AddMessageRunnable uses it to mark chess
     * messages from the current opponent as seen instead of listing them.
     */
    private ChessDialog chess = null;

    /**
     * Does nothing when no view has focus.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void updateMessage(String id, String newText) {
        runOnUiThread(new UpdateMessageRunnable(id, newText));
    }

    private class UpdateMessageRunnable implements Runnable {
        private final String id;
        private final String text;

        UpdateMessageRunnable(String id, String text) {
            this.id = id;
            this.text = text;
        }

        @Override
        public void run() {
            // The message may already be gone from the map; the adapter's notifyItemChanged takes
            // the message id, not a position.
            Message message = messages.get(id);
            if (message != null)
                message.setUpdatedMessage(text);
            mAdapter.notifyItemChanged(id);
        }
    }

    /**
     * These listener methods have empty bodies: a failed connection of the sign-in client, drawer
     * sliding and state changes, in-progress text changes, list item clicks and remove requests
     * change nothing here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void remove(String to) {

    }

    /**
     * Closes the drawer and opens a ChessDialog with the opponent id and this user's id parsed as
     * integers, for example "42" and "7" become setPlayer(42, 7). A non-numeric id throws
     * NumberFormatException, which is shown as a toast, and the dialog is not shown.
     */
    private void startChess(String to, String toname) {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
        chess = new ChessDialog(this, app, chatService);
        try {
            chess.setPlayer(Integer.valueOf(to), Integer.valueOf(app.getMyID()));
            chess.show();
        } catch (final NumberFormatException e) {
            toast(e.toString());
        }
    }

    /**
     * One Toast reused by AddMessageRunnable for previews of new messages; each preview replaces
     * its view. showToast creates its own Toast instead.
     */
    private Toast toast;

    @Override
    protected void onCreate(Bundle b) {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        super.onCreate(b);

        // The rocket counter and the start of its window survive recreation through
        // onSaveInstanceState.
        if (b != null) {
            rockets = b.getInt("rockets", 0);
            lastRocket = b.getLong("lastRocket", 0);
        }
        today = Calendar.getInstance();

        thatDay = Calendar.getInstance();
        int yearNow = today.get(Calendar.YEAR);

        // For current year Y the target is 00:00:00 on 1 January of Y+1.
        thatDay.set(yearNow + 1, Calendar.JANUARY, 1, 0, 0, 0);
        // span holds span flags for the editor. The REFER menu case sets pos to 0 before reading
        // span.get(pos), so it reads this first entry.
        span.add(Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        app = (MyAPP) getApplication();
        prefs = app.getPrefs();
        lastNickChange = prefs.getLong("lastNickChange", 0);

        // Keeps the display on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.main);
        // Its view is set only when a preview is shown in AddMessageRunnable.
        toast = new Toast(getApplicationContext());

        mRecyclerView = findViewById(R.id.messagesList);
        mRecyclerView.setOnTouchListener(this);
        // onLayoutChange uses size changes of the list, such as the keyboard opening, to scroll to
        // the bottom once after the editor is tapped.
        mRecyclerView.addOnLayoutChangeListener(this);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // Turns on predictive item animations for the DefaultItemAnimator set above.
        mLayoutManager = new PredictiveLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mLayoutManager.setAutoMeasureEnabled(false);


        // Asks for older messages when the list is scrolled near its top.
        mRecyclerView.addOnScrollListener(new MessageScrollListener());
        // The adapter is created with a null chatService; ChatServiceConnection supplies the bound
        // service later through setChatService.
        mAdapter = new MessagesAdapter(app, messages, this, chatService);
        mRecyclerView.setAdapter(mAdapter);


        sendButton = findViewById(R.id.sendbutton);
        sendButton.setOnLongClickListener(this);
        msgEdit = findViewById(R.id.msgEdit);
        msgEdit.setOnClickListener(this);
        // Completion works on comma-separated tokens and starts after one typed character.
        msgEdit.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        msgEdit.setThreshold(1);


        nick = prefs.getString("nick", null);

        // Restored from prefs so that a spam penalty written by send() outlasts a restart.
        lastMessage = prefs.getLong("lastMessage", 0);
        content_frame = findViewById(R.id.content_frame);

        Configuration config = getResources().getConfiguration();

        landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;

        // The stored sound choice is overridden, and explode probability set to 0.7, when less
        // than 12 hours (43,200,000 ms) remain before New Year, or when more than 360 days remain,
        // which is the first days after 1 January. The 360L keeps 31,104,000,000 ms from
        // overflowing int. timeDiff is still 0 at this point because GetNtpTime starts only in
        // onStart.
        sound = prefs.getBoolean("sound", false);

        long remaining = getRemainingMillis();
        if (remaining < 12 * 3600 * 1000) {
            app.setExplodeP(0.7f);
            sound = true;
        } else if (remaining > 360L * 24 * 3600 * 1000) {
            app.setExplodeP(0.7f);
            sound = true;
        }
        Sound.turn(sound);

        // A launch intent with an "id" extra opens that private chat. The history request inside
        // privateChat returns early while unbound, and the reload after binding uses the `to` set
        // here.
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String to = bundle.getString("id");
                String toName = bundle.getString("name");
                if (to != null) {
                    privateChat(to, toName);
                }
            }
        }

        mDrawerLayout = findViewById(R.id.drawer_layout);

        mDrawerLayout.addDrawerListener(this);

        drawerButton = findViewById(R.id.drawerMenuButtonhuhu);

        drawerButton.setOnClickListener(this);

        // Takes the SIM country code, lowercased, and drops it unless it has exactly two letters.
        // Any exception from the telephony lookup is shown as a toast, and the locale fallback
        // below then applies.
        try {
            country_code = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso().toLowerCase();
            if (country_code.length() != 2)
                country_code = null;
        } catch (Exception e) {
            toast(e.getMessage());
        }

        if (country_code == null) {
            // getLocales exists from API 24 (N); older devices read the configuration's single
            // locale field.
            Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getResources().getConfiguration().getLocales().get(0) : getResources().getConfiguration().locale;
            country_code = locale.getCountry().toLowerCase();
        }
        if (country_code == null)
            country_code = Locale.getDefault().getCountry().toLowerCase();

        LinearLayout left_drawer = findViewById(R.id.left_drawer);
        // The drawer takes two thirds of the screen width, with integer division first: 1080 px
        // gives 1080/3*2 = 720, and 1000 px gives 333*2 = 666.
        int drawerWidth = getResources().getDisplayMetrics().widthPixels / 3 * 2;
        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) left_drawer.getLayoutParams();
        lp.width = drawerWidth;
        left_drawer.setLayoutParams(lp);
    }

    /**
     * Runs from onStart on every start, so the listeners are set again and the checkboxes are
     * reloaded from prefs each time.
     */
    private void initMenu() {

        langButton = findViewById(R.id.langButton);
        langButton.setOnCreateContextMenuListener(this);
        registerForContextMenu(langButton);

        findViewById(R.id.screenNotifications).setOnClickListener(this);
        ((CheckBox) findViewById(R.id.screenNotifications)).setChecked(prefs.getBoolean("screen_notifications", false));

        findViewById(R.id.alwaysonline).setOnClickListener(this);
        ((CheckBox) findViewById(R.id.alwaysonline)).setChecked(prefs.getBoolean("alwaysonline", false));

        // The moderator menu is shown only to moderators, and the admin menu only when the user is
        // also a moderator.
        if (app.isModerator()) {
            findViewById(R.id.modMenu).setVisibility(View.VISIBLE);
            if (app.isAdmin()) {
                findViewById(R.id.adminMenu).setVisibility(View.VISIBLE);
            }
        }
        Button bSound = findViewById(R.id.bSound);
        if (sound)
            bSound.setText(getString(R.string.on));
        else
            bSound.setText(getString(R.string.off));

        bSound.setOnClickListener(this);

        findViewById(R.id.screenNotifications).setOnClickListener(this);
        findViewById(R.id.alwaysonline).setOnClickListener(this);

        findViewById(R.id.langButton).setOnClickListener(this);
        findViewById(R.id.showHiddenMessages).setOnClickListener(this);
        findViewById(R.id.clrBL).setOnClickListener(this);
        // The clear button shows the blacklist size, for example "Clear Blacklist (3)", and stays
        // hidden when the list is empty.
        if (app.blackListSize() > 0) {
            Button b = findViewById(R.id.clrBL);
            b.setVisibility(View.VISIBLE);
            b.setText("Clear Blacklist (" + app.blackListSize() + ")");
        }
        // When a language filter is set, the button shows the device's display language and
        // only-my-language mode is switched on.
        if (app.getLang() != null) {
            ((Button) findViewById(R.id.langButton)).setText(Locale.getDefault().getDisplayLanguage());
            app.setOnlyMyLanguage(true);
        }
        nickEditText = findViewById(R.id.edit_nick);
        nickEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Each edit of the nickname field goes through afterTextChanged, which checks the cooldown
        // and asks the service whether the name is taken.
        nickEditText.addTextChangedListener(this);
        nickError = findViewById(R.id.nickerror);
        findViewById(R.id.sign_in_button).setOnClickListener(this);

    }

    /**
     * Called by the service; the animation runs on the UI thread in ShakeRunnable.
     */
    @Override
    public void shake(String message_id) {
        runOnUiThread(new ShakeRunnable(message_id));
    }

    /**
     * Fills the nickname field from the current user. setText fires afterTextChanged: outside the
     * 15-minute cooldown the unchanged name sets nickChanged to false, and inside it the "wait 15
     * minutes" error appears.
     */
    @Override
    public void onDrawerOpened(View drawerView) {
        User user = app.getMyUser();
        if (user != null) {
            nickEditText.setText(user.getName());
            nickEditText.setTextColor(user.getColor());
            nickEditText.setFocusable(true);
            nickEditText.setEnabled(true);
        }
    }

    /**
     * A pending nickname is sent only when the drawer closes. This also starts the 15-minute
     * cooldown and persists it, and the flag is cleared so the name is not sent twice.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        if (nickChanged) {
            chatService.setNick(newnick);
            lastNickChange = System.currentTimeMillis();
            prefs.edit().putLong("lastNickChange", lastNickChange).apply();
            nickChanged = false;
        }
    }

    private class ShakeRunnable implements Runnable {
        private final String id;

        ShakeRunnable(String id) {
            this.id = id;
        }

        /**
         * Animates the row only when it is laid out, because findViewByPosition returns null for
         * off-screen rows. lastShake allows at most one shake per second across all messages.
         */
        @Override
        public void run() {
            int position = mAdapter.getPosition(id);
            if (position >= 0) {
                View v = mLayoutManager.findViewByPosition(position);
                if (v != null) {
                    if (System.currentTimeMillis() - lastShake < 1000) {
                        return;
                    }
                    lastShake = System.currentTimeMillis();
                    v.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.insert_animation));
                }
            }
        }
    }

    /**
     * A tap toggles the timestamp, sends a "shake" message whose text is the tapped message's id,
     * and plays a sound based on the message text.
     */
    @Override
    public void onMessageClick(Message message, View view) {
        message.showTime(app.isModerator());
        Message m = new Message();
        m.setType("shake");
        m.setMessage(message.getId());
        chatService.sendMessage(m);
        Sound.play(message.getMessage());
    }


    /**
     * Stores screen_notifications as true for any permission result, whatever grantResults
     * contain.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        prefs.edit().putBoolean("screen_notifications", true).apply();
    }

    /**
     * Inserts one message from a page of older ones at the top (addNextKey and position 0). Ids
     * already listed are skipped, and loading is reset first so the scroll listener can request
     * the next page.
     */
    private class NextMessageRunnable implements Runnable {
        private final Message message;

        NextMessageRunnable(Message message) {
            this.message = message;
        }

        @Override
        public void run() {
            loading = false;
            if (messages.containsKey(message.getId()))
                return;
            message.setTimestampString(Util.getTimestampString(MainActivity.this, message.getTs()));
            // Public view: private messages (non-null getTo) are hidden once seen or when sent by
            // this user, so only unseen private messages to this user appear. A message that
            // refers to this user is reported as seen.
            if (to == null) {
                if (message.getTo() != null && (message.seen() || app.getMyID().equals(message.getFrom())))
                    return;
                messages.put(message.getId(), message);
                mAdapter.addNextKey(message);
                mAdapter.notifyItemInserted(0);
                if (app.getMyID().equals(message.getRefer())) {
                    if (!message.seen()) {
                        chatService.seen(message.getId());
                    }
                }
            } else if ((app.getMyID().equals(message.getFrom()) && to.equals(message.getTo())) || (to.equals(message.getFrom()) && app.getMyID().equals(message.getTo()))) {
                messages.put(message.getId(), message);
                mAdapter.addNextKey(message);
                mAdapter.notifyItemRangeInserted(0, 1);
                if (app.getMyID().equals(message.getTo())) {
                    if (!message.seen()) {
                        chatService.seen(message.getId());
                    }
                }
            }
        }
    }

    /**
     * Receives each result of a history or search request. Objects that are not Message are
     * ignored, and blacklisted senders are dropped before anything is posted.
     */
    @Override
    public void next(Object o) {
        if (o instanceof Message) {
            Message message = (Message) o;
            if (!app.isInBlacklist(message.getFrom())) {
                runOnUiThread(new NextMessageRunnable(message));
            }
        }
    }

    @Override
    public void onLoggedIn() {
        runOnUiThread(new LoggedInRunnable());
    }

    private class LoggedInRunnable implements Runnable {
        @Override
        public void run() {
            getMessages();
        }
    }

    /**
     * Builds a local message from sender "0" with the color derived from that id. Nothing is sent
     * to the service.
     */
    @Override
    public void setSystemMessage(String message) {
        final Message m = new Message("S");
        m.setTs(System.currentTimeMillis());
        m.setMessage(message);
        m.setFrom("0");
        m.setColor(Util.getColorFromId(m.getFrom()));
        m.setName("S");
        runOnUiThread(new SystemMessageRunnable(m));
    }

    private class SystemMessageRunnable implements Runnable {
        private final Message message;

        SystemMessageRunnable(Message message) {
            this.message = message;
        }

        @Override
        public void run() {
            // The matching adapter key is removed before adding, so a system message with a
            // repeated id replaces the earlier line instead of doubling it.
            mAdapter.removeKey(message.getId());
            messages.put(message.getId(), message);
            mAdapter.addKey(message);
        }
    }

    @Override
    public void disconnected() {
        runOnUiThread(new DisconnectedRunnable());
    }

    private class DisconnectedRunnable implements Runnable {
        @Override
        public void run() {
            msgEdit.setHint("offline...");
        }
    }

    /**
     * Marks the listed message as seen and refreshes its row; an unknown id only triggers the
     * refresh call.
     */
    @Override
    public void seenFromServer(String message_id) {
        runOnUiThread(new SeenRunnable(message_id));
    }

    private class SeenRunnable implements Runnable {
        private final String id;

        SeenRunnable(String id) {
            this.id = id;
        }

        @Override
        public void run() {
            Message message = messages.get(id);
            if (message != null)
                message.setSeen(true);
            mAdapter.notifyItemChanged(id);
        }
    }

    /**
     * Acts on selectedMessage, which onMessageLongClick set just before showing the popup.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        int menuItemIndex = item.getItemId();
        String from = selectedMessage.getFrom();
        switch (menuItemIndex) {
            case MENUITEM_REFER:
                // A selection start or end of -1 is clamped to 0. The author's name is inserted in
                // place of the selection, with a leading space when the previous character is not
                // one. For example, cursor 2 in "hi" inserts " Bob ", colored over start to
                // start+5. send() later encodes the text as HTML because refer is set.
                int start = Math.max(msgEdit.getSelectionStart(), 0);
                int end = Math.max(msgEdit.getSelectionEnd(), 0);
                String preStr = "";
                if (start > 0 && msgEdit.getText().charAt(start - 1) != ' ')
                    preStr = " ";
                String referText = preStr + selectedMessage.getName() + " ";

                pos = 0;
                msgEdit.getText().replace(Math.min(start, end), Math.max(start, end),
                        referText, 0, referText.length());
                msgEdit.getText().setSpan(new ForegroundColorSpan(selectedMessage.getColor()), start, start + referText.length(), span.get(pos));
                refer = selectedMessage.getFrom();
                referLang = selectedMessage.getLang();
                msgEdit.requestFocus();
                break;
            // Blacklists the sender, then removes all of their listed messages. iterator.remove
            // avoids a ConcurrentModificationException while iterating the key set.
            case MENUITEM_BLOCK:
                app.addToBlacklist(from);
                Iterator<String> it = messages.keySet().iterator();
                while (it.hasNext()) {
                    Message msg = messages.get(it.next());
                    if (msg != null) {
                        if (msg.getFrom().equals(from)) {
                            it.remove();
                            mAdapter.removeKey(msg.getId());
                        }
                    }
                }
                break;
            // The selected message's flag flips first, and that new value is applied to all of the
            // sender's listed messages; when hiding, they are also removed from the list.
            case MENUITEM_TOGGLEALL:
                selectedMessage.setVisible(!selectedMessage.isVisible());
                mAdapter.notifyItemChanged(this.selectedMessage.getId());
                toggleMessages(this.selectedMessage.getFrom(), this.selectedMessage.isVisible());
                break;
            case MENUITEM_TOGGLE:
                toggleMessage(this.selectedMessage);
                break;
            // Replaces the list with that sender's messages.
            case MENUITEM_MESSAGES:
                getMessages(from);
                break;
            case MENUITEM_MODERATOR:
                toast(from);
                toggleModerator(from, !this.selectedMessage.isModerator());
                break;
            case MENUITEM_DELETE:
                chatService.sendDeleteMessage(selectedMessage.getId());
                break;
            case MENUITEM_DELETEALL:
                deleteMessages(selectedMessage.getFrom());
                break;
            // Admins ban for 2 days (172,800,000 ms) and moderators for 1 hour (3,600,000 ms); for
            // anyone else this case does nothing.
            case MENUITEM_BAN:
                if (app.isAdmin())
                    banUser(selectedMessage.getFrom(), 2 * 24 * 3600 * 1000L);
                else if (app.isModerator()) {
                    banUser(selectedMessage.getFrom(), 3600 * 1000L);
                }
                break;
            case MENUITEM_PING:
                // The reply arrives through PongCallback as a "pong: <user>" toast.
                chatService.ping(selectedMessage.getFrom(), new PongCallback());
                break;
            case MENUITEM_PROFILE:
                // A system message answers with a local "hi" line instead of a profile. The third
                // ProfileDialog argument is true when the profile is this user's own.
                pos++;
                if (selectedMessage.isFromSystem())
                    setSystemMessage("hi");
                else
                    new ProfileDialog(this, selectedMessage.getFrom(), selectedMessage.getFrom().equals(app.getMyID()), app, chatService).show();
                break;
            case MENUITEM_GETMODERATOR:
                // Lists messages of the user recorded as the last one who toggled this message.
                getMessages(selectedMessage.getToggledFrom());
                break;
            case MENUITEM_CHAT:
                privateChat(from, this.selectedMessage.getName());
                break;
            case MENUITEM_CHESS:
                startChess(from, this.selectedMessage.getName());
                break;
            default:
        }
        return true;
    }

    private Message selectedMessage = null;

    /**
     * Everyone gets profile, refer, chat, chess and block. Moderators, and the author of the
     * message, also get hide/show, hide all/show all and messages. Admins who pass that check
     * additionally get the toggler's messages (when known), ping, moderator, delete, delete all
     * and ban.
     */
    @Override
    public boolean onMessageLongClick(Message message, View v) {
        selectedMessage = message;
        PopupMenu popup = new PopupMenu(this, v);
        Menu m = popup.getMenu();

        m.add(0, MENUITEM_PROFILE, 0, selectedMessage.getName() + "\n(" + selectedMessage.getTimestampString() + ")");
        m.add(0, MENUITEM_REFER, 0, "REFER");
        m.add(0, MENUITEM_CHAT, 0, "CHAT");
        m.add(0, MENUITEM_CHESS, 0, "CHESS");

        m.add(0, MENUITEM_BLOCK, 0, "BLOCK");
        if (app.isModerator() || app.getMyID().equals(selectedMessage.getFrom())) {
            int i = 0;
            if (selectedMessage.isVisible()) {
                m.add(0, MENUITEM_TOGGLE, i++, "hide");
                m.add(0, MENUITEM_TOGGLEALL, i++, "hide all");
            } else {
                m.add(0, MENUITEM_TOGGLE, i++, "show");
                m.add(0, MENUITEM_TOGGLEALL, i++, "show all");
            }
            m.add(0, MENUITEM_MESSAGES, i++, "messages");
            if (app.isAdmin()) {
                if (selectedMessage.getToggledFrom() != null) {
                    m.add(0, MENUITEM_GETMODERATOR, i, "messages from " + selectedMessage.getToggledFrom());
                }
                m.add(0, MENUITEM_PING, i++, "ping");
                m.add(0, MENUITEM_MODERATOR, i++, "moderator");
                m.add(0, MENUITEM_DELETE, i++, "delete");
                m.add(0, MENUITEM_DELETEALL, i++, "delete all");
                m.add(0, MENUITEM_BAN, i++, "ban");
            }
        }
        popup.setOnMenuItemClickListener(this);
        popup.show();

        return true;
    }

    /**
     * Time of the last shake animation; ShakeRunnable uses it to allow one per second.
     */
    private long lastShake;

    /**
     * A long press on the send button transforms and plays the editor text; a long press on any
     * other view fires rockets.
     */
    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.sendbutton: {
                String text = msgEdit.getText().toString();
                // "u" / "d" shifts every number in the text up or down by one
                if (text.startsWith("u") || text.startsWith("d")) {
                    int step = 1;
                    if (text.startsWith("d"))
                        step = -1;
                    // Parts that parse as integers are shifted; others stay as they are. For
                    // example "u 60 62 x" becomes "u 61 63 x", and "d 60" becomes "d 59". The
                    // sound is played from the transformed text.
                    String[] parts = text.split(" ");
                    for (int i = 0; i < parts.length; i++) {
                        try {
                            int value = Integer.valueOf(parts[i]);
                            parts[i] = (value + step) + "";
                        } catch (NumberFormatException e) {
                        }
                    }
                    text = TextUtils.join(" ", parts);
                    msgEdit.setText(text);
                }
                Sound.play(text);
                break;
            }
            // Rockets are limited per 34-second window. The counter resets once the window has
            // passed, and a new window starts when the counter is 0. Because the counter is
            // checked before each send, at most 16 rockets go out per window; the next point
            // instead produces one cooldown message. For example, a window that started 10 s ago
            // gives (-10) + 34 = 24 s. rs is cleared in every case.
            default: {
                if (System.currentTimeMillis() - lastRocket > 34000)
                    rockets = 0;
                if (rockets == 0)
                    lastRocket = System.currentTimeMillis();
                // Points beyond maxRockets (4, 16 for moderators, 100 for admins) are dropped from
                // index 0.
                while (rs.size() > maxRockets) {
                    synchronized (rs) {
                        rs.remove(0);
                    }
                }
                for (PointF f : rs) {
                    if (rockets > 15) {
                        setSystemMessage("cooldown " + ((lastRocket - System.currentTimeMillis()) / 1000 + 34) + " s");
                        break;
                    }
                    // Without a bound service the point is skipped and not counted.
                    if (chatService != null) {
                        chatService.sendRocket(f.x, f.y, app.getExplodeP());
                        rockets++;
                    }
                }
                synchronized (rs) {
                    rs.clear();
                }
                break;
            }
        }
        return true;
    }

    /**
     * Keeps the rocket window across recreation; onCreate reads these two keys back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("rockets", rockets);
        outState.putLong("lastRocket", lastRocket);
        super.onSaveInstanceState(outState);
    }

    /**
     * Null until ChatServiceConnection receives the binder.
     */
    private ChatService chatService;

    /**
     * Asks for the page before the adapter's first message by passing that message's timestamp, or
     * 0 when the adapter is empty.
     */
    private void loadMore() {
        if (chatService != null) {
            Message firstMessage = mAdapter.getFirst();
            if (firstMessage != null)
                chatService.next(firstMessage.getTs());
            else
                chatService.next(0);
        }
    }

    /**
     * Connects the sign-in client and starts the sign-in activity; the result comes back in
     * onActivityResult.
     */
    private void signIn() {
        mGoogleApiClient.connect();
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK shows the extras' values joined into one toast and
        // returns before the request code is checked, so a cancelled sign-in never reaches
        // handleSignInResult. Null data gives an empty toast.
        if (resultCode != RESULT_OK) {
            Bundle bundle = data == null ? null : data.getExtras();
            String text = "";
            if (bundle != null)
                for (String key : bundle.keySet()) {
                    text += bundle.get(key).toString();
                }
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }
        if (requestCode == RC_SIGN_IN) {
            handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
        } else {
            Toast.makeText(this, "onActivityResult not RC_SIGN_IN", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On success, the ID token is sent to the service when it is bound, and the flag lets onStart
     * sign in again automatically. On failure the flag is cleared.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            if (chatService != null && acct != null) {
                chatService.glogin(acct.getIdToken());
            }
            prefs.edit().putBoolean("signedInByGoogle", true).apply();
        } else {
            Toast.makeText(this, "failed", Toast.LENGTH_LONG).show();
            prefs.edit().putBoolean("signedInByGoogle", false).apply();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tapping the editor allows one scroll to the bottom on the next size change of the
            // list, such as the keyboard opening.
            case R.id.msgEdit:
                scrollToBottomAllowed = true;
                break;
            case R.id.drawerMenuButtonhuhu:
                openDrawer(view);
                break;
            case R.id.bSound:
                // The new state returned by Sound.toggle is shown on the button and persisted.
                sound = Sound.toggle();
                if (sound) {
                    ((Button) view).setText(getString(R.string.on));
                } else
                    ((Button) view).setText(getString(R.string.off));
                prefs.edit().putBoolean("sound", sound).apply();
                break;
            case R.id.langButton:
                toggleLang(view);
                break;
            case R.id.screenNotifications:
                prefs.edit().putBoolean("screen_notifications", ((CheckBox) view).isChecked()).apply();
                break;
            case R.id.alwaysonline:
                prefs.edit().putBoolean("alwaysonline", ((CheckBox) view).isChecked()).apply();
                break;
            case R.id.showHiddenMessages:
                showHiddenMessages(view);
                break;
            case R.id.clrBL:
                clearBlackList(view);
                break;
            case R.id.sign_in_button:
                signIn();
                break;
        }
    }

    /**
     * Handles buttons inside a message row: open a private chat, hide a private message, or accept
     * a chess invite. Accepting marks the invite seen, opens the game and removes the invite's row
     * from the adapter.
     */
    @Override
    public void onClick(Message message, View view) {
        switch (view.getId()) {
            case R.id.privateChatButton:
                privateChat(message.getFrom(), message.getName());
                break;
            case R.id.hidePM:
                hidePM(message.getId());
                break;
            case R.id.chess:
                chatService.seen(message.getId());
                startChess(message.getFrom(), message.getName());
                mAdapter.removeKey(message.getId());
                break;
        }
    }

    public void showFacts(View view) {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
        new FactsDialog(this, chatService).show();
    }

    /**
     * Last user list dialog opened; showRankings and showOnlineUsers both assign it.
     */
    private UserListDialog rankings;

    /**
     * The filter is {"admin":{"$ne":true}} and the sort is {"rockets":-1}. accumulate on fresh
     * objects cannot fail here, so the empty catch is never reached.
     */
    public void showRankings(View view) {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
        JSONObject sort = new JSONObject();
        JSONObject filter = new JSONObject();
        try {
            JSONObject admin = new JSONObject();
            admin.accumulate("$ne", true);
            filter.accumulate("admin", admin);
            sort.accumulate("rockets", -1);
        } catch (JSONException e) {
        }
        rankings = new UserListDialog(this, app, chatService, filter, sort);
        rankings.show();
    }

    /**
     * The filter is {"online":true} and the sort is {"online_ts":-1}.
     */
    public void showOnlineUsers(View view) {
        mDrawerLayout.closeDrawer(Gravity.LEFT);
        JSONObject sort = new JSONObject();
        JSONObject filter = new JSONObject();
        try {
            filter.accumulate("online", true);
            sort.accumulate("online_ts", -1);
        } catch (JSONException e) {
        }
        rankings = new UserListDialog(this, app, chatService, filter, sort);
        rankings.show();
    }

    private void clearBlackList(View view) {
        app.clearBlacklist();
        view.setVisibility(View.GONE);
    }

    /**
     * lastListTouch = 0 lets autoScroll scroll again at once. The spam window is 10 s: spamCount
     * grows by len/100 per sent text (250 characters add 2) and by 1 per acknowledgment in
     * ClearMessageRunnable. Above 5, lastMessage moves forward by 2 s per count and is persisted.
     * For example, a count of 6 moves it 12 s, so the reset comes 22 s after the original time.
     */
    public void send(View view) {
        lastListTouch = 0;
        if (System.currentTimeMillis() - lastMessage > 10000)//refresh spamCount
            spamCount = 0;
        if (spamCount == 0)//when there was nothing before
            lastMessage = System.currentTimeMillis();
        if (spamCount > 5) {
            Toast.makeText(this, "spamfilter", Toast.LENGTH_LONG).show();
            lastMessage += 1000 * spamCount * 2;
            prefs.edit().putLong("lastMessage", lastMessage).apply();
        } else {
            String messageText;
            if (refer == null)
                messageText = msgEdit.getText().toString();
            else
                messageText = Util.toHtml(msgEdit.getText());

            Message message = new Message();
            message.setRefer(refer);
            int len = message.setMessageRestricted(messageText);

            // Over 500: non-moderators are refused, moderators are refused over 1200, and between
            // 501 and 1200 only admins continue; other moderators return silently.
            if (len > 500) {
                if (app.isModerator()) {
                    if (len > 1200) {
                        Toast.makeText(this, "too long", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!app.isAdmin())
                        return;
                } else {
                    Toast.makeText(this, "too long", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            // A length of 0 sends nothing. When a refer is set, no language is attached, and refer
            // is cleared after one message.
            if (len != 0) {
                spamCount += len / 100;
                message.setTo(to);
                if (refer == null)
                    if (app.getLang() == null)
                        message.setLang(Locale.getDefault().getLanguage().toLowerCase());
                    else
                        message.setLang(app.getLang());
                refer = null;
                message.setMessage(messageText);
                message.setCountry(country_code);
                // messageText is non-empty here because len is not 0. "/" starts a command or a
                // search, "#" searches that tag, and anything else is sent. The send button stays
                // disabled until clearMsg or a reconnect enables it.
                char firstChar = messageText.charAt(0);
                switch (firstChar) {
                    case '/':
                        // "/nick name" needs exactly two parts, and the editor is cleared only
                        // when setNick accepts. "/rtext" needs moderator rights. Any other slash
                        // text becomes a search on the text after the slash.
                        String parts[] = messageText.split(" ");
                        if (parts.length > 0) {
                            String command = parts[0];
                            if (command.equals("/nick")) {
                                if (parts.length == 2) {
                                    if (setNick(parts[1]))
                                        msgEdit.setText("");
                                }
                                return;
                            } else if (command.equals("/rtext")) {
                                if (app.isModerator() && parts.length > 1)
                                    rtext(parts[1]);
                                msgEdit.setText("");
                                return;
                            } else if (command.equals("/posmods")) {
                                chatService.posMods();
                                return;
                            }
                        }
                        search(messageText.substring(1));
                        break;
                    case '#':
                        // The whole text, including '#', becomes a regex. For example "#music"
                        // gives "(^| )#music\b", which matches the tag at the start or after a
                        // space and ending at a word boundary.
                        search("(^| )" + messageText + "\\b");
                        break;
                    default:
                        view.setEnabled(false);
                        chatService.sendMessage(message);
                }
            }
        }

    }

    /**
     * The request is used as a JSON filter when it parses. Otherwise it is wrapped into an $or of
     * case-insensitive $regex matches on message and name. Text messages only are then required,
     * the list is cleared, and the search is started with a newest-first sort. This activity is
     * passed as the FindCallback, so results arrive through next(Object).
     */
    private void search(String request) {
        JSONObject filter;
        try {
            filter = new JSONObject(request);
        } catch (JSONException e) {
            filter = new JSONObject();
            JSONArray orArray = new JSONArray();
            try {
                JSONObject f = new JSONObject().accumulate("message", new JSONObject().accumulate("$regex", request).accumulate("$options", "i"));
                orArray.put(f);
                JSONObject f2 = new JSONObject().accumulate("name", new JSONObject().accumulate("$regex", request).accumulate("$options", "i"));
                orArray.put(f);
                orArray.put(f2);

                filter.accumulate("$or", orArray);
            } catch (JSONException e2) {
            }
        }
        try {
            filter.accumulate("type", "message");
            filter.accumulate("message_type", "text");
        } catch (JSONException e4) {
        }
        JSONObject sort;
        try {
            sort = new JSONObject().accumulate("ts", -1);
        } catch (JSONException e2) {
            return;
        }

        messages.clear();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();
        chatService.find(filter, sort, "usermsg", this);
        chatService.next(0);
    }

    private void openDrawer(View view) {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Old and new heights are computed the same way, so only their difference matters. The scroll
     * happens once and clears the flag, so later size changes do not scroll until the editor is
     * tapped again.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oleft, int otop, int oright, int obottom) {
        switch (v.getId()) {
            case R.id.messagesList:
                int oldh = otop - obottom;
                int newh = top - bottom;
                if (newh != oldh) {
                    if (scrollToBottomAllowed) {
                        scrollListToBottom();
                        scrollToBottomAllowed = false;
                    }
                }
                break;
        }
    }

    /**
     * Banned messages are shown only to admins and to their author. Blacklisted senders are
     * dropped before posting.
     */
    @Override
    public void addMessage(final Message message) {
        if (message.isBanned() && !app.isAdmin() && !app.getMyID().equals(message.getFrom()))
            return;
        if (app.isInBlacklist(message.getFrom())) {
            return;
        }
        runOnUiThread(new AddMessageRunnable(message));
    }

    private class AddMessageRunnable implements Runnable {
        private final Message message;

        AddMessageRunnable(Message message) {
            this.message = message;
        }

        @Override
        public void run() {
            // While a game with this sender is open, their chess messages are only marked seen, so
            // they never appear in the list.
            if (message.getType().equals("chess") && chess != null && chess.isShowing() && chess.getPlayer().equals(message.getFrom())) {
                chatService.seen(message.getId());
            } else {
                message.setTimestampString(Util.getTimestampString(MainActivity.this, message.getTs()));
                // The same rules as in NextMessageRunnable, but the message is appended at the
                // bottom with addKey.
                if (to == null) {
                    if (message.getTo() != null && (message.seen() || app.getMyID().equals(message.getFrom()))) {
                        return;
                    }
                    messages.put(message.getId(), message);
                    mAdapter.addKey(message);
                    if (app.getMyID().equals(message.getRefer())) {
                        if (!message.seen()) {
                            chatService.seen(message.getId());
                        }
                    }
                } else if ((app.getMyID().equals(message.getFrom()) && to.equals(message.getTo())) || (to.equals(message.getFrom()) && app.getMyID().equals(message.getTo()))) {
                    messages.put(message.getId(), message);
                    mAdapter.addKey(message);
                    if (app.getMyID().equals(message.getTo())) {
                        if (!message.seen()) {
                            chatService.seen(message.getId());
                        }
                    }
                }

                // This also runs when the private-chat branch did not list the message. At the
                // bottom the list scrolls; otherwise a message-styled preview appears at the top
                // as a Toast, and tapping it scrolls.
                if (listAtBottom()) {
                    autoScroll();
                } else {
                    LayoutInflater inflater = getLayoutInflater();
                    View layout = inflater.inflate(R.layout.message,
                            (ViewGroup) null);
                    layout.findViewById(R.id.msgWrapper).setBackgroundColor(Color.DKGRAY);
                    class MessageViewClickListener implements View.OnClickListener {
                        @Override
                        public void onClick(View v) {
                            autoScroll();
                        }
                    }
                    MessageViewClickListener click = new MessageViewClickListener();
                    layout.findViewById(R.id.msgWrapper).setOnClickListener(click);
                    layout.findViewById(R.id.msg).setOnClickListener(click);
                    layout.findViewById(R.id.nick).setOnClickListener(click);
                    TextView msgTextView = layout.findViewById(R.id.msg);
                    msgTextView.setText(message.getMessage());
                    Spanned text = Util.fromHtml(message.getMessageToDisplay());
                    msgTextView.setText(text);

                    TextView nickTextView = layout.findViewById(R.id.nick);

                    nickTextView.setText(message.getName());
                    nickTextView.setTextColor(message.getColor());
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(layout);
                    toast.show();
                }
            }
        }
    }

    /**
     * Scrolls only when the last touch ended more than 5 s ago. While a finger is down,
     * lastListTouch lies 100 s in the future, so the check fails until ACTION_UP plus 5 s.
     */
    private void autoScroll() {
        loading = false;
        if (System.currentTimeMillis() - lastListTouch > 5000)
            scrollListToBottom();
    }

    /**
     * Posted to the RecyclerView so the scroll runs after pending adapter changes are laid out.
     */
    private class ScrollToBottomRunnable implements Runnable {
        @Override
        public void run() {
            mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
        }
    }

    private void scrollListToBottom() {
        mRecyclerView.post(new ScrollToBottomRunnable());
    }

    /**
     * Index into span; onMenuItemClick resets it for REFER and increments it for PROFILE.
     */
    private int pos = 0;
    /**
     * Only records touch times for autoScroll and returns false, so the list still scrolls
     * normally.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case Menu.NONE:
            case R.id.messagesList:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_DOWN:
                        lastListTouch = System.currentTimeMillis() + 100000;
                        break;
                    case MotionEvent.ACTION_UP:
                        lastListTouch = System.currentTimeMillis();
                        break;
                }
                return false;
        }
        return false;
    }

    /**
     * The last two items count as the bottom. With 50 messages, a last visible position of 48
     * gives true and 47 gives false. The count comes from the map, not the adapter.
     */
    private boolean listAtBottom() {
        return mLayoutManager.findLastVisibleItemPosition() >= messages.size() - 2;
    }

    /**
     * Switches to a private conversation. The header color is derived from the user id, the
     * history between that user and this one is loaded, and the hint shows 1 or 0 depending on
     * whether the app knows the user.
     */
    private void privateChat(String to, String name) {
        this.to = to;
        mAdapter.setPrivate_chat(true);
        findViewById(R.id.privateChatLayout).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.pChatUserName)).setText(name);
        ((TextView) findViewById(R.id.pChatUserName)).setTextColor(Util.getColorFromId(to));
        getMessages(to, app.getMyID());
        if (app.getUser(to) != null) {
            msgEdit.setHint("online: 1");
        } else {
            msgEdit.setHint("online: 0");
        }
    }

    private SharedPreferences prefs;

    /**
     * Reports the message as seen and removes it locally; an unknown id touches only the service.
     */
    private void hidePM(String message_id) {
        chatService.seen(message_id);
        Message m = messages.remove(message_id);
        if (m != null)
            mAdapter.removeKey(message_id);
    }

    /**
     * When unbound it returns before clearing anything, so the current list stays. The public list
     * uses the current language filter with hidden messages excluded; private mode loads the
     * history with `to`.
     */
    private void getMessages() {
        if (chatService == null)
            return;

        messages.clear();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        loading = false;
        lastListTouch = 0;
        if (to == null)
            chatService.getMessageList(false, app.getLang(), this);
        else {
            chatService.getMessageHistory(app.getMyID(), to);
        }
    }

    /**
     * v may be null; onBackPressed calls this without a view.
     */
    public void closePrivateChat(View v) {
        mAdapter.setPrivate_chat(false);
        to = null;

        findViewById(R.id.privateChatLayout).setVisibility(View.GONE);

        getMessages();

        msgEdit.setHint("online: " + app.getUserCount());
    }

    /**
     * A visible message is removed locally at once; a hidden one stays listed until the service's
     * toggleMessage callback. The request carries the opposite of the current visibility.
     */
    private void toggleMessage(Message m) {
        if (m.isVisible()) {
            Message msg = this.messages.remove(m.getId());
            if (msg != null)
                mAdapter.removeKey(m.getId());
        }
        chatService.toggle_message(Locale.getDefault().getLanguage(), m.getId(), !m.isVisible());
    }

    /**
     * Sends a toggle for each listed message from the sender; when hiding, each is also removed,
     * using iterator.remove to keep the iteration valid.
     */
    private void toggleMessages(String from, boolean visible) {
        Iterator<String> it = messages.keySet().iterator();
        while (it.hasNext()) {
            Message msg = messages.get(it.next());
            if (msg != null) {
                if (msg.getFrom().equals(from)) {
                    chatService.toggle_message(Locale.getDefault().getLanguage(), msg.getId(), visible);
                    if (!visible) {
                        it.remove();
                        mAdapter.removeKey(msg.getId());
                    }
                }
            }
        }
    }

    private void toggleModerator(String from, boolean moderator) {
        chatService.toggleModerator(from, moderator);
    }

    /**
     * Service callback for a visibility change made by `from`.
     */
    @Override
    public void toggleMessage(String id, boolean visible, String from) {
        runOnUiThread(new ToggleMessageRunnable(id, visible, from));
    }

    private class ToggleMessageRunnable implements Runnable {
        private final String id;
        private final boolean visible;
        private final String from;

        ToggleMessageRunnable(String id, boolean visible, String from) {
            this.id = id;
            this.visible = visible;
            this.from = from;
        }

        @Override
        public void run() {
            Message message = messages.get(id);
            if (message != null) {
                // This user's own messages are never changed here. Moderators keep the message and
                // see its new state and who toggled it; others lose it from the list.
                if (!message.getFrom().equals(app.getMyID())) {
                    if (app.isModerator()) {
                        message.setVisible(visible);
                        message.setToggledFrom(from);
                        mAdapter.notifyItemChanged(message.getId());
                    } else {
                        Message m = messages.remove(id);
                        if (m != null)
                            mAdapter.removeKey(id);
                    }
                }
            }
        }
    }

    @Override
    public void deleteMessage(String id) {
        runOnUiThread(new DeleteMessageRunnable(id));
    }

    private class DeleteMessageRunnable implements Runnable {
        private final String id;

        DeleteMessageRunnable(String id) {
            this.id = id;
        }

        @Override
        public void run() {
            Message m = messages.remove(id);
            if (m != null)
                mAdapter.removeKey(id);
        }
    }

    /**
     * Only requests deletion; rows disappear when the service answers with deleteMessage for each
     * id.
     */
    private void deleteMessages(String from) {
        for (String key : messages.keySet()) {
            Message msg = messages.get(key);
            if (msg != null) {
                if (from.equals(msg.getFrom())) {
                    chatService.sendDeleteMessage(msg.getId());
                }
            }
        }
    }

    /**
     * Deletes the user's listed messages before sending the ban with its period in milliseconds.
     */
    private void banUser(String id, long period) {
        Toast.makeText(MainActivity.this, id, Toast.LENGTH_LONG).show();
        deleteMessages(id);
        chatService.banUser(id, period);
    }

    private ImageButton sendButton;
    private long lastRocket;
    private MultiAutoCompleteTextView msgEdit;
    private RelativeLayout content_frame;
    private boolean sound;
    private boolean scrollToBottomAllowed;
    private int rockets;
    private long lastListTouch;
    /**
     * NTP time minus device time in milliseconds, 0 until GetNtpTime succeeds. For example, a
     * device 3 s slow gives 3000.
     */
    private long timeDiff;
    private String referLang;
    /**
     * Default used only when every lookup in onCreate fails.
     */
    private String country_code = "de";
    /**
     * Upper limit of points fired per long press; ConnectedRunnable raises it to 16 for moderators
     * and 100 for admins.
     */
    private int maxRockets = 4;
    /**
     * Id of the author referenced by REFER. While set, send() encodes the editor as HTML and
     * attaches no language; it is cleared after one message.
     */
    private String refer = null;
    private DrawerLayout mDrawerLayout;
    private MenuButton drawerButton;
    private ArrayList<Integer> span = new ArrayList<>();

    /**
     * Language items use ids 0 to n-1. i is incremented after the loop, so "all" gets id n+1; for
     * example, three languages give ids 0, 1, 2 and 4. onContextItemSelected treats any id of n or
     * more as "all".
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        contextMenuViewID = v.getId();
        switch (v.getId()) {
            case R.id.langButton:
                menu.setHeaderTitle("languages");

                ArrayList<String> langs = app.getLangs();
                int i;
                for (i = 0; i < langs.size(); i++) {
                    menu.add(0, i, i, langs.get(i));
                }
                i++;
                menu.add(0, i, i, "all");
                break;
        }
    }

    /**
     * Remembers which view opened the context menu, because onContextItemSelected receives only
     * the item.
     */
    private int contextMenuViewID;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (contextMenuViewID != R.id.langButton)
            return super.onContextItemSelected(item);
        ArrayList<String> langs = app.getLangs();
        // The chosen language, or null for "all", becomes the filter, and the list is reloaded
        // with it.
        if (item.getItemId() < langs.size()) {
            app.setLang(langs.get(item.getItemId()));
            langButton.setText(langs.get(item.getItemId()));
        } else {
            app.setLang(null);
            langButton.setText(R.string.alllang);
        }
        getMessages();
        return true;
    }

    /**
     * Admins pick from the full language menu. Other users switch between the device language and
     * all languages, and each switch reloads the list.
     */
    private void toggleLang(View v) {
        if (app.isAdmin()) {
            openContextMenu(v);
        } else {
            app.setOnlyMyLanguage(!app.isOnlyMyLanguage());
            if (app.isOnlyMyLanguage()) {
                langButton.setText(Locale.getDefault().getDisplayLanguage());
                app.setLang(Locale.getDefault().getLanguage());
                Toast.makeText(MainActivity.this, Locale.getDefault().getDisplayLanguage(), Toast.LENGTH_LONG).show();
            } else {
                langButton.setText(R.string.alllang);
                app.setLang(null);
                Toast.makeText(MainActivity.this, R.string.alllang, Toast.LENGTH_LONG).show();
            }
            getMessages();
        }
    }

    /**
     * The nickname cooldown is 15 minutes (900,000 ms), shared by the drawer editor and /nick and
     * persisted in prefs.
     */
    private long lastNickChange = 0;
    private boolean nickChanged;
    private TextView nickError;
    private EditText nickEditText;

    /**
     * Same as the public reload, but asks for hidden messages as well.
     */
    private void showHiddenMessages(View v) {
        messages.clear();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        lastListTouch = 0;
        chatService.getMessageList(true, app.getLang(), this);
    }

    /**
     * Clears the list even when unbound, and only then checks for the service.
     */
    private void getMessages(String to, String from) {
        messages.clear();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        lastListTouch = 0;
        if (chatService == null)
            return;
        chatService.getMessageHistory(to, from);
    }

    /**
     * Replaces the list with messages from one sender.
     */
    private void getMessages(String from) {
        messages.clear();
        mAdapter.clear();
        mAdapter.notifyDataSetChanged();

        lastListTouch = 0;
        chatService.getMessageList(from);
    }

    /**
     * Must run on the UI thread; toast() posts here from other threads. A new layout and Toast are
     * created for each call.
     */
    public void showToast(String text) {
        // Create layout inflator object to inflate toast.xml file
        LayoutInflater inflater = getLayoutInflater();

        // Call toast.xml file for toast layout
        View toastRoot = inflater.inflate(R.layout.toast, (ViewGroup) findViewById(R.id.toast_layout_root));

        TextView toastText = toastRoot.findViewById(R.id.text);
        toastText.setText(text);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.TOP, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(toastRoot);
        toast.show();
    }

    /**
     * Inside the cooldown the edit is ignored and an error shown. Otherwise the text becomes the
     * pending nickname. Typing the current name cancels the change. Any other name is checked with
     * the service and marked as changed, and nameExists clears the mark if the name is taken.
     * Without a bound service the flag keeps its previous value.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (System.currentTimeMillis() - lastNickChange < 1000 * 60 * 15) {
            nickError.setText("wait 15 minutes");
            nickError.setVisibility(View.VISIBLE);
        } else {

            newnick = s.toString();
            nickError.setVisibility(View.GONE);
            User user = app.getMyUser();
            if (user != null && newnick.equals(user.getName())) {
                nickChanged = false;
                return;
            }
            if (chatService != null) {
                chatService.checkIfNameExists(newnick, this);
                nickChanged = true;
            }
        }
    }

    /**
     * Cancels the pending change so onDrawerClosed sends nothing. The cooldown is reset to 0 and
     * persisted, so another name can be tried at once.
     */
    @Override
    public void nameExists() {
        nickChanged = false;
        lastNickChange = 0;
        prefs.edit().putLong("lastNickChange", lastNickChange).apply();
        runOnUiThread(new NameExistsRunnable());
    }

    private class NameExistsRunnable implements Runnable {
        @Override
        public void run() {
            nickError.setText(getString(R.string.nameexists));
            nickError.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Only moderators hear a sound when a user joins.
     */
    @Override
    public void newUser(String user) {
        if (app.isModerator())
            Sound.sound(1, 400);
    }

    @Override
    public void connected() {
        runOnUiThread(new ConnectedRunnable());
    }

    @Override
    public void addUser(User user) {
        runOnUiThread(new AddUserRunnable());
    }

    @Override
    public void refreshUsers() {
        runOnUiThread(new RefreshUsersRunnable());
    }

    /**
     * Answer to a ping from the popup menu, shown as a toast from whatever thread calls it.
     */
    private class PongCallback implements PongListener {
        @Override
        public void pong(String user) {
            toast("pong: " + user);
        }
    }

    private class AddUserRunnable implements Runnable {
        @Override
        public void run() {
            msgEdit.setHint("online: " + app.getUserCount());
        }
    }

    private class RefreshUsersRunnable implements Runnable {
        @Override
        public void run() {
            msgEdit.setHint("online: " + app.getUserCount());
        }
    }

    /**
     * Re-enables sending and sets the rocket limit by role, with the admin check last so admins
     * get 100. It then asks the service for unseen messages.
     */
    private class ConnectedRunnable implements Runnable {
        @Override
        public void run() {
            sendButton.setEnabled(true);
            if (app.isModerator())
                maxRockets = 16;
            if (app.isAdmin())
                maxRockets = 100;
            chatService.getUnseen();
        }
    }

    /**
     * The service confirms a sent text or HTML message: the editor is cleared, the send button
     * enabled again, and the confirmation counted toward the spam filter.
     */
    @Override
    public void clearMsg(String mtype) {
        if (mtype.equals("text") || mtype.equals("html"))
            runOnUiThread(new ClearMessageRunnable());
    }

    private class ClearMessageRunnable implements Runnable {
        @Override
        public void run() {
            msgEdit.setText("");
            sendButton.setEnabled(true);
            spamCount++;
        }
    }

    /**
     * Removes the saved nick and turns off app notifications while visible. It then binds the
     * service, starts the NTP lookup and sets the online hint, builds the sign-in client once,
     * signs in again if the user did so before, reloads and sets up the drawer. On a first start
     * chatService is null, so getMessages does nothing until ChatServiceConnection reloads.
     */
    @Override
    public void onStart() {
        prefs.edit().remove("nick").apply();
        app.showNotifications(false);
        Intent service = new Intent(this, ChatService.class);
        bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
        GetNtpTime time = new GetNtpTime();
        Thread thread = new Thread(time);
        thread.start();

        super.onStart();

        if (to == null) {
            msgEdit.setHint("online: " + app.getUserCount());
        } else {
            if (app.getUser(to) != null) {
                msgEdit.setHint("online: 1");
            } else {
                msgEdit.setHint("online: 0");
            }
        }
        // enableAutoManage ties the client's connection to this activity's lifecycle. The ID token
        // requested for the server client id is what handleSignInResult passes to glogin.
        if (mGoogleApiClient == null) {
            // Configure sign-in to request the user's ID, email address, and basic
            // profile.
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestProfile()
                    .requestId()
                    .requestIdToken(getString(R.string.server_client_ID))
                    .build();

            // Build a GoogleApiClient with access to the Google Sign-In API and the
            // options specified by gso.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }
        if (prefs.getBoolean("signedInByGoogle", false)) {
            signIn();
        }
        getMessages();
        initMenu();
    }

    private GoogleApiClient mGoogleApiClient;

    /**
     * Notifications are turned back on and the callbacks detached before unbinding. startService
     * then keeps the service running as a started service once this activity is no longer bound.
     */
    @Override
    protected void onStop() {
        app.showNotifications(true);
        msgEdit.setHint("offline...");
        if (chatService != null)
            chatService.setCallbacks(null);
        Intent intent = new Intent(this, ChatService.class);
        unbindService(serviceConnection);
        startService(intent);
        super.onStop();
    }

    /**
     * Runs on its own thread from onStart. A failed lookup leaves timeDiff unchanged, and the
     * client is closed in every case.
     */
    private class GetNtpTime implements Runnable {

        public GetNtpTime() {
        }

        @Override
        public void run() {
            NTPUDPClient client = new NTPUDPClient();
            try {
                InetAddress inetAddress = InetAddress.getByName(TIME_SERVER);
                TimeInfo timeInfo = client.getTime(inetAddress);
                long timeMillis = timeInfo.getMessage().getTransmitTimeStamp().getTime();
                timeDiff = timeMillis - System.currentTimeMillis();
            } catch (IOException e) {
            } finally {
                client.close();
            }
        }
    }


    /**
     * Shared by bindService in onStart and unbindService in onStop.
     */
    private final ServiceConnection serviceConnection = new ChatServiceConnection();
    private MyAPP app;
    /**
     * Null for the public list; otherwise the user id of the open private chat.
     */
    private String to;

    /**
     * Same extras as the launch intent in onCreate: an "id" opens that private chat, and "name" is
     * the title shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent.getExtras() != null) {
            String to = intent.getExtras().getString("id");
            String toName = intent.getExtras().getString("name");
            if (to != null) {
                privateChat(to, toName);
            }
        }
        super.onNewIntent(intent);
    }

    /**
     * Milliseconds from the NTP-corrected capture time to the next New Year. today is the Calendar
     * from onCreate and is not refreshed here. A result under 1000 is raised to 1000, and under
     * 500 also plays a sound; for example, 300 plays the sound and returns 1000.
     */
    private long getRemainingMillis() {
        long remaining = thatDay.getTimeInMillis() - (today.getTimeInMillis() + timeDiff);
        if (remaining <= 0) {
            int yearNow = today.get(Calendar.YEAR);
            thatDay.set(yearNow + 1, Calendar.JANUARY, 1, 0, 0, 0);
            remaining = thatDay.getTimeInMillis() - (today.getTimeInMillis() + timeDiff);
        }
        if (remaining < 1000) {
            if (remaining < 500)
                Sound.sound(4, 1200);
            remaining = 1000;
        }
        return remaining;
    }

    /**
     * Spam filter state read and updated by send(); lastMessage is also persisted in prefs.
     */
    private int spamCount = 0;
    private long lastMessage = 0;

    class PredictiveLayoutManager extends LinearLayoutManager {

        PredictiveLayoutManager(Context context) {
            super(context);
        }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return true;
        }
    }

    /**
     * A first fully visible position below 10 triggers loadMore. A result of -1, when no row is
     * fully visible, also passes.
     */
    class MessageScrollListener extends RecyclerView.OnScrollListener {
        private int firstVisibleItem;
        private int totalItemCount;
        private int visibleThreshold = 5;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            firstVisibleItem = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            // load older messages when the list gets near the top
            if (!loading && firstVisibleItem < 10) {
                loading = true;
                loadMore();
            }
        }
    }

    /**
     * Order on connect: store the service, give it to the adapter, post the reload, register
     * callbacks, then report the current connection state. The reload is posted, so it runs after
     * this method has set the callbacks.
     */
    class ChatServiceConnection implements ServiceConnection {
        private boolean bound;

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ChatService.LocalBinder binder = (ChatService.LocalBinder) service;
            chatService = binder.getService();
            mAdapter.setChatService(chatService);
            onLoggedIn();
            bound = true;
            chatService.setCallbacks(MainActivity.this);
            chatService.bound();
            if (chatService.isConnected()) {
                connected();
            } else {
                disconnected();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
        }
    }

    /**
     * Back first closes an open private chat and returns to the public list; only in the public
     * view does it leave.
     */
    @Override
    public void onBackPressed() {
        if (to != null)
            closePrivateChat(null);
        else
            super.onBackPressed();
    }

    /**
     * The hardware menu key is consumed and does nothing.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU: //do nothing
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Outside the 15-minute cooldown the trimmed name must be 3 to 20 characters long; for example
     * "  ab  " trims to "ab" and is refused. On success the cooldown restarts, the name is saved
     * to prefs and sent to the service.
     */
    private boolean setNick(String nick) {
        if (System.currentTimeMillis() - lastNickChange < 1000 * 60 * 15) {
            Toast.makeText(this, "wait 15 minutes", Toast.LENGTH_LONG).show();
            return false;
        }
        this.nick = nick.trim();
        if (this.nick.length() < 3 || this.nick.length() > 20) {
            Toast.makeText(this, getString(R.string.wrongnick), Toast.LENGTH_LONG).show();
            return false;
        }
        lastNickChange = System.currentTimeMillis();
        prefs.edit().putLong("lastNickChange", lastNickChange).apply();
        prefs.edit().putString("nick", this.nick).apply();
        msgEdit.setHint(getString(R.string.message));

        chatService.setNick(this.nick);
        return true;
    }

    private boolean rtext(String text) {
        return false;
    }

    private boolean showRtext = false;
}
