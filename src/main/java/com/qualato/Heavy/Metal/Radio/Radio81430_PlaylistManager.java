package com.qualato.Heavy.Metal.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.qualato.Heavy.Metal.Radio.Playlist.PlaylistBuilder;
import com.qualato.Heavy.Metal.Radio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles one intent at a time on a worker thread. Status is written to shared
 * preferences as well as the field, so the static isX methods can read it from any component.
 */
public class Radio81430_PlaylistManager extends IntentService {

	/**
	 * Without its trailing dot, this prefix is also the shared preferences file name in loadStatus
	 * and saveStatus. Both must derive it the same way.
	 */
	private static final String ACTION_PREFIX =
			"com.qualato.Heavy.Metal.Radio.Radio81430.PlaylistManager.";

	private static final String PLAYLIST_LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String PLAYLIST_EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String PLAYLIST_SAVE_ACTION = 
			ACTION_PREFIX + "action.SAVE";
	private static final String PLAYLIST_CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

	private static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";

	private static final String PLAYLIST_STATUS_PREF_KEY = "STATUS";

	private static final String EXTRA_PREFIX = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// Whether an expanded playlist is to be saved afterwards
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// The playlist loaded on successful process completion.
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread, and both touch these fields.
	 */
	private volatile PlaylistLoader loader;

	private volatile PlaylistBuilder expander;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates a PlaylistManager service.
	 */
	public Radio81430_PlaylistManager() {
		super("Radio81430_PlaylistManager");
	}

	/**
	 * Passes an age of 0 so the file's age is ignored. An intent without this extra gets the
	 * one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent loadIntent = new Intent(PLAYLIST_LOAD_ACTION, null, context,
				Radio81430_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Loads a playlist from the given file.
	 * @param filename The name of the playlist file.
	 * @param maxAgeMillisecs Age in milliseconds that a file must not exceed in order be
	 * considered loadable. Use a value of 0 to disregard the file's age.
	 * @return the playlist, or null if the file does not exist or cannot be loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is taken before loading. With now 10,000, timestamp 4,000 and max
				// 5,000, the age is 6,000, so the playlist is STALE. A timestamp in the future
				// gives a negative age and is also STALE.
				final long nowMillisecs = System.currentTimeMillis();
				this.loader.load(this, filename);
				// If the loader was cancelled, this returns null and leaves the status as the
				// caller set it; if it failed, the status is ERROR_LOADING.
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					if (maxAgeMillisecs > 0L) {
						// Don't load a playlist older than the age given (if one was given).
						final long playlistAge = nowMillisecs - this.loader.timestamp;
						if (playlistAge < 0L ||
								playlistAge > maxAgeMillisecs) {
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws for a stored name that matches no
	 * PlaylistStatus constant, so renaming a constant breaks reading older values.
	 */
	static PlaylistStatus loadStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PLAYLIST_STATUS_PREF_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREF_KEY,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Makes the playlist the application's current one.
	 * @param currentPlaylist The currently loaded playlist.
	 */
	static void setCurrentPlaylist(final Playlist currentPlaylist) {
		Radio81430_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename falls through to ERROR_SAVING, and the error is
	 * broadcast with that filename, possibly null.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// Save the playlist if we have been given information to do so.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		// Unless we have returned from inside the try-catch block this 
		// point is only reached as the result of a failure.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);

	}

