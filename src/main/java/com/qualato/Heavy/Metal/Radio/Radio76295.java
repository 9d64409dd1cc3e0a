/*
 * Runs the radio screen: it shows a playlist in a RecyclerView, drives the shared AudioService
 * through start-service intents, and mirrors that service's state on the play, pause and stop
 * controls. The playlist comes either straight from array resources or from
 * Radio76295_PlaylistManager, which loads, expands and saves it in a service. The results come
 * back as local broadcasts and pass through a static current-playlist holder. A bound AudioService
 * connection and three LocalBroadcastManager receivers are set up in onStart and torn down in
 * onStop. Before handing a reloaded playlist to the service, the screen copies over the service's
 * current index and playback state. Context-menu actions reach the cache service, the ringtone
 * service and the track-info dialogs, and the latter survive recreation through saved instance
 * state.
 */
package com.qualato.Heavy.Metal.Radio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as click listener for the control buttons and as track click and context-menu listener
 * for the playlist rows; refreshList passes this activity into the PlaylistAdapter in those roles.
 */
public class Radio76295 extends AndromoActivity
	implements View.OnClickListener, 
				PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ThemeChecker parentChecker =
		new AndromoActivity.ThemeChecker();
	/**
	 * Set only by onToolbarSwatchReady, and only when the swatch background is not opaque white.
	 */
	private int toolbarColor;
	/**
	 * Holds the last text given to setTrackTitle, even when no title view exists. It is saved in
	 * instance state and compared with the no_track string to decide whether a stop clears the
	 * title.
	 */
	private String statusText;

	/**
	 * Filled from the binder in onServiceConnected and nulled in onDestroy; because binding is
	 * asynchronous, nearly every use checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field is non-null exactly while it is registered. onStart creates and
	 * registers it only when the field is null, and onStop unregisters it and nulls it, so a
	 * receiver is never registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop, so a pass still running never posts an adapter refresh
	 * after the screen stops.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields are filled by showTrackInfo or by the file-info callback and read by
	 * onPrepareDialog, where an empty or null value hides that row. All of them round-trip through
	 * instance state, so the dialog can be rebuilt after rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is saved as a parcelable, so after recreation the
	 * dialog-3 preparation can start the fetch again.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by hasNewHtml against a stream URI; when they match, the stream-info fetch is
	 * skipped and the dialog shows empty stream info. It persists under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource arrays describe a playlist that the manager must expand. It decides
	 * between loading and building in onCreate, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks refreshList or the service connection to start row 0 once; both clear it after the
	 * check.
	 */
	private boolean autoPlayFirst;
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs with refreshNeeded set. The show and hide refresh
	 * helpers expand or collapse its action view as a progress indicator.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a request for refresh progress made before the menu item existed;
	 * onCreateOptionsMenu honours it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh entry in the options menu; it is set when the playlist is expandable.
	 */
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 is shown or being restored. Both dialog dismiss paths clear it.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
    private CacheTask mediaTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means unset; onCreate replaces it with StationNames' default. The share texts use it to
	 * name the station when no track text exists.
	 */
	int themeIndex = -1;
	/**
	 * Together with pendingTrackIndex, remembers which sound type (1 ringtone, 2 notification, 3
	 * alarm) and which row a permission flow is for, across dialogs and system screens. -1 means
	 * nothing is pending, and every path that completes or abandons the flow resets both.
	 */
	private int permissionRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colours are replaced by applyControlColors. The 0xdfffffff start value is a translucent
	 * white.
	 */
	private int textColor = 0xdfffffff;
	private int accentColor = 0xdfffffff;
	/**
	 * serviceBound follows the audio connection callbacks. bindRequested stops onStart or
	 * playTrackAt from binding again while a bind is pending; onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

		/**
		 * These flags gate both the context-menu entries and their handlers. With the values given
		 * here, only share is added among the four sound and share entries.
		 */
		private boolean ringtoneAllowed = false;
		private boolean notificationAllowed = false;
		private boolean alarmAllowed = false;
		private boolean shareAllowed = true;
		private boolean shareMenuEnabled = true;


	/**
	 * Toggled by the blinker on each tick to alternate the time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Applies AudioService broadcasts to this screen. Each broadcast is ignored unless the service
	 * is playing this activity's playlist, so playback from another playlist never changes these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
				return;

			if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action))
			{
				// The extra must hold the exact name of a PlaybackState constant, because valueOf
				// throws for any other string.
				String stateName = 
					intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");

				intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = 
					AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// A new track is starting: the title switches to the service's now-playing
					// text, the pause button appears, blinking stops and the seek bar and clock
					// reset to zero.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null)
						 	seekBar.setProgress(0);

						setTimeText("0:00");
						break;

					// updatePlaybackUi also restarts the one-second progressUpdater, which keeps
					// the clock moving from here on.
					case Playing:
						updatePlaybackUi();
						
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(
								View.VISIBLE);
						}
							
						break;

					// While paused, the blinker flashes the elapsed time; every other state stops
					// it and forces the view visible again.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;

					case Stopped:
						// onStop nulls seekBar, so a stop broadcast arriving after a restart looks
						// the view up again before resetting it.
						if (seekBar == null)
						{
							seekBar = (SeekBar)findViewById(
								R.id.seekbar);
						}

						if (seekBar != null)
							seekBar.setProgress(0);


						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Clear the track title unless it already shows
						// the "no track" text.
						if (statusText != null && 
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;

					default:
						break;
				}

				// Every state change redraws all rows, so per-row play and pause indicators follow
				// the service. recyclerView is assumed set, as onCreate always assigns it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}

				return;
			}

			// Both branches show the position through TimeFormatter; only the seek bar's presence
			// differs. A missing extra reads as 0, which shows as the start.
			if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra(
						"com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra(
						"com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}


				return;
			}

			if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra(
					"com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");

				// Example: with an empty title the line reads no_track. With "Song A" while the
				// service is Stopped and the current title is not no_track, the line is cleared to
				// "" instead, matching how the Stopped state leaves it.
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else
				{
					if (audioService != null && 
						audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && 
						!statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}

				setTrackTitle(title);
				return;
			}

			// Track changes need no work here, since the following STATE_CHANGED and
			// NOW_PLAYING_TEXT_CHANGED broadcasts update the controls. An ERROR broadcast puts its
			// message in the title line.
			if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action))
				return;

			if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra(
					"com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
				return;
			}

		}
	}

	/**
	 * Its onReceive is empty.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Both ringtone service results end without touching the UI.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
				return;

			if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action))
				return;
		}
	}

	/**
	 * Takes the results of Radio76295_PlaylistManager's load, expand and save work and adopts the
	 * playlist it published through the static holder.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// playWasNull ends up true when the service exists and either has no playlist or
				// already plays one that isSameAs ours, and false in every other case. Example:
				// service bound, playlist null → true → the new playlist is handed over below.
				// Service unbound → false, so the audioService call below is never reached with a
				// null service.
				boolean playWasNull = true;
				if (audioService == null ||
					audioService.getPlaylist() != null &&
					!audioService.getPlaylist().isSameAs(playlist))
				{
					playWasNull = false;
				}

				// Every load keeps the current playlist's repeat mode and takes the shuffle mode
				// from getShuffleMode before the playlist goes to the service.
				Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist sharedPlaylist = 
					Radio76295_PlaylistManager.getCurrentPlaylist();
				// A null holder leaves the current playlist and service untouched; only the
				// broadcast is consumed.
				if (sharedPlaylist != null)
				{
					playlist = sharedPlaylist;
					playlist.repeatMode = (repeat);
					playlist.shuffleMode = (shuffle);

					// The sync runs before refreshList, so the service's current index is already
					// copied onto the new playlist when the adapter draws it.
					syncServicePlaylist(playlist);

					refreshList();
					// Publishes the playlist back through the holder and asks the manager to
					// persist it, keeping the merged repeat and shuffle modes on disk.
					savePlaylist();
					if (playWasNull)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					// Restarts the paused-time blink, because updatePlaybackUi only updates text
					// and buttons.
					if (audioService != null && isPlayingThisPlaylist())
					{
						if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (blinker != null)
								blinker.start();
						}
					}

				}
				return;
			}

			// When no saved copy exists or the saved copy is too old, the manager reports
			// NOT_LOADED, and the playlist is rebuilt by expanding it from resources.
			if ("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			// Handled the same way as a load, except there is no save here, because expandPlaylist
			// asked the manager to save after expanding. The refresh progress is also hidden.
			if ("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playWasNull = true;
				if (audioService == null ||
					audioService.getPlaylist() != null &&
					!audioService.getPlaylist().isSameAs(playlist))
				{
					playWasNull = false;
				}

				Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getShuffleMode();
				Playlist sharedPlaylist = 
					Radio76295_PlaylistManager.getCurrentPlaylist();
				if (sharedPlaylist != null)
				{
					playlist = sharedPlaylist;
					playlist.repeatMode = (repeat);
					playlist.shuffleMode = (shuffle);

					syncServicePlaylist(playlist);

					refreshList();
					if (playWasNull)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				hideRefreshAction();

				return;
			}

			if ("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				return;
			}

			if ("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// Only ERROR_EXPANDING changes the UI, by ending the refresh progress that
				// expandPlaylist started; other statuses are ignored. The status string must name
				// a PlaylistStatus constant for valueOf.
				String statusString = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;

					}
				}

				return;
			}

		}
	}

	/**
	 * Background pass that reconciles the cache service's entries with the files on disk and with
	 * the playing item's state. It returns Boolean true when it changed any entry, and
	 * onPostExecute then redraws the list. host must be assigned before execute, because every
	 * step reads the activity's fields through it.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Radio76295 host;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(
			Object[] list)
		{
			boolean changed = false;

			Playlist playlist = host.playlist;
			// Without a playlist or a bound cache service there is nothing to reconcile, so the
			// pass reports no change.
			if (playlist == null || host.audioCacheService == null)
			{
				if (host.playlist != null && host.audioCacheService == null)
				{
				}

				return changed;
			}

			// connected gates every file-existence check, so while it is false each pinned entry
			// is unpinned and each downloaded one is reset. onWifi gates starting queued
			// downloads.
			boolean connected = NetworkState.isWifi();
			boolean onWifi = NetworkState.isDownloadAllowed();
			if (host.audioService == null)
			{
				// With no audio service, only the pinned and downloaded reconciliation runs;
				// queued downloads and playback states wait for a pass made while the service is
				// bound.
				int length = playlist.size();
				for (int i = 0; i < length && !isCancelled(); i++)
				{
					AudioItem item = playlist.getItem(i);
					if (item == null)
						continue;

					String fromUri = item.uri;
					if (host.audioCacheService.hasItem(fromUri))
					{
						CacheItem cacheItem = 
							host.audioCacheService.getItem(
							fromUri)
						;

						// A pinned entry whose file cannot be confirmed loses its pin, so the row
						// stops claiming an offline copy.
						if (cacheItem.pinned)
						{
							boolean cached = 
								connected &&
								Radio76295.isFileCached(host,
									cacheItem.fileName);

							if (!cached)
							{
								host.audioCacheService.setItemPinned(
									fromUri, false);
								changed = true;
							}
						}
						else if (cacheItem.state ==
							CacheItem.CacheState.DOWNLOADED)
						{
							boolean downloaded =
								connected &&
								Radio76295.isFileCached(host,
									cacheItem.fileName);

							if (downloaded)
								host.audioCacheService.setItemPinned(
									fromUri, true);
							else
								host.audioCacheService.setItemState(
									fromUri, 
									CacheItem.CacheState.NONE);
							changed = true;
						}
					}
				}

				return changed;
			}
			// end if (host.audioService == null)

			boolean same = playlist.isSameAs(
				host.audioService
					.getPlaylist());
			AudioItem currentItem = same
				? host.audioService.getCurrentItem()
				: AudioItem.empty();

			int length = playlist.size();

			for (int i = 0; i < length && !isCancelled(); i++)
			{
				AudioItem item = playlist.getItem(i);
				if (item == null)
					continue;

				String fromUri = item.uri;

				boolean forPlayingItem = AudioItem.areSame(item, currentItem);

				if (host.audioCacheService.hasItem(fromUri))
				{
					CacheItem cacheItem = 
						host.audioCacheService.getItem(
						fromUri)
					;

					if (cacheItem.pinned)
					{
						boolean cached = 
							connected &&
							Radio76295.isFileCached(host,
								cacheItem.fileName);

						if (!cached)
						{
							host.audioCacheService.setItemPinned(
								fromUri, false);
							changed = true;
						}
					}
					else if (cacheItem.state ==
						CacheItem.CacheState.DOWNLOADED)
					{
						boolean downloaded =
							connected &&
							Radio76295.isFileCached(host,
								cacheItem.fileName);

						if (downloaded)
							host.audioCacheService.setItemPinned(
								fromUri, true);
						else
							host.audioCacheService.setItemState(
								fromUri, 
								CacheItem.CacheState.NONE);
						changed = true;
					}

					CacheItem.CacheState cacheState = 
						cacheItem.state;

					// Queued entries start downloading only when onWifi is true, and only for
					// downloadable tracks that are not live streams.
					if (onWifi &&
						cacheState == CacheItem.CacheState.QUEUED)
					{
						if (item.isDownloadable() && !item.type.isLiveStream())
							host.audioCacheService.startDownload(
								item.uri);
					}
					else if (cacheState ==
						CacheItem.CacheState.PLAYING ||
						cacheState ==
						CacheItem.CacheState.STREAMING
						)
					{
						if (!same || !forPlayingItem)
						{
							host.audioCacheService.setItemState(
								fromUri,
								CacheItem.CacheState.STOPPED);
							changed = true;
						}
					}
				}
				

				// The playing row gets STREAMING, PLAYING or PAUSED from the service. In any other
				// service state the row is left alone and continue skips setting changed.
				if (same && forPlayingItem)
				{
					AudioCacheService acs = 
						host.audioCacheService;
					if (host.audioService.isPlaying())
					{
						if (host.audioService.isStreaming())
							acs.setItemState(fromUri,
								CacheItem.CacheState.STREAMING);
						else
							acs.setItemState(fromUri,
								CacheItem.CacheState.PLAYING);
					}
					else if (host.audioService.isPaused())
					{
						acs.setItemState(fromUri, 
							CacheItem.CacheState.PAUSED);
					}
					else
						continue;

					changed = true;
				}
			}

			return changed;
		}

		/**
		 * Does nothing when cancelled or when nothing changed. The cast is sound because
		 * doInBackground returns a boxed boolean on every path.
		 */
		@Override
		protected void onPostExecute(
			Object result)
		{
				if (isCancelled())
					return;

				Boolean sync = (Boolean)result;
				if (!sync)
					return;

				if (host.recyclerView != null)
				{
					RecyclerView.Adapter adapter = 
						host.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}

		}
	}

    /**
     * Runs when the bind from onStart or playTrackAt completes. It takes the service out of the
     * binder, updates the controls and merges the two playlists.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
		@Override
        public void onServiceConnected(
			ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The later null checks cover a binder reference that yields no service.
            audioService = (AudioService)(binder.serviceRef.get());
			serviceBound = true;

			updatePlaybackUi();
			if (audioService != null && isPlayingThisPlaylist())
			{
				if (audioService.getState() ==
					AudioService.PlaybackState.Paused)
				{
					if (blinker != null)
						blinker.start();
				}

			}

			// If the service already holds a non-empty playlist that isSameAs ours, its instance
			// replaces ours, keeping its index and state, and the adapter switches to it. If the
			// service's playlist is null or empty, ours is handed over. A different non-empty
			// playlist in the service is left playing.
			if (playlist != null && audioService != null)
			{
				Playlist newPlaylist = 
					audioService.getPlaylist();
				
				if (newPlaylist != null && 
					newPlaylist.size() != 0)
				{
					if (playlist.isSameAs(newPlaylist))
					{
						playlist = newPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter =
							(PlaylistAdapter)recyclerView
							.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(newPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A track index from the launching intent wins over autoPlayFirst. Both are
				// cleared, so the automatic start happens at most once per connection.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrackAt(0);
					autoPlayFirst = false;
				}

			}

        }

		// Only the flag is cleared; audioService keeps its old reference until onDestroy.
		@Override
        public void onServiceDisconnected(ComponentName arg0)
        {
			serviceBound = false;
        }
    };

    /**
     * On connect, the cache service switches to its data file before loading this screen's cache
     * file; the load is requested second so it goes into the file just selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
		@Override
        public void onServiceConnected(
			ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)(binder.serviceRef.get());
			cacheBound = true;

			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio76295_cache.dat");
        }

		@Override
        public void onServiceDisconnected(ComponentName arg0)
        {
			cacheBound = false;
			mediaTask = null;
        }
    };

    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;

	/**
	 * Each tick flips the elapsed-time view between visible and invisible, which makes the clock
	 * flash while paused; the Preparing, Playing and Stopped handlers stop it and restore
	 * visibility.
	 */
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable() 
		{ 
			@Override
			public void run() { 
				if (currentTimeView != null)
				{
					currentTimeView.setVisibility(
						blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		}
	);

    /**
     * Created on the thread that builds the activity; task callbacks post dialog changes through
     * it.
     */
    private final Handler handler = new Handler();

	/**
	 * Refreshes the clock and seek bar from the service and reposts itself after 1000 ms while the
	 * service is playing, so it stops on its own after a pause or stop. A position of -1 means
	 * none is known and shows "0:00". onStop removes it from both views it may be posted on.
	 */
	private Runnable progressUpdater =
			new Runnable()
			{
				@Override
				public void run()
				{
					if (audioService != null)
					{
						if (seekBar != null)
						{
							int position = audioService.getPosition();
							if (position != -1)
							{
								seekBar.setProgress(position);
								setTimeText(TimeFormatter.format(position));

							}
							else
							{
								seekBar.setProgress(position);
								setTimeText("0:00");

							}

							if (audioService.isPlaying())
								seekBar.postDelayed(progressUpdater, 1000);
						}
						else
						{
							int position = audioService.getPosition();

							if (position != -1)
							{
								setTimeText(TimeFormatter.format(position));

							}
							else
							{
								setTimeText("0:00");

							}

							if (audioService.isPlaying())
								currentTimeView.postDelayed(progressUpdater, 
									1000);
						}


					}

				}
			};

    /**
     * -1 means no request; onCreate reads it from the launching intent's AutoPlayTrack extra on a
     * fresh start only.
     */
    private int autoPlayTrack = -1;

	/**
	 * Needs a bound cache service and a non-empty name, and resolves the name to a path through
	 * the cache service before checking that the file exists.
	 */
	private static boolean isFileCached(Radio76295 radio, String path)
	{
		return radio.audioCacheService != null && path != null && path.length() > 0
			&& new File(radio.audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * Builds the share text for a row as title plus a bracketed list of the non-empty album,
	 * artist and year, appends the URI for remote items, and falls back to the URI alone when
	 * there is no title. Example: title "Song", no album, artist "X", year "1990" gives "Song (X,
	 * 1990)". The result always passes through the listening_to format, even when the track part
	 * is empty.
	 */
	private String describeTrack(AudioItem track)
	{
		String trackTitle = "";
		if (track != null)
		{
			if (track.title != null && track.title.length() > 0)
			{
				String album = track.album;
				String artist = track.artist;
				String year = track.year;

				boolean isAlbum = 
					(album != null && album.length() > 0);

				boolean isArtist = 
					(artist != null && artist.length() > 0);

				boolean isYear = 
					(year != null && year.length() > 0);

				if (isAlbum || isArtist || isYear)
				{
					String trackText = track.title + " (";
					if (isAlbum)
					{
						trackText = trackText + album;
						
						if (isArtist)
							trackText = trackText + ", " + artist;

						if (isYear)
							trackText = trackText + ", " + year;
					}
					else if (isArtist)
					{
						trackText = trackText + artist;
						if (isYear)
							trackText = trackText + ", " + year;
					}
					else if (isYear)
					{
						trackText = trackText + year;
					}

					trackText = trackText + ")";
					trackTitle = trackText;
				}
				else
				{
					trackTitle = track.title;
				}

				if (track.isRemote())
				{
					if (trackTitle.length() > 0)
						trackTitle = trackTitle + " ";

					trackTitle = trackTitle + track.uri;
				}

			}
			else
			{
				String uri = track.uri;
				if (uri != null && uri.length() > 0)
				{
					trackTitle = track.uri;
				}

			}
		}

		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Starts setting a track as a system sound, once storage permission is settled. The type
	 * doubles as the permission request code, so onRequestPermissionsResult can tell the three
	 * sounds apart. With permission already granted, it maps type 3 to ringtone type 4 and starts
	 * the work at once.
	 */
	private void setAudioAsSound(int type, int trackIndex)
	{
		this.permissionRequestCode = type;
		this.pendingTrackIndex = trackIndex;
		if (ContextCompat
			.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != 
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Both dialog buttons go to this listener. OK asks for the permission again;
				// Cancel or dismissal clears the pending request.
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio76295.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										permissionRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									permissionRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					type);
			}

		}
		else
		{
			// The menu types 1, 2 and 3 become ringtone types 1, 2 and 4, the only values
			// getRingtoneTypeName accepts.
			switch (type)
			{
				case 1:
					startSetRingtone(trackIndex, 1);
					break;
				case 2:
					startSetRingtone(trackIndex, 2);
					break;
				case 3:
					startSetRingtone(trackIndex, 4);
					break;
				default:
					break;
			}

				permissionRequestCode = -1;
				pendingTrackIndex = -1;
		}

	}

	/**
	 * Asks the manager service to load the saved JSON playlist, treating a copy older than maxAge
	 * milliseconds as missing. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{

			Intent intent = new Intent(
				"com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.action.LOAD", null, this, 
					Radio76295_PlaylistManager.class);

			intent.putExtra(
				"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", 
				"Radio76295_playlist.json");

			intent.putExtra(
				"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				maxAge);

			startService(intent);
	}

    /**
     * Finishes a stream-info fetch. It clears the task and pending item right away, then posts to
     * the handler to swap the progress dialog for the info dialog, so the dialog work runs on the
     * handler's thread whatever thread calls back.
     */
    private void showTrackInfo(AudioItem item, final StreamInfo info)
    {
        final AudioItem track = item;
		trackInfoTask = null;

		pendingItem = null;
		if (handler == null)
			return;

		handler.post(new Runnable()
		{
			public void run()
			{
				removeDialog(3);
				String infoText = "";
				// The empty sentinel is compared by reference. When real info exists, the song
				// title goes under the track title, separated by a blank line, and the status,
				// listeners, peak, maximum and bitrate lines fill the stream row. A nonzero status
				// reads as online.
				if (info != null && info != StreamInfo.empty())
				{
					String LINE_SEPARATOR = System.getProperty("line.separator");
					if (info.getSongTitle().length() > 0)
						trackInfoTitle = track.title + LINE_SEPARATOR + LINE_SEPARATOR + info.getSongTitle();
					else
						trackInfoTitle = track.title;

					infoText = 
						getString(info.status != 0
								? R.string.metadata_status_online 
								: R.string.metadata_status_offline)
						+ LINE_SEPARATOR + getString(
							R.string.metadata_current_listeners, 
							info.currentListeners,
							info.uniqueListeners)
						+ LINE_SEPARATOR + getString(
							R.string.metadata_peak_listeners, 
							info.peakListeners)
						+ LINE_SEPARATOR + getString(
							R.string.metadata_max_listeners, 
							info.maxListeners)
						+ LINE_SEPARATOR + getString(
							R.string.metadata_bitrate, 
							info.bitrate);
				}
				else
				{
					infoText = "";
					trackInfoTitle = track.title;

				}

				// Streams show only title, stream info and description. Artist, album and year are
				// blanked so onPrepareDialog hides those rows.
				trackInfoShoutcast = infoText;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = track.description;

				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(2);

				hasNewHtml(track.uri);
			}
		});
	}

	/**
	 * Sets the shuffle mode on both the activity's playlist and the service's, so the next advance
	 * in either uses it. It then stores the mode name under PLAYLIST_MODE and shows the optional
	 * toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toast)
	{
		if (playlist != null)
			playlist.shuffleMode = (mode);

		Playlist localPlaylist = null;
		if (audioService != null)
			localPlaylist = audioService.getPlaylist();
		if (localPlaylist != null)
			localPlaylist.shuffleMode = (mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit(); 
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}

		}

		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	/**
	 * The repeat mode reaches the service through its setter rather than through its playlist. It
	 * is then stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toast)
	{
		if (audioService != null)
			audioService.setRepeatMode(mode);

		if (playlist != null)
			playlist.repeatMode = (mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit(); 
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}

		}

		if (toast != null && toast.length() > 0)
			showToast(toast);
	}

	// Hands the reloaded playlist to the audio service, keeping its current track
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Example: the service's playlist points at index 2, and that entry is still the service's
		// current item, so index 2 is copied. If the entry no longer matches, the current item is
		// searched for in the new playlist, first as an item and then by URI. An index that is not
		// valid in the new playlist is not copied.
		if (audioService == null || newPlaylist == null)
			return;

		Playlist currentPlaylist = 
			audioService.getPlaylist();
		if (currentPlaylist != null)
		{
			Playlist.prepare();
			// The callers have already assigned newPlaylist to the playlist field. This branch
			// therefore runs only when the service holds another instance, which must be isSameAs
			// the new one, or the hand-over is abandoned.
			if (!currentPlaylist.equals((Object)playlist))
			{
				if (!currentPlaylist.isSameAs(newPlaylist))
					return;

				int playIndex = currentPlaylist.getCurrentIndex();
				if (playIndex == -1 ||
					!AudioItem.areSame(currentPlaylist.getItem(
						playIndex), audioService.getCurrentItem()))
				{
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						playIndex = 
							newPlaylist.indexOf(currentItem);

						if (playIndex == -1)
						{
							playIndex = 
								newPlaylist.indexOfUri(currentItem.uri);
						}
					}
					else
					{
						playIndex = -1;
					}
				}

				if (newPlaylist.isValidIndex(playIndex))
				{
					newPlaylist.setCurrentIndex(playIndex);
				}
			}

			// The service's playback state is copied onto the new playlist, so rows drawn from it
			// show the right play or pause state.
			newPlaylist.playbackState = audioService.getState();
		}

		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 3;
	}

	/**
	 * The same listener handles both buttons and switches on which one was pressed; the cancel
	 * listener covers back-press and outside-touch dismissal.
	 */
	private void showPermissionDialog(String message, 
		DialogInterface.OnClickListener positiveCallback,
		DialogInterface.OnCancelListener cancelCallback)
	{
        android.support.v7.app.AlertDialog.Builder builder = 
			new android.support.v7.app.AlertDialog.Builder(this);
		builder.setMessage(message)
			.setPositiveButton(android.R.string.ok, positiveCallback)
			.setNegativeButton(android.R.string.cancel, positiveCallback)
			.setOnCancelListener(cancelCallback)
			.create()
			.show();
	}

	private void updatePlayPauseButtons(boolean show)
	{
		// The pause button can only show when this playlist is the one playing; in every other
		// case the play button is shown. Both views are looked up lazily, because onCreate may run
		// before they exist.
		show = show && isPlayingThisPlaylist();

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			if (show)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			if (show)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}

	}

	/**
	 * True for any non-null URI other than the one recorded in lastBadHtml.
	 */
	private boolean hasNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Used when the app lacks permission to write system settings. OK opens the system screen for
	 * this package with request code 50, and onActivityResult then re-enters setAudioAsSound with
	 * the stored type and row.
	 */
	private void showWriteSettingsDialog(int type, int trackIndex)
	{
		this.permissionRequestCode = type;
		this.pendingTrackIndex = trackIndex;
		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Reuses one Toast, so a new message replaces the visible one instead of queueing behind it.
	 */
	private void showToast(String text)
	{
		if (text == null || text.length() == 0)
			return;

		if (toast == null)
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		if (toast != null)
		{
			toast.setText(text);
			toast.show();
		}
	}

	private void applyControlColors(int color)
	{
		int themeIndex;
		// Opaque white acts as a "use the theme" marker: the text colour comes from the toolbar
		// theme's primary colour. If the theme attribute is missing, the previous textColor stays.
		if (color == 0xffffffff)
		{
			themeIndex = ThemeUtils.getAttributeResourceId(this,
				R.attr.toolbar_theme);
			if (themeIndex != 0)
			{
				textColor = ThemeUtils.getPrimaryColor(
					ThemeUtils.resolveTheme(this, themeIndex));
			}
		}
		else
			textColor = color;

		// accentColor takes the theme's secondary colour, falling back to textColor. Only
		// textColor is applied below, tinting the play, pause and stop icons and colouring the
		// title and time text.
		accentColor = textColor;
		themeIndex = ThemeUtils.getAttributeResourceId(this,
			R.attr.toolbar_theme);
		if (themeIndex != 0)
		{
			accentColor = ThemeUtils.getSecondaryColor(
				ThemeUtils.resolveTheme(this, themeIndex), textColor);
		}

		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, 
				PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(textColor, 
				PorterDuff.Mode.SRC_IN);
		}




		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(textColor);


		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(textColor);

		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null)
			imageView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);


	}

	/**
	 * Checks, in order, external storage, the playlist, the row index, that the track is not a
	 * live stream, and that the device has telephony when a ringtone (type 1) is wanted. Each
	 * failure shows a toast and stops. The type must be 1, 2 or 4, since the error toasts name it
	 * through getRingtoneTypeName.
	 */
	private void startSetRingtone(int trackIndex, int type)
	{
		if (!(isExternalStorageMounted()))
		{
			Toast.makeText(this, 
				getString(R.string.unable_to_set_no_external_storage, 
					getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, 
				Toast.LENGTH_LONG).show();
				return;
		}


		AudioItem item = null;
		if (playlist.isValidIndex(trackIndex))
			item = playlist.getItem(trackIndex);

		if (item == null)
		{
			Toast.makeText(this, 
				R.string.error_could_not_get_selected_item,
				Toast.LENGTH_LONG).show();
				return;
		}


		if (item.type.isLiveStream())
		{
			Toast.makeText(this, 
				getString(R.string.unable_to_set_live_stream, 
					getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();

			return;
		}
		else if (!hasPhoneService() && type == 1)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
				Toast.LENGTH_LONG).show();
			return;
		}


		// SetRingtoneService gets the item, the playlist's asset folder and the ringtone type; its
		// results come back to SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

		intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	private void setTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Moves the playlist's current index first, then gets the row from the adapter; it returns
	 * silently if the row is missing or the service is not bound. Otherwise the service gets this
	 * playlist and a play intent carrying the index.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);

		AudioItem track = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
			track = adapter.getItem(trackIndex);

		if (track == null)
		{
			return;
		}

		if (audioService == null)
		{
			return;
		}

		audioService.setPlaylist(playlist);
		audioService.playerType = 3;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(
			audioService.getPlayAction(),
			null, this, audioService.getClass());
		intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);
		startService(intent);
		// Clearing the cached title view makes updatePlaybackUi set the title from the service's
		// now-playing text again.
		trackTitleView = null;
		// If the connection dropped, the play intent is also used to bind, and onServiceConnected
		// refreshes the controls once the bind completes.
		if (!serviceBound)
		{
			bindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updatePlaybackUi();
	}

	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Accepts only 1, 2 and 4; any other type throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resourceId;
		switch (type)
		{
			case 1:
				resourceId = R.string.ringtone; break;
			case 2:
				resourceId = R.string.notification_sound; break;
			case 4:
				resourceId = R.string.alarm_sound; break;
			default:
				throw new IllegalArgumentException("Invalid type: " +
					String.valueOf(type));
		}

		return getString(resourceId);
	}

	private static String getEventName()
	{
		// Always yields "radio_event".
		String activityName = "Radio";
		String eventName = activityName.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Starts a fresh expansion from the resource arrays. An empty playlist carrying the folder,
	 * modes and id is published through the manager's static holder before the service starts. The
	 * manager saves after expanding and answers with PLAYLIST_EXPANDED or an ERROR broadcast,
	 * either of which ends the refresh progress shown here.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent(
			"com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio76295_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.folder = "Radio76295/radio_playlist_34";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio76295_PlaylistManager.setCurrentPlaylist(builder.build());


		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", 
			R.array.Radio76295_track_files
			);

		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", 
			R.array.Radio76295_track_titles
			);

		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio76295_track_descriptions
			);

		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio76295_track_types
			);

		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
			"Radio76295_playlist.json");

		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then scrolls
	 * to the saved position. A pending start is honoured only if the service is stopped, or paused
	 * on a different playlist. Example: with autoPlayTrack 3 and the service playing other music,
	 * nothing starts, but the request is still cleared.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
				this, this, this, playlist, R.layout.audio_list_row_radio76295));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isPlaying;
				Playlist currentPlaylist = audioService.getPlaylist();
				isPlaying = playlist.isSameAs(currentPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() &&
					!isPlaying))
					playTrackAt(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				boolean isPlaying;
				Playlist currentPlaylist = audioService.getPlaylist();
				isPlaying = playlist.isSameAs(currentPlaylist);
				if (audioService.isStopped() || (audioService.isPaused() &&
					!isPlaying))
					playTrackAt(0);
			}

			autoPlayFirst = false;
		}
	}

	private SharedPreferences getPrefs()
	{
		// A named preferences file holding the shuffle and repeat modes; list position goes to the
		// activity's own preferences instead.
		return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", 
			Context.MODE_PRIVATE);
	}

	/**
	 * Takes the mode from the activity's playlist first, then from the service, and defaults to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private void restoreListPosition()
	{
		// Reads the row index that saveListState stored, starting at row 0 when none was saved.
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null)
		{
			int index = sp.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);

		}
	}

	private void saveListState()
	{
		if (layoutManager == null)
			return;


		// -1 means no row is fully visible, which is stored as 0. The playlist's playback state
		// and current index are saved with the position.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1)
			index = 0;
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);

				if (playlist != null)
				{
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}

		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when the service is bound, a playlist exists, and the service's playlist
		// isSameAs it.
		final boolean isExpandable = audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());

		return isExpandable;
	}

	private boolean canWriteSettings()
	{
		boolean writeSettingsOK;
		// On API 23 and above, writing system sounds needs the user-granted write-settings
		// permission; older versions always allow it.
		if (Build.VERSION.SDK_INT >= 23)
			writeSettingsOK = Settings.System.canWrite(this);
		else
			writeSettingsOK = true;

		return writeSettingsOK;
	}

	private boolean hasPhoneService()
	{
		// A device with no TelephonyManager counts as a phone. Only an explicit PHONE_TYPE_NONE
		// rules out setting a ringtone.
		TelephonyManager tm = (TelephonyManager)getSystemService(
			Context.TELEPHONY_SERVICE);

		boolean isPhone = tm == null ||
			tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

		return isPhone;
	}

	private static boolean isExternalStorageMounted()
	{
		String externalStorageState = android.os.Environment
			.getExternalStorageState();

		return android.os.Environment.MEDIA_MOUNTED
			.equals(externalStorageState);
	}

	/**
	 * Expanding the refresh item's action view shows the progress indicator. Without the item yet,
	 * the request is remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
			progressWhenReady = true;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		progressWhenReady = false;
	}

	/**
	 * Brings the title, clock and buttons up to date, but only for this playlist. The title is
	 * refreshed only when the cached view was dropped. Removing before reposting keeps at most one
	 * pending progressUpdater on the time view.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				int position = audioService.getPosition();

				if (position != -1)
				{
					setTimeText(TimeFormatter.format(position));

				}
				else
				{
					setTimeText("0:00");

				}

				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				setTimeText("0:00");

			}



			updatePlayPauseButtons(audioService.isPlaying());
		}

	}


	/**
	 * The manager reads the playlist from its static holder, so the playlist is published there
	 * before the SAVE action starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.action.SAVE", null, this, 
				Radio76295_PlaylistManager.class);

		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76295_playlist.json");
		Playlist currentPlaylist = playlist;
		Radio76295_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}


	@Override
	public void onTrackClick(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
			return;

		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id carries the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the row. onContextItemSelected relies on that split to find the row.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if (playlist == null || !playlist.isValidIndex(index))
			return;

		AudioItem track = playlist.getItem(index);
		if (track != null)
		{
			menu.setHeaderTitle(track.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);



		if (ringtoneAllowed && hasPhoneService())
		{
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationAllowed)
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);


		if (alarmAllowed)
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);


		if (shareAllowed)
			menu.add(4, index, 0, R.string.audio_context_menu_share);

	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio76295_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 returns from the write-settings screen. If writing is now allowed and a
	 * request is pending, setAudioAsSound continues with the storage permission step; otherwise
	 * the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1 &&
						pendingTrackIndex != -1)
					{
						setAudioAsSound(permissionRequestCode,
							pendingTrackIndex);
					}
				}
				else
				{
					permissionRequestCode = -1;
					pendingTrackIndex = -1;
				}

				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		Intent intent;
		// Play hands the service this playlist and restarts at its current index, or at 0 without
		// a playlist.
		if (id == R.id.play)
		{
			if (audioService == null)
				return;

			audioService.setPlaylist(playlist);
			audioService.playerType = 3;

			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			int index = playlist != null ? playlist.getCurrentIndex() : 0;
			intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
			intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
			startService(intent);

			getEventName();
			getActivityTitleForAnalytics();
		}
		else if (id == R.id.pause)
		{
			if (audioService == null)
				return;

			intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		}
		else if (id == R.id.stop)
		{
			if (audioService == null)
				return;

			intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		}
		else if (id == R.id.prev)
		{
			// Previous and next are routed to the service when it plays this playlist. Otherwise
			// they only move the local current index and redraw, so playing later starts from the
			// new row.
			if (isPlayingThisPlaylist())
			{
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();

				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingThisPlaylist())
			{
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(
						Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();

				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF → ONE_TRACK →
			// ALL_TRACKS → OFF, with a toast naming the new mode.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row index set when the menu was built; -1 means the item did not come
		// from a row menu.
		int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		AudioItem track;
		switch (item.getGroupId())
		{

			// The sound entries first make sure system settings can be written, then go through
			// setAudioAsSound for the storage permission. A disabled flag still returns true, so
			// the item counts as handled.
			case 1:
				if (!ringtoneAllowed)
					return true;

				if (canWriteSettings())
					setAudioAsSound(1, index);
				else 
					showWriteSettingsDialog(1, index);

				break;

			case 2:
				if (!notificationAllowed)
					return true;

				if (canWriteSettings())
					setAudioAsSound(2, index);
				else 
					showWriteSettingsDialog(2, index);

				break;

			case 3:
				if (!alarmAllowed)
					return true;

				if (canWriteSettings())
					setAudioAsSound(3, index);
				else 
					showWriteSettingsDialog(3, index);

				break;



			case 4: // Share
				if (!shareAllowed)
					return true;


				Intent shareIntent = null;
				if (playlist != null)
				{
					track = playlist.getItem(index);
					if (track != null)
					{
						// The share text comes from describeTrack, with the station-name text as a
						// fallback for an empty result.
						String trackTitle = describeTrack(track);
						if (trackTitle.length() == 0)
						{
							trackTitle = getString(
								R.string.listening_to, 
									StationNames.getName(this, themeIndex));
						}

						shareIntent = new Intent(android.content.Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
					}
					else
					{
						Toast.makeText(this, 
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, 
						Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}

				break;


			// Only records the row; showing dialog 3 makes onPrepareDialog start the fetch for
			// pendingItem.
			case 6: // track info

				if (playlist == null)
					break;

				track = playlist.getItem(index);
				if (track == null)
					break;

				pendingItem = track;
				showDialog(3);

				break;


			// Builds the service's PLAY intent for this row and wraps it in a PendingIntent under
			// a fresh request code, so separate requests are not merged. A pending playlist-load
			// intent rides along with it. Once the download completes, the cache service fires
			// that intent.
			case 11: // download and play
				if (playlist == null)
					break;

				track = playlist.getItem(index);
				if (track == null)
					break;

				if (!track.isDownloadable() || track.type.isLiveStream())
					return true;

				int requestCode = RequestCodes.next();
				Playlist pl = playlist;
				String title = track.title;
				Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null,
					this, AudioService.class);

				intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX",
					index);

				intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);

				if (pl != null)
				{
					intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID",
						pl.id);
				}

				intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
					Radio76295_PlaylistManager.getActionPrefix());

				if (title != null && !title.isEmpty())
				{
					intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
				}


				Intent playlistLoadIntent =
					Radio76295_PlaylistManager.createLoadIntent(
					Radio76295.this, "Radio76295_playlist.json");

				PendingIntent playlistLoadPendingIntent =
				PendingIntent.getService(this, RequestCodes.next(),
					playlistLoadIntent, 0);

				intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
					playlistLoadPendingIntent);


				PendingIntent autoPlayIntent = 
					PendingIntent.getService(this, requestCode, 
					intent, 0);

				if (autoPlayIntent == null)
				{
					Toast.makeText(this,
						R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
				}
				else
				{
					// With a bound cache service the download is started directly. Otherwise a
					// DOWNLOAD action carries the same URI and auto-play intent to the cache
					// service.
					if (this.audioCacheService != null)
					{
						audioCacheService.download(
							track.uri, false, true, autoPlayIntent);
					}
					else
					{
						Intent serviceIntent =
							new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);

						serviceIntent.putExtra(
							"com.qualato.Heavy.Metal.Radio.extra.FROM_URI", track.uri);

						serviceIntent.putExtra(
							"com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);

						serviceIntent.putExtra(
							"com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", autoPlayIntent);

						startService(serviceIntent);
					}

					getEventName();
					getActivityTitleForAnalytics();
				}

				break;


			// Plain download without auto-play, through the bound service or a DOWNLOAD intent.
			case 12: // download
				if (playlist == null)
					break;

				track = playlist.getItem(index);
				if (track == null)
					break;

				if (!track.isDownloadable() || track.type.isLiveStream())
					return true;

				if (audioCacheService != null)
				{
					audioCacheService.startDownload(track.uri);
				}
				else
				{
					Intent serviceIntent =
						new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(),
							AudioCacheService.class);

					serviceIntent.putExtra(
						"com.qualato.Heavy.Metal.Radio.extra.FROM_URI", track.uri);

					serviceIntent.putExtra(
						"com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);

					startService(serviceIntent);
				}

				break;

			// Cancelling needs the bound cache service; without it the item does nothing.
			case 13: // cancel download
				if (playlist == null || audioCacheService == null)
					break;

				track = playlist.getItem(index);
				if (track == null)
					break;

				audioCacheService.cancelDownload(track.uri);
				break;


			case 14: // play
			case 15:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only when the row is the current index of the playlist the
			// service is playing; for any other row they are ignored.
			case 16: // pause
				if (audioService == null || playlist == null)
					break;

				boolean isAudioServiceTrack = 
					playlist.isSameAs(audioService.getPlaylist());
				
				if (isAudioServiceTrack && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
						
				break;

			case 17: // stop
				if (audioService == null || playlist == null)
					break;

				isAudioServiceTrack = 
					playlist.isSameAs(audioService.getPlaylist());
				
				if (isAudioServiceTrack && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(intent);
				}
					
				break;


			// For the current row, playback stops directly on the service and the cached size is
			// reset to 0. For any other row, only the size is reset. The list is redrawn only when
			// something was reset.
			case 18: // stop and reset the cached item
				if (audioService == null || playlist == null)
					break;

				isAudioServiceTrack = 
					playlist.isSameAs(audioService.getPlaylist());
				
				boolean stopped = false;
				if (isAudioServiceTrack && playlist.isCurrentIndex(index))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);

					audioService.stopPlayback();
					if (audioCacheService != null)
						audioCacheService.setItemSize(
							playlist.getUri(index), 0);

					stopped = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setItemSize(
						playlist.getUri(index), 0);
					stopped = true;
				}

				if (stopped)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}

				break;


			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// it is not bound.
			case 19: // Delete download
				if (playlist == null)
					break;

				track = playlist.getItem(index);
				if (track == null)
					break;

				if (audioCacheService != null)
				{
					audioCacheService.deleteItem(track.uri);
				}
				else
				{
					Intent serviceIntent =
						new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);

					serviceIntent.putExtra(
						"com.qualato.Heavy.Metal.Radio.extra.FROM_URI", track.uri);

					startService(serviceIntent);
				}

				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters here: the controls stub is inflated before the buttons are looked up, and
		// the recycler and layout manager exist before any refreshList call below.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio76295_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id its own root declares.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);

		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.themeIndex == -1)
		{
			themeIndex = StationNames.getDefaultIndex(this);
		}

		boolean haveSavedState = false;
		// Restores the dialog and title state. A pending info fetch also counts as saved state,
		// which forces a fresh playlist load below.
		if (savedInstanceState != null)
		{
			haveSavedState = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = haveSavedState;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
				haveSavedState = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The AutoPlayTrack extra is read only on a fresh start, so a recreated activity does not
		// restart playback.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;


		// If the manager is idle, an expandable playlist is loaded (or expanded on NOT_LOADED) and
		// a fixed one is built at once from the arrays. If the manager is busy, its broadcast will
		// deliver the playlist, and only the refresh state is set up.
		if (!Radio76295_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(
				this, 
				R.array.Radio76295_track_types,
				R.array.Radio76295_track_files
			);

			if (playlistExpandable)
			{
				// Set up for expanding
				refreshNeeded = true;
				// 86400000 ms is 24 hours; a max age of 0 while restoring dialog state treats any
				// saved copy as too old.
				long maxAge;
				if (showingTrackInfo || haveSavedState)
					maxAge = 0;
				else
					maxAge = 86400000L;

				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist
					.PlaylistBuilder(this);
				
				builder.folder = "Radio76295/radio_playlist_34";

				builder = builder.fromResources(
					this,
					R.array.Radio76295_track_files,
					R.array.Radio76295_track_titles,
					R.array.Radio76295_track_descriptions,
					R.array.Radio76295_track_types);

				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();

				playlist = builder.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
					this, 
					R.array.Radio76295_track_types,
					R.array.Radio76295_track_files
				);

				refreshNeeded = playlistExpandable;
			}

			if (Radio76295_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(
			R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(
			Context.WINDOW_SERVICE);
        // Records the rotation and then applies theme colours, passing white as the "use the
        // theme" marker.
        Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		applyControlColors(0xffffffff);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{


			// Dialog 2 shows the track info in the inflated view; onPrepareDialog fills it, and
			// both dismiss paths clear showingTrackInfo.
			case 2: // Track info
				trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = 
					new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
				;

				dialog = builder.create();
				break;

			// Dialog 3 is an indeterminate progress dialog; cancelling it cancels the running
			// fetch and drops the dialog, so it is recreated on the next show.
			case 3: // Get info for selected track
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(
					getString(R.string.getting_track_info));

				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() 
					{
						public void onCancel(DialogInterface dialog)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingItem = null;

								removeDialog(3);
							}
						}
					} 
				);

				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);


			// With sharing enabled, the share action is always shown in the toolbar with its icon;
			// otherwise the entry is removed.
			if (shareMenuEnabled)
			{
				MenuItem item = menu.findItem(R.id.share);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				}

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}

			}
			else
			{
				menu.removeItem(R.id.share);
			}




		// The refresh entry stays only for expandable playlists. A progress request made earlier
		// is replayed once the item exists.
		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
				showRefreshAction();
			
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}


		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(
			R.id.contentAdLayout));
	}

	@Override
	public void onDestroy()
	{
		// Cancels any info fetch and drops the service reference; the unbind itself happens in
		// onStop.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId())
		{
    		case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
			       setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				   handled = true;
				}

				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}

				break;

			// The share text prefers the service's now-playing text, skipping the no_track
			// placeholder, and appends the URI for remote items. Without a service track it
			// describes the playlist's current row. An empty result falls back to the station
			// name.
			case R.id.share:
			{
				String trackTitle = "";
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && 
						!nowPlaying.equals(getString(R.string.no_track))
					)
					{
						trackTitle = getString(
							R.string.listening_to, nowPlaying);
					}

					AudioItem track = audioService.getCurrentItem();
					if (track != null && track.isRemote())
					{
						if (trackTitle.length() > 0)
							trackTitle = trackTitle + " ";

						trackTitle = trackTitle + track.uri;
					}

				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					trackTitle = describeTrack(playlist.getCurrentItem());
				}

				if (trackTitle.length() == 0)
				{
					trackTitle = getString(
						R.string.listening_to, 
							StationNames.getName(this, themeIndex));
				}

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(shareIntent);

				handled = true;
				break;
			}

			// The shuffle items leave handled false, so after the mode change the item is also
			// passed to the superclass.
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());

					startService(intent);
				}

				handled = true;
				break;
			}

			// The list position is saved before expanding, so refreshList can scroll back to it
			// when the expanded playlist arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

		}

		if (handled)
			return true;
		else
			return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The list position and player state are written on every pause, so a later
		// restoreListPosition finds them.
		saveListState();
		retaining = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// Each info row (artist, album, year, stream info, description) is shown with its heading
		// and divider when its value is non-empty, and hidden entirely otherwise. A missing title
		// shows the track_has_no_title text.
		if (id == 2) // Track info
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				View view = trackInfoView.findViewById(R.id.title_text);
				TextView titleTextView = null;
				if (view != null)
				{
					titleTextView = (TextView)view;
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						titleTextView.setText(trackInfoTitle);
					else
						titleTextView.setText(getString(R.string.track_has_no_title));


				}
				
				view = trackInfoView.findViewById(R.id.artist_heading);
					View artistHeading = view;
				view = trackInfoView.findViewById(R.id.artist_line);
					View artistLine = view;
				view = trackInfoView.findViewById(R.id.artist_text);
					TextView artistText = (TextView)view;
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);


					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);

					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);

					if (artistLine != null)
						artistLine.setVisibility(View.GONE);

					if (artistText != null)
						artistText.setVisibility(View.GONE);

				}
				
				view = trackInfoView.findViewById(R.id.album_heading);
					View albumHeading = view;
				view = trackInfoView.findViewById(R.id.album_line);
					View albumLine = view;
				view = trackInfoView.findViewById(R.id.album_text);
					TextView albumText = (TextView)view;
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);


					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);

					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);

					if (albumLine != null)
						albumLine.setVisibility(View.GONE);

					if (albumText != null)
						albumText.setVisibility(View.GONE);

				}
				
				view = trackInfoView.findViewById(R.id.year_heading);
					View yearHeading = view;
				view = trackInfoView.findViewById(R.id.year_line);
					View yearLine = view;
				view = trackInfoView.findViewById(R.id.year_text);
					TextView yearText = (TextView)view;
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);


					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);

					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);

					if (yearLine != null)
						yearLine.setVisibility(View.GONE);

					if (yearText != null)
						yearText.setVisibility(View.GONE);

				}
				
				view = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastHeading = view;
				view = trackInfoView.findViewById(R.id.shoutcast_line);
					View shoutcastLine = view;
				view = trackInfoView.findViewById(R.id.shoutcast_text);
					TextView shoutcastText = (TextView)view;
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);


					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);

					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);

					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);

					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);

				}
				
				view = trackInfoView.findViewById(R.id.description_heading);
					View descriptionHeading = view;
				view = trackInfoView.findViewById(R.id.description_line);
					View descriptionLine = view;
				view = trackInfoView.findViewById(R.id.description_text);
					TextView descriptionText = (TextView)view;
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);


					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);

					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the saved scroll position after all "setText" calls
						final ScrollView scrollView =
							(ScrollView)trackInfoView.findViewById(R.id.scrollview);

						if (scrollView != null)
						{
							// Posting the scroll lets it run after the view lays out the new text;
							// scrolling before that would use the old content height.
							scrollView.post(new Runnable() 
							{ 
								@Override
								public void run() 
								{ 
									scrollView.scrollTo(0, trackInfoScrollY); 
								}
							});
						}

					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);

					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);

					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);

				}

				
				return;
			}
		}
		else if (id == 3) // Fetch track info
		{
			// With no pending item, the progress dialog is removed through a posted runnable
			// rather than from inside this preparation.
			final AudioItem track = this.pendingItem;
			if (track == null)
			{
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						public void run()
						{
							removeDialog(3);
						}
					});

				}

				return;
			}

			// For live streams, stream info is fetched only when hasNewHtml accepts the URI;
			// otherwise the dialog opens right away with empty info.
			if (track.type.isLiveStream()) // stream
			{
				if (hasNewHtml(track.uri))
				{
					this.pendingItem = track;
					StreamInfoTask.Listener showInfoCallback = new StreamInfoTask.Listener()
					{
						@Override
						public void onStreamInfo(StreamInfo result)
						{
							showTrackInfo(track, (StreamInfo)result);
						}
					};
					StreamInfoTask task = new StreamInfoTask(showInfoCallback);
					trackInfoTask = task;
					task.execute(new String[] { track.uri });
				}
				else
				{
					showTrackInfo(track, StreamInfo.empty());
				}

			}
				else
			{
				this.pendingItem = track;

			   	// For files the dialog shows the fetched title, artist, album and year, with the
			   	// item's title when the file has none.
			   	TrackInfoCallback showInfoCallback = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo result)
					{
						removeDialog(3);
						trackInfoTitle = result != null && result.title != null && result.title.length() > 0 ? result.title : track.title;
						trackInfoAlbum = result != null ? result.album : "";
						trackInfoArtist = result != null ? result.artist : "";
						trackInfoYear = result != null ? result.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = track.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				};

			   	// Remote files are read through UrlInfoTask, and bundled assets through
			   	// AssetInfoTask on a descriptor opened from the assets.
			   	if (!track.isAsset())
				{
					UrlInfoTask task = new UrlInfoTask(
						showInfoCallback);
					trackInfoTask = task;
					task.execute(new String[] { track.uri });
				}
				else
				{
					AssetInfoTask task = new AssetInfoTask(
						showInfoCallback);
					trackInfoTask = task;
					try
					{
						String assetName = track.uri;
						// Example: with the default folder and the URI "song.mp3", the asset
						// opened is "Radio76295/radio_playlist_34/song.mp3". An empty or null
						// folder uses the URI alone.
						String base = playlist != null ? playlist.folder : "Radio76295/radio_playlist_34";
						if (base != null && !"".equals(base))
							assetName = base + "/" + assetName;

						AssetFileDescriptor afd =
							getAssets().openFd(assetName);

						task.execute(new AssetFileDescriptor[] { afd });
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;

						if (handler != null)
						{
							handler.post(new Runnable()
							{
								public void run()
								{
									removeDialog(3);
								}
							});

						}
					}
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	/**
	 * Request codes 1 to 3 come from setAudioAsSound and map to ringtone types 1, 2 and 4; a
	 * denial does nothing. The pending fields are cleared afterwards on every path, including the
	 * default case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, 1);
				}

				break;

			case 2:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, 2);
				}

				break;

			case 3:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSetRingtone(pendingTrackIndex, 4);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists the manager's last status is checked again: EXPANDED repeats
		// the expansion, and SAVED reloads with a 24-hour max age. Any other status leaves the
		// playlist as it is.
		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus status = Radio76295_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 86400000L;
				loadPlaylist(maxAge);
			}

		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// the mark.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// last stored value is saved.
		if (pendingItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);

		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}

		}


		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", 
			trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
			this.progressWhenReady);

		savedInstanceState.putBoolean("NeedRefreshAction",
			this.refreshNeeded);

		savedInstanceState.putBoolean("PlaylistIsExpandable",
			this.playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is re-read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding uses the service's START action with player type 3, and bindRequested blocks a
		// second bind until this one is undone in onStop.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null)
		{
			// The receivers are registered with LocalBroadcastManager, so only broadcasts sent
			// inside this process reach them.
			IntentFilter intentFilter = new IntentFilter(
				"com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (this.setRingtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");

			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (this.playlistManagerReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter(
				"com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.broadcast.PLAYLIST_LOADED");

			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}


		// Covers the case where the service connection survived and no STATE_CHANGED broadcast
		// will arrive.
		updatePlaybackUi();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved on stop unless the manager is already saving or expanding it,
		// which avoids overlapping writes.
		if (this.playlistExpandable)
		{
			boolean isRequeryPending = Radio76295_PlaylistManager.isSavingOrExpanding(this);
			if (!isRequeryPending)
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds and resets both flags, so the next onStart binds again.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}


		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Removes progressUpdater from both views it may be posted on, then drops the cached views
		// so they are looked up again after restart.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);
		if (seekBar != null)
			seekBar.removeCallbacks(progressUpdater);

		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// An opaque white background means no swatch colour, and the controls keep their
		// background. The text colour is passed on as-is, so white again selects the theme colour.
		if (backgroundColor != 0xffffffff)
		{
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout)
				findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);

		}

		applyControlColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		// Supplies the layout, which must contain the recycler, the music_controls stub, the track
		// title and time views, and the ad container.
		setContentView(R.layout.audio_main);
	}
}
