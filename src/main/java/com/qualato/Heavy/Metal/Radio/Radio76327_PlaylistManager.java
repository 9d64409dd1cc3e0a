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
 * An {@link IntentService} subclass for loading and modifying playlists on a background thread.<br/><br/>
 * Sends events via {@link LocalBroadcastManager} which can be listened for by {@link android.content.BroadcastReceiver}s.
 */
public class Radio76327_PlaylistManager extends IntentService {

    // Actions the IntentService can perform
    public static final String ACTION_LOAD_PLAYLIST = "com.qualato.Heavy.Metal.Radio.Radio76327.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE_PLAYLIST = "com.qualato.Heavy.Metal.Radio.Radio76327.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND_PLAYLIST = "com.qualato.Heavy.Metal.Radio.Radio76327.PlaylistManager.action.EXPAND";
    /**
     * Cancel is handled in onStartCommand, not onHandleIntent, so it takes effect at once instead
     * of waiting behind the work it is meant to stop.
     */
    public static final String ACTION_CANCEL = "com.qualato.Heavy.Metal.Radio.Radio76327.PlaylistManager.action.CANCEL";

    // Extras carried by the Intents
    public static final String EXTRA_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
    /**
     * Zero or less means no age limit. If the extra is absent, onHandleIntent uses 86400000 ms,
     * which is 24 × 60 × 60 × 1000, or one day.
     */
    public static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Ignored when the filename is the empty string. A null filename still lets it through, and
     * savePlaylist then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These four must be string-array resource IDs. A missing extra reads as 0, which
     * getStringArray cannot resolve.
     */
    public static final String EXTRA_FILES_RESOURCE_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RESOURCE_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACKTYPES_RESOURCE_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Broadcasts sent to the receivers
    public static final String BROADCAST_PLAYLIST_LOADED = "com.qualato.Heavy.Metal.Radio.Radio76327.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.qualato.Heavy.Metal.Radio.Radio76327.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.qualato.Heavy.Metal.Radio.Radio76327.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.qualato.Heavy.Metal.Radio.Radio76327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.qualato.Heavy.Metal.Radio.Radio76327.PlaylistManager.broadcast.ERROR";

    /**
     * Holds PlaylistStatus.name() on error and not-loaded broadcasts, so receivers can tell the
     * cause apart.
     */
    public static final String EXTRA_STATUS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Also the SharedPreferences file name where the status is persisted, and the base of
     * getActionPrefix().
     */
    public static final String PLAYLISTMANAGER_PREFERENCES = "com.qualato.Heavy.Metal.Radio.Radio76327.PlaylistManager";
    /**
     * The only key written to that file. Its value is always a PlaylistStatus constant name.
     */
    private static final String STATUS_KEY = "STATUS";

    // Set when a cancel request arrives
    private volatile boolean cancelled = false;

    /**
     * These fields are written on the worker thread and read in onStartCommand and onDestroy on
     * the main thread, hence volatile.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate. Every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives this service instance. IntentService stops itself once its
     * queue is empty, and a later expand or save runs in a new instance.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Helper factory method to create the correct Intent for calling to Load a playlist
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Radio76327_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0 means no age limit, overriding the one-day default that applies when the extra is
        // missing.
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }

    public Radio76327_PlaylistManager() {

        // Name given to the IntentService worker thread.
        super("Radio76327_PlaylistManager");

    }

    /**
     * Load the playlist stored in the file with the given name
     * @param filename the filename of the playlist file (not the full path, just the name inside the folder)
     * @param maxAgeInMillisecs the maximum age of the stored playlist, or 0 or less for no limit
     * @return the {@link Playlist} loaded, or null if it was not loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        // Stays null when the load is cancelled, fails, is stale, is not found or errors. The
        // status set along the way says which.
        Playlist playlist = null;

        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {

            // FileNotFoundException extends IOException, so its catch must come first to map to
            // NOT_FOUND rather than ERROR_LOADING.
            try {

                // Make a note of when the call was made
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // On failure ERROR_LOADING is set below. On cancel no status is set here; the
                // caller checks for cancellation.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {

                    // Check whether the stored playlist is recent enough
                    long playlistAge = now - playlistLoader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp 5000 ms before now, the age is
                    // 5000, so the playlist is FRESH. A timestamp later than now gives a negative
                    // age, which counts as STALE unless there is no limit.
                    if (maxAgeInMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeInMillisecs)) {

                        // Get the playlist
                        playlist = playlistLoader.getPlaylist(this);

                        // Set the status
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the caller checks for cancellation and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);


                    } else {

                        // The stored playlist is too old

                        // Set the status
                        setStatus(PlaylistStatus.STALE);

                    }

                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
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
     * Get the status of the current playlist being loaded or expanded
     * @param context the ContextWrapper to use
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        // Returned when nothing has been persisted yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String key = STATUS_KEY;
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences database = context.getSharedPreferences(Radio76327_PlaylistManager.PLAYLISTMANAGER_PREFERENCES, 0);

        if (database != null && database.contains(key)) {

            String statusString = database.getString(key, PlaylistStatus.UNKNOWN.name());
            // Reverses status.name() from persistStatus. Renaming a PlaylistStatus constant breaks
            // values already stored.
            status = PlaylistStatus.valueOf(statusString);

        }

        return status;
    }

    /**
     * Get name prefix prepended to all Action strings to make them unique for the app
     * @return the name prefix
     */
    public static String getActionPrefix() {

        // Example: the preferences name followed by a trailing ".".
        return PLAYLISTMANAGER_PREFERENCES + ".";
    }

