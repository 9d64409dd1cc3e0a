/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. Progress is kept as a
 * PlaylistStatus in private SharedPreferences, so other components can read it through getStatus
 * and the is… helpers. A load reads a file with PlaylistLoader and, if it is fresh enough, hands
 * the playlist to AudioService and stores it as the static currentPlaylist. Expand and save both
 * work on currentPlaylist, so a load or setCurrentPlaylist must come first. Cancel is acted on at
 * once in onStartCommand, on the main thread, by setting a flag and cancelling the active loader
 * or expander.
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

public class Radio251998_PlaylistManager extends IntentService {
	public static String getActionPrefix() { return PREFIX; }
	private static final String PREFIX = "com.qualato.Heavy.Metal.Radio.Radio251998.PlaylistManager.";
	/**
	 * Preferences file in which setStatus stores the status under STATUS_KEY.
	 */
	private static final String PREFS_NAME = "com.qualato.Heavy.Metal.Radio.Radio251998.PlaylistManager";
	/**
	 * Extras use their own prefix, which differs from PREFIX, so senders and receivers must use
	 * these constants rather than building the names themselves.
	 */
	private static final String EXTRA_PREFIX = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.";
	public static final String ACTION_EXPAND = PREFIX + "action.EXPAND",
								ACTION_LOAD = PREFIX + "action.LOAD",
								ACTION_SAVE = PREFIX + "action.SAVE",
								ACTION_CANCEL = PREFIX + "action.CANCEL",
								BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED",
								BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
								BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED",
								BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED",
								BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
								EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
								EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
								EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
								EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
								EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
								EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
								EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
								EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public Radio251998_PlaylistManager() { super("Radio251998_PlaylistManager"); }
	/**
	 * Sets the max age to 0, so loadPlaylist accepts the file whatever its age. Without this
	 * extra, onHandleIntent falls back to 86400000 ms (24 h).
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio251998_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	private static String STATUS_KEY = "STATUS";
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Reads the persisted value rather than the instance field, so it works from any
	 * ContextWrapper. It returns UNKNOWN if nothing has been stored yet, and valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(preferences != null && preferences.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static and shared with callers; it is replaced by a successful load or expand and read by
	 * expand and save.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Once set, every later load in this instance reports CANCELLED_LOADING and every later expand
	 * reports CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status; broadcasts read it for EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager localBroadcastManager;
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	public void onDestroy() {
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // can't cancel while saving
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Returns null when the load is cancelled, fails, the file is missing or the file is stale,
	 * leaving the matching status behind. A playlist is returned only for a FRESH result. A cancel
	 * leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null; PlaylistStatus fail = PlaylistStatus.UNKNOWN;
		if(loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// On cancel the status is not changed here; onHandleIntent decides what to report.
				if(loader.isCancelled()) return playlist; // cancelled, stop processing
				if(loader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); return playlist; } // failed, stop processing
				// Example with maxAgeMillis 86400000: a file stamped 2 h before startTime gives
				// age 7200000, which is FRESH; at 30 h it is STALE and null is returned. A
				// timestamp after startTime gives a negative age, which is STALE unless there is
				// no max age.
				long age = startTime - loader.timestamp;
				if(maxAgeMillis <= 0 || // ... there is no max age, just load the xml as is
						(age >= 0 && age <= maxAgeMillis)) { // ... or file is younger than max age, just load it without expansion
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist before onHandleIntent sends the LOADED
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else {
					setStatus(PlaylistStatus.STALE);
				}
				return playlist;
			} catch (FileNotFoundException fnfe) {
				fail = PlaylistStatus.NOT_FOUND; }
			catch (IOException ioe) {
				ioe.printStackTrace();
				fail = PlaylistStatus.ERROR_LOADING; }
			setStatus(fail);
		}
		return playlist;
	}
	/**
	 * Wraps the playlist in a new loader, which replaces the loader field. A null or empty
	 * filename, or a null playlist, reports ERROR_SAVING with no file written.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before the loader is assigned, so onDestroy finds SAVING and leaves the
		// new loader alone.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
			return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace(); }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Updates the field and the preferences together; commit is synchronous, so getStatus sees the
	 * new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_KEY, status);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	private void saveStatus(final String KEY, PlaylistStatus VALUE) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(preferences == null) return;
		SharedPreferences.Editor editor = preferences.edit();
		if(editor == null) return;
		editor.putString(KEY, VALUE.name());
		editor.commit();
	}
	// This should tell the receiver what went wrong
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}
	/**
	 * Intents are handled one at a time on the worker thread and dispatched by action; CANCEL also
	 * arrives here after onStartCommand has already acted on it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent == null) return;
		final String action = intent.getAction();
		if(ACTION_LOAD.equals(action)) {
			// LOADING is recorded before the filename is checked, so isLoadingOrExpanding is true
			// for the whole load.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if(filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Any cancelled flag, a cancelled loader or a cancelled earlier expander turns the
			// result into CANCELLED_LOADING. This can overwrite a FRESH status even though
			// AudioService already received the playlist.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// A null result covers STALE, NOT_FOUND and ERROR_LOADING; receivers tell them apart
			// by EXTRA_STATUS.
			if(playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			if(playlist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before broadcasting so that a later EXPAND or SAVE finds it.
				currentPlaylist = playlist;
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		}
		else if(ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = currentPlaylist;
			Playlist expanded = null;
			int filesResourceId, titlesResourceId, descriptionsResourceId, trackTypesResourceId;
			String filename;
			boolean save;
			if(playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// All four ids are needed. A missing one defaults to 0, which getStringArray rejects
			// with Resources.NotFoundException, and that exception leaves this method with the
			// status still EXPANDING.
			filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test, but savePlaylist then reports ERROR_SAVING;
			// an empty filename disables saving.
			save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if(cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if(playlist != null) {
				Resources resources = getResources();
				if(resources != null) {
					String[] files, titles, descriptions, trackTypes;
					// The builder takes only the id and folder; the other metadata is copied
					// across by hand below.
					this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
					if(this.expander != null) {
						files = resources.getStringArray(filesResourceId);
						titles = resources.getStringArray(titlesResourceId);
						descriptions = resources.getStringArray(descriptionsResourceId);
						trackTypes = resources.getStringArray(trackTypesResourceId);
						expander.author = playlist.author;
						expander.website = playlist.website;
						expander.source = playlist.source;
						expander.imageUrl = playlist.imageUrl;
						// The four arrays are passed together as parallel lists of track data; a
						// null from build is reported as ERROR_EXPANDING.
						expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			if((expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if(expanded == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			setStatus(PlaylistStatus.EXPANDED);
			// AudioService gets the expanded playlist before the broadcast and before
			// currentPlaylist is replaced.
			AudioService.onPlaylistExpanded(expanded);
			if(expanded != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expanded;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
				localBroadcastManager.sendBroadcast(broadcastIntent);
			}
			// Saving comes after the EXPANDED broadcast, so receivers see EXPANDED first and then
			// SAVED or an error.
			if(save) {
				savePlaylist(expanded, filename);
			}
			return;
		}
		else if(ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING if its input is invalid.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			return;
		}
		else if(ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand
			return;
		}
	}
	/**
	 * Runs on the main thread before queueing, so a cancel takes effect while earlier work is
	 * still running. The intent is still passed to super, which queues it, and onHandleIntent then
	 * ignores it.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) { // CANCEL is the only thing we need to be handled immediately in this case, everything else goes into the normal queue
            	cancelled = true;
            	if(loader != null)
            		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	if(expander != null)
            		expander.cancel();
            	// Stopping leads to onDestroy, which checks the loader and expander again.
            	stopSelf();
            }
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
