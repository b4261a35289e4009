/*
 * Tests ChatService and its receivers. A private message that arrives while the screen is stopped
 * must produce a notification that reopens into the private chat. A saved crash log must be sent
 * to admins once the connection is back. A boot must start the service only when alwaysonline is
 * set.
 */
package com.calvitix.dating;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.TextView;

import chatserver.ChatServer;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ServiceTest extends AppTest {
    @Test
    public void aPrivateMessageWhileStoppedNotifiesAndOpensThePrivateChat() throws Exception {
        Peer bob = peer("7", "pw7");
        controller = login("0", "");
        // With the activity stopped, bob's private message must arrive as a notification titled
        // with his name.
        controller.stop();
        bob.say("are you there?", "to", app.getMyID());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Bob", shadowOf(n).getContentTitle());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        // A new activity built from the notification's saved intent must open straight into the
        // private chat with bob.
        activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertTrue(view(R.id.privateChatLayout).isShown());
        assertEquals("Bob", ((TextView) view(R.id.pChatUserName)).getText().toString());
        waitFor(() -> list().contains("are you there?"));
    }

    @Test
    public void aCrashLogIsSentToAdminsAfterReconnecting() throws Exception {
        login("0", "");
        // The uncaught exception on a plain thread is expected to be written to
        // Dating/crashlog.txt in the cache directory.
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crash.start();
        crash.join();
        File log = new File(app.getCacheDir(), "Dating/crashlog.txt");
        assertTrue(log.exists());
        int port = server.getPort();
        // The server is restarted on the same port, which ChatServer.start allows through
        // setReuseAddr, so the app first shows "offline..." and can then reconnect.
        server.stop();
        waitFor(() -> ((TextView) view(R.id.msgEdit)).getHint().toString().equals("offline..."));
        server = ChatServer.start(port, getClass().getResource("/seed.json").getPath());
        Peer admin = peer("1", "adminpw");
        Thread.sleep(5000);
        Intent connectivity = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The connectivity broadcast, sent after the pause, is what prompts the app to reconnect
        // and send the log.
        app.sendBroadcast(connectivity);
        waitFor(() -> admin.got("error_report").optString("message").contains("boom"));
        assertFalse(log.exists());
        // Creating and destroying another ChatService must leave the number of connectivity
        // receivers unchanged, so the service unregisters what it registers.
        int receivers = shadowOf(app).getReceiversForIntent(connectivity).size();
        Robolectric.buildService(ChatService.class).create().destroy();
        assertEquals(receivers, shadowOf(app).getReceiversForIntent(connectivity).size());
    }

    @Test
    public void bootStartsTheServiceOnlyWhenAlwaysOnline() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper lets the boot receiver run before checking; without alwaysonline
        // no service may start.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        app.getPrefs().edit().putBoolean("alwaysonline", true).apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ChatService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
