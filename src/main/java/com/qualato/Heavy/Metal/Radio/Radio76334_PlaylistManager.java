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
 * Runs LOAD, EXPAND and SAVE intents one at a time on a worker thread, and mirrors its status into
 * shared preferences so other components can read it through the static helpers.
 */
public class Radio76334_PlaylistManager extends IntentService {
    
    /** The prefix to Playlist Manager intent actions and broadcasts. */
    private static final String PLAYLIST_MGR = "com.qualato.Heavy.Metal.Radio.Radio76334.PlaylistManager.";

    /** Intent action to cancel any operation currently underway. */
     private static final String ACTION_CANCEL = PLAYLIST_MGR + "action.CANCEL";
    /** Intent action to expand the current playlist. */
     private static final String ACTION_EXPAND = PLAYLIST_MGR + "action.EXPAND";
    /** Intent action to load the playlist from a file. */
     private static final String ACTION_LOAD = PLAYLIST_MGR + "action.LOAD";
    /** Intent action to save the current playlist. */
     private static final String ACTION_SAVE = PLAYLIST_MGR + "action.SAVE";

    /** Prefix for broadcast actions. */
    private static final String PLAYLIST_MGR_BROADCAST = PLAYLIST_MGR + "broadcast.";

    /** 
     *  Broadcast intent action indicating an error. Extras:
     *  {@link #PLAYLIST_MGR_FILENAME}
     * 	{@link #PLAYLIST_MGR_STATUS}
     * 	{@link #PLAYLIST_MGR_PLAYLIST_ID}
     */
    private static final String PLAYLIST_ERROR = PLAYLIST_MGR_BROADCAST + "ERROR";
    
    /** 
     *  Broadcast intent action indicating the playlist has been loaded. Extras:
     * 	{@link #PLAYLIST_MGR_FILENAME}
     * 	{@link #PLAYLIST_MGR_PLAYLIST_ID}
     */
    private static final String PLAYLIST_LOADED = PLAYLIST_MGR_BROADCAST + "PLAYLIST_LOADED";
    
    /** 
     *  Broadcast intent action indicating the playlist has not been loaded. Extras:
     * 	{@link #PLAYLIST_MGR_FILENAME}
     * 	{@link #PLAYLIST_MGR_STATUS}
     */
    private static final String PLAYLIST_NOT_LOADED = PLAYLIST_MGR_BROADCAST + "PLAYLIST_NOT_LOADED";
    
    /** 
     * Broadcast intent action indicating the playlist has been expanded. Extras:
     * 	{@link #PLAYLIST_MGR_PLAYLIST_ID}
     */
    private static final String PLAYLIST_EXPANDED = PLAYLIST_MGR_BROADCAST + "PLAYLIST_EXPANDED";
    
    /** 
     *  Broadcast intent action indicating the currently loaded playlist has been saved
     * 	{@link #PLAYLIST_MGR_FILENAME}
     */
    private static final String PLAYLIST_SAVED = PLAYLIST_MGR_BROADCAST + "PLAYLIST_SAVED";
    
    /** Prefix for intent extra names. */
    private static final String PLAYLIST_MGR_EXTRA = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.";
    
    /** Name of the playlist file to load or save */
    private static final String PLAYLIST_MGR_FILENAME = PLAYLIST_MGR_EXTRA + "FILENAME";
    
    /** How old a cached playlist can be before it needs to be refreshed */
    private static final String PLAYLIST_MGR_MAX_AGE_MS = PLAYLIST_MGR_EXTRA + "MAX_AGE_MILLISECS";
    
    /** Resource ID of the string array of media files */
    private static final String PLAYLIST_MGR_FILES_RES_ID = PLAYLIST_MGR_EXTRA + "FILES_RES_ID";
    
    /** Resource ID of the string array of media file titles */
    private static final String PLAYLIST_MGR_TITLES_RES_ID = PLAYLIST_MGR_EXTRA + "TITLES_RES_ID";

    /** Resource ID of the string array of media file descriptions */
    private static final String PLAYLIST_MGR_DESCRIPTIONS_RES_ID = PLAYLIST_MGR_EXTRA + "DESCRIPTIONS_RES_ID";

    /** Resource ID of the string array of track types */
    private static final String PLAYLIST_MGR_TRACK_TYPES_RES_ID = PLAYLIST_MGR_EXTRA + "TRACK_TYPES_RES_ID";
    
