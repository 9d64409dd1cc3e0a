/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action and reporting each outcome as a local broadcast. Each
 * step records a PlaylistStatus through setStatus, which updates the volatile status field and
 * also writes it to SharedPreferences, so the static readStatus, isLoading, isExpanding and
 * isSavingOrExpanding helpers can check progress from any context. A loaded or expanded playlist
 * is stored in the static currentPlaylist before its broadcast goes out, and later expand and save
 * requests read from that shared field. Cancel requests are caught in onStartCommand on the main
 * thread, where they flag the current loader or builder and stop the service.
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

public class Radio76312_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances and by callers through getCurrentPlaylist and setCurrentPlaylist;
	 * the load and expand broadcasts replace it, and ACTION_EXPAND and ACTION_SAVE read it.
	 */
	private static Playlist currentPlaylist;	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread; status also supplies EXTRA_STATUS for the
	 * not-loaded and error broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by ACTION_CANCEL and never reset here, so later load requests, and expand requests
	 * that find a current playlist, on the same instance are reported as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;	
	
	private static final String ACTION_PREFIX = "com.qualato.Heavy.Metal.Radio.Radio76312.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";	
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";	
	
	static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";	
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	static final String EXTRA_PREFIX = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.";
	
	/**
	 * When absent, the default of one day applies; a value of zero or less turns off the age check
	 * in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";	
	/**
	 * Ids of the string-array resources read by ACTION_EXPAND; each is 0 when its extra is
	 * missing.
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// one day
	private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 86400000L;	
	
	//the status is persisted so other components can query it through readStatus
	private static final String PREFERENCE_FILENAME = "com.qualato.Heavy.Metal.Radio.Radio76312.PlaylistManager";	
	private static final String STATUS_KEY = "STATUS";
	
	public Radio76312_PlaylistManager() {
		super(Radio76312_PlaylistManager.class.getSimpleName());
	}	
	
	/**
	 * Sets a max age of 0, which loadPlaylist treats as no limit, so a file of any age that reads
	 * successfully becomes FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio76312_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}	
	
	/**
	 * Returns the playlist, or null when the read fails, is cancelled, is stale or finds no file;
	 * every null path except a cancel without failure leaves a status giving the cause. Keeping
	 * the loader in the field lets a cancel on the main thread reach this read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before the read, so time spent loading does not count toward the
				// age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);				
				// A failed read sets ERROR_LOADING. After a cancel the status is left unchanged here;
				// onHandleIntent checks the same loader flag and reports CANCELLED_LOADING.
				if (loader.hasFailed() || loader.isCancelled()) {					
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
				// exceeds the limit and the result is STALE; a timestamp later than now gives a
				// negative age, also STALE.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0l && (age < 0l || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE); 
					return playlist;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);	
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		return playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs when the intent arrives, before it joins the worker queue, so a cancel takes effect
		// while an earlier request is still being handled; the cancel intent still goes to super
		// and reaches onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (builder != null) {
				builder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}	
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish: the loader is marked cancelled only when status is
		// not SAVING, while a pending or running builder is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so isLoading reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);					
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over the load result: a playlist that did load is neither
					// broadcast nor stored in currentPlaylist. A builder left from an earlier
					// expand is checked too.
					if (cancelled || loader != null && loader.isCancelled() || builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
						// ERROR_LOADING, so receivers can tell the cause.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);						
					} else {
						broadcastPlaylist(filename, playlist);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared currentPlaylist; if nothing has set it, the
				// request ends with ERROR_EXPANDING and an error broadcast carrying neither
				// filename nor id.
				Playlist originalPlaylist = currentPlaylist;
				PlaylistStatus error = PlaylistStatus.ERROR_EXPANDING;
				Playlist expandedPlaylist = null;
				if (originalPlaylist != null) {					
					String originalPlaylistId = originalPlaylist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTyesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					
					// Despite its name, this flag decides whether the expanded playlist is saved,
					// taken from EXTRA_SAVE_AFTER_EXPANDING.
					boolean loadPlaylist = false;
					
					String filename = intent.getStringExtra(EXTRA_FILENAME);					
					// A missing filename arrives as null and also passes this test; savePlaylist
					// then ends with ERROR_SAVING.
					if (!"".equals(filename)) {						
						loadPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					
					if (cancelled) {						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else if (originalPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes the original id and name, and folder, description
							// and author are copied, so only the tracks come from the four
							// resource arrays.
							builder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.name);						
							if (builder != null) {								
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTyesResId);
								builder.folder = originalPlaylist.folder;
								builder.name = originalPlaylist.name;
								builder.description = originalPlaylist.description;
								builder.author = originalPlaylist.author;
								expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();						
							}
						}
					}					
					// A cancel during addTracks or build is checked before the result, so it is
					// reported even when expandedPlaylist is not null.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);						
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);						
						// AudioService gets the expanded playlist. The broadcast that follows
						// replaces currentPlaylist with the expanded one.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastExpandedPlaylist(expandedPlaylist);	
						// The save follows the expanded broadcast, so status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (loadPlaylist) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(error);
						broadcastError(null, originalPlaylistId);
					}
				} else {
					setStatus(error);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Writes playlist through a PlaylistLoader that wraps it, replacing the loader field; because
	 * status is SAVING during the write, onDestroy leaves that loader alone.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// Set again here because the expand path calls this directly, without the SAVING set by
		// ACTION_SAVE.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}		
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
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		Radio76312_PlaylistManager.currentPlaylist = playlist;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);		
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf needs a PlaylistStatus constant name, and
	 * putStatus writes only names.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences savedStatus = context.getSharedPreferences(PREFERENCE_FILENAME, 0);
		if (savedStatus != null) {
			if (savedStatus.contains(STATUS_KEY)) {
				status = PlaylistStatus.valueOf(savedStatus.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	private void putStatus(String key, PlaylistStatus status) {
		// Mode 0 is MODE_PRIVATE; commit writes synchronously, so the status is stored before the
		// broadcast that follows it.
		SharedPreferences savedStatus = getSharedPreferences(PREFERENCE_FILENAME, 0);
		if (savedStatus != null) {
			SharedPreferences.Editor editor = savedStatus.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();  
			}
		}
	}
	
	private void broadcastPlaylist(String filename, Playlist playlist) {		
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);			
			// currentPlaylist is replaced before sending so receivers calling getCurrentPlaylist
			// get this playlist; the intent carries only filename and id.
			setCurrentPlaylist(playlist);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}
	
	/**
	 * EXPANDING also counts as loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Radio76312_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastExpandedPlaylist(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// As in broadcastPlaylist, receivers find the expanded playlist in currentPlaylist;
			// the intent carries only its id.
			setCurrentPlaylist(expandedPlaylist);
			
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}	
	
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is read here, so callers set the failing status first; filename and id
		// are added only when non-null.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());		
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
