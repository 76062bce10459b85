/*
 * Robolectric tests for PowerActivity, which acts on intent extras: a blockKeyboard flag, reboot
 * or shutdown requests, an optional delay and a repeated message. Each test launches the activity
 * through start, which records the main looper's uptime, then calls idleUntil to advance the
 * paused looper to an offset from that launch. The assertions check state just before and exactly
 * at each deadline.
 */
package com.motorola.pgmsystem2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStatusBarManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PowerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a fresh instance per test, but putExtra mutates this intent, so extras added
     * earlier in a test stay on it for later launches in the same test.
     */
    private final Intent blocking = new Intent().putExtra("blockKeyboard", true);
    /**
     * Uptime of the most recent launch; idleUntil offsets are measured from it.
     */
    private long start;

    private ActivityController<PowerActivity> start(Intent intent) {
        start = SystemClock.uptimeMillis();
        return Robolectric.buildActivity(PowerActivity.class, intent).setup();
    }

    /**
     * Idles only the time still remaining, so idleUntil(999) then idleUntil(1000) advances 999 ms
     * and then 1 ms more, reaching 1000 ms after launch rather than 1999.
     */
    private void idleUntil(long delay) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(start + delay - SystemClock.uptimeMillis()));
    }

    @Test
    public void rebootsAfterDelay() {
        start(blocking.putExtra("reboot", true).putExtra("delay", 1000L));
        idleUntil(999);
        PowerManager pm = app.getSystemService(PowerManager.class);
        assertTrue(shadowOf(pm).getRebootReasons().isEmpty());
        idleUntil(1000);
        // With no reason extra, the recorded reboot reason is "unknown".
        assertEquals("unknown", shadowOf(pm).getRebootReasons().get(0));
    }

    @Test
    public void shutsDownAfterDelay() {
        // With no delay extra, the shutdown request fires at 2500 ms, as the checks at 2499 and
        // 2500 show.
        PowerActivity activity = start(blocking.putExtra("shutdown", true)).get();
        ShadowStatusBarManager bar = Shadow.extract(app.getSystemService("statusbar"));
        // The status bar is disabled with this exact flag mask as soon as setup finishes.
        assertEquals(458752, bar.getDisableFlags());
        idleUntil(2499);
        assertNull(shadowOf(app).peekNextStartedActivity());
        idleUntil(2500);
        Intent shutdown = shadowOf(app).getNextStartedActivity();
        assertEquals("android.intent.action.ACTION_REQUEST_SHUTDOWN", shutdown.getAction());
        assertFalse(shutdown.getBooleanExtra(Intent.EXTRA_KEY_CONFIRM, true));
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, shutdown.getFlags());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void repeatsMessageUntilPaused() {
        // Launching without a message shows no toast.
        start(blocking);
        assertEquals(0, ShadowToast.shownToastCount());
        ActivityController<PowerActivity> controller = start(blocking.putExtra("message", "Wait"));
        assertEquals("Wait", ShadowToast.getTextOfLatestToast());
        // One toast at launch plus one repeat by 3000 ms gives two.
        idleUntil(3000);
        assertEquals(2, ShadowToast.shownToastCount());
        controller.pause();
        // After the pause, no further toast appears even 6000 ms later.
        idleUntil(9000);
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void blocksInputUntilDelayOrStop() {
        PowerActivity activity = start(blocking).get();
        // Key downs, key ups and touches are all reported as consumed while input is blocked.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 300, 0)));
        idleUntil(2499);
        assertFalse(activity.isFinishing());
        idleUntil(2500);
        assertTrue(activity.isFinishing());
        // Without blockKeyboard, the activity is already finishing when setup returns.
        assertTrue(start(new Intent()).get().isFinishing());
        // A delay of 0 disables the timed finish, so the activity only finishes once it is
        // stopped.
        ActivityController<PowerActivity> controller = start(blocking.putExtra("delay", 0L));
        idleUntil(60000);
        assertFalse(controller.get().isFinishing());
        assertTrue(controller.pause().stop().get().isFinishing());
    }
}