    /** Name of boolean indicating we should save the playlist after expanding it */
    private static final String PLAYLIST_MGR_SAVE_AFTER_EXPANDING = PLAYLIST_MGR_EXTRA + "SAVE_AFTER_EXPANDING";
    
    /** Name of playlist status value */
    private static final String PLAYLIST_MGR_STATUS = PLAYLIST_MGR_EXTRA + "STATUS";
    
    /** Name of ID for loaded or expanded playlist */
    private static final String PLAYLIST_MGR_PLAYLIST_ID = PLAYLIST_MGR_EXTRA + "PLAYLIST_ID";

    /** Name used for the shared preferences file. */
    static final String PLAYLIST_MGR_PREFS = "com.qualato.Heavy.Metal.Radio.Radio76334.PlaylistManager";
    
    /** Key in shared preferences for playlist manager status. */
    private static final String PLAYLIST_STATUS = "STATUS";

	// The currently loaded playlist, shared with the activities.
	private static Playlist currentPlaylist;
	/**
	 * Set in onCreate before any intent is handled; broadcasts stay inside the app.
	 */
	private LocalBroadcastManager localBroadcast;

    // records current status as a service and can be checked at anytime by other parts of the system
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Expands the loaded playlist's entries from resources
	private volatile PlaylistBuilder builder;

	private volatile PlaylistLoader loader;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so it is
	 * volatile.
	 */
	private volatile boolean cancelled;
    
	public Radio76334_PlaylistManager() {
		super("Radio76334_PlaylistManager");
	}
	
