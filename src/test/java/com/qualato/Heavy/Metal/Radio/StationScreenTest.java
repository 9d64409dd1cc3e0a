package com.qualato.Heavy.Metal.Radio;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.ShoutcastStub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 and 2 for every station screen: the launcher lists it and opens it, and it shows its title in
 * the toolbar and its playlist, one row per track of its arrays (the playlist link expanded through its
 * PlaylistManager and the stand-in server). -Dstation=RadioNNNNN runs one station only.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {
	private static final String[] STATIONS = {
		"Radio76329",
		"Radio76325",
		"Radio76324",
		"Radio76321",
		"Radio76319",
		"Radio76318",
		"Radio76305",
		"Radio251999",
		"Radio76296",
		"Radio164683",
		"Radio164682",
		"Radio76294",
		"Radio164681",
		"Radio164677",
		"Radio164675",
		"Radio101797",
		"Radio164679",
		"Radio85847",
		"Radio164676",
		"Shoutcastradio_1629218967_679ef6bd67",
		"Radio164678",
		"Radio164674",
		"Radio164673",
		"Radio251998",
		"Radio76332",
		"Radio76297",
		"Radio76298",
		"Radio76299",
		"Radio76300",
		"Radio76301",
		"Radio76302",
		"Radio76303",
		"Radio76295",
		"Radio76326",
		"Radio76313",
		"Radio81426",
		"Radio76327",
		"Radio81428",
		"Radio76328",
		"Radio76304",
		"Radio76306",
		"Radio76307",
		"Radio76308",
		"Radio76309",
		"Radio76310",
		"Radio76311",
		"Radio76312",
		"Radio76330",
		"Radio81429",
		"Radio76314",
		"Radio76331",
		"Radio81430",
		"Radio76315",
		"Radio85848",
		"Radio85849",
		"Radio76316",
		"Radio85850",
		"Radio76333",
		"Radio76334",
		"Radio76317",
		"Radio76335",
		"Radio76320",
		"Radio76322",
		"Radio76323",
	};

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stations() {
		final List<Object[]> list = new ArrayList<>();
		for (String station : STATIONS) {
			// -Dstation=RadioNNNNN runs one station only.
			if (System.getProperty("station", station).equals(station))
				list.add(new Object[] { station });
		}
		return list;
	}

	static ShoutcastStub server;

	@BeforeClass
	public static void startServer() throws Exception {
		ensureServer();
	}

	/** Starts the stand-in unless another run's stand-in already serves 127.0.0.1:8765. */
	static void ensureServer() throws Exception {
		if (server == null) {
			try {
				server = new ShoutcastStub().start();
			} catch (java.net.BindException e) {
				server = null;
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	private final String station;

	public StationScreenTest(String station) {
		this.station = station;
	}

	@Test
	public void showsTitleAndPlaylist() throws Exception {
		ensureServer(); // the other run may have stopped its stand-in meanwhile
		final Application app = RuntimeEnvironment.getApplication();
		final ShadowApplication shadowApp = shadowOf(app);
		// The screen binds AudioService: hand it a real one.
		final Intent bind = new Intent(app, AudioService.class);
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				Robolectric.buildService(AudioService.class, bind).create().get().onBind(bind));

		// Job 1: the launcher that the manifest names lists the station; choosing it opens the screen.
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		final String launcherName = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
		final Activity launcher = Robolectric.buildActivity(Class.forName(launcherName).asSubclass(Activity.class), main).setup().get();
		final ListView stations = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < stations.getAdapter().getCount(); i++) {
			titles.add(stations.getAdapter().getItem(i).toString());
		}
		final String title = app.getString(resource("string", station + "_activity_title"));
		stations.performItemClick(null, titles.indexOf(title), 0);
		final Intent opened = shadowOf(launcher).getNextStartedActivity();
		assertEquals(app.getPackageName() + "." + station, opened.getComponent().getClassName());
		final AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(
				Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
		ShadowLooper.idleMainLooper();
		// Run the PlaylistManager's requests (LOAD, then EXPAND after PLAYLIST_NOT_LOADED, SAVE) as the
		// system would, delivering each answer before the next request.
		for (Intent started; (started = shadowApp.getNextStartedService()) != null; ) {
			final Class<?> service = Class.forName(started.getComponent().getClassName());
			if (service.getSimpleName().endsWith("_PlaylistManager")) {
				Robolectric.buildIntentService(service.asSubclass(android.app.IntentService.class), started)
						.create().handleIntent();
			}
			ShadowLooper.idleMainLooper();
		}

		assertEquals(title, activity.getSupportActionBar().getTitle().toString());

		final RecyclerView recycler = activity.findViewById(R.id.recycler);
		recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 480, 1600);
		final List<String> rows = new ArrayList<>();
		for (int i = 0; i < recycler.getChildCount(); i++) {
			rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
		}
		assertEquals(Arrays.asList(app.getResources().getStringArray(resource("array", station + "_track_titles"))),
				rows);
	}

	private static int resource(String type, String name) {
		final Application app = RuntimeEnvironment.getApplication();
		return app.getResources().getIdentifier(name, type, app.getPackageName());
	}
}
