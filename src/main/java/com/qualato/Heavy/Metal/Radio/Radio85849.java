/*
 * Runs the playlist screen for one radio station: it builds or loads a playlist, binds to
 * AudioService to play it, and mirrors the service's playback state in the controls and the list.
 * Playlists come either straight from array resources or, when the resources mark them as
 * expandable, from the Radio85849_PlaylistManager service, which loads, expands and saves them and
 * reports back by local broadcasts that PlaylistManagerReceiver handles. AudioServiceReceiver and
 * a one-second progress runnable keep the title, time label, seek bar and play/pause buttons in
 * step with the service. Row context menus route a track position into sharing, track-info
 * dialogs, cache downloads and a ringtone flow that can pass through the write-settings screen and
 * a storage-permission request. Service binding and receiver registration happen in onStart and
 * are undone in onStop.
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
 * Acts as its own click listener for the control buttons, and as the row-click and row-menu
 * listener that PlaylistAdapter calls with a track position; playback commands reach AudioService
 * as started-service intents.
 */
public class Radio85849 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	
	// ===========================================================
	// Constants
	// ===========================================================
	
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Dialog ids for the managed showDialog mechanism: GET_TRACK_INFO_DIALOG is the progress
	 * dialog whose preparation starts a metadata fetch, and TRACK_INFO_DIALOG shows the collected
	 * fields once that fetch reports back.
	 */
	private static final int GET_TRACK_INFO_DIALOG = 3;
	
	/**
	 * Request codes for the storage permission request; the same value is also kept in
	 * permissionRequestCode so the write-settings detour can resume, and both
	 * onRequestPermissionsResult and setSoundWithPermission map 1, 2 and 3 to the ringtone,
	 * notification and alarm RingtoneManager types.
	 */
	private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM_TONE = 3;
	
	/**
	 * Activity-result code for the system write-settings screen; it differs from the 1 to 3
	 * permission codes, and onActivityResult acts only on this code.
	 */
	private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
	
	/**
	 * Fixed player type sent as EXTRA_PLAYER_TYPE and assigned to audioService.playerType whenever
	 * this screen hands the service a playlist or a command.
	 */
	private static final int PLAYER_TYPE = 3;
	
	/**
	 * Maximum playlist age for loads: 86,400,000 ms = 24 × 60 × 60 × 1000, one day. onCreate and
	 * onRestart pass it to loadPlaylist, except that onCreate passes 0 when track info is being
	 * restored.
	 */
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * One file name is passed to the playlist manager for load, save and expand requests, so all
	 * three work on the same stored playlist.
	 */
	private static final String PLAYLIST_FILENAME = "Radio85849_playlist.json";
	
	/**
	 * Intent extra keys shared with the audio and cache services; the receiving side must read the
	 * same strings.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE";
	private static final String EXTRA_FROM_URI = "com.qualato.Heavy.Metal.Radio.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY";
	private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
	
	/**
	 * Keys for the instance-state Bundle written in onSaveInstanceState and read back in onCreate;
	 * both sides must use the same key or the restored value comes back as null, false or 0.
	 */
	private static final String LAST_BAD_HTML = "LastBad7Html";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String REFRESH_ANIM = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";
	/**
	 * PLAYLIST_MODE and REPEAT_MODE are keys in the audio preferences file and store enum names;
	 * LIST_INDEX, PLAYER_STATE and CURRENT_TRACK are written by saveListState into the activity's
	 * own preferences.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	private static boolean D = true;
	
	/**
	 * One static ThemeChecker serves every instance; isParentReachable asks it whether the
	 * "material" parent can be reached.
	 */
	private static AndromoActivity.ThemeChecker parentResolver = new AndromoActivity.ThemeChecker();
	
	// ===========================================================
	// Fields
	// ===========================================================
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Background cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Live-stream URI for which isNewHtml reports false, so no stream-info fetch is started for
	 * it; it is saved and restored with the instance state, and volatile makes writes from one
	 * thread visible to reads on another.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the playlist comes from the playlist manager service rather than straight from
	 * resources; it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshPlaylistView starts track 0 and clears the
	 * flag; autoPlayTrack takes precedence when both are set.
	 */
	private boolean refreshPending;
	/**
	 * Set while a retained non-configuration instance is being handed over and cleared again in
	 * onPause.
	 */
	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Records that a refresh animation was requested before refreshMenuItem existed;
	 * onCreateOptionsMenu replays it once the item is inflated, and the value also survives
	 * recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it together with
	 * playlistExpandable.
	 */
	private boolean needRefreshAction;
	
	private Playlist playlist;
	
	/**
	 * True while the track info dialog is meant to be on screen; the dialog's OK and cancel
	 * handlers clear it, and after a recreation it makes onCreate load the playlist with a max age
	 * of 0.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	
	/**
	 * Track info shown by onPrepareDialog; these fields survive recreation through the instance
	 * state, with trackInfoScrollY holding the dialog's scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Station index used for the fallback share text from StationNames; -1 until onCreate fills in
	 * the default index.
	 */
	int playingIndex = -1;
	
	/**
	 * Track whose info is being fetched, set from the context menu and cleared when the fetch
	 * reports back or is cancelled; it is saved as a parcelable so a recreated activity prepares
	 * the progress dialog for it again.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running metadata task, kept so the progress dialog's cancel handler and onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	
	/**
	 * Pending sound request and track position, -1 when nothing is pending; they carry the user's
	 * choice across the write-settings screen and the permission dialogs, and each path that ends
	 * the request resets both.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast is reused so a new message replaces the text of the one on screen instead of
	 * queueing another toast.
	 */
	private Toast toast = null;
	
	private int toolbarColor = 0xdfffffff;
	private int toolbarAccentColor = 0xdfffffff;
	private int toolbarSwatchColor;
	
	/**
	 * serviceBound is set by the connection callback, while serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind a second time while a connection is still
	 * pending; onStop resets both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	/**
	 * Gates for the row menu: with these starting values only the share entry is added and
	 * honoured in onContextItemSelected, and the three sound entries stay hidden.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	
	/**
	 * When false, onCreateOptionsMenu removes the share action from the toolbar.
	 */
	private boolean showShareOption = true;
	
	private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	private String statusText;
	/**
	 * Visibility flag flipped on each blink tick; a tick shows the time label when the flag is
	 * true, so starting from false the first tick hides it.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Handler bound to the thread that creates the activity, the main thread, used to move dialog
	 * work out of the current callback.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Screen rotation read once in onCreate.
	 */
	private int displayRotation = -1;
	
	/**
	 * Track position to start automatically, read from the launch intent's "AutoPlayTrack" extra;
	 * -1 means none, and it returns to -1 once consumed.
	 */
	private int autoPlayTrack = -1;
	
	private AudioService audioService;
	/**
	 * Bound cache service or null; cache actions fall back to starting AudioCacheService by intent
	 * when it is null.
	 */
	private AudioCacheService audioCacheService;
	
	private boolean cacheServiceBound;
	
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	private AudioServiceReceiver audioServiceReceiver;
	
	/**
	 * Connection used by bindService in onStart and in playTrack.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder serviceBinder) {
			// The binder is expected to be a ServiceBinder whose serviceRef yields the service;
			// any other binder type makes this cast throw ClassCastException.
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
			serviceBound = true;
			
			updatePlaybackUi();
			
			// Blink the time display while playback is paused.
			if (audioService != null && isPlayingPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			
			// Reconciles playlists: a service with no list or an empty one takes this screen's
			// list, while a service already holding the same list is adopted, so both share one
			// instance with one current index and the adapter is rebound to it. A different list
			// in the service is left untouched.
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = PLAYER_TYPE;
					audioService.setAutoPlay(false);
					
					final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					
					if (adapter != null) {adapter.setPlaylist(servicePlaylist);}
				}
				
				// A pending auto-play track wins over refreshPending; both flags are consumed here
				// so refreshPlaylistView does not start the same playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder serviceBinder) {
			// On connecting, the cache service is switched to its shared data file first and then
			// asked to load this screen's own cache file.
			audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
			cacheServiceBound = true;
			
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio85849_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			// cacheStatus is dropped along with the cache service.
			cacheStatus = null;
		}
		
	};
	
	/**
	 * Blink tick for the paused state: each run flips currentTimeView between visible and
	 * invisible, and stopBlinking forces it back to visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});
	
	/**
	 * One-second progress loop: each run reads the service position, puts it on the seek bar when
	 * one is cached and in the time label, and reposts itself only while the service reports
	 * playing, so it ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					
					// A position of -1 means none is known: the label shows "0:00" and the seek
					// bar receives -1, which SeekBar clamps to its lower bound.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					final int position = audioService.getPosition();
					
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
		
	};
	
	private CacheTask cacheStatus;
	
	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================
	
	@Override
	public final void onTrackClick(final int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {return;}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}
	
	/**
	 * Builds the row menu: the group id names the action and the item id carries the row position,
	 * which onContextItemSelected reads back with getGroupId and getItemId. The info entry needs a
	 * real item at that position, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {return;}
		
		final AudioItem audioItem = playlist.getItem(position);
		
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		
		if (ringtoneAllowed && hasCellularPhone()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		
		if (notificationAllowed) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		
		if (alarmAllowed) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		
		if (shareAllowed) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio85849_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {return false;}
	
	/**
	 * Parent class names come from a string-array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected boolean isDetailActivity() {return false;}
	
	@Override
	protected boolean isParentReachable() {
		// Reachability is answered by the shared static ThemeChecker.
		return parentResolver.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {return true;}
	
	/**
	 * Return from the write-settings screen opened by requestWriteSettingsPermission: if the
	 * permission is now granted and a request is pending, it resumes through
	 * setSoundWithPermission; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_PERMISSION_REQUEST: {
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
						setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			}
		}
		
		// Every result, handled here or not, is still passed to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the control bar and indicator views by id; a null view or an unknown id does
	 * nothing.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {return;}
		
		final int id = view.getId();
		
		// Play first hands the service this playlist and then sends its play action with the
		// current index, or 0 without a playlist, so the button always targets this screen's list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = PLAYER_TYPE;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				
				intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
				
				startService(intent);
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this playlist, previous and next go through the service;
			// otherwise only the local selection moves and the list is redrawn, without starting
			// playback.
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) {adapter.notifyDataSetChanged();}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					
					if (adapter != null) {adapter.notifyDataSetChanged();}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle flips between the two modes; setPlaylistMode persists the choice and shows
			// it as a toast.
			Playlist.ShuffleMode mode = getPlaylistMode();
			
			if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycle through 3 modes: OFF, ONE_TRACK, ALL_TRACKS.
			Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			
			// A missing playlist or repeat mode counts as OFF, so the taps go OFF to ONE_TRACK,
			// ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF.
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
	
	/**
	 * Dispatches the row menu by group id, with the track position taken from the item id as set
	 * in onCreateTrackContextMenu; groups 1 to 4 and 6 match the entries that method adds, and
	 * groups 11 to 19 cover playback and cache actions on the same position. Id -1 and unknown
	 * groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int position = item.getItemId();
		
		if (position == -1) {
			return super.onContextItemSelected(item);
		}
		
		// Set only by the actions that start playback, groups 11, 14 and 15.
		boolean logEvent = false;
		
		switch (item.getGroupId()) {
			case 1: {
				if (ringtoneAllowed) {
					// All three sound choices share one path: with permission to change system
					// settings the choice proceeds at once, otherwise it is parked and the user is
					// sent to the system screen, resuming in onActivityResult.
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
					}
				}
				
				break;
			}
			
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, position);
					}
				}
				
				break;
			}
			
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(PERMISSION_REQUEST_SET_ALARM_TONE, position);
					} else {
						requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM_TONE, position);
					}
				}
				
				break;
			}
			
			case 4: {
				if (shareAllowed) {
					Intent shareIntent = null;
					
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(position);
						
						if (audioItem == null) {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						} else {
							// The share text describes the chosen row rather than the playing
							// track; an empty result falls back to the station name.
							String nowPlayingText = getNowPlayingText(audioItem);
							
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to, StationNames.getName(Radio85849.this, playingIndex));
							}
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					
					if (shareIntent != null) {startActivity(shareIntent);}
				}
				
				break;
			}
			
			case 6: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null) {
						gettingTrackInfoItem = audioItem;
						
						// Showing the progress dialog runs onPrepareDialog, which reads
						// gettingTrackInfoItem to start the fetch, so the field must be set before
						// this call.
						showDialog(GET_TRACK_INFO_DIALOG);
					}
				}
				
				break;
			}
			
			// Download-then-play: rows that are missing, not downloadable or live streams are
			// skipped, and for the rest a play request for this position is wrapped in a
			// PendingIntent and handed to the cache service with the download as its autoplay
			// intent.
			case 11: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {break;}
					
					// Each PendingIntent gets its own request code from RequestCodes.next();
					// Android treats equal intents with equal request codes as one PendingIntent
					// even when their extras differ, so fresh codes keep each download's play
					// request separate.
					final int requestCode = RequestCodes.next();
					final Playlist currentPlaylist = playlist;
					final String title = audioItem.title;
					
					final Intent playIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
					
					playIntent.putExtra(EXTRA_TRACK_INDEX, position);
					playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
					
					if (currentPlaylist != null) {
						playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
					}
					
					playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio85849_PlaylistManager.getActionPrefix());
					
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
					}
					
					// The play intent also carries a PendingIntent that asks the playlist manager
					// to load this screen's playlist file.
					final Intent loadIntent = Radio85849_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
					
					playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					
					final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
					
					// A null PendingIntent is reported with a toast and ends the action without
					// starting a download.
					if (autoplayIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						break;
					}
					
					// The bound cache service is called directly; without a binding the same
					// request goes out as a DOWNLOAD intent with autoplay on.
					if (audioCacheService != null) {
						audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
					} else {
						final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						
						intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
						intent.putExtra(EXTRA_AUTOPLAY, true);
						intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", autoplayIntent);
						
						startService(intent);
					}
					
					logEvent = true;
				}
				
				break;
			}
			
			// Download only, with autoplay off; the same rows are skipped as for group 11.
			case 12: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {break;}
					
					if (audioCacheService == null) {
						final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
						intent.putExtra(EXTRA_AUTOPLAY, false);

						startService(intent);
					} else {
						audioCacheService.startDownload(audioItem.uri);
					}
				}
				
				break;
			}
			
			// Cancelling needs the bound cache service; without it this choice does nothing.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				
				break;
			}
			
			case 14:
			case 15: {
				// Both groups play the row directly.
				playTrack(position);
				
				logEvent = true;
				
				break;
			}
			
			// Pause and stop act only when the row is the current track of the playlist the
			// service is playing; any other row is ignored.
			case 16: {
				if (audioService != null && playlist != null) {
					boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					
					if (isPlaying) {
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						
						startService(intent);
					}
				}
				
				break;
			}
			
			case 17: {
				if (audioService != null && playlist != null) {
					boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					
					if (isPlaying) {
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						
						final Intent intent = new Intent(audioService.getStopAction(), null, Radio85849.this, audioService.getClass());
						
						startService(intent);
					}
				}
				
				break;
			}
			
			// Stops the row if it is the current track, then resets its cached size to 0 through
			// the cache service; the list is redrawn only when one of these changes happened.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					boolean isPlaying = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
					
					if (isPlaying) {
						audioService.playerType = PLAYER_TYPE;
						audioService.setAutoPlay(false);
						
						audioService.stopPlayback();
						
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(position), 0);
						}
						
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(position), 0);
						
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
			}
			
			// Deletes the row's cached copy, by direct call when bound or by a DELETE intent
			// otherwise.
			case 19: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(position);
					
					if (audioItem == null) {break;}
					
					if (audioCacheService == null) {
						final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

						intent.putExtra(EXTRA_FROM_URI, audioItem.uri);

						startService(intent);
					} else {
						audioCacheService.deleteItem(audioItem.uri);
					}
				}
				
				break;
			}
			
			default: {
				return super.onContextItemSelected(item);
			}
		}
		
		if (logEvent) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
		
		// True marks the item as consumed for every listed group, even when a guard skipped the
		// action.
		return true;
	}
	
	/**
	 * Sets up the controls and the list, restores saved state, and then either builds the playlist
	 * directly from resources or asks the playlist manager to load it, in which case the list
	 * arrives later through PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Radio85849_activity_title);
		
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		
		if (controlsStub != null) {
			// The stub is pointed at the radio controls layout; with View.NO_ID as the inflated
			// id, the inflated root keeps the id from that layout file, and a null result hides
			// the stub.
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		// Each button is looked up once and wired to onClick; a button missing from the layout
		// stays null.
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
		
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets RecyclerView skip relayouts of itself when adapter contents change; rows
		// are laid out by a vertical LinearLayoutManager.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		if (playingIndex == -1) {
			playingIndex = StationNames.getDefaultIndex(this);
		}
		
		boolean restoringTrackInfo;
		
		if (savedInstanceState != null) {
			// restoringTrackInfo becomes true when the dialog was visible or a fetch was pending
			// before recreation; either way the playlist load below uses a max age of 0 instead of
			// one day.
			restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
			gettingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			
			if (gettingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			startProgressWhenReady = savedInstanceState.getBoolean(REFRESH_ANIM);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		} else {
			restoringTrackInfo = false;
		}
		
		Intent startIntent = getIntent();
		
		// Auto-play is read only on a fresh launch, so a rotation does not restart the chosen
		// track.
		if (startIntent != null && savedInstanceState == null) {
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		
		refreshPending = false;
		
		// When the manager is not already loading, the expandable check on the type and file
		// arrays decides the path: expandable playlists are requested from the manager, and the
		// rest are built here synchronously from four resource arrays and shown at once.
		if (!Radio85849_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio85849_track_types, R.array.Radio85849_track_files);
			
			if (playlistExpandable) {
				needRefreshAction = true;
				
				// Example: a plain start passes 86,400,000; a recreation with the info dialog open
				// or a fetch pending passes 0.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? PLAYLIST_MAX_AGE_MILLISECS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				
				builder.folder = "Radio85849/radio_playlist_54";
				
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio85849_track_files,
						R.array.Radio85849_track_titles, R.array.Radio85849_track_descriptions,
						R.array.Radio85849_track_types);
				
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();
				
				playlist = trackBuilder.build();
				
				refreshPlaylistView();
			}
		} else {
			// While the manager is busy, the flags are recomputed only on a fresh start because a
			// saved state has already restored them; an expansion in progress resumes the refresh
			// animation.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio85849_track_types,
						R.array.Radio85849_track_files);
			}
			
			if (Radio85849_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		
		setVolumeControlStream(3);
		
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		
		if (display != null) {
			displayRotation = display.getRotation();
		}
		
		// -1 tells applyToolbarColors to take the colour from the toolbar theme.
		applyToolbarColors(-1);
	}
	
	/**
	 * Creates the two managed dialogs and leaves other ids to the superclass; managed dialogs are
	 * created once and reused, so content that changes between showings is filled in
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		
		switch (id) {
			case TRACK_INFO_DIALOG: {
				// trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// OK and cancel both clear showingTrackInfo so a recreation does not
							// show the dialog again.
							@Override
							public final void onClick(final DialogInterface dialogInterface, final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				
				break;
			}
			
			case GET_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task, clears the pending item
				// and removes the dialog so the next request builds a fresh one; with no task
				// running nothing is cleared.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							
							removeDialog(GET_TRACK_INFO_DIALOG);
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
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share action is pinned to the toolbar with its icon; when sharing is off it is
		// removed from the menu.
		if (showShareOption) {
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
		
		// The refresh item is kept only when needRefreshAction is set, and a refresh animation
		// requested earlier is replayed now that the item exists; otherwise the item is removed
		// and the reference dropped.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		// The content ad is loaded again into the same layout when the delayed load fires.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Cancels any running info fetch with interruption and drops the pending item and the service
	 * reference before the superclass tears down.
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
	
	/**
	 * Handles toolbar actions; anything not marked handled is also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled;
		
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				
				handled = true;
				break;
			}
			
			// Refresh saves the scroll position and asks the playlist manager to expand the
			// playlist again, starting the refresh animation.
			case R.id.refresh: {
				saveListState();
				expandPlaylist();
				
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				
				handled = true;
				break;
			}
			
			// The repeat menu choices need a playlist; without one they report unhandled and fall
			// through to the superclass.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			}
			
			// Share text priority: the service's now-playing text, unless it is empty or the
			// no-track placeholder, with the URI of a remote current item appended; otherwise the
			// playlist's current item; otherwise the station name. Example: text "T" and remote
			// URI "u" give the listening_to text for "T" followed by " u".
			case R.id.share: {
				String shareText = "";
				
				if (audioService != null && audioService.hasTrack()) {
					final String nowPlaying = audioService.getNowPlayingText();
					
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, nowPlaying);
					}
					
					final AudioItem currentItem = audioService.getCurrentItem();
					
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						
						shareText = shareText + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = getNowPlayingText(playlist.getCurrentItem());
				}
				
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, StationNames.getName(this, playingIndex));
				}
				
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				
				startActivity(shareIntent);
				
				handled = true;
				break;
			}
			
			// The shuffle choices report unhandled, so the superclass also receives the item after
			// the mode is set.
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				
				handled = false;
				break;
			}
			
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				
				handled = false;
				break;
			}
			
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				
				handled = true;
				break;
			}
			
			default: {
				handled = false;
				break;
			}
		}
		
		return handled || super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Saves the list scroll and playlist state each time the screen loses focus.
		saveListState();
		
		retainingInstance = false;
	}
	
	/**
	 * Runs on every showDialog: for TRACK_INFO_DIALOG it copies the stored fields into the view,
	 * and for GET_TRACK_INFO_DIALOG it starts the fetch that later shows TRACK_INFO_DIALOG.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == TRACK_INFO_DIALOG) {
			// Nothing is filled when the info is not meant to be shown or the view has not been
			// created.
			if (!showingTrackInfo || trackInfoView == null) {return;}
			
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			
			if (titleText != null) {
				// An empty or missing title falls back to the track_has_no_title string.
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
						: getString(R.string.track_has_no_title));
			}
			
			// Each optional section (artist, album, year, stream details, description) shows its
			// heading, divider and text only when its value is non-empty, and hides all three
			// otherwise.
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeading != null) {artistHeading.setVisibility(View.VISIBLE);}
				if (artistLine != null) {artistLine.setVisibility(View.VISIBLE);}
				if (artistText != null) {
					artistText.setText(trackInfoArtist);
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) {artistHeading.setVisibility(View.GONE);}
				if (artistLine != null) {artistLine.setVisibility(View.GONE);}
				if (artistText != null) {artistText.setVisibility(View.GONE);}
			}
			
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeading != null) {albumHeading.setVisibility(View.VISIBLE);}
				if (albumLine != null) {albumLine.setVisibility(View.VISIBLE);}
				if (albumText != null) {
					albumText.setText(trackInfoAlbum);
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) {albumHeading.setVisibility(View.GONE);}
				if (albumLine != null) {albumLine.setVisibility(View.GONE);}
				if (albumText != null) {albumText.setVisibility(View.GONE);}
			}
			
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeading != null) {yearHeading.setVisibility(View.VISIBLE);}
				if (yearLine != null) {yearLine.setVisibility(View.VISIBLE);}
				if (yearText != null) {
					yearText.setText(trackInfoYear);
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) {yearHeading.setVisibility(View.GONE);}
				if (yearLine != null) {yearLine.setVisibility(View.GONE);}
				if (yearText != null) {yearText.setVisibility(View.GONE);}
			}
			
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeading != null) {shoutcastHeading.setVisibility(View.VISIBLE);}
				if (shoutcastLine != null) {shoutcastLine.setVisibility(View.VISIBLE);}
				if (shoutcastText != null) {
					shoutcastText.setText(trackInfoShoutcast);
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) {shoutcastHeading.setVisibility(View.GONE);}
				if (shoutcastLine != null) {shoutcastLine.setVisibility(View.GONE);}
				if (shoutcastText != null) {shoutcastText.setVisibility(View.GONE);}
			}
			
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeading != null) {descriptionHeading.setVisibility(View.VISIBLE);}
				if (descriptionLine != null) {descriptionLine.setVisibility(View.VISIBLE);}
				if (descriptionText != null) {
					descriptionText.setText(trackInfoDescription);
					descriptionText.setVisibility(View.VISIBLE);
					
					// Restore the previous scroll position of the dialog.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					
					if (scrollView != null) {
						// The scroll is posted so it runs after the new text has been laid out;
						// scrolling at once could act on content that has no height yet.
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			} else {
				if (descriptionHeading != null) {descriptionHeading.setVisibility(View.GONE);}
				if (descriptionLine != null) {descriptionLine.setVisibility(View.GONE);}
				if (descriptionText != null) {descriptionText.setVisibility(View.GONE);}
			}
		} else if (id == GET_TRACK_INFO_DIALOG) {
			final AudioItem trackItem = gettingTrackInfoItem;
			
			if (trackItem != null) {
				// Live streams use StreamInfoTask unless the URI matches lastBadHtml, in which
				// case empty stream info is shown at once; the task is kept in trackInfoTask so
				// the cancel paths can stop it.
				if (trackItem.type.isLiveStream()) {
					if (isNewHtml(trackItem.uri)) {
						gettingTrackInfoItem = trackItem;
						
						StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
							@Override
							public void onStreamInfo(final StreamInfo streamInfo) {
								showTrackInfo(trackItem, streamInfo);
							}
						};
						
						StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
						trackInfoTask = streamInfoTask;
						streamInfoTask.execute(new String[]{trackItem.uri});
						return;
					}
					
					showTrackInfo(trackItem, StreamInfo.empty());
					return;
				}
				
				gettingTrackInfoItem = trackItem;
				
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo streamInfo) {
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						removeDialog(GET_TRACK_INFO_DIALOG);
						// The fetched title wins only when non-empty; with no info at all, artist,
						// album and year become empty strings and the stream section stays empty,
						// so only title and description show.
						trackInfoTitle = streamInfo != null && streamInfo.title != null && streamInfo.title.length() > 0 ? streamInfo.title : trackItem.title;
						trackInfoArtist = streamInfo != null ? streamInfo.artist : "";
						trackInfoAlbum = streamInfo != null ? streamInfo.album : "";
						trackInfoYear = streamInfo != null ? streamInfo.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = trackItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(TRACK_INFO_DIALOG);
					}
				};
				
				// Assets are read through an opened file descriptor by AssetInfoTask; anything
				// else goes to UrlInfoTask with the URI.
				if (trackItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					
					try {
						final String fileName = trackItem.uri;
						final String folder = (playlist != null) ? playlist.folder : "Radio85849/radio_playlist_54";
						// The asset path is the folder, "/" and the file name, e.g. folder
						// "Radio85849/radio_playlist_54" and file "a.mp3" give
						// "Radio85849/radio_playlist_54/a.mp3"; an empty or null folder leaves the
						// bare file name.
						final String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
						
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
					} catch (IOException e) {
						e.printStackTrace();
						
						trackInfoTask = null;
						gettingTrackInfoItem = null;
						
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									showTrackInfo(trackItem, null);
								}
							});
						}
					}
					
					return;
				}
				
				UrlInfoTask urlTask = new UrlInfoTask(listener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{trackItem.uri});
				return;
			}
			
			// With no pending item, such as after a restore with nothing to fetch, the progress
			// dialog is removed in a posted runnable that runs after this preparation has
			// returned.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(GET_TRACK_INFO_DIALOG);
					}
				});
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Only the first grant result is checked, since each request asks for a single permission; the
	 * pending request is cleared afterwards whatever the outcome, including for codes left to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_REQUEST_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			
			case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			
			case PERMISSION_REQUEST_SET_ALARM_TONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}
	
	/**
	 * Only for expandable playlists: an EXPANDED status from the manager triggers a new expansion,
	 * a SAVED status reloads the file with the one-day max age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			AdManager.resume();
			
			PlaylistStatus status = Radio85849_PlaylistManager.readStatus(this);
			
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a retained instance is being handed over; onPause clears the mark.
		retainingInstance = true;
		
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The pending item is stored only while a fetch is running, so onCreate can tell whether
		// to resume one.
		if (gettingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, gettingTrackInfoItem);
		}
		
		outState.putString(LAST_BAD_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		
		// The dialog's live scroll offset is captured only while it is showing; otherwise the last
		// stored value is kept.
		if (showingTrackInfo && trackInfoView != null) {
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
		outState.putBoolean(REFRESH_ANIM, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}
	
	/**
	 * Binds to AudioService, registers the three local receivers and refreshes the controls;
	 * onStop undoes each step.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceBinding is set before bindService so a repeated onStart does not bind again while
		// the connection is still pending.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			
			final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
			
			intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
			
			bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
		}
		
		// Each receiver is created once per start and removed in onStop; being registered with
		// LocalBroadcastManager, they receive only broadcasts sent through it inside this process.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
			
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
			
			filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			setRingtoneReceiver = new SetRingtoneReceiver();
			
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio85849.PlaylistManager.broadcast.PLAYLIST_LOADED");
			
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio85849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio85849.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio85849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio85849.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistManagerReceiver = new PlaylistManagerReceiver();
			
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Refreshes the controls in case the service is already bound from an earlier start.
		updatePlaybackUi();
	}
	
	/**
	 * Saves the playlist, cancels the cache task, unbinds, unregisters the receivers and stops the
	 * progress loop and the refresh animation.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// The playlist is saved only when it comes from the manager and the manager is idle.
		if (playlistExpandable && !Radio85849_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// onServiceDisconnected is not called for an explicit unbind, so the flags are reset here
		// to let the next onStart bind again.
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
		
		// Removes the pending progress tick so the loop does not keep running while stopped.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressUpdater);
		}
		
		// Cached views are dropped so they are looked up again and the title is taken from the
		// service on the next update.
		trackTitleView = null;
		seekBar = null;
		
		stopRefreshAnimation();
	}
	
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int titleColor) {
		// A swatch of -1 means none was found, leaving the controls background unchanged; the
		// title colour is applied either way.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			
			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			
			if (controls != null) {
				controls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		
		applyToolbarColors(titleColor);
	}
	
	@Override
	protected void onUserLeaveHint() {}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	// ===========================================================
	// Methods
	// ===========================================================
	
	private static boolean isExternalStorageMounted() {
		// Only MEDIA_MOUNTED counts, so read-only or absent storage reports false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	/**
	 * Gives "radio_event", the lower-cased activity type plus "_event".
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}
	
	/**
	 * Expanding the refresh item's action view shows its progress; when the item does not exist
	 * yet, the request is stored in startProgressWhenReady for onCreateOptionsMenu to replay.
	 */
	private void startRefreshAnimation() {
		boolean needStart = (refreshMenuItem == null);
		
		if (!needStart) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = needStart;
	}
	
	/**
	 * Collapses the refresh item if it exists and clears any stored request, so a later menu
	 * inflation does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		
		startProgressWhenReady = false;
	}
	
	/**
	 * True only when the service is bound and holds a list that isSameAs this one; most UI updates
	 * are gated on it so another screen's playback is not mirrored here.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Syncs title, time and buttons from the service when it plays this playlist; the title comes
	 * from the service only when no title view is cached, and playTrack clears that cache to force
	 * it.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				
				final int position = audioService.getPosition();
				
				setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
				
				// The progress loop is only started while playing, and progressUpdater stops
				// rescheduling itself once playback stops. Each call here replaces the pending tick,
				// so one loop runs at most.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * Starts the blink tick; only stopBlinking restores the label's visibility.
	 */
	private void startBlinking() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}
	
	/**
	 * Stops the tick and leaves the time label visible, so a tick that last hid it does not leave
	 * it hidden.
	 */
	private void stopBlinking() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Sets the seek bar to 0 and the label to "0:00", looking up the seek bar if it is not cached.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTimeText("0:00");
	}
	
	/**
	 * The playlist travels through the manager's static setCurrentPlaylist while the intent
	 * carries only the file name, so the setter must run before the service is started.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio85849.PlaylistManager.action.SAVE", null, this, Radio85849_PlaylistManager.class);
		
		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
		
		Radio85849_PlaylistManager.setCurrentPlaylist(playlist);
		
		startService(intent);
	}
	
	/**
	 * Before Android 6.0 (M) the result is always true; from M on Settings.System.canWrite
	 * decides.
	 */
	private boolean canWriteSettings() {
		boolean hasWriteSettings = true;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasWriteSettings = (Settings.System.canWrite(this));
		}
		
		return hasWriteSettings;
	}
	
	/**
	 * Parks the request and asks for confirmation; OK opens the system write-settings screen for
	 * this package with WRITE_SETTINGS_PERMISSION_REQUEST, while cancel, the negative button or
	 * dismissal clears the parked request.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		
		String message = getString(R.string.write_settings_permission_request);
		
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						
						intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
						
						startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
						
						break;
						
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		});
	}
	
	/**
	 * Both buttons share one click listener, which tells them apart by the which argument;
	 * dismissal goes to the cancel listener.
	 */
	private void showConfirmDialog(final String message,
			final DialogInterface.OnClickListener onClickListener,
			final DialogInterface.OnCancelListener onCancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(message);

		builder.setPositiveButton(android.R.string.ok, onClickListener);
		builder.setNegativeButton(android.R.string.cancel, onClickListener);
		builder.setOnCancelListener(onCancelListener);

		final AlertDialog alertDialog = builder.create();
		
		alertDialog.show();
	}
	
	/**
	 * Formats an item for sharing: the title, then artist, album and year in parentheses joined by
	 * ", ", then the URI for remote items, all wrapped in the listening_to string. Example: title
	 * "T", artist "A", year "Y" and no album give "T (A, Y)"; with no title the URI alone is used,
	 * and a null item yields an empty text.
	 */
	private String getNowPlayingText(final AudioItem item) {
		String nowPlayingText = "";
		
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				// Create string with title, artist, album
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);
				final StringBuilder buffer = new StringBuilder();
				
				if (hasArtist || hasAlbum || hasYear) {
					buffer.append(item.title);
					
					buffer.append(" (");
					
					if (hasArtist) {
						buffer.append(artist);
						
						if (hasAlbum) {
							buffer.append(", ");
							buffer.append(album);
						}
						
						if (hasYear) {
							buffer.append(", ");
							buffer.append(year);
						}
					} else if (hasAlbum) {
						buffer.append(album);
						
						if (hasYear) {
							buffer.append(", ");
							buffer.append(year);
						}
					} else if (hasYear) {
						buffer.append(year);
					}
					
					buffer.append(")");
				} else {
					buffer.append(item.title);
				}
				
				if (item.isRemote()) {
					if (buffer.length() > 0) {buffer.append(' ');}
					
					buffer.append(item.uri);
				}
				
				nowPlayingText = buffer.toString();
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		
		return getString(R.string.listening_to, nowPlayingText);
	}
	
	/**
	 * Exactly one of play and pause is visible; pause shows only when the service is playing this
	 * playlist, so another screen's playback leaves play visible here.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying) {
		boolean playing;
		
		if (isPlaying && isPlayingPlaylist()) {
			playing = true;
		} else {
			playing = false;
		}
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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
	 * Sets the mode on both the activity's and the service's playlist, which may be separate
	 * objects, and persists the enum name under PLAYLIST_MODE; commit writes synchronously.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		
		SharedPreferences prefs = getAudioPreferences();
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, mode.name());
				
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * Sets the mode on the service and the activity's playlist and persists the enum name under
	 * REPEAT_MODE; a null or empty message skips the toast, as the menu choices pass null.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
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
				editor.putString(REPEAT_MODE, mode.name());
				
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	
	/**
	 * One private preferences file holds the shuffle and repeat choices.
	 */
	private SharedPreferences getAudioPreferences() {
		SharedPreferences prefs = getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", MODE_PRIVATE);
		
		return prefs;
	}
	
	/**
	 * Mode priority: the activity's playlist, then the bound service, then SEQUENTIAL when neither
	 * exists.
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
	 * Scrolls to the saved first visible row, or to the top when none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		
		if (prefs != null) {
			int index = prefs.getInt(LIST_INDEX, 0);
			
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, 0 when none is fully visible, together with the
	 * playlist's playback state name and current index; nothing is written before the layout
	 * manager exists.
	 */
	private void saveListState() {
		int index = 0;
		
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			
			if (index == RecyclerView.NO_POSITION) {index = 0;}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				
				if (editor != null) {
					editor.putInt(LIST_INDEX, index);
					
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * The text is also kept in statusText so it survives recreation and can be compared with the
	 * no-track placeholder.
	 */
	private void setTrackTitle(final String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}
	
	/**
	 * Sets the playlist index first so adapter and service agree, then hands the list to the
	 * service and sends a play intent for the position; a position the adapter has no item for
	 * stops here, and without a bound service only the index changes.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		
		AudioItem selectedItem = (adapter != null) ? adapter.getItem(position) : null;
		
		if (selectedItem == null) {return;}
		
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			audioService.setAutoPlay(false);
			
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			
			intent.putExtra(EXTRA_TRACK_INDEX, position);
			
			startService(intent);
			
			trackTitleView = null;
			
			// If not bound yet, the same play intent is used to bind, and the connection callback
			// updates the UI; when bound, the UI is updated at once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}
	
	/**
	 * Parks the request, then checks the storage permission: when missing, a rationale dialog or a
	 * direct request follows and onRequestPermissionsResult finishes the job; when granted, the
	 * sound is set at once and the parked request is cleared.
	 */
	private void setSoundWithPermission(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String message = getString(R.string.file_save_permission_request);
				
				showConfirmDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// The parked code is passed as the request code so
								// onRequestPermissionsResult maps it back to the right sound type.
								ActivityCompat.requestPermissions(Radio85849.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
								break;
								
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case PERMISSION_REQUEST_SET_RINGTONE: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					
					break;
				}
				
				case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					
					break;
				}
				
				case PERMISSION_REQUEST_SET_ALARM_TONE: {
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					
					break;
				}
				
				default:
					break;
			}
			
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}
	
	/**
	 * Checks in order: external storage, playlist, valid item, not a live stream, and a phone
	 * radio for ringtones; the first failure shows a toast and stops. Otherwise SetRingtoneService
	 * receives the item, the playlist folder and the type.
	 */
	private void setAsRingtone(final int trackIndex, final int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		final AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
		
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		
		final Intent intent = new Intent(this, SetRingtoneService.class);
		
		intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		
		startService(intent);
	}
	
	/**
	 * Maps the three RingtoneManager types to display names for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		int resId = 0;
		
		switch (ringtoneType) {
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
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return getString(resId);
	}
	
	/**
	 * Treated as a phone when the TelephonyManager is unavailable; otherwise only PHONE_TYPE_NONE
	 * counts as no phone.
	 */
	private boolean hasCellularPhone() {
		boolean result = true;
		
		TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		if (manager != null) {
			result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		
		return result;
	}
	
	/**
	 * Looks the label up once and caches it; a layout without the label makes the call do nothing.
	 */
	private void setCurrentTimeText(final String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the
	 * scroll. With a bound service and a playlist, a pending auto-play or refresh starts only if
	 * the service is stopped, or paused on a different list, so a paused track from this list is
	 * not restarted; both flags are consumed either way.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {return;}
		
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio85849));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			
			if (adapter != null) {adapter.setPlaylist(playlist);}
		}
		
		restoreListScroll();
		
		if (playlist == null || audioService == null) {return;}
		
		if (autoPlayTrack >= 0) {
			final boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
			
			if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (refreshPending) {
			final boolean sameAs = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !sameAs)) {
				playTrack(0);
			}
		} else {return;}
		
		refreshPending = false;
	}
	
	// Hands the new playlist to the audio service, keeping the track that is currently playing selected.
	private void syncWithServicePlaylist(final Playlist newList) {
		// Needs both a service and a new list; either being null leaves the service untouched.
		if (audioService == null || newList == null) {return;}
		
		final Playlist servicePlaylist = audioService.getPlaylist();
		
		if (servicePlaylist != null) {
			Playlist.prepare();
			
			// Only when the service holds a different object from this screen's list but the same
			// playlist as newList is the selection carried over: the service's index is kept if it
			// still points at the playing item, otherwise the item is found in newList by identity
			// and then by URI.
			if (!servicePlaylist.equals((Object)playlist)) {
				if (!servicePlaylist.isSameAs(newList)) {return;}
				
				int index = servicePlaylist.getCurrentIndex();
				
				if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					final AudioItem currentItem = audioService.getCurrentItem();
					
					if (currentItem != null) {
						index = newList.indexOf(currentItem);
						
						if (index == -1) {
							index = newList.indexOfUri(currentItem.uri);
						}
					} else {
						index = -1;
					}
				}
				
				if (newList.isValidIndex(index)) {
					newList.setCurrentIndex(index);
				}
			}
			
			// The new list inherits the service's playback state before it replaces the service's
			// list.
			newList.playbackState = audioService.getState();
		}
		
		audioService.setPlaylist(newList);
		audioService.playerType = PLAYER_TYPE;
	}
	
	/**
	 * False for a null URI or one equal to lastBadHtml, true for anything else.
	 */
	private boolean isNewHtml(final String htmlSource) {
		boolean newHtml;
		
		if (htmlSource == null || htmlSource.equals(lastBadHtml)) {
			newHtml = false;
		} else {
			newHtml = true;
		}
		
		return newHtml;
	}
	
	/**
	 * Clears the fetch state at once, then posts the dialog work to the handler. Stream info
	 * yields a title of item title, two line breaks and song title, plus five lines of status,
	 * listeners, peak, max and bitrate; status 0 reads as offline, anything else online. Null or
	 * empty info shows only the item's title and description.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);

					String shoutcastFormat;
					String shoutcastText;
					
					if (streamInfo == null || streamInfo == StreamInfo.empty()) {
						trackInfoTitle = audioItem.title;
						
						shoutcastText = "";
					} else {
						String lineSeparator = System.getProperty("line.separator");
						
						if (streamInfo.getSongTitle().length() > 0) {
							shoutcastFormat = audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
						} else {
							shoutcastFormat = audioItem.title;
						}
						
						trackInfoTitle = shoutcastFormat;
						
						shoutcastText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;

					showDialog(TRACK_INFO_DIALOG);

					isNewHtml(audioItem.uri);
				}
			});
		}
	}
	
	/**
	 * Hands the manager an empty playlist carrying folder, modes and id through the static setter,
	 * then the four resource array ids and the file name, asking it to save after expanding; the
	 * result arrives as PLAYLIST_EXPANDED or an ERROR broadcast.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio85849.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio85849_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

		builder.folder = "Radio85849/radio_playlist_54";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();

		Radio85849_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio85849_track_files);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio85849_track_titles);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio85849_track_descriptions);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio85849_track_types);

		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		
		startRefreshAnimation();
	}
	
	/**
	 * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
	 * PlaylistManagerReceiver start an expansion.
	 */
	private void loadPlaylist(final long maxAgeMilliseconds) {
		final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio85849.PlaylistManager.action.LOAD", null, this,
				Radio85849_PlaylistManager.class);

		intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

		startService(intent);
	}
	
	/**
	 * Empty or null messages are ignored; otherwise the shared toast's text is replaced and shown.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {return;}
		
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}
	
	/**
	 * -1 takes the primary colour from the toolbar theme, any other value is used as given; the
	 * accent is then derived from the theme's secondary colour. Play, pause and stop icons and the
	 * title and time texts are tinted with the toolbar colour.
	 */
	private void applyToolbarColors(final int toolbarColor) {
		if (toolbarColor == -1) {
			int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0) {
				Context toolbarThemeContext = ThemeUtils.resolveTheme(this, toolbarThemeRes);
				
				this.toolbarColor = ThemeUtils.getPrimaryColor(toolbarThemeContext);
			}
		} else {
			this.toolbarColor = toolbarColor;
		}
		
		this.toolbarAccentColor = this.toolbarColor;
		
		final int toolbarThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		
		if (toolbarThemeRes != 0) {
			final Context toolbarThemeContext = ThemeUtils.resolveTheme(this, toolbarThemeRes);
			this.toolbarAccentColor = ThemeUtils.getSecondaryColor(toolbarThemeContext, this.toolbarColor);
		}
		
		ImageView playView = (ImageView)findViewById(R.id.play);
		
		if (playView != null) {
			playView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		
		if (pauseView != null) {
			pauseView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView titleView = (TextView)findViewById(R.id.track_title);
		
		if (titleView != null) {
			titleView.setTextColor(this.toolbarColor);
		}
		
		TextView timeView = (TextView)findViewById(R.id.time_current);
		
		if (timeView != null) {
			timeView.setTextColor(this.toolbarColor);
		}
		
		ImageView stopView = (ImageView)findViewById(R.id.stop);
		
		if (stopView != null) {
			stopView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	// ===========================================================
	// Inner and Anonymous Classes
	// ===========================================================
	
	final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
		/**
		 * Activity whose playlist and services the task reads, in doInBackground on a background
		 * thread and in onPostExecute on the main thread.
		 */
		Radio85849 activity;
		
		/**
		 * Reconciles cache entries with the files on disk and with the service's playback, row by
		 * row, stopping early when cancelled; the returned Boolean tells onPostExecute whether
		 * anything changed.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			
			if (activity.playlist != null && activity.audioCacheService != null) {
				// isWifi gates the file-existence checks and isConnected gates starting queued
				// downloads.
				final boolean isWifi = NetworkState.isWifi();
				final boolean isConnected = NetworkState.isDownloadAllowed();
				
				if (activity.audioService != null) {
					final boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is compared against,
					// so no row counts as the playing track.
					final AudioItem currentItem = (isPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					
					final int totalCount = activity.playlist.size();
					
					for (int i = 0; i < totalCount; i++) {
						if (isCancelled()) {break;}
						
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {continue;}
						
						final String uri = audioItem.uri;
						final boolean trackNotPlayed = !AudioItem.areSame(audioItem, currentItem);
						
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem item = activity.audioCacheService.getItem(uri);
							
							if (item.pinned) {
								// exists is true only on Wi-Fi with a non-empty file name whose
								// file is present; off Wi-Fi it is false, so pinned entries are
								// unpinned and downloaded entries reset to NONE.
								boolean exists = (isWifi && activity.audioCacheService != null && 
									item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(item.fileName)).exists());
								
								if (!exists) {
									activity.audioCacheService.setItemPinned(uri, false);
									
									changed = true;
								}
							} else {
								// A downloaded entry that is not pinned becomes pinned when its
								// file is present, or returns to NONE when it is not.
								if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = (isWifi && activity.audioCacheService != null && 
										item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(item.fileName)).exists());
									
									if (exists) {
										activity.audioCacheService.setItemPinned(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									
									changed = true;
								}
							}
							
							// The state comes from the item fetched before the updates above.
							final CacheItem.CacheState actualState = item.state;
							
							// Queued downloads start only when downloading is allowed and the item
							// is downloadable and not a live stream; entries marked playing or
							// streaming that are not the service's current track become STOPPED.
							if (isConnected && actualState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
									activity.audioCacheService.startDownload(audioItem.uri);
								}
							} else if ((actualState == CacheItem.CacheState.PLAYING || actualState == CacheItem.CacheState.STREAMING) && (!isPlaying || trackNotPlayed)) {
								activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);

								changed = true;
							}
						}

						// The following code detects whether audio is actually playing and correct a mistaken cache value if necessary.
						
						if (!isPlaying || trackNotPlayed) {continue;}
	
						// Only the service's current track reaches here, and its cache state is
						// rewritten from the service: streaming, playing or paused.
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
							} else {
								activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
							}
	
							changed = true;
						} else if (activity.audioService.isPaused()) {
							activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);

							changed = true;
						}
					}
				} else {
					// Without a service, only the pin and downloaded-file checks run.
					final int totalCount = activity.playlist.size();
					
					for (int i = 0; i < totalCount; i++) {
						if (isCancelled()) {break;}
						
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {continue;}
						
						final String uri = audioItem.uri;
						
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem item = activity.audioCacheService.getItem(uri);
							
							if (item.pinned) {
								boolean exists = (isWifi && activity.audioCacheService != null && 
									item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(item.fileName)).exists());
								
								if (!exists) {
									activity.audioCacheService.setItemPinned(uri, false);
									
									changed = true;
								}
							} else {
								if (item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean exists = (isWifi && activity.audioCacheService != null && 
										item.fileName != null && item.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(item.fileName)).exists());
									
									if (exists) {
										activity.audioCacheService.setItemPinned(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									
									changed = true;
								}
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
		 * Redraws the list only when the task finished uncancelled and reported a change.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			
			if (!isCancelled() && changed) {
				if (activity.recyclerView == null) {return;}
				
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				
				if (adapter != null) {adapter.notifyDataSetChanged();}
			}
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
	 * Reacts to playlist manager results. Loaded and expanded lists replace the activity's list
	 * with the current repeat and shuffle modes, then are synced with the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		/**
		 * Loaded and expanded lists take the repeat and shuffle modes of the list they replace,
		 * read before the swap.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.qualato.Heavy.Metal.Radio.Radio85849.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// wasPlaying is computed before the list is replaced: true when the service has no
				// list or its list matches the old one.
				final boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
				
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				// Get a reference to the new (loaded) playlist.
				Playlist newList = Radio85849_PlaylistManager.getCurrentPlaylist();
				
				if (newList != null) {
					playlist = newList;
					
					// Assign the current settings to the newly loaded list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					
					syncWithServicePlaylist(playlist);
					
					refreshPlaylistView();
					
					// The freshly loaded list is saved back through the manager.
					savePlaylist();
					
					// A service that was on the old list is moved onto the new one.
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
					
					updatePlaybackUi();
					
					// Blink the time display while playback is paused.
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.qualato.Heavy.Metal.Radio.Radio85849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Must expand playlist first.
				
				expandPlaylist();
			} else if ("com.qualato.Heavy.Metal.Radio.Radio85849.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Get state of player before we update the playlist.
				final boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				
				// Get a reference to the new (expanded) playlist.
				final Playlist newList = Radio85849_PlaylistManager.getCurrentPlaylist();
				
				if (newList != null) {
					playlist = newList;
					
					// Assign the current settings to the newly expanded list.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE;
					}
				}
				
				// The refresh animation ends after an expansion even when no list was delivered.
				stopRefreshAnimation();
			} else if ("com.qualato.Heavy.Metal.Radio.Radio85849.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.qualato.Heavy.Metal.Radio.Radio85849.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status is parsed by PlaylistStatus.valueOf, which throws
				// IllegalArgumentException for a name it does not know; only ERROR_EXPANDING has
				// an effect, ending the animation.
				String value = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
				
				if (value != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(value);
					
					switch (status) {
						case ERROR_EXPANDING:{
							stopRefreshAnimation();
							
							break;
						}
						
						default:{}
					}
				}
			}
		}
		
	}
	
	/**
	 * Mirrors service broadcasts into the controls, ignoring all of them unless the service is
	 * playing this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isPlayingPlaylist()) {return;}
			
			if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				
				// Preparing shows the new title, the pause button and a reset time; Stopped resets
				// progress and clears the title unless it shows the no-track text; Playing resumes
				// the progress loop; Paused starts blinking.
				switch (AudioService.PlaybackState.valueOf(value)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						
						updatePlayPauseButtons(true);
						
						stopBlinking();

						if (seekBar != null) {seekBar.setProgress(0);}
						setCurrentTimeText("0:00");
						
						break;
					}
					
					case Stopped: {
						resetProgress();

						updatePlayPauseButtons(false);
						
						stopBlinking();
						
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					}
					
					case Playing: {
						updatePlaybackUi();
						
						updatePlayPauseButtons(true);
						
						stopBlinking();
						
						break;
					}
					
					case Paused: {
						updatePlayPauseButtons(false);
						
						startBlinking();
						
						break;
					}
					
					default: {
						break;
					}
				}
				
				// The list is redrawn after every state change.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				
				if (adapter != null) {adapter.notifyDataSetChanged();}
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The broadcast position goes to the seek bar when one is cached and to the
					// time label in both cases.
					final int seekPosition = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);

					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					final int seekPosition = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
				
				// Empty text becomes the no-track string; while the service is stopped, other text
				// is blanked unless the title already shows the no-track string.
				if (value == null || value.length() == 0) {
					value = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						value = "";
					}
				}
				
				setTrackTitle(value);
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
				// Error messages replace the track title; a missing message leaves it unchanged.
				String value = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
				
				if (value != null) {
					setTrackTitle(value);
				}
			}
		}
		
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
		}
		
	}
	
}
