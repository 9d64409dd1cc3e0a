/*
 * Drives a radio-station screen. It gets a Playlist in one of two ways: it builds the list from
 * resource arrays, or, when the list is expandable, it goes through the Radio76298_PlaylistManager
 * service, which answers with local broadcasts. The list is shown in a RecyclerView through
 * PlaylistAdapter. Playback runs in AudioService, which the activity binds in onStart and unbinds
 * in onStop; buttons, row taps and context-menu entries send it action intents, and its state,
 * position, now-playing and error broadcasts update the title, time and play/pause buttons. A
 * track-info request goes through progress dialog 3, a background info task, and then dialog 2,
 * filled from the trackInfo fields. Setting a track as a ringtone, notification or alarm sound
 * first needs the write-settings grant and then the storage permission, and only then starts
 * SetRingtoneService; CacheSyncTask reconciles AudioCacheService entries with files on disk and
 * with the service's playback state.
 */
package com.qualato.Heavy.Metal.Radio;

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
 * The activity is its own click, row-tap and row-menu listener; refreshAdapter passes this
 * instance three times to the PlaylistAdapter constructor for those roles.
 */
public class Radio76298 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener {
	private static boolean initialLaunch = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; it is consulted only in
	 * isParentReachable.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

	/**
	 * The last text passed to setTrackTitle. It is written to the saved state under "StatusText"
	 * and re-applied in onCreate, and the Stopped handling compares it with the no_track string to
	 * decide whether to blank the title.
	 */
	private String statusText;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private ImageButton playButton;
	/**
	 * Looked up lazily by setTrackTitle. playTrackAt and onStop set it back to null, and
	 * updatePlaybackUi sets the title only while it is null, so clearing it is what makes the next
	 * update rewrite the title.
	 */
	private TextView trackTitleView;
	/**
	 * Looked up lazily by setCurrentTime. It also hosts the posts of progressRunnable and is the
	 * view the blinker shows and hides.
	 */
	private TextView currentTimeView;

	protected RecyclerView recyclerView;
	/**
	 * Looked up only in the Stopped branch of AudioServiceReceiver and nulled in onStop;
	 * progressRunnable and the position handler fall back to the time text alone while it is null.
	 */
	private SeekBar seekBar;
	protected LinearLayoutManager layoutManager;

	/**
	 * The result of Playlist.isExpandable for this station's track arrays. When true, the list is
	 * loaded, expanded and saved through the playlist manager service; when false, it is built
	 * directly from resources in onCreate. It is kept across recreation under
	 * "PlaylistIsExpandable".
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the service connection or refreshAdapter starts track 0 once and then clears it;
	 * a pending autoPlayTrack takes precedence over it.
	 */
	private boolean needsPlaylistRefresh;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
	 * between a configuration-change retain and the next pause.
	 */
	private boolean retainingInstance;
	private Playlist playlist;
	/**
	 * Records a request for the refresh animation made before the refresh menu item existed;
	 * onCreateOptionsMenu honours it once the item is found, and it survives recreation in the
	 * saved state.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
	 * playlists and saved under "NeedRefreshAction".
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * These flags gate both the rows added in onCreateTrackContextMenu and the matching handlers
	 * in onContextItemSelected, so an entry is offered and acted on only when its flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAsAction = true;
	private boolean shareAllowed = true;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	private AudioService audioService;
	/**
	 * Together with bindRequested this keeps onStart from binding twice while a bind is still
	 * pending; onStop resets both after unbinding, and playTrackAt sets bindRequested when it
	 * binds on its own.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private Toast toast = null;

	/**
	 * The row index from the "AutoPlayTrack" extra, read only on a fresh creation; -1 means none.
	 * The service connection or refreshAdapter consumes it once and resets it to -1, so a later
	 * rebind does not replay it.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;

	// Index of the station used for share texts.
	int listTheme = -1;

	private int toolbarColor;
	/**
	 * Starting tint for the play, pause and stop icons and the title and time text until
	 * applyToolbarColor replaces it with a theme or palette colour.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;

	/**
	 * Cache-service state: pendingServiceTask is dropped when that service disconnects,
	 * audioCacheService and cacheBound are set by audioCacheServiceConnection, and onStop cancels
	 * cacheSyncTask.
	 */
	private CacheTask pendingServiceTask;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSyncTask cacheSyncTask;

	// Whether the next blink step shows the current time.
	private boolean blinkState = false;

	/**
	 * The inflated body of dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll position from it.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the description in dialog 2. It is saved under "TrackInfoScrollY",
	 * re-applied by a post in onPrepareDialog, and reset to 0 whenever fresh info is shown.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	TrackInfoTask trackInfoTask;
	/**
	 * The item whose info is being fetched; non-null means progress dialog 3 is in flight. It is
	 * saved as "GettingTrackInfo", so after recreation onCreate treats track info as pending.
	 */
	AudioItem pendingTrackItem;
	/**
	 * A live-stream URI compared by isDifferentFromLastBad; when the item's URI equals it, no
	 * stream info is fetched. It is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;

	/**
	 * Both are -1 when no sound request is pending. The type is 1 for ringtone, 2 for notification
	 * and 3 for alarm, and it doubles as the runtime-permission request code; every deny, cancel
	 * or completion resets both values.
	 */
	private int pendingPermissionType = -1;
	private int pendingItemId = -1;

