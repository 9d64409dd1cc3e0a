/*
 * Runs playlist work on the IntentService worker thread: it loads a saved playlist and judges its
 * age, expands the shared current playlist with tracks from string-array resources, and saves a
 * playlist to a file. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences, which the static readStatus helpers let other components query. Results go
 * out as local broadcasts that carry the status, filename or playlist id. The static
 * currentPlaylist is replaced just before a loaded or expanded broadcast is sent. Cancel intents
 * are handled on the main thread in onStartCommand, which flags the loader and builder that
 * onHandleIntent checks afterwards.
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

public class Radio85848_PlaylistManager extends IntentService
{
    /**
     * Loader for the current load or save; volatile because the worker thread assigns it while
     * onStartCommand and onDestroy, on the main thread, mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Builder of the most recent expansion, assigned on the worker thread and cancelled from the
     * main thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    
    /**
     * Set from the main thread by a cancel intent; the load and expand paths read it on the worker
     * thread to report a cancelled status.
     */
    private volatile boolean cancelled;
    
    /**
     * Shared by every instance and reached by other classes through the static accessors; the
     * expand action takes its input from here and the save action writes it out.
     */
    private static Playlist currentPlaylist;
    
    private LocalBroadcastManager broadcaster;
    
    /**
     * Mirrors the last value given to setStatus, so the broadcasts can carry it without reading
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Broadcast and action names below are built by appending to this prefix, while the extra keys
     * are written out in full.
     */
    public static String getPrefix() {
        return "com.qualato.Heavy.Metal.Radio.Radio85848.PlaylistManager.";
    }
    
    // broadcast actions
    public static final String PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String ERROR = getPrefix() + "broadcast.ERROR";
    
    // intent actions
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    
    // intent extras
    private static final String EXTRA_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // broadcast extras
    public static final String EXTRA_STATUS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";
    
    /**
     * Private preferences file that holds the status under the key STATUS, written by storeStatus
     * and read by readStatus.
     */
    private static final String PREFS_NAME = "com.qualato.Heavy.Metal.Radio.Radio85848.PlaylistManager";
    
    public Radio85848_PlaylistManager() {
        // Name that IntentService gives its worker thread.
        super("Radio85848_PlaylistManager");
    }
    
    /**
     * Builds a load request with a maximum age of 0, which loadPlaylist treats as no age limit, so
     * any playlist that reads without error comes back fresh.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Radio85848_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it parses the stored enum name
     * with Enum.valueOf, which needs the stored text to match a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = Enum.valueOf(PlaylistStatus.class, prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        
        return status;
    }
    
    /**
     * Reads the persisted status, so it reflects the last setStatus from any instance rather than
     * the field of one running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Expansion counts here because an expand can be followed by a save when SAVE_AFTER_EXPANDING
     * is set.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * @return the currentPlaylist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * @param playlist the currentPlaylist to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        // Created here, before any intent is delivered, because every broadcast method uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a write in progress is not cut short; a
        // pending or running load is marked cancelled instead.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // A pending or running expansion is cancelled whatever the status is.
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running in onHandleIntent instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                
                cancelled = true;
                
                // stop any running load or build
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                
                // Asks the service to stop, which leads to onDestroy cancelling whatever is still
                // pending or running.
                stopSelf();
            }
        }
        // Passing every intent to IntentService queues it for onHandleIntent; a cancel intent is
        // queued too but does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Gets data from the incoming Intent
        if (workIntent != null) {
            final String action = workIntent.getAction();
            
            if (ACTION_LOAD.equals(action)) {
                
                // Stored first so the static status helpers report a load in progress while the
                // file is read.
                setStatus(PlaylistStatus.LOADING);
                
                final String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to 86400000 ms; createLoadIntent always passes 0,
                // which disables the age check.
                long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                final Playlist playlist;
                // An empty or missing filename is reported as ERROR_LOADING without creating a
                // loader.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                } else {
                    playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                }
                
                // Cancellation is checked after the load because a cancelled loader returns null
                // just like a failed one; only this check tells the two apart.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    if (playlist != null) {
                        sendLoadedBroadcast(playlist, playlistFilename);
                    } else {
                        // Null playlist without cancellation: the broadcast carries the status
                        // loadPlaylist left behind, such as STALE, NOT_FOUND or ERROR_LOADING, so
                        // receivers can tell why.
                        final Intent intent = new Intent();
                        intent.setAction(PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcaster.sendBroadcast(intent);
                    }
                }
                
            } else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                // Takes the playlist to expand from the shared static field, which an earlier load
                // or setCurrentPlaylist must have filled.
                final Playlist incompletePlaylist = currentPlaylist;
                if (incompletePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist playlist = null;
                final String playlistId = incompletePlaylist.id;
                
                // Each resource id defaults to 0 when its extra is absent; the four arrays are
                // handed together to addTracks.
                final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                
                final String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs a non-empty filename; a null filename still yields
                // true here, but savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfter = !"".equals(playlistFilename) && workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, incompletePlaylist.id);
                    return;
                } else if (incompletePlaylist != null) {
                    
                    final Resources res = getResources();
                    if (res != null) {
                        
                        // Stored in the field before the arrays are read and the build runs, so a
                        // cancel arriving meanwhile can reach this builder.
                        builder = new Playlist.PlaylistBuilder(incompletePlaylist.id, incompletePlaylist.name);
                        if (builder != null) {
                            
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            
                            // Copies the playlist metadata onto the builder so the expanded
                            // playlist keeps the same id, name, description, image and category.
                            builder.description = incompletePlaylist.description;
                            builder.imageUrl = incompletePlaylist.imageUrl;
                            builder.id = incompletePlaylist.id;
                            builder.category = incompletePlaylist.category;
                            playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            
                        }
                        
                    }
                    
                }
                
                // A builder cancelled during the build takes precedence over any playlist it
                // returned.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        
                        // Receives the expanded object; currentPlaylist is replaced only
                        // afterwards, in sendExpandedBroadcast.
                        AudioService.onPlaylistExpanded(playlist);
                        
                        if (playlist != null) { // send broadcast even if !saveAfter
                            sendExpandedBroadcast(playlist);
                        }
                        
                        // Runs after the expanded broadcast, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(playlist, playlistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                
            } else if (ACTION_SAVE.equals(action)) {
                
                setStatus(PlaylistStatus.SAVING);
                
                final String playlistFilename = workIntent.getStringExtra(EXTRA_FILENAME);
                
                // Saves whatever the shared current playlist holds when this intent is handled.
                savePlaylist(currentPlaylist, playlistFilename);
                
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    private Playlist loadPlaylist(final String playlistFilename, long maxAgeMillisecs) {
        
        Playlist playlist = null;
        // Stored in the field before reading so onStartCommand and onDestroy can mark this load
        // cancelled.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            
            try {
                // Time taken before the read, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, playlistFilename);
                // A cancelled read returns null without changing status, leaving it at LOADING;
                // a failed read returns null with status ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // With now at 1,000,000 and a timestamp of 900,000, the age is 100,000 ms,
                    // which is fresh under a limit of 86,400,000; a timestamp of 1,200,000 gives
                    // -200,000, which is stale; a limit of 0 or less skips the check.
                    final long age = now - playlistFile.timestamp;
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) { // a negative age also counts as stale
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        
                        // Called with the fresh playlist before sendLoadedBroadcast replaces
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first to get its
                // own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            
        }
        return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // Any missing input is reported as ERROR_SAVING without creating a loader.
        if (playlist == null || playlistFilename == null || "".equals(playlistFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        } else {
            
            setStatus(PlaylistStatus.SAVING);
            
            // Replaces the field, so from here on onDestroy and a cancel act on this saving
            // loader, not on an earlier one.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            
            try {
                playlistFile.save(this, playlistFilename);
                
                // The status becomes SAVED only when save returns without throwing.
                setStatus(PlaylistStatus.SAVED);
                
                broadcastSaved(playlistFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }
    
    private void setStatus(PlaylistStatus status) {
        // The field and the preferences are updated together; commit writes synchronously, so
        // readStatus sees the new value as soon as this returns.
        this.status = status;
        storeStatus("STATUS", status);
    }
    
    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * @param playlist
     */
    private void sendLoadedBroadcast(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shared playlist is replaced before sending, so receivers that call
            // getCurrentPlaylist get the playlist named by the broadcast id.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }
    
    /**
     * @param playlist
     */
    private void sendExpandedBroadcast(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Same order as the loaded broadcast, so receivers see the expanded playlist through
            // getCurrentPlaylist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }
    
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name comes from the field, so callers set the failing status before calling
        // this.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Filename and id are added only when known: expand errors pass no filename, and load and
        // save errors pass no id.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
}
