/*
 * Shows a chess board in a dialog as 64 tappable squares drawn from a 64-character string, and
 * shares it with one opponent through ChatService. On start it asks the service for the stored
 * board for that opponent. The answer arrives through next, which replaces the string, or falls
 * back to the start position, and redraws on the UI thread. A first tap selects a square holding a
 * piece. A second tap on any other square moves that piece there, stores the new string with the
 * service and sends a chess-type message describing the move. setPlayer must run before the dialog
 * starts, because onStart and every move use the opponent id.
 */
package com.calvitix.dating.games;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvitix.chat.FindCallback;
import com.calvitix.chat.Message;
import com.calvitix.dating.ChatService;
import com.calvitix.dating.MyAPP;
import com.calvitix.dating.R;

import org.json.JSONObject;

public class ChessDialog extends Dialog implements FindCallback, View.OnClickListener
{
    // one character a square, row 8 first; a space is an empty square
    private static final String START = "\u265C\u265E\u265D\u265B\u265A\u265D\u265E\u265C"
            + "\u265F\u265F\u265F\u265F\u265F\u265F\u265F\u265F"
            + "                                "
            + "\u2659\u2659\u2659\u2659\u2659\u2659\u2659\u2659"
            + "\u2656\u2658\u2657\u2655\u2654\u2657\u2658\u2656";
    private final Activity activity;
    private final MyAPP app;
    private final ChatService chatService;
    private final TextView[] squares = new TextView[64];
    private String map = START;
    /**
     * The opponent's id both keys the stored board and, through getPlayer, addresses move
     * messages.
     */
    private int opponent;
    private int me;
    /**
     * Square index 0 to 63 picked by the first tap, or -1 when nothing is selected.
     */
    private int selected = -1;

    public ChessDialog(Activity activity, MyAPP app, ChatService chatService)
    {
        super(activity);
        this.activity = activity;
        this.app = app;
        this.chatService = chatService;
    }

    public void setPlayer(int opponent, int me)
    {
        this.opponent = opponent;
        this.me = me;
    }

    public String getPlayer()
    {
        return String.valueOf(opponent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.chess);
        LinearLayout board = new LinearLayout(activity);
        board.setOrientation(LinearLayout.VERTICAL);
        for(int row = 0; row < 8; row++)
        {
            LinearLayout line = new LinearLayout(activity);
            for(int col = 0; col < 8; col++)
            {
                TextView square = new TextView(activity);
                square.setGravity(Gravity.CENTER);
                square.setTextSize(28);
                square.setTextColor(Color.BLACK);
                square.setOnClickListener(this);
                // The view id doubles as the square index row * 8 + col, which onClick reads back;
                // for example, row 6, column 4 is square 52.
                square.setId(row * 8 + col);
                // A width of 0 with weight 1 gives the eight squares of a row equal widths.
                line.addView(square, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                squares[row * 8 + col] = square;
            }
            board.addView(line);
        }
        setContentView(board);
        // Draws the start position at once; the stored board replaces it when next is called.
        draw();
    }

    @Override
    protected void onStart()
    {
        // The saved board for this opponent is requested here, and the reply comes back through
        // next.
        chatService.getChessState(opponent, this);
    }

    private void draw()
    {
        for(int i = 0; i < 64; i++)
        {
            squares[i].setText(String.valueOf(map.charAt(i)));
            // An even row + col gets the light colour, so square 0 (a8) is light and square 1 is
            // dark.
            int color = (i / 8 + i % 8) % 2 == 0 ? Color.rgb(240, 217, 181) : Color.rgb(181, 136, 99);
            squares[i].setBackgroundColor(i == selected ? Color.YELLOW : color);
        }
    }

    @Override
    public void onClick(View v)
    {
        int square = v.getId();
        // First tap: only a square that is not a space becomes selected. Second tap: any other
        // square receives the piece, while tapping the selected square again only clears the
        // selection.
        if(selected < 0)
        {
            if(map.charAt(square) != ' ')
                selected = square;
        }
        else
        {
            if(square != selected)
                move(selected, square);
            selected = -1;
        }
        draw();
    }

    private void move(int from, int to)
    {
        char piece = map.charAt(from);
        StringBuilder sb = new StringBuilder(map);
        // Whatever stood on the target is overwritten, so it is captured. For example, moving 52
        // to 36 carries the white pawn from e2 to e4.
        sb.setCharAt(to, piece);
        sb.setCharAt(from, ' ');
        map = sb.toString();
        // The whole 64-character board is stored under the opponent id, so the next onStart
        // fetches this position.
        chatService.setChessState(opponent, map);
        Message m = new Message();
        m.setType("chess");
        m.setTo(getPlayer());
        // The text is the piece glyph and both square names, such as the white pawn glyph followed
        // by " e2-e4".
        m.setMessage(piece + " " + squareName(from) + "-" + squareName(to));
        chatService.sendMessage(m);
    }

    private static String squareName(int square)
    {
        // The column gives the file letter and rows count down from 8, so square 0 is a8 and
        // square 63 is h1.
        return "" + (char) ('a' + square % 8) + (8 - square / 8);
    }

    @Override
    public void next(Object object)
    {
        // The object must be a JSONObject. A missing map key, or any length other than 64, resets
        // the board to the start position.
        String received = ((JSONObject) object).optString("map");
        if(received.length() == 64)
            map = received;
        else
            map = START;
        // Views may only be touched on the UI thread, so the redraw is posted there and next can
        // be called from any thread.
        activity.runOnUiThread(new DrawRunnable());
    }

    private class DrawRunnable implements Runnable
    {
        @Override
        public void run()
        {
            draw();
        }
    }

    /**
     * Removals by id leave the board unchanged.
     */
    @Override
    public void remove(String id)
    {
    }
}
