/*
 * Runs the app's long-lived connection to the chat server as an Android service that owns one
 * ChatClient and sits between it and the UI. connectWebSocket creates that client and replaces it
 * when it is no longer connected. Calls from activities go out through the client. Events the
 * client reports come back through the overridden callback methods and are forwarded to whichever
 * ServiceCallbacks are registered, or dropped when none are. Activities reach the instance through
 * LocalBinder and then call bound() and setCallbacks(). When the service is started and
 * always-online is set, it runs in the foreground instead.
 */
package com.calvitix.dating;

import adrt.ADRTLogCatReader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.Toast;

import com.calvitix.chat.BroadcastSender;
import com.calvitix.chat.ChatClient;
import com.calvitix.chat.FindCallback;
import com.calvitix.chat.Message;
import com.calvitix.chat.Notifyer;
import com.calvitix.chat.OnProfileReceived;
import com.calvitix.chat.PongListener;
import com.calvitix.chat.ServiceCallbacks;
import com.calvitix.chat.User;
import com.calvitix.chat.Util;
import com.calvitix.chat.callbacks.NameExistsCallback;
import com.neovisionaries.ws.client.WebSocketException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * It passes itself twice to ChatClient's constructor, so the client reports its events straight
 * back to this object.
 */
public class ChatService extends Service implements Notifyer, BroadcastSender,
        TextToSpeech.OnInitListener
{

    /**
     * Carries one message text to the main thread; toast() creates one per call and posts it to
     * the main looper.
     */
    class ToastRunnable implements Runnable
    {
        private final String message;

        ToastRunnable(String msg)
        {
            message=msg;
        }

        public void run()
        {
            if(serviceCallbacks==null)
                return;
        }
    }

    /**
     * Returned by onBind; callers in the same process call getService to get this service object
     * directly, with no IPC.
     */
    public class LocalBinder extends Binder
    {
        ChatService getService()
        {
            return ChatService.this;
        }
    }

    /**
     * Set in onCreate; holds the user id, password, role flags and user list that many methods
     * here delegate to.
     */
    private MyAPP app;
    /**
     * Main-thread handler created in onCreate; only runOnUiThread posts to it.
     */
    private Handler handler;
    private Toast toast;
    private TextToSpeech tts;
    /**
     * Id of the always-online foreground notification; message notifications use NOTIFICATION_ID +
     * 1, which is 43, so they never replace it.
     */
    private int NOTIFICATION_ID = 42;
    private final IBinder binder = new LocalBinder();
    public static boolean connected = false;
    /**
     * Time in ms of the last connection attempt; connectWebSocket waits 5000 ms from it before
     * trying again.
     */
    private long lastConnectingTS;
    Notification notification;
    /**
     * Null until the first connectWebSocket call creates it, so methods that use it without a null
     * check must not run before that.
     */
    private ChatClient client = null;
    int nid = 0;

    public void setMyPW(String mypw)
    {
        this.app.setMyPW(mypw);
    }

    public String getMyPW()
    {
        return this.app.getMyPW();
    }

    public void ping(String to, PongListener l)
    {
        client.ping(to, l);
    }

    /**
     * Goes toward the UI: passes an edit the client reported for a message to the registered
     * callbacks.
     */
    public void updateMessage(String msgId, String text)
    {
        if(serviceCallbacks!=null)
            serviceCallbacks.updateMessage(msgId, text);
    }

    /**
     * Goes toward the server: the overload above carries edits the other way.
     */
    public void updateMessage(Message msg, String newContent)
    {
        client.updateMessage(msg, newContent);
    }

    public void setChessState(int player, String state)
    {
        client.setChessState(player, state);
    }

    public void getChessState(int player, FindCallback c)
    {
        this.client.getChessState(player, c);
    }

    public void find(JSONObject query, JSONObject sort, String collection, FindCallback c)
    {
        this.client.find(query, sort, collection, c);
    }

    public void glogin(String token)
    {
        client.glogin(token);
    }

    /**
     * Sends a fixed rocket with x 0.5, y 0.23 and power 1.0, the same way as any other rocket
     * message.
     */
    public void iAmNew()
    {
        sendRocket(0.5f, 0.23f, 1.0f);
    }

    public void shake(String messageId)
    {
        if(serviceCallbacks!=null)
            serviceCallbacks.shake(messageId);
    }

    public void posMods()
    {
        client.posMods();
    }

    public void next(long ts)
    {
        client.next(ts);
    }

    public void next(String collection)
    {
        client.next(collection);
    }

    public void clearCursor(String collection)
    {
        this.client.clearCursor(collection);
    }

    public void onLoggedIn()
    {
        if(serviceCallbacks!=null)
            serviceCallbacks.onLoggedIn();
    }

    /**
     * Any exception stops the filling and returns the fields added so far. On a fresh object
     * accumulate acts like put, so each key holds one plain value.
     */
    public JSONObject getDeviceInfo()
    {
        JSONObject obj=new JSONObject();
        try
        {
            obj.accumulate("BRAND", Build.BRAND);
            obj.accumulate("DEVICE", Build.DEVICE);
            obj.accumulate("MODEL", Build.MODEL);
            obj.accumulate("ID", Build.ID);
            obj.accumulate("PRODUCT", Build.PRODUCT);

            obj.accumulate("SDK_INT", Build.VERSION.SDK_INT);
            obj.accumulate("RELEASE", Build.VERSION.RELEASE);
            obj.accumulate("INCREMENTAL", Build.VERSION.INCREMENTAL);
            obj.accumulate("CODENAME", Build.VERSION.CODENAME);
            // -1 marks that no animation level has been saved.
            int animationSetting = preferences.getInt("animation_level", -1);
            obj.accumulate("animation_level", animationSetting);
            // Tells whether the platform's character data defines the code point U+2655, a chess
            // glyph.
            obj.accumulate("chess_character", Character.isDefined('\u2655'));
            obj.accumulate("GLES", Util.getGLESVersion(this));
        }
        catch(Exception e)
        {}
        return obj;
    }

    /**
     * A refused connection becomes a short localized message; any other exception is shown with
     * its full stack-trace text.
     */
    public void error(Exception e)
    {
        if(e instanceof ConnectException)
            toast(getString(R.string.connectionerror));
        else
        {
            final StringWriter sw = new StringWriter();
            final PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            toast(sw.toString());
        }
    }

    public boolean isConnected()
    {
        return this.client.isConnected();
    }

    public void disconnected()
    {
        if(serviceCallbacks!=null)
            serviceCallbacks.disconnected();
    }

    public void seenFromServer(String msgId)
    {
        if(this.serviceCallbacks!=null)
            this.serviceCallbacks.seenFromServer(msgId);
    }

    public void getUnseen()
    {
        this.client.getUnseen();
    }

    public void seen(String msgId)
    {
        this.client.seen(msgId);
    }

    public void toggleModerator(String id, boolean moderator)
    {
        this.client.toggleModerator(id, moderator);
    }

    public void addLang(String l)
    {
        app.addLang(l);
    }

    @Override
    public void setBanned(long until)
    {
        this.app.setBanned(until);
    }

    /**
     * Returns BuildConfig.DEBUG, which is parsed from null and is therefore false.
     */
    @Override
    public boolean debug()
    {
        return BuildConfig.DEBUG;
    }

    @Override
    public void deleteUser(String userId)
    {

        this.app.deleteUser(userId);
    }

    @Override
    public User getUser(String id)
    {
        return this.app.getUser(id);
    }

    @Override
    public boolean isModerator()
    {
        return app.isModerator();
    }

    @Override
    public boolean isAdmin()
    {
        return app.isAdmin();
    }

    @Override
    public void setModerator(boolean moderator)
    {
        this.app.setModerator(moderator);
    }

    @Override
    public void setAdmin(boolean admin)
    {
        this.app.setAdmin(admin);
    }

    public void checkIfNameExists(String name, NameExistsCallback cb)
    {
        client.checkIfNameExists(name, cb);
    }

    @Override
    public String getMyID()
    {
        return this.app.getMyID();
    }

    public void setNick(String nick)
    {
        this.client.setNick(nick);
    }

    @Override
    public void clearUsers()
    {
        this.app.clearUsers();
    }

    @Override
    public String getLang()
    {
        return this.app.getLang();
    }

    /**
     * Every connectivity change triggers a connection attempt. connectWebSocket skips it when the
     * last attempt was under five seconds ago or the client is still connected.
     */
    class ConnectivityReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            connectWebSocket();
        }

    }

    /**
     * UI side of the service; null while no activity has registered, and every forwarding method
     * checks for that.
     */
    private ServiceCallbacks serviceCallbacks;
    /**
     * Second listener, set by setWallpaperCallbacks; only addMessage forwards to it.
     */
    private ServiceCallbacks wallpaperCallbacks;
    /**
     * Registered for connectivity changes in onCreate and unregistered in onDestroy.
     */
    private final BroadcastReceiver networkStateReceiver = new ConnectivityReceiver();

    /**
     * Only when always-online is on, pins the service in the foreground with an empty notification
     * that opens MainActivity, then turns on the client's showAllNotifications flag. It uses
     * client, so connectWebSocket must run first.
     */
    private void runAsForeground()
    {

        if(preferences.getBoolean("alwaysonline",false))
        {

            Intent notificationIntent = new Intent(this, MainActivity.class);
            // FLAG_CANCEL_CURRENT discards any earlier PendingIntent with request code 0 before
            // creating this one.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            Notification notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentText("")
                    .setContentIntent(pendingIntent).build();
            this.startForeground(this.NOTIFICATION_ID, notification);
            this.client.showAllNotifications(true);
        }
    }

    public void getProfile(String id, OnProfileReceived onProfileReceived)
    {
        client.getProfile(id, onProfileReceived);
    }

    public void banUser(String id, long time)
    {
        client.banUser(id, time);
    }

    /**
     * Packs the values into a JSON object with keys x, y and p and sends its text as a message of
     * type rocket. A JSON error is toasted, but the message is still sent with whatever fields
     * were added.
     */
    public void sendRocket(float x, float y, float power)
    {
        JSONObject j=new JSONObject();
        try
        {
            j.accumulate("x", x);
            j.accumulate("y", y);
            j.accumulate("p", power);
        }
        catch(JSONException e)
        {
            this.toast(e.toString());

        }
        Message m=new Message();
        m.setMessage(j.toString());
        m.setType("rocket");
        sendMessage(m);
    }

    public void sendMessage(Message msg)
    {
        client.sendMessage(msg);
    }

    @Override
    public void refreshUsers()
    {
        if(serviceCallbacks!=null)
            serviceCallbacks.refreshUsers();
    }

    @Override
    public void newUser(String user)
    {
        if(serviceCallbacks!=null)
            serviceCallbacks.newUser(user);
    }

    /**
     * After notifying the UI, uploads any crash log ExceptionHandler left at
     * cacheDir/Dating/crashlog.txt. It then deletes the file whether or not reading it worked; a
     * read failure is only toasted.
     */
    @Override
    public void connected()
    {
        if(serviceCallbacks!=null)
            serviceCallbacks.connected();
        final String pathbuilder = getCacheDir() + "/Dating/";
        final String fname = pathbuilder + "crashlog.txt";
        final File file = new File(fname);
        if(file.exists())
        {
            try
            {
                final String s = getStringFromFile(file);
                this.client.errReport(s);
            }
            catch(Exception e)
            {
                toast(e.getMessage());
            }
            // If deleting right away fails, the file is at least scheduled for removal when the VM
            // exits.
            if(!file.delete())
                file.deleteOnExit();
        }
    }

    /**
     * Reads line by line and adds \n after every line, so line endings become \n and the result
     * always ends with one, e.g. "a\r\nb" gives "a\nb\n". Closing the reader also closes the
     * stream.
     */
    private static String convertStreamToString(InputStream is) throws Exception
    {
        final InputStreamReader fr = new InputStreamReader(is);
        final BufferedReader br = new BufferedReader(fr);
        String line;
        final StringBuilder sb = new StringBuilder();
        while((line=br.readLine())!=null)
            sb.append(line).append("\n");
        br.close();
        return sb.toString();
    }

    /**
     * Reads the whole file as text in the platform's default charset.
     */
    private static String getStringFromFile(File fl) throws Exception
    {
        final FileInputStream fin = new FileInputStream(fl);
        final String ret = convertStreamToString(fin);
        fin.close();
        return ret;
    }

    private NotificationManager notificationManager;

    @Override
    public void sound(int duration, int frequency)
    {
        Sound.sound(duration, frequency);
    }

    public void sendDeleteMessage(String msgId)
    {
        client.deleteMessage(msgId);
    }

    @Override
    public void clearMsg(String messageType)
    {
        if(serviceCallbacks!=null)
            serviceCallbacks.clearMsg(messageType);
    }

    @Override
    public void setUser(User user)
    {
        app.setUser(user);
    }

    @Override
    public void addUser(User user)
    {
        app.addUser(user);
        if(serviceCallbacks!=null)
            serviceCallbacks.addUser(user);
    }

    /**
     * Removes only the stored id and password; the values already held by the app object are left
     * as they are.
     */
    @Override
    public void resetUser()
    {
        preferences.edit().remove("myID").remove("pw").apply();
    }

    /**
     * Writes memory and preferences together because connectWebSocket takes the id from the app
     * object but the password from preferences.
     */
    @Override
    public void saveUser(String id, String pw)
    {
        app.setMyID(id);
        app.setMyPW(pw);
        preferences.edit().putString("myID", id).putString("pw", pw).apply();
    }

    public void setNotNewUser()
    {
        preferences.edit().putBoolean("iAmNew", false).apply();
    }

    /**
     * True until setNotNewUser has stored false.
     */
    public boolean isNewUser()
    {
        return preferences.getBoolean("iAmNew", true);
    }

    /**
     * Messages from blacklisted senders are dropped before any listener sees them; otherwise the
     * UI and wallpaper listeners both get the same message.
     */
    @Override
    public void addMessage(Message msg)
    {
        if(!app.isInBlacklist(msg.getFrom()))
        {
            if(serviceCallbacks!=null)
                serviceCallbacks.addMessage(msg);
            if(wallpaperCallbacks!=null)
                wallpaperCallbacks.addMessage(msg);
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    private SharedPreferences preferences;

    /**
     * Called by a bound activity: leaves the foreground and removes its notification, makes sure a
     * client exists, then turns off showAllNotifications. connectWebSocket must come first because
     * it creates the client on first use.
     */
    public void bound()
    {
        this.stopForeground(true);
        this.connectWebSocket();
        this.client.showAllNotifications(false);
    }

    public void setCallbacks(ServiceCallbacks callbacks)
    {
        this.serviceCallbacks = callbacks;
    }

    public void setWallpaperCallbacks(ServiceCallbacks callbacks)
    {
        this.wallpaperCallbacks = callbacks;
    }

    @Override
    public void deleteMessage(String msgId)
    {
        if(serviceCallbacks!=null)
            serviceCallbacks.deleteMessage(msgId);
    }

    @Override
    public void toggle_message(String msgId, boolean visible, String from)
    {
        if(serviceCallbacks!=null)
            serviceCallbacks.toggleMessage(msgId, visible, from);
    }

    /**
     * Sends a visibility change to the server; the overload above carries such changes from the
     * server to the UI.
     */
    public void toggle_message(String lang, String msgId, boolean visible)
    {
        this.client.toggle_message(lang, msgId, visible);
    }

    @Override
    public void sendBroadcast(Intent intent)
    {
        super.sendBroadcast(intent);
    }

    @Override
    public void cancelAll()
    {
        notificationManager.cancelAll();
    }

    /**
     * Posts one notification per call under NOTIFICATION_ID + 1, so a newer one replaces the
     * older, and does nothing while app.showNotifications() is false. HTML in the text is turned
     * into plain text. Sound, lights and vibration are set only when playSound is true.
     */
    @Override
    public void addNotification(String msgId, String fromId, String toId,
                                String title, String text,
                                boolean playSound)
    {
        if(!app.showNotifications())
            return;

        Bitmap icon = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_launcher);
        String s = Util.fromHtml(text).toString();
        Notification.Builder builder =
                new Notification.Builder(this)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(title).setContentText(s)
                        .setAutoCancel(true).setLargeIcon(icon);
        if(playSound)
        {
            builder.setSound(RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION));
            builder.setDefaults(
                    Notification.DEFAULT_LIGHTS |
                            Notification.DEFAULT_SOUND |
                            Notification.DEFAULT_VIBRATE);
        }
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Only a message addressed to this user puts the sender's id and the title into the
        // intent; otherwise MainActivity opens with no extras.
        if(app.getMyID().equals(toId))
        {
            notificationIntent.putExtra("id", fromId);
            notificationIntent.putExtra("name", title);
        }

        // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent and overwrites its
        // extras with those of the latest notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(NOTIFICATION_ID + 1, builder.build());
    }

    /**
     * The app and its preferences are set up before the receiver is registered, because the
     * receiver calls connectWebSocket, which reads both.
     */
    @Override
    public void onCreate()
    {
        ADRTLogCatReader.onContext(this, "com.aide.ui");
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        app = (MyAPP) getApplication();
        preferences = app.getPrefs();
        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver may fire right after
        // registration and start the first connection.
        registerReceiver(networkStateReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        super.onCreate();
        handler = new Handler();
        toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, 0);

    }

    /**
     * Posts to the handler made in onCreate, which belongs to the main thread where onCreate runs.
     */
    private final void runOnUiThread(Runnable r)
    {
        handler.post(r);
    }

    @Override
    public void onInit(int status)
    {

    }

    /**
     * Closes the client if one was ever created and unregisters the receiver, so no connection
     * attempt follows destruction.
     */
    @Override
    public void onDestroy()
    {
        if(this.client!=null)
            this.client.close();
        unregisterReceiver(networkStateReceiver);
        super.onDestroy();
    }

    /**
     * Scales by the screen's horizontal physical dpi over the 160 dpi baseline, e.g. 10 dp at an
     * xdpi of 320 gives round(10 * 2.0) = 20 px.
     */
    public int dpToPx(float dp)
    {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int px = Math.round(dp*(displayMetrics.xdpi/DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    /**
     * Connects first because runAsForeground uses the client. START_NOT_STICKY means the system
     * does not recreate the service after killing it unless a new start request arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        this.connectWebSocket();
        this.runAsForeground();
        return START_NOT_STICKY;
    }

    /**
     * Shows the text as the UI's system message when callbacks are registered and posts a
     * ToastRunnable carrying it to the main looper.
     */
    public void toast(String msg)
    {
        if(this.serviceCallbacks!=null)
            this.serviceCallbacks.setSystemMessage(msg);
        new Handler(Looper.getMainLooper()).post(
                new ToastRunnable(msg));
    }

    /**
     * Creates the client on the first call. Later calls, no sooner than 5000 ms after the last
     * attempt, replace it only when it is no longer connected. The version code stays 0 if the
     * package lookup fails, and an invalid server preference ends the call after a toast.
     */
    private void connectWebSocket()
    {
        int versionCode = 0;
        try
        {
            versionCode = this.app.getPackageManager().getPackageInfo(this.app.getPackageName(), 0).versionCode;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            toast(e.getMessage());
        }
        URI uri;
        try
        {
            uri = new URI(preferences.getString("server", "wss://203.0.113.10:443/"));
        }
        catch(URISyntaxException e)
        {
            toast(e.toString());
            return;
        }
        if(this.client==null)
            try
            {
                // A failure here leaves lastConnectingTS unchanged. If the constructor throws,
                // client stays null and the next call tries again at once. If connect throws,
                // client is already set and later calls go through the 5-second check.
                this.client = new ChatClient(uri, this, this, "dating");
                this.client.setVersion(versionCode);
                // The password comes from preferences, not from app.getMyPW(), and is an empty
                // string when none is stored.
                this.client.setUser(this.app.getMyID(),
                        this.preferences.getString("pw", ""));
                this.client.connect();
                lastConnectingTS = System.currentTimeMillis();
            }
            catch(WebSocketException | IOException e)
            {
                toast(e.getMessage());
            }
        else
        {
            //reconnect every 5 seconds if connection is broken.
            if(lastConnectingTS + 5000 <= System.currentTimeMillis())
            {
                // With the last attempt at 10000 ms, a call at 13000 does nothing, while a call at
                // 15000 reaches this check and keeps a client that is still connected.
                if(!this.client.isConnected())
                {
                    // The old client is closed before a new one takes its place; if the rebuild
                    // throws, the closed client stays in the field.
                    this.client.close();
                    try
                    {
                        this.client = new ChatClient(uri, this, this, "dating");
                        this.client.setVersion(versionCode);
                        this.client.setUser(this.app.getMyID(),
                                this.preferences.getString("pw", ""));
                        this.client.connect();


                    }
                    catch(WebSocketException | IOException e)
                    {
                        toast(e.getMessage());
                    }
                }

                // Refreshed even when no reconnect was needed, so the next check is at least 5000
                // ms away.
                lastConnectingTS = System.currentTimeMillis();
            }
        }

    }

    /**
     * Does nothing before a client exists. Queries the usermsg collection for text messages sorted
     * on ts with -1, then calls next(0). hidden=true adds visible:false, while hidden=false adds
     * no visibility filter, so both kinds match. A null lang matches every language. E.g.
     * hidden=true, lang "en" gives type message, message_type text, visible false, lang en.
     */
    public void getMessageList(boolean hidden, String lang,
                               FindCallback c)
    {
        if(client!=null)
        {

            JSONObject query = new JSONObject();
            JSONObject sort;
            try
            {
                query.accumulate("type", "message");
                query.accumulate("message_type", "text");
                if(hidden)
                    query.accumulate("visible", !hidden);
                if(lang!=null)
                    query.accumulate("lang", lang);
            }
            catch(JSONException ignored)
            {
            }
            try
            {
                sort = new JSONObject().accumulate("ts", -1);
            }
            catch(JSONException ex)
            {
                // A failure building the sort returns without querying; a failure on a query field
                // is ignored, and the query is sent with the fields added so far.
                return;
            }
            client.find(query, sort, "usermsg", c);
            client.next(0);
        }

    }

    /**
     * Skips silently when no client exists, as getMessageHistory below does.
     */
    public void getMessageList(String from)
    {
        if(client!=null)
            client.getMessagesList(from);
    }

    public void getMessageHistory(String from,
                                  String to)
    {
        if(client!=null)
            client.getMessageHistory(from, to);
    }


    public void getLanguages()
    {
        client.getLanguages();
    }
}
