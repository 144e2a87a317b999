/*
 * Robolectric tests of which screen opens first. On a first start the splash opens the intro, and
 * the intro's start button opens the main screen and finishes the intro. After the app has started
 * before and the main screen has run, the splash goes straight to the main screen and finishes.
 */
package com.ralvatec.wifitrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.abi.wifitrack.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartOpensIntro() {
        Activity_Splash splash = Robolectric.buildActivity(Activity_Splash.class).setup().get();
        // Moves the main looper one second ahead so that a start the splash has posted with a
        // delay has run before the next line looks for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(Activity_Intro.class.getName(), next.getComponent().getClassName());

        // Builds the intro from the intent the splash sent, as the system would.
        Activity_Intro intro = Robolectric.buildActivity(Activity_Intro.class, next).setup().get();
        intro.findViewById(R.id.intro_start).performClick();
        assertEquals(Activity_Main.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void laterStartOpensMain() throws Exception {
        // Sets the state of an app that has started before: Remote Config defaults in place,
        // statics reset, and the main screen run once.
        TestSupport.appStarted();
        MainTest.startMain();
        Activity_Splash splash = Robolectric.buildActivity(Activity_Splash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Activity_Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