	/**
	 * Created with the activity on its thread; task callbacks post dialog and toast work to it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Adopts or hands over the playlist when AudioService connects, then starts any one-time
	 * autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			// The binder is cast to ServiceBinder, and the service is read from its serviceRef;
			// the later null checks on audioService cover the case where that reference yields
			// null.
			audioService = (AudioService)
					((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// Update the playback UI.
			updatePlaybackUi();
			// If the service is already paused on this list when we connect, the blinking time
			// display is started, just as the Paused broadcast does.
			if (audioService != null && isCurrentPlaylistPlaying() &&
					audioService.getState() ==
							AudioService.PlaybackState.Paused) {
				if (titleBlinker != null) {
					titleBlinker.start();
				}
			}

			// Update the playlist.
			if (playlist != null && audioService != null) {
				// If the service already holds a non-empty list that matches this one, the
				// activity switches to the service's instance, so both share one object for the
				// current index and state. If the service's list is non-empty but different, both
				// keep their own lists. If the service's list is null or empty, this activity's
				// list is handed over.
				Playlist sharedPlaylist = audioService.getPlaylist();
				if (sharedPlaylist != null && sharedPlaylist.size() != 0) {
					if (playlist.isSameAs(sharedPlaylist)) {
						playlist = sharedPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						// Notify the adapter of any changes.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(sharedPlaylist);
						}
					}
				} else {
					// Transfer the playlist to the audio service.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// Check if we are autoplaying a specified track.
				if (autoPlayTrack >= 0) {
					// Autoplay returns early and also clears needsPlaylistRefresh, so a requested
					// track is never followed by a second start of track 0.
					playTrackAt(autoPlayTrack);

					// The one-time request is handled.
					autoPlayTrack = -1;
					needsPlaylistRefresh = false;
					return;
				}
				// Only reached when no autoplay index was pending.
				if (needsPlaylistRefresh) {
					// Request the first track.
					playTrackAt(0);
					needsPlaylistRefresh = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it is pointed at "audio_cache.dat" before it is asked to
	 * load "Radio76298_cache.dat"; the two calls run in that order.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName component, IBinder binder) {
			// The same ServiceBinder cast as the audio connection.
			audioCacheService =
					(AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// Set the cache files.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio76298_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName component) {
			cacheBound = false;
			pendingServiceTask = null;
		}
	};

	// Toggles the visibility of the current time on each tick.
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// With blinkState starting false, the first tick hides the time and sets blinkState to
			// true, and the next tick shows it again; the view alternates in this way for as long
			// as the blinker keeps ticking.
			if (currentTimeView != null) {
				if (blinkState) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Refreshes the time and seek bar from the service position and re-posts itself after 1000 ms
	 * only while the service reports playing, so the updates stop on their own after a pause or
	 * stop.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			// Make sure we still have a service.
			if (audioService != null) {
				// Check if we have a seek bar.
				if (seekBar != null) {
					// A position of -1 means there is none, and the text falls back to "0:00"; for
					// example, 75000 goes through TimeFormatter.format.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						// Reset the progress to 0.
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// The self-post goes to the seek bar when one is present, and otherwise to
					// currentTimeView.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
					return;
				}
				// There is no seek bar here, so only the time text is updated.
				int position = audioService.getPosition();
				if (position != -1) {
					setCurrentTime(TimeFormatter.format(position));
				} else {
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. On
	 * return the grant is checked again, and a still-pending request moves on to the
	 * storage-permission stage; without the grant, the request is discarded.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50: {
				// canWriteSettings is re-queried because the result code of the settings screen
				// does not say whether the grant was given.
				if (canWriteSettings()) {
					// Save pending item.
					if ((pendingPermissionType != -1)
							&& (pendingItemId != -1)) {
						saveToStorageWithPermission(pendingPermissionType, pendingItemId);
					}
				} else {
					pendingPermissionType = -1;
					pendingItemId = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second stage of a sound request. The pending type and item are stored first, so that the
	 * rationale dialog callbacks and onRequestPermissionsResult can find them. The type itself is
	 * passed as the request code, so results 1, 2 and 3 map back to ringtone, notification and
	 * alarm.
	 */
	private void saveToStorageWithPermission(int permissionType, int itemId) {
		pendingPermissionType = permissionType;
		pendingItemId = itemId;

		// With the storage permission already granted, the sound is set at once; otherwise the
		// permission is requested, with or without a rationale first.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= android.content.pm.PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request waits for the user's answer; OK requests the
			// permission with the pending type as its code, while Cancel or dismissal clears the
			// pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
							                    int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(
												Radio76298.this,
												new String[]{
														android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE:
									default: {
										pendingPermissionType = -1;
										pendingItemId = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionType = -1;
								pendingItemId = -1;
							}
						}
				);
				return;
			} else {
				// Without a rationale, the permission is requested straight away; the outcome
				// arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
						new String[]{
								android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionType);
			}
		} else {
			// We have permission. Use it now.
			switch (permissionType) {
				// The type values 1, 2 and 3 map to the RingtoneManager ringtone, notification and
				// alarm constants; any other value sets nothing.
				case 1: {
					setMediaAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setMediaAsSound(itemId,
							RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setMediaAsSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// Reset after the immediate path, so a later onActivityResult does not repeat the
			// request.
			pendingPermissionType = -1;
			pendingItemId = -1;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the transport controls by view id. Play, pause and stop do nothing until the
	 * service is bound; previous and next move only the local list when the service is not on this
	 * playlist.
	 */
	@Override
	public void onClick(View v) {
		// Check we have a view.
		if (v == null) {
			return;
		}

		// Get the ID of the view that was clicked.
		int id = v.getId();

		// Play first hands this activity's playlist to the service, so the start applies to this
		// list; TRACK_INDEX is the current index, or 0 when there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				// The intent's action and class come from the bound service instance rather than
				// fixed names.
				Intent serviceIntent =
						new Intent(audioService.getPlayAction(),
								null, this, audioService.getClass());
				serviceIntent.putExtra(
						"com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX",
						playlist != null ?
								playlist.getCurrentIndex() :
								0);
				serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE",
						3);
				startService(serviceIntent);

				getEventPrefix();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			// Pause and stop are ignored silently while unbound.
			if (audioService == null) {
				return;
			}
			Intent serviceIntent =
					new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
			startService(serviceIntent);
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}
			Intent serviceIntent =
					new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
			startService(serviceIntent);
		} else if (id == R.id.prev) {
			// When the service holds this list, it moves the track itself. Otherwise only the
			// local current index moves, and the adapter is redrawn so the highlighted row
			// follows, without starting playback.
			if (isCurrentPlaylistPlaying()) {
				Intent serviceIntent =
						new Intent(audioService.getPreviousAction(),
								null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				// The same local-only move as previous, applied when the service is on another
				// list.
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent serviceIntent =
						new Intent(audioService.getNextAction(),
								null, this, audioService.getClass());
				startService(serviceIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL toggles to SEQUENTIAL, so the button alternates
			// between the two modes.
			Playlist.ShuffleMode mode = getPlaylistMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or a null
			// mode counts as OFF, so the first tap then selects ONE_TRACK.
			Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ?
					playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * The menu item id carries the adapter position, because onCreateTrackContextMenu adds each
	 * entry with the row position as its id. The group id selects the action, and any group not
	 * listed goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		// NO_POSITION means the item was not created for a row, so the base class handles it.
		if (position == RecyclerView.NO_POSITION) {
			return super.onContextItemSelected(item);
		}
		// Each handled group returns true at the end, even when its guards skip the action.
		switch (item.getGroupId()) {
			// Track info.
			case 6: {
				// Track info only records the item and shows progress dialog 3; the actual fetch
				// starts in onPrepareDialog for that id.
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(position);
					if (audioItem != null) {
						// Remember which item we pressed the menu button on,
						// and show the progress dialog.
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			// Play.
			case 14:
			// Both groups play the row and then go through the same analytics-name calls as a row
			// tap.
			case 15: {
				playTrackAt(position);
				getEventPrefix();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause.
			case 16: {
				// Pause the service if the playlist is the active one.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					// Pause applies only when the service is on this list and the row is its
					// current track; any other row is ignored.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent serviceIntent =
							new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			// Stop.
			case 17: {
				// Same guard as pause: stop acts only on the service's current track of this list.
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					Intent serviceIntent =
							new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
					startService(serviceIntent);
				}
				break;
			}
			// Clear download.
			case 18: {
				if (audioService == null) {
					break;
				}
				if (playlist == null) {
					break;
				}
				boolean changed = false;
				// True when the row is the track the service is using from this list, in which
				// case playback has to stop before the cached data is cleared.
				boolean serviceAction =
						playlist.isSameAs(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(position);
				// Stop first, then zero the cached size, so the service is not left playing data
				// being cleared.
				if (serviceAction) {
					// Stop the track, reset the playback location,
					// and clear the cache item.
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setItemSize(
								playlist.getUri(position), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemSize(
							playlist.getUri(position), 0);
					changed = true;
				}
				// The list is redrawn only if one of the two paths ran; with neither service
				// available, nothing changes.
				if (changed) {
					RecyclerView.Adapter adapter =
							recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Delete.
			case 19: {
				if (playlist == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem == null) {
					break;
				}
				// When the cache service is not bound, the delete is sent as a DELETE intent with
				// the item URI; when it is bound, the service is called directly.
				if (audioCacheService == null) {
					Intent cacheIntent =
							new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
					cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
							audioItem.uri);
					startService(cacheIntent);
				} else {
					audioCacheService.deleteItem(audioItem.uri);
				}
				break;
			}
			// Download and play.
			case 11: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Only downloadable, non-live items can be downloaded; live streams and
						// other items are ignored with no message.
						if (audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream()) {
							// Each PendingIntent gets its own request code from RequestCodes.next,
							// so the play intent and the nested load intent are not treated as the
							// same PendingIntent as an earlier one with the same action and
							// component.
							int pendingId = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;

							// Build the intent that plays the track once it is downloaded.
							Intent playIntent =
									new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY",
											null, this, AudioService.class);
							playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX",
									position);
							playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE",
									3);
							if (currentPlaylist != null) {
								playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
									Radio76298_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE",
										title);
							}
							// The play intent also carries a PendingIntent that reloads
							// "Radio76298_playlist.json", together with the list id, manager
							// prefix and title, so the track can be played after the download
							// finishes.
							Intent loadIntent = Radio76298_PlaylistManager.createLoadIntent(this,
									"Radio76298_playlist.json");
							playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							// This PendingIntent is the one the cache service receives, to fire
							// once the download completes.
							PendingIntent pending = PendingIntent.getService(this, pendingId,
									playIntent, 0);

							// If no PendingIntent could be made, the user sees an error toast and
							// no download starts.
							if (pending != null) {
								if (audioCacheService != null) {
									// Start the downloading service.
									audioCacheService
											.download(audioItem.uri,
													false, true, pending);
								} else {
									Intent cacheIntent =
											new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(),
													AudioCacheService.class);
									cacheIntent.putExtra(
											"com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
											audioItem.uri);
									cacheIntent.putExtra(
											"com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY",
											true);
									cacheIntent.putExtra(
											"com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT",
											pending);
									startService(cacheIntent);
								}
								getEventPrefix();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(
										Radio76298.this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG
								).show();
							}
						}
					}
				}
				break;
			}
			// Download.
			case 12: {
				if (playlist != null) {
					AudioItem audioItem =
							playlist.getItem(position);
					if (audioItem != null) {
						// Same eligibility rule as download-and-play; here the download is queued
						// without autoplay.
						if (audioItem.isDownloadable() &&
								!audioItem.type.isLiveStream()) {
							// With no bound cache service, the download is sent as an intent with
							// AUTOPLAY false; otherwise startDownload is called directly.
							if (audioCacheService == null) {
								Intent cacheIntent = new Intent(
										"com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
										audioItem.uri);
								cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY",
										false);
								startService(cacheIntent);
							} else {
								audioCacheService.startDownload(
										audioItem.uri);
							}
						}
					}
				}
				break;
			}
			// Cancel download.
			case 13: {
				if (playlist == null) {
					break;
				}
				// Cancel needs the bound cache service; there is no intent fallback for it.
				if (audioCacheService == null) {
					break;
				}
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			}
			// Ringtone.
			case 1: {
				// Sound requests run in two stages: without the write-settings grant, the settings
				// screen is offered first, and its result resumes at saveToStorageWithPermission.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						saveToStorageWithPermission(1, position);
					} else {
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			}
			// Notification sound.
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						saveToStorageWithPermission(2, position);
					} else {
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			}
			// Alarm sound.
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						saveToStorageWithPermission(3, position);
					} else {
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			}
			// Share.
			case 4: {
				if (shareAllowed) {
					// Create the intent.
					Intent shareIntent = null;

					// Create the intent to share the track.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// The text is the listening_to string built from the track label; the
							// station name is used instead when that text is empty.
							String title = buildTrackLabel(audioItem);

							if (title.length() == 0) {
								title = getString(R.string.listening_to,
										StationNames.getName(this, listTheme));
							}

							shareIntent =
									new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									title);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Builds the controls and list, restores track-info and menu state from a previous instance,
	 * and then either starts a manager load, builds the playlist from resources, or joins a load
	 * that is already running.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Use the base class method to restore the default state.
		super.onCreate(savedInstanceState);

		// Get a shared broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Initialize the activity title.
		setToolbarTitle(R.string.Radio76298_activity_title);

		// Check which music controls we have.
		ViewStub controls =
				(ViewStub) findViewById(R.id.music_controls);

		// Inflate the controls.
		if (controls != null) {
			// The stub is filled with radio_controls; an inflation that returns null hides the
			// stub.
			controls.setLayoutResource(R.layout.radio_controls);
			// NO_ID as the inflated id lets the inflated view keep its own layout id.
			controls.setInflatedId(View.NO_ID);
			View inflated = controls.inflate();
			if (inflated == null) {
				controls.setVisibility(View.GONE);
			}
		}

		// The buttons are looked up only if they are not already set; each one found gets this
		// activity as its click listener.
		if (playButton == null) {
			playButton =
					(ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton =
					(ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton =
					(ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Configure the playlist view.
		recyclerView =
				(RecyclerView) findViewById(R.id.recycler);
		// The list's size is set as fixed, so changes to its content do not trigger a full
		// relayout of the RecyclerView itself.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Get the current station.
		if (listTheme == -1) {
			// Only replaced while still unset.
			listTheme = StationNames.getDefaultIndex(this);
		}

		// Whether track info is being shown or fetched.
		boolean trackInfoPending;

		// A saved "ShowingTrackInfo", or a saved fetch item, marks track info as pending; that
		// later forces an immediate playlist load instead of the one-day staleness rule.
		if (savedInstanceState != null) {
			// Restore track info from a pending configuration change.
			trackInfoPending =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// An interrupted fetch counts as pending, even when no dialog was showing.
			if (pendingTrackItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
					"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restore other attributes.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady =
					savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction =
					savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			trackInfoPending = false;
		}

		// Obtain relevant activity data.
		Intent intent = getIntent();
		// Read only on a fresh creation, so recreation after a rotation does not start the
		// autoplay track again.
		if (intent != null && savedInstanceState == null) {
			// Check if we should autoplay a track.
			autoPlayTrack =
					intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		// Load the playlist.
		needsPlaylistRefresh = false;
		// If the manager is already loading, this activity waits for its broadcast; otherwise it
		// starts a load or builds the list itself.
		if (!Radio76298_PlaylistManager.isLoading(this)) {
			// Check if the playlist can be expanded.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio76298_track_types,
					R.array.Radio76298_track_files);

			// For an expandable list, the refresh menu entry is enabled and the load goes through
			// the manager; the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
			// broadcast.
			if (playlistExpandable) {
				long maxAgeMillis;

				needRefreshAction = true;

				// For example, recreation with dialog 2 open passes 0 and reloads at once, while a
				// normal start passes one day and keeps a fresher saved file.
				if (!showingTrackInfo && !trackInfoPending) {
					// Reload the playlist when it is older than a day.
					maxAgeMillis = 86400000L;
				} else {
					// Load the playlist immediately.
					maxAgeMillis = 0L;
				}
				loadPlaylistIfStale(maxAgeMillis);
			} else {
				// Build the playlist directly.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio76298/radio_playlist_24";
				Playlist.PlaylistBuilder resourceBuilder = builder
						.fromResources(this,
								R.array.Radio76298_track_files,
								R.array.Radio76298_track_titles,
								R.array.Radio76298_track_descriptions,
								R.array.Radio76298_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// expandPlaylist sets the same class-name id, so lists from both paths carry the
				// same id.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// The flags are recomputed only on a fresh start; after recreation they come from the
			// saved state.
			if (savedInstanceState == null) {
				// Check if the playlist can be expanded.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio76298_track_types,
						R.array.Radio76298_track_files);
			}
			// Rejoins a running expansion by showing the refresh animation.
			if (Radio76298_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Request volume control.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Configure the advertising frame.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Initialize the display rotation.
		Display display =
				((WindowManager) getSystemService(Context.WINDOW_SERVICE))
						.getDefaultDisplay();
		// The rotation is recorded only when a default display is returned.
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Set the initial toolbar color.
		applyToolbarColor(-1);
	}

	/**
	 * Managed dialogs: id 2 shows track info and id 3 shows progress while it is fetched. Each is
	 * created once until removeDialog discards it, and onPrepareDialog runs on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// Track info.
			case 2: {
				// The inflated view is kept in trackInfoView for onPrepareDialog and
				// onSaveInstanceState.
				trackInfoView =
						LayoutInflater.from(this)
								.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
							                    int which) {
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
			}
			// Progress while getting the track info.
			case 3: {
				// An indeterminate spinner whose cancel stops the fetch.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling stops the running task, forgets the item and removes the
						// dialog, so the next request creates a fresh one; with no task running, a
						// cancel changes nothing.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * Shows share as an always-visible action or removes it, and keeps the refresh item only when
	 * the list is expandable, starting a deferred refresh animation now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Setup the menu item for sharing.
		if (shareAsAction) {
			// A missing share item in the inflated menu is skipped.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Set up the menu item for refreshing the station.
		if (needRefreshAction) {
			// Stored so that start/stopRefreshAnimation can expand or collapse its action view
			// later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Honours a request made by startRefreshAnimation before the menu existed.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Use the base class method to create the menu.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		// Use the base class method to start loading the ad later.
		super.onDelayedAdLoad();

		// Configure the advertising frame.
		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, ad);
	}

	/**
	 * Cancels a running info task and drops references before the base class cleanup.
	 */
	@Override
	public void onDestroy() {
		// Cancel a pending task to show track information.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		// Clear references to the audio service.
		audioService = null;

		// Use the base class method to clean up whatever we created.
		super.onDestroy();
	}

	/**
	 * Handles a selection in the options menu.
	 *
	 * @param item selected option.
	 * @return true if the selection was handled here, otherwise the result of
	 * the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle cases leave this false, so those items also reach the base class; the repeat
		// cases count as handled only when a playlist exists.
		boolean handled = false;

		// See which menu item was selected.
		switch (item.getItemId()) {
			// A null message means no toast is shown for menu-driven changes.
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				// Without a playlist, the repeat choice is ignored and passed to the base class.
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					handled = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			// Only shows a toast and does not scroll the list.
			case R.id.goto_current_track: {
				// Show a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The list position is saved first, so that refreshAdapter can restore it once the
				// expanded list arrives.
				saveListPosition();
				expandPlaylist();

				getEventPrefix();
				getActivityTitleForAnalytics();

				handled = true;

				break;
			}
			case R.id.stop: {
				// Reported as handled even when the service is not bound.
				if (audioService != null) {
					Intent serviceIntent =
							new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			}
			case R.id.share: {
				// Create the text to share.
				String label = "";
				// Prefers the service's now-playing text, unless it is empty or equal to the
				// no_track string. With text T and a remote item with URI U, the label becomes the
				// listening_to form of T, followed by a space and U.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track)))
					{
						label = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					// A remote item's URI is appended even when no now-playing text was used, in
					// which case the label is the URI alone.
					if (audioItem != null && audioItem.isRemote()) {
						if (label.length() > 0) {
							label = label + " ";
						}
						label = label + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					label = buildTrackLabel(playlist.getCurrentItem());
				}

				// The station name from listTheme is the last fallback, so the shared text is
				// never empty.
				if (label.length() == 0) {
					label = getString(R.string.listening_to,
							StationNames.getName(this, listTheme));
				}

				// Create the intent to share the text.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, label);

				startActivity(shareIntent);
				handled = true;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and player state on every pause.
	 */
	@Override
	public void onPause() {
		super.onPause();

		// Save the state of the list.
		saveListPosition();

		// Clear the retaining flag.
		retainingInstance = false;
	}

	/**
	 * For id 2, fills the track-info view from the trackInfo fields; for id 3, starts the
	 * background fetch for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Use the base class method to do the default preparations.
		super.onPrepareDialog(id, dialog);

		// The fields are filled only while showingTrackInfo is set and the view exists.
		if (id == 2) {
			// An empty or missing title shows the track_has_no_title string.
			if (showingTrackInfo && trackInfoView != null) {
				TextView field;
				View heading;
				View line;

				// Set the track title.
				field = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (field != null) {
					field.setText((trackInfoTitle != null) &&
							(trackInfoTitle.length() > 0) ?
							trackInfoTitle :
							getString(R.string.track_has_no_title));
				}

				// Check if the artist is available.
				heading = trackInfoView
						.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				field = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, stream data, description) is shown
				// only when its text is non-empty, and its heading, divider and text are shown or
				// hidden together.
				if ((trackInfoArtist != null) &&
						(trackInfoArtist.length() > 0)) {
					// Set the artist.
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(trackInfoArtist);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}

				// Check if the album is available.
				heading = trackInfoView
						.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				field = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) &&
						(trackInfoAlbum.length() > 0)) {
					// Set the album.
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(trackInfoAlbum);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}

				// Check if the year is available.
				heading = trackInfoView
						.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				field = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if ((trackInfoYear != null) &&
						(trackInfoYear.length() > 0)) {
					// Set the year.
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(trackInfoYear);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}

				// Check if the shoutcast data is available.
				heading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				field = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) &&
						(trackInfoShoutcast.length() > 0)) {
					// Set the shoutcast data.
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(trackInfoShoutcast);
						field.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}

				// Check if the track description is available.
				heading = trackInfoView
						.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				field = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				// The description section also restores the saved scroll offset.
				if ((trackInfoDescription != null) &&
						(trackInfoDescription.length() > 0)) {
					// Set the track description.
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (field != null) {
						field.setText(trackInfoDescription);
						field.setVisibility(View.VISIBLE);

						// Restore the scroll position.
						final ScrollView scrollView = (ScrollView)
								trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after the dialog has laid out its text;
							// scrolling earlier would be limited by a zero content height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (field != null) {
						field.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// A live stream goes to StreamInfoTask, unless its URI matches lastBadHtml; an asset
			// goes to AssetInfoTask through a descriptor; anything else goes to UrlInfoTask. Each
			// route keeps its task in trackInfoTask so that cancel and onDestroy can stop it.
			TrackInfoCallback listener;

			// Check if there is a pending track info item.
			if (pendingTrackItem != null) {
				// Local copy for thread safety.
				final AudioItem item = pendingTrackItem;

				// Check if the track is live.
				if (item.type.isLiveStream()) {
					// A URI that equals lastBadHtml, or is null, skips the fetch and shows the
					// dialog with empty stream info.
					if (!isDifferentFromLastBad(item.uri)) {
						// Show the track without stream info.
						showTrackInfo(item, StreamInfo.empty());
						return;
					}

					// Remember the item.
					pendingTrackItem = item;

					// Create the listener.
					StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
						@Override
						public void onStreamInfo(final StreamInfo streamInfo) {
							showTrackInfo(item, streamInfo);
						}
					};

					// Get the stream information.
					StreamInfoTask task = new StreamInfoTask(streamListener);
					// Kept so that the progress dialog's cancel can stop the task.
					trackInfoTask = task;
					task.execute(item.uri);
					return;
				} else {
					// Remember the item.
					pendingTrackItem = item;

					// Create the listener.
					listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(final TrackInfo trackInfo) {
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
							// The fetched title wins only when it is non-empty; otherwise the
							// playlist title is used. Artist, album and year become empty when no
							// info came back.
							trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
							// When info came back, its artist, album and year are copied as they
							// are.
							trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
							trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
							trackInfoYear = trackInfo != null ? trackInfo.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};

					// Asset paths are opened through the AssetManager; any other URI is fetched as
					// a URL.
					if (item.isAsset()) {
						// Create an asset task.
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						try {
							// Get the asset descriptor.
							String path = item.uri;
							// For example, the folder "Radio76298/radio_playlist_24" and the URI
							// "a.mp3" give "Radio76298/radio_playlist_24/a.mp3"; a null or empty
							// folder uses the URI alone.
							String folder = playlist != null ? playlist.folder : "Radio76298/radio_playlist_24";
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor descriptor =
									getAssets().openFd(path);
							task.execute(descriptor);
						} catch (IOException exception) {
							// Unable to create the descriptor.
							exception.printStackTrace();
							// The dialog removal and toast are posted, so they run after the
							// current showDialog call finishes.
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										Toast.makeText(Radio76298.this,
												getString(R.string.error_getting_track_info,
														item.uri),
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					} else {
						// Create a URL task.
						UrlInfoTask task = new UrlInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
						return;
					}
				}
			} else {
				// With no item pending, the progress dialog is posted for removal and an error
				// toast is shown.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
							Toast.makeText(Radio76298.this,
									R.string.error_selecting_track,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes 1 to 3 are the pending sound types. Only a grant in the first result sets
	 * the sound; the pending values are cleared in every case, including codes passed to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If the permission request was allowed...
				if ((grantResults.length > 0) &&
						(grantResults[0] ==
								android.content.pm.PackageManager.PERMISSION_GRANTED)) {
					setMediaAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If the permission request was allowed...
				if ((grantResults.length > 0) &&
						(grantResults[0] ==
								android.content.pm.PackageManager.PERMISSION_GRANTED)) {
					setMediaAsSound(pendingItemId,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If the permission request was allowed...
				if ((grantResults.length > 0) &&
						(grantResults[0] ==
								android.content.pm.PackageManager.PERMISSION_GRANTED)) {
					setMediaAsSound(pendingItemId,
							RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode,
						permissions, grantResults);
				break;
			}
		}
		// Cleared after every result, so a stale item id is never reused.
		pendingPermissionType = -1;
		pendingItemId = -1;
	}

	/**
	 * When an expandable list returns to view, an EXPANDED status expands it again, and a SAVED
	 * status reloads it only if it is over a day old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Refresh the playlist if it can be expanded.
		if (playlistExpandable) {
			// Ads resume only for expandable lists, before the status is read.
			AdManager.resume();
			PlaylistStatus status = Radio76298_PlaylistManager.readStatus(this);
			// A full re-expansion is done in place of the staleness load.
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// Reload the playlist when it is older than a day.
				loadPlaylistIfStale(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Restore any saved instance state from the base class first.
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks the configuration change before the base class supplies the retained object.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Remember we are handling a configuration change.
		retainingInstance = true;

		// Save and return any shared custom non-configuration instance data.
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves everything onCreate restores; the scroll offset of an open info dialog is read from
	 * its live view first.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the item whose track info is being fetched.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		// Save the track info.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while dialog 2 is showing; otherwise the last stored
		// value is not saved.
		if (showingTrackInfo && (trackInfoView != null)) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		// Save other attributes.
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService and registers the three local receivers. Each registration is guarded
	 * by a null field, and onStop unregisters and nulls the same fields, so registrations and
	 * removals stay paired.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Update the player mode.
		playerMode = PodcastPreferences
				.getPlayerType(this);

		// Bind to the local service.
		if (!serviceBound && !bindRequested) {
			// Set before binding, so a second onStart before the connection arrives does not bind
			// again.
			bindRequested = true;

			Intent bindIntent =
					new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START",
							null, this, AudioService.class);
			bindIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE",
					3);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Register the audio service receiver.
		if (audioServiceReceiver == null) {
			// Local broadcasts stay inside this process; the filter covers every action
			// AudioServiceReceiver handles.
			IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Register the set-ringtone service receiver.
		if (setRingtoneReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Register the playlist manager receiver.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.qualato.Heavy.Metal.Radio.Radio76298.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76298.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76298.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76298.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Refreshes the controls when the service is already bound.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist, cancels the cache sync, unbinds, unregisters the receivers and
	 * drops cached views; onStart undoes these steps.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressRunnable);
		}

		// Save the playlist.
		if (playlistExpandable) {
			// Skipped while the manager is already saving.
			if (!Radio76298_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		// Cancel a pending sync task.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind the local service.
		if (serviceBound) {
			// Unbinding resets both flags, so the next onStart binds again.
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unregister the audio service receiver.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister the set-ringtone service receiver.
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister the playlist manager receiver.
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Release references.
		trackTitleView = null;
		// Together with trackTitleView, these views are looked up again on return; the null title
		// also makes updatePlaybackUi rewrite it.
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * Called with a base colour and a swatch; -1 for the base leaves the controls background
	 * unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int baseColor, int swatchColor) {
		// The base colour is applied to the controls background only when one is given.
		if (baseColor != -1) {
			toolbarColor = baseColor;
			LinearLayout layout =
					(LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		// Set the highlight color.
		applyToolbarColor(swatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// Determine whether this Activity handles a custom theme window color.
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// Return the Activity title for analytics.
		return getString(R.string.Radio76298_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Return the activity type.
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		// Enable the toolbar.
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Uses the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		// Return whether the parent is reachable in this configuration.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Return a list of class names to try to find parents for.
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Negative positions are ignored; any other position goes to playTrackAt.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Every entry uses the row position as its item id, so that onContextItemSelected can recover
	 * the row; the group ids 6, 1, 2, 3 and 4 select track info, ringtone, notification, alarm and
	 * share.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Track info is offered only for a row with an item.
			menu.add(6, position, 0,
					R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Check if we should show additional options.
		if (ringtoneAllowed && hasTelephony()) {
			// Ringtone also requires telephony, matching the check in setMediaAsSound.
			menu.add(1, position, 0,
					R.string.audio_context_menu_ringtone);
		}
		if (notificationAllowed) {
			menu.add(2, position, 0,
					R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, position, 0,
					R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, position, 0,
					R.string.audio_context_menu_share);
		}
	}

	/**
	 * Builds the share text for an item. For example, title T, artist A, no album and year Y give
	 * "T (A, Y)"; album B alone gives "T (B)". A remote item adds a space and its URI, and an item
	 * without a title uses its URI or empty text.
	 */
	private String buildTrackLabel(AudioItem item) {
		String title = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				title = item.title;
				// Parentheses are added only when at least one of artist, album or year is
				// present.
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title = title + ", " + year;
						}
					} else if (hasYear){
						title = title + year;
					}
					title += ")";
				}
				// Remote items always have their URI appended after the title text.
				if (item.isRemote()) {
					String link = item.uri;
					if (title.length() > 0) {
						title += " ";
					}
					title += link;
				}
			} else {
				// With no title, the URI stands alone; if it is also empty, the label is empty.
				String link = item.uri;
				if (link != null && link.length() > 0) {
					title = item.uri;
				}
			}
		}
		// The result is always wrapped in the listening_to string.
		return getString(R.string.listening_to, title);
	}

	/**
	 * Asks the manager to load the saved JSON list unless it is older than maxAgeMillis;
	 * PlaylistManagerReceiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
	 */
	private void loadPlaylistIfStale(long maxAgeMillis) {
		// Load the playlist.
		Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76298.PlaylistManager.action.LOAD",
				null, this, Radio76298_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
				"Radio76298_playlist.json");
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the task fields at once, then posts the dialog swap to the handler, so the UI work
	 * runs on the activity thread whichever thread the task listener calls from.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackItem = null;

		// Progress dialog 3 is removed before dialog 2 is filled and shown.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Replace the progress dialog with the track info dialog.
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * Fills the trackInfo fields from stream info; artist, album and year are left empty for
	 * streams.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo info) {
		String shoutcast;

		// Build the shoutcast data.
		if (info != null && info != StreamInfo.empty()) {
			String line = System.getProperty("line.separator");
			// When a song title is known, it follows the item title after two line separators;
			// otherwise the item title stands alone.
			trackInfoTitle = info.getSongTitle().length() > 0 ?
					item.title + line + line + info.getSongTitle() :
					item.title;
			// A non-zero status shows online and zero shows offline, followed by lines for current
			// and unique listeners, peak, maximum and bitrate.
			shoutcast = getString(info.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline) + line
					+ getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners) + line
					+ getString(R.string.metadata_peak_listeners,
							info.peakListeners) + line
					+ getString(R.string.metadata_max_listeners,
							info.maxListeners) + line
					+ getString(R.string.metadata_bitrate,
							info.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}

		// Set the metadata.
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the mode to this list and to the service's list, which can be the same object, and
	 * persists its name under "PLAYLIST_MODE".
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode,
	                            String message) {
		// Change the mode.
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist listItem = null;
		if (audioService != null) {
			listItem = audioService.getPlaylist();
		}
		// The service's list is updated too, so a list the service plays from that is not this
		// activity's instance gets the mode as well.
		if (listItem != null) {
			listItem.shuffleMode = mode;
		}

		// Update the preferences.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the mode is stored before the toast appears.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			// Display the shuffle mode.
			showToast(message);
		}
	}

	/**
	 * The same pattern for repeat: the service setter, the local field, and "REPEAT_MODE" in the
	 * preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Change the mode.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update the preferences.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			// Display the repeat mode.
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener; the listener's switch on the button value tells OK from
	 * Cancel.
	 */
	private void showConfirmDialog(String message,
	                               DialogInterface.OnClickListener listener,
	                               DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Exactly one of play and pause is visible, and pause shows only when playing is true and the
	 * service holds this list.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean buttonsState = playing && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (buttonsState) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (buttonsState) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URI or one equal to lastBadHtml.
	 */
	private boolean isDifferentFromLastBad(String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * Stores the pending request, then offers the system write-settings screen for this package;
	 * its result returns to onActivityResult with code 50.
	 */
	private void requestWriteSettingsPermission(int permissionType,
	                                            int itemId) {
		pendingPermissionType = permissionType;
		pendingItemId = itemId;

		// Open a confirmation dialog.
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
					                    int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse(
										"package:com.qualato.Heavy.Metal.Radio"));
								// If the user declines or dismisses instead, the listeners below
								// clear the pending values.
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingPermissionType = -1;
								pendingItemId = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingItemId = -1;
					}
				}
		);
	}

	/**
	 * Hands a freshly loaded list to the service without losing its position. If the service has a
	 * list that is neither this activity's list nor a match for the loaded one, the method returns
	 * and the service keeps its own list. Otherwise the loaded list takes the service's current
	 * index and playback state.
	 */
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// Use the loaded playlist with the audio service.
		if (audioService != null && loadedPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// Make sure the lists are loaded.
				Playlist.prepare();
				// When the service already holds this activity's list object, no index mapping is
				// needed.
				if (!serviceList.equals(playlist)) {
					if (!serviceList.isSameAs(loadedPlaylist)) {
						return;
					}

					// Ensure the lists have the same current index.
					int index = serviceList.getCurrentIndex();
					// The service list's index is trusted only when the item at that index is the
					// service's current item; otherwise the current item is searched in the loaded
					// list, first as an item and then by URI, and -1 stands for not found.
					if (index == -1 ||
							!AudioItem.areSame(
									serviceList.getItem(index),
									audioService.getCurrentItem())) {
						AudioItem item =
								audioService.getCurrentItem();
						if (item != null) {
							index = loadedPlaylist
									.indexOf(item);
							if (index == -1) {
								index = loadedPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index)) {
						loadedPlaylist.setCurrentIndex(index);
					}
				}
				// The state is copied even when the index could not be matched.
				loadedPlaylist.playbackState =
						audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * A single Toast is reused, so quick repeated taps replace its text instead of queueing
	 * toasts.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// Display the mode change.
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
	 * A swatch of -1 takes the primary colour of the toolbar theme, or keeps the previous accent
	 * if there is no theme. The secondary colour is derived from the accent, and the accent tints
	 * the play, pause and stop icons and the title and time text.
	 */
	private void applyToolbarColor(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarTheme =
					ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				swatchColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.resolveTheme(this, toolbarTheme));
				accentColor = swatchColor;
			}
		} else {
			accentColor = swatchColor;
		}
		// Starts equal to the accent and is replaced only when a toolbar theme resolves.
		secondaryColor = accentColor;
		int toolbarTheme =
				ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
		}
		ImageView image =
				(ImageView) findViewById(R.id.play);
		if (image != null) {
			image.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		image = (ImageView) findViewById(R.id.pause);
		if (image != null) {
			image.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView text =
				(TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		image = (ImageView) findViewById(R.id.stop);
		if (image != null) {
			image.setColorFilter(accentColor,
					PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid row with an item, a non-live
	 * item, and telephony for ringtones, with a toast for each failure, before starting
	 * SetRingtoneService.
	 */
	private void setMediaAsSound(int itemId, int type) {
		// Make sure we have external storage.
		if (isExternalStorageMounted()) {
			// Make sure we have a playlist.
			if (playlist != null) {
				AudioItem item = null;

				// Get the selected item.
				if (playlist.isValidIndex(itemId)) {
					item = playlist.getItem(itemId);
				}
				if (item != null) {
					// Check if the item is live.
					if (item.type.isLiveStream()) {
						// getRingtoneTypeName accepts only the three RingtoneManager types, which
						// are the only values passed here.
						Toast.makeText(this,
						getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type ==
									RingtoneManager.TYPE_RINGTONE) {
						// Display a "not on WiFi" error.
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						// Set the media as sound.
						Intent intent = new Intent(this, SetRingtoneService.class);
						// Passes the item, the playlist folder and the RingtoneManager type; the
						// service replies with RINGTONE_SET or ERROR broadcasts.
						intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// Set an error message.
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
						getRingtoneTypeName(type)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Finds the view lazily and does nothing if the layout has none.
	 */
	private void setCurrentTime(String value) {
		// Make sure the view exists.
		if (currentTimeView == null) {
			currentTimeView =
					(TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	/**
	 * Moves the local index, then sends the play intent for that index only when the adapter has
	 * an item there and the service is bound; if the service is not yet connected, it binds with
	 * the same intent.
	 */
	private void playTrackAt(int index) {
		// Change the current index of the playlist.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		// The item is taken from the adapter rather than from the playlist, so an index outside
		// the adapter plays nothing.
		PlaylistAdapter adapter =
				(PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = adapter.getItem(index);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// Tell the service what track we want to play.
			Intent intent =
					new Intent(audioService.getPlayAction(),
							null, this,	audioService.getClass());
			intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);

			startService(intent);

			// Clear the current track title, so that we set it again.
			trackTitleView = null;

			// Bind to the service to update the UI now, or after it starts.
			if (!serviceBound) {
				// Marks the bind as requested, so onStart does not start another.
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * Also records the text in statusText, so it survives recreation and the stop logic can
	 * compare it.
	 */
	private void setTrackTitle(String title) {
		// Keep track of status text.
		this.statusText = title;

		// Make sure the view exists.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		int id;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			default:
				// The message includes the rejected value.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(id);
	}

	/**
	 * Always returns "radio_event".
	 */
	private static String getEventPrefix() {
		// Return the event prefix for Radio.
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Stores a template playlist in the manager, then sends the EXPAND request with the four
	 * resource array ids and the save file. The manager answers with PLAYLIST_EXPANDED, or with an
	 * ERROR whose status is ERROR_EXPANDING, and either reply stops the refresh animation.
	 */
	private void expandPlaylist() {
		// Expand the playlist.
		Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76298.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Radio76298_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio76298/radio_playlist_24";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		// setLoadedPlaylist is called before startService.
		Radio76298_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio76298_track_files);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio76298_track_titles);
		intent.putExtra(
				"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio76298_track_descriptions);
		intent.putExtra(
				"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio76298_track_types);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
				"Radio76298_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to write the file once expansion ends.
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and later only swaps in the playlist, restores the scroll position,
	 * then handles one pending autoplay or refresh start.
	 */
	private void refreshAdapter() {
		// Check if we have a view for the playlist.
		if (recyclerView == null) {
			return;
		}

		// A first call installs a PlaylistAdapter with this activity as all three listeners.
		if (recyclerView.getAdapter() == null) {
			// Update the list.
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this,
					playlist, R.layout.audio_list_row_radio76298));
		} else {
			PlaylistAdapter adapter =
					(PlaylistAdapter)
							recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		// Restore the position.
		restoreListPosition();

		// Playback changes need both a list and a bound service; otherwise the one-time requests
		// stay pending for the service connection.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Play the specified track.
				boolean sameService =
						playlist.isSameAs(audioService.getPlaylist());
				// A track starts only if the service is stopped, or paused on another list. For
				// example, a service paused on this same list drops autoPlayTrack without playing.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameService)) {
					playTrackAt(autoPlayTrack);
				}

				// The one-time request is handled.
				autoPlayTrack = -1;
			} else {
				// Check if we need to play something.
				if (!needsPlaylistRefresh) {
					// Nothing to start, and needsPlaylistRefresh stays false.
					return;
				}
				boolean sameService =
						playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !sameService)) {
					playTrackAt(0);
				}
			}

			// The one-time request is handled.
			needsPlaylistRefresh = false;
		}
	}

	/**
	 * Mode 0 is MODE_PRIVATE; shuffle and repeat preferences live in this named file.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(
				"com.qualato.Heavy.Metal.Radio.AudioActivity", 0);
	}

	/**
	 * Priority: the local playlist's mode, then the service's mode, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * With no saved value, it scrolls to row 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, the playback state name and the current index in this
	 * activity's private preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION, for example when no row is fully visible, is stored as 0.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}

			// Save the index of the first completely visible item in the list,
			// the state of the player and the current track index.
			SharedPreferences prefs =
					getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Start editing the preferences.
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// Update the list position.
					editor.putInt("listIndex", index);

					// Update the player state and the current track index.
					if (playlist != null) {
						// Written only when a playlist exists.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// Save the changes.
					editor.commit();
				}
			}
		}
	}

	/**
	 * True whenever the service holds a list matching this one, whether it is playing, paused or
	 * stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {
		boolean result = false;
		if ((audioService != null) &&
				(playlist != null) &&
				playlist.isSameAs(audioService.getPlaylist())) {
			result = true;
		}
		return result;
	}

	/**
	 * Below API 23 (M), no runtime grant exists, so writing counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean allowed = true;
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allowed = Settings.System.canWrite(this);
		}
		return allowed;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephony == null) ||
				(telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Only the mounted state counts.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Expands the refresh action view when the item exists; otherwise it sets
	 * startProgressWhenReady so onCreateOptionsMenu can start it later.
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
	 * Always clears the deferred request, even when there is no item.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Touches the controls only when the service holds this list. It rewrites the title while it
	 * is cleared, shows the time, restarts the one-second progress posts while playing, and sets
	 * the play/pause buttons.
	 */
	private void updatePlaybackUi() {
		// Only touch the UI if the service is showing this list.
		if (audioService != null && isCurrentPlaylistPlaying()) {
			// Update the progress UI if we have a track.
			if (audioService.hasTrack()) {
				// Show the track title if it has not been set.
				if (trackTitleView == null) {
					// The title is rewritten only after trackTitleView was nulled.
					setTrackTitle(audioService.getNowPlayingText());
				}

				// Update the current time.
				int position = audioService.getPosition();
				setCurrentTime(position != -1 ?
						TimeFormatter.format(position) :
						"0:00");

				// Start tracking the position while playing.
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing first keeps only one pending progress post, however often this
					// runs.
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000L);
				}
			} else {
				// Set the current track position back to zero.
				setCurrentTime("0:00");
			}

			// Update the playback state.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Hands the current list to the manager, then sends SAVE with the JSON file name.
	 */
	private void savePlaylist() {
		// Save the playlist.
		Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76298.PlaylistManager.action.SAVE",
				null, this, Radio76298_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
				"Radio76298_playlist.json");
		// The manager reads the list set here when the SAVE runs.
		Radio76298_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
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
	 * Reacts to manager replies. A loaded or expanded list becomes the active list and keeps the
	 * current repeat and shuffle modes; PLAYLIST_NOT_LOADED triggers an expansion; an ERROR with
	 * ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.qualato.Heavy.Metal.Radio.Radio76298.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Determine whether the audio service has the loaded playlist.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// A loaded list keeps the current repeat and shuffle modes.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				// The modes are read before the list is replaced, so the old list's settings carry
				// over.
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Get a local copy of the loaded playlist.
				Playlist loadedPlaylist =
						Radio76298_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// Set the loaded playlist as the active playlist.
					playlist = loadedPlaylist;
					// The service gets the loaded list only after the modes are copied.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Sync happens before refreshAdapter, so any autoplay there sees the service's
					// updated list.
					syncServicePlaylist(playlist);

					// Update the list.
					refreshAdapter();

					// Save the playlist.
					savePlaylist();

					// Set the player to the loaded playlist.
					if (playing) {
						// playing was computed before the swap: it is true when the service had no
						// list or one matching the old list.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					// Update the playback UI.
					updatePlaybackUi();
					// A paused service on this list restarts the blinking time, as the Paused
					// broadcast does.
					if (audioService != null && isCurrentPlaylistPlaying() &&
							audioService.getState() ==
									AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76298.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist.
				expandPlaylist();
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76298.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Determine whether the audio service has the loaded playlist.
				boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// The same mode carry-over as the loaded case.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
						playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// Get a local copy of the loaded playlist.
				Playlist loadedPlaylist =
						Radio76298_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					// Set the loaded playlist as the playlist.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					// Refresh the adapter.
					refreshAdapter();

					// Set the player to the loaded playlist.
					if (playing) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Reset the menu item.
				stopRefreshAnimation();
			} else if (!"com.qualato.Heavy.Metal.Radio.Radio76298.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.qualato.Heavy.Metal.Radio.Radio76298.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Get the playlist status, if any.
				String statusName = intent.getStringExtra(
						"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a name outside PlaylistStatus;
					// only ERROR_EXPANDING is acted on.
					PlaylistStatus status =
							PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING: {
							// Reset the menu item.
							stopRefreshAnimation();
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies AudioService broadcasts to the controls, but only while the service holds this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore broadcasts if the service is not playing our list.
			if (!isCurrentPlaylistPlaying()) {
				// Broadcasts about another list are ignored.
				return;
			}

			// The state name is mapped with valueOf; each state updates the title, buttons,
			// blinker and time, and the list is redrawn afterwards.
			if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
				// Update the audio controls.
				String stateName =
						intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
				intent.getIntExtra(
						"com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE",
						0);
				// The name must match an AudioService.PlaybackState constant.
				AudioService.PlaybackState state =
						AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing: {
						// Set the title to that of the audio service.
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						// Preparing counts as playing for the buttons, so pause appears before
						// audio starts.
						updatePlayPauseButtons(true);

						// Preparing, Playing and Stopped stop the blinking and show the time; Paused
						// starts it.
						if ((titleBlinker != null) &&
								(currentTimeView != null)) {
							// The blinker stops and the time is made visible, in case a paused
							// blink left it hidden.
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Reset the seek bar.
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						// Reset the current time to 0:00.
						setCurrentTime("0:00");
						break;
					}
					case Playing: {
						// Update the UI for the new state.
						updatePlaybackUi();
						// Called after updatePlaybackUi, which sets the buttons too, with the same
						// value.
						updatePlayPauseButtons(true);

						if (titleBlinker != null &&
								currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					}
					case Paused: {
						updatePlayPauseButtons(false);

						// Paused starts the blinking time.
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;
					}
					case Stopped: {
						// Reset the seek bar.
						if (seekBar == null) {
							// Looked up here so a stop can reset the bar.
							seekBar = (SeekBar)
									findViewById(
											R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						// Reset the current time to 0:00.
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);

						if (titleBlinker != null) {
							if (currentTimeView != null) {
								titleBlinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}

						// Clear the title unless it shows that there is no track.
						if (statusText != null &&
								!statusText.equals(
										getString(R.string.no_track))) {
							// Blanks the title unless it already shows no_track; the
							// NOW_PLAYING_TEXT_CHANGED handler keeps it blank while stopped.
							setTrackTitle("");
						}
						break;
					}
				}

				// Notify the adapter that the data set changed.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// Redrawn so the rows reflect the new state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the seek bar.
				if (seekBar != null) {
					// A missing SEEK_POSITION counts as 0 and shows "0:00".
					int position = intent.getIntExtra(
							"com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(position);
					String value = TimeFormatter.format(position);
					setCurrentTime(value);
				} else {
					// Update the position in the audio controls.
					int position = intent.getIntExtra(
							"com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION",
							0);
					String text = TimeFormatter.format(position);
					setCurrentTime(text);
				}
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update the track title to what is playing.
				String text = intent.getStringExtra(
						"com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. While stopped, new text becomes empty unless the
				// title already shows no_track, so a stop is not followed by a fresh title.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() ==
								AudioService.PlaybackState.Stopped) {
					// Keep the title cleared while stopped.
					if (statusText != null &&
							!statusText.equals(
									getString(R.string.no_track))) {
						// For example, after a stop with statusText "Song", a new text "Next" is
						// replaced by empty text.
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
				// Display the error.
				String error =
						intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
				// A null message leaves the title unchanged.
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * Brings the cache state of the playlist's items up to date.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * The activity whose playlist and services are reconciled; the task reads its fields from
		 * the background thread.
		 */
		Radio76298 radio;

		/**
		 * For each item of the playlist that has a cache entry: a pinned entry whose file is not
		 * confirmed is unpinned, and a DOWNLOADED entry is pinned if its file is confirmed and
		 * reset to NONE otherwise. With a bound audio service, QUEUED items also start downloading
		 * when downloads are allowed, stale PLAYING or STREAMING entries become STOPPED, and the
		 * current item gets STREAMING, PLAYING or PAUSED. The result reports whether anything
		 * changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if ((radio.playlist != null) && (radio.audioCacheService != null)) {
				// Confirming a file also requires hasWiFi, so with hasWiFi false every pinned
				// entry is unpinned and every DOWNLOADED entry is reset to NONE.
				boolean hasWiFi = NetworkState.isWifi();
				boolean automatic = NetworkState.isDownloadAllowed();
				if (radio.audioService != null) {
					// Access the current item.
					boolean sameList = radio.playlist.isSameAs(radio.audioService.getPlaylist());
					// When the service plays another list, the empty item stands in for the
					// current one, so no row counts as current.
					AudioItem current = sameList ?
							radio.audioService.getCurrentItem() :
							AudioItem.empty();

					// Examine the list to find downloaded items.
					int length = radio.playlist.size();
					for (int i = 0; i < length; ++i) {
						// Break if we are cancelled.
						if (isCancelled()) {
							break;
						}

						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String trackUrl = item.uri;
						boolean isCurrent = AudioItem.areSame(item, current);

						// Check if the item exists.
						if (radio.audioCacheService.hasItem(trackUrl)) {
							// Get the item.
							CacheItem cacheItem =
									radio.audioCacheService.getItem(trackUrl);

							// Determine if the file exists.
							if (cacheItem.pinned) {
								// Requires a non-empty file name whose path from the cache service
								// exists on disk.
								boolean exists =
										hasWiFi && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists();
								if (!exists) {
									// Unpin the item.
									radio.audioCacheService.setItemPinned(trackUrl, false);
									changed = true;
								}
							} else {
								// Check if the item is downloaded.
								if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									// The same existence test decides between pinning and
									// resetting.
									boolean exists =
											hasWiFi && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists();
									if (exists) {
										// Pin the item.
										radio.audioCacheService.setItemPinned(trackUrl, true);
									} else {
										// Reset the item.
										radio.audioCacheService.setItemState(
												trackUrl,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}

							// Handle automatic state changes.
							CacheItem.CacheState state =
									cacheItem.state;
							// The state read here is the one fetched before the updates above.
							if (automatic &&
									(state == CacheItem.CacheState.QUEUED)) {
								// Start downloading the item.
								if (item.isDownloadable() &&
										!item.type.isLiveStream()) {
									radio.audioCacheService.startDownload(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) {
								// Tag the item as stopped if it is not the
								// current item.
								if (!sameList || !isCurrent) {
									// Only the current item of the service's list may stay PLAYING
									// or STREAMING.
									radio.audioCacheService.setItemState(
											trackUrl,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}

						// Continue if we don't have the current item.
						if (!isCurrent || !sameList) {
							// The remaining steps apply only to the service's current item.
							continue;
						}

						// Update the current item.
						if (radio.audioService.isPlaying()) {
							// Streaming playback and playing from a file are recorded as separate
							// states.
							if (radio.audioService.isStreaming()) {
								radio.audioCacheService.setItemState(
										trackUrl,
										CacheItem.CacheState.STREAMING);
							} else {
								radio.audioCacheService.setItemState(
										trackUrl,
										CacheItem.CacheState.PLAYING);
							}
							changed = true;
						} else if (radio.audioService.isPaused()) {
							radio.audioCacheService.setItemState(
									trackUrl,
									CacheItem.CacheState.PAUSED);
							changed = true;
						}
					}
				} else {
					// Examine the list to find downloaded items.
					int length = radio.playlist.size();
					// Without an audio service, only the file checks run; no playback states are
					// touched.
					for (int i = 0; i < length; ++i) {
						// Break if we are cancelled.
						if (isCancelled()) {
							break;
						}

						AudioItem item = radio.playlist.getItem(i);
						if (item == null) {
							continue;
						}
						String trackUrl = item.uri;

						// Check if the item exists.
						if (radio.audioCacheService.hasItem(trackUrl)) {
							// Get the item.
							CacheItem cacheItem =
									radio.audioCacheService.getItem(trackUrl);

							// Determine whether the file exists.
							if (cacheItem.pinned) {
								boolean exists =
										hasWiFi && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists();
								if (!exists) {
									// Unpin the item.
									radio.audioCacheService.setItemPinned(trackUrl, false);
									changed = true;
								}
							} else {
								// Check if the item is downloaded.
								if (cacheItem.state ==
										CacheItem.CacheState.DOWNLOADED) {
									boolean exists =
											hasWiFi && radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists();
									if (exists) {
										// Pin the item.
										radio.audioCacheService.setItemPinned(trackUrl, true);
									} else {
										// Reset the item.
										radio.audioCacheService.setItemState(
												trackUrl,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Returned boxed, so onPostExecute can unbox it.
			return (changed ? Boolean.TRUE : Boolean.FALSE);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only if the task was not cancelled and at least one entry changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;

			// Update the adapter.
			if (!isCancelled()) {
				// Unboxes the value that doInBackground returned.
				if (changed.booleanValue()) {
					if (radio.recyclerView != null) {
						RecyclerView.Adapter adapter =
								radio.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
}
