/*
 * End-to-end tests of the dialogs opened from the drawer and from message rows, run against the
 * local chat server that AppTest starts. Each test connects a protocol peer and logs the app in,
 * opens a dialog and drives it with clicks or touches. It then waits for the server round trip and
 * checks either the shown views or the frames the peer received.
 */
package com.calvitix.dating;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class DialogsTest extends AppTest {
    /**
     * 64 spaces, one per chess board cell; a test swaps the first for a piece to build a board
     * map.
     */
    private static final String EMPTY = " ".repeat(64);

    /**
     * Every TextView text in the dialog's window, one per line.
     */
    private String shown(Dialog dialog) {
        return text(dialog.getWindow().getDecorView());
    }

    /** Touches the list where the row is, as a finger would. */
    private void tap(ListView list, View row) {
        // A one-pixel offset puts the touch inside the row, so the ListView resolves it to that
        // row as a real touch would.
        touch(list, row.getLeft() + 1, row.getTop() + 1, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
    }

    /**
     * The drawer is opened first so the button can be reached, and the newest dialog is taken as
     * the one the button opened.
     */
    private ListView openList(int button) {
        view(R.id.drawerMenuButtonhuhu).performClick();
        view(button).performClick();
        return ShadowDialog.getLatestDialog().findViewById(R.id.userlist);
    }

    @Test
    public void rankingsListUsersByRocketsWithoutAdminsAndOpenTheirProfile() throws Exception {
        // The peer connects before login so it is online when the rankings load.
        peer("7", "pw7");
        login("0", "");
        ListView users = openList(R.id.showRankings);
        waitFor(() -> text(users).contains("Bob") && text(users).contains("Carol"));
        assertFalse(text(users).contains("Admin"));
        // The row with more rockets must come first, and the admin account must not appear at all.
        assertTrue(text(users).indexOf("Carol") < text(users).indexOf("Bob"));
        tap(users, users.getChildAt(users.getChildCount() - 1));
        tap(users, users.getChildAt(1));
        Dialog profile = ShadowDialog.getLatestDialog();
        // The profile arrives later through setProfile, so the test waits for the "5 rockets" text
        // that ProfileRunnable builds.
        waitFor(() -> shown(profile).contains("5 " + activity.getString(R.string.rockets)));
        // text() ends each TextView with a newline, so "Bob\n" matches the whole name view.
        assertTrue(shown(profile).contains("Bob\n"));
        assertTrue(shown(profile).contains(activity.getString(R.string.online)));
    }

    @Test
    public void onlineUsersAreListedAndAnAdminPingsThem() throws Exception {
        Peer bob = peer("7", "pw7");
        // Logs in as the admin account, id 1, whose long-press dialog's first item pings the user.
        login("1", "adminpw");
        ListView users = openList(R.id.showOnlineUsers);
        Dialog list = ShadowDialog.getLatestDialog();
        waitFor(() -> text(users).contains("Bob") && text(users).contains("Admin"));
        assertFalse(text(users).contains("Carol"));
        View bobRow = users.getChildAt(text(users.getChildAt(0)).contains("Bob") ? 0 : 1);
        bobRow.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The peer answers every ping with a pong on its own; the row then turns #3300FF00, a
        // translucent green.
        waitFor(() -> ((ColorDrawable) bobRow.getBackground()).getColor() == Color.parseColor("#3300FF00"));
        list.findViewById(R.id.pingAll).performClick();
        // Two pings in total: one from the row and one from pingAll.
        waitFor(() -> bob.frames.stream().filter(f -> f.optString("message_type").equals("ping")).count() == 2);
    }

    @Test
    public void factsAreListedNewestFirst() throws Exception {
        login("0", "");
        ListView facts = openList(R.id.showFacts);
        waitFor(() -> text(facts).contains("sky"));
        // The newer fact, the one with grass, is listed above the sky one, and the author's name
        // follows on the next line.
        assertTrue(text(facts).indexOf("grass") < text(facts).indexOf("sky"));
        assertTrue(text(facts).contains("is green\nBob"));
    }

    @Test
    public void aChessMoveIsSavedAndSentToTheOpponent() throws Exception {
        Peer bob = peer("7", "pw7");
        login("0", "");
        bob.say("play?");
        waitFor(() -> list().contains("play?"));
        popup("play?", "CHESS");
        Dialog chess = ShadowDialog.getLatestDialog();
        waitFor(() -> shown(chess).contains("\u2659"));
        // Board cell views use their index as id. The move goes from cell 52 to cell 36, so the
        // saved map must show the piece at 36 and a blank at 52.
        chess.findViewById(52).performClick();
        chess.findViewById(36).performClick();
        waitFor(() -> bob.got("chess").optString("message").equals("\u2659 e2-e4"));
        // player is sent as a number, and the server replies with a chess frame carrying the
        // stored map.
        bob.send("type", "getChessState", "player", Integer.valueOf(app.getMyID()));
        waitFor(() -> bob.got("chess").has("map"));
        String map = bob.got("chess").getString("map");
        assertEquals('\u2659', map.charAt(36));
        assertEquals(' ', map.charAt(52));
        bob.say("\u265F e7-e5", "to", app.getMyID(), "message_type", "chess");
        // A seen frame back at the peer shows that the app received the reply and marked it.
        waitFor(() -> bob.got("seen").has("type"));
    }

    @Test
    public void theChessButtonOfAChessMessageDrawsTheReceivedGame() throws Exception {
        Peer bob = peer("7", "pw7");
        login("0", "");
        // Stores a board whose only piece is in cell 0, so the drawn game can be told apart from a
        // starting board.
        bob.send("type", "setChessState", "player", Integer.valueOf(app.getMyID()), "map", "\u265A" + EMPTY.substring(1));
        bob.say("your move", "to", app.getMyID(), "message_type", "chess");
        waitFor(() -> list().contains("your move"));
        row("your move").findViewById(R.id.chess).performClick();
        Dialog chess = ShadowDialog.getLatestDialog();
        // The drawn board must have the stored piece and none of the starting ones, and the chess
        // message must leave the list.
        waitFor(() -> shown(chess).contains("\u265A") && !shown(chess).contains("\u2659"));
        assertFalse(list().contains("your move"));
    }
}
