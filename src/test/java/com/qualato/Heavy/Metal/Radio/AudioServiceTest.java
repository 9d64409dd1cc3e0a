/*
 * Drives AudioService with the intents the screens send, calling onStartCommand directly and then
 * running the main looper, and records every local broadcast it sends. Robolectric's MediaPlayer
 * plays the registered addresses for 5 seconds each, so moving the clock past that ends a track,
 * while bad.mp3 fails at once. The tests check the state sequence, the playlist index, the
 * foreground notification and what plays after a track ends.
 */
package com.qualato.Heavy.Metal.Radio;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * AudioService driven by the intents the screens send, over three 5-second tracks that
 * Robolectric's MediaPlayer plays. Checks the states, the broadcasts and the end-of-track rules.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Nothing listens here; ShadowMediaPlayer answers these addresses from the registered media
	 * info.
	 */
	private static final String BASE = "http://127.0.0.1:8765/";
	private static final String EXTRA = "com.qualato.Heavy.Metal.Radio.extra.";
	private static final String BROADCAST = "com.qualato.Heavy.Metal.Radio.broadcast.";

	private AudioService service;
	private Playlist playlist;
	private final List<Intent> broadcasts = new ArrayList<Intent>();

	@Before
	public void setUp()
	{
		// Each of a, b and c lasts 5000 ms; bad.mp3 throws IOException when set as a data source.
		for (String name : new String[] { "a.mp3", "b.mp3", "c.mp3" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + name),
				new ShadowMediaPlayer.MediaInfo(5000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource(BASE + "bad.mp3"), new IOException("bad"));

		service = Robolectric.setupService(AudioService.class);
		// The playlist id is a screen's class name, which the notification's content intent opens.
		playlist = list("com.qualato.Heavy.Metal.Radio.Radio76295", "a.mp3", "b.mp3", "c.mp3");
		service.setPlaylist(playlist);

		IntentFilter filter = new IntentFilter();
		for (String action : new String[] { "STATE_CHANGED", "POSITION_CHANGED",
			"NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR" })
			filter.addAction(BROADCAST + action);
		// Lets broadcasts that carry CATEGORY_DEFAULT match; intents with no category match either
		// way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter);
	}

	private static Playlist list(String id, String... names)
	{
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (String name : names)
			items.add(new AudioItem("Track " + name, BASE + name, "", AudioItem.Type.FILE));
		Playlist playlist = new Playlist(items);
		playlist.id = id;
		return playlist;
	}

	private void send(String action, int trackIndex)
	{
		// An explicit intent to the service, as a screen builds it; -1 leaves TRACK_INDEX out.
		Intent intent = new Intent(action, null, service, AudioService.class);
		if (trackIndex >= 0)
			intent.putExtra(EXTRA + "TRACK_INDEX", trackIndex);
		// Delivered without a real start; idling afterwards runs what the service posted to the
		// main looper.
		service.onStartCommand(intent, 0, 1);
		ShadowLooper.idleMainLooper();
	}

	/** The STATE extras of the STATE_CHANGED broadcasts so far, in order. */
	private List<String> states()
	{
		List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(BROADCAST + "STATE_CHANGED"))
				states.add(intent.getStringExtra(EXTRA + "STATE"));
		return states;
	}

	private Intent last(String action)
	{
		// Later matches overwrite earlier ones, so the most recent wins; null when there is none.
		Intent found = null;
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(BROADCAST + action))
				found = intent;
		return found;
	}

	/** Plays to the end of the current 5-second track. */
	private void finishTrack()
	{
		// 500 ms past the 5000 ms length, so the completion has fired.
		ShadowLooper.idleMainLooper(5500, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	@Test
	public void playStartsTheTrackInTheForeground()
	{
		send(service.getPlayAction(), 1);

		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		// The track is prepared before it plays.
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals("Track b.mp3", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
		assertNotNull(last("TRACK_CHANGED"));
		assertEquals(BASE + "b.mp3", service.getCurrentItem().uri);
		assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
		Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent)
			.getSavedIntent();
		// The notification reopens the playlist's own screen and marks the start as coming from
		// it.
		assertEquals(playlist.id, open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pauseThenPlayResumesTheSameTrack()
	{
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), -1);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());

		send(service.getPlayAction(), 0);
		// Resuming after a pause goes straight to Playing, with no new Preparing.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), states());
	}

	@Test
	public void stopLeavesTheForeground()
	{
		send(service.getPlayAction(), 0);
		send(service.getStopAction(), -1);

		assertEquals("Stopped", last("STATE_CHANGED").getStringExtra(EXTRA + "STATE"));
		// Stop also drops the current track and the foreground notification.
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextAndPreviousMoveThroughTheList()
	{
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		send(service.getPreviousAction(), -1);
		send(service.getPreviousAction(), -1);
		// From index 0, Previous wraps to the last item, 2.
		assertEquals(2, playlist.getCurrentIndex());
		assertEquals(BASE + "c.mp3", service.getCurrentItem().uri);
	}

	@Test
	public void theEndOfATrackPlaysTheNextOneAndStopsAtTheEndOfTheList()
	{
		send(service.getPlayAction(), 1);
		finishTrack();
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		finishTrack();
		// With the default repeat mode, finishing the last track stops instead of wrapping.
		assertTrue(service.isStopped());
	}

	@Test
	public void repeatKeepsTheTrackOrWrapsTheList()
	{
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 2);
		finishTrack();
		// ONE_TRACK replays index 2; ALL_TRACKS then wraps from 2 to 0.
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		finishTrack();
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void shufflePlaysAnotherTrack()
	{
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		send(service.getPlayAction(), 0);
		finishTrack();

		// This holds on every run only if the shuffled pick never repeats the current item.
		assertNotEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void anUnplayableTrackReportsAnError()
	{
		service.setPlaylist(list("other", "bad.mp3"));
		send(service.getPlayAction(), 0);

		assertNotNull(last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		// A data-source failure ends in an ERROR broadcast with a message and the Stopped state.
		assertTrue(service.isStopped());
	}

	@Test
	public void aPlayForAnotherPlaylistWaitsForItsManager()
	{
		// The playlist's manager, started through the PendingIntent that the play request carries.
		Intent load = new Intent("load").setClassName(service, "com.qualato.Heavy.Metal.Radio.Radio76300_PlaylistManager");
		Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class)
			.putExtra(EXTRA + "TRACK_INDEX", 1)
			.putExtra(EXTRA + "PLAYLIST_ID", "Radio76300")
			.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 0, load, 0));
		service.onStartCommand(play, 0, 1);
		// The play is held: the service stays stopped and only sends the load intent.
		assertTrue(service.isStopped());
		assertEquals("load", shadowOf(service.getApplication()).getNextStartedService().getAction());

		Playlist loaded = list("Radio76300", "a.mp3", "c.mp3");
		// The loaded list's id matches PLAYLIST_ID, so the held play goes on at TRACK_INDEX 1,
		// which is c.mp3 in this list.
		AudioService.onPlaylistLoaded(loaded);
		ShadowLooper.idleMainLooper();

		assertEquals(loaded, service.getPlaylist());
		assertEquals(BASE + "c.mp3", service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
	}
}
