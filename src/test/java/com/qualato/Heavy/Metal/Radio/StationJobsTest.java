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
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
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

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Jobs 3 to 7 for every station screen, as a person does them: play and the controls, shuffle and
 * repeat, track info from a row's menu, share, and refresh with the saved playlist loaded again on the
 * next start. The screen runs with a real AudioService and its PlaylistManager against the stand-in.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationJobsTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stations() {
		return StationScreenTest.stations();
	}

	private final String station;
	private Application app;
	private ShadowApplication shadowApp;
	private AudioService service;
	private AppCompatActivity activity;
	private final List<Intent> handled = new ArrayList<>();

	public StationJobsTest(String station) {
		this.station = station;
	}

	@Before
	public void open() throws Exception {
		StationScreenTest.ensureServer();
		app = RuntimeEnvironment.getApplication();
		shadowApp = shadowOf(app);
		final Intent bind = new Intent(app, AudioService.class);
		service = Robolectric.buildService(AudioService.class, bind).create().get();
		shadowApp.setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(bind));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		activity = start();
	}

	private AppCompatActivity start() throws Exception {
		final AppCompatActivity screen = (AppCompatActivity) Robolectric.buildActivity(
				Class.forName(app.getPackageName() + "." + station).asSubclass(Activity.class)).setup().get();
		runServices();
		return screen;
	}

	/** Delivers what the screen started, as the system would: its manager's requests and AudioService's actions. */
	private void runServices() throws Exception {
		ShadowLooper.idleMainLooper();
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

	@Test
	public void playsPausesStopsAndMoves() throws Exception {
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertTrue(text(activity.findViewById(R.id.track_title)).length() > 0);

		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		click(R.id.next);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		click(R.id.prev);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		click(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	@Test
	public void shuffleAndRepeatFromTheMenu() throws Exception {
		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());

		click(R.id.indicator_shuffle);
		assertNotNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void showsTrackInfoOfTheStream() throws Exception {
		final String shown = trackInfo(1);
		assertTrue(shown, shown.contains(app.getString(R.string.metadata_status_online)));
		assertTrue(shown, shown.contains(app.getString(R.string.metadata_bitrate, 24)));
	}

	@Test
	public void showsNoStatisticsWhenTheServerFails() throws Exception {
		StationScreenTest.server.fail(ShoutcastStub.Failure.ERROR);
		try {
			assertFalse(trackInfo(1).contains(app.getString(R.string.metadata_status_online)));
		} finally {
			StationScreenTest.server.fail(ShoutcastStub.Failure.NONE);
		}
	}

	@Test
	public void showsTrackInfoOfAFile() throws Exception {
		final AudioItem file = service.getPlaylist().getItem(2);
		final DataSource source = DataSource.toDataSource(file.uri, new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, file.title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Stand-in artist");
		final String shown = trackInfo(2);
		assertTrue(shown, shown.contains(file.title));
	}

	@Test
	public void sharesWhatPlaysAndGoesToIt() throws Exception {
		click(R.id.play);
		menu(R.id.goto_current_track);
		menu(R.id.share);
		final Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(app.getString(R.string.listening_to, "")));
	}

	@Test
	public void refreshesAndLoadsTheSavedPlaylistNextTime() throws Exception {
		handled.clear();
		menu(R.id.refresh);
		assertTrue(actions().contains("EXPAND"));
		assertEquals(4, service.getPlaylist().size());

		activity.finish();
		handled.clear();
		activity = start();
		assertTrue(actions().contains("LOAD"));
		assertFalse(actions().contains("EXPAND"));
		assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
	}

	private List<String> actions() {
		final List<String> actions = new ArrayList<>();
		for (Intent intent : handled) {
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	/** Chooses "Track info" in the row's context menu and returns what the dialog, or else a toast, shows. */
	private String trackInfo(int row) throws Exception {
		final List<RoboMenuItem> items = new ArrayList<>();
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
		for (RoboMenuItem item : items) {
			if (app.getString(R.string.audio_context_menu_track_info).contentEquals(item.getTitle())) {
				activity.onContextItemSelected(item);
			}
		}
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

	private static String text(View view) {
		final StringBuilder text = new StringBuilder();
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
