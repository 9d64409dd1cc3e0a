/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. A load reads a file through
 * Playlist.PlaylistLoader, rejects it as STALE when it is older than the requested age, and on
 * success publishes it in the static currentPlaylist. An expand needs that playlist already
 * present and rebuilds it with Playlist.PlaylistBuilder from four string-array resources,
 * optionally saving the result. Every state change goes through setStatus, which keeps the
 * in-memory status and a SharedPreferences copy in step so the static query methods can report
 * progress from outside the service. Cancel requests are acted on in onStartCommand so they can
 * reach work already running.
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

/**
 * onHandleIntent runs on the worker thread, one intent at a time, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields are what those threads share.
 */
public class Radio164676_PlaylistManager extends IntentService {

	// PLAYLIST
	
	// The playlist that is currently loaded and/or expanded
	private static Playlist currentPlaylist = null;
	
	// Used to load and save the playlist
	private volatile Playlist.PlaylistLoader store;
	
	// Used to build the amended playlist
	private volatile Playlist.PlaylistBuilder builder;
	
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
	 * its name into EXTRA_STATUS, and onDestroy reads it to avoid cancelling a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Broadcast manager
	private LocalBroadcastManager broadcaster;
	
	// A flag indicating that loading or expanding the playlist was cancelled
	private volatile boolean cancelled; 
	
	// ACTIONS (inbound intent)
	
	// Load a playlist
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	// Expand the current playlist
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	
	// Cancel requested
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	// Save current playlist
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	// BROADCASTS (outbound intent)
	
	// Playlist loaded 
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_FILENAME with EXTRA_STATUS, whereas a missing filename or a cancelled load is
	 * reported through BROADCAST_ERROR instead.
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED= getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	// Playlist expanded
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	// Playlist saved
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	// Error loading, expanding or saving
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	// EXTRAS (inbound and outbound)
	
	// Name of the file to load or save
	public static final String EXTRA_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
	
	// Maximum file age in milliseconds
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Identifiers for the resources holding the array of filenames and track titles/descriptions
	public static final String EXTRA_FILES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Each resource-id extra defaults to 0 when absent and is passed as is to
	 * Resources.getStringArray during expansion.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	// Identifier for the resource holding the array of track types
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	// Inbound flag to indicate that the playlist should be saved after expansion
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Status values
	public static final String EXTRA_STATUS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";
	
	// Playlist ID
	public static final String EXTRA_PLAYLIST_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";
	
	// Name of the shared preferences holding the status
	private static final String PREFS_NAME = "com.qualato.Heavy.Metal.Radio.Radio164676.PlaylistManager";
	
	/**
	 * A static method, so the constant initializers above can call it; every action and broadcast
	 * string is this prefix plus a suffix such as action.LOAD.
	 */
	public static String getActionPrefix() {
		return "com.qualato.Heavy.Metal.Radio.Radio164676.PlaylistManager.";
	}

	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Radio164676_PlaylistManager() {
		super("Radio164676_PlaylistManager");		
	}
	
