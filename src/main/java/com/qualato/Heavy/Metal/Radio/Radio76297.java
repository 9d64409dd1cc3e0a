/*
 * Drives a radio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView and
 * hands it to a bound AudioService to play. onStart binds the service and registers local
 * receivers for audio-service, ringtone and playlist-manager broadcasts, and onStop unbinds and
 * unregisters them, so broadcast-driven UI updates arrive only between those two calls. The
 * playlist lives in this activity and is given to the service, with playerType 3, whenever
 * playback starts or a reloaded playlist matches what the service holds. isPlayingCurrentPlaylist
 * gates most UI updates, so nothing changes here while the service plays a different playlist.
 * Context-menu actions set a track as ringtone, notification or alarm through a
 * settings-then-storage permission chain, share text, fetch track info into a dialog, or drive
 * downloads through AudioCacheService.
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
import android.support.v7.app.AlertDialog;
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
 * Also serves as the click listener for the transport buttons, and as the adapter's track click
 * and context-menu listener, because refreshPlaylistView passes this activity to the
 * PlaylistAdapter.
 */
public class Radio76297 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean isFirstRun = true;
	/**
	 * Shared by all instances; isParentReachable passes it this activity and the "material" key.
	 */
	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

	/**
	 * Used by onStart and playTrack to bind AudioService. On connect it stores the service,
	 * refreshes the UI, reconciles the service's playlist with this screen's, and then runs any
	 * pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder must be a ServiceBinder whose serviceRef yields the AudioService; any
			// other binder type fails this cast.
			Radio76297.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			Radio76297.this.serviceBound = true;
			// This refresh runs before the reconciliation below, so it reflects the service's
			// playlist as it stood at connect time.
			Radio76297.this.refreshPlaybackUi();

			// The blinker toggles the time view. A paused service starts the blinking; the
			// broadcasts of the other states stop it and show the view.
			if (Radio76297.this.audioService != null && (isPlayingCurrentPlaylist())) {
				if (Radio76297.this.audioService.getState() == AudioService.PlaybackState.Paused) {
					if (Radio76297.this.blinker != null) {
						Radio76297.this.blinker.start();
					}
				}
			}

			// There are three cases. If the service has no tracks, it takes this playlist with
			// auto-play off. If it holds an equivalent playlist, this screen adopts the service's
			// instance, keeping its current index and state, and the adapter is pointed at it.
			// Otherwise the service keeps its other playlist untouched.
			if (Radio76297.this.playlist != null && Radio76297.this.audioService != null) {
				Playlist audioServicePlaylist = Radio76297.this.audioService.getPlaylist();
				PlaylistAdapter adapter;
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					Radio76297.this.audioService.setPlaylist(Radio76297.this.playlist);
					Radio76297.this.audioService.playerType = 3;
					Radio76297.this.audioService.setAutoPlay(false);
				} else if (Radio76297.this.playlist.isSameAs(audioServicePlaylist)) {
					Radio76297.this.playlist = audioServicePlaylist;
					Radio76297.this.audioService.playerType = 3;
					Radio76297.this.audioService.setAutoPlay(false);
					adapter = (PlaylistAdapter) Radio76297.this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioServicePlaylist);
					}
				}

				// A track index from the launch intent takes precedence over the plain pending
				// flag. Both are cleared here, so the auto-play fires once even if the service
				// binds again later.
				if (Radio76297.this.autoPlayTrack >= 0) {
					Radio76297.this.playTrack(Radio76297.this.autoPlayTrack);
					Radio76297.this.autoPlayTrack = -1;
					Radio76297.this.pendingAutoPlay = false;
				} else if (Radio76297.this.pendingAutoPlay) {
					Radio76297.this.playTrack(0);
					Radio76297.this.pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is reset; audioService and serviceBinding keep their values
			// until onStop or onDestroy.
			Radio76297.this.serviceBound = false;
		}
	};

	/**
	 * On connect it stores AudioCacheService, switches it to the shared cache file and asks it to
	 * load this screen's own cache file.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Radio76297.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			Radio76297.this.cacheServiceBound = true;
			Radio76297.this.audioCacheService.switchToFile("audio_cache.dat");
			Radio76297.this.audioCacheService.requestLoad("Radio76297_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Radio76297.this.cacheServiceBound = false;
			Radio76297.this.adState = null;
		}
	};

	/**
	 * Registered in onStart and unregistered in onStop. It turns each audio-service broadcast into
	 * changes to the play/pause buttons, seek bar, time text, title and the blinking time view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts while another playlist is playing in the service.
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
				intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);

				// The STATE extra must be the exact name of a PlaybackState constant; Enum.valueOf
				// throws on a null or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					// A new track is loading: the title comes from the service, the pause button
					// shows and the time resets to zero. The time view is forced visible in case
					// the blink had left it hidden.
					case Preparing :
						if (Radio76297.this.audioService != null) {
							Radio76297.this.setTrackTitle(Radio76297.this.audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (Radio76297.this.blinker != null && Radio76297.this.currentTimeView != null) {
							Radio76297.this.blinker.stop();
							Radio76297.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (Radio76297.this.seekBar != null) {
							Radio76297.this.seekBar.setProgress(0);
						}
						Radio76297.this.setTimeText("0:00");
						break;

					// The title is cleared unless it already reads the no-track string, so a stop
					// keeps that placeholder rather than blanking it.
					case Stopped :
						Radio76297.this.resetSeekBarAndTime();
						updatePlayPauseButtons(false);
						if (Radio76297.this.blinker != null && Radio76297.this.currentTimeView != null) {
							Radio76297.this.blinker.stop();
							Radio76297.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						if (Radio76297.this.statusText != null
								&& !Radio76297.this.statusText.equals(getString(R.string.no_track))) {
							Radio76297.this.setTrackTitle("");
						}
						break;

					// refreshPlaybackUi restarts the once-a-second progress updater for the
					// playing track.
					case Playing :
						Radio76297.this.refreshPlaybackUi();
						updatePlayPauseButtons(true);
						if (Radio76297.this.blinker != null && Radio76297.this.currentTimeView != null) {
							Radio76297.this.blinker.stop();
							Radio76297.this.currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// Only this state starts the blink; every other state stops it and shows the
					// view.
					case Paused :
						updatePlayPauseButtons(false);
						if (Radio76297.this.blinker != null) {
							Radio76297.this.blinker.start();
						}
						break;

					default :
						break;
				}

				// All rows are redrawn after every state change, whatever the new state is.
				RecyclerView.Adapter adapter = Radio76297.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is filled only by resetSeekBarAndTime and cleared in onStop; while it is
				// null, just the time text follows the position.
				if (Radio76297.this.seekBar != null) {
					int seekPosition = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					Radio76297.this.seekBar.setProgress(seekPosition);
					Radio76297.this.setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					Radio76297.this.setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String npText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
				// An empty text falls back to the no-track string. A non-empty text becomes an
				// empty title while the service is stopped and the title is not the placeholder.
				// For example, a stopped service with the title "Song A" gets "" rather than the
				// new text.
				if (npText == null || npText.length() == 0) {
					npText = getString(R.string.no_track);
				} else if (Radio76297.this.audioService != null
						&& Radio76297.this.audioService.getState() == AudioService.PlaybackState.Stopped
						&& Radio76297.this.statusText != null
						&& !Radio76297.this.statusText.equals(getString(R.string.no_track))) {
					npText = "";
				}

				setTrackTitle(npText);
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
				// A broadcast without a message leaves the title unchanged.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles results from Radio76297_PlaylistManager. A loaded or expanded playlist replaces this
	 * screen's playlist. A failed load falls back to expanding from resources. An expand error
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the playlist is replaced. It is true when the service
				// has no playlist or holds one equivalent to the old screen playlist, and false
				// without a service; only in the true case is the service switched below.
				boolean wasUsingServicePlaylist =
						(audioService == null) ? false :
								(audioService.getPlaylist() == null) ? true :
										(audioService.getPlaylist().isSameAs(playlist));

				// The old playlist's repeat and shuffle modes carry over, replacing whatever the
				// loaded playlist brought with it.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist updatedPlaylist = Radio76297_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The sync runs before the redraw so the current index is already set when
					// rows are drawn. The playlist is then saved back through the manager.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					savePlaylist();
					// audioService cannot be null here, because wasUsingServicePlaylist is false
					// whenever there is no service.
					if (wasUsingServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();

					// As in onServiceConnected, a paused service restarts the time view's blinking
					// after the reload.
					if (audioService != null && (isPlayingCurrentPlaylist())) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No saved playlist was usable, so one is rebuilt from resources; the manager then
				// answers with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Handled like PLAYLIST_LOADED, except that nothing is saved here, because
				// expandPlaylist already asks the manager to save after expanding.
				// refreshPlaybackUi and the blink check are not run in this branch.
				boolean wasUsingServicePlaylist =
						(audioService == null) ? false :
								(audioService.getPlaylist() == null) ? true :
										(audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist updatedPlaylist = Radio76297_PlaylistManager.getCurrentPlaylist();
				if (updatedPlaylist != null) {
					playlist = updatedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (wasUsingServicePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stop the animation
				stopRefreshAnimation();
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra(
						"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// STATUS must name a PlaylistStatus constant, or valueOf throws. Only
					// ERROR_EXPANDING has handling.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING :
							// Stop the animation
							stopRefreshAnimation();
							break;

						default :
							break;
					}
				}
			}
		}
	}

	/**
	 * Each tick shows the time view when blinkVisible is set and hides it otherwise, then flips
	 * the flag; the tick interval is up to BlinkTimer.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible
						? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position and reschedules itself one second later only while the service
	 * reports playing, so the chain ends by itself after a pause or stop. refreshPlaybackUi starts
	 * it, and onStop removes it from currentTimeView.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (Radio76297.this.seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position. The time then shows 0:00, and the bar
					// receives -1, which a SeekBar clamps to its minimum of 0.
					if (position != -1) {
						Radio76297.this.seekBar.setProgress(position);
						Radio76297.this.setTimeText(TimeFormatter.format(position));
					} else {
						Radio76297.this.seekBar.setProgress(position);
						Radio76297.this.setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// schedule another update one second later
						Radio76297.this.seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int position = audioService.getPosition();
					if (position != -1) {
						Radio76297.this.setTimeText(TimeFormatter.format(position));
					} else {
						Radio76297.this.setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// schedule another update one second later
						Radio76297.this.currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};


	/**
	 * Ids of the two managed dialogs: onCreateDialog builds them and onPrepareDialog fills or
	 * starts them.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;
	/**
	 * Content view of the info dialog, inflated in onCreateDialog and searched again by
	 * onPrepareDialog and onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Description scroll offset, saved in onSaveInstanceState and reapplied after layout in
	 * onPrepareDialog; each newly fetched track resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * The track-info fields below are all saved and restored with the instance state, so an open
	 * dialog survives recreation. A null or empty field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. onPrepareDialog reads it for PROGRESS_DIALOG, and it is
	 * saved so a recreated activity can fetch again.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * The running fetch task. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's URI by isDifferentFromLastHtml; on a match no stream info is
	 * fetched and empty info is shown. Saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * Set by audioConnection and cleared in onDestroy. Binding is asynchronous, so every use
	 * checks it for null.
	 */
	private AudioService audioService;
	/**
	 * Obtained in onCreate; onStart and onStop use it to register and unregister the three
	 * receivers.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Set only through cacheConnection. While it is null, download and delete actions start the
	 * cache service with an intent instead.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;

	/**
	 * Cancelled in onStop so a running sync loop stops early.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Created during construction on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	private int toolbarColor;

	/**
	 * True when the track resources must be expanded by the playlist manager rather than built in
	 * place. It decides between loading and building in onCreate, and whether onRestart and onStop
	 * involve the manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once the service and the playlist are both ready; onServiceConnected
	 * or refreshPlaylistView consumes it.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action whose expanded action view acts as the refresh animation. It is null before
	 * the menu exists or when no refresh action is kept.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records an animation start requested before the menu existed, so onCreateOptionsMenu can
	 * perform it later.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	/**
	 * True while the info dialog is meant to be shown. onPrepareDialog fills the dialog only when
	 * it is set, and OK or cancel clears it.
	 */
	boolean showingTrackInfo;


	/**
	 * This screen's playlist. It can be replaced by the manager's result or by the service's
	 * equivalent instance, and it stays null until loaded when the playlist is expandable.
	 */
	private Playlist playlist;
	private CacheTask adState;

	private SeekBar seekBar;
	private TextView currentTimeView;

	/**
	 * Looked up lazily by setTrackTitle. playTrack and onStop null it, and refreshPlaybackUi pulls
	 * the title from the service only while it is null.
	 */
	private TextView trackTitleView;
	/**
	 * Last title passed to setTrackTitle, kept even when the view is missing. It is compared with
	 * the no-track string and saved with the instance state.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Station index used for the fallback share text; it stays -1 until onCreate fills in the
	 * default.
	 */
	int radioIndex = -1;
	/**
	 * These two fields hold the menu group (1 ringtone, 2 notification, 3 alarm) and the track
	 * position of a set-as request waiting on a permission; both are -1 when nothing waits. The
	 * group also serves as the request code for requestPermissions.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * A single toast is reused, so a quick series of mode changes replaces its text instead of
	 * queueing new toasts.
	 */
	private Toast toast = null;

	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * serviceBinding is set once a bind is requested and keeps onStart from binding twice;
	 * serviceBound is set on connect. onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Context-menu features. The ringtone, notification and alarm entries appear only when their
	 * flag is set, and the ringtone entry also needs telephony.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * Keeps the share item as an always-shown toolbar action; when false, the item is removed.
	 */
	private boolean shareAsAction = true;

	private boolean blinkVisible = false;


	/**
	 * Builds share text for an item. For example, title "Song", artist "A", no album and year
	 * "1999" give "Song (A, 1999)". A remote item then gets its URI appended after a space, and an
	 * item without a title uses its URI alone. The result always goes through listening_to; a null
	 * item gives it an empty argument.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				nowPlayingText = item.title;

				String trackArtist = item.artist;
				String trackAlbum = item.album;
				String trackYear = item.year;

				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += trackArtist;
						if (hasAlbum) {
							nowPlayingText += ", " + trackAlbum;
						}
						if (hasYear) {
							nowPlayingText += ", " + trackYear;
						}
					} else if (hasAlbum) {
						nowPlayingText += trackAlbum;
						if (hasYear) {
							nowPlayingText += ", " + trackYear;
						}
					} else if (hasYear) {
						nowPlayingText += trackYear;
					}
					nowPlayingText += ")";
				}

				if (item.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				String source = item.uri;
				if (source != null && source.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Second step of the set-as flow, after the write-settings check. It stores the request, then
	 * either asks for WRITE_EXTERNAL_STORAGE, showing an explanation first when the platform
	 * suggests one, or, if the permission is already held, maps type 1, 2 or 3 to a
	 * RingtoneManager type and calls setTrackAs.
	 */
	private void checkStoragePermissionAndSave(int requestType, int index) {
		pendingPermissionRequest = requestType;
		pendingPermissionIndex = index;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// The stored request type is used as the request code so
										// onRequestPermissionsResult can tell which sound type was
										// requested.
										ActivityCompat.requestPermissions(Radio76297.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestType);
			}
		} else {
			// Permission is already held, so the request completes here and is cleared right
			// after.
			int ringtoneType;
			switch (requestType) {
				case 1 :
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					setTrackAs(index, ringtoneType);
					break;

				case 2 :
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					setTrackAs(index, ringtoneType);
					break;

				case 3 :
					ringtoneType = RingtoneManager.TYPE_ALARM;
					setTrackAs(index, ringtoneType);
					break;

				default :
					break;
			}

			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
	 * it may accept for the saved copy. The reply arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		Intent loadIntent = new Intent(
				"com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.action.LOAD", null,
				this, Radio76297_PlaylistManager.class);
		loadIntent.putExtra(
				"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
				"Radio76297_playlist.json");
		loadIntent.putExtra(
				"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeInMillis);
		startService(loadIntent);
	}

	/**
	 * Can be called from a fetch callback. It clears the task state at once and posts the dialog
	 * work to the main-thread handler, which removes the progress dialog, fills the fields, resets
	 * the scroll and shows the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo si) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(Radio76297.PROGRESS_DIALOG);
					setTrackInfo(item, si);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(Radio76297.TRACK_INFO_DIALOG);
					isDifferentFromLastHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Without info, or when given the shared empty instance (compared by identity), only the title
	 * is set and the Shoutcast section is hidden. Otherwise the stream's song title is appended
	 * after a blank line, and the section lists status, listeners, peak, maximum and bitrate on
	 * separate lines. Artist, album and year are always blanked, so their sections hide.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo si) {
		if (si == null || si == StreamInfo.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String lineSep = System.getProperty("line.separator");

			if (si.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSep
						+ lineSep + si.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}

			trackInfoShoutcast = (si.status == 0
					? getString(R.string.metadata_status_offline)
					: getString(R.string.metadata_status_online))
					+ lineSep
					+ getString(R.string.metadata_current_listeners,
					si.currentListeners, si.uniqueListeners)
					+ lineSep
					+ getString(R.string.metadata_peak_listeners, si.peakListeners)
					+ lineSep
					+ getString(R.string.metadata_max_listeners, si.maxListeners)
					+ lineSep
					+ getString(R.string.metadata_bitrate, si.bitrate);
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The mode is applied to both this playlist and the service's, which may be a different
	 * playlist, and stored under PLAYLIST_MODE; commit writes synchronously. The options menu
	 * passes null to skip the toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				audioServicePlaylist.shuffleMode = mode;
			}
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Unlike shuffle, the repeat mode reaches the service through its own setter. It is also set
	 * on this playlist and stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by its which argument; dismissing with
	 * back or an outside tap calls the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener buttonListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, buttonListener)
				.setNegativeButton(android.R.string.cancel, buttonListener)
				.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this playlist, so play stays visible while another playlist plays in the
	 * service.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showingPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showingPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showingPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Resolves the cache file name to a path through the cache service; returns false without the
	 * service or for a null or empty name.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * True for any non-null string that differs from lastBadHtml; null always gives false.
	 */
	private boolean isDifferentFromLastHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * First step of the set-as flow when writing system settings is not allowed. After the user
	 * agrees, the system write-settings screen opens with request code 50, and onActivityResult
	 * resumes the flow with the stored request.
	 */
	private void requestSettingsPermission(int requestType, int index) {
		pendingPermissionRequest = requestType;
		pendingPermissionIndex = index;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
					}
				});
	}

	// Brings an updated playlist in line with the one the audio service is playing.
	private void syncServicePlaylist(Playlist updatedPlaylist) {
		// When the service has no playlist yet, the updated one is handed over unchanged.
		if (audioService != null && updatedPlaylist != null) {
			Playlist oldServicePlaylist = audioService.getPlaylist();
			if (oldServicePlaylist != null) {
				Playlist.prepare();

				// If the service already holds this screen's playlist, only the playback state is
				// copied. If it holds an unrelated playlist, the method returns and leaves the
				// service alone. An equivalent playlist has its current track moved across.
				if (!oldServicePlaylist.equals(playlist)) {
					if (!oldServicePlaylist.isSameAs(updatedPlaylist)) {
						return;
					}
					// If the service's index 4 still names its current item, 4 is reused for the
					// new playlist. If it does not, the current item is searched for in the new
					// list, first as an item and then by URI; if found at 2, 2 is used. An index
					// the new list cannot hold is ignored.
					int currentTrackIdx = oldServicePlaylist.getCurrentIndex();
					if (currentTrackIdx == -1
							|| !AudioItem.areSame(oldServicePlaylist.getItem(currentTrackIdx),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrackIdx = updatedPlaylist.indexOf(currentItem);
							if (currentTrackIdx == -1) {
								currentTrackIdx = updatedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							currentTrackIdx = -1;
						}
					}
					if (updatedPlaylist.isValidIndex(currentTrackIdx)) {
						updatedPlaylist.setCurrentIndex(currentTrackIdx);
					}
				}
				updatedPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(updatedPlaylist);
			audioService.playerType = 3;
		}
	}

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
	 * -1 means no explicit color: the primary color then comes from the toolbar theme, if it
	 * defines one, and otherwise keeps its old value. A secondary color is derived from the theme
	 * and the primary color; the primary color tints play, pause, stop, title and time.
	 */
	private void applyThemeColor(int toolbarColor) {
		if (toolbarColor == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.resolveTheme(this, theme));
			}
		} else {
			primaryColor = toolbarColor;
		}
		secondaryColor = primaryColor;

		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.resolveTheme(this, theme), primaryColor);
		}

		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}
		ImageView stopButton = (ImageView) findViewById(R.id.stop);
		if (stopButton != null) {
			stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order: mounted external storage, a playlist, a valid item, that the item is not a
	 * live stream, and telephony for a ringtone. Each failure shows a long toast and stops.
	 * Otherwise SetRingtoneService receives the item, the playlist folder and the ringtone type.
	 */
	private void setTrackAs(int position, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem selectedItem;
			if (playlist.isValidIndex(position)) {
				selectedItem = playlist.getItem(position);
			} else {
				selectedItem = null;
			}
			if (selectedItem != null) {
				if (selectedItem.type.isLiveStream()) {
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(
							this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}

				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM",
						selectedItem);
				setRingtoneIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER",
						playlist.folder);
				setRingtoneIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE",
						ringtoneType);
				startService(setRingtoneIntent);
			} else {
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the current index, then gives the service this playlist and sends it a play intent for
	 * the track. It does nothing more when the adapter has no item at that position or no service
	 * is connected. Nulling trackTitleView makes the next refreshPlaybackUi take the title from
	 * the service. When not yet bound, it also binds with the play intent.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent playIntent = new Intent(
						audioService.getPlayAction(),
						null,
						this, audioService.getClass());
				playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", position);

				startService(playIntent);

				trackTitleView = null;
				if (!serviceBound) {
					serviceBinding = true;
					bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * statusText is updated even when the title view cannot be found, so the title can be restored
	 * after recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Only the three RingtoneManager types used by the set-as flow are accepted; any other type
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int ringtoneTypeStringResourceId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneTypeStringResourceId = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneTypeStringResourceId = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				ringtoneTypeStringResourceId = R.string.alarm_sound;
				break;

			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(ringtoneTypeStringResourceId);
	}

	/**
	 * Lower-cases a fixed prefix, which gives "radio_event".
	 */
	private static String getEventKey() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Registers a playlist descriptor with the manager: this folder, automatic expansion, the
	 * current shuffle mode, repeat off, and this class name as id. It then asks the manager to
	 * expand the track resource arrays into that playlist and save it to the JSON file. The
	 * refresh animation runs until PLAYLIST_EXPANDED or an expand error arrives.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio76297_PlaylistManager.class);

		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.folder = "Radio76297/radio_playlist_10";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = this.getClass().getName();
		Radio76297_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio76297_track_files);
		expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio76297_track_titles);
		expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio76297_track_descriptions);
		expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio76297_track_types);
		expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
				"Radio76297_playlist.json");
		expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use and swaps its playlist on later calls, then scrolls to the
	 * saved row. With a service bound, a pending auto-play runs only when the service is stopped,
	 * or paused on a different playlist, so this playlist's paused track is never restarted; the
	 * request is cleared either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio76297));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(audioServicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean samePlaylist = playlist.isSameAs(audioServicePlaylist);
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Store for the saved shuffle and repeat modes, kept separate from getPreferences, which holds
	 * this activity's list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Takes the mode from this playlist, else from the service, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Falls back to OFF when there is no playlist or no mode; onClick's repeat cycle starts from
	 * this value.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row (0 when none is fully visible) together with the
	 * playlist's playback state and current index. Nothing is stored before the layout manager
	 * exists. It runs in onPause and before a refresh.
	 */
	private void saveListPosition() {
		int listIndex = 0;
		if (layoutManager != null) {
			listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", listIndex);

					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Uses isSameAs rather than identity, so a distinct but equivalent playlist in the service
	 * also counts as this screen's.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23, writing system settings needs no runtime grant, so true is returned.
	 */
	private boolean canWriteSettings() {
		return (Build.VERSION.SDK_INT >= 23) ? (Settings.System.canWrite(this)) : true;
	}

	private void resetSeekBarAndTime() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * A missing TelephonyManager counts as telephony. PHONE_TYPE_NONE counts as none, which blocks
	 * the ringtone entry and ringtone setting.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expanding the refresh item's action view shows the progress. If the menu is not built yet,
	 * the start is deferred through startProgressWhenReady.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred flag is cleared even without a menu item, so a later menu build does not start
	 * the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Does nothing unless the service plays this playlist. Then it shows the position (0:00 for -1
	 * or for no track) and sets play/pause. While playing, it removes any earlier post before
	 * scheduling the updater one second out, so only one chain runs. The title is taken from the
	 * service only while trackTitleView is null.
	 */
	private void refreshPlaybackUi() {
		boolean isCurrentPlaylist = (audioService != null && isPlayingCurrentPlaylist());
		if (audioService != null && isCurrentPlaylist) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager takes the playlist from its static current-playlist slot, so the slot is set
	 * before the save intent is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.action.SAVE", null,
				this, Radio76297_PlaylistManager.class);
		saveIntent.putExtra(
				"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
				"Radio76297_playlist.json");
		Radio76297_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Negative positions are ignored.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its action as the group id and the track position as the item id, and
	 * onContextItemSelected reads them back the same way. The track-info entry is added only when
	 * the position holds an item.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem selectedItem = playlist.getItem(position);
		if (selectedItem != null) {
			menu.setHeaderTitle(selectedItem.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled) {
			if (hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
		}

		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio76297_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return Radio76297.parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestSettingsPermission. If the
	 * grant now holds and a request is waiting, the flow continues with the storage check;
	 * otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
						checkStoragePermissionAndSave(
								pendingPermissionRequest, pendingPermissionIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingPermissionIndex = -1;
				}
				break;

			default :
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play sends the current index to the service, or 0 without a playlist. Pause and stop go
	 * straight to the service.
	 */
	@Override
	public void onClick(View clickedView) {
		if (clickedView == null) {
			return;
		}
		int viewId = clickedView.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent playIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
				startService(playIntent);
				getEventKey();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass()));
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
		} else if (viewId == R.id.prev) {
			// Prev and next go through the service only while it plays this playlist. Otherwise
			// they just move this playlist's index and redraw the rows, without starting playback.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null,
						this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new
			// mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Decodes the entries built in onCreateTrackContextMenu: the item id is the track position and
	 * the group id the action. Handled groups return true, while unknown groups and an id of -1 go
	 * to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		final int RINGTONE = 1;
		final int NOTIFICATION = 2;
		final int ALARM = 3;
		final int SHARE = 4;
		final int TRACK_INFO = 6;

		int position = item.getItemId();
		if (position != -1) {
			final int contextMenuId = item.getGroupId();
			switch (contextMenuId) {
				// The fetch itself starts in onPrepareDialog for PROGRESS_DIALOG, which reads
				// gettingTrackInfoItem set here.
				case TRACK_INFO :
					if (playlist != null) {
						AudioItem trackInfoItem = playlist.getItem(position);
						if (trackInfoItem != null) {
							gettingTrackInfoItem = trackInfoItem;
							showDialog(PROGRESS_DIALOG);
						}
					}
					break;

				// Ringtone, notification and alarm share one path: without the write-settings
				// grant, the settings request runs first; with it, the storage check runs. The
				// group value is also the request type 1, 2 or 3.
				case RINGTONE :
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSave(RINGTONE, position);
						} else {
							requestSettingsPermission(RINGTONE, position);
						}
					}
					break;

				case NOTIFICATION :
					if (notificationEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSave(NOTIFICATION, position);
						} else {
							requestSettingsPermission(NOTIFICATION, position);
						}
					}
					break;

				case ALARM :
					if (alarmEnabled) {
						if (canWriteSettings()) {
							checkStoragePermissionAndSave(ALARM, position);
						} else {
							requestSettingsPermission(ALARM, position);
						}
					}
					break;

				case SHARE : {
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(position);
							if (selectedItem != null) {
								// The share text is built from the selected item, falling back to
								// the station name if it comes out empty.
								String nowPlaying = buildNowPlayingText(selectedItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to,
											StationNames.getName(this, radioIndex));
								}
								shareIntent = new Intent(
										Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(
										Intent.EXTRA_TEXT, nowPlaying);
							} else {
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this,
									R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}

				// Download the track, then play it.
				case 11 : {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							// The play request for this track carries the playlist id, the manager
							// prefix, the title and a pending load of the saved playlist. The
							// wrapping PendingIntent goes to the cache service's download,
							// directly when bound or through a DOWNLOAD intent otherwise.
							int requestCode = RequestCodes.next();
							String title = selectedItem.title;
							Intent playIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID",
										playlist.id);
							}
							playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
									Radio76297_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
							}
							Intent loadIntent = Radio76297_PlaylistManager.getActionLoadIntent(this,
									"Radio76297_playlist.json");
							playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
								} else {
									Intent downloadIntent = new Intent(
											"com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
											selectedItem.uri);
									downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT",
											autoplayIntent);
									startService(downloadIntent);
								}
								getEventKey();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				// Download the track.
				case 12 : {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
							// Without a bound cache service, the download is started by intent
							// with autoplay off.
							if (audioCacheService == null) {
								Intent downloadIntent = new Intent(
										"com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
										selectedItem.uri);
								downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								audioCacheService.startDownload(selectedItem.uri);
							}
						}
					}
					break;
				}

				// Cancel a download.
				case 13 : {
					if (playlist != null && audioCacheService != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							audioCacheService.cancelDownload(selectedItem.uri);
						}
					}
					break;
				}

				// Groups 14 and 15 both play the track at that position.
				case 14 :
				case 15 :
					playTrack(position);
					getEventKey();
					getActivityTitleForAnalytics();
					break;

				// Pause the current track.
				case 16 :
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass()));
					}
					break;

				// Stop the current track.
				case 17 :
					if (audioService != null && playlist != null
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null,
								this, audioService.getClass()));
					}
					break;

				// Reset the track.
				case 18 : {
					if (audioService != null && playlist != null) {
						boolean reset = false;
						// If this is the track the service is playing from this playlist, playback
						// stops before its cache size is zeroed. Other tracks are reset only when
						// the cache service is bound. Rows redraw only after a reset.
						if (playlist.isSameAs(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(position), 0);
							}
							reset = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
							reset = true;
						}
						if (reset) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				// Delete the downloaded file.
				case 19 : {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(position);
						if (selectedItem != null) {
							// Without a bound cache service, the delete is sent as an intent to
							// start it.
							if (audioCacheService == null) {
								Intent deleteIntent = new Intent(
										"com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
										selectedItem.uri);
								startService(deleteIntent);
							} else {
								audioCacheService.deleteItem(selectedItem.uri);
							}
						}
					}
					break;
				}

				default:
					return super.onContextItemSelected(item);
			}

			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Inflates the controls stub, wires the transport buttons, sets up the list, and restores the
	 * dialog and title state. When the manager is idle, an expandable playlist is loaded, with the
	 * answer arriving by broadcast, while a fixed one is built from resources and shown at once.
	 * When the manager is busy, only the flags are set, and the animation resumes if it is
	 * expanding.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio76297_activity_title);


		{
			ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
			if (vs != null) {
				vs.setLayoutResource(R.layout.radio_controls);
				// With NO_ID, the inflated root keeps the id from radio_controls instead of taking
				// the stub's id.
				vs.setInflatedId(-1);
				View inflated = vs.inflate();
				if (inflated == null) {
					vs.setVisibility(View.GONE);
				}
			}
		}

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
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (radioIndex == -1) {
			radioIndex = StationNames.getDefaultIndex(this);
		}

		// True when an info dialog was open or loading before recreation.
		boolean isResuming = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			if (showingTrackInfo) isResuming = true;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfoItem != null) isResuming = true;

			trackInfoTitle
					= savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum
					= savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist
					= savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear
					= savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast
					= savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription
					= savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// Read only on a fresh start, so a recreated activity does not auto-play again; -1
			// means no request.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		if (!Radio76297_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Radio76297_track_types,
					R.array.Radio76297_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// A day-old saved playlist is still used unless the activity is being restored.
				loadPlaylist(isResuming ? 0L : 86400000L);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.folder = "Radio76297/radio_playlist_10";
				Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(
						this,
						R.array.Radio76297_track_files,
						R.array.Radio76297_track_titles,
						R.array.Radio76297_track_descriptions,
						R.array.Radio76297_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						this,
						R.array.Radio76297_track_types,
						R.array.Radio76297_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Radio76297_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 tells applyThemeColor to take the primary color from the toolbar theme.
		applyThemeColor(-1);
	}

	private int rotation = -1;

	/**
	 * Track index to auto-play once the service and the list are ready, taken from the launch
	 * intent's AutoPlayTrack extra; -1 means none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds each managed dialog once; onPrepareDialog fills its contents every time it is shown.
	 * Cancelling the progress dialog cancels a running fetch and removes the dialog so it is
	 * rebuilt next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case PROGRESS_DIALOG : {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Radio76297.this.trackInfoTask != null) {
							Radio76297.this.trackInfoTask.cancel(true);
							Radio76297.this.trackInfoTask = null;
							Radio76297.this.gettingTrackInfoItem = null;
							Radio76297.this.removeDialog(PROGRESS_DIALOG);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			case TRACK_INFO_DIALOG : {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder =
						new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView);
				builder
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			}

			default :
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Keeps or drops the share and refresh items by flag. It also performs an animation start that
	 * startRefreshAnimation deferred, now that refreshMenuItem exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareAsAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean showGotoCurrentTrack = false;

		return super.onCreateOptionsMenu(inflater, menu, showGotoCurrentTrack);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch and drops the service reference; unbinding already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.goto_current_track :
				Toast.makeText(this,
						R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				return true;

			case R.id.refresh : {
				// The list position is saved first so the refreshed list can scroll back to it.
				saveListPosition();
				expandPlaylist();
				getEventKey();
				getActivityTitleForAnalytics();
				return true;
			}

			case R.id.share : {
				String nowPlaying = "";
				// Prefers the service's now-playing text unless it is empty or the no-track
				// placeholder, and appends a remote item's URI. Without a service track, the text
				// comes from this playlist's current item. If the text is still empty, the station
				// name is used.
				if (audioService != null && audioService.hasTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to,
							StationNames.getName(this, radioIndex));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(shareIntent);
				return true;
			}

			case R.id.stop :
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
				}
				return true;

			// The shuffle items, and the repeat items when there is no playlist, break out of the
			// switch and are also passed to the superclass.
			case R.id.shuffle_mode_off :
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					return true;
				}
				break;
			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					return true;
				}
				break;

			default :
				return super.onOptionsItemSelected(item);
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here covers every way of leaving the screen, so the row is restored on return.
		saveListPosition();

		this.retainingInstance = false;
	}

	/**
	 * Runs each time a managed dialog is shown. For the info dialog it fills the title, falling
	 * back to track_has_no_title, and shows artist, album, year, Shoutcast and description, each
	 * with its heading and line, only when non-empty. For the progress dialog it starts the fetch
	 * that suits the item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case TRACK_INFO_DIALOG : {
				// Skips filling when the dialog is not meant to be showing.
				if (!showingTrackInfo || trackInfoView == null) {
					break;
				}

				TextView titleView =
						(TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView =
						(TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView =
						(TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView =
						(TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView =
						(TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once the dialog is laid out.
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(
											0, Radio76297.this.trackInfoScrollY);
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
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
				break;
			}

			case PROGRESS_DIALOG : {
				final AudioItem trackInfoItem = gettingTrackInfoItem;
				if (trackInfoItem == null) {
					// Make sure the dialog goes away.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(PROGRESS_DIALOG);
							}
						});
					}
					break;
				}
				// A live stream fetches stream metadata unless its URI equals lastBadHtml, in
				// which case empty info is shown at once. Other items read tag info: assets
				// through an AssetFileDescriptor, anything else through the URI.
				if (trackInfoItem.type.isLiveStream()) {
					if (isDifferentFromLastHtml(trackInfoItem.uri)) {
						gettingTrackInfoItem = trackInfoItem;
						StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
							@Override
							public final void onStreamInfo(StreamInfo si) {
								Radio76297.this.showTrackInfo(trackInfoItem, si);
								gettingTrackInfoItem = null;
								trackInfoTask = null;
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						String[] params = { trackInfoItem.uri };
						task.execute(params);
					} else {
						showTrackInfo(trackInfoItem, StreamInfo.empty());
					}
				} else {
					gettingTrackInfoItem = trackInfoItem;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(TrackInfo mi) {
							removeDialog(PROGRESS_DIALOG);
							// The playlist title is used when the tag has none; a null result
							// blanks artist, album and year.
							trackInfoTitle = mi != null && mi.title != null && mi.title.length() > 0 ? mi.title : trackInfoItem.title;
							trackInfoArtist = mi != null ? mi.artist : "";
							trackInfoAlbum = mi != null ? mi.album : "";
							trackInfoYear = mi != null ? mi.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = trackInfoItem.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
							gettingTrackInfoItem = null;
							trackInfoTask = null;
						}
					};
					if (trackInfoItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(callback);
						trackInfoTask = task;
						try {
							String assetPath = trackInfoItem.uri;
							// The asset path is prefixed with the playlist folder: for example,
							// folder "Radio76297/radio_playlist_10" and uri "a.mp3" give
							// "Radio76297/radio_playlist_10/a.mp3". An empty folder leaves the uri
							// unchanged.
							String folder = playlist != null ? playlist.folder : "Radio76297/radio_playlist_10";
							if (folder != null && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							AssetFileDescriptor fd = getAssets().openFd(
									assetPath);
							AssetFileDescriptor[] params = { fd };
							task.execute(params);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										Radio76297.this.showTrackInfo(trackInfoItem,
												StreamInfo.empty());
									}
								});
							}
						}
					} else {
						UrlInfoTask task = new UrlInfoTask(callback);
						trackInfoTask = task;
						String[] params = { trackInfoItem.uri };
						task.execute(params);
					}
				}
				break;
			}

			default :
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the storage requests from checkStoragePermissionAndSave. A grant
	 * sets the stored track as the matching sound, and the pending request is cleared in every
	 * case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// If the request was cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				// If the request was cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				// If the request was cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// A screen with an expandable playlist resyncs with the manager on return: it expands
		// again if the last status was EXPANDED and reloads if it was SAVED.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Radio76297_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining this instance; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog and title state that onCreate restores. The scroll offset is read from the
	 * live view only while the info dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to the audio service with a START action unless a bind is done or in progress, and
	 * registers each of the three local receivers once. It ends with a UI refresh, which does
	 * nothing until the service is bound.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent playIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null,
					this, AudioService.class);
			playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
			this.bindService(playIntent, this.audioConnection,
					Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null) {
			// Refresh the audio UI when the service state changes.
			IntentFilter filter =
					new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver,
						filter);
			}
		}

		if (setRingtoneReceiver == null) {
			// Create and register the SetRingtoneReceiver to listen for
			// SetRingtoneService intents.
			IntentFilter filter = new IntentFilter(
					"com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		{
			if (playlistManagerReceiver == null) {
				// Create and register the PlaylistManagerReceiver to listen for
				// PlaylistManager intents.
				IntentFilter filter = new IntentFilter(
						"com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.broadcast.PLAYLIST_LOADED");
				filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.broadcast.PLAYLIST_SAVED");
				filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.broadcast.ERROR");
				filter.addCategory(Intent.CATEGORY_DEFAULT);
				playlistManagerReceiver = new PlaylistManagerReceiver();
				if (playlistManagerReceiver != null) {
					broadcastManager.registerReceiver(playlistManagerReceiver, filter);
				}
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Undoes onStart: it stops the progress updater, saves an expandable playlist unless the
	 * manager is already saving or expanding, cancels the cache task, unbinds, unregisters the
	 * receivers and drops cached views so they are looked up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		if (playlistExpandable) {
			if (!Radio76297_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int buttonColor) {
		// A swatch of -1 means none and leaves the controls' background as it is. The button color
		// goes to applyThemeColor, where -1 again means use the theme.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(buttonColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Brings the cache state of each playlist item in line with the files and the player.
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * doInBackground reads this activity's playlist and services directly, so it must be set
		 * before execute.
		 */
		Radio76297 activity;

		@Override
		protected final Boolean doInBackground(Object... params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageAvailable = NetworkState.isWifi();
				boolean networkAvailable = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, the current item is
					// AudioItem.empty(), so no row counts as current.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked on every pass, so onStop's cancel ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String source = playlistItem.uri;
							boolean isCurrentItem = AudioItem.areSame(playlistItem, currentItem);
							if (activity.audioCacheService.hasItem(source)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(source);
								if (cacheItem.pinned) {
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemPinned(source, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(source, true);
									} else {
										activity.audioCacheService.setItemState(source, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.audioCacheService.startDownload(playlistItem.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentItem)) {
									activity.audioCacheService.setItemState(source, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item takes its state from the player: STREAMING or
							// PLAYING while playing, or PAUSED.
							if (isCurrentPlaylist && isCurrentItem) {
								CacheItem.CacheState playerStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playerStatus = CacheItem.CacheState.STREAMING;
									} else {
										playerStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// A stopped player leaves the current item's cache state
										// unchanged.
										continue;
									}
									playerStatus = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemState(source, playerStatus);
								changed = true;
							}
						}
					}
				} else {
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem != null) {
							String source = playlistItem.uri;
							if (activity.audioCacheService.hasItem(source)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(source);
								if (cacheItem.pinned) {
									// A pinned item whose file is still available needs no change,
									// so it skips the changed flag.
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemPinned(source, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(source, true);
									} else {
										activity.audioCacheService.setItemState(source, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Rows redraw only when something changed and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Boolean changed) {
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
