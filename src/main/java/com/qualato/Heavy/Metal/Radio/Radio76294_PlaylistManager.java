/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file through a fresh Playlist.PlaylistLoader, EXPAND rebuilds the static current
 * playlist from string arrays in the resources through a Playlist.PlaylistBuilder, and SAVE writes
 * the current playlist to a file. Each step records its status both in a volatile field and in
 * private shared preferences, so static helpers can report progress to other components without a
 * service instance. Results go out as local broadcasts, and a successful load or expand also
 * replaces the static currentPlaylist that later EXPAND and SAVE intents read. Cancelling bypasses
 * the queue: onStartCommand runs on the main thread, sets a flag and cancels the live loader or
 * builder, and the worker checks these after each load or build.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on the service's worker thread and
 * reports the results with local broadcasts.
 */
public class Radio76294_PlaylistManager extends IntentService {
    /**
     * Written by the worker thread and read on the main thread in onDestroy, hence volatile;
     * broadcastError and broadcastPlaylistNotLoaded copy its name into their intents, so it must
     * be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Name of the prefs file that writeStatus fills and readStatus reads back with any
     * ContextWrapper.
     */
    private static final String SHARED_PREFS_NAME = "com.qualato.Heavy.Metal.Radio.Radio76294.PlaylistManager";

    // key under which the status is kept in the shared preferences,
    // so that it can be read by other components
    private static final String STATUS_KEY = "STATUS";

    // actions we receive via intents
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Handled early in onStartCommand, not by waiting its turn in the worker queue.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // actions we broadcast to notify listeners of changes to the playlist
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";


    /**
     * Used in incoming load, save and save-after-expand intents and in outgoing broadcasts alike.
     */
    private static final String EXTRA_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";
    /**
     * Resource ids of string arrays, read as ints defaulting to 0; the four arrays are passed
     * together to addTracks.
     */
    private static final String EXTRA_FILES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Saving after expanding also needs a non-empty EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";

