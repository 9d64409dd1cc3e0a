/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, storing each
 * step's status in shared preferences and announcing outcomes through local broadcasts.
 * onHandleIntent dispatches by action: load reads a file through Playlist.PlaylistLoader into the
 * static currentPlaylist; expand builds a new playlist from currentPlaylist plus four string-array
 * resources through Playlist.PlaylistBuilder and may then save it; save writes currentPlaylist to
 * a file. Cancel is caught in onStartCommand on the main thread, which sets the volatile cancelled
 * flag and cancels the active loader or expander while the worker may still be busy. Expand and
 * save read currentPlaylist, so a successful load or setCurrentPlaylist must come first, or they
 * report an error.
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

public class Radio164677_PlaylistManager extends IntentService{
	/** Action: Load Playlist **/
	private static final String ACTION_PLAYLIST_LOAD = getActionPrefix() + "action.LOAD";

	private static final String ACTION_PLAYLIST_EXPAND = getActionPrefix() + "action.EXPAND";

	private static final String ACTION_PLAYLIST_SAVE = getActionPrefix() + "action.SAVE";

	/**
	 * Cancel is acted on in onStartCommand rather than in the worker queue, so it can reach a load
	 * or expand that is already running.
	 */
	private static final String ACTION_PLAYLIST_CANCEL = getActionPrefix() + "action.CANCEL";
	/** Broadcast: Playlist was loaded **/
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/** Broadcast: Playlist was not loaded **/
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast: Playlist was expanded **/
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** Broadcast: Playlist was saved **/
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/** Broadcast: Playlist actions - Error **/
	static final String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
	/** Parameter: data file name **/
	private static final String EXTRA_PLAYLIST_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 turns off the staleness check in loadPlaylist; if the extra is absent,
	 * onHandleIntent falls back to 86400000 ms.
	 */
	private static final String EXTRA_PLAYLIST_MAX_AGE_MILLISECS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Carries the status name on error and not-loaded broadcasts so receivers can tell why, for
	 * example NOT_FOUND versus STALE.
	 */
	private static final String EXTRA_PLAYLIST_STATUS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * These four extras each name a string-array resource that is read during expand, and the
	 * arrays are passed together to addTracks; a missing extra reads as 0.
	 */
	private static final String EXTRA_PLAYLIST_FILES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLIST_TITLES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLIST_TRACK_TYPES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Read only when the filename extra is not the empty string; savePlaylist still rejects a null
	 * filename.
	 */
	private static final String EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand and onDestroy on the main thread change the loader's state
	 * while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a single service instance; load, expand and setCurrentPlaylist write
	 * it, while expand and save read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the status; setStatus also writes it to preferences so the static is*
	 * queries can see it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Max age 0 makes loadPlaylist accept a file of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null, context, Radio164677_PlaylistManager.class);
		intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, failed or cancelled, and the status tells
	 * which; on cancel the status is left at LOADING for onHandleIntent to replace. Example:
	 * maxAgeMillis 1000 and a timestamp 5000 ms before start give ageMillis 5000 > 1000, so STALE
	 * and null. A timestamp in the future gives a negative age and is also stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so the time the load takes does not count toward the file's
				// age.
				long startMillis = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = (startMillis - loader.timestamp);
					if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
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

	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is the action prefix without its trailing dot, the same name
		// saveStatus writes to; valueOf throws if the stored text is not a PlaylistStatus
		// constant.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), 0);
		if ((sharedPrefs != null) && (sharedPrefs.contains("STATUS"))) {
			String statusString = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	public Radio164677_PlaylistManager() {
		super("Radio164677_PlaylistManager");
	}

	public static String getActionPrefix() {
		return "com.qualato.Heavy.Metal.Radio.Radio164677.PlaylistManager.";
	}

	/**
	 * Lets other components set the playlist that a later expand or save will use.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING plus an error
	 * broadcast. Otherwise the status moves SAVING then SAVED, or ERROR_SAVING on IOException.
	 * Replacing loader while the status is SAVING makes onDestroy leave it alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) ||(filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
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

	/**
	 * Updates both the field and preferences, so broadcasts built afterwards and the static
	 * queries agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so the preferences are current before the caller broadcasts or
	 * moves on.
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPrefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length()-1), 0);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Sends the status field as it is now, so callers set the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean expanding = false;

		PlaylistStatus status = readStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}
		return expanding;
	}

	/**
	 * Reads the persisted status, so it works from any component without a running instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean loaded = false;

		PlaylistStatus status = readStatus(contextWrapper);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)){
			loaded = true;
		}
		return loaded;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean loaded = false;

		PlaylistStatus status = readStatus(contextWrapper);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)){
			loaded = true;
		}
		return loaded;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast method uses this, so broadcasts are only possible after onCreate.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in use by a save is not cancelled here, so a write in progress is not marked
		// cancelled on destroy.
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_PLAYLIST_MAX_AGE_MILLISECS, 86400000L);

				// LOADING has already been written, so an empty filename moves the status straight
				// on to ERROR_LOADING.
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Load the playlist
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation wins even if a playlist was returned, and currentPlaylist is then
				// left unchanged.
				if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {	// And so, playlist has been loaded successfully.
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on a successful load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else {
					// Covers the STALE, NOT_FOUND and ERROR_LOADING outcomes; the status extra
					// tells which one.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				Playlist result = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = playlist.id;
				int filesResId = intent.getIntExtra(EXTRA_PLAYLIST_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_PLAYLIST_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_PLAYLIST_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_PLAYLIST_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				boolean saveAfterExpanding = false;
				// A null filename passes this test, because "".equals(null) is false, so the save
				// flag is read and savePlaylist later reports the error.
				if (!"".equals(filename)){
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_PLAYLIST_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The new playlist keeps the id and name of the current one and copies its
						// index, shuffle and repeat modes; its tracks come from the four resource
						// arrays.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (expander != null) {
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypeNames = resources.getStringArray(trackTypesResId);
							expander.currentIndex = playlist.getCurrentIndex();
							expander.currentIndex = playlist.getCurrentIndex();
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							result = expander.addTracks(fileNames, titles, descriptions, trackTypeNames).build();
						}
					}
				}
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Order: AudioService first, then the expanded broadcast and the
					// currentPlaylist swap, and only after that the optional save, so the status
					// moves EXPANDED and then SAVING.
					AudioService.onPlaylistExpanded(result);
					if (result != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = result;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if (saveAfterExpanding) {
						savePlaylist(result, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_PLAYLIST_SAVE.equals(action)) {
				// savePlaylist sets SAVING again or switches to ERROR_SAVING for a missing
				// playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, not when it is dequeued. cancelled
		// stays true for the rest of this instance, and stopSelf ends the instance. The cancel
		// intent still goes to super and is queued, and onHandleIntent ignores it.
		if ((intent != null) && (ACTION_PLAYLIST_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
