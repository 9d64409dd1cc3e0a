/*
 * Checks two helpers the screens use: ThemeUtils reading the toolbar overlay's text colour out of
 * the app theme, and BlinkTimer ticking on the main looper only between start() and stop(). The
 * paused main looper lets the clock move by set spans, so the ticks can be counted.
 */
package com.qualato.Heavy.Metal.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.os.Looper;
import android.support.v7.view.ContextThemeWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;

/**
 * Rules the screens rest on: controls take the toolbar theme's text colour, and the paused time
 * blinks only between start() and stop().
 */
@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {
	@Test
	public void controlsTakeTheToolbarThemesTextColour() {
		// AppTheme applied by hand, as a screen's context carries it.
		Context app = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		int toolbarTheme = ThemeUtils.getAttributeResourceId(app, R.attr.toolbar_theme);
		Context toolbar = ThemeUtils.resolveTheme(app, toolbarTheme);

		// The dark toolbar overlay has white primary text, while the light app theme has dark text.
		assertEquals(0xffffffff, ThemeUtils.getPrimaryColor(toolbar));
		assertNotEquals(0xffffffff, ThemeUtils.getPrimaryColor(app));
		// The app theme does not set insetForeground, so the lookup gives 0 instead of failing.
		assertEquals(0, ThemeUtils.getAttributeResourceId(app, R.attr.insetForeground));
	}

	@Test
	public void blinkTimerTicksOnlyWhileStarted() {
		final int[] ticks = new int[1];
		BlinkTimer timer = new BlinkTimer(new Runnable() {
			@Override public void run() { ticks[0]++; }
		});
		timer.start();
		// A second start() must not begin another run of ticks, or 1600 ms would give more than 3.
		timer.start();
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertEquals(3, ticks[0]);

		timer.stop();
		// After stop(), two more seconds of clock time add no tick.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(3, ticks[0]);
	}
}
