/*
 * Tests MyAPP's stored id, password and blacklist directly against SharedPreferences, without
 * opening any screen.
 */
package com.calvitix.dating;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MyAPPTest {
    private final MyAPP app = (MyAPP) RuntimeEnvironment.getApplication();

    @Test
    public void theIdIsZeroUntilSavedAndLivesInTheChatPreferences() {
        assertEquals("0", app.getMyID());
        app.setMyID("8");
        app.setMyPW("secret");
        SharedPreferences chat = app.getSharedPreferences("chat", 0);
        assertEquals("8", chat.getString("myID", null));
        assertEquals("secret", chat.getString("pw", null));
        // Removing the keys straight from the "chat" preferences must make getMyID fall back to
        // "0".
        chat.edit().remove("myID").remove("pw").apply();
        assertEquals("0", app.getMyID());
    }

    @Test
    public void theBlacklistSurvivesARestartOfTheApp() {
        app.addToBlacklist("7");
        MyAPP restarted = new MyAPP();
        // A second MyAPP attached to the same base context plays a restarted app: it must load the
        // blacklist the first one saved.
        ReflectionHelpers.callInstanceMethod(restarted, "attach", ClassParameter.from(Context.class, app.getBaseContext()));
        assertTrue(restarted.isInBlacklist("7"));
        assertEquals(1, restarted.blackListSize());
        // Clearing through the new instance must also empty the first one's list, so both read the
        // same stored data.
        restarted.clearBlacklist();
        assertFalse(app.isInBlacklist("7"));
    }
}
