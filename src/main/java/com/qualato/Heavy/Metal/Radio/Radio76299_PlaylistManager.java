/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action to
 * loadPlaylist, the inline expand branch or savePlaylist. Each step records a PlaylistStatus
 * through setStatus, which keeps it in a field and also commits it to shared preferences, so the
 * static helpers can read it from any Context. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save then read, so a load or setCurrentPlaylist call has to
 * come first. Cancel intents are acted on in onStartCommand by setting flags that the worker
 * checks after each step.
 */
package com.qualato.Heavy.Metal.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio76299_PlaylistManager extends IntentService {

	/**
	 * Preferences file that putStatus writes and getStatus reads; both sides must use this same
	 * name to share the status.
	 */
	public static final String PREFS_FILENAME = "com.qualato.Heavy.Metal.Radio.Radio76299.PlaylistManager";
	private static final String ACTION_PREFIX = "com.qualato.Heavy.Metal.Radio.Radio76299.PlaylistManager.";
	// Intent extras use a different prefix than the actions and broadcasts
	private static final String EXTRA_PREFIX = "com.qualato.Heavy.Metal.Radio.PlaylistManager.";
	/**
	 * setStatus stores the enum name under this key, and getStatus turns it back into a value with
	 * valueOf.
	 */
	public static final String KEY_STATUS = "STATUS";

	public static final String PLAYLIST_EXPAND_ACTION = ACTION_PREFIX
			+ "action.EXPAND";
	public static final String PLAYLIST_LOAD_ACTION = ACTION_PREFIX
			+ "action.LOAD";
	private static final String PLAYLIST_SAVE_ACTION = ACTION_PREFIX
			+ "action.SAVE";
	public static final String PLAYLIST_CANCEL_ACTION = ACTION_PREFIX
			+ "action.CANCEL";

	/**
	 * These outcome broadcasts go through LocalBroadcastManager, so only receivers registered with
	 * it in this process get them.
	 */
	public static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "extra.MAX_AGE_MILLISECS";

	/**
	 * This is the last status set, and broadcastError copies it into EXTRA_STATUS, so setStatus
	 * must run before any error broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced on every load and save. It is volatile because onStartCommand and onDestroy, which
	 * run on the main thread, change its state while the worker thread may be using it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Static, so it outlives each service instance and stays shared with the static getters and
	 * setters while the process lives.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only a cancel request sets this; a new service instance starts with it false.
	 */
	private volatile boolean cancelled;

	/**
	 * Assigned in onCreate; the broadcast helpers rely on that having run.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	public Radio76299_PlaylistManager() {
		super("Radio76299_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a saved file of any age; without the extra,
	 * onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(PLAYLIST_LOAD_ACTION, null, context,
				Radio76299_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on a stale file, a failure, a missing file or a cancellation, and sets the
	 * matching status in each case except cancellation, where status stays LOADING for the caller
	 * to check. Example: with maxAgeMillis 86400000 and a file saved 25 hours ago, age is
	 * 90000000, which is greater, so the result is STALE and null. A timestamp in the future gives
	 * a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// The time is captured before load, so the time spent loading does not add to the
				// age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.hasFailed() && !this.loader.isCancelled()) {
					long timestamp = this.loader.timestamp;
					long age = now - timestamp;
					// a non-positive maximum age accepts any saved playlist
					if (maxAgeMillis > 0) {
						if (age < 0 || age > maxAgeMillis) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					playlist = this.loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the playlist before onHandleIntent stores it and
					// sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else if (this.loader.hasFailed()) {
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
	 * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME,
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
	 * that carries no playlist id. Otherwise status moves from SAVING to SAVED with a
	 * PLAYLIST_SAVED broadcast, or to ERROR_SAVING on an IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);

		// Kept in loader so that onDestroy sees status SAVING and leaves this loader's state
		// alone.
		this.loader = new Playlist.PlaylistLoader(playlist);

		if (this.loader != null) {
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Writes the field first and then the preferences, so this service's own broadcasts and other
	 * readers agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(PLAYLIST_SAVED_ACTION);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(statusIntent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edt = prefs.edit();
			if (edt != null) {
				edt.putString(key, status.name());
				// commit writes synchronously, so a getStatus call right after this sees the new
				// value; that blocking is acceptable here because it runs on the worker thread.
				edt.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are added only when non-null, so receivers must allow either to be
	 * missing.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent statusIntent = new Intent();
		statusIntent.setAction(ERROR_ACTION);
		statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
		statusIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			statusIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(statusIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so an expand shows as busy to
	 * both checks.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless a save is in progress, and any
		// running builder is cancelled, so work does not continue for a destroyed service.
		if (status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null
				&& (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (PLAYLIST_LOAD_ACTION.equals(action)) {
			// LOADING is written before the filename is checked, so isLoading can briefly report
			// true even for a request that is rejected right away.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation overrides the result: even a successfully loaded playlist is dropped. A
			// builder left cancelled by an earlier expand in this instance also makes the load
			// report CANCELLED_LOADING.
			if (this.cancelled || (this.loader != null && this.loader.isCancelled())
					|| (this.expander != null && this.expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist == null) {
				// The status extra tells receivers whether the cause was STALE, NOT_FOUND or
				// ERROR_LOADING.
				Intent statusIntent = new Intent();
				statusIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
				statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
				statusIntent.putExtra(EXTRA_STATUS,
						this.status.name());
				statusIntent.putExtra(EXTRA_FILENAME, filename);
				this.broadcaster.sendBroadcast(statusIntent);
				return;
			}
			if (playlist != null) {
				Intent statusIntent = new Intent();
				statusIntent.setAction(PLAYLIST_LOADED_ACTION);
				statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
				this.currentPlaylist = playlist;
				statusIntent.putExtra(EXTRA_FILENAME, filename);
				statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				this.broadcaster.sendBroadcast(statusIntent);
			}
			return;
		} else if (PLAYLIST_EXPAND_ACTION.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;
			Playlist currentPlaylist = this.currentPlaylist;
			String currentPlaylistId = null;
			if (currentPlaylist != null) {
				currentPlaylistId = currentPlaylist.id;

				// A missing id defaults to 0, which getStringArray rejects with
				// Resources.NotFoundException, so senders need to supply all four resource ids.
				int filesResourceId = intent
						.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int typesResourceId = intent
						.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
								0);
				int titlesResourceId = intent
						.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				boolean saveAfterExpanding = false;
				String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// A save is requested only when the filename is non-empty and
				// EXTRA_SAVE_AFTER_EXPANDING is true.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				} else if (currentPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// The builder reuses the current playlist's id and folder, and the copied
						// source, website and version carry the metadata over to the expanded
						// playlist.
						this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
								currentPlaylist.folder);
						if (this.expander != null) {
							String[] files = res.getStringArray(filesResourceId);
							String[] titles = res.getStringArray(titlesResourceId);
							String[] descriptions = res
									.getStringArray(descriptionsResourceId);
							String[] types = res.getStringArray(typesResourceId);
							this.expander.folder = currentPlaylist.folder;
							this.expander.source = currentPlaylist.source;
							this.expander.website = currentPlaylist.website;
							this.expander.version = currentPlaylist.version;
							// The arrays are passed in the order files, titles, descriptions,
							// types, which differs from the order their extras are read above.
							playlist = this.expander.addTracks(files, titles,
									descriptions, types).build();
						}
					}
				}
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist. The expanded
					// playlist replaces the shared current playlist just below.
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent statusIntent = new Intent();
						statusIntent.setAction(PLAYLIST_EXPANDED_ACTION);
						statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
						this.currentPlaylist = playlist;
						statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						this.broadcaster.sendBroadcast(statusIntent);
					}
					// This save runs after the EXPANDED broadcast, so the final stored status
					// becomes SAVED or ERROR_SAVING instead of EXPANDED.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				return;
			} else {
				// With no current playlist there is nothing to expand, so the error broadcast has
				// no playlist id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		} else if (PLAYLIST_SAVE_ACTION.equals(action)) {
			// PLAYLIST_SAVE_ACTION is private, so only code inside this class can name this
			// action. savePlaylist sets SAVING again before it writes.
			setStatus(PlaylistStatus.SAVING);

			String filename = intent
					.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// cancel requests are handled here, before they reach the worker queue
			if (PLAYLIST_CANCEL_ACTION.equals(action)) {
				// The flag, the loader state and the builder cancel are all set before stopSelf.
				// The intent then still reaches the queue through super, where onHandleIntent
				// matches no branch and does nothing.
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
