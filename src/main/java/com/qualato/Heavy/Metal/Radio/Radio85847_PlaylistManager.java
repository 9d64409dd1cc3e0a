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
 * Handles loading, expanding and saving of playlists.  When the playlist has loaded
 * notifies Radio that it has loaded via broadcastes.
 */
public class Radio85847_PlaylistManager extends IntentService {
    /**
     * Action names and extra keys use different prefixes, so senders and receivers must use these
     * constants rather than rebuilding the strings.
     */
    private static final String ACTION_PREFIX = "com.qualato.Heavy.Metal.Radio.Radio85847.PlaylistManager.";
    private static final String EXTRA_PREFIX  = "com.qualato.Heavy.Metal.Radio.PlaylistManager.";
    /**
     * Shared-preferences file that holds the persisted status; readStatus reads this same file, so
     * renaming it loses any status already saved.
     */
    private static final String PREFS_NAME    = "com.qualato.Heavy.Metal.Radio.Radio85847.PlaylistManager";

    //playlist load
    private static final String ACTION_LOAD    = ACTION_PREFIX + "action.LOAD";
    //playlist expand, optionally followed by a save
    private static final String ACTION_EXPAND  = ACTION_PREFIX + "action.EXPAND";
    //playlist save
    private static final String ACTION_SAVE    = ACTION_PREFIX + "action.SAVE";
    //cancel IntentService, signal loading/expanding threads to stop
    private static final String ACTION_CANCEL  = ACTION_PREFIX + "action.CANCEL";

    /**
     * Every broadcast is sent through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILES_RES_ID           = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID          = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID    = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID     = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING   = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS      = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                 = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME               = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID            = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * The stored value is the enum constant's name, so renaming a PlaylistStatus constant breaks
     * valueOf for values already saved.
     */
    private static final String KEY_STATUS                   = "STATUS";

    //sends the local broadcasts of this service
    private LocalBroadcastManager broadcaster;
    
    //holds on to the currently active Playlist instance
    private static Playlist currentPlaylist;
    
