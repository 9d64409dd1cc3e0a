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
 * An {@link IntentService} subclass for managing playlist loading, expanding,
 * and saving in the background on worker threads.
 */
public class Radio76313_PlaylistManager extends IntentService {
	/**
	 * Playlist currently loaded.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These fields are volatile because onStartCommand runs on the main thread and can cancel the
	 * loader or expander while onHandleIntent runs on the worker thread.
	 */
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	/**
	 * Creates an intent that makes the {@link Radio76313_PlaylistManager}
	 * service load a playlist from a file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.qualato.Heavy.Metal.Radio.Radio76313.PlaylistManager.action.LOAD", null, context,
		                      Radio76313_PlaylistManager.class);
		i.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
		// Zero skips the age check in loadPlaylist. Without this extra, onHandleIntent falls back
		// to one day (86400000 ms).
		i.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // never stale
		return i;
	}

	/**
	 * Loads the playlist object with the specified filename, or <code>null</code>
	 * if none was found.
	 * @return loaded playlist based on the filename or <code>null</code>
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus status;
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the header is read, so the age is measured from when
				// the request started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the header read was cancelled, no status is set here and onHandleIntent records
				// CANCELLED_LOADING. A failed read is recorded as ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					if (maxAgeMillis > 0L) {
						final long deltaAge = now - loader.timestamp;
						// A timestamp in the future also counts as stale. For example, with maxAge
						// 86400000 a header written 90000000 ms ago gives a delta over the limit.
						if (deltaAge < 0L || deltaAge > maxAgeMillis) {
							status = PlaylistStatus.STALE;
							setStatus(status);
							return playlist; // too old
						}
					}
					playlist = loader.getPlaylist(this);
					// FRESH is recorded before the playlist is handed to AudioService.
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist); // share with service
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			// Status is only set here when an exception was caught. The normal paths return
			// earlier.
			setStatus(status);
		}
		return playlist;
	}

	/**
	 * @return playlist manager status
	 */
	static PlaylistStatus readStatus(ContextWrapper anyContext) {
		// The status lives in shared preferences rather than the instance field, so any component
		// can read it without a reference to the service. It is UNKNOWN until the first setStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = anyContext.getSharedPreferences(
				"com.qualato.Heavy.Metal.Radio.Radio76313.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String code = prefs.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(code);
		}
		return status;
	}

	/**
	 * @return action prefix for broadcast intents
	 */
	public static String getActionPrefix() {
		return "com.qualato.Heavy.Metal.Radio.Radio76313.PlaylistManager.";
	}

	/**
	 * Assigns the loaded playlist object.
	 * @param playlist playlist object loaded
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Radio76313_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Saves a playlist object to the file identified by the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input is reported as ERROR_SAVING. A null filename is left out of the
		// error broadcast.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			// SAVING must be set before the write starts so that onDestroy does not cancel the
			// loader mid-write.
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader, so a CANCEL sent during the save targets the writer.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Assign playlist manager status.
	 */
	private void setStatus(PlaylistStatus status) {
		// This updates both the in-memory field, which goes into error broadcasts, and the
		// persisted value read by the static is* checks.
		this.status = status;
		saveStatus("STATUS", status);
	}

	/**
	 * Sends event success message.
	 * @param filename filename for the saved playlist
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.qualato.Heavy.Metal.Radio.Radio76313.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Save status value with key.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(
		                              "com.qualato.Heavy.Metal.Radio.Radio76313.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows setStatus.
				editor.commit();
			}
		}
	}

	/**
	 * @return <code>true</code> if status is showing an expand task
	 */
	static boolean isExpanding(ContextWrapper anyContext) {
		return (readStatus(anyContext) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns <code>true</code> if playlist is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper anyContext) {
		final PlaylistStatus status = readStatus(anyContext);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns <code>true</code> if playlist is currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper anyContext) {
		final PlaylistStatus status = readStatus(anyContext);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Sends event error message.
	 * @param filename filename for the loading or saving playlist
	 * @param id playlist id loaded or being saved
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("com.qualato.Heavy.Metal.Radio.Radio76313.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// This carries the current status, so callers must call setStatus before broadcastError.
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Get the playlist object loaded by this service.
	 * @return playlist object or <code>null</code> if not loaded.
	 */
	static Playlist getLoadedPlaylist() {
		return Radio76313_PlaylistManager.loadedPlaylist;
	}

	public Radio76313_PlaylistManager() {
		// The name is used for the IntentService worker thread.
		super("Radio76313_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// must not halt the loader while it is saving a playlist
		final boolean saving = (status == PlaylistStatus.SAVING);
		// The loader is only cancelled while it is actively reading or writing.
		if (!saving && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.qualato.Heavy.Metal.Radio.Radio76313.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding reports true for the whole
				// load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
				final long maxAgeMillis = intent.getLongExtra(
						"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load and takes precedence: the playlist is
					// not stored and PLAYLIST_LOADED is not sent.
					if (cancelled || (loader != null && loader.isCancelled())
					    || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent msg = new Intent();
							msg.setAction("com.qualato.Heavy.Metal.Radio.Radio76313.PlaylistManager.broadcast.PLAYLIST_LOADED");
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The static is set before the broadcast so receivers calling
							// getLoadedPlaylist see the new playlist.
							Radio76313_PlaylistManager.loadedPlaylist = playlist;
							msg.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
							msg.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(msg);
						}
					}
					else { // playlist not loaded
						Intent msg = new Intent();
						msg.setAction("com.qualato.Heavy.Metal.Radio.Radio76313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE or ERROR_LOADING.
						msg.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", status.name());
						msg.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(msg);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.qualato.Heavy.Metal.Radio.Radio76313.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// This takes a local snapshot so a concurrent setLoadedPlaylist cannot swap the
				// playlist during expansion.
				final Playlist loadedPlaylist = Radio76313_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist != null) {
					final String originalPlaylistId = loadedPlaylist.id;
					// get list of resource string to build the expanded playlist
					final int filesResId = intent.getIntExtra(
							"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra(
							"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra(
							"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra(
							"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					// if new filename is empty, playlist is not saved
					final String filename = intent.getStringExtra(
							"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
					// A null filename does not block the save flag here. savePlaylist then rejects
					// it with ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(filename) &&
							intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// playlist expanded
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// create a playlist builder
							expander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.folder);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// copy other properties from the loaded playlist
								expander.description = loadedPlaylist.description;
								expander.category = loadedPlaylist.category;
								expander.author = loadedPlaylist.author;
								expander.website = loadedPlaylist.website;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// check if task was cancelled
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (expandedPlaylist != null) {
						// EXPANDED is set before any save. savePlaylist then moves the status to
						// SAVING, and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// hand the expanded playlist to the audio service
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent msg = new Intent();
							msg.setAction("com.qualato.Heavy.Metal.Radio.Radio76313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							msg.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before receivers are
							// notified.
							Radio76313_PlaylistManager.loadedPlaylist = expandedPlaylist;
							msg.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(msg);
						}

						if (saveAfterExpand) savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no playlist loaded, there is no id to report.
					broadcastError(null, null);
				}
			}
			else if ("com.qualato.Heavy.Metal.Radio.Radio76313.PlaylistManager.action.SAVE".equals(action)) {
				// For a null loaded playlist, savePlaylist turns this into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Radio76313_PlaylistManager.loadedPlaylist,
				             intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.qualato.Heavy.Metal.Radio.Radio76313.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is handled here on the main thread because a queued intent would only run after
		// the current task finishes. cancelled is never reset, so later LOAD or EXPAND requests in
		// this instance also report as cancelled.
		if (intent != null && "com.qualato.Heavy.Metal.Radio.Radio76313.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// super queues the CANCEL intent too, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
