/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file through a Playlist.PlaylistLoader, EXPAND rebuilds the loaded playlist with track
 * arrays from string-array resources, and SAVE writes the loaded playlist to a file. The result is
 * held in the static loadedPlaylist. Each step records a PlaylistStatus both in a field and in
 * private shared preferences, so other components can poll it through readStatus and the is...
 * helpers. Outcomes go out as local broadcasts with filename, playlist id or status-name extras,
 * and a CANCEL intent is handled in onStartCommand on the main thread by flagging and cancelling
 * the running loader or builder.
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

public class Radio101797_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.qualato.Heavy.Metal.Radio.Radio101797.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.qualato.Heavy.Metal.Radio.PlaylistManager.";

    
    // Actions
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * NOT_LOADED carries the status name and filename; ERROR carries the status name plus
     * whichever of filename and playlist id the caller had.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Parameters
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Used both as a request extra naming the file to load or save and as a reply extra in the
     * loaded, not-loaded, saved and error broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Holds PlaylistStatus.name(), so receivers can turn it back with PlaylistStatus.valueOf.
     */
    private static final String EXTRA_STATUS_KEY = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * A value of zero or less turns off the staleness check in loadPlaylist; when the extra is
     * missing, LOAD uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    /**
     * Private preferences file that holds the last status under PLAYLIST_STATUS_PREF_KEY, so the
     * status can be read without a running service instance.
     */
    private static final String PLAYLIST_MANAGER_SHARED_PREFS_FILENAME = "com.qualato.Heavy.Metal.Radio.Radio101797.PlaylistManager";
    private static final String PLAYLIST_STATUS_PREF_KEY = "STATUS";

    /**
     * ACTION_PREFIX is a compile-time constant, so it already has its value when the action and
     * broadcast initializers above call this during class initialization.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Loader for the current load or save; each loadPlaylist or savePlaylist call replaces it. It
     * is volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Builder for the current expand, also read from the main thread for cancelling.
     */
    private volatile Playlist.PlaylistBuilder expander;
    // Set once a cancel request has been received.
    private volatile boolean cancelled;
    /**
     * Set in onCreate, which runs before any intent is handled, so the broadcast helpers can use
     * it without a null check.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * broadcastError and the not-loaded broadcast read this field, so each path calls setStatus
     * before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Writes the field first and then the preference; commit() is synchronous, so once this
     * returns a readStatus call from another component sees the new value.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatusPref(PLAYLIST_STATUS_PREF_KEY, s);
    }
    
    /**
     * Currently loaded playlist, shared by all instances of this service.
     * Not remembered across application launches.
     */
    private static Playlist loadedPlaylist;

    /**
     * Stores a status value under the given key in this service's shared preferences.
     * 
     * @param key  preference key to store the status under
     * @param v  the new {@link PlaylistStatus} value
     */
    private void putStatusPref(String key, PlaylistStatus v) {
    	SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_FILENAME, MODE_PRIVATE);
    	if (prefs != null) {
    		SharedPreferences.Editor prefsEditor = prefs.edit();
    		if (prefsEditor != null) {
    			prefsEditor.putString(key, v.name());
    			prefsEditor.commit();
    		}
    	}
    }
    
    /**
     * Read status of the loaded playlist from Shared Preferences.
     * 
     * @param cw  context
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	// Returns UNKNOWN when nothing has been stored yet.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = cw.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PLAYLIST_STATUS_PREF_KEY)) 
    	{
    	    // The stored text is always written by putStatusPref as an enum name, which valueOf
    	    // maps back to the constant.
    	    status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    /**
     * Each of these helpers reads the persisted status, not the instance field, so they work from
     * any ContextWrapper without binding to the service.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Sets the loaded Playlist. This static method may be called from various threads.
     * 
     * @param p  the playlist to make the loaded playlist
     */
    static void setLoadedPlaylist(Playlist p) {
        // Written on the worker thread by LOAD and EXPAND, and read by SAVE and EXPAND on later
        // intents.
        loadedPlaylist = p;
    }

    /**
     * Returns the currently loaded playlist.
     * 
     * @return  the most recently loaded or expanded playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * For use by clients. Creates an Intent for use in loading the Playlist located at the given filename.
     * 
     * @param context  application context
     * @param filename  filename of the playlist to load
     * @return  the newly-created intent
     */
    static Intent newLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service class, delivered through startService.
        Intent intent = new Intent(
                ACTION_LOAD,                                                    // action
                null,                                                           // uri
                context,                                                        // packageContext
                Radio101797_PlaylistManager.class                               // cls
        );
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the staleness check, so a playlist loaded through
        // this intent is accepted whatever its timestamp.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Radio101797_PlaylistManager() {
        // The string names the worker thread that runs onHandleIntent.
        super("Radio101797_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status == PlaylistStatus.SAVING) {
            // We always want to finish saving -- don't cancel here
        } else {
            // The loader is cancelled only while it is running or pending, by setting its state to
            // CANCELLED, which its isCancelled check then reports.
            if (storage != null && (storage.isRunning() || storage.isPending())) {
                storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, including during a save that follows an
        // expand.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before any work, so pollers see the service as busy for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // An empty or missing filename ends the load at once with ERROR_LOADING and an
                // error broadcast that has no filename extra when it was null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The load counts as cancelled if the service flag is set or either worker
                    // reports cancellation; any of these turns the result into CANCELLED_LOADING
                    // even if a playlist was read.
                    if (!cancelled
                            && (storage == null || !storage.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) 
                        {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast, so a receiver that calls
                                // getLoadedPlaylist gets the new playlist.
                                setLoadedPlaylist(playlist);
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING from
                            // loadPlaylist.
                            notLoadedIntent.putExtra(EXTRA_STATUS_KEY, status.name()); 
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(notLoadedIntent);
                        }
                    } else {
                        // The CANCELLED_LOADING error broadcast carries only the filename; the
                        // previously loaded playlist stays in place.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works only on a playlist already loaded; with none, it ends in
                // ERROR_EXPANDING with an error broadcast carrying neither filename nor id.
                final Playlist existingPlaylist = getLoadedPlaylist();
                if (existingPlaylist != null) {
                    final String existingPlaylistId = existingPlaylist.id;
                    // Resource ids default to 0 when the extras are missing; the four ids name
                    // parallel string arrays of files, titles, descriptions and track types.
                    final int filesResId         = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId    = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename        = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the save flag set
                    // savePlaylist is still called and ends in ERROR_SAVING; an empty filename
                    // turns saving off.
                    final boolean saveAfterExpanding = (!("".equals(filename)) &&
                                                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before building ends here, reporting the existing id
                    // and leaving the loaded playlist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylist.id);
                        return;
                    } else {
                        // Rebuild the loaded playlist with the track arrays from the given resources.
                        if (existingPlaylist != null) {
                            Resources r = getResources(); 
                            if (r != null) {
                                // The builder reuses the existing id and name, so the expanded
                                // playlist replaces the old one under the same id.
                                this.expander = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
                                if (this.expander != null) {
                                    String[] files = r.getStringArray(filesResId);
                                    String[] titles = r.getStringArray(titlesResId);
                                    String[] descriptions = r.getStringArray(descriptionsResId);
                                    String[] trackTypes = r.getStringArray(trackTypesResId);
                                    
                                    this.expander.author = existingPlaylist.author;
                                    this.expander.description = existingPlaylist.description;
                                    this.expander.category = existingPlaylist.category;
                                    this.expander.language = existingPlaylist.language;
                                    expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after building, to catch a cancel that onStartCommand or onDestroy
                    // issued while tracks were being added.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    } else {    
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the expanded playlist, before the loaded
                            // playlist is replaced.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaces the loaded playlist before the broadcast, so receivers
                                // reading it see the expanded version.
                                setLoadedPlaylist(expandedPlaylist);
                                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcaster.sendBroadcast(expandedIntent);
                            }
                            // Saving runs on the same worker thread after the expanded broadcast,
                            // moving the status on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, existingPlaylistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is loaded; if none is loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist existingPlaylist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(existingPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel is handled in onStartCommand().
            } 
        }
    }   

    /**
     * Runs on the main thread before super queues the intent, so a CANCEL takes effect while an
     * earlier intent is still being handled on the worker thread.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
        if (startIntent != null) {
            final String action = startIntent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing here resets this flag, so it stays set for the life of this service
                // instance.
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancelling of the
                // loader and builder.
                this.stopSelf();
            }
        }
        // super queues every intent, CANCEL included, for onHandleIntent, where CANCEL has no
        // branch that does anything.
        return super.onStartCommand(startIntent, flags, startId);
    }
    
    /**
     * Returns a playlist only when the status ends as FRESH; otherwise it returns null with the
     * status set to STALE, NOT_FOUND or ERROR_LOADING, or left at LOADING if the loader was
     * cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted in the playlist's age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);

                long playlistAgeMillis;
                // A cancelled loader yields null for the caller to report; a failed one sets ERROR_LOADING.
                if (!storage.isCancelled() && !storage.hasFailed()) {
                    // For example, with now 100,000,000 and a timestamp of 10,000,000 the age is
                    // 90,000,000 ms, which exceeds the 86,400,000 ms one-day default and gives
                    // STALE; a timestamp later than now gives a negative age and is also STALE.
                    playlistAgeMillis = now - storage.timestamp;
                    if (maxAgeMilliSecs > 0 && ((playlistAgeMillis < 0) || (playlistAgeMillis > maxAgeMilliSecs))) {
                        // Reject playlists older than the allowed maximum age.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = storage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is given the playlist here, before onHandleIntent checks
                        // for a cancel and sets it as loaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this handler must come
                // first to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Checks its inputs first, then writes through a new loader that wraps the playlist, reporting
     * SAVED or ERROR_SAVING by broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Save the loaded playlist
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loader left from a load; onDestroy does not cancel it while the
            // status is SAVING.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // The saved broadcast is sent only after save returns without an IOException.
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent saveIntent = new Intent();
        saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
        saveIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(saveIntent);
    }

    /**
     * The status extra comes from the field, so callers set the failure status before calling
     * this; the filename and id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String loadedPlaylistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS_KEY, status.name());
        if (filename != null) 
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (loadedPlaylistId != null) 
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylistId);
        broadcaster.sendBroadcast(errorIntent);
    }

}