    //loads the Playlist from disk and saves it back
    private volatile Playlist.PlaylistLoader loader;
    //builds the expanded Playlist from resources
    private volatile Playlist.PlaylistBuilder expander;
    //set once a cancel has been requested, so that results are not broadcast when finished
    private volatile boolean cancelled;
    //current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio85847_PlaylistManager() {
        super("Radio85847_PlaylistManager");
    }

    /**
     * Returns the prefix to use for our various actions
     */
    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    /**
     * Creates an Intent to load the playlist from file
     * @param context The current context
     * @param filename The file to load the playlist from
     * @return an Intent to load the playlist from file.
     */
    static Intent newLoadIntent(Context context, final String filename){
        // The service queues this intent and handles it on its worker thread.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio85847_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // The cast is needed: getLongExtra ignores an int extra and returns its default. A max age
        // of 0 turns the staleness check off, so the one-day default never applies to these
        // intents.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }

    /**
    * Loads the Playlist
     * @param filename Filepath/name of file to load the playlist from
     * @param  maxAgeMillis Max age of the Playlist on disk; older files are stale (0 for no limit)
    * @return a Playlist to use for this session
    */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis){
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus newStatus = PlaylistStatus.LOADING;

        try {
            // The time is taken before opening, so time spent in open() does not count toward the
            // file's age.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);

            // A cancelled open reads nothing and leaves the status at LOADING; a failed one sets
            // ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()){
                //nothing to read
                if (loader.hasFailed()){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            else{
                final long currentAgeMillis = (now - loader.timestamp);

                // A negative age, from a save time later than now, counts as stale. Example: with
                // the limit 86,400,000 and a file saved 90,000,000 ms ago, the result is STALE.
                if (maxAgeMillis > 0 && (currentAgeMillis < 0 || currentAgeMillis > maxAgeMillis)){
                    newStatus = PlaylistStatus.STALE;
                    setStatus(newStatus);
                }
                else {
                    playlist = loader.getPlaylist(this);

                    newStatus = PlaylistStatus.FRESH;
                    setStatus(newStatus);
                    // AudioService is told before the caller stores the playlist and broadcasts
                    // it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException fe){
            newStatus = PlaylistStatus.NOT_FOUND;
            setStatus(newStatus);
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
            setStatus(newStatus);
        }

        return playlist;
    }

    /**
     * Reads the last saved status from the shared preferences
     * @param context Context to read the status from
     * @return Returns the saved status, or UNKNOWN if there is none
     */
    static PlaylistStatus readStatus(final ContextWrapper context){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);

        if (prefs != null && prefs.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored string is not a current
            // constant name.
            result = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Sets the current playlist
     * @param newPlaylist Playlist to store
     */
    static void setCurrentPlaylist(final Playlist newPlaylist){
        currentPlaylist = newPlaylist;
    }

    /**
     * Returns the current playlist.
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Saves the Playlist to file
     * @param filename Filepath/name of file to save playlist to
     */
    private void savePlaylist(final Playlist playlist, final String filename){
        // A null or empty filename, or no playlist, reports ERROR_SAVING without touching the
        // disk.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the field so that onDestroy sees the saving loader. The SAVING status
            // keeps onDestroy from cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null){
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
        else{
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Saves the passed PlaylistStatus and its name
     * @param newStatus The new PlaylistStatus
     */
    private void setStatus(PlaylistStatus newStatus){
        // broadcastError reads this field, so setStatus must run before any error broadcast.
        status = newStatus;

        saveStatus(KEY_STATUS, newStatus);
    }

    /**
     * Returns true if we're expanding a Playlist
     * @param context Context to read the saved status from
     * @return Returns true if we're expanding a Playlist
     */
    static boolean isExpanding(final ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if we're loading or expanding a Playlist
     * @param context Context to read the saved status from
     * @return Returns true if we're loading or expanding a Playlist
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if we're saving or expanding a Playlist
     * @param context Context to read the saved status from
     * @return Returns true if we're saving or expanding a Playlist
     */
    static boolean isSavingOrExpanding(final ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Stores the passed status in the shared preferences
     * @param key SharedPreferences key that we're updating for
     * @param newStatus status to save under the key
     */
    private void saveStatus(final String key, final PlaylistStatus newStatus){
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);

        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null){
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so readStatus calls made after this return see the
                // new value.
                editor.commit();
            }
        }
    }

    /**
     * Fires a BROADCAST_PLAYLIST_SAVED broadcast to tell the app that the playlist was saved
     */
    private void broadcastPlaylistSaved(final String filename){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts a ERROR error
     */
    private void broadcastError(final String filename, final String playlistId){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null){
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null){
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is never cancelled on destroy. Only a load that is still opening or
        // reading is cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                //load playlist
                final String filename               = intent.getStringExtra(EXTRA_FILENAME);
                // One day is 86,400,000 ms. This default applies only when the intent has no
                // max-age extra.
                final long   maxAgeMillectsDefault  = 24 * 60 * 60 * 1000; // 1 day
                final long   maxAgeMillects         = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillectsDefault);

                if (filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillects);

                    // Even a successfully read playlist is discarded here once cancel was
                    // requested, and currentPlaylist keeps its old value. The cancelled flag is
                    // never reset, so every later load in this service instance ends here too.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    } else {
                        if (playlist != null){
                            currentPlaylist = playlist;

                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                        else{
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            loadedIntent.putExtra(EXTRA_STATUS, status.name());
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                //expand playlist
                boolean           saveAfter   = false;
                final Playlist    playlist    = currentPlaylist;
                // The original id is captured before expanding so that error broadcasts still name
                // the playlist that was asked for.
                final String      playlistId  = playlist != null ? currentPlaylist.id : null;

                if (playlist == null){
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    String[] files;
                    String[] titles;
                    String[] descs;
                    String[] trackTypes;
                    // 0 is the default when an id is absent. It is not a valid resource id, so
                    // getStringArray throws NotFoundException. Callers must supply all four ids.
                    int filesResId      = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId     = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId      = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this check. With the save flag set, savePlaylist then
                    // reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfter = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist expandingPlaylist = null;

                    // The flag is set from onStartCommand on the main thread, so a cancel that
                    // arrives before this point skips the build entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = (playlist == null ? null : getResources());

                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);

                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descs = resources.getStringArray(descsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description   = playlist.description;
                                expander.shuffleMode   = playlist.shuffleMode;
                                expander.type          = playlist.type;
                                expander.source        = playlist.source;

                                expandingPlaylist = expander.addTracks(files, titles, descs, trackTypes).build();
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandingPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandingPlaylist);
                        currentPlaylist = expandingPlaylist;

                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);

                        // The save runs only after the expanded broadcast has gone out, and it
                        // writes the expanded playlist.
                        if (saveAfter) {
                            savePlaylist(expandingPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when there is no playlist or
                // filename.
                setStatus(PlaylistStatus.SAVING);
                //save playlist
                final Playlist playlist = currentPlaylist;
                final String   filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)){
                //cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued. Cancelling here
            // therefore reaches work already running on the worker thread, which handling in
            // onHandleIntent could not do.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null){
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null){
                    expander.cancel();
                }

                // Stopping the service ends the worker loop, so intents still queued are not
                // handled.
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass call, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
