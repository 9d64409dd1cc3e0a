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
 * This service handles loading, expanding and saving of playlists
 * without blocking the user interface thread.
 */
public class Radio164675_PlaylistManager extends IntentService {
	/**
	 * Shared by all actions and, through BROADCAST_PREFIX, by all broadcast names. The extras use
	 * the different EXTRA_PREFIX, so an extra key cannot be built from this prefix.
	 */
	public static final String ACTION_PREFIX =
		"com.qualato.Heavy.Metal.Radio.Radio164675.PlaylistManager.";

	/** Prefix of the intent extras. */
	private static final String EXTRA_PREFIX =
		"com.qualato.Heavy.Metal.Radio.PlaylistManager.";

	/**
	 * Action used to load a playlist.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Action used to expand an existing playlist. The new playlist
	 * will be built from the string arrays whose resource IDs are given
	 * in the extras.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Action used to save the currently expanded playlist.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Action used to cancel a load/expand before it is finished.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** Max age of the playlist in milliseconds. Defaults to 24 hours. */
	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/** Filename of the playlist. */
	public static final String EXTRA_FILENAME =	EXTRA_PREFIX + "extra.FILENAME";

	/** Resource ID for the files array. */
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";

	/** Resource ID for the titles array. */
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/** Resource ID for the descriptions array. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	/** Resource ID for the track types array. */
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/** Set to true if the playlist should be saved after being expanded. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/** Playlist ID. */
	public static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/** Playlist status */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";


	private static final String BROADCAST_PREFIX =
		ACTION_PREFIX + "broadcast.";

	/** Broadcast used when playlist is loaded. */
	public static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/** Broadcast used when playlist is not loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/** Broadcast used when playlist is expanded. */
	public static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/** Broadcast used when playlist is saved. */
	public static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/** Broadcast used when playlist manager throws an error. */
	public static final String BROADCAST_ERROR =
		BROADCAST_PREFIX + "ERROR";


	/**
	 * Default max age for ACTION_LOAD when the extra is missing: 1000 * 60 * 60 * 24 = 86,400,000
	 * ms. The long literals keep the product a long.
	 */
	private static final long ONE_DAY_IN_MILLISECS = 1000L * 60L * 60L * 24L;


	/** Name of the preferences file. */
	private static final String PREFS_NAME =
		"com.qualato.Heavy.Metal.Radio.Radio164675.PlaylistManager";

	/**
	 * Preference for storing status.
	 */
	private static final String PREF_STATUS = "STATUS";


	/**
	 * Creates an Intent that will load an existing playlist, whatever its age.
	 * @param context The context to use
	 * @param filename The filename of the existing playlist file
	 * @return An Intent that will start the playlist loading operation
	 * in the background thread.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent msgIntent = new Intent(
				Radio164675_PlaylistManager.ACTION_LOAD, null, context, Radio164675_PlaylistManager.class);
		msgIntent.putExtra(Radio164675_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist, so the saved file loads however
		// old its timestamp is.
		msgIntent.putExtra(Radio164675_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);

		return msgIntent;
	}

	/**
	 * Read the current playlist manager status from the preferences file.
	 * @param context The context used with the preferences file
	 * @return The current playlist manager status, stored in the preferences file
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		// Mode 0 is Context.MODE_PRIVATE. The file and key match what saveStatus writes.
		SharedPreferences settings =
			context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains(PREF_STATUS)) {
			// The value is only read when the key exists, so the result is UNKNOWN until the first
			// setStatus. valueOf throws IllegalArgumentException for a string that is not a
			// PlaylistStatus name.
			playlistStatus = PlaylistStatus.valueOf(
					settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return playlistStatus;
	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Stores a reference to the new current playlist.
	 * @param newPlaylist The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		// The static field outlives this service instance, so static callers and later instances
		// see the same playlist.
		Radio164675_PlaylistManager.currentPlaylist = newPlaylist;
	}
	
	
	// ---------------------------------------------------------------------
	// Class fields.
	// ---------------------------------------------------------------------

	/** The current playlist. */
	static private Playlist currentPlaylist;

