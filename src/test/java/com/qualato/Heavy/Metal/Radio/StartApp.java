/*
 * Boots the app in Robolectric the way the launcher would and reports what the first screen shows.
 * It resolves the manifest's MAIN/LAUNCHER activity and sets it up, or, when the station property
 * is set, opens that station's screen and runs the IntentServices it starts. It then prints every
 * visible text and saves a PNG of the window under target. AudioService is created first and its
 * binder registered, so screens that bind to it connect. Native graphics mode gives draw real
 * pixels to write.
 */
package com.qualato.Heavy.Metal.Radio;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stub.ShoutcastStub;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way Android does, with Robolectric as the host (README: "Start"): resolves the
 * manifest's MAIN/LAUNCHER activity, starts it, prints what the screen shows and writes a
 * screenshot to target/. With -Dstation=RadioNNNNN it opens that station from the list instead.
 * The stand-in Shoutcast server (stubs/) runs meanwhile, so the stations' addresses answer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Stays null when another process already holds the port; that server is then used and
		// never stopped here.
		ShoutcastStub server = null;
		try {
			server = new ShoutcastStub().start();
		} catch (java.net.BindException e) {
			System.out.println("The stand-in server already runs on its port: using that one.");
		}
		// As Android does, a screen that binds AudioService gets the running service's binder.
		final Intent bind = new Intent(RuntimeEnvironment.getApplication(), AudioService.class);
		// Registered before any activity is built, so a bind made during setup already finds this
		// service's binder.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				bind.getComponent(), Robolectric.buildService(AudioService.class, bind).create().get().onBind(bind));
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// Resolves the launcher from the manifest; if none is declared, launcher is null and the
		// next line throws NullPointerException.
		final ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name);
		Activity activity = Robolectric.buildActivity(
				Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
		final String station = System.getProperty("station", "");
		if (!station.isEmpty()) {
			// The station screen's class is the package name plus the property value.
			final Intent open = new Intent().setClassName(activity, activity.getPackageName() + "." + station);
			activity.startActivity(open);
			// Robolectric only records startActivity, so the recorded intent is taken and the
			// activity is built and set up here.
			final Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
			activity = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
					.asSubclass(Activity.class), started).setup().get();
			// As the system would, run the IntentServices the screen starts (its PlaylistManager's LOAD,
			// EXPAND, SAVE), delivering each answer before the next request.
			ShadowLooper.idleMainLooper();
			// Drains started services until none are left; a service may start more, and the next
			// pass picks them up. Intents that are not for an IntentService are consumed without
			// running.
			for (Intent service; (service = Shadows.shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
				final Class<?> type = Class.forName(service.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(type)) {
					Robolectric.buildIntentService(type.asSubclass(IntentService.class), service).create().handleIntent();
				}
				ShadowLooper.idleMainLooper();
			}
			// The bitmap takes its size from the root view, so the station screen is given a fixed
			// 480 × 800 layout first.
			root(activity).measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root(activity).layout(0, 0, 480, 800);
		}
		final View root = root(activity);
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		print(root);
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		final File png = new File("target", "screen-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		// Only a server this run started is stopped.
		if (server != null) {
			server.stop();
		}
	}

	private static View root(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/**
	 * Prints non-empty TextView text depth-first; a view that is not VISIBLE is skipped with its
	 * whole subtree, even if a child is visible.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
