package com.calvitix.dating;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import chatserver.ChatServer;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

/** Starts the server replacement, points the app at it and binds ChatService the way Android would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ChatServer server;
    protected MyAPP app;
    protected ChatService service;
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take a free port, read back by getPort. The seed file fills its
        // starting data.
        server = ChatServer.start(0, getClass().getResource("/seed.json").getPath());
        app = (MyAPP) RuntimeEnvironment.getApplication();
        // Written before ChatService is built, pointing the app at the local server.
        app.getPrefs().edit().putString("server", "ws://127.0.0.1:" + server.getPort() + "/").apply();
        service = Robolectric.buildService(ChatService.class).create().get();
        // Hands bindService callers the binder of this very service instance, so the activity and
        // the test share it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class), service.onBind(null));
    }

    @After
    public void stopServer() throws Exception {
        // The service is shut down while the server is still up.
        service.onDestroy();
        server.stop();
    }

    /** Launches MainActivity as a given user (id "0" for a new one). */
    protected ActivityController<MainActivity> start(String id, String pw) {
        // Credentials are stored before launch. "0" with an empty password stands for a new user.
        app.getPrefs().edit().putString("myID", id).putString("pw", pw).apply();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return controller;
    }

    /** Launches MainActivity and waits until the server has sent the own user, its presence and the first page. */
    protected ActivityController<MainActivity> login(String id, String pw) {
        ActivityController<MainActivity> controller = start(id, pw);
        // Both the own user and its entry in the user map must have arrived.
        waitFor(() -> app.getMyUser() != null && app.getUser(app.getMyID()) != null);
        settle();
        return controller;
    }

    /** Waits for the answers to what the app has asked so far: the server answers each socket in order. */
    protected void settle() {
        // The server answers each socket in order. The profile reply therefore comes only after
        // every earlier request is answered. Idling first sends what is pending, and idling after
        // runs the posted answers.
        shadowOf(Looper.getMainLooper()).idle();
        AtomicBoolean answered = new AtomicBoolean();
        service.getProfile(app.getMyID(), profile -> answered.set(true));
        waitFor(answered::get);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends a finger's touch events to the view at (x, y), then runs what they posted, such as a click. */
    protected static void touch(View v, int x, int y, int... actions) {
        // All events share time 0 and one point, as one finger that does not move.
        for (int action : actions)
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        // Idling a second runs what the events posted with a delay, such as the click after
        // ACTION_UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Types a text and taps the send button. */
    protected void send(String text) {
        ((TextView) view(R.id.msgEdit)).setText(text);
        view(R.id.sendbutton).performClick();
    }

    /** The list row that shows this text. */
    protected View row(String text) {
        // The list's first child holds the message rows.
        ViewGroup rows = (ViewGroup) ((ViewGroup) view(R.id.messagesList)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++)
            if (text(rows.getChildAt(i)).contains(text))
                return rows.getChildAt(i);
        throw new AssertionError("no row " + text);
    }

    /** Long-presses the row and picks the popup menu entry whose title starts so. */
    protected void popup(String rowText, String entry) {
        row(rowText).performLongClick();
        // The menu the long-press has just opened.
        Menu menu = ShadowPopupMenu.getLatestPopupMenu().getMenu();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getTitle().toString().startsWith(entry)) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        throw new AssertionError("no entry " + entry);
    }

    /** Idles the main looper until the condition holds, at most ten seconds. */
    public static void waitFor(Callable<Boolean> condition) {
        // Ten-second deadline. Each round runs posted UI work, then sleeps 20 ms so the socket
        // threads can deliver.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    fail("timed out");
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // fail throws an Error and passes through as-is. Only exceptions from the condition or
            // the sleep are wrapped here.
            throw new AssertionError(e);
        }
    }

    protected <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** All texts shown in a view tree, one per line. */
    public static String text(View v) {
        // Views that are neither TextView nor ViewGroup add nothing.
        if (v instanceof TextView)
            return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(text(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    protected String list() {
        return text(view(R.id.messagesList));
    }

    /** A second user speaking the protocol directly. */
    protected Peer peer(String id, String pw) throws Exception {
        Peer p = new Peer(id, pw);
        // Talks to the server directly, bypassing the app. The listener drives the login
        // handshake.
        p.ws = new WebSocketFactory().createSocket("ws://127.0.0.1:" + server.getPort() + "/").addListener(p).connect();
        // got returns an empty object until youAreOnline arrives, so has("type") marks the
        // finished login.
        waitFor(() -> p.got("youAreOnline").has("type"));
        return p;
    }

    public static class Peer extends WebSocketAdapter {
        public final List<JSONObject> frames = new CopyOnWriteArrayList<>();
        String id, pw;
        WebSocket ws;

        Peer(String id, String pw) {
            this.id = id;
            this.pw = pw;
        }

        @Override
        public void onTextMessage(WebSocket websocket, String text) throws Exception {
            ws = websocket;
            JSONObject json = new JSONObject(text);
            // Answers yourID with the own credentials, room "dating" and version 143.
            if (json.getString("type").equals("yourID"))
                send("type", "myID", "myID", id, "pw", pw, "room", "dating", "name", "", "version", 143);
            // Adopts the id the server assigns.
            if (json.getString("type").equals("YourNewID"))
                id = json.getString("id");
            // Answers every ping itself, so pinging users get their pong.
            if (json.optString("message_type").equals("ping"))
                send("type", "usermsg", "to", json.getString("from"), "message", "ping", "message_type", "pong");
            // Every frame is kept, answered ones too. The list is copy-on-write because the socket
            // thread adds while the test thread reads.
            frames.add(json);
        }

        public void send(Object... pairs) throws Exception {
            JSONObject json = new JSONObject();
            // Pairs alternate key and value. An odd count throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < pairs.length; i += 2)
                json.put((String) pairs[i], pairs[i + 1]);
            ws.sendText(json.toString());
        }

        /** Sends a usermsg of type text; more pairs add or replace fields. */
        public void say(String text, Object... more) throws Exception {
            // Six base entries, then the extra pairs, e.g. 6 + 2 = 8 for one lang pair. put
            // overwrites, so a later "message_type" replaces "text".
            Object[] pairs = Arrays.copyOf(new Object[]{"type", "usermsg", "message", text, "message_type", "text"}, 6 + more.length);
            System.arraycopy(more, 0, pairs, 6, more.length);
            send(pairs);
        }

        public long count(String type) {
            return frames.stream().filter(f -> f.optString("type").equals(type)).count();
        }

        /** The last frame of that type, or usermsg of that message_type; an empty one if none came. */
        public JSONObject got(String type) {
            // Starts empty so callers can test has(...) without null checks. Later matches
            // overwrite, leaving the newest.
            JSONObject last = new JSONObject();
            for (JSONObject f : frames)
                if (type.equals(f.optString("type")) || f.optString("type").equals("usermsg") && type.equals(f.optString("message_type")))
                    last = f;
            return last;
        }
    }
}
