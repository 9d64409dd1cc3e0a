/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. The static currentPlaylist is the shared
 * hand-off: a load or setCurrentPlaylist fills it, then EXPAND and SAVE read it, so either fails
 * with an error broadcast if nothing was set first. Each step records a PlaylistStatus both in a
 * field and in shared preferences, so other components can query progress through the static
 * readers without a service instance. CANCEL is acted on in onStartCommand on the main thread,
 * which flags the running loader or expander while the worker thread checks them.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio76315_PlaylistManager extends IntentService {
	
	/**
	 * Set in onCreate, so it is usable by the time the first intent reaches onHandleIntent; every
	 * broadcast here goes through it and stays inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;
	
    /**
     * Static, so it outlives this service instance and is shared with later instances and with
     * other callers of getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
	
	/**
	 * The trailing dot lets actions and broadcasts be built by appending, for example prefix plus
	 * "action.LOAD"; the preferences file name is this prefix with the dot removed.
	 */
	public static String getActionPrefix() {
		return "com.qualato.Heavy.Metal.Radio.Radio76315.PlaylistManager.";
	}
	
	/**
	 * Current PlaylistManager status, also persisted in shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Retrieve loadingOrExpanding flag.
	 * @param myContextWrapper context wrapper.
	 * @return boolean value of loadingOrExpanding flag stored in shared preferences, or false if the
	 * information is unavailable.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper myContextWrapper) {
		// Reads the persisted value rather than the status field, so it answers from any context
		// even when the service is not running; a missing value gives UNKNOWN, hence false.
		PlaylistStatus persistedStatus = readStatus(myContextWrapper);
    	return persistedStatus == PlaylistStatus.LOADING ||
		       persistedStatus == PlaylistStatus.EXPANDING;
    }
	/**
	 * Retrieve expanding flag.
	 * @param myContextWrapper context wrapper.
	 * @return boolean value of expanding flag stored in shared preferences, or false if the
	 * information is unavailable.
	 */
	static boolean isExpanding(ContextWrapper myContextWrapper) {
    	return readStatus(myContextWrapper) == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * Retrieve savingOrExpanding flag.
	 * @param myContextWrapper context wrapper.
	 * @return boolean value of savingOrExpanding flag stored in shared preferences, or false if the
	 * information is unavailable.
	 */
	static boolean isSavingOrExpanding(ContextWrapper myContextWrapper) {
		PlaylistStatus persistedStatus = readStatus(myContextWrapper);
    	return persistedStatus == PlaylistStatus.SAVING ||
		       persistedStatus == PlaylistStatus.EXPANDING;
    }
	
	/**
	 * Reads persisted playlist manager status value, if any.
	 * @param contextWrapper context wrapper.
	 * @return persisted status value, or PlaylistStatus.UNKNOWN if no
	 * persisted shared preferences value exist.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus persistedValue = PlaylistStatus.UNKNOWN;
    	// Both this reader and persistStatus strip the last character of the prefix, so they open
    	// the same preferences file.
    	SharedPreferences myPrefs = contextWrapper.getSharedPreferences(
    			getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
    	// With no STATUS entry the method returns UNKNOWN.
    	if (myPrefs != null && myPrefs.contains("STATUS")) {
    		
    		// valueOf throws IllegalArgumentException if the stored name is not a current
    		// constant. Renaming or removing a PlaylistStatus constant breaks reading an
    		// older persisted value.
    		persistedValue = PlaylistStatus.valueOf(
    				myPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return persistedValue;
    }

    private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The field is updated before the write, so broadcastError, which reads the field, reports
		// the new status even if the write is skipped.
		persistStatus("STATUS", status);
	}
    
    /**
	 * Stores PlaylistManager status value in shared preferences, using key provided by
	 * caller.
	 * @param key shared preferences entry key.
	 * @param value shared preferences entry value.
	 */
	private void persistStatus(final String key,
							   final PlaylistStatus value) {

		SharedPreferences myPrefs = this.getSharedPreferences(
				getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		
		if (myPrefs != null) {
			
			SharedPreferences.Editor prefsEditor = myPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously on the calling worker thread, so the new value is
				// stored by the time setStatus returns.
				prefsEditor.commit();
			}
		}
	}


	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by a CANCEL intent and never cleared in this class, so it stays true for the rest
     * of this service instance and makes later LOAD results report cancellation and later EXPAND
     * requests stop early.
     */
    private volatile boolean cancelRequested;
    		
    public Radio76315_PlaylistManager() {
        super("Radio76315_PlaylistManager");
    }

    @Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

    @Override
	public void onDestroy() {
		// A loader is not cancelled while status is SAVING, so a save in progress is allowed to
		// finish; an expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.isRunning() 
						||
						playlistLoader.isPending())) {

			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null &&				
				(playlistExpander.isRunning() ||
				 playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
     * Builds an intent to perform a load operation.
     * 
     * @param context the calling context.
     * @param filename name of file that stores saved playlist.
     * @return the intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio76315_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 makes loadPlaylist accept the saved playlist however old its
        // timestamp is.
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
        return intent;
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each branch compares the full action string, so an intent with an unknown action or
            // no action falls through and is ignored.
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
                	// If the intent has no such extra, 86400000 ms (24 hours) is used;
                	// createLoadIntent always supplies 0 instead.
                	long specifiedMaxAge = intent.getLongExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	
            	// A null or empty file name skips loading and is reported as ERROR_LOADING through
            	// an error broadcast.
            	if (filename != null && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, specifiedMaxAge);

                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_LOADING even if loadPlaylist returned a playlist, and
                    // currentPlaylist is left unchanged.
                    if (cancelRequested ||
                        (playlistLoader != null &&
                    	playlistLoader.isCancelled()) ||
                    	(playlistExpander != null &&
                        playlistExpander.isCancelled())) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                        	
                        	final Intent broadcastIntent = new Intent();
                	    	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	    	
                	    	// Stored before the broadcast is sent, so receivers can read the new
                	    	// playlist through getCurrentPlaylist.
                	    	currentPlaylist = playlist;	                        	
                	    	broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", 
                	    			filename);	
                	    	broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", 
                	    			playlist.id);

                	    	broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {

                    	final Intent broadcastIntent = new Intent();
            	    	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            	    	// This carries the status left by loadPlaylist: STALE, NOT_FOUND or
            	    	// ERROR_LOADING.
            	    	broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", 
            	    			status.name());
            	    	broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);

            	    	broadcastManager.sendBroadcast(broadcastIntent);  
                    }
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Read once into a local, so a setCurrentPlaylist call from another thread during
            	// expansion does not change which playlist is expanded.
            	final Playlist sourcePlaylist = currentPlaylist;
            	if (sourcePlaylist != null) {
            	
	            	/* Get references to receiver extras */
	            	
	            	final String playlistId = sourcePlaylist.id;
	            	// Each missing resource id extra defaults to 0; all four ids are passed to
	            	// Resources.getStringArray below without a check.
	            	final int trackFilesId =
	            			intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
	            	final int trackTitlesId =
	            			intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	final int trackDescriptionsId =
	            			intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	final int trackTypesId =
	            			intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	
	            	final String saveFilename = 
	            			intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
	            	// With an empty file name this is false; with a null one "".equals(null) is
	            	// false, so it follows the boolean extra, and savePlaylist then reports
	            	// ERROR_SAVING for the null name.
	            	final boolean saveAfterExpanding = 
	            			!"".equals(saveFilename) &&
	            			intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	
	                /* Expand */
	            	
	            	Playlist newPlaylist = null;
	                // An earlier CANCEL stops the request before any builder is created, and the
	                // method returns without expanding.
	                if (cancelRequested) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, sourcePlaylist.id);	                    	
	                	return;
	                } else if (sourcePlaylist != null) {
	                	Resources res = getResources();
	                	if (res != null) {
	                		playlistExpander = 
	                				new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
	                		if (playlistExpander != null) {
	
	                			// getStringArray throws Resources.NotFoundException for an id it
	                			// cannot resolve, and that exception is not caught in this method.
	                			String[] trackFiles = res.getStringArray(trackFilesId);
	                			String[] trackTitles = res.getStringArray(trackTitlesId);
	                			String[] trackDescriptions = res.getStringArray(trackDescriptionsId);
	                			String[] trackTypes = res.getStringArray(trackTypesId);
	
	                			playlistExpander.description = sourcePlaylist.description;
	                			playlistExpander.category = sourcePlaylist.category;
	                			playlistExpander.name = sourcePlaylist.name;
	                			playlistExpander.source = sourcePlaylist.source;
	
	                			newPlaylist = playlistExpander.addTracks(trackFiles, 
	                            		                        trackTitles, 
	                            		                        trackDescriptions, 
	                            		                        trackTypes)
	                            		                 .build();
	                		}
	                	}
	                }
	
	                // The builder's cancelled state wins over its result, so a cancel that arrives
	                // during build reports CANCELLED_EXPANDING and leaves currentPlaylist as it
	                // was.
	                if (playlistExpander != null && playlistExpander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);	                    	
	                } else if (newPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                    // AudioService gets the expanded playlist, before currentPlaylist is
	                    // replaced below.
	                    AudioService.onPlaylistExpanded(newPlaylist);
	                    if (newPlaylist != null) {                            	
	                    	final Intent broadcastIntent = new Intent();
	            	    	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
	            	    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	    	// Replaced before the broadcast, so receivers that call
	            	    	// getCurrentPlaylist see the expanded playlist.
	            	    	currentPlaylist = newPlaylist;
	            	    	broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", 
	    	    					newPlaylist.id);
	            	    	broadcastManager.sendBroadcast(broadcastIntent); 
	                    }
	                    // Saving runs after EXPANDED is recorded, so the persisted status then
	                    // moves on to SAVING and then SAVED or ERROR_SAVING.
	                    if (saveAfterExpanding) {
	                		savePlaylist(newPlaylist, saveFilename);
	                	}
	                } else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
            	} else {
            		// Reached when no playlist has been loaded or set, so the error broadcast
            		// carries neither a file name nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
            	// Saves whatever currentPlaylist holds now; savePlaylist reports ERROR_SAVING when
            	// it is null or no file name was given.
            	setStatus(PlaylistStatus.SAVING);
            	
            	final String saveFilename = 
            			intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");

            	/* Save to file */
            	
            	savePlaylist(currentPlaylist, saveFilename);
            	
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
            	// Canceling is implemented in the onStartCommand() method
            }
        }

   }
    
    private Playlist loadPlaylist(final String fileName, final long maxAge) {
    	Playlist newPlaylist = null;
    	// A new loader for each load is stored in the volatile field, so a CANCEL arriving on the
    	// main thread marks this run.
    	playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
    			// The time is taken before load runs, so the time spent reading the file does not
    			// count toward the playlist's age.
    			final long currentTime = System.currentTimeMillis();
    	    	playlistLoader.load(this, fileName);
    			if (!playlistLoader.isCancelled() && 
    				!playlistLoader.hasFailed()) {
        			long age = currentTime - playlistLoader.timestamp;
        			// For example, with maxAge 86400000 and a timestamp 3600000 ms before
        			// currentTime, age is 3600000 and the playlist is FRESH; a timestamp later
        			// than currentTime gives a negative age and STALE.
        			if (maxAge <= 0 ||
        				(age >= 0 &&
        				 age <= maxAge)) {
    		    		newPlaylist = 
    		    			playlistLoader.getPlaylist(this);
    		    		setStatus(PlaylistStatus.FRESH);
    		    		
    		    		
    		    		AudioService.onPlaylistLoaded(newPlaylist);
        			} else {
        				setStatus(PlaylistStatus.STALE);
        			}
    			} else if (playlistLoader.hasFailed()) {
    				// A loader that was cancelled but did not fail matches neither branch, so
    				// status stays LOADING and null is returned; onHandleIntent then reports the
    				// cancellation.
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    			// This catch must come before IOException because FileNotFoundException is its
    			// subclass; swapping them would not compile.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return newPlaylist;
    }
    
    private void savePlaylist(final Playlist savedPlaylist,
    		                  final String saveFilename) {
        // A null playlist or a null or empty file name skips the write and is reported as
        // ERROR_SAVING.
        if (savedPlaylist != null &&
        	saveFilename != null &&
        	! "".equals(saveFilename)) {
        	setStatus(PlaylistStatus.SAVING);
        	// Replaces the loader field, so a later CANCEL or onDestroy acts on this saving loader
        	// rather than on one left over from a load.
        	playlistLoader = 
        		new Playlist.PlaylistLoader(savedPlaylist);
        	if (playlistLoader != null) {
            	try {
            		
            		playlistLoader.save(this, saveFilename);
            		
            		// SAVED is recorded before the broadcast, so receivers that call readStatus
            		// see the finished state.
            		setStatus(PlaylistStatus.SAVED);
                	broadcastPlaylistSaved(saveFilename);
            	} catch (IOException e) {
    				e.printStackTrace();
    				setStatus(PlaylistStatus.ERROR_SAVING);
    				broadcastError(saveFilename, null);
    			}
            }
        } else {
			// The broadcast carries saveFilename only when it is not null.
			setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(saveFilename, null);
		}
    	
    }
    
    private void broadcastPlaylistSaved(final String saveFilename) {
    	final Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", 
    			saveFilename);
    	broadcastManager.sendBroadcast(broadcastIntent);    	
	    
	}

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
	}

    private void broadcastError(final String failedFilename,
			                    final String playlistId) {
		// The STATUS extra is always the current status field, so callers must call setStatus
		// before this method to report the right failure.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);	                    	
		broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", 
				status.name());
		// A file name and a playlist id are added only when not null, so receivers must allow
		// either extra to be missing.
		if (failedFilename != null) {
			broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", failedFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
    }
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect while the
    	// worker thread is still busy with an earlier intent.
    	if (intent != null &&
    		(getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
    		cancelRequested = true;
    		if (playlistLoader != null) {
    			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    		if (playlistExpander != null) {
    			playlistExpander.cancel();
    		}
    		// Asks the system to stop the service, which leads to onDestroy cancelling any loader
    		// or expander still running or pending.
    		this.stopSelf();
    	}
		// CANCEL intents are still passed on and queued, but onHandleIntent does nothing for them.
		return super.onStartCommand(intent, flags, startId);
	}
    
    /**
     * Returns null until a load, an expand or setCurrentPlaylist has stored a playlist.
     */
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
