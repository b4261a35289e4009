/*
 * Drives the main chat screen end to end. Each test opens a Peer as user 7 (or an admin peer) and
 * logs the app in through login or start. It then works the screen through the edit box, the send
 * button and message popups, polling with waitFor until the list or the peer shows the expected
 * effect. The peer both speaks (say, send) and records what reaches it (got, count, frames), so
 * most tests check traffic in both directions.
 */
package com.calvitix.dating;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTest {
    @Test
    public void firstRunGetsAnIdAndTheRecentMessages() throws Exception {
        Peer bob = peer("7", "pw7");
        bob.say("hello all");
        // The server sends bob a "received" frame only after it has stored his message, so waiting
        // for it ensures the message already exists before the app logs in and must come from the
        // recent history rather than live.
        waitFor(() -> bob.got("received").has("type"));
        // Logging in with id "0" makes the server create a new user with a fresh numeric id and a
        // random UUID password, sent back as YourNewID; the two assertions check that the app kept
        // both.
        login("0", "");
        assertNotEquals("0", app.getMyID());
        assertFalse(app.getMyPW().isEmpty());
        // With bob and the new user both logged in, the edit box hint is expected to read "online:
        // 2".
        waitFor(() -> ((TextView) view(R.id.msgEdit)).getHint().toString().equals("online: 2"));
        waitFor(() -> list().contains("hello all"));
    }

    @Test
    public void aWrongPasswordMakesTheAppForgetItsId() {
        // The server answers a password that doesn't match with error "wrongpw", after which the
        // app is expected to drop back to id "0".
        start("7", "wrong");
        waitFor(() -> app.getMyID().equals("0"));
    }

    @Test
    public void sendingReachesTheRoomAndClearsTheEditBox() throws Exception {
        Peer bob = peer("7", "pw7");
        login("0", "");
        // The empty message and the 501-character one must both be refused locally; only the long
        // one is checked for the "too long" toast, and the frame count below shows neither reached
        // bob.
        send("");
        send("x".repeat(501));
        assertEquals("too long", ShadowToast.getTextOfLatestToast());
        send("hi bob");
        // The button is disabled right after sending and re-enabled later; each send in this test
        // waits for it to come back so no click lands on a disabled button.
        assertFalse(view(R.id.sendbutton).isEnabled());
        waitFor(() -> view(R.id.sendbutton).isEnabled());
        assertEquals("", ((TextView) view(R.id.msgEdit)).getText().toString());
        JSONObject got = bob.got("text");
        assertEquals("hi bob", got.getString("message"));
        assertEquals(1, bob.frames.stream().filter(f -> f.optString("message_type").equals("text")).count());
        // Six quick sends are accepted and the seventh is expected to trip the app's spam filter,
        // which shows the "spamfilter" toast.
        for (int i = 0; i < 6; i++) {
            send("burst " + i);
            waitFor(() -> view(R.id.sendbutton).isEnabled());
        }
        send("one too many");
        assertEquals("spamfilter", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void liveMessagesAreAddedAtTheEnd() throws Exception {
        Peer bob = peer("7", "pw7");
        login("0", "");
        bob.say("first");
        bob.say("second");
        waitFor(() -> list().contains("second"));
        // Order is read from positions in the list text: "first" must come before "second".
        assertTrue(list().indexOf("first") < list().indexOf("second"));
    }

    @Test
    public void referInsertsTheNameAndTheReferredUserMarksItSeen() throws Exception {
        Peer bob = peer("7", "pw7");
        login("0", "");
        bob.say("hi there");
        waitFor(() -> list().contains("hi there"));
        // Choosing REFER on bob's message is expected to put his name into the edit box; the text
        // sent after it must carry refer "7" and contain "color".
        popup("hi there", "REFER");
        ((TextView) view(R.id.msgEdit)).append("nice");
        view(R.id.sendbutton).performClick();
        waitFor(() -> bob.got("text").optString("message").contains("nice"));
        JSONObject referred = bob.got("text");
        assertEquals("7", referred.getString("refer"));
        assertTrue(referred.getString("message").contains("color"));
        // bob now sends a message whose refer field is the app's own id; the app must answer with
        // a seen frame, which the server passes on to the message's sender.
        bob.say("to you", "refer", app.getMyID());
        waitFor(() -> bob.got("seen").has("type"));
    }

    @Test
    public void blockingHidesAUserUntilTheBlacklistIsCleared() throws Exception {
        Peer bob = peer("7", "pw7");
        // controller is kept so the activity can be stopped and restarted further down.
        controller = login("0", "");
        bob.say("spam");
        waitFor(() -> list().contains("spam"));
        popup("spam", "BLOCK");
        assertFalse(list().contains("spam"));
        bob.say("more spam");
        // Two "received" acks at bob prove the second message was stored and sent out before the
        // absence is asserted, so its absence comes from the blacklist, not from timing.
        waitFor(() -> bob.count("received") == 2);
        assertFalse(list().contains("more spam"));
        // After the restart, clearing the blacklist must let bob's next message through again.
        controller.stop().restart();
        view(R.id.clrBL).performClick();
        bob.say("welcome back");
        waitFor(() -> list().contains("welcome back"));
    }

    @Test
    public void searchRefillsTheListWithMatchingMessages() throws Exception {
        Peer bob = peer("7", "pw7");
        login("0", "");
        bob.say("I like #cats");
        bob.say("dogs are fine");
        waitFor(() -> list().contains("dogs"));
        send("/CATS");
        waitFor(() -> list().contains("#cats") && !list().contains("dogs"));
        send("#cats");
        waitFor(() -> list().contains("#cats") && !list().contains("dogs"));
        send("/{\"name\":\"Bob\",\"message\":\"dogs are fine\"}");
        waitFor(() -> list().contains("dogs") && !list().contains("#cats"));
        // /nick must not refill the list, and the next message has to reach bob under the name
        // Alice.
        send("/nick Alice");
        assertTrue(list().contains("dogs"));
        send("it is me");
        waitFor(() -> bob.got("text").optString("message").equals("it is me"));
        assertEquals("Alice", bob.got("text").getString("name"));
    }

    @Test
    public void adminSeesPossibleModerators() throws Exception {
        Peer bob = peer("7", "pw7");
        login("1", "adminpw");
        // The server's possible_mods answer lists users who are neither admin nor moderator and
        // have at least one rocket; the app must show it together with Bob.
        send("/posmods");
        waitFor(() -> list().contains("possible_mods") && list().contains("Bob"));
        // /rtext must clear the edit box and leave the list as it was.
        send("/rtext");
        assertEquals("", ((TextView) view(R.id.msgEdit)).getText().toString());
        assertTrue(list().contains("possible_mods"));
    }

    @Test
    @Config(shadows = ModerationTest.ToneCounter.class)
    public void tappingAMessageShakesItAndLongPressPlaysTheMelody() throws Exception {
        Peer bob = peer("7", "pw7");
        login("0", "");
        Button sound = view(R.id.bSound);
        // The bSound button is brought to a known state first (one click if its label equals
        // R.string.on), so the tap below is expected to start no tone.
        if (sound.getText().equals(activity.getString(R.string.on)))
            sound.performClick();
        bob.say("1 5 8");
        waitFor(() -> list().contains("1 5 8"));
        int before = ModerationTest.ToneCounter.tones.get();
        row("1 5 8").performClick();
        waitFor(() -> bob.got("shake").has("type"));
        waitFor(() -> !shadowOf(row("1 5 8")).getAnimations().isEmpty());
        // The one-second pause gives any tone time to start, so an unchanged count shows the tap
        // played none.
        Thread.sleep(1000);
        assertEquals(before, ModerationTest.ToneCounter.tones.get());
        sound.performClick();
        ((TextView) view(R.id.msgEdit)).setText("u 1 5 8");
        // A long press on send is expected to raise each number after "u" by one (1 5 8 becomes 2
        // 6 9) and to start at least one tone through the counting AudioTrack shadow.
        view(R.id.sendbutton).performLongClick();
        assertEquals("u 2 6 9", ((TextView) view(R.id.msgEdit)).getText().toString());
        waitFor(() -> ModerationTest.ToneCounter.tones.get() > before);
    }

    @Test
    public void scrollingToTheTopLoadsOlderMessages() throws Exception {
        Peer bob = peer("7", "pw7");
        // The trailing dot keeps "m1." from matching inside "m10.". With 25 stored messages and
        // the server's page of 20, the first page is m5. to m24., so m4. and older appear only
        // after scrolling to the top.
        for (int i = 0; i < 25; i++)
            bob.say("m" + i + ".");
        waitFor(() -> bob.count("received") == 25);
        login("0", "");
        waitFor(() -> list().contains("m5."));
        assertFalse(list().contains("m4."));
        ((RecyclerView) view(R.id.messagesList)).scrollToPosition(0);
        waitFor(() -> list().contains("m0."));
        assertTrue(list().indexOf("m0.") < list().indexOf("m5."));
    }

    @Test
    public void deletedUpdatedAndHiddenMessagesChangeLive() throws Exception {
        Peer bob = peer("7", "pw7");
        login("0", "");
        for (String text : new String[]{"one", "two", "three"})
            bob.say(text);
        waitFor(() -> list().contains("three"));
        // The ids of the three text messages are taken from bob's recorded frames in arrival
        // order, so ids[0] belongs to "one".
        String[] ids = bob.frames.stream().filter(f -> f.has("_id") && f.optString("message_type").equals("text")).map(f -> f.optString("_id")).toArray(String[]::new);
        bob.send("type", "delete", "id", ids[0]);
        bob.send("type", "updateMessage", "_id", ids[1], "message", "edited");
        bob.send("type", "toggle_message", "id", ids[2], "visible", false, "lang", "en");
        // Deleting the first, editing the second and hiding the third must all show live without a
        // reload.
        waitFor(() -> !list().contains("one") && list().contains("edited") && !list().contains("three"));
    }

    @Test
    public void aBanFromTheServerStoresTheBanEnd() throws Exception {
        Peer admin = peer("1", "adminpw");
        login("0", "");
        // The admin peer bans the app's user for one hour (3600000 ms); the app must store the
        // ban's end under "banned", which therefore lies in the future.
        admin.send("type", "ban", "id", app.getMyID(), "duration", 3600000);
        waitFor(() -> app.getPrefs().getLong("banned", 0) > System.currentTimeMillis());
    }
}
