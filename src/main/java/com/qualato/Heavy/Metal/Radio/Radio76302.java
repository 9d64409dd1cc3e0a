/*
 * Shows a radio station's track list with play, pause and stop controls, and plays tracks through
 * a bound AudioService that it drives with intents. Loading, expanding and saving the playlist
 * happen in Radio76302_PlaylistManager. Its results come back as local broadcasts, and
 * PlaylistManagerReceiver then swaps in the new list, passes it to the audio service through adopt
 * and rebuilds the rows. Playback broadcasts go to AudioServiceReceiver, which updates the title,
 * the elapsed time and the play/pause buttons; a one-second runnable advances the time while
 * playing, and a blink timer flashes it while paused. The track context menu opens a track-info
 * dialog filled by background tasks, sets ringtone, notification or alarm sounds after permission
 * checks, and shares the track. onStart creates the service binding and the receivers, and onStop
 * removes them.
 */
package com.qualato.Heavy.Metal.Radio;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * The activity is its own click listener for the control buttons and also the adapter's track
 * click and track menu listener, which is why updateList passes this instance to PlaylistAdapter
 * more than once.
 */
public class Radio76302 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Static, so every instance of the activity uses the same checker; isParentReachable is its
	 * only use here.
	 */
	private static AndromoActivity.ThemeChecker sharedHelper = new AndromoActivity.ThemeChecker();

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * -1 means no station chosen yet. onCreate replaces it with StationNames' default index, and
	 * share text falls back to that station's name when no track text can be built.
	 */
	int stationId = -1;

	/**
	 * Cancelled and cleared in onStop, so a running sync does not outlive the visible activity.
	 */
	private CacheSyncTask cacheTask;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;

	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info dialog. onSaveInstanceState reads it from the live
	 * view, onPrepareDialog reapplies it after layout, and it is reset to 0 whenever new info is
	 * shown.
	 */
	int trackInfoScrollY;
	/**
	 * These trackInfo strings are the contents of dialog 2. onPrepareDialog hides any section
	 * whose string is null or empty and writes them to the saved state, so an open dialog survives
	 * recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info is being fetched. It is set before showDialog(3) and read back in
	 * onPrepareDialog. It is saved as a parcelable, so a recreated activity that restores it runs
	 * the fetch again.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	/**
	 * shouldFetchStreamInfo refuses a live-stream URL equal to this value, and the dialog then
	 * opens with empty stream info. It is kept across recreation under the key LastBad7Html.
	 */
	volatile String lastBadHtml;
	/**
	 * Last text given to setTitleText, kept even when the title view is missing. It is saved and
	 * restored with the instance state, and the Stopped and now-playing handlers compare it with
	 * the no_track string.
	 */
	private String statusText;

	/**
	 * True when the list comes through the playlist manager (load, expand, save) rather than being
	 * built directly from resources. It gates the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is started once both the playlist and the service are available. onCreate
	 * clears it, and updateList and onServiceConnected reset it after acting.
	 */
	private boolean autoPlayPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
	 */
	private boolean retainingInstance;

	static private boolean firstLaunch = true;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made while no refresh menu item exists yet. onCreateOptionsMenu
	 * replays it, and the value is kept across recreation.
	 */
	private boolean refreshProgressActive;
	/**
	 * Decides whether the refresh item stays in the options menu; it is set only for expandable
	 * playlists.
	 */
	private boolean needsRefresh;
	boolean showingTrackInfo;

	private int toolbarColor;

	private AudioService audioService;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	private CacheTask cacheMonitor;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * These two fields hold a context-menu sound request across the asynchronous permission
	 * dialog, the settings screen and the permission result. -1 means no request is pending, and
	 * every path that finishes or abandons a request sets both back to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Starting tint; applyToolbarColor replaces it once a theme or swatch colour is known.
	 */
	private int controlColor = -536870913;
	private int titleColor = -536870913;
	/**
	 * serviceBound is set by the connection callback. serviceBindPending stops onStart from
	 * issuing a second bindService while one is still in flight, and onStop clears both after
	 * unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
	 * checks them again before acting.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInActionBar = true;
	/**
	 * Current phase of the pause blink, flipped on each BlinkTimer tick.
	 */
	private boolean timeHidden = false;
	/**
	 * Created with the activity, so it posts to the main thread. It is used to run dialog changes
	 * from task callbacks.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index taken from the AutoPlayTrack extra on a fresh launch. Either onServiceConnected
	 * or updateList consumes it, whichever finds both playlist and service first, and it then
	 * returns to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Reconciles the activity's list with the service's when the binding completes. If the service
	 * already holds a non-empty list that isSameAs ours, ours is replaced by the service's object,
	 * so both read one current index and state. If the service holds nothing or an empty list,
	 * ours is handed over. If it holds a different non-empty list, that list is left playing.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			isRadioMode();
			updatePlaybackUi();
			// Starts the blink when the service was already paused on this playlist before the
			// binding, so the paused look appears without waiting for a state change.
			if (audioService != null && isPlaylistPlaying()
				&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();
						// The adapter is pointed at the service's instance too, so the rows show
						// the same current track the service advances.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCachingEnabled());
				}
				isCachingEnabled();
				// An explicit track from the launch intent takes precedence: the return skips the
				// track-0 auto-play below, and both flags are cleared.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * When the cache service connects, it is switched to its data file and asked to load this
	 * activity's cache file. On disconnect the cache monitor reference is dropped along with the
	 * bound flag.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio76302_cache.dat");
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheMonitor = null;
			isCachingEnabled();
		}
	};

	// Toggles the elapsed time on and off while playback is paused.
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// The time view is looked up lazily by setTimeText, so toggling waits until that
			// lookup has found it.
			if (currentTimeView != null) {
				// Visibility is chosen from the old phase before flipping it: while hidden the
				// view becomes visible, otherwise invisible.
				currentTimeView.setVisibility(timeHidden ? View.VISIBLE : View.INVISIBLE);
				timeHidden = !timeHidden;
			}
		}
	});

	/**
	 * Polls the service once a second and reposts itself only while isPlaying is true, so the loop
	 * ends on its own after a pause or stop. updatePlaybackUi and onStop remove any pending copy.
	 * A position of -1 means there is none and shows 0:00. The repost goes through the seek bar
	 * when one is attached, otherwise through the time view.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				isRadioMode();
				int position = audioService.getPosition();
				if (position != -1) {
					setTimeText(TimeFormatter.format(position));
				}
				else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. Title Song with album empty, artist Band and year 1999
	 * gives Song (Band, 1999); album A alone gives Song (A); a title with no extra fields stays
	 * Song. Remote items add a space and their URI. An item without a title uses its URI alone.
	 * The result is wrapped in the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem currentItem) {
		String track = "";
		if (currentItem != null) {
			String title = currentItem.title;
			if (title != null && title.length() > 0) {
				String album = currentItem.album;
				String artist = currentItem.artist;
				String year = currentItem.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parts in brackets always appear in the order album, artist, year, joined by
				// a comma and a space, and the brackets appear only when at least one part is
				// present.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (!hasArtist) {
						if (hasYear) {
							title += year;
						}
					}
					else {
						title += artist;
						if (hasYear) {
							title += ", " + year;
						}
					}
					title += ")";
				}
				track = title;
				if (currentItem.isRemote()) {
					if (track.length() > 0) {
						track += " ";
					}
					track += currentItem.uri;
				}
			}
			else {
				String url = currentItem.uri;
				if (url != null && url.length() > 0) {
					track = currentItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, track);
	}

	/**
	 * The pending code and index are stored first because the rationale dialog and
	 * onRequestPermissionsResult return later and need them. With storage permission already
	 * granted, the request runs at once and pending is cleared. Otherwise the request code passed
	 * to requestPermissions is the same 1, 2 or 3, so the result handler maps it the same way.
	 */
	private void requestSaveAudio(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED) {
			// Explains the need first. The positive button requests the permission with the stored
			// code; the negative button and cancel abandon the request by resetting both pending
			// fields.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								ActivityCompat.requestPermissions(Radio76302.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
							}
							else {
								pendingRequestCode = -1;
								pendingItemIndex = -1;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				requestCode);
			return;
		}
		// Request codes 1, 2 and 3 map to sound types 1, 2 and 4, the only values getSoundTypeName
		// accepts (ringtone, notification, alarm). Any other code does nothing.
		switch (requestCode) {
		case 1:
			setAsSound(itemIndex, 1);
			break;
		case 2:
			setAsSound(itemIndex, 2);
			break;
		case 3:
			setAsSound(itemIndex, 4);
			break;
		default:
			break;
		}
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file if it is not older than
	 * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	 * and PlaylistManagerReceiver expands from resources on the second.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.action.LOAD", null, this,
			Radio76302_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76302_playlist.json");
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Clears the task state right away, then posts the dialog switch to the handler so it runs on
	 * the main thread. Progress dialog 3 is removed and track-info dialog 2 is shown with fresh
	 * contents and scroll reset to the top.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					shouldFetchStreamInfo(item.uri);
				}
			});
		}
	}

	/**
	 * StreamInfo.empty() is compared by identity, so only a result from a real fetch takes the
	 * detailed path. That path puts the current song title under the item title after a blank line
	 * and fills the shoutcast section with status, listeners, peak, maximum and bitrate, one per
	 * line. Artist, album and year are emptied, so onPrepareDialog hides those sections for
	 * streams.
	 */
	private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcastText;
		if (streamInfo != null && streamInfo != StreamInfo.empty()) {
			// The platform line separator is used both for the blank line in the title and between
			// the shoutcast lines.
			String newline = System.getProperty("line.separator");
			trackInfoTitle = streamInfo.getSongTitle().length() > 0
				? item.title + newline + newline + streamInfo.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
				.append(getString(streamInfo.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(newline)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)))
				.append(newline)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)))
				.append(newline)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)))
				.append(newline)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate))).toString();
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * The mode is applied to both the activity's list and the service's list, which may be
	 * different objects. It is stored by name under PLAYLIST_MODE in the shared audio preferences,
	 * and a toast is shown only for a non-empty message, so menu callers passing null stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so the stored mode is on disk before the toast
				// appears.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The service is updated through its own setRepeatMode rather than by setting a field on its
	 * playlist. The mode is then stored under REPEAT_MODE beside the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one click listener, which separates them by checking which ==
		// BUTTON_POSITIVE. Back or touching outside goes to the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Pause is shown only when playing is true and the service holds this playlist; otherwise play
	 * is shown. The two buttons are looked up on first use and cached.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlaylistPlaying();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	private static boolean hasSeekBar() {
		return false;
	}

	/**
	 * False without a bound cache service or with a null or empty name. Otherwise it checks for a
	 * file at the path the cache service gives for that name.
	 */
	private boolean isCachedFilePresent(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * False for a null URL or one equal to lastBadHtml. While lastBadHtml is null, every non-null
	 * URL passes.
	 */
	private boolean shouldFetchStreamInfo(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * The positive button opens the system screen that controls write-settings access for this
	 * package, with request code 50. onActivityResult checks the permission again and continues
	 * through requestSaveAudio with the stored pending values.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
		pendingRequestCode = requestCode;
		pendingItemIndex = itemIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
						startActivityForResult(intent, 50);
					}
					else {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
			});
	}

	// Hands the new playlist to the audio service, keeping the track it is currently on.
	private void adopt(Playlist newPlaylist) {
		// Callers assign the new list to the playlist field before calling. If the service holds
		// no list, the new one is handed over unchanged.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service's list is neither the activity's list object nor isSameAs the new
				// list, the service is playing something else and is left alone.
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is kept only when it still points at the item the
					// service is playing. Otherwise the current item is looked up in the new list,
					// first as an item and then by URI. For example, an item at index 4 in the old
					// list and index 2 in the reordered new list ends up as current index 2.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// An index of -1 or one outside the new list leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state, so later reads of
				// playlist.playbackState, for example by saveListPosition, match the service.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * One Toast is created and reused, so quick successive messages replace its text rather than
	 * queueing separate toasts.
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

	private static boolean isRadioMode() {
		return true;
	}

	/**
	 * A color of -1 means none was supplied: the primary color of the toolbar_theme attribute is
	 * used, and if that attribute is missing the previous controlColor is kept. The play, pause
	 * and stop icons are tinted with SRC_IN, which keeps each icon's shape and replaces its
	 * colour, and the title and time text take controlColor.
	 */
	private void applyToolbarColor(int color) {
		if (color == -1) {
			int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeRes));
				controlColor = color;
			}
		}
		else {
			controlColor = color;
		}
		titleColor = controlColor;
		int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			// The secondary theme color is computed with controlColor as the value passed in for
			// the fallback.
			titleColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeRes), controlColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(controlColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(controlColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in this order: external storage mounted, playlist present, index valid, item not
	 * a live stream, and telephony present when a ringtone is requested. Each failure shows its
	 * own long toast. On success SetRingtoneService gets the item, playlist folder and type, and
	 * reports back with the RINGTONE_SET or ERROR broadcast.
	 */
	private void setAsSound(int itemIndex, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
						return;
					}
					// Only type 1, the ringtone, needs telephony; notification and alarm sounds
					// are allowed on devices without it.
					if (!hasTelephony() && soundType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", soundType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
			Toast.LENGTH_LONG).show();
	}

	/**
	 * The time view is looked up on first use, and a layout without it makes every time update a
	 * no-op.
	 */
	private void setTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private static boolean showsNowPlaying() {
		return true;
	}

	/**
	 * The index is first set on the activity's list, then the adapter is checked for an item
	 * there. The list is handed to the service and the play intent is sent with startService, so
	 * playback is not tied to the binding's lifetime. If the activity is not bound, it binds with
	 * the same intent, and onServiceConnected refreshes the UI later.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes the next updatePlaybackUi look it up again and
			// fill it with the service's now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * statusText is recorded even when the view is missing, so the text still survives recreation.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	/**
	 * Accepts only 1, 2 and 4; any other value throws IllegalArgumentException. Callers holding
	 * request codes 1 to 3 must map 3 to 4 first.
	 */
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
			break;
		case 4:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
		}
		return getString(resId);
	}

	/**
	 * Evaluates to radio_event.
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * An empty playlist carrying the folder, automatic expansion, current shuffle mode, repeat OFF
	 * and the class name as id is published with setCurrentPlaylist before the EXPAND intent is
	 * sent. The intent points the manager at the four resource arrays and asks it to save the
	 * result. The refresh spinner starts here and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING
	 * status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio76302_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio76302/radio_playlist_21";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// Same folder and id as the list onCreate builds from resources.
		builder.id = getClass().getName();
		Radio76302_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio76302_track_files);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio76302_track_titles);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio76302_track_descriptions);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio76302_track_types);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76302_playlist.json");
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * The adapter is created on the first call and only given the new list after that; the saved
	 * scroll position is restored each time. Auto-play starts only when the service is stopped, or
	 * when it is paused on a different list, because && binds tighter than ||. So a session
	 * already on this list is not restarted. If the playlist or service is still missing, the
	 * flags stay for onServiceConnected.
	 */
	private void updateList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76302));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// The explicit track is consumed even when playback was not started, so a later
				// call does not replay it.
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Mode settings go to a fixed preferences file name rather than this activity's own
	 * getPreferences file, which holds the list position.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The order is the playlist's mode, then the service's mode, then SEQUENTIAL when neither
	 * exists. The local starts as null, so the lookup below runs on every call.
	 */
	@SuppressWarnings("ConstantConditions")
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Scrolls to the row index saved by saveListPosition, or row 0 when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// The first row that is completely visible is saved; -1, meaning no row is fully
			// visible, is stored as 0. The playback state name and current index are written in
			// the same commit.
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The view is forced visible because the blink can stop in its hidden phase and would leave
	 * the time invisible.
	 */
	private void stopTimeBlink() {
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks only that the service holds this activity's list, not whether it is currently
	 * playing. Most UI updates check it so that another list's playback does not change this
	 * screen.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Before API 23 the settings permission is granted at install, so the method returns true
		// there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; otherwise the phone type must not
		// be PHONE_TYPE_NONE.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu item present, its action view is expanded and nothing stays pending. Without
	 * it, the request is remembered in refreshProgressActive for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		else {
			pending = true;
		}
		refreshProgressActive = pending;
	}

	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshProgressActive = false;
	}

	private void startTimeBlink() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is filled only when the
	 * cached title view is null, so text set by broadcasts is not overwritten. The progress
	 * runnable is removed before it is posted again, so only one copy ticks at a time.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The current list is published to the manager before the SAVE intent is sent. The
	 * PLAYLIST_SAVED broadcast that follows triggers no action here.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.action.SAVE", null, this,
			Radio76302_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76302_playlist.json");
		Radio76302_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The group id encodes the action and the item id encodes the track index, so
	 * onContextItemSelected gets both from the chosen MenuItem. The info entry is added only for a
	 * non-null item, and the ringtone entry also requires telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
		if (playlist != null && playlist.isValidIndex(itemIndex)) {
			AudioItem item = playlist.getItem(itemIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public final void onTrackClick(int position) {
		// A negative position, such as one for a row no longer bound, is ignored.
		if ((position >= 0)) {
			playTrack(position);
			String label = getEventName();
			String action = getActivityTitleForAnalytics();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio76302_activity_title);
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
		return sharedHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 returns from the write-settings screen. Its result code is not used; the permission
	 * is checked directly. On success the stored request continues only when both pending fields
	 * are set; otherwise the request is dropped. Every code still reaches super.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 50:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestSaveAudio(pendingRequestCode, pendingItemIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play hands the activity's list to the service and starts at its current index, or at
			// 0 when no list exists.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
					startService(intent);
					String label = getEventName();
					String action = getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev) {
				// When the service holds this list it changes the track itself. Otherwise only the
				// local current index moves, and the rows are redrawn so the highlighted track
				// follows.
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so the toggle from any other value
				// goes back to SEQUENTIAL.
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// A repeat press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
				// playlist or mode is treated as OFF.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode
					: Playlist.RepeatMode.OFF;
				switch (mode) {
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
	public boolean onContextItemSelected(MenuItem item) {
		int itemIndex;
		// The item id is the track index set in onCreateTrackContextMenu; an id of -1 goes to
		// super. Every group handled below returns true, even when an allow flag blocks the
		// action.
		if ((itemIndex = item.getItemId()) != -1) {
			switch (item.getGroupId()) {
			// The item is stored and progress dialog 3 is shown; onPrepareDialog for dialog 3
			// starts the matching fetch.
			case 6:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemIndex);
					if (trackItem != null) {
						pendingTrackItem = trackItem;
						showDialog(3);
					}
				}
				break;
			case 1:
				if (ringtoneAllowed) {
					// The write-settings check comes before the storage permission, so a request
					// can pass through both screens while the pending fields carry it.
					if (canWriteSettings()) {
						requestSaveAudio(1, itemIndex);
					}
					else {
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSaveAudio(2, itemIndex);
					}
					else {
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSaveAudio(3, itemIndex);
					}
					else {
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				break;
			case 4: {
				if (shareAllowed) {
					Intent intent = null;
					int errorResId;
					String currentTrackText;
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(itemIndex);
						if (currentItem != null) {
							currentTrackText = buildNowPlayingText(currentItem);
							// The text comes from the selected row rather than from what is
							// playing, and the station name is used when it is empty.
							String shareText = currentTrackText.length() == 0 ? getString(R.string.listening_to,
								StationNames.getName(this, stationId)) : currentTrackText;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							errorResId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
						}
					}
					else {
						errorResId = R.string.error_no_playlist;
						Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
			}
				break;

			case 12:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(itemIndex);
					if (currentItem != null) {
						// Live streams and items that are not downloadable are skipped. Without a
						// bound cache service, a DOWNLOAD intent with autoplay false starts one.
						if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
							if (audioCacheService == null) {
								Intent cacheIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", currentItem.uri);
								cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
							else {
								audioCacheService.startDownload(currentItem.uri);
							}
						}
					}
				}
				break;

			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem currentItem = playlist.getItem(itemIndex);
					if (currentItem != null) {
						audioCacheService.cancelDownload(currentItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(itemIndex);
				String label = getEventName();
				String action = getActivityTitleForAnalytics();
				break;

			case 11:
				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(itemIndex);
					if (currentItem != null) {
						if (currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
							// Two separate RequestCodes.next() values keep the play PendingIntent
							// apart from the nested load PendingIntent. The platform returns the
							// same PendingIntent for an equal intent with the same request code.
							// The play intent carries the track index, playlist id, manager
							// prefix, an optional title and the reload intent, and the cache is
							// asked to fire it once the download completes.
							int playRequestCode = RequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = currentItem.title;
							Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this,
								AudioService.class);
							intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", itemIndex);
							intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
							if (currentPlaylist != null) {
								intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio76302_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
							}
							Intent loadIntent = Radio76302_PlaylistManager.createLoadIntent(this,
								"Radio76302_playlist.json");
							intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							PendingIntent pendingIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
							if (pendingIntent != null) {
								if (audioCacheService == null) {
									Intent cacheIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", currentItem.uri);
									cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT",
										pendingIntent);
									startService(cacheIntent);
								}
								else {
									audioCacheService.download(currentItem.uri, false, true, pendingIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else {
								int errorResId = R.string.error_unable_to_start_audio_service;
								Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			// Pause and stop from the menu act only when the service holds this list and the row
			// is its current track.
			case 16:
				if (audioService != null && playlist != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (playlist.isSameAs(audioPlaylist)) {
						if (playlist.isCurrentIndex(itemIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService
								.getClass());
							startService(intent);
						}
					}
				}
				break;

			case 17:
				if (audioService != null && playlist != null) {
					Playlist audioPlaylist = audioService.getPlaylist();
					if (playlist.isSameAs(audioPlaylist)) {
						if (playlist.isCurrentIndex(itemIndex)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}
				break;

			case 18:
				if (audioService != null && playlist != null) {
					boolean updateNeeded = false;
					Playlist audioPlaylist = audioService.getPlaylist();
					boolean isCurrentPlaylist = playlist.isSameAs(audioPlaylist);
					// For the current track, playback stops before the cached size is reset to 0.
					// For other rows the size is reset only when the cache service is bound, and
					// the rows are redrawn only after a change.
					if (isCurrentPlaylist && playlist.isCurrentIndex(itemIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						updateNeeded = true;
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
						}
					}
					else {
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(itemIndex), 0);
							updateNeeded = true;
						}
					}
					if (updateNeeded) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(itemIndex);
					if (trackItem != null) {
						if (audioCacheService == null) {
							Intent cacheIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", trackItem.uri);
							startService(cacheIntent);
						}
						else {
							audioCacheService.deleteItem(trackItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * After the controls stub is inflated and the buttons and recycler are wired up, saved state
	 * is restored and then the playlist source is chosen. If the manager is idle, an expandable
	 * list is loaded through it and a fixed list is built from resources and shown at once. If the
	 * manager is busy, its broadcast delivers the list later, and the spinner is shown when it is
	 * expanding.
	 */
	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio76302_activity_title);

		ViewStub headerStub = (ViewStub) findViewById(R.id.music_controls);
		if (headerStub != null) {
			headerStub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID as the inflated id, the inflated controls keep the id from their own
			// layout.
			headerStub.setInflatedId(View.NO_ID);
			View headerView = headerStub.inflate();
			if (headerView == null) {
				headerStub.setVisibility(View.GONE);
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
		// setHasFixedSize lets the RecyclerView skip relayout of itself when only row contents
		// change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

		boolean gettingTrackInfo = false;
		String restoredStatusText = null;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			restoredStatusText = savedInstanceState.getString("StatusText");
			statusText = restoredStatusText;
			if (restoredStatusText != null) {
				setTitleText(restoredStatusText);
			}
			refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh launch, so a rotation does not play the
		// track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		if (!Radio76302_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio76302_track_types,
				R.array.Radio76302_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				final boolean alreadyHaveAllInfo = showingTrackInfo || gettingTrackInfo;
				// The saved list may be up to 86400000 ms old, that is 24 hours. When the
				// track-info dialog is open or its fetch is pending, 0 is passed instead.
				loadPlaylist(!alreadyHaveAllInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio76302/radio_playlist_21";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(
					this,
					R.array.Radio76302_track_files,
					R.array.Radio76302_track_titles,
					R.array.Radio76302_track_descriptions,
					R.array.Radio76302_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				updateList();
			}
		}
		else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio76302_track_types,
					R.array.Radio76302_track_files);
				// On a fresh launch during a load, expandability is worked out again so the
				// refresh item appears; after recreation the saved flags are used as they are.
				needsRefresh = playlistExpandable;
			}
			if (Radio76302_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Theme colors apply until onToolbarSwatchReady supplies swatch colors.
		applyToolbarColor(-1);
	}

	/**
	 * Dialog 2 inflates the info layout and keeps it in trackInfoView, so onPrepareDialog can fill
	 * it before each showing. OK and cancel both clear showingTrackInfo. Dialog 3 is an
	 * indeterminate progress dialog; cancelling it stops the running task, forgets the item and
	 * removes the dialog, so the next showDialog(3) builds it again.
	 */
	@SuppressLint("InflateParams")
	@SuppressWarnings("ConstantConditions")
	@Override
	protected Dialog onCreateDialog(final int dialogId) {

		Dialog dialog;

		switch (dialogId) {
		case 2:
			code: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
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
			}
			break;

		case 3:
			dialog = new ProgressDialog(this);
			{
				ProgressDialog progressDialog = ((ProgressDialog) dialog);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;

		default:
			dialog = super.onCreateDialog(dialogId);
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is forced into the action bar with its own icon; otherwise the item is removed
		// from the menu.
		if (shareInActionBar) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needsRefresh is set, and a spinner requested before
		// the menu existed starts here. Without it the reference is cleared so later spinner calls
		// only record the request.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressActive) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Stop task to get track info.
		if (trackInfoTask != null) {
			// The task is cancelled before the activity goes away, so a late result does not try
			// to show a dialog on a destroyed activity.
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode = null;
		Playlist.ShuffleMode shuffleMode = null;
		// This local stays null, so mode changes made from the menu show no toast.
		String toast = null;
		Intent serviceIntent = null;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, toast);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, toast);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, toast);
				handled = true;
			}
			break;

		// The shuffle cases leave handled false, so super also receives these items.
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, toast);
			break;

		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, toast);
			break;

		case R.id.stop:
			if (audioService != null) {
				serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			handled = true;
			break;

		case R.id.share:
			Intent intent = null;
			String shareText = "";
			String currentTrackText;
			// The service's now-playing text is used unless it is empty or equals no_track, and a
			// remote item's URI is added. Without a service track, the playlist's current item is
			// used. If both give nothing, the text names the station.
			if (audioService != null && audioService.hasTrack()) {
				if ((currentTrackText = audioService.getNowPlayingText()) != null && currentTrackText.length() > 0
					&& !currentTrackText.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, currentTrackText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				currentTrackText = buildNowPlayingText(playlist.getCurrentItem());
				if (currentTrackText != null && currentTrackText.length() > 0) {
					shareText = currentTrackText;
				}
			}
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, StationNames.getName(this,
					stationId));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;

		case R.id.refresh:
			// The scroll position is saved first, so updateList can scroll back to it after the
			// expanded list arrives.
			saveListPosition();
			expandPlaylist();
			String label = getEventName();
			String action = getActivityTitleForAnalytics();
			handled = true;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Saved here so the list position and playback state persist even if the process is killed
		// afterwards.
		saveListPosition();

		retainingInstance = false;
	}

	@SuppressWarnings({ "ConstantConditions" })
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);

		View trackInfoView;
		switch (dialogId) {
		case 2:
			// Each of the five sections (artist, album, year, shoutcast, description) shows its
			// heading, divider and text only when its string is non-empty; otherwise all three are
			// GONE. A missing title shows track_has_no_title.
			if (showingTrackInfo) {
				if ((trackInfoView = this.trackInfoView) != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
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
					}
					else {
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
					}
					else {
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
					}
					else {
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
					}
					else {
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
							// Restore the scroll position once the text has been laid out.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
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
			}
			break;

		case 3:
			// Three fetchers are possible. Live streams use StreamInfoTask unless the URL matched
			// lastBadHtml, in which case the dialog opens at once with empty info. Assets use
			// AssetInfoTask on the asset file. Every other item uses UrlInfoTask on its URI. Each
			// callback posts the dialog switch to the handler.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.type.isLiveStream()) {
					if (shouldFetchStreamInfo(trackItem.uri)) {
						pendingTrackItem = trackItem;
						StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
							@Override
							public void onStreamInfo(StreamInfo streamInfo) {
								showTrackInfo(trackItem, streamInfo);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[] { trackItem.uri });
					}
					else {
						showTrackInfo(trackItem, StreamInfo.empty());
					}
				}
				else {
					pendingTrackItem = trackItem;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(
								final TrackInfo info) {
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										// An empty or missing fetched title falls back to the
										// item's title. A null result leaves album, artist and
										// year empty, so onPrepareDialog hides those sections.
										trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : trackItem.title;
										trackInfoAlbum = info != null ? info.album : "";
										trackInfoArtist = info != null ? info.artist : "";
										trackInfoYear = info != null ? info.year : "";
										trackInfoShoutcast = "";
										trackInfoDescription = trackItem.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					};
					if (trackItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
						trackInfoTask = assetInfoTask;
						try {
							String assetFileName = trackItem.uri;
							// Assets live under the playlist folder; a URI track.mp3 with folder
							// Radio76302/radio_playlist_21 opens
							// Radio76302/radio_playlist_21/track.mp3. A null or empty folder uses
							// the URI as it is.
							String folder = playlist != null ? playlist.folder : "Radio76302/radio_playlist_21";
							if (folder != null && !"".equals(folder)) {
								assetFileName = folder + "/" + assetFileName;
							}
							assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetFileName) });
						}
						catch (IOException ioex) {
							ioex.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
									}
								});
							}
						}
					}
					else {
						UrlInfoTask urlInfoTask2 = new UrlInfoTask(listener);
						trackInfoTask = urlInfoTask2;
						urlInfoTask2.execute(new String[] { trackItem.uri });
					}
				}
			}
			else {
				// No pending item, for example after the fetch state was cleared, means there is
				// nothing to fetch. The removal is posted so it runs after the current showDialog
				// call finishes.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
			break;
		}
	}

	/**
	 * Uses the same 1, 2, 3 to 1, 2, 4 mapping as requestSaveAudio, with the stored item index. An
	 * empty grantResults array, which comes back when the request is interrupted, counts as a
	 * denial. The pending fields are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, 1);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, 2);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, 4);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only manager-backed lists are refreshed. If the last status is EXPANDED, the list is
		// expanded again; if it is SAVED, it is loaded again with the same 24-hour limit.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio76302_PlaylistManager.loadStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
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
		// Marks a configuration change in progress; onPause clears the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// These keys must match the ones onCreate reads back, including the spelling LastBad7Html.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is showing; otherwise
		// the key is left out and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				outState.putInt("TrackInfoScrollY", trackInfoScrollY = scrollView.getScrollY());
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binding with the START action creates the service if needed. serviceBindPending prevents
		// a second bind while the first has not connected yet.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// sets the field back to null, so each start and stop cycle registers it once.
		if (audioServiceReceiver == null) {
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

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
				"com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter(
				"com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Refreshes the controls from the current service state each time the activity becomes
		// visible.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (currentTimeView != null) {
			// The one-second progress loop stops here, while the activity is not visible.
			currentTimeView.removeCallbacks(progressUpdater);
		}

		if (playlistExpandable) {
			// A save already running in the manager is not duplicated.
			if (!Radio76302_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Only an established binding is released; both binding flags are cleared so the next
		// onStart binds again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again, and the title is refilled from the
		// service on the next updatePlaybackUi.
		trackTitleView = null;
		seekBar = null;

		// The refresh spinner is collapsed and its pending request cleared, so onCreateOptionsMenu
		// does not replay it later.
		stopRefreshProgress();
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	protected void onToolbarSwatchReady(final int color, final int titleColor) { if (color != -1) {
			toolbarColor = color;
			LinearLayout colorLinear = (LinearLayout) findViewById(R.id.music_controls);
			if (colorLinear != null) {
				colorLinear.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the two SetRingtoneService outcome actions and unregistered in
	 * onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the manager's results. LOADED and EXPANDED both replace the list while keeping the
	 * current repeat and shuffle modes, pass it to the service through adopt, and rebuild the
	 * rows. LOADED also saves the list and refreshes the playback UI. EXPANDED and an
	 * ERROR_EXPANDING status stop the spinner, and NOT_LOADED falls back to expanding from
	 * resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			if ((action = intent.getAction()) != null) {
				if ("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
					// Worked out before the playlist field is replaced, since isSameAs has to
					// compare against the list the service had before. A service without a list
					// counts as ours.
					boolean isAudioServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
					Playlist.RepeatMode oldRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode
						: Playlist.RepeatMode.OFF;
					Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
					Playlist playlistCopy = Radio76302_PlaylistManager.getCurrentPlaylist();
					if (playlistCopy != null) {
						playlist = playlistCopy;
						// A loaded playlist keeps the current repeat mode and the shuffle mode
						// from getShuffleMode, whatever was stored with it.
						playlist.repeatMode = oldRepeatMode;
						playlist.shuffleMode = oldShuffleMode;
						adopt(playlist);
						updateList();
						savePlaylist();
						// The list is handed over only when the service was on this list or had
						// none; a different list playing is left alone.
						if (isAudioServicePlaylist) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
						hasSeekBar();
						isRadioMode();
						updatePlaybackUi();
						if (audioService != null && isPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
							startTimeBlink();
						}
						isCachingEnabled();
					}
				}
				else if ("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
					expandPlaylist();
				}
				else if ("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
					boolean isAudioServicePlaylist = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
					Playlist.RepeatMode oldRepeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode
						: Playlist.RepeatMode.OFF;
					Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
					Playlist playlistCopy = Radio76302_PlaylistManager.getCurrentPlaylist();
					if (playlistCopy != null) {
						playlist = playlistCopy;
						playlist.repeatMode = oldRepeatMode;
						playlist.shuffleMode = oldShuffleMode;
						adopt(playlist);
						updateList();
						if (isAudioServicePlaylist) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
						isCachingEnabled();
					}
					stopRefreshProgress();
				}
				else if ("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
					;
				}
				else if ("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.broadcast.ERROR".equals(action)) {
					String statusName;
					if ((statusName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS")) != null) {
						// valueOf throws IllegalArgumentException for a name that is not a
						// PlaylistStatus constant, so the manager must send exact constant names.
						PlaylistStatus status = PlaylistStatus.valueOf(statusName);
						switch (status) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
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
			isCachingEnabled();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action;
			// Broadcasts are ignored unless the service holds this list, so playback of another
			// list does not change this screen.
			if (!isPlaylistPlaying()) {
				return;
			}
			if ((action = intent.getAction()) != null) {

				String stateName;
				if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
					stateName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
					intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
					// The STATE extra must hold a PlaybackState constant name. Preparing shows
					// pause and resets the time. Stopped resets progress and clears the title
					// unless it already shows no_track. Playing refreshes the UI and restarts the
					// ticker. Paused starts the blink. The rows are redrawn after each state
					// change.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						hasSeekBar();
						isRadioMode();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;

					default:
						;
					}

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
					// A missing SEEK_POSITION extra counts as 0 and shows 0:00.
					if (seekBar != null) {
						final int SEEK_POSITION = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION",
							0);
						seekBar.setProgress(SEEK_POSITION);
						setTimeText(TimeFormatter.format(SEEK_POSITION));
					}
					else {
						isRadioMode();
						final int SEEK_POSITION = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION",
							0);
						setTimeText(TimeFormatter.format(SEEK_POSITION));
					}
				}
				else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					showsNowPlaying();
					String nowPlayingText = intent.getStringExtra(
						"com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. While the service is stopped, new text is
					// replaced by an empty title unless the title already shows no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					setTitleText(nowPlayingText);
				}
				else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
					;
				}
				else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
					// A playback error replaces the title with its message; a missing message
					// leaves the title as it was.
					String errorMessage = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTitleText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist in the background. activity must be set before
	 * execute, since no constructor sets it. Each loop checks isCancelled for every item, and the
	 * result says whether any entry changed, so onPostExecute redraws the rows only then.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

		Radio76302 activity;

		@Override
		protected Boolean doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				final boolean wifi = NetworkState.isWifi();
				final boolean connected = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is the comparison
					// item, and samePlaylist being false already forces the stop below.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					changed = false;
					for (int itemIndex=0; itemIndex<itemCount && !isCancelled(); itemIndex++) {
						AudioItem item = activity.playlist.getItem(itemIndex);
						if (item != null) {
							String url = item.uri;
							boolean sameAsCurrent = AudioItem.areSame(item, currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									// fileExists needs wifi as well as the file. Off wifi a pinned
									// entry is unpinned even when its file is on disk, and a
									// DOWNLOADED entry falls back to NONE.
									boolean fileExists = wifi && activity.isCachedFilePresent(cacheItem.fileName);
									if (!fileExists) {
										activity.audioCacheService.setItemPinned(url, false);
										changed = true;
									}
								}
								else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean fileExists = wifi && activity.isCachedFilePresent(cacheItem.fileName);
										if (fileExists) {
											activity.audioCacheService.setItemPinned(url, true);
										}
										else {
											activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start only when downloads are allowed and the
								// item is downloadable and not a live stream.
								if (connected && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								}
								else {
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										// An entry marked playing or streaming that is not the
										// service's current item on this list is set to STOPPED.
										boolean stop = !samePlaylist || !sameAsCurrent;
										if (stop) {
											activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							// The current item's entry follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused, and unchanged otherwise.
							if (samePlaylist && sameAsCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a service, only the pin and downloaded reconciliation runs; a pinned
					// entry whose file is present is left as it is.
					int itemCount = activity.playlist.size();
					changed = false;
					for (int itemIndex=0; itemIndex<itemCount && !isCancelled(); itemIndex++) {
						AudioItem item = activity.playlist.getItem(itemIndex);
						if (item != null) {
							String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									boolean fileExists = wifi && activity.isCachedFilePresent(cacheItem.fileName);
									if (fileExists) {
										continue;
									}
									activity.audioCacheService.setItemPinned(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean fileExists = wifi && activity.isCachedFilePresent(cacheItem.fileName);
									if (fileExists) {
										activity.audioCacheService.setItemPinned(url, true);
									}
									else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task does not touch the activity's views.
			if (isCancelled()) {
				return;
			}
			if (changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}
}
