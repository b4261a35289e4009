/*
 * Tests the private chat between the app's user and peer 7: opening it from a row button or the
 * popup, what the list shows while it is open and after going back, and seen marks in both
 * directions.
 */
package com.calvitix.dating;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;

public class PrivateChatTest extends AppTest {
    @Test
    public void privateChatShowsTheHistoryBetweenTheTwoOnly() throws Exception {
        Peer bob = peer("7", "pw7");
        login("0", "");
        bob.say("public talk");
        // With "to" set, the server sends the message only to that user and to the sender's
        // socket.
        bob.say("psst", "to", app.getMyID());
        waitFor(() -> list().contains("psst") && list().contains("public talk"));
        row("psst").findViewById(R.id.privateChatButton).performClick();
        assertTrue(view(R.id.privateChatLayout).isShown());
        assertEquals("Bob", ((TextView) view(R.id.pChatUserName)).getText().toString());
        // While the private chat is open, only messages between the two may stay; the public one
        // must drop out.
        waitFor(() -> list().contains("psst") && !list().contains("public talk"));
        send("secret answer");
        waitFor(() -> bob.got("text").optString("message").equals("secret answer"));
        assertEquals(app.getMyID(), bob.got("text").getString("from"));
        waitFor(() -> list().contains("secret answer"));
        // Once bob reports the app's message as seen, its row must show the check mark.
        bob.send("type", "seen", "id", bob.got("text").getString("_id"));
        waitFor(() -> text(row("secret answer")).contains("\u2713"));
        activity.onBackPressed();
        assertFalse(view(R.id.privateChatLayout).isShown());
        waitFor(() -> list().contains("public talk") && !list().contains("secret answer"));
    }

    @Test
    public void hidingAPrivateMessageMarksItSeen() throws Exception {
        Peer bob = peer("7", "pw7");
        login("0", "");
        bob.say("psst", "to", app.getMyID());
        waitFor(() -> list().contains("psst"));
        // The row's hide button must remove the private message and also send a seen frame for it.
        row("psst").findViewById(R.id.hidePM).performClick();
        assertFalse(list().contains("psst"));
        waitFor(() -> bob.got("seen").has("type"));
    }

    @Test
    public void popupChatOpensThePrivateChat() throws Exception {
        Peer bob = peer("7", "pw7");
        login("0", "");
        bob.say("talk to me");
        waitFor(() -> list().contains("talk to me"));
        popup("talk to me", "CHAT");
        assertTrue(view(R.id.privateChatLayout).isShown());
        waitFor(() -> !list().contains("talk to me"));
    }
}
