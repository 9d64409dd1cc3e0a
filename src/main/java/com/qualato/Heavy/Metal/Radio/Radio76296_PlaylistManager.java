package com.qualato.Heavy.Metal.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, saves, and expands playlists in a local file. This is an
 * {@link IntentService}, so all operations come in to
 * {@link #onHandleIntent(Intent intent)} as Intents with an action string
 * indicating the requested operation and a String extra providing the name of
 * the file to load from or save to.
 * <p>
 * The actions are: <br>
 * {@link #ACTION_LOAD}: the {@link Intent#getStringExtra(String)} call will
 * return the {@link #EXTRA_FILENAME} string extra identifying the local file
 * from which the playlist is to be loaded.
 * <p>
 * Clients can also set the {@link #EXTRA_MAX_AGE_MILLISECS} long extra to
 * limit the allowed age of the playlist file. By default, files older than 24
 * hours will not be loaded.
 * </p>
 * <br>
 * {@link #ACTION_EXPAND}: expands the currently-loaded playlist to include
 * metadata. The {@link Intent#getStringExtra(String)} call will return the
 * {@link #EXTRA_FILENAME} string extra identifying the local file to which the
 * playlist should be saved.
 * <p>
 * Clients can also set the {@link #EXTRA_SAVE_AFTER_EXPANDING} boolean extra to
 * save the playlist after expanding it under the name passed to
 * {@link #EXTRA_FILENAME}.
 * </p>
 * <br>
 * {@link #ACTION_SAVE}: the {@link Intent#getStringExtra(String)} call will
 * return the {@link #EXTRA_FILENAME} string extra identifying the local file to
 * which the playlist should be saved.
 * <br>
 * {@link #ACTION_CANCEL}: asks the service to cancel the currently-running load
 * or expand operation.
 */
public class Radio76296_PlaylistManager extends IntentService {

	/* Intent extras */
	private static final String EXTRA_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";

	/* Name of the preferences file holding the last status */
	private static final String PREFERENCES_NAME = "com.qualato.Heavy.Metal.Radio.Radio76296.PlaylistManager";

	/*
	 * Use string extra EXTRA_FILENAME to specify the file from which to load
	 * the playlist. Use long extra EXTRA_MAX_AGE_MILLISECS to specify how old a
	 * cached playlist can be in order to load it. Older cached playlists will
	 * be ignored. By default, files older than 24 hours will not be loaded.
	 */
	private static final long LOAD_MAX_AGE_MILLISECS_DEFAULT = 86400000L;

	/*
	 * Use string extra EXTRA_FILENAME to specify the file to which to save the
	 * playlist. Only boolean extra EXTRA_SAVE_AFTER_EXPANDING indicates whether
	 * to save the playlist after expanding it.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/*
	 * Use string extra EXTRA_FILENAME to specify the file to which to save the
	 * playlist.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	/*
	 * Playlist loading and expanding can be cancelled.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	/**
	 * Static, so the playlist outlives each service instance and is shared with callers of
	 * getLoadedPlaylist. Only successful loads, expansions and setLoadedPlaylist replace it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * These fields are volatile because onStartCommand runs on the main thread while
	 * onHandleIntent runs on the IntentService worker thread. A cancel set on one thread must be
	 * seen by the operation running on the other.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStorage;
	private volatile Playlist.PlaylistBuilder expander;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates an IntentService. Invoked by your subclass's constructor.
	 */
	public Radio76296_PlaylistManager() {
		super("Radio76296_PlaylistManager");
	}

	/**
	 * Creates an intent that loads the playlist from the file named by the
	 * string extra {@link #EXTRA_FILENAME}, without limiting the file's age.
	 */
	static Intent createLoadIntent(Context parentActivity, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, parentActivity, Radio76296_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Passing 0 turns off the age check in loadPlaylist, which only enforces positive limits.
		// The 24-hour default applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/*
	 * Loads a playlist from the file whose name is passed in. If
	 * maxAgeMillisecs is positive, older files will be ignored.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		playlistStorage = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistStorage != null) {
			try {
				// The time is taken before opening, so time spent opening the file does not count
				// toward its age.
				long currentMillis = System.currentTimeMillis();
				playlistStorage.load(this, filename);
				// On cancel or loader error the playlist stays null. A loader error sets
				// ERROR_LOADING, while on cancel the status is left as the caller set it.
				if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
					long ageMillisecs = currentMillis - playlistStorage.timestamp;
					// If an arg was passed in, allow the caller to specify how
					// old the local file can be in order to load it
					if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						// Returns null, so onHandleIntent broadcasts PLAYLIST_NOT_LOADED with
						// status STALE.
						return playlist;
					}
					playlist = playlistStorage.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (playlistStorage.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so it works from any component and when no
	 * service instance exists. A stored name that is not a PlaylistStatus constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// A missing key yields UNKNOWN.
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Static because the action and broadcast constants are built from it during class
	 * initialization.
	 */
	public static String getActionPrefix() {
		return "com.qualato.Heavy.Metal.Radio.Radio76296.PlaylistManager.";
	}
	
	/* Clients can get a reference to the loaded playlist via this method. */	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/* Allow external callers to set the loadedPlaylist. */
	static void setLoadedPlaylist(Playlist listPlaylist) {
		loadedPlaylist = listPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Saves the given playlist to local storage.
	 * 
	 * @param path name of the file where the playlist is to be saved
	 */
	private void savePlaylist(Playlist playlist, String path) {
		// An empty path is rejected like null. broadcastError omits EXTRA_FILENAME only when the
		// path is null.
		if (playlist == null || path == null || "".equals(path)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		playlistStorage = new Playlist.PlaylistLoader(playlist);
		if (playlistStorage != null) {
			try {
				playlistStorage.save(this, path);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(path);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(path, null);
			}
		}
	}

	/**
	 * Callers must set the status before broadcasting, because the broadcasts copy this field into
	 * EXTRA_STATUS. The field serves this instance, and the preference serves getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storePreference("STATUS", status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If cancelling was requested, stop any running load or expand
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here because onHandleIntent processes intents one at a time. A
			// queued CANCEL would run only after the load or expand had finished.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/* If the service is being destroyed, make sure we cancel any operation */
	@Override
	public void onDestroy() {
		// While a playlist is being saved, we do not cancel.
		if (status != PlaylistStatus.SAVING && playlistStorage != null
				&& (playlistStorage.isPending() || playlistStorage.isRunning())) {
			playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * When done loading, broadcasts a message with either or neither
	 * {@code EXTRA_PLAYLIST_ID} and {@code EXTRA_STATUS}. Upon error
	 * loading the playlist or if the local file did not exist, {@code
	 * EXTRA_STATUS} will indicate an error. On successfully loading the
	 * playlist from the specified filename, {@code EXTRA_PLAYLIST_ID} will
	 * broadcast the corresponding playlist ID.
	 **/
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			// Load the playlist from the given file
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra means the 24-hour default, while 0 or a negative value means no age
			// limit.
			final long ageMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, LOAD_MAX_AGE_MILLISECS_DEFAULT);
			Playlist playlist = null;

			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, ageMillisecs);
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// If the load was cancelled, report it as cancelled
			if (cancelled ||
					(playlistStorage != null && playlistStorage.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			} else {
				broadcastPlaylistNotLoaded(filename);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// A local copy, so a concurrent setLoadedPlaylist cannot swap the playlist during
			// expansion.
			Playlist listPlaylist = loadedPlaylist;
			String playlistId = listPlaylist != null ? listPlaylist.id : null;
			
			// All four resource IDs default to 0, which is not a valid resource ID, so callers
			// must supply each of them.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    // A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING
		    // after the expansion has been broadcast.
		    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			Playlist expandedPlaylist = null;

			if (listPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				// Neither a filename nor a playlist ID is known here, so the error carries only
				// EXTRA_STATUS.
				broadcastError(null, null);
				return;
			}
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else {
			    final Resources resources = getResources();
			    if (resources != null) {
					expander = new Playlist.PlaylistBuilder(listPlaylist.id, listPlaylist.folder);
					if (expander != null) {
						String[] files  = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Copy the remaining settings from the loaded playlist
						expander.language = listPlaylist.language;
						expander.description = listPlaylist.description;
						expander.category = listPlaylist.category;
						expander.type = listPlaylist.type;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
			    }
			}

			// If the expand was cancelled, report it as cancelled
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// Order matters: EXPANDED is stored and broadcast before saving, so receivers see the
			// expansion even if the save then fails. AudioService gets the expanded playlist,
			// and the broadcast replaces loadedPlaylist with it.
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				if (save) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or sets ERROR_SAVING if the loaded playlist or
			// filename is missing.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Nothing to do here; cancelling is handled in onStartCommand()
		}
	}

	/**
	 * Broadcasts that the playlist was saved to the named local file.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts that a playlist finished loading from a local file. Sends
	 * the file from which the playlist had been loaded, and the ID of the
	 * playlist it contains.
	 */
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist == null) {
			return;
		}
		
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Only a non-null loaded playlist replaces the shared one.
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts that no playlist was loaded from the local file, along with
	 * the current status.
	 */
	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart from this extra.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist == null) {
			return;
		}

		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		loadedPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	
	private void storePreference(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows. Blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}
}
