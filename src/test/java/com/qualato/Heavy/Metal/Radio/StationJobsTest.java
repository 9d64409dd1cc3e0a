package com.qualato.Heavy.Metal.Radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stub.ShoutcastStub;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 1 to 7 for every station screen, as a person does them: open it from the launcher, its title
 * and playlist, play and the controls, shuffle and repeat, track info from a row's menu, share and go
 * to the current track, and refresh with the saved playlist loaded again on the next start. The screen
 * runs with a real AudioService and its PlaylistManager against the stand-in server.
 * -Dstation=RadioNNNNN runs one station only.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationJobsTest {
	/**
	 * Each name is the suffix of the screen's class name and the prefix of its resources and saved
	 * playlist file, as in station + "_activity_title" or station + "_playlist.json".
	 */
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
		// With no "station" property, getProperty returns the station itself, so every name is
		// kept. With -Dstation=Radio76329 only that entry is kept, and a name not in the list
		// leaves no tests at all.
		for (String station : STATIONS) {
			// -Dstation=RadioNNNNN runs one station only.
			if (System.getProperty("station", station).equals(station))
				list.add(new Object[] { station });
		}
		return list;
	}

	/**
	 * Shared by every parameter and test in the run. It stays null when the port was already
	 * taken, and the next ensureServer call tries to start it again.
	 */
	private static ShoutcastStub server;

	/**
	 * Starts the stand-in unless another run's stand-in already serves 127.0.0.1:8765. It runs on
	 * daemon threads until the test run ends.
	 */
	private static void ensureServer() throws Exception {
		if (server == null) {
			try {
				server = new ShoutcastStub().start();
			} catch (java.net.BindException e) {
				server = null;
			}
		}
	}

	private final String station;
	private Application app;
	private ShadowApplication shadowApp;
	/**
	 * Built directly rather than by the system, so the tests can ask this very instance for its
	 * state and playlist.
	 */
	private AudioService service;
	private AppCompatActivity activity;
	/**
	 * Every intent runServices delivered, in order. Its size also serves as the start id, and
	 * tests clear it just before the steps whose actions they check.
	 */
	private final List<Intent> handled = new ArrayList<>();

	public StationJobsTest(String station) {
		this.station = station;
	}

	@Before
	public void open() throws Exception {
		ensureServer(); // another run may have stopped its stand-in meanwhile
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		final Intent bind = new Intent(app, AudioService.class);
		service = Robolectric.buildService(AudioService.class, bind).create().get();
		// The screen's bind to AudioService then receives this instance's binder, so the screen
		// and the test share one service.
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
		// Every media source reports a 60000 ms length and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		activity = start();
	}

	/** Job 1: the launcher that the manifest names lists the station; choosing it opens the screen. */
	private AppCompatActivity start() throws Exception {
		final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Asks the package manager which activity the manifest marks as the launcher for this
		// package.
		final String launcherName = app.getPackageManager().resolveActivity(main, 0).activityInfo.name;
		final Activity launcher = Robolectric.buildActivity(Class.forName(launcherName).asSubclass(Activity.class), main).setup().get();
		// The station list is taken to be the first child of the content view.
		final ListView stations = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < stations.getAdapter().getCount(); i++) {
			titles.add(stations.getAdapter().getItem(i).toString());
		}
		// The click goes to the row whose text equals the station's title. The started intent must
		// then name a class called package + "." + station.
		stations.performItemClick(null, titles.indexOf(app.getString(resource("string", station + "_activity_title"))), 0);
		final Intent opened = shadowOf(launcher).getNextStartedActivity();
		assertEquals(app.getPackageName() + "." + station, opened.getComponent().getClassName());
		final AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(
				Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
		// The screen asks for services while it is created, and these must run before a test reads
		// the playlist or the actions.
		runServices();
		return screen;
	}

	/** Delivers what the screen started, as the system would: its manager's requests and AudioService's actions. */
	private void runServices() throws Exception {
		ShadowLooper.idleMainLooper();
		// Handling one intent can start further services, so the loop runs until the queue is
		// empty. The main looper is idled after each one so that posted work and broadcasts land
		// before the next. Start ids grow 1, 2, 3 with handled. IntentServices run at once through
		// handleIntent; any other service is recorded but not run.
		for (Intent started; (started = shadowApp.getNextStartedService()) != null; ) {
			handled.add(started);
			final Class<?> type = Class.forName(started.getComponent().getClassName());
			if (type == AudioService.class) {
				service.onStartCommand(started, 0, handled.size());
			} else if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), started).create().handleIntent();
			}
			ShadowLooper.idleMainLooper();
		}
	}

	private void click(int id) throws Exception {
		activity.findViewById(id).performClick();
		runServices();
	}

	private void menu(int id) throws Exception {
		activity.onOptionsItemSelected(new RoboMenuItem(id));
		runServices();
	}

	/** Job 2: the screen shows its title in the toolbar and one row per track of its arrays (the link expanded). */
	@Test
	public void showsTitleAndPlaylist() throws Exception {
		assertEquals(app.getString(resource("string", station + "_activity_title")),
				activity.getSupportActionBar().getTitle().toString());
		final RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Measuring and laying out at 480×1600 makes the RecyclerView create its row views. The
		// comparison therefore needs every track's row to fit within 1600 pixels.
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

	@Test
	public void playsPausesStopsAndMoves() throws Exception {
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertTrue(text(activity.findViewById(R.id.track_title)).length() > 0);
		assertFalse("the time blinks while playing", timeOverTicks().contains(View.INVISIBLE));

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertTrue("the time blinks while paused", timeOverTicks().contains(View.INVISIBLE));
		click(R.id.play);
		assertFalse("the time blinks once play resumes", timeOverTicks().contains(View.INVISIBLE));
		click(R.id.pause);
		// Next moves from index 0 to 1, and prev moves back to 0.
		click(R.id.next);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		click(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	/** The time view's visibility at each of four half-second ticks of the blink timer. */
	private List<Integer> timeOverTicks() {
		final List<Integer> seen = new ArrayList<>();
		// Four half-second ticks cover two seconds. While paused, at least one tick must find the
		// time hidden; while playing, none may.
		for (int tick = 0; tick < 4; tick++) {
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			seen.add(activity.findViewById(R.id.time_current).getVisibility());
		}
		return seen;
	}

	@Test
	public void shuffleAndRepeatFromTheMenu() throws Exception {
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

		// The shuffle indicator shows a toast and flips the mode SEQUENTIAL → SHUFFLE; a second
		// tap flips it back.
		click(R.id.indicator_shuffle);
		assertNotNull(ShadowToast.getTextOfLatestToast());
		// The indicators go on from the current modes: shuffle off again, repeat from all tracks to off.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		click(R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getPlaylist().repeatMode);
	}

	@Test
	public void showsTrackInfoOfTheStream() throws Exception {
		final String shown = trackInfo(1);
		assertTrue(shown, shown.contains(app.getString(R.string.metadata_status_online)));
		assertTrue(shown, shown.contains(app.getString(R.string.metadata_bitrate, 24)));
		// A second look at the same stream fetches its statistics again. Robolectric prepares a
		// managed dialog only when it creates it, so the first one is closed with OK and removed.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		// Removes managed dialog 2, so the next track info creates it, and so prepares it, anew.
		activity.removeDialog(2);
		final String again = trackInfo(1);
		assertTrue(again, again.contains(app.getString(R.string.metadata_status_online)));
	}

	@Test
	public void showsNoStatisticsWhenTheServerFails() throws Exception {
		server.fail(ShoutcastStub.Failure.ERROR);
		// The failure mode is reset in finally because the server is shared with later tests and
		// stations.
		try {
			assertFalse(trackInfo(1).contains(app.getString(R.string.metadata_status_online)));
		} finally {
			server.fail(ShoutcastStub.Failure.NONE);
		}
	}

	@Test
	public void showsTrackInfoOfAFile() throws Exception {
		// Row 2 is a file. Its title and artist are registered under its uri with no headers, so
		// the shadow retriever can return them when the app reads that source.
		final AudioItem file = service.getPlaylist().getItem(2);
		final DataSource source = DataSource.toDataSource(file.uri, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, file.title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in artist");
		final String shown = trackInfo(2);
		assertTrue(shown, shown.contains(file.title));
		assertTrue(shown, shown.contains("Stand-in artist"));
	}

	@Test
	public void sharesWhatPlaysAndGoesToIt() throws Exception {
		click(R.id.play);
		menu(R.id.goto_current_track);
		menu(R.id.share);
		final Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// Formatting listening_to with an empty argument leaves only its fixed prefix. For a
		// string "Listening to %s" the shared text must begin with "Listening to ".
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.listening_to, "")));
	}

	@Test
	public void refreshesAndLoadsTheSavedPlaylistNextTime() throws Exception {
		menu(R.id.repeat_mode_all);
		// Cleared so that actions() reports only what refresh delivered.
		handled.clear();
		menu(R.id.refresh);
		assertTrue(actions().contains("EXPAND"));
		// After EXPAND the playlist holds 4 items, and the repeat mode set before the refresh
		// survives it.
		assertEquals(4, service.getPlaylist().size());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);

		activity.finish();
		// On the next start, a saved playlist makes the manager LOAD it and skip EXPAND, and the
		// new screen shows the same 4 rows.
		handled.clear();
		activity = start();
		assertTrue(actions().contains("LOAD"));
		assertFalse(actions().contains("EXPAND"));
		assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	/** A saved playlist that is not one is reported as not loaded with ERROR_LOADING, and the list is built again. */
	@Test
	public void aBrokenSavedPlaylistIsAnErrorAndTheListIsBuiltAgain() throws Exception {
		activity.finish();
		// Overwrites the saved playlist file with bytes that are not a playlist before the screen
		// starts again.
		try (OutputStream out = app.openFileOutput(station + "_playlist.json", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes("UTF-8"));
		}
		final List<String> statuses = new ArrayList<>();
		// The action name carries the station, while the extra key below does not.
		final IntentFilter notLoaded = new IntentFilter("com.qualato.Heavy.Metal.Radio." + station + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		// A filter matches only intents whose categories it lists, so a broadcast carrying DEFAULT
		// still matches.
		notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		final BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				statuses.add(intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS"));
			}
		};
		// Registered before start, since the not-loaded broadcast is sent while the screen opens.
		// Exactly one ERROR_LOADING must arrive.
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, notLoaded);
		handled.clear();
		activity = start();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		assertEquals(Arrays.asList("ERROR_LOADING"), statuses);
		assertTrue(actions().contains("EXPAND"));
		assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	private int resource(String type, String name) {
		// getIdentifier returns 0 when no resource has that name, and getString then fails on it.
		return app.getResources().getIdentifier(name, type, app.getPackageName());
	}

	private List<String> actions() {
		final List<String> actions = new ArrayList<>();
		for (Intent intent : handled) {
			// Keeps the part after the last dot, so an action "a.b.EXPAND" becomes "EXPAND".
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	/** Chooses "Track info" in the row's context menu and returns what the dialog, or else a toast, shows. */
	private String trackInfo(int row) throws Exception {
		final List<RoboMenuItem> items = new ArrayList<>();
		// The proxy treats four-argument add calls as (group, id, order, title resource) and keeps
		// a RoboMenuItem for each. Methods returning ContextMenu get the proxy back for chaining;
		// all others return null.
		final ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> {
					if (method.getName().equals("add") && args.length == 4) {
						final RoboMenuItem item = new RoboMenuItem((Integer) args[1]);
						item.setGroupId((Integer) args[0]);
						item.setTitle((Integer) args[3]);
						items.add(item);
						return item;
					}
					return method.getReturnType() == ContextMenu.class ? proxy : null;
				});
		((PlaylistAdapter.TrackMenuListener) activity).onCreateTrackContextMenu(menu, row);
		// Only the item whose title is the track info string is selected.
		for (RoboMenuItem item : items) {
			if (app.getString(R.string.audio_context_menu_track_info).contentEquals(item.getTitle())) {
				activity.onContextItemSelected(item);
			}
		}
		// Polls for up to about five seconds (100 × 50 ms) so that work off the main thread can
		// finish. A showing dialog with a title_text view is preferred; a toast is used only when
		// no such dialog is up.
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper();
			final Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null) {
				return text(dialog.getWindow().getDecorView());
			}
			if (ShadowToast.getTextOfLatestToast() != null) {
				return ShadowToast.getTextOfLatestToast();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no track info dialog or toast");
	}

	/**
	 * Collects the text of visible TextViews depth-first, one per line. A hidden view hides
	 * everything inside it, and such a view yields "".
	 */
	private static String text(View view) {
		final StringBuilder text = new StringBuilder();
		if (view.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (view instanceof TextView) {
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				text.append(text(((ViewGroup) view).getChildAt(i)));
			}
		}
		return text.toString();
	}
}
