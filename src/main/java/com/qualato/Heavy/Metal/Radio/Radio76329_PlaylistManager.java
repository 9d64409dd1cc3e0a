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
 * An IntentService that manages loading and saving playlists. This service runs on a background thread using a Queue.
 * Other classes will interact with it through Intents and Broadcasts.
 */
public class Radio76329_PlaylistManager extends IntentService {
	private static final String PACKAGE_PREFIX = "com.qualato.Heavy.Metal.Radio.Radio76329.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.qualato.Heavy.Metal.Radio.PlaylistManager.";

	// IntentActions representing broadcast messages the client can subscribe to in order to be notified about playlist events.
	public static final String PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

	// Extras for the above broadcasts.
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// IntentActions for messages the client can send to this service.
	private static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";
	public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";

	// Extras for ACTION_LOAD
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	// Extras for ACTION_EXPAND
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Kept in step with the persisted value by setStatus. broadcastError and the not-loaded
	 * broadcast send status.name(), so set the status before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader fileHandler;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Static, so it outlives any one service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public Radio76329_PlaylistManager() {
		super("Radio76329_PlaylistManager");
	}


	/**
	 * Creates an Intent configured to load a playlist file.
	 * 
	 * @param context context
	 * @param filename playlist file name
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent retval = new Intent(ACTION_LOAD, null, context, Radio76329_PlaylistManager.class);
		retval.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age limit, so files loaded through this intent are never STALE.
		// Without the extra, onHandleIntent falls back to one day.
		retval.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return retval;
	}

	/**
	 * Load a playlist file.
	 * @param filename playlist file name
	 * @param maxAgeMillisecs do not load playlist files older than this amount of time. Zero or less indicates no age
	 * limit. Determines STALE status.
	 * @return {@link Playlist} instance
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist retval = null;
		// Stored in the volatile field so onStartCommand and onDestroy can cancel it from another
		// thread. The local copy fixes which loader this call checks.
		fileHandler = new Playlist.PlaylistLoader();
		final Playlist.PlaylistLoader loader = fileHandler;
		if (null != loader) try {
			// The time is taken before loading, so the load itself does not add to the file's age.
			final long now = System.currentTimeMillis();
			loader.load(Radio76329_PlaylistManager.this, filename);
			// Returns null. A file that is not a playlist sets ERROR_LOADING; a cancel is reported
			// by the caller.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return retval;
			}
			final long fileAge = now - fileHandler.timestamp;
			// For example, a one-day limit of 86400000 and a file written two hours ago give
			// 7200000, which is FRESH. A timestamp later than now gives a negative age, which is
			// STALE whenever a limit applies.
			if (maxAgeMillisecs <= 0 || fileAge >= 0 && fileAge <= maxAgeMillisecs) {
				retval = fileHandler.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// We have a playlist. Replace any current tracks.
				AudioService.onPlaylistLoaded(retval);
			} else {
				setStatus(PlaylistStatus.STALE);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return retval;
	}

	/**
	 * Reads status from shared preferences.
	 * @param surrogateContext an instance of Application or Service or an object that extends ContextWrapper.
	 * @return the {@link PlaylistStatus} value
	 */
	static PlaylistStatus readStatus(final ContextWrapper surrogateContext) {
		PlaylistStatus retval = PlaylistStatus.UNKNOWN;
		// The prefs file is named by PACKAGE_PREFIX without its trailing dot. writeStatus must use
		// the same name and the key "STATUS", or this will always return UNKNOWN. valueOf throws
		// IllegalArgumentException if a stored name no longer matches a PlaylistStatus constant,
		// so renaming constants affects values already saved.
		final SharedPreferences prefs = surrogateContext.getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			retval = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retval;
	}

	/**
	 * Get the prefix of this service's actions and broadcasts.
	 * @return the package prefix
	 */
	public static String getPackagePrefix() {
		return PACKAGE_PREFIX;
	}

