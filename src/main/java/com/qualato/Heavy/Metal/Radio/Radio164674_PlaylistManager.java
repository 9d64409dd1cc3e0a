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
 * An {@link IntentService} used to load, save and expand playlists.
 */
public class Radio164674_PlaylistManager extends IntentService {

    /**
     * Action to load a pre-built playlist.
     */
    private static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    /**
     * Action to expand a playlist.
     */
    private static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    /**
     * Action to save a playlist.
     */
    private static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    /**
     * Action to cancel any background processing that might be going on.
     */
    private static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * Local broadcast action when a playlist has been loaded.
     */
    public static final String ACTION_PLAYLIST_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Local broadcast action when a playlist has not been loaded.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Local broadcast action when a playlist has been saved.
     */
    public static final String ACTION_PLAYLIST_SAVED =
            getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Local broadcast action when a playlist file has been expanded.
     */
    public static final String ACTION_PLAYLIST_EXPANDED =
            getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Local broadcast action when an error occurs with a playlist.
     */
    public static final String ACTION_PLAYLIST_ERROR =
            getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra containing the filename of the playlist.
     */
    public static final String EXTRA_FILENAME =
            "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";

    /**
     * Extra containing the maximum age of the playlist file.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extra containing the playlist status.
     */
    public static final String EXTRA_STATUS =
            "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";

    /**
     * Extra containing the playlist ID.
     *
     * @see Playlist#id
     */
    public static final String EXTRA_PLAYLIST_ID =
            "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Extra containing the Resource ID of an array of Station Files.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Extra containing the Resource ID of an array of Station Names.
     */
    public static final String EXTRA_TITLES_RES_ID =
            "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";

    /**
     * Extra containing the Resource ID of an array of Station Descriptions.
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /**
     * Extra containing the Resource ID of an array of numbers identifying Track Types.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Extra containing whether to save a playlist after expanding it.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The current playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Status.  Questions about current status should be asked by checking the status preference with {@link #readStatus(ContextWrapper contextWrapper)}.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Loads and saves playlist files.
     */
    private volatile Playlist.PlaylistLoader fileLoader;

    /**
     * Expands a playlist.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Local broadcast manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Whether user has cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Gets the action prefix.
     *
     * @return Action prefix.
     */
    public static String getActionPrefix() {
        // Every action and broadcast string above is this prefix plus a suffix, so changing it
        // renames all of them and breaks receivers that match the old strings. The extras use
        // their own fixed prefix and are not affected.
        return "com.qualato.Heavy.Metal.Radio.Radio164674.PlaylistManager.";
    }

    /**
     * Gets the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so the playlist outlives each service instance. It stays null until a load or
        // expand succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Creates an intent that loads the playlist from the given file.
     *
     * @param context   Context.
     * @param sFileName File name of the playlist to load.
     * @return The load intent.
     */
    static Intent createLoadIntent(Context context, String sFileName) {
        final Intent intent = new Intent(
                ACTION_LOAD,
                null, context, Radio164674_PlaylistManager.class
        );
        intent.putExtra(EXTRA_FILENAME, sFileName);
        // Zero means no age limit in loadPlaylist. Without this extra, onHandleIntent uses
        // 86,400,000 ms (24 × 60 × 60 × 1000).
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // Don't bother to expire.
        return intent;
    }

