/*
 * Shows a radio playlist as a scrolling track list with play, pause and stop controls, and drives
 * playback through a bound AudioService. The playlist is built straight from resource arrays, or
 * it comes from the playlist manager service, which loads or expands it and reports back by local
 * broadcast. PlaylistManagerReceiver takes that playlist and merges it with the service's current
 * track and state. AudioServiceReceiver and a one-second progress runnable keep the title, time
 * and buttons in step with the service. onStart binds the service and registers the three
 * receivers, and onStop saves the playlist, unbinds and unregisters them. Context menu actions
 * cover ringtone setting behind permission checks, track info dialogs filled by background tasks,
 * and cache downloads.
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
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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
 * Activity for one radio station list; it is its own click listener for the player buttons and its
 * own listener for the list adapter's row clicks and row context menus.
 */
public class Radio76310 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	//region Member Variables
	private static boolean firstRun = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" theme.
	 */
	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and cleared again in each onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Taken from the binder in audioConnection and cleared in onDestroy, so it is null before the
	 * first bind completes; nearly every method checks it before use.
	 */
	private AudioService audioService;
	/**
	 * Each receiver field is non-null only between registration in onStart and unregistration in
	 * onStop; the null checks in onStart stop a second registration of the same receiver.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * The list the track list shows; replaced whenever the playlist manager broadcasts a loaded or
	 * expanded list, and at times swapped for the service's own instance so both share one index
	 * and state.
	 */
	private Playlist playlist;
	/**
	 * Remembers that the refresh action view should be expanded once the options menu exists; it
	 * survives rotation through the saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists, whose content the
	 * playlist manager builds.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;

	private CacheTask cacheTask;
	/**
	 * Connection to the cache service; once bound it selects the cache data file first and then
	 * requests the list's saved cache state, so the request goes to the chosen file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.switchToFile("audio_cache.dat");
			cacheService.requestLoad("Radio76310_cache.dat");
		}
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheTask = null;
		}
	};
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private View trackInfoView;
	/**
	 * Item whose track info is being fetched; non-null while the progress dialog (id 3) is up, and
	 * saved so that a rebuilt activity starts the fetch again.
	 */
	AudioItem trackInfoItem;
	boolean showingTrackInfo;
	/**
	 * Content of the track info dialog (id 2), filled by the info callbacks and saved and restored
	 * across configuration changes.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
			trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	TrackInfoTask infoTask;
	/**
	 * Stream URI held here is skipped by isNewBadHtml, so no stream info fetch is started for it;
	 * volatile since it may be read off the main thread.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	/**
	 * Last text passed to setTrackTitle, saved so the title shows again after a restore and
	 * compared with the no-track text when playback stops.
	 */
	private String statusText;
	/**
	 * Asks for the first track to play once both the playlist and the service are ready; onCreate
	 * clears it and the play paths consume it.
	 */
	private boolean autoPlayPending;

	//region Theme Variables
	int themeColor = -1;
	//endregion Theme Variables

	//region Request Variables
	private int requestCode = -1;
	/**
	 * Together with requestCode this holds the ringtone type (1, 2 or 3) and row position of a
	 * request waiting on a permission; -1 in both means none.
	 */
	private int pendingIndex = -1;
	//endregion Request Variables

	//region Player Control Variables
	private PlayerType playerType = PlayerType.STREAM;

	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast toast = null;

	/**
	 * Tint for the play, pause and stop icons and the title and time text until applyToolbarTheme
	 * resolves a theme color.
	 */
	private int controlColor = 0xdfffffff; // Color.WHITE 87% opaque
	private int controlAccentColor = 0xdfffffff; // Color.WHITE 87% opaque
	private int controlsColor;

	/**
	 * Feature switches; the ringtone, notification and alarm ones start false and gate both the
	 * context menu entries and their handling in onContextItemSelected.
	 */
	private boolean audioBound = false, audioBindPending = false,
			ringtoneEnabled = false, notificationEnabled = false,
			alarmEnabled = false, shareInMenuEnabled = true,
			shareAsActionEnabled = true;
	/**
	 * Visibility the blinker gives the time view on its next tick; it flips each time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread; info callbacks post their dialog work through
	 * it.
	 */
	private final Handler handler = new Handler();
	//endregion Player Control Variables

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no request, and it
	 * is reset to -1 once used so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	//endregion Member Variables

	private boolean playlistIsPlaying() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Refreshes time text and play/pause state from the service, only while it plays this
	 * playlist; the title is set only while trackTitleView is not yet cached, for example right
	 * after playTrack clears it.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && playlistIsPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				// A position of -1 from the service is shown as "0:00".
				int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing pending callbacks first keeps at most one progress updater queued,
					// so repeated calls do not speed up the ticks.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Takes over the current track and state of the playlist that the audio service is playing
	private void mergePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.prepare();
				// When the service already holds this very object there is nothing to repair;
				// otherwise a different list must share its identity, or the service keeps its own
				// playlist and this method returns.
				if (!audioPlaylist.equals((Object) playlist)) {
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = audioPlaylist.getCurrentIndex();
					// When the service's recorded index no longer points at its current item, the
					// item is searched in the new list, first by item and then by URI; for
					// example, a track at index 5 that moved to index 2 after expansion is found
					// at 2.
					if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one out of range, leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's playback state into the new list before the service is
				// handed the new list.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			// 3 is the player type this activity sets every time it hands a playlist to the
			// service.
			audioService.playerType = 3;
		}
	}

	/**
	 * Reacts to the playlist manager's results: adopts loaded or expanded lists, asks for
	 * expansion when nothing could be loaded, and closes the refresh action view when expansion
	 * ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.qualato.Heavy.Metal.Radio.Radio76310.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before the playlist field is replaced, because it compares the
				// service's list with the old playlist; it is true when the service has no list or
				// is already on this one.
				boolean autoPlay = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				// The loaded list arrives without this screen's modes, so the current repeat mode
				// (OFF by default) and shuffle mode carry over to it.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio76310_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					updateTrackList();
					// A freshly loaded list is saved again here; the expanded branch skips this
					// because the expand request already asks the manager to save after expanding.
					savePlaylist();

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A paused track on this list starts the time text blinking, as when the
					// service first connects.
					if (audioService != null && playlistIsPlaying() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76310.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean autoPlay = audioService != null &&
						(audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio76310_PlaylistManager.getLoadedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					updateTrackList();

					if (autoPlay) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76310.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No action needed
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76310.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name; only ERROR_EXPANDING has an effect.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Registered in onStart for the ringtone service's result actions; both are accepted and
	 * neither changes the screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// No action needed
			} else if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action)) {
				// No action needed
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Mirrors the audio service's broadcasts in the controls; it ignores all of them while the
	 * service plays another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!playlistIsPlaying()) {
				return;
			}
			if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
				intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name, so the service must always
				// send the STATE extra.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Stopped:
						// Automatically reset controls when audio has stopped
						if (seekBar == null) {
							// The seek bar is looked up again here because onStop clears the
							// cached reference.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is cleared on stop unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						// Leaving the paused state stops the blinker and leaves the time text
						// visible, whatever state the blinker left it in.
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// Rows are redrawn on every state change so the list's per-track state follows the
				// service; recyclerView is set in onCreate before any receiver is registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string; when playback is stopped a non-empty
				// text is blanked unless the title already shows the no-track string.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
				// No action needed
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
				if (errorText != null) {
					// An error message from the service replaces the title; a broadcast without
					// one changes nothing.
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Connection to the audio service; on connect it syncs the controls, shares the playlist with
	 * the service and runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			audioBound = true;
			updatePlaybackUi();
			if (audioService != null && playlistIsPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service with no list, or an empty one, is given this playlist without starting
				// playback.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(audioPlaylist)) {
					// A service already on a list with the same identity wins: its instance is
					// adopted here and in the adapter, so index and state are shared rather than
					// copied.
					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				// Play the track requested by the launching intent, or the first one when requested
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};

	//region Blinker
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	//endregion Blinker

	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 shows "0:00" while the seek bar is set to -1 as well.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio76310_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Parent activity class names come from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Preferences shared under one audio activity name; they store the PLAYLIST_MODE and
	 * REPEAT_MODE names written by setShuffleMode and setRepeatMode.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The playlist reaches the manager through its static loaded-playlist slot rather than the
	 * intent, so it must be set before the service is started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76310.PlaylistManager.action.SAVE", null, this,
				Radio76310_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76310_playlist.json");
		Radio76310_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The manager is given the playlist file name and a maximum age in milliseconds; callers pass
	 * 86400000, one day (24 × 60 × 60 × 1000), or 0.
	 */
	private void loadPlaylist(long maxPlaylistAgeMillis) {
		Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76310.PlaylistManager.action.LOAD", null, this,
				Radio76310_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76310_playlist.json");
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
		startService(intent);
	}

	/**
	 * Asks the manager to rebuild the list from the track resource arrays. It first places an
	 * empty builder playlist in the static slot carrying the folder, modes and this class name as
	 * id, since the intent carries only resource ids and file name.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76310.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio76310_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio76310/radio_playlist_6";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio76310_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76310_track_files);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76310_track_titles);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76310_track_descriptions);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76310_track_types);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76310_playlist.json");
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Expands the refresh action view now, or marks it to be expanded once the options menu
		// exists.
		showRefreshAction();
	}

	/**
	 * Shuffle mode comes from the playlist when there is one, else from the service, else
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio76310_activity_title);
		// Inflates the radio controls layout into the stub; with NO_ID as the inflated id the
		// inflated view keeps the id from its own layout.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		// The control buttons are looked up once and wired to onClick; a layout without a given
		// button skips it.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setHasFixedSize tells the list its size does not change with adapter content, which it
		// relies on when whole data sets are refreshed.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 marks an unset station index, filled with the default index from StationNames.
		if (themeColor == -1) {
			themeColor = StationNames.getDefaultIndex(this);
		}
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			// A restored track info dialog, or a track info fetch still in progress, counts as
			// pending info; that later chooses a maximum age of 0 when loading the playlist.
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent launchIntent = getIntent();
		// Only a fresh launch reads auto-play, so a rotation does not start the requested track
		// again.
		if (launchIntent != null && savedInstanceState == null) {
			autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
			launchIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// When the manager is idle, an expandable list is loaded from its saved file; otherwise
		// the list is built straight from resources and shown at once.
		if (!Radio76310_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio76310_track_types,
					R.array.Radio76310_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Maximum age is one day (86400000 ms) on a normal start and 0 while track info is
				// showing or pending.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio76310/radio_playlist_6";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio76310_track_files,
						R.array.Radio76310_track_titles,
						R.array.Radio76310_track_descriptions,
						R.array.Radio76310_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				updateTrackList();
			}
		} else {
			// The manager is busy and will broadcast its result; the expandable flags are worked
			// out again only on a fresh create, since a restore already brought them back.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio76310_track_types,
						R.array.Radio76310_track_files);
			}
			// A running expansion brings back the refresh action view, so it stays expanded across
			// rotation.
			if (Radio76310_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// Hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 makes applyToolbarTheme take the control color from the toolbar theme attribute.
		applyToolbarTheme(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * On return to the screen, an expandable list is refreshed from the manager's last status:
	 * EXPANDED expands again and SAVED reloads with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio76310_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// audioBindPending stops a second bind while the first connection has not yet arrived.
		if (!audioBound && !audioBindPending) {
			audioBindPending = true;
			Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
			// BIND_AUTO_CREATE creates the service if needed; the intent's player type extra
			// matches the value this screen uses.
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			// All receivers use LocalBroadcastManager, so they receive only broadcasts sent inside
			// this app process.
			IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76310.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76310.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76310.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76310.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76310.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// Brings the controls up to date after the screen returns; a missing service leaves them
		// as they are.
		updatePlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The expandable list is saved before leaving unless the manager is already saving or
		// expanding it.
		if (playlistExpandable && !Radio76310_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Only a completed bind is undone; both flags are reset so onStart binds again.
		if (audioBound) {
			unbindService(audioConnection);
			audioBound = false;
			audioBindPending = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// The cached title and seek bar references are dropped so they are looked up again after
		// restart.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	public void onDestroy() {
		// A running track info task is cancelled and its item dropped when the activity goes away.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Builds the share text for an item: the title followed by artist, album and year in brackets,
	 * then the URI for remote items. For example, title "Song", artist "A", no album, year "1990"
	 * gives "Song (A, 1990)"; with no title only the URI is used. The result is always formatted
	 * through the listening_to string.
	 */
	private String getNowPlayingText(AudioItem audioItem) {
		String result = "";
		if (audioItem != null) {
			String title, artist, album, year, url;
			title = audioItem.title;
			artist = audioItem.artist;
			album = audioItem.album;
			year = audioItem.year;
			url = audioItem.uri;
			boolean hasTitle = title != null && title.length() > 0,
					hasArtist = artist != null && artist.length() > 0,
					hasAlbum = album != null && album.length() > 0,
					hasYear = year != null && year.length() > 0;
			if (hasTitle) {
				result = title;
				if (hasArtist || hasAlbum || hasYear) {
					result += " (";
					if (hasArtist) {
						result += artist;
						if (hasAlbum) {
							result += ", " + album;
						}
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasAlbum) {
						result += album;
						if (hasYear) {
							result += ", " + year;
						}
					} else if (hasYear) {
						result += year;
					}
					result += ")";
				}
				if (audioItem.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += audioItem.uri;
				}
			} else if (url != null && url.length() > 0) {
				result = url;
			}
		}
		return getString(R.string.listening_to, result);
	}

	/**
	 * Records the request, then either explains and asks for storage permission, asks directly,
	 * or, once granted, sets the sound at once; types 1, 2 and 3 map to ringtone, notification and
	 * alarm.
	 */
	private void setAudioWithPermission(int type, int position) {
		requestCode = type;
		pendingIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener confirmFileSavePermissionOnClickListener =
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio76310.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
												requestCode
										);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// The same listener serves both dialog buttons, so
										// anything other than OK forgets the request.
										requestCode = -1;
										pendingIndex = -1;
										break;
								}
							}
						};
				DialogInterface.OnCancelListener confirmFileSavePermissionOnCancelListener =
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Reset request information
								requestCode = -1;
								pendingIndex = -1;
							}
						};
				showConfirmDialog(message,
						confirmFileSavePermissionOnClickListener,
						confirmFileSavePermissionOnCancelListener);
				return;
			}
			// The type doubles as the permission request code, which lets
			// onRequestPermissionsResult map the answer back to a ringtone kind.
			ActivityCompat.requestPermissions(this,
					new String[] {
							Manifest.permission.WRITE_EXTERNAL_STORAGE
					},
					type
			);
		} else {
			switch (type) {
				case 1:
					setAudioAs(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAudioAs(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAudioAs(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The request is finished, so the pending pair is cleared.
			requestCode = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Keeps the pending request and offers to open the system screen for this package's write
	 * settings; the answer returns to onActivityResult with request code 50.
	 */
	private void requestWriteSettings(int requestCode, int pendingIndex) {
		this.requestCode = requestCode;
		this.pendingIndex = pendingIndex;
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener confirmWriteSettingsPermissionOnClickListener =
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio76310.this.requestCode = -1;
								Radio76310.this.pendingIndex = -1;
								break;
						}
					}
				};
		DialogInterface.OnCancelListener confirmWriteSettingsPermissionOnCancelListener =
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Radio76310.this.requestCode = -1;
						Radio76310.this.pendingIndex = -1;
					}
				};
		showConfirmDialog(message,
				confirmWriteSettingsPermissionOnClickListener,
				confirmWriteSettingsPermissionOnCancelListener);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener) {
		// One listener handles both buttons and tells them apart by the button code; back-press or
		// touching outside goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent i) {
		// Returning from the write settings screen retries the stored request when permission is
		// now granted, which leads on to the storage permission check.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.requestCode != -1 && pendingIndex != -1) {
					setAudioWithPermission(this.requestCode, pendingIndex);
				}
			} else {
				// The user has made a choice, forget the request
				this.requestCode = -1;
				pendingIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, i);
	}

	/**
	 * Before API 23 writing system settings needs no runtime grant, so this is true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				Settings.System.canWrite(this);
	}

	/**
	 * Sets the mode on both this playlist and the service's, which may be the same object, and
	 * stores it; commit writes synchronously. Menu items pass null text and so show no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Repeat mode goes to the service through its setter and to this playlist directly, then into
	 * preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * A single Toast is reused, so rapid taps replace its text instead of queueing several toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Selects the track, hands this playlist to the service and starts playback with the track
	 * index. It needs both an adapter item at that index and a bound service.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes the next updatePlaybackUi set the new track's
			// title.
			trackTitleView = null;
			if (!audioBound) {
				audioBindPending = true;
				// When the service is not bound yet, the same play intent binds it, and the
				// connection callback updates the controls.
				bindService(intent, audioConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and a phone radio when the type is ringtone. Each failure shows its own toast; on success
	 * the item, its folder and the type go to SetRingtoneService.
	 */
	private void setAudioAs(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(
								R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having telephony; only a phone type of NONE
		// returns false.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getSoundTypeName(int type) {
		int soundTypeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: soundTypeName = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: soundTypeName = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: soundTypeName = R.string.alarm_sound; break;
			// Only the three RingtoneManager types are accepted; any other value throws.
			default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
		return getString(soundTypeName);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play uses the playlist's current index, or 0 without a playlist, and sends the play
			// action to the service.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int trackIndex = 0;
					if (playlist != null){
						trackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this list, previous and next go through the service;
				// otherwise only the list's own current index moves and the rows are redrawn.
				if (playlistIsPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (playlistIsPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
				// to SEQUENTIAL.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
				// for each step.
				switch (repeatMode) {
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
	}

	@Override
	public final void onTrackClick(int id) {
		// Negative ids mean no track was hit and are ignored.
		if (id < 0) {
			return;
		}
		playTrack(id);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private static String getEventName() {
		String eventName = "Radio";
		return eventName.toLowerCase() + "_event";
	}

	/**
	 * Menu entries carry an action as their group id and the row position as their item id;
	 * onContextItemSelected dispatches on the group. Track info (group 6) appears only for a row
	 * with an item.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareInMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Receives track info results for one item and shows the info dialog on the main thread
	 * through the activity's handler.
	 */
	public class TrackInfoListener implements TrackInfoCallback, StreamInfoTask.Listener {
		Radio76310 radio;
		AudioItem item;

		TrackInfoListener(Radio76310 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void onStreamInfo(final StreamInfo info) {
			showTrackInfo(item, info);
		}

		@Override
		public void onTrackInfo(final TrackInfo info) {
			// The task and pending item are cleared before posting, so a state save after this
			// point no longer asks for a new fetch.
			infoTask = null;
			radio.trackInfoItem = null;
			if (handler != null) {
				// A null info (the file could not be read) still opens the track info dialog, with
				// the item's title and no tags, rather than leaving the user with nothing.
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The progress dialog is removed before the info dialog is shown.
						removeDialog(3);
						trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
						trackInfoArtist = info != null ? info.artist : "";
						trackInfoAlbum = info != null ? info.album : "";
						trackInfoYear = info != null ? info.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);
					}
				});
			}
		}

		/**
		 * On cancellation the task and pending item are cleared and the progress dialog is removed
		 * without showing any info.
		 */
		public void onTrackInfoCancelled() {
			infoTask = null;
			radio.trackInfoItem = null;
			radio.removeDialog(3);
		}
	}

	/**
	 * Posted when the progress dialog is prepared with no item to fetch, so it closes at once.
	 */
	static final class ClearInfoRunnable implements Runnable {

		private Radio76310 radio;

		ClearInfoRunnable(Radio76310 radio) {
			this.radio = radio;
		}

		@Override
		public void run() {
			radio.removeDialog(3);
		}
	}

	/**
	 * Used when an asset cannot be opened: the progress dialog is closed and the info dialog shows
	 * the item's title and description with no stream section.
	 */
	static class AssetErrorHandler implements Runnable {

		private Radio76310 radio;
		private AudioItem item;

		AssetErrorHandler(Radio76310 radio, AudioItem item) {
			this.radio = radio;
			this.item = item;
		}

		@Override
		public void run() {
			radio.removeDialog(3);
			radio.showTrackInfo(item, StreamInfo.empty());
		}
	}

	/**
	 * Fills the dialog fields from stream info on the main thread; artist, album and year are
	 * always blank for streams.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		this.infoTask = null;
		this.trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast;
					// StreamInfo.empty() is compared by identity and means no stream data. Both it
					// and null show just the item title with an empty stream section.
					if (info != null && info != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// With a song title, item title "Station" and song "Tune" give "Station",
						// two line separators, then "Tune"; without one only the item title is
						// shown.
						trackInfoTitle = info.getSongTitle().length() > 0
								? item.title + lineSeparator + lineSeparator + info.getSongTitle()
								: item.title;
						shoutcast = new StringBuilder()
								.append(getString((info.status != 0)
										? R.string.metadata_status_online
										: R.string.metadata_status_offline))
								.append(lineSeparator)
								.append(getString(R.string.metadata_current_listeners,
										info.currentListeners, info.uniqueListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_peak_listeners,
										info.peakListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_max_listeners,
										info.maxListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_bitrate, info.bitrate))
								.toString();
					} else {
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		// -1 means the entry carries no row position, so the base class handles it.
		if (id != -1) {
			int groupId = item.getGroupId();
			Intent intent;
			switch (groupId) {
				case 1:
					// Sound setting needs write settings permission first, then storage
					// permission; each step stores the type and position for later.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setAudioWithPermission(1, id);
						} else {
							requestWriteSettings(1, id);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setAudioWithPermission(2, id);
						} else {
							requestWriteSettings(2, id);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setAudioWithPermission(3, id);
						} else {
							requestWriteSettings(3, id);
						}
					}
					break;
				case 6:
					// Track info
					if (this.playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							this.trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 4:
					if (shareInMenuEnabled) {
						intent = null;
						if (this.playlist != null) {
							AudioItem shareItem = playlist.getItem(id);
							if (shareItem != null) {
								String nowPlaying = getNowPlayingText(shareItem);
								// Falls back to the station name when the item yields empty text.
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to,
											StationNames.getName(this, this.themeColor));
								}
								String text = nowPlaying;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Download-then-play builds a pending play intent carrying track index, playlist
				// id and manager prefix, plus a pending load intent for the playlist file, so the
				// service can reload the list after the download. Each PendingIntent gets its own
				// RequestCodes.next() value so the two do not match and reuse each other.
				case 11:
					// Download, then play
					if (playlist != null) {
						AudioItem playItem = playlist.getItem(id);
						if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							Playlist autoplayPlaylist = playlist;
							String title = playItem.title;
							final Intent autoplayIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY",
									null,
									this,
									AudioService.class);
							autoplayIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", id);
							autoplayIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
							if (autoplayPlaylist != null) {
								autoplayIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", autoplayPlaylist.id);
							}
							autoplayIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
									Radio76310_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								autoplayIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
							}
							Intent intentSave = Radio76310_PlaylistManager.createLoadIntent(this, "Radio76310_playlist.json");
							PendingIntent pendingSave = PendingIntent.getService(this, RequestCodes.next(), intentSave, 0);
							autoplayIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT", pendingSave);
							PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, autoplayIntent, 0);
							if (pendingPlay == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							} else {
								// A bound cache service downloads directly with the pending play
								// intent; otherwise the same request goes to AudioCacheService
								// through an intent.
								if (cacheService != null) {
									cacheService.download(playItem.uri, false, true, pendingPlay);
								} else {
									intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
											null,
											getApplicationContext(),
											AudioCacheService.class);
									intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", playItem.uri);
									intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
									intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", pendingPlay);
									startService(intent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					break;
				case 12:
					// Download
					if (playlist != null) {
						AudioItem downloadItem = playlist.getItem(id);
						// Only downloadable, non-live items are downloaded, through the bound
						// cache service or an intent to start it.
						if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
							if (cacheService == null) {
								intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", downloadItem.uri);
								intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
								startService(intent);
							} else {
								cacheService.startDownload(downloadItem.uri);
							}
						}
					}
					break;
				case 13:
					// Cancel download
					if (playlist != null && cacheService != null) {
						AudioItem cancelItem = playlist.getItem(id);
						if (cancelItem != null) {
							cacheService.cancelDownload(cancelItem.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					// Stop
					if (audioService != null && playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18:
					// Clear
					if (audioService != null && playlist != null) {
						boolean needNotify = false;
						// Clearing the playing track stops playback first; in both cases a bound
						// cache service marks the item's cached size as 0 and the rows are
						// redrawn.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getUri(id), 0);
							}
							needNotify = true;
						} else if (cacheService != null) {
							cacheService.setItemSize(playlist.getUri(id), 0);
							needNotify = true;
						}
						if (needNotify) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete
					if (playlist != null) {
						AudioItem deleteItem = playlist.getItem(id);
						if (deleteItem != null) {
							// Deletion goes to the bound cache service, or to AudioCacheService by
							// intent when it is not bound.
							if (cacheService == null) {
								intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", deleteItem.uri);
								startService(intent);
							} else {
								cacheService.deleteItem(deleteItem.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private void setTrackTitle(String text) {
		// The text is recorded even when the view is missing, so it can be restored later.
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only while the service plays this playlist; play and pause are shown one at
		// a time.
		playing = playing && playlistIsPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * -1 resolves the control color from the toolbar theme attribute; without that attribute the
	 * previous color is kept. The accent is the theme's secondary color, defaulting to the control
	 * color, and the icons and texts are then tinted with the control color.
	 */
	private void applyToolbarTheme(int primaryColor) {
		if (primaryColor == -1) {
			int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, attr));
				controlColor = primaryColor;
			}
		} else {
			controlColor = primaryColor;
		}
		controlAccentColor = controlColor;
		int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (attr != 0) {
			controlAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, attr), controlColor);
		}
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(controlColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(controlColor);
		}
		ImageView stopImage = (ImageView) findViewById(R.id.stop);
		if (stopImage != null) {
			stopImage.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int shuffleTint, int primaryColor) {
		// -1 leaves the controls background unchanged; any other tint becomes the background of
		// the controls bar.
		if (shuffleTint != -1) {
			controlsColor = shuffleTint;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(controlsColor);
			}
		}
		applyToolbarTheme(primaryColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position is stored on every pause so updateTrackList can scroll back to it.
		saveScrollPosition();
		retainingInstance = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll offset is read from the info dialog only while it is showing; otherwise the last
		// stored value is not written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
				if (trackInfoScroll != null) {
					trackInfoScrollY = trackInfoScroll.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Creates the adapter once with this activity as its listeners, or gives the existing adapter
	 * the new playlist, then restores the scroll position and handles pending auto-play.
	 */
	private void updateTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio76310);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
				// Auto-play starts only when the service is stopped, or paused on another
				// playlist; for example, if it is paused on this same list the request is dropped.
				// Either way the request is used up.
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playlistMatches)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	private void restoreScrollPosition() {
		// getPreferences is private to this activity; a missing "listIndex" scrolls to row 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
	}

	// Save the current list position and playback state
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, so 0 is stored.
			if (position == -1) {
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// Playback state name and current index are stored alongside the scroll
						// position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		// Managed dialogs: id 2 is track info and id 3 is the fetch progress; each is created once
		// and filled in onPrepareDialog on every show.
		switch (id) {
			case 2:
				// Track info
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				// Getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog stops the running fetch and clears its
						// item so it is not fetched again.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section (artist, album, year, stream, description) is shown only when its
				// text is non-empty; otherwise its heading, line and text are hidden.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText((trackInfoTitle != null  && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the dialog has been laid
								// out; it is done only when there is a description.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Preparing the progress dialog starts the fetch: stream info for live streams,
				// asset tags for packaged files, URL tags otherwise.
				AudioItem infoItem = trackInfoItem;
				if (infoItem != null) {
					if (infoItem.type.isLiveStream()) {
						// A live stream whose URI equals lastBadHtml gets no fetch and shows an
						// empty stream section at once.
						if (isNewBadHtml(infoItem.uri)) {
							trackInfoItem = infoItem;
							TrackInfoListener listener = new TrackInfoListener(this, infoItem);
							StreamInfoTask remoteTask = new StreamInfoTask(listener);
							infoTask = remoteTask;
							remoteTask.execute(new String[] { infoItem.uri });
						} else {
							showTrackInfo(infoItem, StreamInfo.empty());
						}
					} else {
						trackInfoItem = infoItem;
						TrackInfoCallback listener = new TrackInfoListener(this, infoItem);
						if (infoItem.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(listener);
							infoTask = assetTask;
							try {
								String filename = infoItem.uri;
								// Assets are opened under the playlist folder; folder
								// "Radio76310/radio_playlist_6" and file "a.mp3" give
								// "Radio76310/radio_playlist_6/a.mp3", and an empty folder uses
								// the file name alone.
								String packageFolder = playlist != null ? playlist.folder : "Radio76310/radio_playlist_6";
								String fullPath;
								if (packageFolder == null || "".equals(packageFolder)) {
									fullPath = filename;
								} else {
									fullPath = packageFolder + "/" + filename;
								}
								AssetFileDescriptor afd = getAssets().openFd(fullPath);
								assetTask.execute(new AssetFileDescriptor[] { afd });
							} catch (IOException e) {
								// A failed open clears the fetch state and posts the error
								// handler, so the user still gets a dialog.
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new AssetErrorHandler(this, infoItem));
								}
							}
						} else {
							UrlInfoTask urlTask = new UrlInfoTask(listener);
							infoTask = urlTask;
							urlTask.execute(new String[] { infoItem.uri });
						}
					}
				} else {
					if (handler != null) {
						// No item means nothing to fetch, so the progress dialog is closed.
						handler.post(new ClearInfoRunnable(this));
					}
				}
				break;
		}
	}

	private boolean isNewBadHtml(String html) {
		// False for null; otherwise true unless the URI matches lastBadHtml.
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is shown as an action button with its own icon when enabled, and removed from the
		// menu otherwise.
		if (shareAsActionEnabled) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable lists, and an earlier expand request is
		// carried out now that the item exists.
		if (needRefreshAction) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets the flag that
	 * onCreateOptionsMenu reads.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		// The flag is cleared even without a menu, so no later menu creation expands the view.
		startProgressWhenReady = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean processed = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				processed = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
				break;
			case R.id.refresh:
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			// The shuffle items leave processed false, so super.onOptionsItemSelected still runs
			// for them.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat items act only when a playlist exists.
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					processed = true;
				}
				break;
			case R.id.share:
				String nowPlaying = "";
				// Share text comes from the service's now-playing text, skipped when it is the
				// no-track text, plus the URI for a remote item; without a service track it is
				// built from the playlist's current item, and as a last resort it names the
				// station.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 &&
							!nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null) {
						if (item1.isRemote()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += item1.uri;
						}
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlaying = getNowPlayingText(playlist.getCurrentItem());
					}
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, StationNames.getName(this, themeColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				processed = true;
				break;
			default:
				break;
		}
		return processed || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = super.onPrepareOptionsMenu(menu);
		return result;
	}

	/**
	 * True only with a bound cache service, a non-empty name and a file present at the cache
	 * service's path for it.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Background pass that brings cache entries into line with wifi and playback state; radio is
	 * not set by a constructor, so it must be assigned before execute. Each loop checks
	 * isCancelled between items.
	 */
	final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
		Radio76310 radio;

		@Override
		protected Boolean doInBackground(Object[] objects) {
			boolean nextCall = false;
			if (radio.playlist != null && radio.cacheService != null) {
				boolean wifi = NetworkState.isWifi();
				boolean enabled = NetworkState.isDownloadAllowed();
				if (radio.audioService != null) {
					boolean playlistIsPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When another list is playing, an empty item stands in as the current item,
					// so no row here matches it.
					AudioItem currentItem = (playlistIsPlaying)
							? radio.audioService.getCurrentItem()
							: AudioItem.empty();
					int audioListSize = radio.playlist.size();
					for (int i = 0; i < audioListSize && !isCancelled(); i++) {
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							final String key = audioItem.uri;
							boolean isCurrentItem = AudioItem.areSame(audioItem, currentItem);

							if (radio.cacheService.hasItem(key)) {
								CacheItem cacheItem = radio.cacheService.getItem(key);
								if (cacheItem.pinned) {
									// A pinned entry is unpinned unless wifi is on and its file
									// exists.
									if (!(wifi && radio.cachedFileExists(cacheItem.fileName))) {
										radio.cacheService.setItemPinned(key, false);
										nextCall = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// An unpinned downloaded entry is pinned when on wifi with
										// its file present; otherwise its state goes back to NONE.
										if (wifi && radio.cachedFileExists(cacheItem.fileName)) {
											radio.cacheService.setItemPinned(key, true);
										} else {
											// Resync anytime wifi status changes
											radio.cacheService.setItemState(key, CacheItem.CacheState.NONE);
										}
										nextCall = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued entries start downloading only when downloads are allowed
								// and the item is downloadable and not live.
								if (enabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										radio.cacheService.startDownload(audioItem.uri);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									// PLAYING or STREAMING marks left on items that are not the
									// current playing track become STOPPED.
									if (!playlistIsPlaying || !isCurrentItem) {
										radio.cacheService.setItemState(key, CacheItem.CacheState.STOPPED);
										nextCall = true;
									}
								}
							}

							// The current track gets its live state: STREAMING or PLAYING while
							// playing, PAUSED while paused, and no change otherwise.
							if (playlistIsPlaying && isCurrentItem) {
								CacheItem.CacheState cacheState = null;
								if (radio.audioService.isPlaying()) {
									cacheState = radio.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								} else if (radio.audioService.isPaused()) {
									cacheState = CacheItem.CacheState.PAUSED;
								}
								if (cacheState != null) {
									radio.cacheService.setItemState(key, cacheState);
									nextCall = true;
								}
							}
						}
					}
				} else {
					// Without a service only the pin and download reconciliation runs.
					int audioListSize = radio.playlist.size();
					for (int i = 0; i < audioListSize && !isCancelled(); i++) {
						AudioItem audioItem = radio.playlist.getItem(i);
						if (audioItem != null) {
							final String key = audioItem.uri;
							if (radio.cacheService.hasItem(key)) {
								CacheItem cacheItem = radio.cacheService.getItem(key);
								if (cacheItem.pinned) {
									if (!(wifi && radio.cachedFileExists(cacheItem.fileName))) {
										radio.cacheService.setItemPinned(key, false);
										nextCall = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (wifi && radio.cachedFileExists(cacheItem.fileName)) {
											radio.cacheService.setItemPinned(key, true);
										} else {
											// Resync anytime wifi status changes
											radio.cacheService.setItemState(key, CacheItem.CacheState.NONE);
										}
										nextCall = true;
									}
								}
							}
						}
					}
				}
			}
			// True when any entry changed, which tells onPostExecute to redraw the rows.
			return nextCall;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean nextCall) {
			// Rows are redrawn only for a pass that was not cancelled and changed something.
			if (!this.isCancelled() && nextCall && radio.recyclerView != null) {
				RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The request code is the ringtone type given in setAudioWithPermission, and the stored
		// pending index picks the track.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAudioAs(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// The pending request is forgotten after any answer, granted or not.
		this.requestCode = -1;
		pendingIndex = -1;
	}
}