	/** The loader used to load or save a Playlist. */
	private volatile Playlist.PlaylistLoader loader;

	/** The builder used to expand a Playlist. */
	private volatile Playlist.PlaylistBuilder expander;

	/** The local broadcast manager. */
	private LocalBroadcastManager broadcastManager;

	/** Current status of the playlist manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** Set to true when the loading or expanding is cancelled. */
	private volatile boolean cancelled;
	
	
	// ---------------------------------------------------------------------
	// Class & instance functions.
	// ---------------------------------------------------------------------

	/**
	 * Creates a PlaylistManager.
	 */
	public Radio164675_PlaylistManager() {
		super("Radio164675_PlaylistManager");
	}

	
	@Override
	public void onCreate() {
		super.onCreate();

		// Get an instance of the local broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel the loader (unless saving) and the expander.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Handles commands sent during onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {

			// Persisted before any check, so isLoading() in other components returns true straight
			// away.
			setStatus(PlaylistStatus.LOADING);

			// Load a saved playlist.
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a file older than one day is STALE. createLoadIntent passes 0 so
			// any age is accepted.
			final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);

			// Check that filename was provided.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

			// A cancel from onStartCommand can arrive while the load runs. Any cancel signal takes
			// precedence over a loaded result.
			if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}
			else if (newPlaylist != null) {
				broadcastPlaylistLoaded(filename, newPlaylist);
			}
			else {
				// A null result without a cancel covers the STALE, NOT_FOUND and ERROR_LOADING
				// outcomes. The status extra tells them apart.
				broadcastPlaylistNotLoaded(filename);
			}

		}
		else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			// Expand an Playlist.
			final Playlist oldPlaylist = getCurrentPlaylist();
			// Expanding needs a playlist already in memory, set by an earlier load or expand.
			if (oldPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = oldPlaylist.id;

			// A missing resource ID is read as 0, so all four IDs must be supplied.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

			// Save expanded PL after expanding.
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding =
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
				&& !"".equals(filename);

			// Check whether cancelled.
			final Playlist newPlaylist;
			// The cancelled flag is never reset, so a cancel received earlier by this instance
			// stops the expansion before any resources are read.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else if (oldPlaylist != null) {
				final Resources res = getResources();
				if (res != null) {
					// The new playlist keeps the old ID and title. The metadata below is copied
					// over, and only the tracks come from the resource arrays.
					expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
					if (expander != null) {
						final String[] files = res.getStringArray(filesResId);
						final String[] titles = res.getStringArray(titlesResId);
						final String[] descriptions = res.getStringArray(descriptionsResId);
						final String[] trackTypes = res.getStringArray(trackTypesResId);

						expander.description = oldPlaylist.description;
						expander.author = oldPlaylist.author;
						expander.category = oldPlaylist.category;
						expander.website = oldPlaylist.website;
						newPlaylist = expander
						.addTracks(files, titles, descriptions, trackTypes).build();

					}
					else {
						newPlaylist = null;
					}
				}
				else {
					newPlaylist = null;
				}
			}
			else {
				newPlaylist = null;
			}

			// Checked after build() because onStartCommand may cancel the expander while it runs.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (newPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the new playlist. It only becomes current inside
				// broadcastPlaylistExpanded.
				AudioService.onPlaylistExpanded(newPlaylist);
				
				broadcastPlaylistExpanded(newPlaylist);
				// The save runs after the broadcast, so receivers see EXPANDED before the status
				// moves to SAVING and then SAVED.
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			// Save current playlist.
			final Playlist newPlaylist = getCurrentPlaylist();
			final String filename = intent.getStringExtra(EXTRA_FILENAME);

			// A null current playlist or filename ends in ERROR_SAVING inside savePlaylist.
			savePlaylist(newPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	
	/**
	 * The onStartCommand() method is called each time startService() is
	 * called. Used to cancel.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread while onHandleIntent runs on the worker
			// thread. A cancel is therefore applied here at once instead of waiting in the queue
			// behind the current intent.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// Stopping the service leads to onDestroy, which also cancels the loader unless a
				// save is in progress.
				stopSelf();
			}
		}

		// The intent is still queued for onHandleIntent, where ACTION_CANCEL does nothing.
		return super.onStartCommand(intent, flags, startId);
	}


	// ---------------------------------------------------------------------
	// Instance functions.
	// ---------------------------------------------------------------------
	
	/**
	 * Returns the current playlist held in memory.
	 * @return The current playlist, or null if none is set.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Is the playlist manager busy with expanding?
	 * @param context The context used with the preferences file
	 * @return Returns true if the playlist status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the persisted status, so callers need no reference to a running service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * Is the playlist manager busy with expanding or loading?
	 * @param context The context used with the preferences file
	 * @return Returns true if the playlist status is LOADING or EXPANDING
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Is the playlist manager busy with expanding or saving?
	 * @param context The context used with the preferences file
	 * @return Returns true if the playlist status is SAVING or EXPANDING
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}


	/**
	 * Loads the playlist from the given file, unless it is older than the
	 * given max age.
	 * @param filename The filename of the playlist file
	 * @param maxAgeMillisecs The max age of the playlist in milliseconds, or 0 for no limit
	 * @return The playlist, or null if not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The playlist's age is the start time minus the timestamp read from the file
				// header.
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);

				// Returns null, setting ERROR_LOADING on failure. onHandleIntent then reports either a
				// cancel or a not-loaded result.
				if (loader.isCancelled()) return loadedPlaylist;
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return loadedPlaylist;
				}

				final long millisecondsSinceLoading = startTime - loader.timestamp;
				// A timestamp in the future, which gives a negative age, also counts as stale.
				// Example: with a max age of 86,400,000, a file stamped 90,000,000 ms before
				// startTime is STALE.
				if (maxAgeMillisecs > 0 && (millisecondsSinceLoading < 0 ||
						millisecondsSinceLoading > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return loadedPlaylist;
				}

				loadedPlaylist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			}
			catch (FileNotFoundException notFoundE) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException fileIOE) {
				fileIOE.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}


	/**
	 * Save the playlist with the given filename.
	 * @param playlist The playlist to save
	 * @param filename The filename of the existing playlist file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Saving reuses the loader field, so a cancel from onStartCommand reaches a save too.
		// onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException badSaveE) {
				badSaveE.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}


	/**
	 * Save the current playlist manager status to the preferences file.
	 * @param playlistStatus The new playlist manager status
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		// The field is set first so that the broadcast helpers on this thread put the new status
		// in their extras.
		status = playlistStatus;
		saveStatus(PREF_STATUS, playlistStatus);
	}


	/**
	 * Write the playlist status to the preferences file.
	 * @param name The name of the preference to save
	 * @param playlistStatus The new playlist manager status
	 */
	private void saveStatus(String name, PlaylistStatus playlistStatus) {
		SharedPreferences settings =
			getSharedPreferences(PREFS_NAME, 0);
		if (settings == null) return;

		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) return;

		editor.putString(name, playlistStatus.name());

		// Commit the edits.
		editor.commit();
	}
	
	
	private void broadcastPlaylistLoaded(String filename, Playlist newPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Store playlist for use by Radio.
		Radio164675_PlaylistManager.setCurrentPlaylist(newPlaylist);

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (newPlaylist != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		}

		broadcastManager.sendBroadcast(intent);
	}

	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Holds the last status set, such as STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		broadcastManager.sendBroadcast(intent);
	}


	private void broadcastPlaylistExpanded(Playlist newPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Store playlist for use by Radio.
		Radio164675_PlaylistManager.setCurrentPlaylist(newPlaylist);

		if (newPlaylist != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		}

		broadcastManager.sendBroadcast(intent);
	}


	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		broadcastManager.sendBroadcast(intent);
	}


	/**
	 * Broadcast a message for an error loading/expanding/saving a playlist.
	 * @param filename The filename that was loading/saving if applicable, null otherwise
	 * @param playlistId The ID of the playlist that was loading/saving
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Carries the specific failure or cancel status that was set just before this call.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}
	
};