    /**
     * Reads the status setting from the preferences file and returns either the enum or Unknown.
     *
     * @param contextWrapper Context.
     * @return Playlist Status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The file name must match the one in writeStatus, or readers only ever see UNKNOWN.
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.qualato.Heavy.Metal.Radio.Radio164674.PlaylistManager",
                Context.MODE_PRIVATE
        );
        if (preferences != null) {
            // valueOf throws IllegalArgumentException for a name that is not a constant. Stored
            // values come from name(), so renaming a PlaylistStatus constant breaks reading any
            // value written earlier.
            if (preferences.contains("STATUS"))
                result = PlaylistStatus.valueOf(
                        preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())
                );
        }
        return result;
    }

    /**
     * Whether the playlist is currently expanding. Getting status using the preference.
     *
     * @return Whether the playlist is currently expanding.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the persisted value, not the instance field. It keeps the last state
        // written until the next setStatus, even after the service has stopped.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the playlist is currently loading or expanding. Getting status using the preference.
     *
     * @return Whether the playlist is currently loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Whether the playlist is currently saving or expanding. Getting status using the preference.
     *
     * @return Whether the playlist is currently saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist The playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Creates the service.
     */
    public Radio164674_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio164674_PlaylistManager");
    }

    /**
     * Loads a specific playlist from its file and records the resulting status.
     *
     * @param sFileName      File name of the playlist to load.
     * @param maxAgeMSecs max age milliseconds of the playlist file; zero or less means no limit.
     * @return Either the loaded playlist or null.
     */
    private Playlist loadPlaylist(final String sFileName, final long maxAgeMSecs) {

        Playlist playlist = null;

        // Kept in a field so onDestroy and onStartCommand can cancel the load from another thread.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {

            try {

                // Record start time.
                final long start = System.currentTimeMillis();

                // Load the playlist file.
                fileLoader.load(Radio164674_PlaylistManager.this,sFileName);

                // A cancelled or failed load that throws nothing returns null and records
                // CANCELLED_LOADING or ERROR_LOADING.
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {

                    // Record the age.
                    final long playlistAgeMSecs = start - fileLoader.timestamp;

                    // The start time is taken before the load, so the load's own duration is not
                    // counted. Example: a file written 2 hours ago has age 7,200,000, which is at
                    // most 86,400,000, so it is FRESH. A negative age (file time after start)
                    // counts as STALE unless there is no limit.
                    if (
                            maxAgeMSecs <= 0L
                                    || (playlistAgeMSecs >= 0L && playlistAgeMSecs <= maxAgeMSecs)
                            ) {
                        // get the new playlist.
                        playlist = fileLoader.getPlaylist(Radio164674_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent stores it and
                        // broadcasts LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // A stale playlist is not returned, so the caller broadcasts NOT_LOADED
                        // with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    }

                } else {
                    setStatus(fileLoader.isCancelled()
                            ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one. FileNotFoundException is a
                // subclass, and the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                e.printStackTrace();
            }

        }

        return playlist;

    }

    /**
     * Saves the specified playlist to a file.
     *
     * @param playlist  The playlist.
     * @param sFileName The name of the file.
     */
    private void savePlaylist(final Playlist playlist, final String sFileName) {

        // A null or empty file name writes nothing and reports ERROR_SAVING.
        if (playlist != null && sFileName != null && !"".equals(sFileName)) {

            // Set before the write, so onDestroy sees SAVING and leaves the loader running.
            setStatus(PlaylistStatus.SAVING);

            // Create a loader based on that playlist.
            fileLoader = new Playlist.PlaylistLoader(playlist);

            if (fileLoader != null) {


                try {

                    // Write it to a file.
                    fileLoader.save(this, sFileName);

                    // Broadcast the fact that a playlist was just saved.
                    setStatus(PlaylistStatus.SAVED);
                    // The status is committed before broadcasting, so a receiver calling
                    // readStatus sees SAVED.
                    broadcastPlaylistSaved(sFileName);

                } catch (IOException e) {
                    // broadcastError reads the status field, so ERROR_SAVING must be set first to
                    // reach the broadcast.
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    e.printStackTrace();
                    // Broadcast the error.
                    broadcastError(sFileName, null);
                }

            }

        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Broadcast the error.
            broadcastError(sFileName, null);
        }

    }

    /**
     * Sets up the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The local broadcasts reach only receivers registered in this app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any unfinished loading or expanding.
     */
    @Override
    public void onDestroy() {
        // Leave a running save alone.
        if (status != PlaylistStatus.SAVING) {
            if (
                    fileLoader != null &&
                            (fileLoader.isRunning() || fileLoader.isPending())
                    ) {
                // Marks the loader cancelled so its isCancelled() reports it after the service
                // stops.
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (
                expander != null &&
                        (expander.isRunning() || expander.isPending())
                ) {
            // The expander is cancelled whatever the status, including during a save.
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Writes the new status.
     *
     * @param newStatus The current status.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before persisting because broadcastError copies this field into
        // EXTRA_STATUS.
        status = newStatus;
        // commit() writes synchronously, so once this returns other threads calling readStatus see
        // the new value.
        writeStatus("STATUS", newStatus);
    }

    /**
     * Writes a status to the preferences.
     *
     * @param key   Key for the status.
     * @param value Status.
     */
    private void writeStatus(String key, PlaylistStatus value) {
        final SharedPreferences preferences = getSharedPreferences("com.qualato.Heavy.Metal.Radio.Radio164674.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts the fact that an error occurred with a playlist.  The receiver may choose to do something about it.
     */
    private void broadcastError(String sFileName, String sPlaylistId) {

        final Intent statusIntent = new Intent();
        statusIntent.setAction(ACTION_PLAYLIST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever status is current, so callers set the status before calling this.
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (sFileName != null)
            statusIntent.putExtra(EXTRA_FILENAME, sFileName);
        if (sPlaylistId != null)
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, sPlaylistId);
        broadcastManager.sendBroadcast(statusIntent);

    }

    /**
     * Broadcasts the fact that a playlist was just saved.  The receiver may choose to do something about it.
     */
    private void broadcastPlaylistSaved(String sFileName) {

        // Broadcast the fact that a playlist was just saved.
        final Intent statusIntent = new Intent();
        statusIntent.setAction(ACTION_PLAYLIST_SAVED);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_FILENAME, sFileName);
        broadcastManager.sendBroadcast(statusIntent);

    }

    /**
     * Handles single intent.
     *
     * @param intentIn Single Intent.
     */
    @Override
    protected void onHandleIntent(Intent intentIn) {

        // Intents are handled one at a time on the worker thread in arrival order. A CANCEL queued
        // behind a long job would arrive too late here, which is why onStartCommand handles it.
        if (intentIn != null) {

            final String action = intentIn.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Written before the file name is checked, so an invalid request goes through
                // LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                String sFileName = intentIn.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long lMaxAgeMSecs = intentIn.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Only with a valid file name.
                if (sFileName != null && !"".equals(sFileName)) {

                    // Get the playlist.
                    Playlist playlist = loadPlaylist(sFileName, lMaxAgeMSecs);

                    // The expander field lasts across intents in one service instance. A cancel
                    // during an earlier expand therefore also makes this load count as cancelled.
                    if (!cancelled &&
                            (fileLoader == null || !fileLoader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())
                            ) {
                        if (playlist != null) {
                            // Broadcast the fact that a playlist was just loaded.
                            if (playlist != null) {
                                final Intent statusIntent = new Intent();
                                statusIntent.setAction(ACTION_PLAYLIST_LOADED);
                                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting, so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                statusIntent.putExtra(EXTRA_FILENAME, sFileName);
                                statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(statusIntent);
                            }
                        } else {
                            // Broadcast the fact that a playlist was just not loaded.
                            final Intent statusIntent = new Intent();
                            statusIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                            statusIntent.putExtra(EXTRA_STATUS, status.name());
                            statusIntent.putExtra(EXTRA_FILENAME, sFileName);
                            broadcastManager.sendBroadcast(statusIntent);
                        }
                    } else {
                        // Cancelled.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // Any playlist that was loaded is dropped, and currentPlaylist keeps its
                        // previous value.
                        broadcastError(sFileName, null);
                    }

                } else {
                    // Reached for a missing or empty file name.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sFileName, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {

                // Persisted first so isExpanding callers see it for the whole build.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;

                // Expanding needs a current playlist, whose id and metadata seed the builder.
                final Playlist playlistOld = getCurrentPlaylist();
                if (playlistOld != null) {
                    String sPlaylistId = playlistOld.id;
                    // All four extras must name string-array resources. A missing extra gives 0,
                    // for which getStringArray throws Resources.NotFoundException.
                    final int iFilesResId = intentIn.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int iTitlesResId = intentIn.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int iDescriptionsResId = intentIn.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int iTrackTypesResId = intentIn.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String sSaveFileName = intentIn.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set. A null file name still passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean bSaveAfterExpanding =
                            (!"".equals(sSaveFileName) && intentIn.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false));

                    // The cancel flag is read only once, before the build. A cancel during the
                    // build shows up through expander.isCancelled() below.
                    if (cancelled) {
                        // Cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistOld.id);
                        return;
                    } else {
                        if (playlistOld != null) {

                            final Resources resources = getResources();
                            if (resources != null) {

                                // Kept in a field so onDestroy and onStartCommand can cancel the
                                // build.
                                expander = new Playlist.PlaylistBuilder(playlistOld.id, playlistOld.folder);
                                if (expander != null) {

                                    // Get the string arrays.
                                    final String[] filesArray = resources.getStringArray(iFilesResId);
                                    final String[] titlesArray = resources.getStringArray(iTitlesResId);
                                    final String[] descriptionsArray = resources.getStringArray(iDescriptionsResId);
                                    final String[] trackTypesArray = resources.getStringArray(iTrackTypesResId);

                                    // Metadata is copied from the old playlist. The tracks come
                                    // from the resource arrays.
                                    expander.version = playlistOld.version;
                                    expander.author = playlistOld.author;
                                    expander.description = playlistOld.description;
                                    expander.website = playlistOld.website;
                                    final Playlist playlistComplete = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                                    playlist = playlistComplete;

                                }

                            }

                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        // Cancelled.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sPlaylistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Called with the expanded playlist. currentPlaylist is replaced only
                            // below.
                            AudioService.onPlaylistExpanded(playlist);

                            // Broadcast the fact that a playlist was just expanded.
                            if (playlist != null) {
                                final Intent statusIntent = new Intent();
                                statusIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(statusIntent);
                            }
                            // The save runs after the EXPANDED broadcast and moves the stored
                            // status on to SAVING and then SAVED or ERROR_SAVING.
                            if (bSaveAfterExpanding) {
                                savePlaylist(playlist, sSaveFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sPlaylistId);
                        }
                    }

                } else {

                    // Null playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No current playlist, so neither a file name nor a playlist id can be
                    // reported.
                    broadcastError(null, null);

                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);
                // A null current playlist makes savePlaylist report ERROR_SAVING.
                Playlist playlist = getCurrentPlaylist();
                String sFileName = intentIn.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, sFileName);

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancelling is handled in onStartCommand.

            }
        }

    }

    /**
     * Gets called each time the Service is started.
     *
     * @param intent  Intent passed to the Service.
     * @param flags   Flags.
     * @param startId Start ID.
     * @return The result of the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Check for cancellation.
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so a CANCEL takes effect
            // while an earlier intent is still being handled.
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Nothing resets this flag, so later loads in this instance report cancelled until
                // the service is recreated.
                cancelled = true;
                // Cancel the process.
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service even with intents still queued. onDestroy then cancels any
                // loader or expander left running.
                stopSelf();
            }
        }

        // The superclass queues every intent, CANCEL included, and onHandleIntent ignores CANCEL.
        return super.onStartCommand(intent, flags, startId);

    }

}