    /**
     * Set the reference to a pre-loaded or expanded playlist from external code
     * @param playlist the playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {

        Radio76327_PlaylistManager.currentPlaylist = playlist;

    }

    // Saves the playlist to disk
    private void savePlaylist(Playlist playlist, String fileName) {

        // A null or empty name is rejected before the loader is created. The error broadcast then
        // carries ERROR_SAVING.
        if (playlist == null || fileName == null || "".equals(fileName)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);

        } else {

            // While the status is SAVING, onDestroy leaves the loader running so the write is not
            // interrupted.
            setStatus(PlaylistStatus.SAVING);

            // Initialise the playlist loader with the playlist object
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);

                    // Set status
                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast a message to the Activity and any clients of the PlaylistManager that the playlist has been saved
                    broadcastPlaylistSaved(fileName);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }
    }

    // Set the status of the PlaylistManager and persist it so other components can read it
    private void setStatus(PlaylistStatus status) {

        // The field feeds EXTRA_STATUS in broadcastError. The persisted copy is what the static
        // getters read from other components.
        this.status = status;
        persistStatus(STATUS_KEY, status);

    }

    // Broadcast a message to the Activity and any clients of the PlaylistManager that the playlist has been saved
    private void broadcastPlaylistSaved(String fileName) {

        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);

        // Broadcasts the Intent to receivers in this app, using LocalBroadcastManager (Android Support Library).
        broadcastManager.sendBroadcast(localIntent);

    }

    // Save the current state of the PlaylistManager to the app's SharedPreferences
    private void persistStatus(String key, PlaylistStatus status) {

        SharedPreferences database = getSharedPreferences(Radio76327_PlaylistManager.PLAYLISTMANAGER_PREFERENCES, 0);

        if (database != null) {
            SharedPreferences.Editor editor = database.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() is synchronous, so the status is on disk before any broadcast that
                // follows. This method runs on the worker thread.
                editor.commit();
            }

        }

    }

    // Send a broadcast to all receivers notifying them of an error the user might be informed about
    private void broadcastError(String fileName, String playlistID) {

        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status first, so this carries the reason for the error.
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistID != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        // Broadcasts the Intent to receivers in this app, using LocalBroadcastManager (Android Support Library).
        broadcastManager.sendBroadcast(localIntent);

    }

    /**
     * Get a reference to the current playlist, which may or may not been loaded and/or expanded/modified
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Return true if a playlist is currently being expanded
    static boolean isExpanding(ContextWrapper context) {

        // Reads the persisted status, so it works without a running service instance. It reflects
        // the last status written.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    // Return true if a playlist is currently being loaded or expanded
    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    // Return true if a playlist is currently being saved or expanded
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // IntentService's implementation of onCreate() creates a separate worker thread for your intent to run on

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone. Only loading or saving started under another status is
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {

            playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Perform intent actions on the PlaylistLoading worker thread.
     * @param intent the intent requesting the action
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // A restarted IntentService can receive a null intent.
        if (intent != null) {
            final String action = intent.getAction();
            Intent localIntent = null;

            if (ACTION_LOAD_PLAYLIST.equals(action)) {

                // Persisted before validating the name, so isLoadingOrExpanding sees the load
                // immediately.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L);

                if (fileName == null || "".equals(fileName)) {

                    // Broadcast the error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);

                } else {

                    final Playlist playlist = loadPlaylist(fileName, maxAgeInMillisecs);

                    // Abort if loading was cancelled
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);

                    } else if (playlist == null) {

                        // The playlist could not be loaded
                        localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // STALE, NOT_FOUND or ERROR_LOADING, also when the loader reported
                        // failure without throwing.
                        localIntent.putExtra(EXTRA_STATUS, status.name());
                        localIntent.putExtra(EXTRA_FILENAME, fileName);

                        // Broadcasts the Intent to receivers in this app, using LocalBroadcastManager (Android Support Library).
                        broadcastManager.sendBroadcast(localIntent);

                    } else {

                        // Send the playlist ID so the receiver can get a reference to the playlist from here instead
                        localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Set the current playlist to be returned from subsequent calls to getCurrentPlaylist()
                        setCurrentPlaylist(playlist);

                        localIntent.putExtra(EXTRA_FILENAME, fileName);
                        // Receivers fetch the object through getCurrentPlaylist(), so
                        // setCurrentPlaylist must come before this broadcast.
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        // Broadcasts the Intent to receivers in this app, using LocalBroadcastManager (Android Support Library).
                        broadcastManager.sendBroadcast(localIntent);

                    }

                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Requires an earlier load or setCurrentPlaylist. Otherwise expansion fails with
                // ERROR_EXPANDING.
                Playlist expandedPlaylist = Radio76327_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist == null) {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                } else {

                    Playlist playlist = null;
                    String playlistID = expandedPlaylist.id;
                    final int filesResourceID = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    final int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    final int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    final int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACKTYPES_RESOURCE_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean saveAfterExpanding = !("".equals(fileName)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked only once before building. A cancel that arrives during the build is
                    // seen through playlistExpander.isCancelled() below.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedPlaylist.id);
                        return;

                    } else {

                        Resources resources = getResources();
                        if (resources != null) {

                            // Keeps the same id and name, so receivers matching on
                            // EXTRA_PLAYLIST_ID still match after expansion.
                            this.playlistExpander = new PlaylistBuilder(expandedPlaylist.id, expandedPlaylist.name);
                            if (this.playlistExpander != null) {

                                String[] filenames =
                                        resources.getStringArray(filesResourceID);
                                String[] trackTitles =
                                        resources.getStringArray(titlesResourceID);
                                String[] trackDescriptions =
                                        resources.getStringArray(descriptionsResourceID);
                                String[] trackTypes =
                                        resources.getStringArray(trackTypesResourceID);

                                // Start from the tracks of the current playlist
                                PlaylistBuilder builder = this.playlistExpander;
                                builder.source = expandedPlaylist.source;
                                builder.description = expandedPlaylist.description;
                                builder.name = expandedPlaylist.name;
                                builder.type = expandedPlaylist.type;

                                // Build the expanded playlist
                                playlist = builder.addTracks(
                                        filenames,
                                        trackTitles,
                                        trackDescriptions,
                                        trackTypes)
                                        .build();

                            }

                        }

                    }

                    // Abort if the playlist expansion was cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);

                    } else if (playlist == null) {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);

                    } else {

                        setStatus(PlaylistStatus.EXPANDED);

                        // Hand the newly built expanded playlist to the AudioService
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Send a broadcast message to listening receivers to access the expanded playlist
                            localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set the current playlist to be returned from subsequent class-wide calls to getCurrentPlaylist()
                            setCurrentPlaylist(playlist);

                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            // Broadcasts the Intent to receivers in this app, using LocalBroadcastManager (Android Support Library).
                            broadcastManager.sendBroadcast(localIntent);
                        }

                        // Runs after the expanded broadcast. savePlaylist then replaces EXPANDED
                        // with SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {

                            // Save the expanded playlist with all the new tracks added
                            savePlaylist(playlist, fileName);

                        }

                    }

                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {

                // Set before validation. savePlaylist sets it again or replaces it with
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = Radio76327_PlaylistManager.getCurrentPlaylist();
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);

            }
        }
    }

    // Set a flag to stop loading/expanding the playlist
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Only ever set, never cleared, so it holds for the rest of this service instance.
                cancelled = true;

                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Tell Android to stop the service
                stopSelf();
            }
        }

        // The cancel intent is still queued. onHandleIntent matches no action for it and does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
