/*
 * Loads, expands and saves playlists as an IntentService, which handles one queued command at a
 * time on a worker thread. Each status change is committed to private SharedPreferences, so the
 * static query methods can read it through any ContextWrapper. Loading reads a file with
 * PlaylistLoader and checks its timestamp against a maximum age. Expanding rebuilds the static
 * currentPlaylist from four string-array resources and may then save it. Results go out as local
 * broadcasts carrying the filename, playlist id or status name. A cancel intent is acted on in
 * onStartCommand, which sets a flag, cancels any active loader or builder and stops the service.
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

public class Radio76331_PlaylistManager extends IntentService {
	/**
	 * Actions and broadcasts live under this prefix, while extras use the public
	 * PLAYLIST_MANAGER_PREFIX, so the two sets of names sit in different namespaces.
	 */
	private static final String PLAYLIST_MANAGER_PACKAGE_PREFIX = "com.qualato.Heavy.Metal.Radio.Radio76331.PlaylistManager.";
	public static final String PLAYLIST_MANAGER_PREFIX = "com.qualato.Heavy.Metal.Radio.PlaylistManager.";	
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = PLAYLIST_MANAGER_PACKAGE_PREFIX + "action.";
	private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = PLAYLIST_MANAGER_PACKAGE_PREFIX + "broadcast.";		
	public static final String PLAYLIST_MANAGER_EXTRA_PREFIX = PLAYLIST_MANAGER_PREFIX + "extra.";
	/**
	 * getStatus and writePreference must use the same preferences file name, because the status is
	 * shared only through this file.
	 */
	private static final String PREFS_NAME = "com.qualato.Heavy.Metal.Radio.Radio76331.PlaylistManager";
	
	// Static commands that can be sent to the playlist manager:
	
	public static final String ACTION_LOAD = PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE";
	public static final String ACTION_CANCEL = PLAYLIST_MANAGER_ACTION_PREFIX + "CANCEL";		
	
	// Static broadcasts that come back from the playlist manager:
	
	public static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";		
	public static final String BROADCAST_ERROR = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";	
	
	// Dynamic extras sent with the commands or processed in the broadcasts:
	
	public static final String EXTRA_FILENAME = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = PLAYLIST_MANAGER_EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = PLAYLIST_MANAGER_EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = PLAYLIST_MANAGER_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = PLAYLIST_MANAGER_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String KEY_STATUS = "STATUS";
	
	/**
	 * broadcastError and the not-loaded broadcast read this field, so they report whatever status
	 * was set just before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader fileLoader; // Loads and saves playlist files
	private volatile Playlist.PlaylistBuilder expander; // Expands a loaded playlist with the track info from resources
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile; nothing resets it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives service instances and other classes read it through
	 * getCurrentPlaylist; a successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Radio76331_PlaylistManager() {
		super("Radio76331_PlaylistManager");
	}	
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a file of any age loads; the
	 * one-day default in onHandleIntent applies only when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String pFileName) {
		// Builds an intent that asks this service to load a playlist:
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio76331_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, pFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the load succeeded and the file is young enough; otherwise it
	 * returns null and leaves the reason in status as CANCELLED_LOADING, ERROR_LOADING, STALE or
	 * NOT_FOUND.
	 */
	private Playlist loadPlaylist(String pFileName, long pMaxAgeMillisecs) {
		// Called by this service to load the playlist file:
		Playlist playlist = null;
		if (null != (fileLoader = new Playlist.PlaylistLoader())) {
			try {
				// The time is taken before loading, so a slow load does not add to the file's
				// measured age.
				long currentTimeMillis = System.currentTimeMillis();
				fileLoader.load(this, pFileName);
				// If loading was cancelled or failed, then break out:
				if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
					setStatus(fileLoader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					return playlist; // Playlist will be null at this point.
				} else {
					// Example: with a timestamp 10,000 ms before the start and a max of
					// 86,400,000, the age is 10,000 and the playlist counts as FRESH; a future
					// timestamp gives a negative age, which counts as STALE unless the max age is
					// 0 or less.
					long fileTimestampAgeMillisecs = currentTimeMillis - fileLoader.timestamp;
					// && binds tighter than ||, so this reads as maxAge <= 0 || (age >= 0 && age
					// <= maxAge).
					if (pMaxAgeMillisecs <= 0 || fileTimestampAgeMillisecs >= 0 && fileTimestampAgeMillisecs <= pMaxAgeMillisecs) {
						playlist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService receives the playlist here, before onHandleIntent stores it
						// in currentPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// The file is older than the allowed maximum age:
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first or a missing file would be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;		
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(KEY_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus; 
	}	
	
	public static String getPackagePrefix() {
		return PLAYLIST_MANAGER_PACKAGE_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist pPlaylist) {
		currentPlaylist = pPlaylist;
	}
		
	/**
	 * A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast;
	 * otherwise the status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING if an
	 * IOException occurs.
	 */
	private void savePlaylist(Playlist pPlaylist, String pFileName) {
		if (pPlaylist == null || pFileName == null || "".equals(pFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(pFileName, null);
		} else {
			setStatus(PlaylistStatus.SAVING);			
			if (null != (fileLoader = new Playlist.PlaylistLoader(pPlaylist))) {
				try {
					fileLoader.save(this, pFileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(pFileName);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(pFileName, null);						
				}
			}
		} 
	}

	/**
	 * commit() writes synchronously, so a getStatus call elsewhere sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(PlaylistStatus pStatus) {
		status = pStatus;
		writePreference(KEY_STATUS, pStatus);	
	}
	
	/**
	 * Goes through LocalBroadcastManager, so only receivers registered with it in this process get
	 * the broadcast.
	 */
	private void broadcastPlaylistSaved(String pFileName) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, pFileName);
		broadcastManager.sendBroadcast(savedIntent);		
	}
	private void writePreference(String pName, PlaylistStatus pValue) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pName, pValue.name());
				editor.commit();
			}
		}
	}
	
	
	/**
	 * The status extra is read from the field at call time, so callers call setStatus first.
	 */
	private void broadcastError(String pFileName, String pPlaylistId) {
		// Centralized place to broadcast playlist saving, loading and/or expanding errors. 
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra(EXTRA_STATUS, status.name());
		if(pFileName != null) {
			error.putExtra(EXTRA_FILENAME, pFileName);	
		}
		if(pPlaylistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, pPlaylistId);	
		}
		broadcastManager.sendBroadcast(error);		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, not whether the service is running, so it reports the last
	 * recorded state even after the service is destroyed.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = getStatus(ctx);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus playlistStatus = getStatus(ctx);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}	
		
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// The loader is left alone while saving; otherwise a pending or running loader is
		// cancelled by setting its state field directly.
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
				fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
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
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default of 86,400,000 ms, used only when the intent has no max-age extra.
				long maxAgeMillisecs = 1000 * 60 * 60 * 24; // one day's worth.
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load returns; any of the three signals
					// turns the result into CANCELLED_LOADING, even if a playlist was read.
					if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					} else if (playlist != null) {
						if (playlist != null) {
							// Notify exteral parties:
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so receivers that call
							// getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					} else {
						// We failed to load the playlist file:
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist left behind, such as STALE or NOT_FOUND.
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);						
					}
				} else {
					// A missing or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);	
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					final String originalPlaylistId = originalPlaylist.id;
					Playlist playlist = null;
					// Callers must supply all four ids; with the default 0, getStringArray throws
					// Resources.NotFoundException.
					final int resFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);	
					// Saving needs the extra set to true and a filename other than ""; a null
					// filename gets past this check and savePlaylist later rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 				
					// The flag is checked before any resources are read, and the return skips all
					// later steps.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else {
						final Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);
							if (expander != null) {
								final String[] files = r.getStringArray(resFilesId);
								final String[] titles = r.getStringArray(resTitlesId);					
								final String[] descriptions = r.getStringArray(resDescriptionsId);
								final String[] trackTypes = r.getStringArray(resTrackTypesId);
								// The builder takes the original id and name in its constructor,
								// then copies source, name, imageUrl and type before adding tracks
								// from the four arrays.
								Playlist.PlaylistBuilder builder = expander;
								builder.source = originalPlaylist.source;
								builder.name = originalPlaylist.name;
								builder.imageUrl = originalPlaylist.imageUrl;
								builder.type = originalPlaylist.type;
								playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();		
							}
						}
					}
					// A cancelled builder wins over a playlist that was built anyway.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is
						// replaced by it.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// Notify exteral parties:
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}				
						// Runs after the expanded broadcast; savePlaylist sends its own saved or
						// error broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);			
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);						
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist replaces
				// SAVING with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist pPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pPlaylist, filename);				
			} else if (ACTION_CANCEL.equals(action)) {
				// This is handled directly in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				// No need to broadcast this.
				if (fileLoader != null) {
					fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
