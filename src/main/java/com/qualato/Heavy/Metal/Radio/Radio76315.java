/*
 * Runs a radio playlist screen: it builds or loads a list of audio items, shows it in a
 * RecyclerView, and drives a bound AudioService through start intents for play, pause, stop,
 * previous and next. onCreate either builds the list from resource arrays or asks
 * Radio76315_PlaylistManager to load or expand it; the manager answers with local broadcasts that
 * PlaylistManagerReceiver turns into a new playlist, which is then synced with the service's list.
 * onStart binds the audio service and registers three local receivers, and onStop unbinds and
 * unregisters them, so broadcasts reach this screen only between those two calls. Context-menu
 * actions set tracks as ringtone, notification or alarm sounds through SetRingtoneService after a
 * write-settings step and a storage permission step, share track labels, fetch track info into a
 * dialog, and start, cancel or delete AudioCacheService downloads.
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

public class Radio76315 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Both extra prefixes hold the same string; every extra key sent to AudioService or the cache
	 * service, and every key read from the service's broadcasts, is this prefix plus a suffix such
	 * as ".TRACK_INDEX", so the two constants name one shared namespace.
	 */
	static final private String AUDIO_PLAYER_EXTRA = "com.qualato.Heavy.Metal.Radio.extra";
	static final private String BROADCAST_EXTRA = "com.qualato.Heavy.Metal.Radio.extra";

	/**
	 * Passed to the playlist manager as the file to load, save and save-after-expanding, and also
	 * inside the reload intent attached to cache-then-play downloads.
	 */
	static final private String PLAYLIST_FILENAME = "Radio76315_playlist.json";

	// Instance state keys:
	static final private String GETTING_TRACK_INFO = "GettingTrackInfo";
	static final private String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	/**
	 * Key for lastBadHtml, written in onSaveInstanceState and read back in onCreate so the
	 * stream-info skip rule in onPrepareDialog survives recreation.
	 */
	static final private String LAST_BAD7_HTML = "LastBad7Html";
	static final private String TRACK_INFO_TITLE = "TrackInfoTitle";
	static final private String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	static final private String TRACK_INFO_ARTIST = "TrackInfoArtist";
	static final private String TRACK_INFO_YEAR = "TrackInfoYear";
	static final private String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	static final private String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	static final private String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Holds refreshSpinning across recreation; onCreateOptionsMenu then restarts the spinner once
	 * the refresh menu item exists again.
	 */
	static final private String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	static final private String NEED_REFRESH_ACTION = "NeedRefreshAction";
	static final private String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	static final private String STATUS_TEXT = "StatusText";

	/**
	 * Preference key for the first fully visible row index, written by saveListState and read by
	 * restoreScrollPosition from this activity's own preferences file, not the one getPrefs opens.
	 */
	static final private String LIST_INDEX = "listIndex";

	/**
	 * Shared by every instance of this activity; it is only consulted by isParentReachable with
	 * the "material" argument.
	 */
	private static AndromoActivity.ThemeChecker activityHelper = new AndromoActivity.ThemeChecker();

	// Whether a bind to the audio service has been requested.
	private boolean serviceBindRequested = false;

	// Actual bind state of the audio service.
	private boolean serviceBound = false;
	/**
	 * Set when cacheConnection connects and cleared when it disconnects.
	 */
	private boolean cacheBound;

	// The audio service client handler, provides methods to interact with the
	// service.
	private AudioService audioService;

	// The audio cache service client handler, provides methods to interact
	// with the service.
	private AudioCacheService audioCacheService;

	/**
	 * Last background colour other than -1 received in onToolbarSwatchReady; it is painted onto
	 * the music controls layout.
	 */
	private int toolbarColor;

	// The ordered list of audio items to play and manage.
	private Playlist playlist;

	// If >= 0 we are auto-starting this track after loading the playlist.
	private int autoPlayTrack = -1;

	/**
	 * When true, the next service connection or playlist refresh starts track 0; onCreate clears
	 * it and each consumer clears it after use so a later reconnect does not start playback again.
	 */
	private boolean autoStartPending;

	// This is the playback mode initially set from user preferences.
	private PlayerType playbackMode = PlayerType.STREAM;

	/**
	 * Stays -1 until onCreate replaces it with StationNames.getDefaultIndex; it is later passed to
	 * StationNames.getName to build the share text when no track label is available.
	 */
	int defaultColor = -1;

	// The list view in which the playlist is shown.
	protected RecyclerView recyclerView;

	// The layout manager for the list view.
	protected LinearLayoutManager layoutManager;

	// Set while the activity instance is being retained across a configuration
	// change.
	private boolean retainingInstance;

	// Current blink state of the "now playing" text.
	private boolean blinkState = false;

	/**
	 * Created with the activity, so it posts to the thread that built the activity; task callbacks
	 * use it to open and close dialogs there.
	 */
	final private Handler handler = new Handler();

	/**
	 * Starting tint for the player controls and the title and time text until applyThemeColors
	 * resolves a colour; toolbarTextColor is derived from it in the same method.
	 */
	private int accentColor = 0xdfffffff;
	private int toolbarTextColor = 0xdfffffff;

	// The refresh menu item in the options menu.
	private MenuItem refreshMenuItem;

	// If true, then start the indefinite progress indicator when the refresh
	// menu item is created by the system.
	private boolean refreshSpinning;

	// If true, then show the refresh menu item.
	private boolean refreshNeeded;

	/**
	 * True while the track info dialog (id 2) is meant to be up; its OK button and cancel listener
	 * clear it, and onPrepareDialog fills the dialog only while it is set.
	 */
	boolean trackInfoShowing;

	/**
	 * Inflated in onCreateDialog for dialog 2; onPrepareDialog and onSaveInstanceState look up
	 * child views inside it, so it is null until that dialog has been created once.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll offset of the info dialog's scroll view; read fresh on save, reapplied after
	 * the text is set, and reset to 0 whenever a new info result is shown.
	 */
	int trackInfoScrollY;

	/**
	 * The dialog title text; the album, artist, year, shoutcast and description strings below each
	 * fill one section, and a null or empty string hides that section's heading, line and text
	 * together.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	/**
	 * Holds the stream status lines built in showTrackInfo; it is set to an empty string for
	 * non-stream items and for streams with no info.
	 */
	String trackInfoShoutcast;

	String trackInfoDescription;

	// Track info task and the item for which it is run:
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info task; while it is non-null a result is still wanted, and cancelling the
	 * progress dialog, a finished callback, an asset open failure or onDestroy sets it back to
	 * null.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Compared against the stream URL in isNewBadHtml; a stream whose URL equals it is shown with
	 * empty info instead of starting a StreamInfoTask.
	 */
	volatile String lastBadHtml;

	/**
	 * Filled once in onCreate from the default display's rotation; -1 means no display was
	 * returned.
	 */
	private int displayRotation = -1;

	/**
	 * Last text given to setTrackTitle; it is saved and restored with instance state, and compared
	 * with the no_track string to decide whether the title is cleared when playback stops.
	 */
	private String statusText;

	/**
	 * Decides how the list is obtained: true routes loading through the playlist manager and
	 * enables saving in onStop and reloading in onRestart, false builds the list directly from
	 * resource arrays.
	 */
	private boolean playlistExpandable;

	// Context menu options:
	private boolean ringtoneEnabled = false;
	/**
	 * Each flag gates one context-menu entry when the menu is built, and onContextItemSelected
	 * tests the same flag again before acting on a selection.
	 */
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When true the toolbar share action is forced to show as an action with a share icon; when
	 * false it is removed from the options menu.
	 */
	private boolean shareActionEnabled = true;

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return Radio76315.this.getString(R.string.Radio76315_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Looked up in onCreate and given this activity as click listener; updatePlayPauseButtons
	 * looks play and pause up again if they were null and shows exactly one of them.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	// Receiver for general broadcasts from the AudioService.
	private AudioServiceReceiver audioServiceReceiver;

	// Receiver for ringtone broadcasts from SetRingtoneService.
	private SetRingtoneReceiver setRingtoneReceiver;

	// Receiver for PlaylistManager
	private PlaylistManagerReceiver playlistManagerReceiver;

	// The broadcast manager with which we register our receivers.
	private LocalBroadcastManager broadcastManager;

	// If we are trying to set an item (track) as a ringtone, then we need to
	// track the request code and the item index between the time the
	// permission request was made and the time the result is received.
	private int pendingRequestCode = -1;
	/**
	 * Both pending fields use -1 for no request; every outcome of the permission and
	 * write-settings flows, granted or not, resets them to -1.
	 */
	private int pendingRingtoneType = -1;

	// Connection to the audio service:
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
			// The binder is cast to ServiceBinder and its serviceRef gives the service object; the
			// null checks further down allow for audioService being null after this.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
			serviceBound = true;

			updatePlaybackUi();

			// If the service is paused on this same list when the connection arrives, the time
			// text starts blinking as it would after a Paused broadcast.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null)
					blinker.start();
			}

			// When the service holds a non-empty list that isSameAs ours, its object replaces ours
			// so the adapter and the service share one list and its track states; when the service
			// has no list or an empty one, ours is handed over instead; a different non-empty
			// service list is left alone.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						// The service has an equal list; use it so the track
						// states are in sync.
						playlist = serviceList;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A track index from the launch intent takes priority over autoStartPending, and
				// both are cleared so a later reconnect does not start playback again; for example
				// an AutoPlayTrack extra of 2 plays index 2 here.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
					return;
				}
				if (autoStartPending) {
					playTrackAt(0);
					autoStartPending = false;
				}
			}
		}

		// Called when the connection with the service disconnects
		// unexpectedly.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag changes; audioService keeps its reference, and playTrackAt uses
			// this flag to decide whether to bind again.
			serviceBound = false;
		}
	};

	// Connection to the audio cache service:
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder object) {
			// Once the cache service connects it is told which data file to use and asked to load
			// this screen's own cache file.
			audioCacheService = (AudioCacheService) ((ServiceBinder) object).serviceRef.get();
			cacheBound = true;
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio76315_cache.dat");
		}

		// Called when the connection with the service disconnects
		// unexpectedly.
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cache progress handler is dropped together with the connection.
			progressHandler = null;
		}
	};

	// Blink timer task:
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick flips the time text between visible and invisible, which produces the
			// blink while paused; callers that stop the blinker set the view back to VISIBLE
			// themselves.
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	// The text view showing the current track.
	private TextView trackTitleView;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheTask progressHandler;

	/**
	 * Looked up lazily in the Stopped broadcast case and set to null in onStop, so the runnable
	 * and receiver fall back to updating only the time text when it is null.
	 */
	private SeekBar progressBar;

	// The text view showing the current playback time.
	private TextView timeCurrentView;

	/**
	 * Cancelled and cleared in onStop so a running sync does not continue after the screen stops.
	 */
	private CacheSyncTask cacheTask;

	// The runnable that periodically updates the playback position.
	private Runnable progressRunnable =
		new Runnable() {
			@Override
			public final void run() {
				// Reads the position from the service on each run; a position of -1 shows "0:00",
				// and the runnable posts itself again after 1000 ms only while the service reports
				// playing, so the chain ends by itself on pause or stop.
				if (audioService == null)
					return;
				if (progressBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						progressBar.setProgress(position);
						String r = TimeFormatter.format(position);
						setTimeText(r);
					} else {
						progressBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						progressBar.postDelayed(progressRunnable, 1000);
				} else {
					// Without a progress bar only the time text is updated, and the next run is
					// posted on the time view instead.
					int position = audioService.getPosition();
					if (position != -1) {
						String r = TimeFormatter.format(position);
						setTimeText(r);
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			}
		};

	/**
	 * One toast is reused for every message from showToast, so repeated toggles replace the
	 * visible text instead of queueing new toasts.
	 */
	private Toast toast = null;

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Builds the long-press menu for one row: every entry uses the row position as its item id
		// and the action as its group id, so onContextItemSelected can recover both; the track
		// info entry (group 6) appears only when the item exists, and the ringtone entry also
		// needs telephony.
		if (playlist == null)
			return;
		if (!playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Note that the order in which the items are added governs the order in
		// which they are displayed:
		if (ringtoneEnabled && hasTelephony())
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

		if (notificationEnabled)
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

		if (alarmEnabled)
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

		if (shareEnabled)
			menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	/**
	 * Builds "title (artist, album, year)" leaving out missing parts and dropping the brackets
	 * when all three are missing; remote items get their URI appended after a space; with no title
	 * the URI alone is used. For example title "Song", artist "A", no album, year "1999" gives
	 * "Song (A, 1999)", which is then passed into the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String title = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String date = item.year;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveDate = date != null && date.length() > 0;
				title += item.title;
				if (haveArtist || haveAlbum || haveDate) {
					title += " (";
					if (haveArtist) {
						title += artist;
						if (haveAlbum) {
							title += ", ";
							title += album;
						}
						if (haveDate) {
							title += ", ";
							title += date;
						}
					} else if (haveAlbum) {
						title += album;
						if (haveDate) {
							title += ", ";
							title += date;
						}
					} else if (haveDate) {
						title += date;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				title = item.uri;
			}
		}
		return getString(R.string.listening_to, title);
	}

	/**
	 * Before API 23 there is no runtime write-settings permission, so the check always passes
	 * there; from API 23 on the system answers through Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * The first argument is the menu group (1 ringtone, 2 notification, 3 alarm) and is also used
	 * as the permission request code; the second receives the row index from onContextItemSelected
	 * and is passed on as setItemAs's index. Both are stored first so the rationale dialog and
	 * onRequestPermissionsResult can finish the request later.
	 */
	private void checkPermissionAndSetAs(int id, int type) {
		pendingRequestCode = id;
		pendingRingtoneType = type;

		// Without the storage permission either a rationale dialog or a direct system request is
		// shown; the result comes back through onRequestPermissionsResult with request code id.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio76315.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						id);
			}
		} else {
			// Permission has been granted.
			switch (id) {
			// Maps group ids 1, 2 and 3 to ringtone types 1, 2 and 4, the same mapping used in
			// onRequestPermissionsResult; getRingtoneTypeLabel accepts only those three types.
			case 1:
				setItemAs(type, 1);
				break;
			case 2:
				setItemAs(type, 2);
				break;
			case 3:
				setItemAs(type, 4);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * The same listener serves both buttons, so it must branch on which button was pressed;
	 * dismissing by back or outside touch goes to the separate cancel listener.
	 */
	private void showPermissionRationale(String reason, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(reason)
				.setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid and item
	 * present, item not a live stream, and telephony present when type is 1; the first failure
	 * shows a toast and stops. Only when all pass is SetRingtoneService started with the item, the
	 * playlist folder and the type.
	 */
	private void setItemAs(int index, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				else
					item = null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == 1) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Accepts only types 1, 2 and 4 and throws IllegalArgumentException for any other value, so
	 * every caller of setItemAs must pass one of those.
	 */
	private String getRingtoneTypeLabel(int type) {
		int label;
		switch (type) {
		case 1:
			label = R.string.ringtone;
			break;
		case 2:
			label = R.string.notification_sound;
			break;
		case 4:
			label = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(label);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		// The item id is the index of the track in the playlist; it can be -1.
		int index = item.getItemId();

		// Entries built for a row always carry its position as item id; an id of -1 is left to the
		// base class.
		if (index == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId()) {
		// Groups 1 to 3 go straight to the storage permission step when settings can be written;
		// otherwise the write-settings screen is requested first and the flow resumes in
		// onActivityResult with request code 50.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings())
					checkPermissionAndSetAs(1, index);
				else
					requestWriteSettingsAndSet(1, index);
			}
			break;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings())
					checkPermissionAndSetAs(2, index);
				else
					requestWriteSettingsAndSet(2, index);
			}
			break;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings())
					checkPermissionAndSetAs(3, index);
				else
					requestWriteSettingsAndSet(3, index);
			}
			break;

		// Shares the selected row's label as plain text; if the label comes back empty the station
		// name from StationNames is used instead.
		case 4:
			if (shareEnabled) {
				intent = null;
				if (playlist != null) {
					AudioItem ai = playlist.getItem(index);
					if (ai != null) {
						String title = buildTrackLabel(ai);
						if (title.length() == 0) {
							title = Radio76315.this.getString(R.string.listening_to,
									StationNames.getName(Radio76315.this, defaultColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, title);
					} else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
								.show();
				} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (intent != null)
					startActivity(intent);
			}
			break;

		// Only records the item and opens the progress dialog; onPrepareDialog for dialog 3 starts
		// the actual fetch.
		case 6:
			if (playlist != null) {
				AudioItem ai = playlist.getItem(index);
				if (ai != null) {
					// Start an async task to get the selected track info:
					pendingTrackInfoItem = ai;
					showDialog(3);
				}
			}
			break;

		// Builds a PLAY intent for AudioService carrying track index, player type 3, playlist id,
		// manager action prefix, title and a PendingIntent that reloads the playlist file, wraps
		// it as a PendingIntent and gives it to the cache download as its autoplay intent,
		// directly when the cache service is bound or via a DOWNLOAD start intent otherwise. Each
		// PendingIntent takes a code from RequestCodes.next(), since PendingIntents differing only
		// in extras are otherwise matched as one.
		case 11:
			// Play the item once it has been downloaded to the cache:
			if (playlist != null) {
				AudioItem entry = playlist.getItem(index);
				if (entry != null && entry.isDownloadable() && !entry.type.isLiveStream()) {
					int requestCode = RequestCodes.next();
					Playlist current = playlist;
					String title = entry.title;
					Intent playIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this,
							AudioService.class);
					playIntent.putExtra(AUDIO_PLAYER_EXTRA + ".TRACK_INDEX", index);
					playIntent.putExtra(AUDIO_PLAYER_EXTRA + ".PLAYER_TYPE", 3);
					if (current != null)
						playIntent.putExtra(AUDIO_PLAYER_EXTRA + ".PLAYLIST_ID", current.id);
					playIntent.putExtra(AUDIO_PLAYER_EXTRA + ".PLAYLIST_MANAGER_PREFIX",
							Radio76315_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra(AUDIO_PLAYER_EXTRA + ".TITLE", title);
					Intent loadIntent = Radio76315_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					playIntent.putExtra(AUDIO_PLAYER_EXTRA + ".PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (service != null) {
						if (audioCacheService != null) {
							audioCacheService.download(entry.uri, false, true, service);
						} else {
							Intent download = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							download.putExtra(AUDIO_PLAYER_EXTRA + ".FROM_URI", entry.uri);
							download.putExtra(AUDIO_PLAYER_EXTRA + ".AUTOPLAY", true);
							download.putExtra(AUDIO_PLAYER_EXTRA + ".AUTOPLAY_INTENT", service);
							startService(download);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		// Same download as above but without an autoplay intent; the bound service is used
		// directly when available, otherwise a DOWNLOAD start intent with AUTOPLAY false.
		case 12:
			// Download the item to the cache:
			if (playlist != null) {
				AudioItem entry = playlist.getItem(index);
				if (entry != null && entry.isDownloadable() && !entry.type.isLiveStream()) {
					if (audioCacheService == null) {
						Intent download = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						download.putExtra(AUDIO_PLAYER_EXTRA + ".FROM_URI", entry.uri);
						download.putExtra(AUDIO_PLAYER_EXTRA + ".AUTOPLAY", false);
						startService(download);
					} else
						audioCacheService.startDownload(entry.uri);
				}
			}
			break;

		// Cancelling needs the bound cache service; with no binding the selection does nothing.
		case 13:
			// Cancel a pending download:
			if (playlist != null && audioCacheService != null) {
				AudioItem entry = playlist.getItem(index);
				if (entry != null) {
					audioCacheService.cancelDownload(entry.uri);
				}
			}
			break;

		// Both groups start the track exactly like a row tap.
		case 14:
		case 15:
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;

		// Pause and stop act only when the service holds this same list and the row is its current
		// track, and go through the service's own action strings as start intents.
		case 16:
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			break;

		case 17:
			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			break;

		// For the current track playback is stopped and its cached size set to 0; for any other
		// row only the cached size is reset, which needs the cache service. The adapter is
		// refreshed whenever either happened.
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(index), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemSize(playlist.getUri(index), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		// Deletes through the bound cache service when available, otherwise through a DELETE start
		// intent carrying the item URI.
		case 19:
			// Delete the downloaded media file:
			if (playlist != null) {
				AudioItem entry = playlist.getItem(index);
				if (entry != null) {
					if (audioCacheService == null) {
						Intent deleteItem = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteItem.putExtra(AUDIO_PLAYER_EXTRA + ".FROM_URI", entry.uri);
						startService(deleteItem);
					} else {
						audioCacheService.deleteItem(entry.uri);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}

		// Every handled group returns true, even when a flag or null check meant nothing was done.
		return true;
	}

	/**
	 * refreshMenuItem is reset on every rebuild so a stale item from an older menu is never
	 * expanded; if a spinner was requested before the menu existed, it is started now that the
	 * item can be found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareActionEnabled) {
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
		refreshMenuItem = null;
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshSpinner();
		} else {
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The shuffle cases leave handled false, so those items are also passed to the base class; the
	 * repeat cases count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		AudioItem ai;
		Intent intent;
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) { // otherwise disabled
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) { // otherwise disabled
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) { // otherwise disabled
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		// This item always answers with the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// Saving the list state first keeps the scroll row and current track in preferences while
		// the list is rebuilt by expanding it again.
		case R.id.refresh:
			// Save list state (top item, current track) and expand the playlist again:
			saveListState();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		// Prefers the service's now-playing text unless it equals no_track, appending the URI for
		// remote items; without a service track the current playlist item's label is used; if both
		// give nothing the station name is shared.
		case R.id.share:
			// Share the title of the currently playing or selected item:
			String title = "";
			if (audioService != null && audioService.hasTrack()) {
				String s = audioService.getNowPlayingText();
				if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track))) {
					title = getString(R.string.listening_to, s);
				}
				ai = audioService.getCurrentItem();
				if (ai != null && ai.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += ai.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				ai = playlist.getCurrentItem();
				title = buildTrackLabel(ai);
			}
			if (title.length() == 0) {
				title = Radio76315.this.getString(R.string.listening_to, StationNames.getName(Radio76315.this,
						defaultColor));
			}
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}
		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Precedence is the activity's playlist, then the service, then SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getPreferredShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			// Get the shuffle mode from the current playlist or the service:
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Writes the mode into both the activity's list and the service's list, then stores its name
	 * under PLAYLIST_MODE with a synchronous commit; menu callers pass null text, so only the
	 * shuffle indicator shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
		if (playlist != null)
			playlist.shuffleMode = mode;
		Playlist serviceList;
		if (audioService != null)
			serviceList = audioService.getPlaylist();
		else
			serviceList = null;
		if (serviceList != null)
			serviceList.shuffleMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * Same pattern as setShuffleMode, but the service is told through setRepeatMode and the name
	 * is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0)
			showToast(text);
	}

	/**
	 * Always yields "radio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The info dialog's scroll offset is read from the live view only while the dialog is showing;
	 * otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Always call the superclass so it can save the current
		// hierarchical view state (scroll position, etc.)
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}

		outState.putString(LAST_BAD7_HTML, lastBadHtml);

		outState.putBoolean(SHOWING_TRACK_INFO, trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);

		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);

		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		// save the status text:
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * The request code is the group id passed to requestPermissions, and the stored row index goes
	 * into setItemAs; an empty grantResults array, which a cancelled request gives, does nothing.
	 * The pending fields are cleared for every request code, including ones passed to the base
	 * class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAs(pendingRingtoneType, 1);
			}
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAs(pendingRingtoneType, 2);
			}
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAs(pendingRingtoneType, 4);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Request code 50 is the return from the system write-settings screen; if writing is now
	 * allowed and a request is still pending, the flow continues to the storage permission step,
	 * otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1)
					checkPermissionAndSetAs(pendingRequestCode, pendingRingtoneType);
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the pending request and, on OK, opens the system write-settings page for this
	 * package, whose result comes back in onActivityResult with code 50.
	 */
	private void requestWriteSettingsAndSet(int id, int type) {
		pendingRequestCode = id;
		pendingRingtoneType = type;

		showPermissionRationale(getString(R.string.write_settings_permission_request),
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
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Skips null and empty text; the shared toast is created once and then only its text is
	 * replaced before showing.
	 */
	private void showToast(String text) {
		if (text != null) {
			if (text.length() > 0) {
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null) {
					toast.setText(text);
					toast.show();
				}
			}
		}
	}

	@Override
	public final void onTrackClick(int id) {
		// Negative ids are ignored so an unbound row position never reaches playTrackAt.
		if (id < 0)
			return;
		playTrackAt(id);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	/**
	 * Play hands the list to the service and asks for its current index, or 0 with no list; pause
	 * and stop only send the service's action strings.
	 */
	@Override
	public void onClick(View v) {
		if (v == null)
			return;

		Intent intent;
		int id = v.getId();
		switch (id) {
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra(AUDIO_PLAYER_EXTRA + ".TRACK_INDEX", trackIndex);
				intent.putExtra(AUDIO_PLAYER_EXTRA + ".PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.prev:
			// When the service holds this list, previous and next go through the service;
			// otherwise only the local selection moves and the adapter is redrawn.
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				// Need to notify the adapter manually:
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			break;
		case R.id.next:
			if (isPlayingThisPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				// Need to notify the adapter manually:
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			break;
		// Toggles from the effective mode and shows a toast naming the new state.
		case R.id.indicator_shuffle:
			// Toggle the mode:
			if (getPreferredShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			break;
		case R.id.indicator_repeat:
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at each step; a
			// missing list or mode counts as OFF.
			Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
			break;
		default:
			break;
		}
	}

	/**
	 * Returns false for a null URL or one equal to lastBadHtml and true otherwise; it only reads
	 * the field and changes nothing.
	 */
	private boolean isNewBadHtml(String url) {
		String next = url;
		if (next == null || next.equals(lastBadHtml))
			return false;
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 is the track info dialog and dialog 3 the progress dialog; closing dialog 2
		// clears trackInfoShowing, and cancelling dialog 3 cancels the task and removes the dialog
		// so the next showDialog(3) builds it afresh.
		Dialog dialog = null;
		switch (id) {
		case 2:
			LayoutInflater inflate = LayoutInflater.from(this);
			trackInfoView = inflate.inflate(R.layout.audio_track_info, null);
			dialog =
				new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int whichButton) {
								trackInfoShowing = false;
							}
						})
					.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								trackInfoShowing = false;
							}
						}).create();
			break;
		case 3:
			ProgressDialog progressDialog =
				new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog
			.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// User explicitly closing the dialog should cancel the task:
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog call: for dialog 2 it copies the stored strings into the views, and
	 * for dialog 3 it starts a new info fetch each time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case 2:
			if (trackInfoShowing && trackInfoView != null) {
				View textView;
				TextView tv;
				View parent;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				parent = trackInfoView.findViewById(R.id.artist_heading);
				textView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section is shown or hidden as a group of heading, line and text, so an
				// empty field leaves no empty heading behind.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (parent != null)
						parent.setVisibility(View.VISIBLE);
					if (textView != null)
						textView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (parent != null)
						parent.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				parent = trackInfoView.findViewById(R.id.album_heading);
				textView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (parent != null)
						parent.setVisibility(View.VISIBLE);
					if (textView != null)
						textView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (parent != null)
						parent.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				parent = trackInfoView.findViewById(R.id.year_heading);
				textView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (parent != null)
						parent.setVisibility(View.VISIBLE);
					if (textView != null)
						textView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (parent != null)
						parent.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				parent = trackInfoView.findViewById(R.id.shoutcast_heading);
				textView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (parent != null)
						parent.setVisibility(View.VISIBLE);
					if (textView != null)
						textView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (parent != null)
						parent.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				parent = trackInfoView.findViewById(R.id.description_heading);
				textView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (parent != null)
						parent.setVisibility(View.VISIBLE);
					if (textView != null)
						textView.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description has been
							// laid out; scrolling at once could be clamped to the old height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (parent != null)
						parent.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			break;
		case 3:
			// Live streams fetch stream info unless the URL matches lastBadHtml, in which case
			// empty info is shown at once; other items read tags from an asset file descriptor or
			// from the URL; with no pending item the progress dialog is simply removed.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				String url = item.uri;
				if (item.type.isLiveStream()) {
					if (isNewBadHtml(url)) {
						pendingTrackInfoItem = item;
						StreamInfoTask.Listener infoListener = new StreamInfoTask.Listener() {
							@Override
							public void onStreamInfo(StreamInfo info) {
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(url);
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					TrackInfoCallback metadataListener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(
								TrackInfo info) {
							// A result for a different URI is ignored, so a late task cannot
							// overwrite this item. The metadata is written into the item and
							// shown in the dialog, with no stream figures.
							if (trackInfoTask != null) {
								// The result is applied only while trackInfoTask is still set, so
								// a result that arrives after the progress dialog was cancelled is
								// dropped. Title is kept when the result has none, while artist,
								// album and year are replaced, or set to empty strings with no
								// result; the changes land in the playlist's own item object.
								item.title = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
								item.description = item.description;
								item.artist = info != null ? info.artist : "";
								item.album = info != null ? info.album : "";
								item.year = info != null ? info.year : "";
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								// Dialog changes are posted to the handler so they run on the
								// activity's thread whatever thread delivers the callback.
								if (handler != null) {
									handler.post(
										new Runnable() {
											@Override
											public final void run() {
												// Close the progress dialog:
												removeDialog(3);
												trackInfoTitle = item.title;
												trackInfoArtist = item.artist;
												trackInfoAlbum = item.album;
												trackInfoYear = item.year;
												trackInfoShoutcast = "";
												trackInfoDescription = item.description;
												trackInfoScrollY = 0;
												trackInfoShowing = true;
												showDialog(2);
											}
										});
								}
							}
						}
					};
					if (item.isAsset()) {
						AssetInfoTask tagsTask = new AssetInfoTask(metadataListener);
						trackInfoTask = tagsTask;
						try {
							String assetBaseName = item.uri;
							// The asset path is folder plus "/" plus the item URI, or the URI
							// alone when the folder is empty; with no playlist the built-in folder
							// name is used, so uri "a.mp3" would open
							// "Radio76315/radio_playlist_28/a.mp3".
							String folderName = playlist != null ? playlist.folder : "Radio76315/radio_playlist_28";
							String assetName = folderName != null && !"".equals(folderName)
									? folderName + "/" + assetBaseName : assetBaseName;
							AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetName);
							AssetFileDescriptor[] params = { assetFileDescriptor };
							tagsTask.execute(params);
						} catch (IOException ex) {
							// If the asset cannot be opened the task and pending item are cleared
							// and only the progress dialog is closed; no info dialog appears.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(
									new Runnable() {
										@Override
										public final void run() {
											// Close the progress dialog:
											removeDialog(3);
										}
									});
							}
						}
					} else {
						UrlInfoTask urlTask = new UrlInfoTask(metadataListener);
						trackInfoTask = urlTask;
						urlTask.execute(url);
					}
				}
			} else {
				if (handler != null) {
					handler.post(
						new Runnable() {
							@Override
							public final void run() {
								// Close the progress dialog:
								removeDialog(3);
							}
						});
				}
			}
			break;
		}
	}

	/**
	 * Clears the task before posting so a cancel arriving meanwhile finds nothing to cancel.
	 * Non-empty info (compared by identity with StationInfo.empty()) gives a title of item title,
	 * two line separators and the song title, plus status, listeners, peak, max and bitrate lines;
	 * artist, album and year are always blank for streams.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
					public final void run() {
						// Close the progress dialog:
						removeDialog(3);
						if (info != null && info != StreamInfo.empty()) {
							String s = System.getProperty("line.separator");
							trackInfoTitle = info.getSongTitle();
							if (trackInfoTitle.length() > 0)
								trackInfoTitle = item.title + s + s + trackInfoTitle;
							else
								trackInfoTitle = item.title;
							trackInfoShoutcast =
									getString(info.status != 0 ?
											R.string.metadata_status_online : R.string.metadata_status_offline) + s +
											getString(R.string.metadata_current_listeners,
											info.currentListeners, info.uniqueListeners) + s +
									getString(R.string.metadata_peak_listeners,
											info.peakListeners) + s +
									getString(R.string.metadata_max_listeners,
											info.maxListeners) + s +
									getString(R.string.metadata_bitrate,
											info.bitrate);
						} else {
							trackInfoTitle = item.title;
							trackInfoShoutcast = "";
						}
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						trackInfoShowing = true;
						showDialog(2);
						isNewBadHtml(item.uri);
					}
				});
		}
	}

	/**
	 * Playback modes live in this named preferences file, separate from the activity preferences
	 * used for the scroll row.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", Context.MODE_PRIVATE);
	}

	// Start the indeterminate progress indicator:
	private void startRefreshSpinner() {
		// Before the options menu exists there is no item to expand, so the request is remembered
		// in refreshSpinning and onCreateOptionsMenu starts it later; once expanded the flag goes
		// back to false.
		boolean spin;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			spin = false;
		} else
			spin = true;
		refreshSpinning = spin;
	}

	/**
	 * Always clears refreshSpinning, so a spinner requested before the menu existed will not start
	 * later.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			// Stop the indeterminate progress indicator:
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * The max age tells the manager how old the saved file may be; 86400000 ms is 24 hours, and
	 * callers pass 0 while track info is being shown.
	 */
	private void loadPlaylistFile(long maxAgeMillisecs) {
		// Handled by the playlist manager:
		Intent intent =
			new Intent("com.qualato.Heavy.Metal.Radio.Radio76315.PlaylistManager.action.LOAD",
						null,
						this,
						Radio76315_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void restoreScrollPosition() {
		// Falls back to row 0 when nothing was saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * A list with no fully visible row stores row 0; with a playlist the playback state name and
	 * current index are stored too, under playerState and currentTrack.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (viewIndex == RecyclerView.NO_POSITION)
				viewIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, viewIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Applies the service's playlist state to the given (loaded) playlist and
	// hands it to the service.
	private void syncWithServicePlaylist(Playlist entry) {
		// If the service's list is a different object that isSameAs the loaded one, the loaded
		// list takes over the service's selected track, found through the service's current item
		// by identity and then by URI when the stored index is missing or points at another item;
		// the playback state is copied and the loaded list is handed to the service. A service
		// list that is not the same list returns early and is left in place.
		if (audioService != null && entry != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				if (!serviceList.equals((Object) playlist)) {
					if (!serviceList.isSameAs(entry))
						return;
					// Preserve the selected track of the service's playlist:
					int selectedTrack = serviceList.getCurrentIndex();
					if (selectedTrack == -1
							|| !AudioItem.areSame(serviceList.getItem(selectedTrack), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							selectedTrack = entry.indexOf(item);
							if (selectedTrack == -1)
								selectedTrack = entry.indexOfUri(item.uri);
						} else {
							selectedTrack = -1;
						}
					}
					if (entry.isValidIndex(selectedTrack))
						entry.setCurrentIndex(selectedTrack);
				}
				entry.playbackState = audioService.getState();
			}
			audioService.setPlaylist(entry);
			audioService.playerType = 3;
		}
	}

	private boolean isCachedFilePresent(String file) {
		return audioCacheService != null && file != null && file.length() > 0
				&& new File(audioCacheService.getItemPath(file)).exists();
	}

	/**
	 * Applies the manager's results: LOADED and EXPANDED swap in the manager's current list,
	 * NOT_LOADED falls back to expanding from resources, and an ERROR with status ERROR_EXPANDING
	 * stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status, action = intent.getAction();
			if ("com.qualato.Heavy.Metal.Radio.Radio76315.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist entry;
				// The repeat mode is carried from the old list to the new one, and giveToService
				// is computed before the list is replaced: true when the service is bound and has
				// no list or one that isSameAs the old one.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				// Hand the loaded list to the service only if it has no other list:
				boolean giveToService =
					!(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				Playlist.ShuffleMode shuffleMode = getPreferredShuffleMode();
				entry = Radio76315_PlaylistManager.getCurrentPlaylist();
				if (entry != null) {
					playlist = entry;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();

					// After a load the list is written back through the manager so the saved file
					// matches the synced state.
					savePlaylistFile();

					if (giveToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null)
							blinker.start();
					}
				}
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76315.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				Playlist entry;
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

				// Hand the expanded list to the service only if it has no other list:
				boolean giveToService =
					!(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				Playlist.ShuffleMode shuffleMode = getPreferredShuffleMode();
				entry = Radio76315_PlaylistManager.getCurrentPlaylist();
				if (entry != null) {
					playlist = entry;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistView();
					if (giveToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops on EXPANDED even when the manager returned no list.
				stopRefreshSpinner();
			} else if (!"com.qualato.Heavy.Metal.Radio.Radio76315.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.qualato.Heavy.Metal.Radio.Radio76315.PlaylistManager.broadcast.ERROR".equals(action)) {
				status = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					// PlaylistStatus.valueOf throws IllegalArgumentException for a status name it
					// does not know, so the STATUS extra must be a valid enum name.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Walks the playlist in the background and brings each item's cache record in line with the
	 * file system, the network state and the player, returning true if any record was changed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Radio76315 activity;

		@Override
		protected final Boolean doInBackground(Void... unused) {
			boolean updated = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Make sure that the cache states of the playlist items are in sync
				// with the cache and the player.
				boolean cacheUsable = NetworkState.isWifi();
				boolean autoDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service is on another list, AudioItem.empty() is compared instead,
					// so no row counts as the playing item.
					AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null)
							continue;
						String from = playlistItem.uri;
						boolean isItem = AudioItem.areSame(playlistItem, playingItem);
						if (activity.audioCacheService.hasItem(from)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(from);
							if (cacheItem.pinned) {
								// Remove the pin if the cached file doesn't exist:
								if (!(cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))) {
									activity.audioCacheService.setItemPinned(from, false);
									updated = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))
									activity.audioCacheService.setItemPinned(from, true);
								else
									activity.audioCacheService.setItemState(from, CacheItem.CacheState.NONE);
								updated = true;
							}
							CacheItem.CacheState itemState = cacheItem.state;
							// QUEUED items are downloaded when downloads are allowed and the item
							// is downloadable and not a live stream; rows still marked PLAYING or
							// STREAMING that the player is not on are set to STOPPED.
							if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
								// Auto-download the item:
								if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
									activity.audioCacheService.startDownload(playlistItem.uri);
							} else if ((itemState == CacheItem.CacheState.PLAYING
									|| itemState == CacheItem.CacheState.STREAMING) && (!playing || !isItem)) {
								// The player is not playing this item:
								activity.audioCacheService.setItemState(from, CacheItem.CacheState.STOPPED);
								updated = true;
							}
						}
						// The row the service is on is marked STREAMING or PLAYING while playing
						// and PAUSED while paused; a stopped service leaves it as it is.
						if (playing && isItem) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming())
									activity.audioCacheService.setItemState(from, CacheItem.CacheState.STREAMING);
								else
									activity.audioCacheService.setItemState(from, CacheItem.CacheState.PLAYING);
								updated = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setItemState(from, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				} else {
					// Without a service only pin and DOWNLOADED states are reconciled; the loop
					// skips items whose pin or state already matches.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem playlistItem = activity.playlist.getItem(i);
						if (playlistItem == null)
							continue;
						String from = playlistItem.uri;
						if (activity.audioCacheService.hasItem(from)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(from);
							if (cacheItem.pinned) {
								if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))
									continue;
								activity.audioCacheService.setItemPinned(from, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									continue;
								if (cacheUsable && activity.isCachedFilePresent(cacheItem.fileName))
									activity.audioCacheService.setItemPinned(from, true);
								else
									activity.audioCacheService.setItemState(from, CacheItem.CacheState.NONE);
							}
							updated = true;
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean updated) {
			// The list is redrawn only when the sync completed and changed something.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String extra, action;
			action = intent.getAction();
			// Broadcasts about any list other than this one are ignored, so another screen's
			// playback never changes these controls.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
				extra = intent.getStringExtra(BROADCAST_EXTRA + ".STATE");
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(extra);
				switch (state) {
				case Stopped:
					if (progressBar == null)
						progressBar = (SeekBar) findViewById(R.id.seekbar);
					if (progressBar != null)
						progressBar.setProgress(0);
					setTimeText("0:00");
					updatePlayPauseButtons(false);
					if (blinker != null) {
						if (timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					// On stop the title is blanked unless it already reads no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					if (blinker != null) {
						if (timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					if (progressBar != null)
						progressBar.setProgress(0);
					setTimeText("0:00");
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					if (blinker != null) {
						if (timeCurrentView != null) {
							blinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null)
						blinker.start();
					break;

				default:
					break;
				}
				// After every state change the adapter is redrawn so per-row play state indicators
				// follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (progressBar != null) {
					int position = intent.getIntExtra(BROADCAST_EXTRA + ".SEEK_POSITION", 0);
					progressBar.setProgress(position);
					String r = TimeFormatter.format(position);
					setTimeText(r);
				} else {
					int position = intent.getIntExtra(BROADCAST_EXTRA + ".SEEK_POSITION", 0);
					String r = TimeFormatter.format(position);
					setTimeText(r);
				}
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty now-playing text becomes no_track; a non-empty one received while the
				// service is stopped and the title is not no_track becomes an empty title.
				extra = intent.getStringExtra(BROADCAST_EXTRA + ".NOW_PLAYING_TEXT");
				if (extra == null || extra.length() == 0)
					extra = getString(R.string.no_track);
				else if (audioService != null &&
						audioService.getState() == AudioService.PlaybackState.Stopped)
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							extra = "";
				setTrackTitle(extra);
			} else if (!"com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)
					&& "com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
				extra = intent.getStringExtra(BROADCAST_EXTRA + ".ERROR_MESSAGE");
				if (extra != null)
					setTrackTitle(extra);
			}
		}
	}

	/**
	 * statusText is recorded even when the view cannot be found, so the saved state still holds
	 * the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Looks the view up lazily because onStop and playTrackAt may have cleared the cached
	 * references.
	 */
	private void setTimeText(String text) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null)
			timeCurrentView.setText(text);
	}

	/**
	 * True only when both a service and a playlist exist and the service's list isSameAs this one;
	 * many controls use this to ignore playback of other lists.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only a phone type of NONE disables
	 * the ringtone options.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The title is read from the service only when trackTitleView is null, which playTrackAt and
	 * onStop arrange; existing callbacks are removed before posting so two progress chains never
	 * run at once.
	 */
	private void updatePlaybackUi() {
		String extra;
		if (audioService == null)
			return;
		if (isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1)
					extra = TimeFormatter.format(position);
				else {
					extra = "0:00";
				}
				setTimeText(extra);
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						timeCurrentView.removeCallbacks(progressRunnable);
						timeCurrentView.postDelayed(progressRunnable, 1000);
					}
				}
			} else
				setTimeText("0:00");
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);
		}
	}

	/**
	 * -1 means resolve the toolbar theme's primary colour; if no theme is found accentColor keeps
	 * its previous value. toolbarTextColor is the theme's secondary colour with accentColor as
	 * fallback.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}

		toolbarTextColor = accentColor;
		int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), accentColor);
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) imageView.setColorFilter(
			accentColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) imageView.setColorFilter(
			accentColor, PorterDuff.Mode.SRC_IN);

		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) textView.setTextColor(accentColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) textView.setTextColor(accentColor);

		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) imageView.setColorFilter(
			accentColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Playing state counts only for this list, so while the service plays another list the play
	 * button is shown and pause is hidden.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * The flag is cleared again in onPause.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The activity instance is being retained across a configuration change:
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving here keeps the scroll row and current track even if the activity is never stopped
		// or destroyed cleanly.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen an expandable list is refreshed by expanding again if the
		// manager's status is EXPANDED, or by reloading a saved file at most 24 hours old if it is
		// SAVED; other statuses change nothing.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio76315_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylistFile(86400000L);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		// serviceBindRequested prevents a second bind while the first is pending; BIND_AUTO_CREATE
		// creates the service if it is not running.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent serviceIntent =
				new Intent(
						"com.qualato.Heavy.Metal.Radio.audio.action.START",
						null,
						this,
					AudioService.class);
			serviceIntent.putExtra(AUDIO_PLAYER_EXTRA + ".PLAYER_TYPE", 3);
			bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is created and registered only when its field is null; onStop unregisters
		// it and sets the field back to null, so each start/stop pair registers it once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			// Register the audio service's local broadcast receiver:
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(
						audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			// Register the set ringtone service's local broadcast receiver:
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter =
			new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76315.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76315.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76315.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76315.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76315.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			// Register the playlist manager's local broadcast receiver:
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(
						playlistManagerReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int swatchTextColor) {
		// A background colour of -1 leaves the controls as they are; the text colour is always
		// passed on to applyThemeColors.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null)
				ll.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(swatchTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio76315_activity_title);

		ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep the id from their own layout instead of taking
			// the stub's id.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null)
				musicControls.setVisibility(View.GONE);
		}

		playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(Radio76315.this);
		pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(Radio76315.this);
		stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(Radio76315.this);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultColor == -1)
			defaultColor = StationNames.getDefaultIndex(this);

		boolean showing;
		// showing becomes true when the info dialog was up or a fetch was pending, which forces
		// the next playlist load to accept any file age.
		if (savedInstanceState != null) {
			showing = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			trackInfoShowing = showing;

			lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);

			pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null)
				showing = true;

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

			// Restore the status text:
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null)
				setTrackTitle(statusText);

			boolean refreshBool = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			refreshSpinning = refreshBool;
			refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);

			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		} else
			showing = false;

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so recreating the activity after
		// rotation does not start the track again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoStartPending = false;

		// If the manager is already loading or expanding, no second request is made; the
		// expandable flag is recomputed only on a fresh start, and the spinner shows while
		// expansion runs.
		if (!Radio76315_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Radio76315_track_types, R.array.Radio76315_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// Load the saved playlist; it may be at most a day old unless track info is being shown:
				loadPlaylistFile(!trackInfoShowing && !showing ? 86400000L : 0L);
			} else {
				// A non-expandable list is built at once from the resource arrays in the built-in
				// folder with automatic expansion, the preferred shuffle mode, repeat off and the
				// class name as id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio76315/radio_playlist_28";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(
						this,
						R.array.Radio76315_track_files,
						R.array.Radio76315_track_titles,
						R.array.Radio76315_track_descriptions,
						R.array.Radio76315_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getPreferredShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();

				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable =
					Playlist.isExpandable(this, R.array.Radio76315_track_types, R.array.Radio76315_track_files);
			}
			if (Radio76315_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Display rotation is taken once here and not updated later.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			this.displayRotation = display.getRotation();

		applyThemeColors(-1);
	}

	/**
	 * The playlist is saved only when it is expandable and the manager is not already saving or
	 * expanding; then the player binding, receivers and progress callbacks are torn down and
	 * cached views dropped so the next start looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Persist the playlist if it is expandable and not being saved or expanded:
		if (playlistExpandable)
			if (!Radio76315_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylistFile();
			}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(
					audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(
					playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressRunnable);
		trackTitleView = null;
		progressBar = null;

		stopRefreshSpinner();
	}

	/**
	 * The SAVE intent carries only the file name; the list itself reaches the manager through
	 * setCurrentPlaylist, which must be set before the service handles the request.
	 */
	void savePlaylistFile() {
		Intent intent =
			new Intent("com.qualato.Heavy.Metal.Radio.Radio76315.PlaylistManager.action.SAVE",
						null,
						this,
						Radio76315_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio76315_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Cancelling the info task here keeps its callback from opening dialogs on a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Seeds the manager with an empty builder list, then sends the resource array ids and the file
	 * name with SAVE_AFTER_EXPANDING set; the result arrives as a PLAYLIST_EXPANDED or ERROR
	 * broadcast, while the spinner runs.
	 */
	private void expandPlaylist() {
		Intent intent;
		intent =
			new Intent("com.qualato.Heavy.Metal.Radio.Radio76315.PlaylistManager.action.EXPAND",
						null,
						getApplicationContext(),
						Radio76315_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio76315/radio_playlist_28";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPreferredShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio76315_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76315_track_files);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76315_track_titles);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76315_track_descriptions);

		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76315_track_types);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		// The adapter is created on the first call and only given the new list afterwards, so
		// scroll restore and click listeners stay attached to one adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, Radio76315.this, Radio76315.this, playlist, R.layout.audio_list_row_radio76315));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreScrollPosition();

		// Start playing the requested track, if any. Don't autoPlay if the current playlist is already playing:
		if (playlist != null)
			if (audioService != null) {
				boolean isPlayingCurrentList;
				// Autoplay starts only when the service is stopped or paused on another list, so a
				// list already playing or paused here is not restarted; the pending request is
				// cleared either way.
				if (autoPlayTrack >= 0) {
					isPlayingCurrentList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() &&
							!isPlayingCurrentList)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else if (autoStartPending) {
					isPlayingCurrentList = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() &&
							!isPlayingCurrentList)) {
						playTrackAt(0);
					}
				} else {
					return;
				}
				autoStartPending = false;
			}
	}

	/**
	 * Moves the selection first, then checks the adapter for an item at that index; with an item
	 * and a service the list is handed over and a PLAY intent sent. If the binding was lost, the
	 * same intent is used to bind again and the UI refresh waits for onServiceConnected.
	 */
	private void playTrackAt(int track) {
		AudioItem ai;
		if (playlist != null)
			playlist.setCurrentIndex(track);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			ai = adapter.getItem(track);
		else
			ai = null;
		if (ai != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra(AUDIO_PLAYER_EXTRA + ".TRACK_INDEX", track);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(
						playIntent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}
}