    // Reads the last status saved in shared preferences.
    static PlaylistStatus readStatus(ContextWrapper service) {
    	// If the preferences or the key are missing, UNKNOWN is returned.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = service.getSharedPreferences(PLAYLIST_MGR_PREFS, MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PLAYLIST_STATUS)) {
        	String statusString = prefs.getString(PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
        	// Stored values are enum constant names, so renaming a PlaylistStatus constant makes
        	// valueOf throw for a value that is already saved.
        	status = PlaylistStatus.valueOf(statusString);
    	}
    	return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
		localBroadcast = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
	public void onDestroy() {

    	// While SAVING, the loader is left running so the write can finish; the builder is still
    	// cancelled.
    	if (status != PlaylistStatus.SAVING) {
    		if ((loader != null) && (loader.isRunning() || loader.isPending())) {
        		loader.state = PlaylistLoader.LoadState.CANCELLED;
    		}
    	}
		if ((builder != null) && (builder.isRunning() || builder.isPending())) {
    		builder.cancel();
		}
		super.onDestroy();
	}
    
	/** 
	 * Dispatches the LOAD, EXPAND, SAVE and CANCEL actions.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			/*
			 * Load the playlist from the given filename
			 */
			if (ACTION_LOAD.equals(action)) {
				setStatus( PlaylistStatus.LOADING );

				final String filename = intent.getStringExtra(PLAYLIST_MGR_FILENAME);
				
				// This is how old a cached playlist can be before it is stale.
				// By default this is one day (24 hours).
				long maxAge = intent.getLongExtra(PLAYLIST_MGR_MAX_AGE_MS, 24 * 60 * 60 * 1000);

				// A missing or empty filename fails at once; a null filename is left out of the
				// error broadcast, but an empty one is sent.
				if (filename == null || "".equals(filename) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError(filename, null);
				} else {
					final Playlist pl = loadPlaylistFile(filename, maxAge);
					// A cancel can arrive through onStartCommand while loading, so it is checked
					// after the load returns.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && this.builder.isCancelled())) {
	            		setStatus( PlaylistStatus.CANCELLED_LOADING );
	        			broadcastError(filename, null);
					} else if (pl == null) {
	        			// A null result here means the status set while loading (such as STALE or
	        			// NOT_FOUND) is sent, so receivers can tell why.
	        			Intent notify = new Intent();
	            		notify.setAction(PLAYLIST_NOT_LOADED);
	            		notify.addCategory(Intent.CATEGORY_DEFAULT);
	            		notify.putExtra(PLAYLIST_MGR_STATUS, status.name());
	            		notify.putExtra(PLAYLIST_MGR_FILENAME, filename);
	            		localBroadcast.sendBroadcast(notify);
					} else {
						broadcastPlaylistLoaded(pl, filename);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus( PlaylistStatus.EXPANDING );

				// Takes one snapshot so that a later setCurrentPlaylist call does not affect this
				// expansion.
				Playlist pl = currentPlaylist;
				if (pl == null) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError(null, null);
					return;
				}
				String existingId = pl.id;
				
				final int files = intent.getIntExtra(PLAYLIST_MGR_FILES_RES_ID, 0);
				final int titles = intent.getIntExtra(PLAYLIST_MGR_TITLES_RES_ID, 0);
				final int descriptions = intent.getIntExtra(PLAYLIST_MGR_DESCRIPTIONS_RES_ID, 0);
				final int types = intent.getIntExtra(PLAYLIST_MGR_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(PLAYLIST_MGR_FILENAME);			
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				final boolean doSave = ! "".equals(filename) &&
						intent.getBooleanExtra(PLAYLIST_MGR_SAVE_AFTER_EXPANDING, false);				
				Playlist expandedPl = null;

				if (cancelled) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
        			broadcastError(null, pl.id);
        			return;
				} else if (pl != null) {
					final Resources res = getResources();
					if (res != null) {

						// Create a builder with the original playlist's id and name; its entries
						// are created from the string array resources.
						this.builder = new PlaylistBuilder(pl.id, pl.name);

						// TODO: handle exceptions from getStringArray
						if (builder != null) {
							
							final String[] fileNames = res.getStringArray(files);
							final String[] titleNames = res.getStringArray(titles);
							final String[] descriptionNames = res.getStringArray(descriptions);
							final String[] typeNames = res.getStringArray(types);

							// Copy the rest of the playlist data.
							builder.description = pl.description;
							builder.source = pl.source;
							builder.author = pl.author;
							builder.imageUrl = pl.imageUrl;

							expandedPl = builder.addTracks(fileNames, titleNames, descriptionNames, typeNames)
									.build();
						}
					}
				}
				// Cancellation is checked first, so a cancel during the build is reported even if
				// a playlist was built.
				if (this.builder != null && this.builder.isCancelled()) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
        			broadcastError(null, existingId);
				} else if (expandedPl != null) {
					setStatus( PlaylistStatus.EXPANDED );
					AudioService.onPlaylistExpanded(expandedPl);
			        if (expandedPl != null) {
						// This replaces currentPlaylist with the expanded one before receivers are
						// told.
						broadcastPlaylistExpanded(expandedPl);
			        }
					// The save runs after the broadcast, so the status moves from EXPANDED to
					// SAVING and then to SAVED or ERROR_SAVING.
					if (doSave) {
						savePlaylist(expandedPl, filename);
					}
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
        			broadcastError(null, existingId);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus( PlaylistStatus.SAVING );
				Playlist pl = currentPlaylist;
				final String filename = intent.getStringExtra(PLAYLIST_MGR_FILENAME);
				// A null current playlist or filename ends in ERROR_SAVING.
				savePlaylist(pl, filename );

			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			// CANCEL is handled here on the main thread because onHandleIntent runs intents in
			// order, and a queued cancel would only be seen after the running job ends.
			if (ACTION_CANCEL.equals(intent.getAction())) {
	    		cancelled = true;
    			if (loader != null) {
    				loader.state = PlaylistLoader.LoadState.CANCELLED;
    			}
    			if (builder != null) {
    				builder.cancel();
    			}
    			stopSelf();
			}
		}
		
		// The CANCEL intent is still queued, and it does nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Creates an intent that loads the given playlist file without an age limit.
	 * 
	 * @param context App or activity context
	 * @param filename Name of the playlist file
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio76334_PlaylistManager.class);
		intent.putExtra(PLAYLIST_MGR_FILENAME, filename);
		// A max age of 0 turns off the staleness check, because that check needs maxAge > 0.
		intent.putExtra(PLAYLIST_MGR_MAX_AGE_MS, 0L);
		return intent;
	}
    
	/**
	 * Loads the playlist from a file.
	 * 
	 * @param filename Name of the playlist file
	 * @param maxAge How many milliseconds old a cached playlist can be before it is stale.
	 * @return Either the loaded playlist if we successfully loaded one or null.
	 */
	private Playlist loadPlaylistFile(String filename, long maxAge)  {
		loader = new PlaylistLoader();
		Playlist pl = null;
		if (loader != null) {
		try {

			// The time is taken before the load, so the load's own duration does not add to the
			// cache age.
			long now = System.currentTimeMillis();
			loader.load(this, filename );
			if (loader.isCancelled() || loader.hasFailed()) {
				setStatus( loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING );
				return null;
			}
			// For example, with maxAge 86,400,000 (one day) and a timestamp 25 hours old, the age
			// is 90,000,000, which marks the playlist STALE and returns null. A negative age (a
			// timestamp in the future) also counts as stale.
			long cacheAgeMs = now - loader.timestamp;
			
			// A playlist older than maxAge is stale and is not returned.
			if (maxAge > 0 && (cacheAgeMs < 0 || cacheAgeMs > maxAge)) {
	    		setStatus( PlaylistStatus.STALE );
			} else {
				pl = loader.getPlaylist(this);
	    		setStatus( PlaylistStatus.FRESH );
				// AudioService is told before broadcastPlaylistLoaded runs.
				AudioService.onPlaylistLoaded(pl);

			}
			
		} catch (FileNotFoundException e) {
    		// FileNotFoundException is a subclass of IOException, so it must be caught first; in
    		// the other order the code does not compile.
    		setStatus( PlaylistStatus.NOT_FOUND );
		} catch (IOException e) {
			e.printStackTrace();
    		setStatus( PlaylistStatus.ERROR_LOADING );
		}
		}
		return pl;
	}

	public static String getActionPrefix() {
		return PLAYLIST_MGR;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	} 

	private void savePlaylist(Playlist pl, final String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
    		setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError(filename, null);
		} else {
			setStatus( PlaylistStatus.SAVING );
			// Replacing loader lets onStartCommand cancel the save; onDestroy skips that while the
			// status is SAVING.
			loader = new PlaylistLoader(pl);
			if (loader == null) {
				return;
			}

			IOException error = null;
			
    		try {
				loader.save(this, filename);
	    		setStatus( PlaylistStatus.SAVED );
				// Sent only when save returns without an exception.
				broadcastPlaylistSaved(filename);
    		} catch (IOException e) {
    			error = e;
    		}
    		
			if (error != null) {
    			error.printStackTrace();
    		
    			setStatus( PlaylistStatus.ERROR_SAVING );
    			broadcastError(filename, null);
    		}
		}
	}
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * The in-memory field and the stored preference are always updated together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PLAYLIST_STATUS, status);
	}

	static boolean isExpanding(ContextWrapper service) {
		return readStatus(service) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper service) {
		PlaylistStatus status = readStatus(service);
		// EXPANDING counts as loading here.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(ContextWrapper service) {
		PlaylistStatus status = readStatus(service);
		// LOADING does not count as busy; only SAVING and EXPANDING do.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent notify = new Intent();
		notify.setAction(PLAYLIST_SAVED);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra(PLAYLIST_MGR_FILENAME, filename);
		localBroadcast.sendBroadcast(notify);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(PLAYLIST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read at send time, so callers call setStatus before broadcastError.
		error.putExtra(PLAYLIST_MGR_STATUS, status.name());
		if (filename != null) error.putExtra(PLAYLIST_MGR_FILENAME, filename);
		if (playlistId != null) error.putExtra(PLAYLIST_MGR_PLAYLIST_ID, playlistId);
		localBroadcast.sendBroadcast(error);
	}

	private void broadcastPlaylistLoaded(final Playlist pl,
			final String filename) {
        Intent notify = new Intent(); 
		notify.setAction(PLAYLIST_LOADED);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		// currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see
		// this playlist.
		currentPlaylist = pl;
		notify.putExtra(PLAYLIST_MGR_FILENAME, filename);
		notify.putExtra(PLAYLIST_MGR_PLAYLIST_ID, pl.id);
		localBroadcast.sendBroadcast(notify);
	}

	private void broadcastPlaylistExpanded(final Playlist pl) {
		Intent notify = new Intent();
		notify.setAction(PLAYLIST_EXPANDED);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = pl;
		notify.putExtra(PLAYLIST_MGR_PLAYLIST_ID, pl.id);
		localBroadcast.sendBroadcast(notify);
	}

	/**
	 * Put an enum in a preference value.
	 * 
	 * @param prefName Param name
	 * @param value Enum value
	 */
	private void putStatus(String prefName, PlaylistStatus value) {

		SharedPreferences settings = this.getSharedPreferences(PLAYLIST_MGR_PREFS, MODE_PRIVATE );
		if (settings != null) {
    		SharedPreferences.Editor prefsEditor = settings.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString(prefName, value.name());
    			// commit writes synchronously on the worker thread, so a readStatus in another
    			// component sees the new value as soon as this returns.
    			prefsEditor.commit();
    		}
		}
	}

}
