/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader and rejects it when it is too old. An expand rebuilds the loaded
 * playlist with tracks from string-array resources and can save the result. A save writes the
 * loaded playlist to a file. The current playlist lives in a static field, and each step is
 * recorded as a PlaylistStatus in both an instance field and SharedPreferences, so the static is*
 * methods can query it from any ContextWrapper. A cancel request is handled in onStartCommand on
 * the main thread, where it flags the running loader or expander instead of waiting in the queue.
 */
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

public class Radio76298_PlaylistManager extends IntentService {

	/**
	 * Name of the SharedPreferences file that holds the persisted status under KEY_STATUS.
	 */
	public static final String PLAYLIST_MANAGER_PREFS = "com.qualato.Heavy.Metal.Radio" + ".Radio76298.PlaylistManager";

	public static final String PLAYLIST_MANAGER_PREFIX = "com.qualato.Heavy.Metal.Radio" + ".Radio76298.PlaylistManager.";
	/**
	 * Extras use this shorter prefix, while actions and broadcasts use PLAYLIST_MANAGER_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.qualato.Heavy.Metal.Radio" + ".PlaylistManager.";
	public static final String ACTION_LOAD = PLAYLIST_MANAGER_PREFIX + "action.LOAD";
	public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_SAVE = PLAYLIST_MANAGER_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PLAYLIST_MANAGER_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/**
	 * Private, so outside callers can only set it through createLoadIntent, which passes 0 to turn
	 * the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives one service instance; a successful load or expand writes
	 * it, and expand and save read it.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on each load and save; onStartCommand and onDestroy reach into it from the main
	 * thread to cancel.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder expander = null;

	/**
	 * Set on the main thread by a cancel request; the worker checks it after a load and before an
	 * expand.
	 */
	private volatile boolean cancelled = false;

	private LocalBroadcastManager broadcastManager = null;

	public Radio76298_PlaylistManager() {
		super("Radio76298_PlaylistManager");
	}

	public static String getPrefix() {
		return PLAYLIST_MANAGER_PREFIX;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Radio76298_PlaylistManager.loadedPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper context) {
		boolean isLoading = false;
		PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading, so this returns true during an expand.
		isLoading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
		return isLoading;
	}

	static boolean isExpanding(ContextWrapper context) {
		boolean isExpanding = false;
		PlaylistStatus status = readStatus(context);
		isExpanding = status == PlaylistStatus.EXPANDING;
		return isExpanding;
	}

	static boolean isSaving(ContextWrapper context) {
		boolean isSaving = false;
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving too, since an expand may end with a save.
		isSaving = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
		return isSaving;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The field feeds broadcastError in this instance, and the stored copy serves readStatus
		// callers elsewhere; commit writes synchronously.
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel loading unless saving
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so cancellation
			// takes effect at once rather than after the current onHandleIntent returns.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}

		// The cancel intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;
				// A null or empty name fails at once with ERROR_LOADING; when the name is null,
				// the error broadcast carries no filename.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Any cancellation flag wins over a result, so even a loaded playlist is
					// dropped and reported as CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so receivers can fetch it with getLoadedPlaylist.
						setLoadedPlaylist(playlist);
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status says why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever a previous load or expand stored; with none it
				// fails with ERROR_EXPANDING.
				Playlist playlist = getLoadedPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				// Each extra must name a string-array resource; 0, the default when an extra is
				// absent, is not a valid resource id.
				final int audioFilesIds = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int audioTitlesIds = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int audioDescriptionsIds = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int audioTrackTypesIds = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables the save; a null filename passes this check, and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {

					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(playlist.id,
								playlist.folder);
						if (expander != null) {
							String[] audioFiles = null;
							String[] audioTitles = null;
							String[] audioDescriptions = null;
							String[] audioTrackTypes = null;
							audioFiles = resources.getStringArray(audioFilesIds);
							audioTitles = resources.getStringArray(audioTitlesIds);
							audioDescriptions = resources
									.getStringArray(audioDescriptionsIds);
							audioTrackTypes = resources.getStringArray(audioTrackTypesIds);
							Playlist.PlaylistBuilder builder = expander;
							// Carries over version, description, source and type from the loaded
							// playlist before the resource tracks are added.
							builder.version = playlist.version;
							builder.description = playlist.description;
							builder.source = playlist.source;
							builder.type = playlist.type;
							expandedPlaylist = builder.addTracks(audioFiles,
									audioTitles, audioDescriptions, audioTrackTypes).build();
						}
					}

				}
				// Checked after building because cancel() may be called from the main thread while
				// addTracks and build run.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told before the broadcast goes out and before the static
					// playlist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					setLoadedPlaylist(expandedPlaylist);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcast);
					if (saveAfterExpanding) {
						// The save sends its own SAVED or ERROR broadcast after the EXPANDED one.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = getLoadedPlaylist();
				// With no loaded playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Load playlist synchronously.
	 * Returns null if the file is older than maxAgeMillis or if loading fails.
	 * @param filename
	 * @param maxAgeMillis maximum age of file in milliseconds.  If 0, don't check age.
	 * @return the loaded playlist, or null
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;

		// Kept in the field so a cancel from the main thread can mark it CANCELLED while load
		// runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null; a failed read is recorded as ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Check age of file. A file older than maxAgeMillis is stale and not used.
					long ageMillis = now - loader.timestamp;
					// With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, the age
					// exceeds the limit and the file is STALE; a timestamp later than now gives a
					// negative age and is also STALE.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only this branch returns a playlist; every other path returns null, and
						// the status tells why.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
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

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist for writing; because status is SAVING, onDestroy leaves this
			// loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException during the
		// write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Do not call on UI Thread!  This method retrieves info from SharedPreferences synchronously.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when the key has never been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
				MODE_PRIVATE);
		if (preferences != null && preferences.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;
		intent = new Intent(ACTION_LOAD, null, context, Radio76298_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check in loadPlaylist, so a file of any age is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so each caller sets the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

}