    // maximum age in milliseconds of a stored playlist;
    // a value of 0 or less disables the age check
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // the playlist most recently loaded or expanded
    private static Playlist currentPlaylist = null;

/**
 * Replaced on every load and every save; volatile because onStartCommand and onDestroy cancel it
 * from the main thread while the worker uses it.
 */
private volatile Playlist.PlaylistLoader store;

/**
 * Holds the builder of the latest expansion and is not cleared afterwards; the LOAD branch also
 * consults its cancelled state.
 */
private volatile Playlist.PlaylistBuilder expander = null;

/**
 * Set in onCreate, which runs before any intent is handled, so the broadcast helpers use it
 * without a null check.
 */
private LocalBroadcastManager broadcastManager;

/**
 * Set only in onStartCommand on the main thread and read by the worker, hence volatile.
 */
private volatile boolean cancelled = false;

/**
 * Creates an IntentService.  Invoked by your subclass's constructor.
 */
    public Radio76294_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Radio76294_PlaylistManager");
    }

    @Override
    public void onDestroy() {
        // in case we are destroyed while loading or expanding a playlist,
        // we make sure the loading/expanding of the playlist gets terminated
        if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // The EXPAND branch sees this through isCancelled once build returns and reports
        // CANCELLED_EXPANDING.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // terminate the ongoing load/save/expand operation
                // otherwise it would continue blocking the entire intent queue
                if (store != null) {
                    // Unlike onDestroy, this marks the loader cancelled even while a save is
                    // running.
                    store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The cancel intent is still passed to super below and queued; onHandleIntent does
                // nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio76294_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // 0 turns the age check off, so playlists loaded through this intent are never rejected as
        // stale; an intent without this extra gets a one-day limit in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. For a
     * cancelled loader, the status is left as the caller set it; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // every load uses a new loader
        store = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (store != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                long currentTime = System.currentTimeMillis();
                store.load(this, filename);

                // only a loader that was neither cancelled nor failed yields a playlist
                if (!store.isCancelled() &&
                        !store.hasFailed()) {
                    long expiration = maxAge;
                    long timeStored = store.timestamp;

                    // with a positive maxAge, playlists stored too long ago
                    // (or with a time in the future) are rejected as stale
                    if (maxAge > 0 && (currentTime - timeStored < 0 || currentTime - timeStored > expiration)) {
                        playlist = null;

                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // copies the loaded data to the playlist
                        playlist = store.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before the loaded broadcast;
                        // currentPlaylist is only replaced later, in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                // A missing file maps to NOT_FOUND instead of ERROR_LOADING; this catch must come
                // before the IOException one because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status from the prefs, not from a field, so any component can query it with its
     * own context.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            if (sharedPrefs.contains(STATUS_KEY)) {
                String statusName = sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());

                // Without the key the result stays UNKNOWN; a stored name that matches no
                // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    /**
     * Static, so the ACTION constants above can call it during class initialization.
     */
    public static String getActionPrefix() {
        return "com.qualato.Heavy.Metal.Radio.Radio76294.PlaylistManager.";
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlistToSave, String targetFilename) {
        // A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error
        // broadcast without a playlist id.
        if (playlistToSave == null || targetFilename == null || "".equals(targetFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(targetFilename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Wrapping the playlist in a new loader makes it the one onStartCommand would cancel;
        // onDestroy leaves it alone because the status is SAVING.
        store = new Playlist.PlaylistLoader(playlistToSave);

        if (store != null) {
            // serializes it to disk
            try {
                store.save(this, targetFilename);

                // SAVED is stored before the broadcast, so receivers that read the status see the
                // result.
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(targetFilename);
            }
            catch (IOException ex) {
                ex.printStackTrace();

                setStatus(PlaylistStatus.ERROR_SAVING);

                broadcastError(targetFilename, null);
            }
        }
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // Stored first, so isLoadingOrExpanding reports true for the whole load, including the
            // filename check below.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Without the extra the age limit is one day (DateUtils.DAY_IN_MILLIS).
            long maxAgeInMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);

                broadcastError(filename, null);

                return;
            }

            final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeInMs);

            // Checked after the load, so a cancel that arrives during it ends in CANCELLED_LOADING
            // and an error broadcast even if a playlist was read, and no loaded broadcast is sent.
            if (cancelled || (store != null && store.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);

                return;
            }

            // we notify components whether the playlist was loaded or not
            if (loadedPlaylist != null) {
                broadcastPlaylistLoaded(filename, loadedPlaylist);
            }
            else {
                // A null result covers stale, missing, unreadable and failed files; the broadcast
                // carries the status set in loadPlaylist to tell these apart.
                broadcastPlaylistNotLoaded(filename);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The static is read once here; later changes to it do not affect this expansion.
            final Playlist playlistToExpand = currentPlaylist;

            // no playlist has been loaded yet
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, null);

                return;
            }

            final String playlistId = playlistToExpand.id;

            // A missing id extra stays 0, which names no resource, so getStringArray below throws
            // Resources.NotFoundException.
            int arrayOfFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

            int arrayOfTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

            int arrayOfDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

            int arrayOfTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);

            // Example: a null filename passes the non-empty test, so with the boolean extra true
            // savePlaylist still runs and then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(saveToFilename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist = null;

            // A cancel that arrived before this point ends the expansion before any resources are
            // read.
            if (cancelled) {
                expandedPlaylist = null;

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlistId);

                return;
            }
            // now gets the resources for expanding the playlist
            else if (playlistToExpand != null) {
                Resources res = this.getResources();

                if (res != null) {
                    // expands the playlist with the arrays of track info from the resources
                    expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.folder);

                    if (expander != null) {
                        String[] files = res.getStringArray(arrayOfFilesResId);
                        String[] titles = res.getStringArray(arrayOfTitlesResId);
                        String[] descriptions = res.getStringArray(arrayOfDescriptionsResId);
                        String[] trackTypes = res.getStringArray(arrayOfTrackTypesResId);


                        // Copied before build so the expanded playlist keeps the original's
                        // source, description, name and type.
                        expander.source = playlistToExpand.source;
                        expander.description = playlistToExpand.description;
                        expander.name = playlistToExpand.name;
                        expander.type = playlistToExpand.type;

                        // a non-null playlist means the playlist was
                        // successfully expanded
                        expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                trackTypes).build();

                    }
                }
            }

            // The builder's cancelled state wins over any playlist build returned.
            if (expander != null && expander.isCancelled()) {
                expandedPlaylist = null;

                setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                broadcastError(null, playlistId);

                return;
            }
            else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService receives the expanded playlist. currentPlaylist becomes the
                // expanded one in broadcastPlaylistExpanded.
                AudioService.onPlaylistExpanded(expandedPlaylist);

                // playlist has been expanded so we notify components that need
                // to know about it
                broadcastPlaylistExpanded(expandedPlaylist);

                // Saving runs after the expanded broadcast, so the status then moves on from
                // EXPANDED to SAVING and to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, saveToFilename);
                }
            }
            else {
                // Reached when build returned null or getResources gave null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null or the
            // filename is null or empty.
            setStatus(PlaylistStatus.SAVING);

            String targetFilename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(currentPlaylist, targetFilename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand()
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // updates the playlist's status in the shared prefs
        writeStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String targetFilename) {
        Intent intent = new Intent();

        intent.setAction(ACTION_PLAYLIST_SAVED);
        // Every broadcast here carries CATEGORY_DEFAULT, so a receiver's IntentFilter must include
        // that category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, targetFilename);

        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());

                // commit writes synchronously, so readStatus in other components sees the new
                // value once setStatus returns.
                editor.commit();
            }

        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Null filename or playlist id are left out of the intent, so receivers must allow for
        // either extra missing.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaced before sending, so receivers calling getCurrentPlaylist get the new
            // playlist.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
            Intent intent = new Intent();

            intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();

            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Replaced before sending, as in broadcastPlaylistLoaded.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // These checks read the prefs, so they reflect the last status written, even by a service
        // instance that has since stopped.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
}
