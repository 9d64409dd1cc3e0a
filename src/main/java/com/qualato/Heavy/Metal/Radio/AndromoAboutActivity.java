package com.qualato.Heavy.Metal.Radio;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

	private static final String TAG = "AndromoAboutActivity";

	protected Toolbar toolbar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window w = getWindow();
			// The window must be flagged to draw system bar backgrounds, or the status bar colour
			// set on the next line has no effect.
			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			w.setStatusBarColor(ThemeUtils.getThemeColor(this, R.attr.colorPrimaryDark));
		}

		setContentView(R.layout.about_layout);

		toolbar = findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		} else {
			Log.e(TAG, "Could not find toolbar in layout.");
		}

		ActionBar actionBar = getSupportActionBar();
		// With no toolbar installed, the support action bar can be absent, depending on the theme,
		// so the title and up button are only set when it exists.
		if (actionBar != null) {
			actionBar.show();
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.invalidateOptionsMenu();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		TextView pkg_version = findViewById(R.id.app_version);
		if (pkg_version != null) {
			// Html.fromHtml renders markup in the formatted string, so the inserted version name
			// can appear styled rather than as raw tags.
			pkg_version.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName((Context) this))));
		}

		TextView developer = findViewById(R.id.app_developer);
		if (developer != null) {
			// The developer name is inserted wrapped in bold tags, which fromHtml turns into bold
			// text.
			developer.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Studio</b>")));
			developer.setVisibility(View.VISIBLE);
		}

		TextView build_version = findViewById(R.id.build_version);
		if (build_version != null) {
			build_version.setText(getString(R.string.about_dialog_build_version, "5.3.23/2.0"));
		}

		TextView copyright = findViewById(R.id.copyright);
		if (copyright != null) {
			copyright.setText(getString(R.string.about_dialog_copyright, "2021"));
		}

		View analytics = findViewById(R.id.analytics_notice);
		if (analytics != null) {
			// The analytics notice is shown only while AnalyticsConfig reports analytics as
			// enabled; otherwise it is removed from layout entirely.
			analytics.setVisibility(AnalyticsConfig.isEnabled() ? View.VISIBLE : View.GONE);
		}

		View separator = findViewById(R.id.about_separator);
		if (separator != null) {
			separator.setVisibility(View.VISIBLE);
		}

		// The remaining branding views and the custom text are always hidden on this screen.
		View about_andromo = findViewById(R.id.about_andromo);
		if (about_andromo != null) {
			about_andromo.setVisibility(View.GONE);
		}

		View andromo_logo = findViewById(R.id.andromo_logo);
		if (andromo_logo != null) {
			andromo_logo.setVisibility(View.GONE);
		}

		View andromo_banner = findViewById(R.id.andromo_banner);
		if (andromo_banner != null) {
			andromo_banner.setVisibility(View.GONE);
		}

		TextView customText = findViewById(R.id.custom_text);
		if (customText != null) {
			customText.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// android.R.id.home is the up arrow enabled in onCreate; the item is still passed to super
		// afterwards.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Screen name is built but not reported anywhere.
		new StringBuilder("About ").append(getString(R.string.app_name));
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
