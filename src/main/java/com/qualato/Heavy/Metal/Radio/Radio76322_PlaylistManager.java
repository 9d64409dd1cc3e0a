/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step's PlaylistStatus is also written to
 * shared preferences, so other components can poll it through the static readers. Loading checks
 * the saved timestamp against a maximum age and, on success, makes the result the process-wide
 * current playlist. Expanding builds a new playlist from that current one plus tracks named by
 * four string-array resources, and saving writes the current playlist to a named file. A cancel
 * request is handled on the calling thread in onStartCommand, which flags the running loader or
 * builder.
 */
package com.qualato.Heavy.Metal.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.qualato.Heavy.Metal.Radio.Playlist.PlaylistBuilder;
import com.qualato.Heavy.Metal.Radio.Playlist.PlaylistLoader;
import com.qualato.Heavy.Metal.Radio.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio76322_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX = "com.qualato.Heavy.Metal.Radio.Radio76322.PlaylistManager.";
	static final String EXTRA_PREFIX = "com.qualato.Heavy.Metal.Radio.PlaylistManager.";
	static final String PREFS_NAME = "com.qualato.Heavy.Metal.Radio.Radio76322.PlaylistManager";
	static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_LOADED";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX+"broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = ACTION_PREFIX+"broadcast.ERROR";
	static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	static final String STATUS = "STATUS";
	/**
	 * Shared by every instance and by the static callers. Successful loads and expansions set it,
	 * and EXPAND and SAVE requests read it as their source.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by a cancel request and read on the worker thread, hence volatile.
	 * Nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds whichever loader ran last, either a load from loadPlaylist or a save from
	 * savePlaylist, so onDestroy and cancel requests act on that one.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * In-memory copy of the status. setStatus also persists it, and broadcastNotLoaded and
	 * broadcastError send its name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio76322_PlaylistManager() {
		super("Radio76322_PlaylistManager");
	}
	
	static public String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Builds an explicit LOAD request. A max age of 0 accepts a saved playlist of any age, whereas
	 * an intent without that extra falls back to one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context,String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio76322_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

	/**
	 * Keeps the field and the persisted preference in step. The commit is synchronous, so the
	 * worker thread waits for the write.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS,status);
	}


	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, since every broadcast helper uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// a running save is left to finish
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
			loader.state = LoadState.CANCELLED;
		}
		// A builder that is still running or pending is cancelled whatever the current status is.
		if(expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may still be busy with an
		// earlier request. The cancel intent itself is still queued by the super call, but
		// onHandleIntent ignores it because it matches no action there.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loader != null) {
				loader.state = LoadState.CANCELLED;
			}
			if(expander != null) {
				expander.cancel();
			}
			// Asks the service to stop, which leads to onDestroy and its cleanup.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, a saved playlist older than one day counts as stale. For
				// example, a file saved 25 hours ago gives an age of 90,000,000 ms, which is above
				// 86,400,000, so loadPlaylist sets STALE and returns null.
				long availableAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A missing or empty name is reported as ERROR_LOADING without creating a loader.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				} else {
					playlist = loadPlaylist(filename,availableAge);
					// Cancellation is checked after loading. A playlist that did load is therefore
					// still discarded and reported as CANCELLED_LOADING once any cancel flag is
					// set.
					if(cancelled || (loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if(playlist != null) {
						broadcastLoaded(playlist, filename);
					} else {
						// The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING, also when
						// the loader reported failure without an exception.
						broadcastNotLoaded(filename);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				// Expansion always starts from the current playlist. When that is null, the result
				// is ERROR_EXPANDING with neither filename nor id in the broadcast.
				final Playlist original = currentPlaylist;
				if(original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String currentPlaylistId = original.id;
					// The four ids name string arrays of files, titles, descriptions and track
					// types, which are passed together to addTracks.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving after expansion needs the extra set to true and a filename that is
					// not empty. A null filename still passes here, and savePlaylist later reports
					// it as ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before the builder was created returns early and
					// reports the current playlist id.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else if(original != null) {
						final Resources resources = getResources();
						if(resources != null) {
							expander = new PlaylistBuilder(original.id,original.folder);
							if(expander != null) {
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] types = resources.getStringArray(typesResourceId);
								expander.description = original.description;
								expander.category = original.category;
								expander.author = original.author;
								expander.imageUrl = original.imageUrl;
								// The result is built from the original's id, folder, description,
								// category, author and image URL, plus the tracks read from the
								// resources.
								playlist = expander.addTracks(files,titles,descriptions,types).build();
							}
						}
					}
					// A cancelled builder takes precedence over any built result. Otherwise a
					// non-null playlist means success.
					if(expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told first. broadcastExpanded then makes the
						// expanded playlist current, so a later SAVE writes the expanded version.
						AudioService.onPlaylistExpanded(playlist);
						broadcastExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}
			} else if(ACTION_SAVE.equals(action)) {
				// SAVE writes whatever currentPlaylist holds at the moment the request is handled.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}
	
	/**
	 * Listeners can tell these outcomes apart only by EXTRA_STATUS, the status name set during
	 * loadPlaylist.
	 */
	private void broadcastNotLoaded(String filename) {
		Intent notLoadedMessage = new Intent();
		notLoadedMessage.setAction(ACTION_PLAYLIST_NOT_LOADED);
		notLoadedMessage.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedMessage.putExtra(EXTRA_STATUS,status.name());
		notLoadedMessage.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(notLoadedMessage);
	}

	private void broadcastLoaded(Playlist playlist,String filename) {
		if(playlist != null) {
			Intent loadedMessage = new Intent();
			loadedMessage.setAction(ACTION_PLAYLIST_LOADED);
			loadedMessage.addCategory(Intent.CATEGORY_DEFAULT);
			// Publishing a loaded playlist also makes it current, which EXPAND and SAVE requests
			// depend on.
			currentPlaylist = playlist;
			loadedMessage.putExtra(EXTRA_FILENAME,filename);
			loadedMessage.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loadedMessage);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent expandedMessage = new Intent();
			expandedMessage.setAction(ACTION_PLAYLIST_EXPANDED);
			expandedMessage.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			expandedMessage.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(expandedMessage);
		}
	}

	/**
	 * Shared by the failure and cancellation paths. The filename and id extras are added only when
	 * non-null, so receivers must allow for either one to be absent.
	 */
	private void broadcastError(String filename,String playlistId) {
		Intent errorMessage = new Intent();
		errorMessage.setAction(ACTION_ERROR);
		errorMessage.addCategory(Intent.CATEGORY_DEFAULT);
		errorMessage.putExtra(EXTRA_STATUS,status.name());
		if(filename != null)
		errorMessage.putExtra(EXTRA_FILENAME,filename);
		if(playlistId != null)
			errorMessage.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorMessage);
	}
	
	/**
	 * Reads the persisted status, so it works from any component without a service instance. An
	 * expansion also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING is also reported as saving here.
	 */
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns the playlist only when the file loads, is not cancelled and falls within the age
	 * limit. Otherwise it returns null: failures are recorded as NOT_FOUND, ERROR_LOADING or
	 * STALE, and a cancelled load leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename,long availableAge) {
		Playlist playlist=null;
		loader = new PlaylistLoader();
		if(loader != null) {
			// FileNotFoundException is caught before its superclass IOException, so a missing file
			// is reported as NOT_FOUND rather than ERROR_LOADING.
			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed()) {
					// A timestamp later than now gives a negative age, which is rejected unless
					// the limit is non-positive. For example, a limit of 3,600,000 with a
					// timestamp 2,000 ms in the future gives an age of -2,000 and status STALE.
					long age = now - loader.timestamp;
					// a non-positive maximum age accepts a saved playlist of any age
					if((availableAge <= 0L || (age >= 0L && age <=availableAge))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Wraps the playlist in a fresh loader and writes it to the named file, then broadcasts SAVED
	 * or an error. The new loader replaces the one in the loader field, so onDestroy and cancel
	 * requests see the saving loader.
	 */
	private void savePlaylist(Playlist playlist,String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		} else {
			// Set again because the EXPAND path reaches here with status EXPANDED.
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if(loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename,null);
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent savedMessage = new Intent();
		savedMessage.setAction(ACTION_PLAYLIST_SAVED);
		savedMessage.addCategory(Intent.CATEGORY_DEFAULT);
		savedMessage.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(savedMessage);
	}

	/**
	 * Falls back to UNKNOWN when nothing was ever stored. Otherwise the stored value is the enum
	 * name written by putStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS)) {
			final String storedStatus = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(storedStatus);
		}
		return status;
	}
	
	private void putStatus(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
}
