/*
 * Provides the shared frame of the station screens. onCreate prepares NetworkState and then calls
 * the subclass's no-argument setContentView hook. That hook calls setContentView(int), which finds
 * the Toolbar and wires it as the action bar. Subclasses supply the parent names, the reachability
 * answer and the toolbar switch through the abstract methods. Up goes through
 * getSupportParentActivityIntent, which takes the first parent name, and then supportNavigateUpTo,
 * which reuses that parent when it is already in the task. The options menu adds About, which
 * opens AndromoAboutActivity.
 */
package com.qualato.Heavy.Metal.Radio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every station screen: it puts the screen's layout under a Toolbar, leads Up to the
 * first class the screen names in getParentClassNamesArray(), and adds the About item to the
 * options menu.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Assigned on every setContentView(int) call, so it is null when the layout has no view with
	 * id toolbar; subclasses must check before using it.
	 */
	protected Toolbar toolbar;

	/**
	 * Answers whether a screen can go Up: it can when it names a parent class. Every caller passes
	 * the theme family "material", the only one this app has, so the family does not change the
	 * answer.
	 */
	public static class ThemeChecker
	{
		/**
		 * Any other kind of context answers false, and so does a screen whose parent array is
		 * empty; themeFamily is never read.
		 */
		public boolean isReachable(Context context, String themeFamily)
		{
			return context instanceof AndromoActivity
				&& ((AndromoActivity)context).getParentClassNamesArray().length > 0;
		}
	}

	/**
	 * Sets the screen's layout with setContentView(int); onCreate calls it once.
	 */
	protected abstract void setContentView();

	/**
	 * Class names of the screens Up leads to; the first one is used.
	 */
	public abstract String[] getParentClassNamesArray();

	/**
	 * Read only in setContentView(int), where it turns the Up arrow on or off.
	 */
	protected abstract boolean isParentReachable();

	/**
	 * False keeps the layout's toolbar from being made the action bar, so the Up arrow is never
	 * turned on.
	 */
	protected abstract boolean isToolbarEnabled();

	/**
	 * Every screen answers false; nothing here differs for detail screens.
	 */
	protected abstract boolean isDetailActivity();

	/**
	 * Every screen answers false, so the window keeps the theme's colours.
	 */
	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * The analytics names are built but reported nowhere: AnalyticsConfig.isEnabled() is false.
	 */
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// NetworkState is initialised on every screen creation, before the subclass sets its
		// layout.
		NetworkState.init(this);
		// The subclass's hook is expected to call setContentView(int) below, which is where the
		// toolbar gets wired.
		setContentView();
	}

	/**
	 * The layout's Toolbar (id toolbar) becomes the action bar, showing Up when the parent is
	 * reachable.
	 */
	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		// With the toolbar disabled or absent, no action bar is set up here and the Up arrow is
		// left untouched.
		if (!isToolbarEnabled() || toolbar == null)
			return;

		setSupportActionBar(toolbar);
		// getSupportActionBar() is not null at this point, because setSupportActionBar was just
		// given a non-null toolbar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
	}

	protected void setToolbarTitle(int titleId)
	{
		setTitle(titleId);
	}

	/**
	 * Up (the toolbar's home button, handled by AppCompatActivity) starts this intent.
	 */
	@Override
	public Intent getSupportParentActivityIntent()
	{
		// Throws ArrayIndexOutOfBoundsException when the screen names no parent, so any screen
		// that can go Up must return at least one name.
		return new Intent().setClassName(this, getParentClassNamesArray()[0]);
	}

	/**
	 * Up brings the parent back to the top of the task, or starts it when it is not there, and
	 * closes this screen.
	 */
	@Override
	public void supportNavigateUpTo(Intent upIntent)
	{
		// CLEAR_TOP finishes the screens above an existing parent, and SINGLE_TOP hands that
		// parent the intent instead of recreating it, so a second copy is not stacked.
		startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		finish();
	}

	/**
	 * Screens call this at the end of their onCreateOptionsMenu(Menu). hideAbout true leaves the
	 * About item out; every screen passes false.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideAbout)
	{
		if (!hideAbout)
			inflater.inflate(R.menu.about_menu, menu);
		// Returning true shows the menu whether or not About was added.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.about)
		{
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return true;
		}
		// Every other item, the home button among them, is left to the superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Screens load their ad here too; the ad stand-in shows nothing, so nothing calls it.
	 */
	public void onDelayedAdLoad()
	{
	}

	/**
	 * Would pass the toolbar's colours from an image swatch; screens have no toolbar image, so it is
	 * not called, and screens take their colours from the toolbar theme instead.
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
	}
}
