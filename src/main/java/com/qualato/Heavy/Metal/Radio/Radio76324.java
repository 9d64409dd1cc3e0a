/*
 * Lists one radio playlist with play, pause, stop, next, previous, shuffle and repeat controls,
 * plus per-track context actions: track info, share, setting a track as a system sound, and cache
 * downloads. The screen reads the bound AudioService directly for its playlist, position and
 * state, but sends every playback command as a startService intent. AudioServiceReceiver then
 * keeps the title, time, seek bar and buttons in step with the service, but only while the service
 * plays this same list. Setting a sound is a chain of asynchronous steps: a write-settings check,
 * then a storage permission check, then SetRingtoneService. The pending type and row are parked in
 * two fields between steps, and any refusal resets both to -1. Track info is fetched by a
 * background task started from onPrepareDialog and delivered to the main thread through the
 * handler, and its texts survive recreation through the saved instance state.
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
 * Screen showing one radio playlist and controlling the shared AudioService. The list is either
 * built from the track resource arrays or loaded, expanded and saved by
 * Radio76324_PlaylistManager, which is driven through startService and answers with local
 * broadcasts. Playback is driven by intents to the bound AudioService. Broadcasts are received
 * only between onStart and onStop.
 */
public class Radio76324 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * Layout set by the no-argument setContentView override. It must hold the recycler, the
	 * music_controls stub and the ad layout, because onCreate looks them up, and it uses the
	 * recycler without a null check.
	 */
	private static final int CONTENT_RES_ID = R.layout.audio_main;
	
   	private static final String ACTIVITY_TYPE = "Radio";
	/**
	 * File name the playlist manager loads, saves and expands into. The same name also goes into
	 * the reload PendingIntent that the PLAY context action attaches for cached playback.
	 */
	private static final String PLAYLIST_FILE = "Radio76324_playlist.json";
	
	private static boolean initialized = true;
	
	/**
	 * Sound request types. They are parked in pendingRequestType, passed to requestPermissions as
	 * request codes, and matched again in onRequestPermissionsResult, which maps 1, 2 and 3 to the
	 * ringtone, notification and alarm types of RingtoneManager.
	 */
	private static final int SET_RINGTONE_REQUEST = 1;
	private static final int SET_NOTIFICATION_REQUEST = 2;
	private static final int SET_ALARM_REQUEST = 3;
	/**
	 * Request code for startActivityForResult on the write-settings screen. It stays apart from 1
	 * to 3 because onActivityResult reacts only to this code, and the permission codes go to a
	 * different callback.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	
	/**
	 * Group ids passed as the first argument of menu.add. The item id of the same entry is the row
	 * index, so one switch on the group in onContextItemSelected picks the action and the item id
	 * picks the row. onCreateTrackContextMenu adds only the view, ringtone, notification, alarm
	 * and share groups.
	 */
	private static final int ITEM_CONTEXT_GROUP_RINGTONE = 1;
	private static final int ITEM_CONTEXT_GROUP_NOTIFICATION = 2;
	private static final int ITEM_CONTEXT_GROUP_ALARM = 3;
	private static final int ITEM_CONTEXT_GROUP_SHARE = 4;
	
	private static final int ITEM_CONTEXT_GROUP_VIEW = 6;
	
	/**
	 * Playback and cache groups. onContextItemSelected handles them in the same switch as 1 to 6,
	 * so every group id here must stay unique across both sets.
	 */
	private static final int ITEM_CONTEXT_GROUP_PLAY = 11;
	private static final int ITEM_CONTEXT_GROUP_ENQUEUE = 12;
	private static final int ITEM_CONTEXT_GROUP_CANCEL = 13;
	private static final int ITEM_CONTEXT_GROUP_PLAY_CACHED = 14;
	private static final int ITEM_CONTEXT_GROUP_PLAY_CACHED_NOTIF = 15;
	private static final int ITEM_CONTEXT_GROUP_PAUSE = 16;
	private static final int ITEM_CONTEXT_GROUP_STOP = 17;
	private static final int ITEM_CONTEXT_GROUP_REMOVE = 18;
	private static final int ITEM_CONTEXT_GROUP_DELETE = 19;
	
	/**
	 * Keys in the activity's own preferences file. LIST_INDEX holds the first fully visible row,
	 * and the other two hold the playback state name and current index that saveListPosition
	 * writes next to it.
	 */
	private static final String LIST_INDEX_PREF = "listIndex";
	private static final String CURRENT_TRACK_PREF = "currentTrack";
	private static final String PLAYER_STATE_PREF = "playerState";
	/**
	 * Keys in the audio preferences file. setShuffleMode and setRepeatMode store enum constant
	 * names under them with name().
	 */
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	
	/**
	 * Launch intent extras, read in onCreate only when there is no saved state. A rotated or
	 * restored screen therefore never repeats a requested auto-play.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
	
	private static final String PACKAGE_NAME = "com.qualato.Heavy.Metal.Radio";
	/**
	 * Preferences file opened by getAudioPreferences. It is separate from the per-activity file
	 * behind getPreferences, so the list position and the shuffle and repeat modes live in
	 * different files.
	 */
	private static final String AUDIO_PREFS_NAME = PACKAGE_NAME + ".AudioActivity";
	
	/**
	 * Result actions of the ringtone service. Both go into the filter built for
	 * SetRingtoneReceiver in onStart.
	 */
	private static final String ACTION_SET_RINGTONE = "com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_SET_RINGTONE_ERROR = "com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR";
	
	/**
	 * Requests to the playlist manager, sent with startService. Each is answered later by one of
	 * the broadcast actions below, never by a return value.
	 */
	private static final String ACTION_PLAYLIST_LOAD = "com.qualato.Heavy.Metal.Radio.Radio76324.PlaylistManager.action.LOAD";
	private static final String ACTION_PLAYLIST_EXPAND = "com.qualato.Heavy.Metal.Radio.Radio76324.PlaylistManager.action.EXPAND";
	private static final String ACTION_PLAYLIST_SAVE = "com.qualato.Heavy.Metal.Radio.Radio76324.PlaylistManager.action.SAVE";
	
	/**
	 * Answers from the playlist manager. All five are registered on one filter in onStart and
	 * dispatched by action in PlaylistManagerReceiver.onReceive.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.qualato.Heavy.Metal.Radio.Radio76324.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.qualato.Heavy.Metal.Radio.Radio76324.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = "com.qualato.Heavy.Metal.Radio.Radio76324.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.qualato.Heavy.Metal.Radio.Radio76324.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = "com.qualato.Heavy.Metal.Radio.Radio76324.PlaylistManager.broadcast.ERROR";
	
	/**
	 * FILENAME carries PLAYLIST_FILE on every request. STATUS carries a PlaylistStatus constant
	 * name on the ERROR broadcast and is turned back into the enum with valueOf.
	 */
	private static final String EXTRA_PLAYLIST_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_STATUS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";
	
	/**
	 * Saved instance state keys. Together they let the track info dialog, its scroll offset, a
	 * running fetch, the refresh flags, expandability and the title text be rebuilt after
	 * recreation.
	 */
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD = "LastBad7Html";
	private static final String STATE_TRACK_TITLE = "TrackInfoTitle";
	private static final String STATE_TRACK_ALBUM = "TrackInfoAlbum";
	private static final String STATE_TRACK_ARTIST = "TrackInfoArtist";
	private static final String STATE_TRACK_YEAR = "TrackInfoYear";
	private static final String STATE_TRACK_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_TRACK_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_REFRESHING = "NeedRefreshAction";
	private static final String STATE_EXPANDABLE = "PlaylistIsExpandable";
	
	private static final String STATUS_TEXT = "StatusText";
	
	/**
	 * Managed dialog ids. onCreateDialog builds each dialog once, and onPrepareDialog fills it or
	 * starts the fetch on every showDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	/**
	 * -1 until onCreate sets it from StationNames.getDefaultIndex. It then picks the station name
	 * that share messages fall back to when no track text exists.
	 */
	int themeResId = -1;
	
	/**
	 * Inflated content of the track info dialog, set in onCreateDialog. onPrepareDialog fills its
	 * child views, and onSaveInstanceState reads its scroll offset.
	 */
	private View trackInfoView;
	
	/**
	 * Track info texts shown by the dialog. showTrackInfo and the metadata callbacks fill them,
	 * and the saved state carries them so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * List shown on screen. A loaded or expanded list replaces it, and onServiceConnected may swap
	 * in the service's own instance of the same list, so later code must read the field again
	 * instead of keeping an older reference.
	 */
	private Playlist playlist;
	
	protected RecyclerView recyclerView;
	
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item, or null when the menu does not exist yet or the list cannot be
	 * expanded. The animation helpers check it before touching the menu.
	 */
	private MenuItem refreshMenuItem;
	
	/**
	 * Records a refresh animation that was asked for before the menu item existed.
	 * onCreateOptionsMenu replays it, and the saved state keeps it across recreation.
	 */
	private boolean startProgressWhenReady;
	
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Found lazily by resetProgress and progressUpdater's caller. onStop sets it back to null, so
	 * the next use after a restart looks it up again.
	 */
	private SeekBar seekBar;
	
	private TextView currentTimeView;
	
	/**
	 * -1 means no sound request is parked. pendingTrackIndex uses the same value.
	 */
	private int pendingRequestType = -1;
	
	private int pendingTrackIndex = -1;
	
	private PlayerType playerMode = PlayerType.STREAM;
	
	private Toast toast = null;
	
	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
	
	/**
	 * Both colors start at a fixed placeholder and are overwritten by applyThemeColor.
	 * secondaryColor is always reset to primaryColor first, and is then refined only when a
	 * toolbar theme exists.
	 */
	private int primaryColor = -0x20000001;
	
	private int secondaryColor = -0x20000001;
	
	/**
	 * Last primary swatch, used as the background of the top control layout.
	 */
	private int toolbarColor;
	
	/**
	 * Last text given to setTrackTitle. It is saved as STATUS_TEXT, reapplied in onCreate, and
	 * compared with the no_track string before a stop blanks the title.
	 */
	private String statusText;

	private SetRingtoneReceiver setRingtoneReceiver;
	
	/**
	 * START is the action of the intent used to bind in onStart. PLAY is the action of the intent
	 * wrapped in the PendingIntent that the cache service gets for autoplay.
	 */
	private static final String ACTION_START_AUDIO_SERVICE = "com.qualato.Heavy.Metal.Radio.audio.action.START";
	private static final String ACTION_PLAY_AUDIO_SERVICE = "com.qualato.Heavy.Metal.Radio.audio.action.PLAY";
	
	private static final String BROADCAST_ERROR_MESSAGE = "com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE";
	
	/**
	 * Actions AudioServiceReceiver listens for. The receiver drops all of them while the service
	 * plays another list.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED";
	private static final String NOW_PLAYING_TEXT_CHANGED = "com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String POSITION_CHANGED = "com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED";
	private static final String TRACK_CHANGED = "com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED";
	private static final String ERROR = "com.qualato.Heavy.Metal.Radio.broadcast.ERROR";
	
	/**
	 * Extras shared with the audio service. TRACK_INDEX is a row index in the list handed to the
	 * service, and SEEK_POSITION and getPosition values are passed straight to the seek bar and
	 * TimeFormatter.
	 */
	private static final String TRACK_INDEX = "com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX";
	private static final String PLAYER_TYPE = "com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE";
	private static final String PLAYLIST_MANAGER_PREFIX = "com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String PLAYLIST_LOAD_INTENT = "com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT";
	
	private static final String STATE = "com.qualato.Heavy.Metal.Radio.extra.STATE";
	private static final String SEEK_POSITION = "com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION";
	private static final String NOW_PLAYING_TEXT = "com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT";

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Every command path
	 * checks it for null, because nothing can be sent before the first connection.
	 */
	private AudioService audioService;
	
	/**
	 * True from onServiceConnected until onStop unbinds or the service disconnects. onStop and
	 * playTrackAt read it to decide whether to unbind or bind.
	 */
	private boolean serviceBound = false;

	/**
	 * Set when bindService is called, so onStart does not bind again while a connection is still
	 * on its way. onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Each receiver field is created and registered in onStart and set back to null in onStop, so
	 * a null field means that receiver is not registered.
	 */
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Whether the track resource arrays describe a list the manager can expand. It chooses between
	 * an asynchronous load and a direct build in onCreate, and it decides whether onStop saves and
	 * whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	
	/**
	 * Request to start row 0 once both the playlist and the service exist. refreshList and
	 * onServiceConnected consume it, and onCreate clears it.
	 */
	private boolean playFirstPending;
	
	/**
	 * Which sound and share entries the context menu offers. onContextItemSelected checks the same
	 * flag again before acting, so a disabled type does nothing even if its group id arrives.
	 */
	private boolean ringtoneAllowed = false;
	
	private boolean notificationAllowed = false;
	
	private boolean alarmAllowed = false;
	
	private boolean shareAllowed = true;
	
	/**
	 * Set and cleared by cacheServiceConnection. While audioCacheService is null, the delete and
	 * download actions start AudioCacheService with intents instead of calling it.
	 */
	private boolean cacheServiceBound;
	
	/**
	 * Null until the cache service connects. cacheFileExists and CacheSyncTask return or skip work
	 * while it is missing.
	 */
	private AudioCacheService audioCacheService;
	
	/**
	 * Metadata task in flight. Cancelling the progress dialog or destroying the activity cancels
	 * it with interruption and clears the field.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * Source that onCreate restores and onSaveInstanceState writes back. isNewBadPage compares
	 * every live stream source against it before a stream info request is made.
	 */
	volatile String lastBadPage;
	
	/**
	 * Set by the VIEW context action just before showDialog, then read by onPrepareDialog to
	 * choose the task. It stays set until the result arrives or the fetch is cancelled.
	 */
	AudioItem trackInfoItem;
	
	private boolean configChanging;
	
	/**
	 * Read in onCreateOptionsMenu. True keeps the share item in the action bar, and false removes
	 * it from the menu.
	 */
	private boolean shareInOptionsMenu = true;
	
	private boolean blinkVisible = false;
	
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheTask pendingTask;
	
	/**
	 * Created with the activity on the main thread. Task callbacks post through it, so dialogs and
	 * views are touched only on that thread.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Each tick flips the time view's visibility, so a paused position blinks. stopBlinking forces
	 * the view back to visible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The view can be null when a blink starts before setCurrentTime has looked it up. The
			// tick then changes nothing, not even blinkVisible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Whether the track info dialog should be on screen. showTrackInfo sets it, and OK or cancel
	 * clear it. onPrepareDialog fills the view only while it is true, and the saved state carries
	 * it.
	 */
	boolean showingTrackInfo;

	private int displayRotation = -1;
	
	/**
	 * Whether the menu keeps its refresh item. It is set for expandable lists and saved, so a
	 * recreated screen shows the same menu before the playlist arrives.
	 */
	private boolean refreshNeeded;
	
	/**
	 * Row requested by the launch intent, or -1. The first of refreshList and onServiceConnected
	 * to find both the list and the service consumes it.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Evaluates to "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Builds the share text: the title, then album, artist and year in parentheses, skipping empty
	 * parts. Example: title "Song", artist "Band", year "1999" and no album give "Song (Band,
	 * 1999)". For URL items the source follows after a space. With no title, the source alone is
	 * used. The result is always passed through the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Stays empty for a null item, and also for an item with neither a title nor a source. The
		// return then formats an empty argument.
		String text = "";
		
		if (item != null) {
			String title = item.title;
			
			if (title != null && title.length() > 0) {
				String albumTitle = item.album;
				String artist = item.artist;
				String year = item.year;
				
				boolean haveAlbum = albumTitle != null && albumTitle.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					
					// The album leads when present, so the full form is title (album, artist,
					// year). Example: title "T", album "A", artist "B" and no year give "T (A,
					// B)".
					if (haveAlbum) {
						title += albumTitle;
						
						if (haveArtist) {
							title += ", " + artist;
						}
						
						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveArtist) {
						title += artist;
						
						if (haveYear) {
							title += ", " + year;
						}
					}
					else if (haveYear) {
						title += year;
					}
					
					title += ")";
				}
				
				if (item.isRemote()) {
					// Title is non-empty on this branch, so the separating space is always added
					// before the source.
					text = title.length() > 0 ? title + " " : title;
					text += item.uri;
				}
				else {
					text = title;
				}

			}
			else {
				String source = item.uri;
				
				if (source != null && source.length() > 0) {
					text = item.uri;
				}
			}
		}
		
		// Every branch passes through this format, so callers always get a listening_to string,
		// never the bare text.
		return getString(R.string.listening_to, text);
	}
	
	/**
	 * Final step before setting a sound, which needs WRITE_EXTERNAL_STORAGE. The type and track
	 * are parked in the pending fields because the permission answer arrives later, in
	 * onRequestPermissionsResult, which reads them and resets both to -1.
	 */
	private void ensureStorageThenSetSound(final int requestType, int trackIndex) {
		pendingRequestType = requestType;
		pendingTrackIndex = trackIndex;
		
		// The permission is checked on every call, so once it is granted a sound is set at once
		// and the permission answer path is skipped.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// The rationale path shows a confirm dialog first. Only its OK button goes on to
				// the system request, and OK uses the parked type as the request code.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								String[] permissions = new String[] {
										"android.permission.WRITE_EXTERNAL_STORAGE"
								};
								// The request type (1 to 3) doubles as the permission request
								// code. That is how onRequestPermissionsResult knows which sound
								// type to set.
								ActivityCompat.requestPermissions(Radio76324.this, permissions, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// Declining or dismissing drops the parked request, so a later
								// result cannot set a sound.
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
					
				});
			}
			else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
			}
		}
		else {
			// Permission is already granted, so the sound is set at once. A type other than the
			// three SET_ constants does nothing, but the parked state is still cleared.
			switch (requestType) {
				case SET_RINGTONE_REQUEST:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case SET_NOTIFICATION_REQUEST:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case SET_ALARM_REQUEST:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}
	
	private SharedPreferences getAudioPreferences() {
		// Mode 0 is MODE_PRIVATE. Shuffle and repeat modes are stored here under PLAYLIST_MODE and
		// REPEAT_MODE.
		return getSharedPreferences(AUDIO_PREFS_NAME, 0);
	}
	
	/**
	 * Asks the playlist manager to load PLAYLIST_FILE. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast. Callers pass 86400000 ms (24 hours) or 0 as the maximum age.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		// The intent names the manager class explicitly, so startService reaches it with no intent
		// resolution. The maximum age goes along as a long extra.
		Intent i = new Intent(ACTION_PLAYLIST_LOAD, null, this, Radio76324_PlaylistManager.class);
		i.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
		i.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(i);
	}
	
	private Playlist.ShuffleMode getPlaylistMode() {
		// The mode comes from the shown playlist first, then from the connected service, and is
		// SEQUENTIAL when neither exists. The mode stored in the audio preferences is never read
		// here.
		Playlist.ShuffleMode audioPlaylistMode = null;
		
		if (audioPlaylistMode == null) {
			if (playlist != null) {
				audioPlaylistMode = playlist.shuffleMode;
			}
			else if (null != audioService) {
				audioPlaylistMode = audioService.getShuffleMode();
			}
			else {
				audioPlaylistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return audioPlaylistMode;
	}
	
	private void refreshList() {
		// Returning before the recycler exists leaves autoPlayTrack and playFirstPending
		// untouched, so the next call can still act on them.
		if (recyclerView == null) {
			return;
		}
		
		// The adapter is created once. Afterwards it is only handed the new playlist, so the same
		// adapter instance survives every reload.
		if (recyclerView.getAdapter() == null) {
			// The activity passes itself for the context, track click and track menu arguments,
			// and each row uses the radio row layout.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76324));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		
		// The scroll position comes from the per-activity preferences written by saveListPosition.
		restoreListPosition();
		
		if (playlist != null && audioService != null) {
			// Auto-play starts only if the service is stopped, or paused on another list, so an
			// ongoing session of this list is never restarted. The request is dropped either way,
			// so it fires at most once.
			if (autoPlayTrack >= 0) {
				Playlist oldPlaylist = audioService.getPlaylist();
				boolean same = playlist.isSameAs(oldPlaylist);
				
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrackAt(autoPlayTrack);
				}
				
				autoPlayTrack = -1;
				playFirstPending = false;
			}
			else if (playFirstPending) {
				Playlist oldPlaylist = audioService.getPlaylist();
				boolean same = playlist.isSameAs(oldPlaylist);
				
				if (audioService.isStopped() || (audioService.isPaused() && !same)) {
					playTrackAt(0);
				}
				
				playFirstPending = false;
			}	
		}
	}
	
	private void restoreListPosition() {
		// getPreferences opens a file private to this activity, separate from the audio
		// preferences that hold shuffle and repeat modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
			// A missing key gives 0, so a first visit starts at the top row.
			int listIndex = prefs.getInt(LIST_INDEX_PREF, 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}
	
	private void saveListPosition() {
		
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			// findFirstCompletelyVisibleItemPosition returns -1 (RecyclerView.NO_POSITION) when no
			// row is fully visible. That case is stored as 0, so a restore scrolls to the top.
			if (listIndex == -1) {
				listIndex = 0;
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null) {
					editor.putInt(LIST_INDEX_PREF, listIndex);
					
					if (playlist != null) {
						// The state name and index are written next to the row, but
						// restoreListPosition reads back only the row.
						editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}
					
					// commit writes synchronously, so the position is stored before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Fills the track info fields for a live stream and shows the dialog on the main thread. Task
	 * and item are cleared first, so onSaveInstanceState no longer records a fetch in progress. A
	 * null or empty StreamInfo gives a title-only dialog. Artist, album and year are always blank
	 * for streams.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		trackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// removeDialog, not dismissDialog, so the progress dialog is dropped from the
					// managed set and is not brought back after recreation.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					
					String shoutcast = "";
					
					// The check is against the instance returned by StreamInfo.empty(), compared
					// by reference. Any other StreamInfo, even one holding no text, gets the full
					// statistics block.
					if (info != null && info != StreamInfo.empty()) {
						String newLine = System.getProperty("line.separator");
						
						// The title is the item title, then a blank line and the current song when
						// the stream reports one.
						trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newLine + newLine + info.getSongTitle() : item.title;
						
						// Any non-zero status counts as online.
						shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						// Each statistic goes on its own line below the status line: current and
						// unique listeners, then peak, then maximum listeners, then bitrate.
						shoutcast += newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						shoutcast += newLine + getString(R.string.metadata_peak_listeners, info.peakListeners);
						shoutcast += newLine + getString(R.string.metadata_max_listeners, info.maxListeners);
						shoutcast += newLine + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
					}
					
					trackInfoShoutcast = shoutcast;
					
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					
					trackInfoDescription = item.description;
					
					trackInfoScrollY = 0;
					
					// Must be set before showDialog. onPrepareDialog skips filling the view while
					// it is false, and the dialog would then show stale or empty fields.
					showingTrackInfo = true;
					
					showDialog(DIALOG_TRACK_INFO);
					
					isNewBadPage(item.uri);
				}
			});
		}
	}
	
	/**
	 * Return from the system write-settings screen. The decision is read from canWriteSettings,
	 * not from resultCode. If access was granted and a request is parked, the storage check
	 * follows; otherwise the request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST:
				if (canWriteSettings()) {
					// Both parked values must still be set. A cancelled write-settings dialog has
					// already reset them to -1, so a late result cannot set a sound.
					if (pendingRequestType != -1 && pendingTrackIndex != -1) {
						ensureStorageThenSetSound(pendingRequestType, pendingTrackIndex);
					}
				}
				else {
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				
				break;
		}
		
		// super runs for every request code, so results started by the base class still reach it.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Updates both the activity's playlist and the service's, which can be separate objects, then
	 * stores the mode name in the audio preferences. A null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		
		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}
		
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;
		}
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}
	
	/**
	 * Sets the repeat mode on the service and on the activity's playlist, then stores it in the
	 * audio preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREF, mode.name());
				editor.commit();
			}
		}
		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				// Pause and stop do not check which list the service plays. Pressing them here
				// affects whatever the service is playing.
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					
					break;
				case R.id.next:
					// If the service is on this list, next and previous go to the service.
					// Otherwise only this list's cursor moves and the rows are redrawn, without
					// starting playback.
					if (isPlayingThisPlaylist()) {
						Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(startIntent);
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
					
					break;
				case R.id.play:
					// Hands this playlist to the service and starts at its current index, or at 0
					// when there is no playlist.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						
						Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// The cursor that next and prev move even while nothing plays decides the
						// start row. Example: prev twice from row 3 with the service idle, then
						// play, starts row 1.
						startIntent.putExtra(TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
						startIntent.putExtra(PLAYER_TYPE, 3);
						
						startService(startIntent);
						
						String eventName = getEventName();
						String activityTitle = getActivityTitleForAnalytics();
					}
					
					break;
				case R.id.prev:
					if (isPlayingThisPlaylist()) {
						Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(startIntent);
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
					
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					
					break;
				case R.id.indicator_shuffle:
					// The toggle flips whatever getPlaylistMode reports, so with no playlist it
					// reads the service's mode, and with neither it reads SEQUENTIAL and turns
					// shuffle on.
					Playlist.ShuffleMode shuffleMode = getPlaylistMode();
					
					if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					}
					else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					
					break;
				case R.id.indicator_repeat:
					// Repeat cycles from OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF. A
					// missing list counts as OFF, and the step then reaches only the service and
					// the preferences.
					Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					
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
					}
					
					break;
			}
		}
	}
	
	@Override
	public final void onTrackClick(int listIndex) {
		// Negative indexes, such as the RecyclerView no-position value, are ignored before
		// anything changes.
		if (listIndex < 0) {
			return;
		}
		
		playTrackAt(listIndex);
		
		getEventName();
		getActivityTitleForAnalytics();
	}
	
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int listIndex) {
		// An invalid row gets no entries at all, so no menu action can act on a row outside the
		// list.
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem item = playlist.getItem(listIndex);
			
			// Track info is offered only for a real item. The ringtone entry also needs a phone
			// radio.
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(ITEM_CONTEXT_GROUP_VIEW, listIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed && isCellularDevice()) {
				menu.add(ITEM_CONTEXT_GROUP_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationAllowed) {
				menu.add(ITEM_CONTEXT_GROUP_NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmAllowed) {
				menu.add(ITEM_CONTEXT_GROUP_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareAllowed) {
				menu.add(ITEM_CONTEXT_GROUP_SHARE, listIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	/**
	 * If the refresh menu item does not exist yet, the request is remembered in
	 * startProgressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean delay = true;
		
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			delay = false;
		}
		
		startProgressWhenReady = delay;
	}
	
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * Before API 23 WRITE_SETTINGS is granted at install time, so only API 23 and later need the
	 * runtime check.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		
		return result;
	}
	
	/**
	 * Asks the user to allow writing system settings before any sound is set, and parks the
	 * request for onActivityResult.
	 */
	private void requestWriteSettingsThenSet(int type, int trackIndex) {
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens this package's own entry on the write-settings screen. The answer
						// comes back through onActivityResult as WRITE_SETTINGS_REQUEST.
						intent.setData(Uri.parse("package:" + PACKAGE_NAME));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}				
		});
	}
	
	private void showConfirmDialog(String message, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cl) {
		// One listener serves both buttons and tells them apart by the which argument. Back or a
		// touch outside goes to the cancel listener instead, which is why both reset the parked
		// request.
		new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, l)
		.setNegativeButton(android.R.string.cancel, l)
		.setOnCancelListener(cl)
		.create()
		.show();
	}
	
	/**
	 * One Toast is reused, so quick repeats replace its text instead of queueing behind each
	 * other.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				// Created once with empty text. Later calls only change the text and show it
				// again.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	
	/**
	 * True for any non-null source other than lastBadPage. A null source counts as not new.
	 */
	private boolean isNewBadPage(String newPage) {
		boolean result = false;
		
		if (newPage != null && !newPage.equals(lastBadPage)) {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * False when the cache service is not bound or the path is null or empty. Otherwise it checks
	 * the file the cache service maps that path to.
	 */
	private boolean cacheFileExists(String cachePath) {
		return audioCacheService != null && cachePath != null && cachePath.length() > 0 && new File(audioCacheService.getItemPath(cachePath)).exists();
	}
	
	private void applyThemeColor(int color) {
		// A value of -1 means the color should come from the toolbar theme. An opaque white
		// (0xFFFFFFFF) is also -1 as an int, so white can never be applied directly. If no toolbar
		// theme is found, primaryColor keeps its previous value.
		if (color == -1) {
			int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			
			if (toolbarThemeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
				primaryColor = color;
			}
		}
		else {
			primaryColor = color;
		}
		
		// The secondary color starts as a copy of the primary. It is refined only when a toolbar
		// theme exists.
		secondaryColor = primaryColor;
		
		int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		
		if (toolbarThemeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResId), primaryColor);
		}
		
		ImageView imageView = null;
		
		// Play, pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces
		// its colors. The title and current time texts take the same primary color.
		imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts. Read-only or removed storage gives false, and setTrackAsSound
		// then explains the refusal with a toast.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * False while either the service or the playlist is missing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null ? playlist.isSameAs(audioService.getPlaylist()) : false;
	}
	
	/**
	 * A missing TelephonyManager counts as cellular. Only devices reporting PHONE_TYPE_NONE are
	 * treated as having no phone radio.
	 */
	private boolean isCellularDevice() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Checks run in this order: external storage mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and ringtones also need a phone radio. Only then are the
	 * item, the playlist folder and the type handed to SetRingtoneService.
	 */
	private void setTrackAsSound(int trackId, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				
				if (playlist.isValidIndex(trackId)) {
					item = playlist.getItem(trackId);
				}
				
				if (item != null) {
					if (item.type.isLiveStream()) {
						// getSoundTypeName names the type in the message. It throws for anything
						// but the three RingtoneManager types passed by this class.
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!isCellularDevice() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The item goes in as a parcelable extra, together with the playlist
						// folder and the RingtoneManager type. The outcome comes back only as a
						// SET_RINGTONE broadcast.
						Intent setupIntent = new Intent(this, SetRingtoneService.class);
						setupIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
						setupIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setupIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setupIntent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	
	private void setCurrentTime(String text) {
		// The time view is looked up once and cached. progressUpdater's no-seek-bar branch relies
		// on this lookup having happened just before it posts.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	/**
	 * recyclerView must already be set, since its adapter is read without a null check. The list's
	 * current index moves even when nothing can be played. Playback starts only if the adapter has
	 * an item there and the service is connected, and auto-advance is turned off for tracks
	 * started here.
	 */
	private void playTrackAt(int listIndex) {
		if (null != playlist) {
			playlist.setCurrentIndex(listIndex);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		
		// The row item comes from the adapter, so an index the adapter does not cover plays
		// nothing, even though the playlist cursor has already moved.
		AudioItem item = adapter != null ? adapter.getItem(listIndex) : null;
		
		if (item != null && null != audioService) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra(TRACK_INDEX, listIndex);
			
			startService(startIntent);

			// The cached title view is cleared because updateNowPlayingUi writes the now-playing
			// text only while trackTitleView is null. Without this, the next update would keep
			// showing the previous track's title.
			trackTitleView = null;
			
			// If the service is not bound yet, this binds with the same intent. The UI is then
			// refreshed from onServiceConnected instead.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateNowPlayingUi();
			}
		}
	}
	
	private void setTrackTitle(String title) {
		// The text is remembered before the view lookup, so the saved state holds the latest title
		// even when the layout has no title view.
		statusText = title;
		
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private TextView trackTitleView;
	
	/**
	 * Found in onCreate, and looked up again lazily by updatePlayPauseButtons if still missing.
	 */
	private ImageButton playButton;
	
	private ImageButton pauseButton;
	
	private ImageButton stopButton;
	
	// Overrides
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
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
		setContentView(CONTENT_RES_ID);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio76324_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	/**
	 * Only the three RingtoneManager types used here are valid. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(resId);
	}
	
	/**
	 * Rebuilds the playlist from the track resource arrays through the playlist manager service.
	 * The builder playlist carries only settings (path, modes, owner), and it is stored with
	 * setLoadedPlaylist before the service is started. The manager is told to save after
	 * expanding. The refresh animation runs until an EXPANDED or ERROR_EXPANDING broadcast stops
	 * it.
	 */
	private void expandPlaylist() {
		Intent i = new Intent(ACTION_PLAYLIST_EXPAND, null, getApplicationContext(), Radio76324_PlaylistManager.class);
		
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio76324/radio_playlist";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		// The class name serves as the playlist id, as in the direct build in onCreate, so both
		// routes give lists with the same id.
		builder.id = getClass().getName();
		
		Radio76324_PlaylistManager.setCurrentPlaylist(builder.build());
		
		i.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76324_track_files);
		i.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76324_track_titles);
		i.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76324_track_descriptions);
		i.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76324_track_types);
		i.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
		i.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(i);
		
		startRefreshAnimation();
	}
	
	/**
	 * Hands the current playlist to the manager through the same static slot and asks it to write
	 * PLAYLIST_FILE.
	 */
	private void savePlaylist() {
		Intent i = new Intent(ACTION_PLAYLIST_SAVE, null, this, Radio76324_PlaylistManager.class);
		i.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILE);
		
		Radio76324_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(i);
	}
	
	// Moves the current track of the service's playlist over to the given playlist and hands it to the service.
	private void syncPlaylistState(Playlist serviceList) {
		if (audioService != null && serviceList != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			
			if (oldPlaylist != null) {
				Playlist.prepare();
				
				// If the service's playlist already matches this one, its current index is kept
				// and only the state below is copied.
				if (!oldPlaylist.equals((Object)playlist)) {
					// The service is playing some other list. Nothing is handed over, so that list
					// keeps playing untouched.
					if (!oldPlaylist.isSameAs(serviceList)) {
						return;
					}
					
					// The old index is trusted only while the item at it is still the one the
					// service is playing. Otherwise the item is searched for in the new list,
					// first as an item and then by source alone.
					int oldTrackIndex = oldPlaylist.getCurrentIndex();
					boolean foundSame = oldTrackIndex != -1 && AudioItem.areSame(oldPlaylist.getItem(oldTrackIndex), audioService.getCurrentItem());
					
					if (!foundSame) {
						AudioItem audioItem = audioService.getCurrentItem();
						
						if (audioItem != null) {
							oldTrackIndex = serviceList.indexOf(audioItem);
							
							if (oldTrackIndex == -1) {
								oldTrackIndex = serviceList.indexOfUri(audioItem.uri);
							}
						}
						else {
							oldTrackIndex = -1;
						}
					}
					
					// A result of -1 or an out-of-range index leaves the new list's current index
					// unchanged.
					if (serviceList.isValidIndex(oldTrackIndex)) {
						serviceList.setCurrentIndex(oldTrackIndex);
					}
				}
				
				// The state is copied even when the index was kept, so the saved and shown list
				// reflects whether the service is playing, paused or stopped.
				serviceList.playbackState = audioService.getState();
			}
			
			// Reached whenever the service had no playlist or the lists matched, so a first load
			// always reaches the service.
			audioService.setPlaylist(serviceList);
			audioService.playerType = 3;
		}
	}
	
	private void startBlinking() {
		if (blinkTask != null) {
			blinkTask.start();
		}
	}
	
	private void stopBlinking() {
		// Nothing happens until the time view has been looked up, because stopping must also make
		// that view visible again. Without the second step the time could stay hidden mid-blink.
		if (blinkTask != null && currentTimeView != null) {
			blinkTask.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	private void resetProgress() {
		// Looked up lazily. A layout without a seek bar only has its time text reset to 0:00.
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		
		// Item ids are list indexes, set by onCreateTrackMenu. An id of -1 and unknown groups go
		// to super.
		if (itemId != -1) {
			int groupId = item.getGroupId();
			
			switch (groupId) {
				case ITEM_CONTEXT_GROUP_CANCEL:
					// Cancel needs a bound cache service. There is no intent fallback here as
					// there is for delete and enqueue, so without the service the choice does
					// nothing.
					if (null != playlist && null != audioCacheService) {
						AudioItem ringItem = playlist.getItem(itemId);
						
						if (ringItem != null) {
							audioCacheService.cancelDownload(ringItem.uri);
						}
					}
					
					break;
				case ITEM_CONTEXT_GROUP_DELETE:
					if (null != playlist) {
						AudioItem ringItem = playlist.getItem(itemId);
						
						if (ringItem != null) {
							// A bound cache service deletes directly. Otherwise AudioCacheService
							// is started with a DELETE intent carrying the item's source.
							if (audioCacheService != null) {
								audioCacheService.deleteItem(ringItem.uri);
							}
							else {
								Intent deleteIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", ringItem.uri);
								startService(deleteIntent);
							}
						}
					}
					
					break;
				case ITEM_CONTEXT_GROUP_PLAY_CACHED:
				case ITEM_CONTEXT_GROUP_PLAY_CACHED_NOTIF:
					// Both cached-play groups start the row exactly like a tap on it, through
					// playTrackAt.
					playTrackAt(itemId);
					
					getEventName();
					getActivityTitleForAnalytics();
					
					break;
				case ITEM_CONTEXT_GROUP_PAUSE:
					// Pause and stop from the menu act only on the row that is the current track
					// of the list the service is playing. Any other row is ignored.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					
					break;
				case ITEM_CONTEXT_GROUP_STOP:
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
						if (playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					
					break;
				case ITEM_CONTEXT_GROUP_REMOVE:
					if (null != audioService && null != playlist) {
						boolean changed = false;
						boolean same = playlist.isSameAs(audioService.getPlaylist());
						
						// Removing the playing track stops playback first. Either way the cached
						// size becomes 0 and the rows are redrawn.
						if (same && playlist.isCurrentIndex(itemId)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(itemId), 0);
							}
							
							changed = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(itemId), 0);
							
							changed = true;
						}
						
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					
					break;
				case ITEM_CONTEXT_GROUP_ENQUEUE:
					if (playlist != null) {
						AudioItem downloadItem = playlist.getItem(itemId);
						
						// Only downloadable items that are not live streams are queued. Others are
						// ignored without a message.
						if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.startDownload(downloadItem.uri);
							}
							else {
								Intent downloadIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", downloadItem.uri);
								downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					
					break;
				case ITEM_CONTEXT_GROUP_PLAY:
					if (null != playlist) {
						AudioItem item2 = playlist.getItem(itemId);
						
						if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
							// Two request codes from RequestCodes.next() keep the outer and the
							// nested PendingIntent distinct. Equal intents with the same request
							// code would otherwise resolve to one shared PendingIntent.
							int requestCodeCache = RequestCodes.next();
							
							Playlist listCache = playlist;
							
							String titleCache = item2.title;
							
							// The play intent carries the track index, playlist id and title, plus
							// a PendingIntent that reloads PLAYLIST_FILE. It is handed to the
							// cache service as the autoplay intent for this download.
							Intent notificationIntent = new Intent(ACTION_PLAY_AUDIO_SERVICE, null, this, AudioService.class);
							notificationIntent.putExtra(TRACK_INDEX, itemId);
							notificationIntent.putExtra(PLAYER_TYPE, 3);
							
							if (null != listCache) {
								notificationIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", listCache.id);
							}
							
							notificationIntent.putExtra(PLAYLIST_MANAGER_PREFIX, Radio76324_PlaylistManager.getActionPrefix());
							
							if (null != titleCache && !titleCache.isEmpty()) {
								notificationIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", titleCache);
							}
							
							Intent loadIntent = Radio76324_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
							notificationIntent.putExtra(PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
							
							PendingIntent notificationPendingIntent = PendingIntent.getService(this, requestCodeCache, notificationIntent, 0);
							
							if (notificationPendingIntent != null) {
								// A bound cache service is called directly. Otherwise the same
								// request is sent as a DOWNLOAD intent.
								if (audioCacheService != null) {
									audioCacheService.download(item2.uri, false, true, notificationPendingIntent);
								}
								else {
									Intent autoPlayIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									autoPlayIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item2.uri);
									autoPlayIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
									autoPlayIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", notificationPendingIntent);
									startService(autoPlayIntent);
								}
								
								String eventName = getEventName();
								String activityTitle = getActivityTitleForAnalytics();
							}
							else {
								// When PendingIntent.getService gives no intent, nothing is
								// downloaded and the user gets an error toast.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					
					break;
				case ITEM_CONTEXT_GROUP_VIEW:
					if (null != playlist) {
						AudioItem viewItem = playlist.getItem(itemId);
						
						if (viewItem != null) {
							// Set before showDialog, because onPrepareDialog reads it to choose
							// between the stream, asset and URL tasks.
							trackInfoItem = viewItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					
					break;
				case ITEM_CONTEXT_GROUP_RINGTONE:
					// Example: on API 23 or later without write access, choosing the ringtone
					// entry for row 2 parks 1 and 2 and opens the settings screen. On return with
					// access granted, ensureStorageThenSetSound(1, 2) may ask for storage before
					// setTrackAsSound(2, TYPE_RINGTONE).
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							ensureStorageThenSetSound(SET_RINGTONE_REQUEST, itemId);
						}
						else {
							requestWriteSettingsThenSet(SET_RINGTONE_REQUEST, itemId);
						}
					}
					
					break;
				case ITEM_CONTEXT_GROUP_NOTIFICATION:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							ensureStorageThenSetSound(SET_NOTIFICATION_REQUEST, itemId);
						}
						else {
							requestWriteSettingsThenSet(SET_NOTIFICATION_REQUEST, itemId);
						}
					}
					
					break;
				case ITEM_CONTEXT_GROUP_ALARM:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							ensureStorageThenSetSound(SET_ALARM_REQUEST, itemId);
						}
						else {
							requestWriteSettingsThenSet(SET_ALARM_REQUEST, itemId);
						}
					}
					
					break;
				case ITEM_CONTEXT_GROUP_SHARE:
					if (shareAllowed) {
						Intent shareIntent = null;
						
						if (null != playlist) {
							AudioItem shareItem = playlist.getItem(itemId);
							
							if (shareItem != null) {
								String message = buildNowPlayingText(shareItem);
								
								// An empty message falls back to the station chosen by themeResId.
								if (message.length() == 0) {
									message = getString(R.string.listening_to, StationNames.getName(this, themeResId));
								}
								
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, message);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					
					break;
				default:
					return super.onContextItemSelected(item);
			}
		}
		else {
			return super.onContextItemSelected(item);
		}
		
		// Every handled group returns true, even when its checks let nothing happen, so super sees
		// only unknown groups and the -1 id.
		return true;
	}
	
	// Activity Lifecycle callbacks
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Fetched before onStart can run, because onStart registers all three receivers on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio76324_activity_title);
		
		// The radio controls are inflated into the stub's place. If inflation gives nothing, the
		// stub is hidden so no empty space is left.
		ViewStub v = (ViewStub)findViewById(R.id.music_controls);
		
		if (v != null) {
			v.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated layout keeps its own root id.
			v.setInflatedId(-1);
			
			View inflated = v.inflate();
			if (null == inflated) {
				v.setVisibility(View.GONE);
			}
		}
		
		// All three buttons send clicks to onClick in this activity.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		
		// The recycler is used without a null check, so the layout must contain it. refreshList
		// and playTrackAt depend on it being set here.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// themeResId is assigned only while it still has its initial -1.
		if (themeResId == -1) {
			themeResId = StationNames.getDefaultIndex(this);
		}
		
		boolean displayTrackInfo = false;
		if (savedInstanceState != null) {
			// Restores the track info dialog state. A non-null trackInfoItem means a fetch was
			// still running, and that counts as track info being shown.
			displayTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = displayTrackInfo;
			
			lastBadPage = savedInstanceState.getString(STATE_LAST_BAD);
			trackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			
			if (trackInfoItem != null) {
				displayTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString(STATE_TRACK_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACK_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACK_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACK_DESCRIPTION);
			
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
			
			statusText = savedInstanceState.getString(STATUS_TEXT);
			
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean(STATE_PROGRESS_WHEN_READY);
			
			refreshNeeded = savedInstanceState.getBoolean(STATE_REFRESHING);
			playlistExpandable = savedInstanceState.getBoolean(STATE_EXPANDABLE);
		}
		
		Intent intent = getIntent();
		
		if (intent != null && savedInstanceState == null) {
			// -1 means no track was requested. A real index is consumed by refreshList or
			// onServiceConnected once both the playlist and the service exist.
			autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
			
			boolean fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}
		
		// Cleared here, so a new screen never starts row 0 by itself. Only an explicit auto-play
		// index can start playback on arrival.
		playFirstPending = false;
		
		// If a load or expand is already under way, for example after rotation, no new request is
		// started. The result arrives through PlaylistManagerReceiver once onStart registers it.
		if (!Radio76324_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio76324_track_types, R.array.Radio76324_track_files);
			
			if (playlistExpandable) {
				refreshNeeded = true;
				
				// After a recreation with track info open or still loading, the maximum age is 0.
				// Otherwise it is 86400000 ms, which is 24 hours.
				boolean download = !showingTrackInfo && !displayTrackInfo;
				long maxAge = download ? 86400000L : 0L;
				
				loadPlaylist(maxAge);
			}
			else {
				// A playlist that cannot be expanded is built here, synchronously, straight from
				// the resource arrays.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio76324/radio_playlist";
				builder = builder.fromResources(this, R.array.Radio76324_track_files, R.array.Radio76324_track_titles, R.array.Radio76324_track_descriptions, R.array.Radio76324_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.id = getClass().getName();
				
				// The list is built before refreshList, so the adapter receives a real list
				// straight away and no broadcast is waited for.
				playlist = builder.build();
				
				refreshList();
			}
		}
		else {
			// After a restore, the saved flags already hold these values.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio76324_track_types, R.array.Radio76324_track_files);
				
				refreshNeeded = playlistExpandable;
			}
			
			// Keeps the refresh animation running for an expand started before recreation.
			if (Radio76324_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// With -1 the colors come from the toolbar theme until onToolbarSwatchReady supplies real
		// ones.
		applyThemeColor(-1);
	}
	
	@Override
	protected void onToolbarSwatchReady(int primary, int secondary) {
		// -1 means there is no primary swatch. The control background is then left alone, but the
		// secondary color is still applied.
		if (primary != -1) {
			toolbarColor = primary;
			
			LinearLayout topControlLayout = (LinearLayout)findViewById(R.id.music_controls);
			
			if (topControlLayout != null) {
				topControlLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		// applyThemeColor treats -1 as "use the toolbar theme", so a missing secondary swatch
		// falls back the same way as at creation.
		applyThemeColor(secondary);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		if (shareInOptionsMenu) {
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null) {
				// The share item is pinned to the action bar and given the share icon.
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// The refresh item exists only for expandable playlists. If an animation was requested
		// before the menu existed, startProgressWhenReady is set and the animation starts now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
			// The stop item sends the service's stop action without checking which list is
			// playing, the same as the stop button.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				
				handled = true;
				
				break;
			case R.id.goto_current_track:
				// This item only shows the no_current_track toast, whatever the service is
				// playing.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				handled = true;
				
				break;
			// The shuffle items change the mode but leave handled false, so the call still falls
			// through to super.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				
				break;
			case R.id.repeat_mode_off:
				// Repeat items act only when there is a playlist. Otherwise handled stays false
				// and super receives the item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				
				break;
			case R.id.share:
				String message = "";
				// Sharing prefers the service's now-playing text, skipping the no-track
				// placeholder, plus the source of a URL item. Failing that it uses the current
				// list item, and failing that the station name.
				if (null != audioService && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					
					if (currentItem != null && currentItem.isRemote()) {
						if (message.length() > 0) {
							message += " ";
						}
						
						message += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem playlistItem = playlist.getCurrentItem();
					
					message = buildNowPlayingText(playlistItem);
				}
				
				if (message.length() == 0) {
					message = getString(R.string.listening_to, StationNames.getName(this, themeResId));
				}
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				
				handled = true;
				
				break;
			case R.id.refresh:
				// The position is saved before expanding, so refreshList can scroll back once the
				// new list arrives.
				saveListPosition();
				expandPlaylist();
				
				String eventName = getEventName();
				String activityTitle = getActivityTitleForAnalytics();
				
				handled = true;
				
				break;
		}
		
		return handled ? true : super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each optional section (heading, divider line, text) is shown only for non-empty
				// text and set to GONE otherwise. An empty title falls back to track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
					
					if (textView != null) {
						// The title section is always visible. Only its text falls back when
						// empty.
						String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						textView.setText(title);
					}
					
					View heading = (View)trackInfoView.findViewById(R.id.artist_heading);
					View line = (View)trackInfoView.findViewById(R.id.artist_line);
					
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					heading = (View)trackInfoView.findViewById(R.id.album_heading);
					line = (View)trackInfoView.findViewById(R.id.album_line);
					
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					heading = (View)trackInfoView.findViewById(R.id.year_heading);
					line = (View)trackInfoView.findViewById(R.id.year_line);
					
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					heading = (View)trackInfoView.findViewById(R.id.shoutcast_heading);
					line = (View)trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					heading = (View)trackInfoView.findViewById(R.id.description_heading);
					line = (View)trackInfoView.findViewById(R.id.description_line);
					
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, once the text's
								// height is known. ScrollView clamps scrollTo, so scrolling before
								// layout would end at 0.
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
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
				
				break;
				case DIALOG_GETTING_TRACK_INFO:
					// Preparing the progress dialog is what starts the fetch. A live stream
					// queries stream info when isNewBadPage accepts its source, and shows an empty
					// StreamInfo otherwise. Other items read their metadata from the asset or from
					// the URL.
					if (trackInfoItem != null) {
						final AudioItem item = trackInfoItem;
						
						if (item.type.isLiveStream()) {
							if (isNewBadPage(item.uri)) {
								trackInfoItem = item;
								
								StreamInfoTask task = new StreamInfoTask(new Radio76324$15(this, item));
								
								trackInfoTask = task;
								task.execute(item.uri);
							}
							else {
								showTrackInfo(item, StreamInfo.empty());
							}
						}
						else {
							trackInfoItem = item;
							
							TrackInfoCallback responseReceiver = new Radio76324$16(this, item);
							
							if (item.isAsset()) {
								AssetInfoTask task = new AssetInfoTask(responseReceiver);
								
								trackInfoTask = task;
								
								try {
									String fileName = item.uri;
									// With no playlist, the same folder the builders use is
									// assumed, so asset paths resolve the same way.
									String folder = playlist != null ? playlist.folder : "Radio76324/radio_playlist";
									
									// Asset names are relative to the playlist folder. Folder
									// "music" and source "a.mp3" open "music/a.mp3".
									if (folder != null && !"".equals(folder)) {
										fileName = folder + "/" + fileName;
									}
									
									// openFd throws for an asset stored compressed in the package.
									// The catch below then closes the progress dialog and shows the
									// item's own title and description.
									AssetFileDescriptor afd = getAssets().openFd(fileName);
									
									task.execute(afd);
								}
								catch (IOException e) {
									e.printStackTrace();
									// Both fields are cleared before the fallback, so a save
									// during the fallback does not record a running fetch.
									trackInfoTask = null;
									trackInfoItem = null;
									
									if (handler != null) {
										handler.post(new Radio76324$17(this, item));
									}
								}
							}
							else {
								UrlInfoTask task = new UrlInfoTask(responseReceiver);
								
								trackInfoTask = task;
								task.execute(item.uri);
							}
						}
					}
					else {
						// No item means there is nothing to fetch, so no task is started and only
						// the posted runnable runs.
						if (handler != null) {
							handler.post(new Radio76324$18(this));
						}
					}
					
					break;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO:	
				ProgressDialog progressDialog = new ProgressDialog(this);
				
				dialog = progressDialog;
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				// Indeterminate, so it shows activity without a percentage.
				progressDialog.setIndeterminate(true);
				
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling removes the dialog, so the next showDialog creates and
						// prepares a fresh one that starts a new fetch.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
				// views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				
				// The dialog wraps the inflated info view, and its OK button only closes it.
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The button and cancel both clear showingTrackInfo, so the dialog is not
						// reopened after recreation.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}})
				.create();
				
				break;
			default:
				dialog = super.onCreateDialog(id);
				
				break;
		}
		
		return dialog;
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		// Cancels an outstanding metadata request and drops the service reference as the activity
		// goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		trackInfoItem = null;
		
		// Only the reference is dropped here. The binding itself is released by unbindService in
		// onStop.
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Runs on every pause, so the scroll row is stored each time the screen leaves the
		// foreground, not only when it is destroyed.
		saveListPosition();
		
		// configChanging is set only by onRetainCustomNonConfigurationInstance and is reset at the
		// next pause.
		configChanging = false;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Runs only while the activity is being recreated for a configuration change.
		configChanging = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onUserLeaveHint() {
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 match the request types passed to requestPermissions. A denied or empty
		// grantResults sets nothing.
		switch (requestCode) {
			case SET_RINGTONE_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				
				break;
			case SET_NOTIFICATION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				
				break;
			case SET_ALARM_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				
				break;
		}
		
		// Whatever the outcome, the parked request is dropped, so each permission answer is used
		// at most once.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are refreshed on return. Status EXPANDED runs the expansion
		// again, and SAVED reloads with a 24-hour maximum age (86400000 ms). Any other status
		// leaves the list as it is.
		if (playlistExpandable) {
			AdManager.resume();
			
			// The status is read back from the manager, so a status written while this screen was
			// stopped still decides the refresh.
			PlaylistStatus status = Radio76324_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Stored only while a fetch is running. onCreate reads its presence as track info being
		// open.
		if (trackInfoItem != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, trackInfoItem);
		}
		
		// These values and the dialog texts are written every time, even with no dialog open, so
		// onCreate always finds them.
		outState.putString(STATE_LAST_BAD, lastBadPage);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		
		// The scroll offset is captured only while the dialog is up. Otherwise no offset is
		// written, and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = (View)trackInfoView.findViewById(R.id.scrollview);
			
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		
		outState.putString(STATE_TRACK_TITLE, trackInfoTitle);
		outState.putString(STATE_TRACK_ALBUM, trackInfoAlbum);
		outState.putString(STATE_TRACK_ARTIST, trackInfoArtist);
		outState.putString(STATE_TRACK_YEAR, trackInfoYear);
		outState.putString(STATE_TRACK_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_TRACK_DESCRIPTION, trackInfoDescription);
		
		outState.putBoolean(STATE_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(STATE_REFRESHING, refreshNeeded);
		
		outState.putBoolean(STATE_EXPANDABLE, playlistExpandable);
		
		outState.putString(STATUS_TEXT, statusText);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		playerMode = PodcastPreferences.getPlayerType(this);
		
		// serviceBinding stops a second bind from starting before the first one connects.
		// BIND_AUTO_CREATE creates the service if needed.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			
			Intent startIntent = new Intent(ACTION_START_AUDIO_SERVICE, null, this, AudioService.class);
			startIntent.putExtra(PLAYER_TYPE, 3);
			
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// The receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
		// this app reach them. onStop unregisters and nulls each one, so every start registers it
		// exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(BROADCAST_STATE_CHANGED);
			intentFilter.addAction(NOW_PLAYING_TEXT_CHANGED);
			intentFilter.addAction(POSITION_CHANGED);
			intentFilter.addAction(TRACK_CHANGED);
			intentFilter.addAction(ERROR);
			// Every filter adds CATEGORY_DEFAULT. An intent matches when all of its own categories
			// are in the filter, so broadcasts sent with no category still match.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(ACTION_SET_RINGTONE);
			intentFilter.addAction(ACTION_SET_RINGTONE_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(ACTION_PLAYLIST_LOADED);
			intentFilter.addAction(ACTION_PLAYLIST_NOT_LOADED);
			intentFilter.addAction(ACTION_PLAYLIST_SAVED);
			intentFilter.addAction(ACTION_PLAYLIST_EXPANDED);
			intentFilter.addAction(ACTION_PLAYLIST_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		
		// Refreshes from an already connected service. A first connection refreshes in
		// onServiceConnected instead.
		updateNowPlayingUi();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// Saves on stop unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio76324_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			// Cancelling with interruption ends the sync loops at their next check, and
			// onPostExecute then skips the redraw.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding leaves a service started with startService running, so playback continues
		// after the screen stops.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// The cached views are dropped so they are looked up again after a restart.
		trackTitleView = null;
		
		seekBar = null;
		
		if (currentTimeView != null) {
			// Pending progress ticks posted on the time view are removed, so the updater stops
			// touching views while the screen is stopped.
			currentTimeView.removeCallbacks(progressUpdater);
		}
		
		// Also clears startProgressWhenReady, so a restart does not replay an animation. A running
		// expand keeps its state in the manager, and onCreate asks isExpanding for that.
		stopRefreshAnimation();
	}
	
	private void updateNowPlayingUi() {
		// Only reflects the service while it plays this list. A position of -1 means unknown and
		// shows "0:00". While playing, progressUpdater is scheduled to tick once a second.
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int currentTime = audioService.getPosition();
				String timeText = "0:00";
				
				if (currentTime != -1) {
					timeText = TimeFormatter.format(currentTime);
				}
				
				setCurrentTime(timeText);
				
				boolean playing = audioService.isPlaying();
				
				if (playing && currentTimeView != null) {
					// Removing before posting keeps at most one tick queued on this view, so
					// repeated refreshes do not speed up the updates.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				String timeText = "0:00";
				setCurrentTime(timeText);
			}
			
			// The buttons are updated whether or not the service has a track. A service without a
			// track shows play.
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	private void updatePlayPauseButtons(boolean playing) {
		// Play state counts only for this list. Exactly one of play and pause is visible, and play
		// shows while another list is playing.
		playing &= isPlayingThisPlaylist();
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);				
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Ticks every 1000 ms while the service is playing and stops rescheduling itself once playback
	 * stops or pauses. It updates the seek bar when one is present and always updates the time
	 * text.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (audioService != null) {
				// The seek bar branch posts its next tick on the seek bar, and the other branch
				// posts on the time view. Each tick reschedules itself only while isPlaying is
				// true.
				if (seekBar != null) {
					int currentTime = audioService.getPosition();
					String timeText = "0:00";
					
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						timeText = TimeFormatter.format(currentTime);
					}
					else {
						// -1 is passed on as is. ProgressBar clamps values below its minimum, so
						// the bar shows empty.
						seekBar.setProgress(currentTime);
					}

					setCurrentTime(timeText);
					
					boolean playing = audioService.isPlaying();
					
					if (playing) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					int currentTime = audioService.getPosition();
					String timeText = "0:00";
					
					if (currentTime != -1) {
						timeText = TimeFormatter.format(currentTime);
					}

					setCurrentTime(timeText);
					
					boolean playing = audioService.isPlaying();
					
					if (playing) {
						// setCurrentTime has just tried to look up currentTimeView, and this post
						// relies on it having found the view.
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	
	// Service connection
	
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			
			audioService = (AudioService)binder.serviceRef.get();
			
			serviceBound = true;
			
			updateNowPlayingUi();
			
			// Reconnecting to a paused session of this list restarts the blinking time display.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			
			if (playlist != null && audioService != null) {
				Playlist oldPlaylist = audioService.getPlaylist();
				
				// If the service holds a non-empty copy of this playlist, the activity adopts the
				// service's instance, so both share one current index and state. A non-empty
				// different list in the service is left alone.
				if (oldPlaylist != null && oldPlaylist.size() != 0) {
					if (playlist.isSameAs(oldPlaylist)) {
						playlist = oldPlaylist;
						
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						
						// recyclerView is read without a check. It is set in onCreate, which
						// always runs before any bind.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.setPlaylist(oldPlaylist);
						}
					}
				}
				else {
					// The service has no usable playlist, so it gets this one.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				
				// A track asked for by the launch intent wins over playing the first track. Each
				// request is consumed once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending) {
					playTrackAt(0);
					playFirstPending = false;
				}
			}
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// The cache task waiting on this connection is dropped together with it.
			cacheServiceBound = false;
			pendingTask = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder)service;
			
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			
			cacheServiceBound = true;
			
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio76324_cache.dat");
		}
	};
	
	/**
	 * Background pass that brings the cache service's records in line with the playlist, the
	 * cached files and the current network rules. activity must be set before execute, because
	 * doInBackground uses it without a check. The result is true when the list needs redrawing.
	 * cancel(true), as called from onStop, ends the loops at the next item.
	 */
	final class CacheSyncTask extends AsyncTask {
		
		Radio76324 activity;
		
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean update = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Caching counts as allowed only on Wi-Fi, as reported by NetworkState. Download
				// permission is a separate check used for queued items.
				boolean allowCache = NetworkState.isWifi();
				boolean allowDownload = NetworkState.isDownloadAllowed();
				
				if (activity.audioService != null) {
					boolean same = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					
					// When the service plays another list, the comparison is against
					// AudioItem.empty(), so no entry counts as the playing item.
					AudioItem audioItem = same ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					int size = activity.playlist.size();
					
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null) {
							String source = item.uri;
							
							boolean isAudioServiceItem = AudioItem.areSame(item, audioItem);
							
							if (activity.audioCacheService.hasItem(source)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(source);
								
								// A pinned entry stays pinned only while caching is allowed and
								// its cached file still exists.
								if (cacheItem.pinned) {
									boolean keep = allowCache && activity.cacheFileExists(cacheItem.fileName);
									
									if (!keep) {
										activity.audioCacheService.setItemPinned(source, false);
										update = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keep = allowCache && activity.cacheFileExists(cacheItem.fileName);
									
									if (!keep) {
										activity.audioCacheService.setItemState(source, CacheItem.CacheState.NONE);
									}
									else {
										activity.audioCacheService.setItemPinned(source, true);
									}
									
									// A downloaded entry always marks the list changed: it is
									// either pinned, when its file exists and caching is allowed,
									// or reset to NONE.
									update = true;
								}
								
								CacheItem.CacheState state = cacheItem.state;
								
								// A queued download starts only when the network allows
								// downloading and the item is cacheable and not live.
								if (allowDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!same || !isAudioServiceItem)) {
									activity.audioCacheService.setItemState(source, CacheItem.CacheState.STOPPED);
									update = true;
								}
							}
							
							// The service's current item gets STREAMING, PLAYING or PAUSED from
							// the player's state, even when it has no cache record.
							if (same && isAudioServiceItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(source, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.audioCacheService.setItemState(source, CacheItem.CacheState.PLAYING);
									}
									
									update = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(source, CacheItem.CacheState.PAUSED);
									update = true;
								}
							}
						}
					}
				}
				else {
					// Without a connected player only the pin and download checks run. Playback
					// marks are left as they are.
					int size = activity.playlist.size();
					
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						
						if (item != null) {
							String source = item.uri;
							
							if (activity.audioCacheService.hasItem(source)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(source);
								
								if (cacheItem.pinned) {
									boolean keep = allowCache && activity.cacheFileExists(cacheItem.fileName);
									
									if (!keep) {
										activity.audioCacheService.setItemPinned(source, false);
										update = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean keep = allowCache && activity.cacheFileExists(cacheItem.fileName);
									
									if (!keep) {
										activity.audioCacheService.setItemState(source, CacheItem.CacheState.NONE);
									}
									else {
										activity.audioCacheService.setItemPinned(source, true);
									}
									
									update = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				
			}
			
			// Boxed as Boolean, which onPostExecute unboxes to decide whether the rows are
			// redrawn.
			return Boolean.valueOf(update);
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			boolean changed = (Boolean)result;
			
			// A cancelled pass never redraws the list.
			if (!isCancelled()) {
				if (changed) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
			
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Every broadcast is ignored while the service plays a different playlist. This screen
			// never shows another list's state or progress.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			
			if (BROADCAST_STATE_CHANGED.equals(action)) {
				String state = intent.getStringExtra(STATE);
				intent.getIntExtra(PLAYER_TYPE, 0);
				
				// The STATE extra must hold a PlaybackState constant name. valueOf throws on null
				// or on any other string.
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						// The pause button shows at once while preparing, before sound starts, and
						// any paused blink ends.
						updatePlayPauseButtons(true);
						stopBlinking();
						
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						
						setCurrentTime("0:00");
						
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						
						// On stop the title is cleared, unless it already shows the no-track text.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						
						break;
					default:
						break;
				}
				
				// Rows are redrawn after every state change, so the per-row playback marks follow
				// the service. This happens even for a state the switch does not handle.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if (POSITION_CHANGED.equals(action)) {
				if (seekBar != null) {
					// A missing SEEK_POSITION extra gives 0, which shows an empty bar and the
					// formatted time of 0.
					int position = intent.getIntExtra(SEEK_POSITION, 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra(SEEK_POSITION, 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
				String text = intent.getStringExtra(NOW_PLAYING_TEXT);
				
				if (text != null && text.length() != 0) {
					// A title update that arrives after playback stopped is blanked, unless the
					// no-track text is showing.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				else {
					// Null or empty text shows the no-track string.
					text = getString(R.string.no_track);
				}
				
				setTrackTitle(text);
			}
			else if (!TRACK_CHANGED.equals(action) && ERROR.equals(action)) {
				String message = intent.getStringExtra(BROADCAST_ERROR_MESSAGE);
				
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!ACTION_SET_RINGTONE.equals(action)) {
				ACTION_SET_RINGTONE_ERROR.equals(action);
			}
		}
	}
	
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (ACTION_PLAYLIST_LOADED.equals(action)) {
				// This runs before playlist is replaced, so it compares the service's list with
				// the list shown until now. A service with no playlist counts as the same.
				boolean same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				// The manager hands the result back through its static slot, the same slot that
				// expandPlaylist and savePlaylist write before starting it.
				Playlist loadedPlaylist = Radio76324_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// A loaded list keeps the repeat mode of the list shown until now and the
					// shuffle mode from getPlaylistMode, whatever was stored with it.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncPlaylistState(playlist);
					
					refreshList();
					
					// The list is saved straight after loading, so the current index and state
					// merged by syncPlaylistState are what gets written.
					savePlaylist();
					
					// When the service played this list or had none, it is pointed at the loaded
					// instance, even if syncPlaylistState returned early without handing it over.
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updateNowPlayingUi();
					
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
				// No stored playlist could be used, so the list is built and expanded from the
				// resource arrays instead.
				expandPlaylist();
			}
			else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
				boolean same = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				Playlist loadedPlaylist = Radio76324_PlaylistManager.getCurrentPlaylist();
				
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncPlaylistState(playlist);
					
					refreshList();
					
					if (same) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				
				// This runs even when no playlist came back, so the refresh animation never stays
				// on after an expand.
				stopRefreshAnimation();
			}
			else if (ACTION_PLAYLIST_SAVED.equals(action)) {
				
			}
			else if (ACTION_PLAYLIST_ERROR.equals(action)) {
				// A missing STATUS extra leaves the screen unchanged.
				String playlistStatus = intent.getStringExtra(EXTRA_PLAYLIST_STATUS);
				
				if (playlistStatus != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					
					// Only ERROR_EXPANDING has an effect: it stops the refresh animation that
					// expandPlaylist started. Every other status is ignored.
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
