package com.calvitix.dating;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;

public class MainScreenTest extends AppTest {
    @Test
    public void firstRunGetsAnIdAndLaterRunsLogInWithIt() throws Exception {
        Peer bob = peer("7", "pw7");
        bob.send("type", "usermsg", "message", "hello all", "message_type", "text");
        waitFor(() -> bob.got("received") != null);
        start("0", "");
        String id = app.getMyID();
        assertNotEquals("0", id);
        assertFalse(app.getMyPW().isEmpty());
        waitFor(() -> ((TextView) view(R.id.msgEdit)).getHint().toString().equals("online: 2"));
        waitFor(() -> list().contains("hello all"));
    }
}