	/**
	 * Set the status before any broadcast, because sendError and the NOT_LOADED intent read
	 * this.status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(PLAYLIST_STATUS_PREF_KEY, status);
	}

	/**
	 * This method sends a broadcast with the action and filename of the playlist saved.
	 * @param filename The playlist filename.
	 */
	private void sendPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Persists the playlist status under the specified key. The status may be
	 * retrieved using the status preference key.
	 * @param prefKey The preference key.
	 * @param status The status of the playlist load, build or save.
	 */
	private void saveStatus(final String prefKey, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				// commit writes synchronously, so the stored status is in place before the
				// following broadcast reaches receivers that call loadStatus.
				editor.commit();
			}
		}
	}
	/**
	 * Informs receivers that the attempt to perform a playlist operation failed.
	 * @param filename The filename of the playlist for which the error occurred, if any.
	 * @param playlistId The playlist ID in cases where expanding was involved.
	 */
	private void sendError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the current playlist.
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Evaluates whether the stored status says the playlist is being expanded.
	 * @param context The ContextWrapper.
	 * @return true if the service is still expanding
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return loadStatus(context) == PlaylistStatus.EXPANDING;
		
	}

	/**
	 * Evaluates whether the stored status says the playlist is being loaded or expanded.
	 * @param context The ContextWrapper.
	 * @return true if the service is still loading/expanding
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Evaluates whether the stored status says the playlist is being saved or expanded.
	 * @param context The ContextWrapper.
	 * @return true if the service is still saving/expanding
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = loadStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every send method uses this, so no broadcast can happen before onCreate.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Ensure the load and expand tasks are stopped if they are running.
		// Don't stop a save.
		if (this.status != PlaylistStatus.SAVING && this.loader != null &&
				(this.loader.isPending() || this.loader.isRunning())) {
			loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra
						(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation wins even when a playlist was loaded. An expander left from an
				// earlier expand in this instance also counts.
				if (this.cancelled || this.loader != null && this.loader.isCancelled() ||
						this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}
				// The status sent here is NOT_FOUND, STALE or ERROR_LOADING.
				if (playlist == null) {
					final Intent failedIntent = new Intent();
					failedIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					failedIntent.putExtra(EXTRA_STATUS, this.status.name());
					failedIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(failedIntent);
				} else {
					broadcastPlaylist(PLAYLIST_LOADED_ACTION, filename, playlist);
				}
			} else if (PLAYLIST_EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist must already be current, through a loaded broadcast or
				// setCurrentPlaylist.
				final Playlist playlist = Radio81430_PlaylistManager.getCurrentPlaylist();
				// Without a current playlist there is nothing to expand.
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				// All four ids must be supplied. The default 0 is never a valid resource id, so
				// getStringArray would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still counts as savable here; savePlaylist then reports
				// ERROR_SAVING.
				final boolean save = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expandedPlaylist = null;
				// The flag is checked only once. Cancelling during the build goes through
				// expander.cancel().
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlist.id);
					return;
				} else {
					if (playlist == null) {
						expandedPlaylist = null;
					} else {
						final Resources resources = getResources();
						if (resources == null) {
							expandedPlaylist = null;
						} else {
							this.expander = new PlaylistBuilder(playlist.id, 
									playlist.name);
							if (this.expander == null) {
								expandedPlaylist = null;
							} else {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes =
										resources.getStringArray(trackTypesResId);
								// Copying the metadata lets the expanded playlist keep the
								// source's version, category, description and language.
								this.expander.version = playlist.version;
								this.expander.category = playlist.category;
								this.expander.description = playlist.description;
								this.expander.language = playlist.language;
								expandedPlaylist = this.expander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}
				}
				// Checked before the null result, so a cancelled build reports CANCELLED_EXPANDING
				// rather than ERROR_EXPANDING.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlist.id);
				} else if (expandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlist.id);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					// Broadcast the playlist then save if asked to.
								
					broadcastPlaylist(PLAYLIST_EXPANDED_ACTION, null, 
							expandedPlaylist);
					// When saving, the status moves EXPANDED, SAVING, then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
			} else if (PLAYLIST_SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Radio81430_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist is current when the intent is handled.
				savePlaylist(playlist, filename);
			} else if (PLAYLIST_CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	/**
	 * Makes the playlist the current one and broadcasts its ID.
	 * @param action the action name
	 * @param filename the playlist file name, or null
	 * @param playlist the playlist
	 */
	private void broadcastPlaylist(final String action, final String filename, final Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reset this static reference to the current playlist.
		Radio81430_PlaylistManager.currentPlaylist = playlist;
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// The intent can be null here, hence the guard.
		final String action = intent != null ? intent.getAction() : null;
		// Cancel is handled here because IntentService queues intents. In onHandleIntent it would
		// only run after the load or expand it is meant to stop.
		if (PLAYLIST_CANCEL_ACTION.equals(action)) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// Stop the service without regard to any pending
			// actions - could even be saving a playlist!
			this.stopSelf();
		}
		// The cancel intent is still queued and reaches onHandleIntent, which ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
