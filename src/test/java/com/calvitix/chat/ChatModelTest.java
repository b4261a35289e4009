/*
 * Robolectric unit tests for the chat model. They cover Message defaults and text selection,
 * id-only equality of User, per-id colours, and keeping a font colour through an HTML round trip
 * in Util.
 */
package com.calvitix.chat;

import static org.junit.Assert.*;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatModelTest {
    @Test
    public void messageRules() {
        Message m = new Message();
        assertEquals("text", m.getType());
        assertTrue(m.isVisible());
        // The returned length matches the input unchanged, even at 501 characters.
        assertEquals(0, m.setMessageRestricted(""));
        assertEquals(501, m.setMessageRestricted("x".repeat(501)));
        m.setMessage("first");
        assertEquals("first", m.getMessageToDisplay());
        m.setUpdatedMessage("edited");
        assertEquals("edited", m.getMessageToDisplay());
        m.setFrom("0");
        assertTrue(m.isFromSystem());
        m.setFrom("7");
        assertFalse(m.isFromSystem());
    }

    @Test
    public void usersWithTheSameIdAreEqual() {
        assertEquals(new User("7"), new User("7"));
        assertNotEquals(new User("7"), new User("8"));
    }

    @Test
    public void eachIdHasItsOwnLastingColour() {
        Set<Integer> colours = new HashSet<>();
        // All 500 ids from 1 to 500 must map to different colours, and repeated calls for one id
        // must agree.
        for (int id = 1; id <= 500; id++)
            colours.add(Util.getColorFromId(String.valueOf(id)));
        assertEquals(500, colours.size());
        assertEquals(Util.getColorFromId("42"), Util.getColorFromId("42"));
    }

    @Test
    public void htmlKeepsTheReferColour() {
        // Parses, serialises and parses again. trim drops any surrounding whitespace from the
        // conversion, and the span over the first three characters must still carry red with full
        // alpha, 0xFFFF0000.
        Spanned refer = Util.fromHtml(Util.toHtml(Util.fromHtml("<font color=\"#ff0000\">Bob</font> hi")));
        assertEquals("Bob hi", refer.toString().trim());
        ForegroundColorSpan[] spans = refer.getSpans(0, 3, ForegroundColorSpan.class);
        assertEquals(0xFFFF0000, spans[0].getForegroundColor());
    }
}
