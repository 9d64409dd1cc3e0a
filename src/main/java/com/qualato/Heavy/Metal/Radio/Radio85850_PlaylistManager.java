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
 * Intents are handled one at a time on a worker thread. ACTION_CANCEL takes effect in
 * onStartCommand(), which runs on the main thread, so it can flag a job that is already running.
 */
public class Radio85850_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD    = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND  = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE    = getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL  = getActionPrefix() + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED      = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED       = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED    = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED  = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public static final String EXTRA_FILENAME             = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID          = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID         = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID        = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID   = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";   // whether to save playlist with new name (EXTRA_FILENAME) after expanding
	public static final String EXTRA_STATUS               = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";                 // PlaylistManager status after loading/saving playlist

	/**
	 * Prefix for every ACTION_ and BROADCAST_ string. EXTRA_ keys use their own fixed prefix, so
	 * renaming this does not change extra keys.
	 */
	public static String getActionPrefix() { return "com.qualato.Heavy.Metal.Radio.Radio85850.PlaylistManager."; }
	private static final String EXTRA_MAX_AGE_MILLISECS   = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";      // max age for loaded playlist => after which, consider it stale and don't load it
	/**
	 * This is the prefix with its trailing dot removed, so it ends in "PlaylistManager" instead of
	 * "PlaylistManager.". Renaming the prefix moves the prefs file, and the saved status is then
	 * lost.
	 */
	public static final String SHARED_PREFS_FILENAME = getActionPrefix().substring(0, getActionPrefix().length() - 1);
	public static final String SHARED_PREFS_STATUS = "STATUS";
	/**
	 * Static, so it outlives any one service instance and is shared with
	 * getCurrentPlaylist()/setCurrentPlaylist().
	 */
	private static Playlist currentPlaylist;                                                                                            // package-scope for other classes to be able to access

	/**
	 * These fields are written on the worker thread and read in onStartCommand()/onDestroy() on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once set, this stays true for the life of this instance, so every later LOAD or EXPAND in it
	 * reports cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Radio85850_PlaylistManager() { super(Radio85850_PlaylistManager.class.getSimpleName()); }

	// local helper methods for building Intents with certain actions and extras => used by all classes that interact with PlaylistManager

	// build load intent for a given filename
	//
	static Intent buildLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Radio85850_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the staleness check. An intent without this extra gets the 86400000 ms (24
		// h) default in onHandleIntent().
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	// Internal helper method : try to load playlist from file with given name.
	// Returns non-null if was able to load Playlist and its age isn't older than
	// maxAgeMillisecs from now (if maxAgeMillisecs is a positive nonzero value).
	// If Playlist was read but is older than the cutoff, sets PlaylistManager's status to STALE.
	// In case of any reading/loading error, sets status per given exception; returns null.
	//
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Replaces the shared loader so that onStartCommand()/onDestroy() can stop this load.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader!=null) {
			PlaylistStatus errorStatus;
			try {
				// there is a maxAgeMillisecs cutoff for age of playlist
				// after which, consider it stale and don't load it
				long start = System.currentTimeMillis();
				loader.load(this, filename);
				// If the load is cancelled, this returns null and leaves the status as the caller
				// set it (LOADING); if it fails without an exception, the status is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long diff = start - loader.timestamp;
					// With max 86400000, a file stamped 25 h ago gives a diff of 90000000 and is
					// STALE. A future timestamp (diff < 0) is also STALE.
					if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent() sends
					// BROADCAST_PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException ex) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ex) {
				ex.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	}

	// save PlaylistManager status to SharedPreferences
	//
	private void setStatus(PlaylistStatus newStatus) {
		// The field feeds broadcasts and onDestroy(). The prefs copy lets other components see the
		// status through readStatus().
		this.status = newStatus;
		putStatus(SHARED_PREFS_STATUS, newStatus);
	}

	// read PlaylistManager status from SharedPreferences
	//
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (prefs!=null) {
			// Returns UNKNOWN when the key is absent. valueOf() throws if the stored name is no
			// longer an enum constant.
			String statusStr = prefs.contains(SHARED_PREFS_STATUS) ? prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()) : null;
			if (statusStr!=null)
				result = PlaylistStatus.valueOf(statusStr);
		}
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	// Do the actual work of saving the playlist
	//
	private void savePlaylist(Playlist playlist, String filename) {
		boolean isSaved = false;
		// A null playlist or a null/empty filename skips saving and falls through to ERROR_SAVING
		// plus an error broadcast.
		if (playlist!=null && filename!=null && !"".equals(filename)) {
			isSaved = false;
			setStatus(PlaylistStatus.SAVING);
			// While this loader is current and status is SAVING, onDestroy() leaves it running.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader==null)
				return;
			try {
				loader.save(this, filename);
				isSaved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		if (!isSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	// put given PlaylistStatus into shared preferences (as a string)
	//
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILENAME, MODE_PRIVATE);
		if (prefs!=null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd!=null) {
				prefsEd.putString(key, status.name());
				// commit() writes synchronously. That is acceptable here because setStatus() runs
				// only on the worker thread.
				prefsEd.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent syncStatusIntent = new Intent();
		syncStatusIntent.setAction(BROADCAST_ERROR);
		syncStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set just before this call.
		syncStatusIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename!=null)
			syncStatusIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId!=null)
			syncStatusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(syncStatusIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent syncStatusIntent = new Intent();
		syncStatusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		syncStatusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		syncStatusIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(syncStatusIntent);
	}

	// helper methods for each state of PlaylistStatus

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus==PlaylistStatus.LOADING || currentStatus==PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return (currentStatus==PlaylistStatus.SAVING || currentStatus==PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) { return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING); }

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// be sure to not stop the loader while we're saving, but other ops can be stopped
		if (status != PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// be sure to stop the expansion
		if (expander!=null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent==null)
			return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default 86400000 ms (24 h) applies only when the extra is missing.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename!=null && !"".equals(filename)) {
				Playlist result = loadPlaylist(filename, maxAgeMillisecs);                              // status gets updated in this call
				// Cancellation wins over a loaded result. An expander left over from an earlier
				// cancelled EXPAND in this instance also marks this load cancelled.
				if (cancelled ||
						(loader!=null && loader.isCancelled()) ||
						(expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (result != null) {
					// Broadcast that operation was completed and its result available
					if (result!=null) {
						Intent playlistIntent = new Intent();
						playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;                                                       // stored before the broadcast is sent
						playlistIntent.putExtra(EXTRA_FILENAME, filename);
						playlistIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcastManager.sendBroadcast(playlistIntent);
					}
				} else {
					Intent playlistIntent = new Intent();                                               // there has been an error in loading the saved playlist
					playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					playlistIntent.putExtra(EXTRA_STATUS, status.name());
					playlistIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistIntent);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist().
			Playlist playlist = currentPlaylist;
			if (playlist==null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			Playlist result = null;
			String playlistId = playlist.id;
			// A missing resource id stays 0, and getStringArray(0) throws
			// Resources.NotFoundException.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only an empty filename disables saving here. A null filename still reaches
			// savePlaylist() and ends in ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist!=null) {
				Resources res = getResources();
				if (res!=null) {
					// The id, title and the fields copied below carry over, so the expanded
					// playlist keeps the original id.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
					if (expander!=null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.name = playlist.name;
						expander.source = playlist.source;
						expander.version = playlist.version;
						expander.repeatMode = playlist.repeatMode;
						result = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			if (expander!=null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (result != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// notify the audio service with the expanded playlist
				AudioService.onPlaylistExpanded(result);

				if (result!=null) {
					// Broadcast that operation was completed and its result available
					Intent playlistIntent = new Intent();
					playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = result;                                                   // stored before the broadcast is sent
					playlistIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(playlistIntent);
				}
				// This runs after the EXPANDED broadcast, so the status goes EXPANDED, then
				// SAVING, then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(result, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null currentPlaylist ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand()
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent !=null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is set before the worker is stopped, so checks in onHandleIntent() see
				// it once the running call returns.
				cancelled = true;
				if (loader !=null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander !=null)
					expander.cancel();
				// stopSelf() leads to onDestroy(), which also stops a running loader or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