	/**
	 * Sets the current playlist in this object.
	 * @param playlist to set
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file, and broadcast save status.
	 * @param playlistToSave playlist to save
	 * @param filename playlist file name
	 */
	private void savePlaylist(final Playlist playlistToSave, final String filename) {
		boolean saved = false;
		// A null playlist, or a null or empty filename, skips the write and ends as ERROR_SAVING.
		if (null != playlistToSave && null != filename && !"".equals(filename)) {
			// SAVING keeps onDestroy from cancelling the write.
			setStatus(PlaylistStatus.SAVING);
			fileHandler = new Playlist.PlaylistLoader(playlistToSave);
			final Playlist.PlaylistLoader handler = fileHandler;
			if (null == handler) {
				return;
			}
			try {
				handler.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				saved = true;
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Both rejected input and an IOException end here. broadcastError leaves out a null
		// filename.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Set new status value, and persist it to shared prefs.
	 * @param newStatus new status value
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	/**
	 * Broadcast that the playlist was saved successfully.
	 * @param filename playlist file name
	 */
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Save a a playlist status to shared preferences.
	 * @param string pref key
	 * @param playlistStatus status to save
	 */
	private void writeStatus(final String string, final PlaylistStatus playlistStatus) {
		// Must match the prefs name and key read by readStatus.
		final SharedPreferences prefs = getSharedPreferences(PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length() - 1), MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString(string, playlistStatus.name());
				// commit writes synchronously, so the static isLoading, isSaving and isExpanding
				// checks see the new status as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast error status to subscribers.
	 * @param filename playlist file name, may be null
	 * @param playlistId playlist id, may be null
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Get last loaded/expanded/saved playlist.
	 * @return the currently loaded/expanded/saved playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Return true if an expansion operation is in progress.
	 * @param surrogateContext an instance of Application or Service or an object that extends ContextWrapper.
	 * @return true if an expansion operation is in progress
	 */
	static boolean isExpanding(final ContextWrapper surrogateContext) {
		// These checks read the persisted status, not the field, so they work without a service
		// instance. A status left by an interrupted operation stays until the next setStatus.
		return readStatus(surrogateContext) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return true if a load or expansion operation is in progress.
	 * @param surrogateContext an instance of Application or Service or an object that extends ContextWrapper.
	 * @return true if a load or expansion operation is in progress
	 */
	static boolean isLoading(final ContextWrapper surrogateContext) {
		final PlaylistStatus myStatus = readStatus(surrogateContext);
		return myStatus == PlaylistStatus.LOADING || myStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Return true if a save or expansion operation is in progress.
	 * @param surrogateContext an instance of Application or Service or an object that extends ContextWrapper.
	 * @return true if a save or expansion operation is in progress
	 */
	static boolean isSaving(final ContextWrapper surrogateContext) {
		final PlaylistStatus myStatus = readStatus(surrogateContext);
		return myStatus == PlaylistStatus.SAVING || myStatus == PlaylistStatus.EXPANDING;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast uses this manager, so it must be set before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Don't cancel writes.
		if (status != PlaylistStatus.SAVING && null != fileHandler && (fileHandler.isRunning() || fileHandler.isPending())) {
			fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before validation so isLoading reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation wins over any result, and the loaded playlist is then not
					// published.
					if (cancelled || (null != fileHandler && fileHandler.isCancelled())
								  || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != playlist) { // broadcast success!
						if (null != playlist) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// This is replaced only on success, before the broadcast, so receivers
							// calling getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else { // broadcast failure
						final Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// This carries STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell
						// why nothing loaded.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever a prior load or setCurrentPlaylist left.
				final Playlist playlistToExpand = currentPlaylist;
				Playlist playlist = null;

				if (null == playlistToExpand) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					// The order is files, titles, descriptions, track types, matching the indexes
					// used below. A missing extra yields 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int[] filesResIds = { intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
												intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
												intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
												intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0)};
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still counts as true here. savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpand =
									!"".equals(filename)
									&&
									intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else {
						final Resources resources = getResources();
						if (null != resources) {
							// Kept in the volatile field so onStartCommand and onDestroy can
							// cancel the build. Id and name come from the playlist being expanded,
							// and the remaining metadata is copied below.
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.folder);
							final Playlist.PlaylistBuilder expansion = expander;
							if (null != expansion) {
								final String[] assetFiles = resources.getStringArray(filesResIds[0]);
								final String[] titles = resources.getStringArray(filesResIds[1]);
								final String[] descriptions = resources.getStringArray(filesResIds[2]);
								final String[] trackTypes = resources.getStringArray(filesResIds[3]);
								expansion.description = playlistToExpand.description;
								expansion.category = playlistToExpand.category;
								expansion.author = playlistToExpand.author;
								expansion.imageUrl = playlistToExpand.imageUrl;
								playlist = expansion.addTracks(assetFiles, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during the build takes precedence over a built playlist.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					} else if (null != playlist) { // broadcast success!
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (null != playlist) {
							final Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							savePlaylist(playlist, filename);
						}
					} else { // broadcast failure
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// onStartCommand() handles this action.
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// CANCEL is handled here because onHandleIntent runs queued intents one at a time on the
		// worker thread. A cancel queued there would wait behind the load it should stop.
		if (null != intent && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != fileHandler) {
				fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
