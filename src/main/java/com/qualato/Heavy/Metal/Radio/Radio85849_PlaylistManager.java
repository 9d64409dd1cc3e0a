/*
 * Background worker that loads, expands and saves playlists, handling LOAD, EXPAND and SAVE
 * intents one at a time on its worker thread and reporting each outcome through local broadcasts.
 * LOAD reads a playlist file, rejects it when it is older than a maximum age, and stores the
 * result in the static currentPlaylist. EXPAND builds a new playlist from that one plus track data
 * in string-array resources, and SAVE writes currentPlaylist to a file. Every state change goes
 * through setStatus, which also writes the status name to private shared preferences, so
 * readStatus, isLoading, isExpanding and isBusy can report it from other components. A CANCEL
 * intent is acted on in onStartCommand as it arrives: it sets a flag and cancels whichever loader
 * or builder is active.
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

public class Radio85849_PlaylistManager extends IntentService {

    // actions
    public static final String action_prefix = "com.qualato.Heavy.Metal.Radio.Radio85849.PlaylistManager.";
    /**
     * CANCEL is acted on in onStartCommand; the other three actions are handled in onHandleIntent.
     */
    public static final String ACTION_LOAD = action_prefix + "action.LOAD";
    public static final String ACTION_CANCEL = action_prefix + "action.CANCEL";
    public static final String ACTION_SAVE = action_prefix + "action.SAVE";
    public static final String ACTION_EXPAND = action_prefix + "action.EXPAND";

    // broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = action_prefix + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = action_prefix + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = action_prefix + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = action_prefix + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = action_prefix + "broadcast.ERROR";

    // extras
    public static final String EXTRA_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TITLES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";

    // shared preferences
    private static final String SP_FILE = "com.qualato.Heavy.Metal.Radio.Radio85849.PlaylistManager";
    /**
     * setStatus stores PlaylistStatus.name() under this key, and readStatus parses it back with
     * valueOf.
     */
    private static final String SP_STATUS = "STATUS";

    /**
     * Holds the loader of the current load or save, replaced by each loadPlaylist and savePlaylist
     * call. It is volatile because onStartCommand and onDestroy read it on the main thread while
     * the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Holds the builder of the most recent EXPAND and is kept after that expand finishes, so later
     * cancellation checks in LOAD still see it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives one service instance. LOAD and EXPAND replace it, SAVE and EXPAND
     * read it, and other classes use getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only by a CANCEL intent and never cleared here, so any LOAD or EXPAND this instance
     * handles afterwards ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. broadcastError and the NOT_LOADED broadcast read it, so
     * it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio85849_PlaylistManager () {
        // IntentService uses this name for its worker thread.
        super("Radio85849_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which loadPlaylist treats as no age limit because its staleness test
     * requires a positive value.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio85849_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);  // always use cache (if available)
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every result in onHandleIntent is sent through broadcastManager, so it has to be set
        // here before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // don't cancel a save in progress
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            // During a save playlistFile holds the saving loader, so the SAVING check is what
            // spares it. A pending or running load is marked CANCELLED by setting its state
            // directly.
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // An unfinished expansion is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, so a CANCEL takes effect while
        // onHandleIntent may still be busy with an earlier intent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service runs onDestroy, which cancels again any loader or builder still
            // pending or running.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, a file older than 86,400,000 ms (one day) counts as stale.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A null or empty filename fails straight away as ERROR_LOADING through
            // BROADCAST_ERROR.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation is checked after loadPlaylist returns, so a cancelled load ends as
            // CANCELLED_LOADING even when a playlist was read. The builder test uses whatever
            // expander an earlier EXPAND left behind.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    // broadcast status
                    Intent bc = new Intent();
                    bc.setAction(BROADCAST_PLAYLIST_LOADED);
                    bc.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced only here on success, so a failed or cancelled
                    // load keeps the previous playlist for EXPAND and SAVE.
                    currentPlaylist = playlist;
                    bc.putExtra(EXTRA_FILENAME, filename);
                    bc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bc);
                }
            }
            else { // unable to load the playlist
                // broadcast status
                Intent bc = new Intent();
                bc.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bc.addCategory(Intent.CATEGORY_DEFAULT);
                // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                bc.putExtra(EXTRA_STATUS, status.name());
                bc.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bc);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // EXPAND starts from the playlist left by an earlier LOAD, EXPAND or
            // setCurrentPlaylist. With none, it fails as ERROR_EXPANDING.
            Playlist original = currentPlaylist;
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = original.id;
            // Each resource id defaults to 0 when its extra is missing, so the caller must supply
            // all four string-array ids.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A null filename passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            } else if (original != null) {
                Resources r = getResources();
                if (r != null) {
                    // The new builder keeps the original id and name and copies description,
                    // version, author and imageUrl, so only the tracks come from the resources.
                    expander = new Playlist.PlaylistBuilder(original.id, original.name);
                    if (expander != null) {
                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);
                        expander.description = original.description;
                        expander.version = original.version;
                        expander.author = original.author;
                        expander.imageUrl = original.imageUrl;
                        // expander is stored in the field before building, so a CANCEL or
                        // onDestroy on the main thread can cancel it mid-build.
                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancelled build wins over any result. It is reported with the id read before
            // expanding.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is handed the expanded playlist.
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    // broadcast status
                    Intent bc = new Intent();
                    bc.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bc.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist see the expanded playlist.
                    currentPlaylist = playlist;
                    bc.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bc);
                }
                if (saveAfterExpanding) {
                    // The save uses the new playlist directly and sends its own SAVED or ERROR
                    // broadcast after EXPANDED.
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Writes whatever currentPlaylist holds. savePlaylist rejects a null playlist or
            // filename.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Returns UNKNOWN until some status has been written; otherwise it parses the stored name.
     * Because it reads preferences, it reports the last status even after the service has stopped.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains(SP_STATUS)) {
                status = PlaylistStatus.valueOf(sp.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * An expansion makes isLoading, isExpanding and isBusy all true, while a save makes only
     * isBusy true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return action_prefix;
    }

    static void setCurrentPlaylist (Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns the playlist or null. On null, status gives the reason: ERROR_LOADING, STALE,
     * NOT_FOUND, or still LOADING when the loader was cancelled without failing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile == null) {
            return null;
        }
        try {
            // start is taken before loading, so the file's age is measured from the moment the
            // load began.
            long start = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Example: a start of 10,000 and a timestamp of 4,000 give a diff of 6,000, which is
            // stale when maxAgeMillis is 5,000 but fresh at 86,400,000. A timestamp later than
            // start gives a negative diff, which is also stale.
            long diff = start - playlistFile.timestamp;
            if (maxAgeMillis > 0 && (diff < 0 || diff > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = playlistFile.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService receives the playlist before onHandleIntent broadcasts
            // BROADCAST_PLAYLIST_LOADED.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Writes through a new loader that wraps the playlist and broadcasts SAVED or ERROR. The
     * loader goes into playlistFile, where onDestroy leaves it alone while status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVE has already set SAVING, but the EXPAND path arrives with EXPANDED, so SAVING is set
        // again here.
        setStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference(SP_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent bc = new Intent();
        bc.setAction(BROADCAST_PLAYLIST_SAVED);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bc);
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers must set the failure status first. The
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent bc = new Intent();
        bc.setAction(BROADCAST_ERROR);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            bc.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            bc.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(bc);
    }

    private void saveStatusPreference(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }
}
