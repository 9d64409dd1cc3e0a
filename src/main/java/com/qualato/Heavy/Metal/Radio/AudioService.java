/*
 * Owns the single MediaPlayer and the state machine that moves through Stopped, Preparing, Playing
 * and Paused. onStartCommand receives action intents, from screens or from the notification's
 * buttons, and routes them to play, pause, stop, or the playlist's next and previous. Every track
 * start goes through startAt, which builds a new player and prepares it asynchronously. setState
 * is the only place that changes the state: it broadcasts it, runs the position ticker, and moves
 * the service in and out of the foreground. A static instance lets playlist managers hand loaded
 * playlists in from other threads, posted back onto the main thread.
 */
package com.qualato.Heavy.Metal.Radio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays a station's playlist through MediaPlayer. Screens bind to it (ServiceBinder), read its state
 * and drive it with startService intents named by getPlayAction() and the other action getters. It
 * answers with local broadcasts, and while a track is loaded it runs in the foreground with a
 * notification whose buttons send the same intents.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener
{
	/**
	 * Each value's name is sent as the STATE extra of STATE_CHANGED, so renaming a value changes
	 * what receivers get.
	 */
	public enum PlaybackState
	{
		Stopped, Preparing, Playing, Paused
	}

	/**
	 * These prefixes form every action, broadcast and extra name; senders and receivers elsewhere
	 * must use the same strings.
	 */
	private static final String ACTION = "com.qualato.Heavy.Metal.Radio.audio.action.";
	private static final String BROADCAST = "com.qualato.Heavy.Metal.Radio.broadcast.";
	private static final String EXTRA = "com.qualato.Heavy.Metal.Radio.extra.";
	private static final String CHANNEL_ID = "playback";
	/**
	 * A fixed id, so each startForeground call replaces the same notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running service, so that the playlist managers' static calls reach it. Only the main
	 * thread reads and writes it.
	 */
	private static AudioService instance;

	/**
	 * The kind of player that owns the session; screens set 3. It goes out with every state change.
	 */
	public int playerType;

	/**
	 * Starts as Stopped and changes only through setState.
	 */
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Null until a playlist is set or loaded; the controls below check for it before using it.
	 */
	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private boolean autoPlay;
	/**
	 * A PLAY request for a playlist this service does not hold waits here for the manager's
	 * onPlaylistLoaded.
	 */
	private String pendingPlaylistId;
	/**
	 * Copied from TRACK_INDEX together with the pending playlist id, and passed unchanged to
	 * startAt when that playlist arrives.
	 */
	private int pendingIndex = -1;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Created while the service is constructed on the main thread, so everything posted to it runs
	 * there.
	 */
	private final Handler handler = new Handler();

	/**
	 * Sends the position once a second while playing.
	 */
	private final Runnable positionTicker = new Runnable()
	{
		@Override
		public void run()
		{
			Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
			intent.putExtra(EXTRA + "SEEK_POSITION", getPosition());
			send(intent);
			// Reposts itself every 1000 ms; setState removes it on every state change, so at most
			// one copy is queued.
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// A new binder for each bind, holding this service so that a screen can call its public
		// methods directly.
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent, or one with no action, is ignored.
		String action = intent != null ? intent.getAction() : null;
		if (action == null)
			return START_NOT_STICKY;

		// PLAYER_TYPE is optional; without it, the last value is kept.
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		if (action.equals(getPlayAction()))
			play(intent);
		else if (action.equals(getPauseAction()))
			pause();
		else if (action.equals(getStopAction()))
			stopPlayback();
		else if (action.equals(getNextAction()) && playlist != null)
			startAt(playlist.advance(Playlist.AdvanceReason.MANUAL));
		else if (action.equals(getPreviousAction()) && playlist != null)
			startAt(playlist.previous());

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// Stopping releases the player before instance is cleared, so later onPlaylistLoaded calls
		// find no service.
		stopPlayback();
		instance = null;
		super.onDestroy();
	}

	/**
	 * Each action is the ACTION prefix plus a verb, for example
	 * com.qualato.Heavy.Metal.Radio.audio.action.PLAY.
	 */
	public String getPlayAction()
	{
		return ACTION + "PLAY";
	}

	public String getPauseAction()
	{
		return ACTION + "PAUSE";
	}

	public String getStopAction()
	{
		return ACTION + "STOP";
	}

	public String getNextAction()
	{
		return ACTION + "NEXT";
	}

	public String getPreviousAction()
	{
		return ACTION + "PREVIOUS";
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	/**
	 * True while a track is loaded: preparing, playing or paused.
	 */
	public boolean hasTrack()
	{
		return state != PlaybackState.Stopped;
	}

	public boolean isStreaming()
	{
		// The current item must have a type here; an item with a null type would throw.
		return currentItem != null && currentItem.type.isLiveStream();
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * With auto-play on, a stopped service starts the playlist's current track at once.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Without auto-play, or while a track is loaded, the new playlist waits for the next
		// request.
		if (autoPlay && state == PlaybackState.Stopped && playlist != null)
			startAt(playlist.getCurrentIndex());
	}

	public void setAutoPlay(boolean autoPlay)
	{
		this.autoPlay = autoPlay;
	}

	/**
	 * The last track started; it stays after a stop.
	 */
	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	/**
	 * Milliseconds into the current track, or -1 when no track is loaded.
	 */
	public int getPosition()
	{
		// A player still preparing has no position, so Preparing also answers -1.
		if (player == null || state == PlaybackState.Stopped || state == PlaybackState.Preparing)
			return -1;

		return player.getCurrentPosition();
	}

	/**
	 * The current track's title, or its address when it has none; "" when there is no track.
	 */
	public String getNowPlayingText()
	{
		if (currentItem == null)
			return "";

		return currentItem.title != null && currentItem.title.length() > 0
			? currentItem.title : currentItem.uri;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		// With no playlist, the mode reads as SEQUENTIAL.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode mode)
	{
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	/**
	 * Stops and releases the player now, without going through an intent.
	 */
	public void stopPlayback()
	{
		pendingPlaylistId = null;
		releaseMediaPlayer();
		// No STATE_CHANGED is sent when playback is already stopped, so stopSelf is not called a
		// second time.
		if (state != PlaybackState.Stopped)
			setState(PlaybackState.Stopped);
	}

	/**
	 * A playlist manager loaded a playlist. A service waiting for that playlist (a PLAY request that
	 * came with PLAYLIST_LOAD_INTENT) takes it and plays the requested track. Managers call this
	 * from their worker thread.
	 */
	public static void onPlaylistLoaded(final Playlist playlist)
	{
		final AudioService service = instance;
		if (service == null || playlist == null)
			return;

		// Posting moves the check and the start onto the main thread, which is where the state,
		// the playlist and the player are used.
		service.handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// A playlist nobody asked for, or one with another id, is dropped. Because a stop
				// or a newer PLAY clears pendingPlaylistId, a playlist that arrives late is
				// ignored.
				if (service.pendingPlaylistId == null
					|| !service.pendingPlaylistId.equals(playlist.id))
					return;

				service.pendingPlaylistId = null;
				service.playlist = playlist;
				// The requested index is used as it came; startAt stops playback when it is
				// outside the playlist.
				service.startAt(service.pendingIndex);
			}
		});
	}

	/**
	 * A playlist manager built the given expanded playlist. The service keeps what it plays: the
	 * screen that shows the expanded list hands it over through setPlaylist.
	 */
	public static void onPlaylistExpanded(Playlist playlist)
	{
	}

	/**
	 * TRACK_INDEX names the track; without it the current one is meant. The paused current track
	 * resumes. A request for a playlist this service does not hold first has the playlist loaded;
	 * the next PLAY or a stop drops that wait.
	 */
	private void play(Intent intent)
	{
		pendingPlaylistId = null;
		// -1 means the request had no TRACK_INDEX extra.
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		// A load is requested only when both extras are present and the held playlist is missing
		// or has another id. Otherwise the request plays from the playlist already held.
		if (playlistId != null && loadIntent != null
			&& (playlist == null || !playlistId.equals(playlist.id)))
		{
			pendingPlaylistId = playlistId;
			pendingIndex = index;
			try
			{
				// If the PendingIntent was cancelled, the wait ends at once and nothing plays.
				loadIntent.send();
			}
			catch (PendingIntent.CanceledException e)
			{
				pendingPlaylistId = null;
			}
			return;
		}

		if (playlist == null)
			return;

		if (index == -1)
			index = playlist.getCurrentIndex();

		// Resuming needs all three conditions: Paused, the same index, and the same track by
		// address and title. For example, a PLAY for another index while paused starts that track
		// from its beginning.
		if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
			&& AudioItem.areSame(playlist.getItem(index), currentItem))
		{
			// The prepared player continues from where it was paused.
			player.start();
			setState(PlaybackState.Playing);
		}
		else
			startAt(index);
	}

	private void pause()
	{
		// A pause while Preparing, Paused or Stopped is ignored, so a pause sent during buffering
		// has no effect.
		if (state != PlaybackState.Playing)
			return;

		player.pause();
		setState(PlaybackState.Paused);
	}

	/**
	 * Starts the playlist's track at index from its beginning; an index outside the list stops.
	 */
	private void startAt(int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
		{
			stopPlayback();
			return;
		}

		// The index is stored before the player is built, so the playlist's current index moves
		// even if opening the track then fails.
		playlist.setCurrentIndex(index);
		// The old player is released before a new one is made, so at most one player exists at a
		// time.
		releaseMediaPlayer();
		currentItem = playlist.getItem(index);
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// A partial wake lock keeps the CPU running while the screen is off; it needs the
		// WAKE_LOCK permission.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try
		{
			if (currentItem.isAsset())
			{
				// The asset is opened under the playlist's folder when one is set. The descriptor
				// is closed once the player holds its data source.
				AssetFileDescriptor afd = getAssets().openFd(currentItem.assetPath(playlist.folder));
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			else
				player.setDataSource(currentItem.uri);
		}
		catch (Exception e)
		{
			// Any failure to open the track stops playback and broadcasts ERROR; TRACK_CHANGED is
			// not sent.
			fail();
			return;
		}

		// Screens learn about the new track and its text before the state moves to Preparing.
		send(new Intent(BROADCAST + "TRACK_CHANGED"));
		Intent text = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
		send(text);
		setState(PlaybackState.Preparing);
		// prepareAsync returns at once; onPrepared or onError follows later on the main thread.
		player.prepareAsync();
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		// Playback begins as soon as preparing ends; there is no state that is prepared but idle.
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * At the end of a track the playlist moves on by its repeat and shuffle rules; past the end of
	 * the list (-1) the service stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		startAt(playlist != null ? playlist.advance(Playlist.AdvanceReason.END_OF_TRACK) : -1);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	/**
	 * A track that cannot be played stops the service and is reported with ERROR.
	 */
	private void fail()
	{
		stopPlayback();
		Intent intent = new Intent(BROADCAST + "ERROR");
		intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.audio_playback_error));
		send(intent);
	}

	private void releaseMediaPlayer()
	{
		if (player == null)
			return;

		player.release();
		// The field is cleared so that getPosition finds no player after a release.
		player = null;
	}

	/**
	 * Records the state on the playlist, tells the screens, and keeps the notification and the
	 * position ticker in step: both run only while a track is loaded, the ticker only while playing.
	 */
	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
			playlist.playbackState = newState;

		Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
		intent.putExtra(EXTRA + "STATE", newState.name());
		intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
		send(intent);

		// Removing first keeps at most one ticker queued. For example, going from Playing to
		// Paused removes the ticker and does not post it again.
		handler.removeCallbacks(positionTicker);
		if (newState == PlaybackState.Playing)
			handler.post(positionTicker);

		if (newState == PlaybackState.Stopped)
		{
			// Stopped removes the notification and stops the service; a screen that is still bound
			// keeps it alive until it unbinds.
			stopForeground(true);
			stopSelf();
		}
		else
			startForeground(NOTIFICATION_ID, buildNotification());
	}

	private void send(Intent intent)
	{
		// Every broadcast carries the DEFAULT category, so receivers' filters must include it.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	private Notification buildNotification()
	{
		// From API 26 a channel must exist before posting; creating one again with the same id
		// only updates it.
		if (Build.VERSION.SDK_INT >= 26)
		{
			NotificationManager manager =
				(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
		}

		Intent open = new Intent();
		// The playlist's id is used as an activity class name; with no playlist, the notification
		// opens StationListActivity.
		open.setClassName(this, playlist != null && playlist.id != null
			? playlist.id : StationListActivity.class.getName());
		open.putExtra("fromNotification", true);
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(R.drawable.ic_play)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(getNowPlayingText())
			.setContentIntent(PendingIntent.getActivity(this, 0, open,
				PendingIntent.FLAG_UPDATE_CURRENT))
			.setOngoing(state != PlaybackState.Paused)
			.addAction(R.drawable.ic_prev, getString(R.string.control_previous),
				actionIntent(getPreviousAction()));
		// The second button plays while Paused and pauses in any other state, Preparing included.
		if (state == PlaybackState.Paused)
			builder.addAction(R.drawable.ic_play, getString(R.string.control_play),
				actionIntent(getPlayAction()));
		else
			builder.addAction(R.drawable.ic_pause, getString(R.string.control_pause),
				actionIntent(getPauseAction()));

		builder.addAction(R.drawable.ic_stop, getString(R.string.control_stop),
				actionIntent(getStopAction()))
			.addAction(R.drawable.ic_next, getString(R.string.control_next),
				actionIntent(getNextAction()));
		return builder.build();
	}

	private PendingIntent actionIntent(String action)
	{
		// All four buttons use request code 0 but differ in action, so their PendingIntents stay
		// distinct, and FLAG_UPDATE_CURRENT refreshes each one.
		return PendingIntent.getService(this, 0, new Intent(action, null, this, AudioService.class),
			PendingIntent.FLAG_UPDATE_CURRENT);
	}
}
