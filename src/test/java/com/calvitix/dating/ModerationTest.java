/*
 * Tests the moderation entries of a message's popup, logged in as user 1 and acting on messages
 * from peer user 7, plus the tone that an incoming error report plays. ToneCounter replaces
 * AudioTrack through Robolectric so that tests can count started tones, and MainScreenTest reuses
 * it.
 */
package com.calvitix.dating;

import static org.junit.Assert.*;

import android.media.AudioTrack;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

public class ModerationTest extends AppTest {
    @Test
    public void hidingShowingAndListingAUsersMessages() throws Exception {
        Peer bob = peer("7", "pw7");
        login("1", "adminpw");
        bob.say("rude");
        bob.say("ruder");
        waitFor(() -> list().contains("ruder"));
        // Hiding removes the row at once and must send toggle_message with visible false and from
        // "1", the hider's id set by the server.
        popup("ruder", "hide");
        assertFalse(list().contains("ruder"));
        waitFor(() -> !bob.got("toggle_message").optBoolean("visible", true));
        assertEquals("1", bob.got("toggle_message").getString("from"));
        bob.send("type", "toggle_message", "id", bob.got("text").getString("_id"), "visible", false, "lang", "en");
        // The "messages" entry refills the list with that user's messages; nothing containing
        // "Admin" may remain.
        popup("rude", "messages");
        waitFor(() -> list().contains("rude") && !list().contains("Admin"));
        bob.say("sorry");
        waitFor(() -> list().contains("sorry"));
        bob.send("type", "toggle_message", "id", bob.got("text").getString("_id"), "visible", false, "lang", "en");
        // A message hidden by someone else stays in this list but must be drawn with alpha below
        // 1.
        waitFor(() -> row("sorry").getAlpha() < 1);
        popup("sorry", "messages from 7");
        waitFor(() -> list().contains("ruder") && !list().contains("Admin"));
        // "show all" must send toggle_message with visible true, again from user 1.
        popup("sorry", "show all");
        waitFor(() -> bob.got("toggle_message").optBoolean("visible") && bob.got("toggle_message").getString("from").equals("1"));
    }

    @Test
    public void moderatorPingDeleteAndBan() throws Exception {
        Peer bob = peer("7", "pw7");
        login("1", "adminpw");
        bob.say("bad");
        bob.say("worse");
        waitFor(() -> list().contains("worse"));
        popup("bad", "moderator");
        waitFor(() -> bob.got("youaremoderator").has("type"));
        popup("bad", "ping");
        // The ping answer arrives as a toast with a custom view, whose text must name bob's id.
        waitFor(() -> ShadowToast.getLatestToast() != null && text(ShadowToast.getLatestToast().getView()).contains("pong: 7"));
        popup("bad", "delete");
        waitFor(() -> bob.got("delete").has("type") && !list().contains("bad"));
        popup("worse", "ban");
        waitFor(() -> bob.got("ban").has("type") && !list().contains("worse"));
        // The server sends bans as a usermsg from "132" whose message is JSON; the duration must
        // be two days, 2 * 24 * 3600 * 1000 = 172800000 ms.
        assertEquals("132", bob.got("ban").getString("from"));
        assertEquals(2 * 24 * 3600 * 1000L, new JSONObject(bob.got("ban").getString("message")).getLong("duration"));
    }

    /** Counts the tones that Sound starts. */
    @Implements(AudioTrack.class)
    public static class ToneCounter extends ShadowAudioTrack {
        /**
         * Shared by all tests and never reset, so each test compares against a value it read
         * before acting.
         */
        static final AtomicInteger tones = new AtomicInteger();

        @Implementation
        @Override
        protected void play() {
            tones.incrementAndGet();
            super.play();
        }
    }

    @Test
    @Config(shadows = ToneCounter.class)
    public void errorReportsReachAdminsWithATone() throws Exception {
        Peer bob = peer("7", "pw7");
        login("1", "adminpw");
        int before = ToneCounter.tones.get();
        // The server forwards error_report notices only to sockets whose user is an admin; the
        // report must reach the logged-in user 1 and start a tone.
        bob.say("crash report", "message_type", "error_report");
        waitFor(() -> list().contains("crash report") && ToneCounter.tones.get() > before);
    }
}