	/**
	 * Sets max age 0, which loadPlaylist treats as no limit because its staleness test needs
	 * maxAgeMillisec > 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio164676_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return intent;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Reads the stored copy, so it works from any component with a context whether or not the
	 * service is running; returns UNKNOWN if the key was never written, and valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		if (sharedPrefs != null) {
			
			// Get status 
			if (sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		
		boolean isExpanding = false;
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		isExpanding = (status == PlaylistStatus.EXPANDING);
		
		return isExpanding;
	}
	
	/**
	 * Like the other two checks this reflects the last status written; onDestroy writes none, so
	 * the stored value stays whatever setStatus last set.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		
		boolean isLoadingOrExpanding = false;
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		isLoadingOrExpanding = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
		
		return isLoadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		
		boolean isSavingOrExpanding = false;
		
		PlaylistStatus status = readStatus(contextWrapper);
		
		isSavingOrExpanding = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
		
		return isSavingOrExpanding;
	}
	
	@Override
	public void onCreate() {
		 super.onCreate();

		 // Every broadcast method relies on this being set before onHandleIntent runs.
		 broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// Did the service get killed whilst working ?
			
		// Current playlist load cancellation ?
		if (status != PlaylistStatus.SAVING) {
			if (store != null && (store.isRunning() || store.isPending())) {
				store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}			
		}
		// Current playlist expansion cancellation ?
		if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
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
				// Defaults to 86400000 ms (24 hours) when the extra is absent; createLoadIntent
				// always sets 0 instead.
				final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename)) {
					// Cannot load playlist without the filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisec);
				// Checked after loadPlaylist returns, so a cancel that arrived mid-load wins even
				// if a playlist was read, and currentPlaylist is not replaced; builder may be one
				// left by an earlier expand in this instance.
				if (cancelled
						|| (store != null && store.isCancelled()) 
						|| (builder != null && builder.isCancelled())) {
					// Loading and/or expanding aborted
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} 
								
				// Listeners read the reason from EXTRA_STATUS: STALE, NOT_FOUND or ERROR_LOADING
				// as set by loadPlaylist.
				if (newPlaylist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Still holds what loadPlaylist set, since nothing has called setStatus since.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								
					broadcaster.sendBroadcast(broadcastIntent);
					
					return;						
				}

				if (newPlaylist != null) {
					// Playlist loaded OK	
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Published before the broadcast, so receivers calling getCurrentPlaylist see
					// the new playlist.
					currentPlaylist = newPlaylist;
							
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							
					broadcaster.sendBroadcast(broadcastIntent);						
				} 
						
				return;
			} 
			
			if (ACTION_EXPAND.equals(action)) {	
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Local copy of the static field, so the whole expansion works from one snapshot
				// even if setCurrentPlaylist is called meanwhile.
				final Playlist currentPlaylist = Radio164676_PlaylistManager.currentPlaylist;
				
				// We have to have a base playlist to start from
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String currentPlaylistID = currentPlaylist.id;

				final int playlistResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

				final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					
				final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: an empty filename disables saving whatever the flag says; a null
				// filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				// Hasn't been cancelled since starting the service ?
				Playlist newPlaylist = null;
				// cancelled is only ever set to true, so once a cancel arrives, later requests
				// handled by the same instance also stop here.
				if (cancelled) {
			        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        broadcastError(null, currentPlaylistID);
			        return;
				} else {
					
					// Build playlist from data in resource file			
					Resources resources = getResources();
					if (resources != null) {
						// Load resources, build expanded playlist
						this.builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.folder);
						if (builder != null) {
							
							String[] files = resources.getStringArray(playlistResId);
							String[] trackTitles = resources.getStringArray(titleResId);
							String[] trackDescriptions = resources.getStringArray(descriptionResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							builder.source = currentPlaylist.source;
							builder.type = currentPlaylist.type;
							builder.description = currentPlaylist.description;
							builder.category = currentPlaylist.category;
							newPlaylist = builder.addTracks(files, trackTitles, trackDescriptions, trackTypes).build();			
						}
					}
				}

				// Catches a cancel that landed during addTracks or build; the result is discarded
				// even if build returned a playlist.
				if (builder != null) {
					if (builder.isCancelled()) {
				        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				        broadcastError(null, currentPlaylistID);
						return;
					}
				}

				// Playlist expanded OK
				if (newPlaylist != null) {
					
					setStatus(PlaylistStatus.EXPANDED);
					
					// Receives newPlaylist; the static field is only replaced below.
					AudioService.onPlaylistExpanded(newPlaylist);
					
					if (newPlaylist != null) {
						// Playlist expanded OK	
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						Radio164676_PlaylistManager.currentPlaylist = newPlaylist;
								
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								
						broadcaster.sendBroadcast(broadcastIntent);						
					} 
					
					// Runs after the expanded broadcast, so listeners see
					// BROADCAST_PLAYLIST_EXPANDED first, then BROADCAST_PLAYLIST_SAVED or
					// BROADCAST_ERROR with ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(newPlaylist, filename);
					} 
				} else 
				{
					// Reached when getResources returned null or build produced no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistID);
				}
				
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static field holds now; if it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs before the intent is queued, which lets a cancel stop a load or
			// expand already running; the intent still goes to super and later reaches
			// onHandleIntent, which ignores it.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;

		        if (store != null) {
		        	store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		        }
		        
		        if (builder != null) {
		        	builder.cancel();
		        }
		        
		        // Stops the service without waiting for queued intents to be handled.
		        stopSelf();

			}
		}
	    return super.onStartCommand(intent, flags, startId);
	  }
	/**
	 * Sets the field first, then the stored copy; broadcastError reads the field, so callers call
	 * this before it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		
		status = newStatus;
		
		// Store status
		writeStatus("STATUS", newStatus);
	}
	
	private void writeStatus(String key, PlaylistStatus newStatus) {
		
		SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, 0);
		if (sharedPrefs != null) {
			
			SharedPreferences.Editor editor = sharedPrefs.edit(); 
			if (editor != null) {
				// Write status of ongoing or current operation
				editor.putString(key, newStatus.name());		
						
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				editor.commit();	
			}		
		}
	}
	
	private void broadcastPlaylistSaved(String filename) {
				
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Specify which file we saved to
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Filename and playlist id are added only when non-null, e.g. an expand error carries the
	 * playlist id but no filename.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
									
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file is
	 * fresh; other outcomes return null with the reason in status, except a cancel, which leaves
	 * LOADING for the caller to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisec) {
		
		Playlist playlist = null;
		store = new Playlist.PlaylistLoader();
		
		if (store != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward its
				// age.
				long currentTimeMillisec = System.currentTimeMillis();
				store.load(this, filename);
				
				if (store.isCancelled() || store.hasFailed()) {
					// Loading aborted
					if (store.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long fileAgeMillisec = currentTimeMillisec - store.timestamp;
					// Example: with max age 86400000 and a timestamp 90000000 ms ago the age
					// exceeds the limit, giving STALE; a future timestamp gives a negative age,
					// also STALE; max age 0 skips the test.
					if (maxAgeMillisec > 0 && (fileAgeMillisec < 0 || fileAgeMillisec > maxAgeMillisec)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = store.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService receives the playlist before onHandleIntent publishes it in
						// currentPlaylist.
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
	
	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast with the filename; only a completed save sends BROADCAST_PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		boolean savedOK = false;
		
		// Store to file

		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The PlaylistLoader object's job is to load and save playlists
			store = new Playlist.PlaylistLoader(playlist);
			
			if (store != null) {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					savedOK = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (!savedOK) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

}
