/*
 * Runs a small AndromoActivity subclass under Robolectric and checks its options menu: About leads
 * to a screen showing the version, and Up leads to the station list. Started activities are not
 * launched for real; each test takes the next started intent from the shadow and, for About,
 * builds that screen itself.
 */
package com.qualato.Heavy.Metal.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * Job 10 (About from the options menu of any screen) and the Up half of job 1, on a minimal
 * AndromoActivity that answers like the station screens.
 */
@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
	/**
	 * Gives the settings a station screen gives: about_layout as content, parents from
	 * R.array.activity_000_classes, a toolbar, and no custom window colour.
	 */
	public static class Screen extends AndromoActivity {
		@Override protected void setContentView() { setContentView(R.layout.about_layout); }
		@Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
		@Override protected boolean isParentReachable() { return new ThemeChecker().isReachable(this, "material"); }
		@Override protected boolean isToolbarEnabled() { return true; }
		@Override protected boolean isDetailActivity() { return false; }
		@Override protected boolean getHandleCustomWindowColor() { return false; }
		@Override protected String getActivityTitleForAnalytics() { return "Screen"; }
		@Override protected String getActivityTypeForAnalytics() { return "Radio"; }
		@Override public boolean onCreateOptionsMenu(android.view.Menu menu) { return super.onCreateOptionsMenu(getMenuInflater(), menu, false); }
	}

	@Test
	public void aboutFromOptionsMenuShowsVersion() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		// Runs the work that setup left on the main looper before the toolbar's menu is read.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Toolbar toolbar = screen.findViewById(R.id.toolbar);
		// Calls the handler directly with the toolbar's About item instead of clicking it.
		screen.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.about));

		Intent about = Shadows.shadowOf(screen).getNextStartedActivity();
		// Built from the captured intent, so the About screen gets whatever extras the menu put
		// into it.
		AndromoAboutActivity aboutScreen = Robolectric.buildActivity(AndromoAboutActivity.class, about).setup().get();
		String version = ((TextView)aboutScreen.findViewById(R.id.app_version)).getText().toString();
		assertTrue(version, version.contains("1.0"));
	}

	@Test
	public void upGoesToLauncher() {
		Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
		// android.R.id.home is the Up button; StationListActivity is the screen named in
		// activity_000_classes.
		Shadows.shadowOf(screen).clickMenuItem(android.R.id.home);

		Intent up = Shadows.shadowOf(screen).getNextStartedActivity();
		assertEquals("com.qualato.Heavy.Metal.Radio.StationListActivity", up.getComponent().getClassName());
	}
}
