/*
 * Runs playlist LOAD, EXPAND and SAVE requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast: loaded, not loaded, expanded, saved or
 * error. Every step goes through setStatus, which updates the in-memory status and also persists
 * it in shared preferences, so other components can poll progress through readStatus and the
 * isExpanding-style helpers without a service instance. The static loadedPlaylist is shared state:
 * it is filled by a successful load or expansion, or by setLoadedPlaylist, and EXPAND and SAVE
 * read it, so they need a playlist in place first. CANCEL is acted on in onStartCommand on the
 * main thread. There it flags the running loader or expander as cancelled while the worker thread
 * is still busy.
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

public
class Radio81426_PlaylistManager extends IntentService {
    /**
     * The trailing dot lets names be appended directly. For example, ACTION_LOAD becomes
     * "com.qualato.Heavy.Metal.Radio.Radio81426.PlaylistManager.action.LOAD".
     */
    public  static final String APP_PACKAGE           = "com.qualato.Heavy.Metal.Radio.Radio81426.";
    private static final String PACKAGE_PREFIX        = "com.qualato.Heavy.Metal.Radio.";
    private static final String ACTION_PREFIX         = APP_PACKAGE + "PlaylistManager.action.";
    private static final String BCAST_ACTION_PREFIX   = APP_PACKAGE + "PlaylistManager.broadcast.";
    public  static final String PREFS_NAME            = APP_PACKAGE + "PlaylistManager";
    /**
     * Key under PREFS_NAME that holds the enum name of the current PlaylistStatus; writeStatus
     * writes it and readStatus parses it back.
     */
    private static final String         PREFS_STATUS_KEY  = "STATUS";
            /**
             * Extras use PACKAGE_PREFIX, which lacks the "Radio81426." segment that actions have,
             * so the key for FILENAME is
             * "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME"; callers must use
             * these constants rather than building keys from APP_PACKAGE.
             */
            static final String         EXTRA_PREFIX      = PACKAGE_PREFIX  + "PlaylistManager.extra.";
            static final String ACTION_LOAD          = ACTION_PREFIX   + "LOAD";
    private static final String ACTION_EXPAND        = ACTION_PREFIX   + "EXPAND";
    private static final String ACTION_SAVE          = ACTION_PREFIX   + "SAVE";
    private static final String ACTION_CANCEL        = ACTION_PREFIX   + "CANCEL";
    static final String             EXTRA_FILENAME            = EXTRA_PREFIX + "FILENAME";
    static final String             EXTRA_MAX_AGE_MILLISECS   = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String             EXTRA_PLAYLIST_ID         = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String             EXTRA_STATUS              = EXTRA_PREFIX + "STATUS";
    static final String             EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String             EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String             EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String             EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String             EXTRA_SAVE_AFTER_EXPANDING= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String      BCAST_PLAYLIST_LOADED     = BCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String      BCAST_PLAYLIST_NOT_LOADED = BCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String      BCAST_PLAYLIST_EXPANDED   = BCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String      BCAST_PLAYLIST_SAVED      = BCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String      BCAST_ERROR               = BCAST_ACTION_PREFIX + "ERROR";
    /**
     * Set in onCreate, and every broadcast goes through it, so results reach only receivers
     * registered with LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy flag these objects as cancelled on the main
     * thread while onHandleIntent uses them on the worker thread; a new loader is made for each
     * load and each save.
     */
    private volatile Playlist.PlaylistLoader  playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so after it is set every later
     * LOAD or EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Broadcasts copy this into EXTRA_STATUS, so callers set it through setStatus before sending
     * an error or not-loaded broadcast.
     */
    private volatile PlaylistStatus    status;
    private static   Playlist          loadedPlaylist;

    public Radio81426_PlaylistManager() {
        super("Radio81426_PlaylistManager");
        // Only the in-memory value starts as UNKNOWN; the stored preference keeps whatever an
        // earlier instance wrote until the first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Passing 0 as the maximum age turns off the staleness check in loadPlaylist, so a saved
     * playlist of any age is accepted, unlike an intent without this extra.
     */
    static Intent
    createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Radio81426_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or failed, and sets
     * the status to match. A cancelled loader returns without changing status.
     */
    private Playlist
    loadPlaylist(String filename, long  maxAgeMS) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) try {
            // Taken before the read so that a slow load does not add to the measured age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            if (playlistLoader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                return playlist;
            long ageMS = now - playlistLoader.timestamp;
            // A non-positive maxAgeMS skips the check. With maxAgeMS 86400000 and a file stamped
            // 90000000 ms before now, ageMS 90000000 exceeds it and the result is STALE; a stamp
            // later than now gives a negative age and is also STALE.
            if ((maxAgeMS > 0) && ((ageMS < 0) || (ageMS > maxAgeMS))) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            // The loaded playlist is handed to AudioService here; the shared loadedPlaylist field
            // is only replaced later, by broadcastPlaylistLoaded.
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted value rather than a field, so any component can ask with its own
     * context; it returns UNKNOWN when nothing is stored, and a stored string that is not a
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus
    readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences savedPlaylistPrefs = cw.getSharedPreferences(PREFS_NAME, 0);
        if ((savedPlaylistPrefs != null) && savedPlaylistPrefs.contains(PREFS_STATUS_KEY)) {
            String statusAsString = savedPlaylistPrefs.getString(PREFS_STATUS_KEY, status.name());
            status = PlaylistStatus.valueOf(statusAsString);
        }
        return status;
    }

    /**
     * The returned string is a prefix of every ACTION_ and BCAST_ name in this class.
     */
    public static String
    getActionPrefix() {
        return APP_PACKAGE + "PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests read.
     */
    static void
    setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, gives ERROR_SAVING plus an error broadcast.
     * Otherwise the status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an
     * error broadcast if the write throws IOException.
     */
    private void
    savePlaylist(Playlist playlist, String filename) {
        boolean cancel = true;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            cancel = false;
            setStatus(PlaylistStatus.SAVING);
            // Wrapping the playlist in a fresh loader also makes it the object that onStartCommand
            // flags on CANCEL.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
        }
        if (cancel) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        if (playlistLoader == null)
            return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void
    setStatus(PlaylistStatus newStatus) {
        // The field is assigned first because broadcasts sent after this call read it for
        // EXTRA_STATUS.
        status = newStatus;
        writeStatus(PREFS_STATUS_KEY, status);
    }

    /**
     * Carries only the filename; receivers learn the status through readStatus if needed.
     */
    private void
    broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Mode 0 is private to the app, and commit writes synchronously, so a readStatus right after
     * this returns the new value.
     */
    private void
    writeStatus(String key, PlaylistStatus status) {
        SharedPreferences savedPlaylistPrefs = getSharedPreferences(PREFS_NAME, 0);
        if (savedPlaylistPrefs == null)
            return;
        SharedPreferences.Editor prefsEditor = savedPlaylistPrefs.edit();
        if (prefsEditor == null)
            return;
        prefsEditor.putString(key, status.name());
        prefsEditor.commit();
    }

    /**
     * EXTRA_STATUS is always present and tells which step failed, such as ERROR_LOADING or
     * CANCELLED_EXPANDING; filename and playlist id are added only when non-null.
     */
    private void
    broadcastError(String filename, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcaster.sendBroadcast(errorIntent);
    }

    static Playlist
    getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These three helpers read the persisted status, so a value written by an earlier instance
     * keeps counting until the next setStatus.
     */
    static boolean
    isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean
    isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus loadStatus = readStatus(cw);
        return ((loadStatus == PlaylistStatus.LOADING) || (loadStatus == PlaylistStatus.EXPANDING));
    }

    static boolean
    isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus loadStatus = readStatus(cw);
        return ((loadStatus == PlaylistStatus.SAVING) || (loadStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void
    onCreate() {
        super.onCreate();
        // Must be ready before onHandleIntent sends anything; IntentService calls onCreate before
        // handling the first intent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void
    onDestroy() {
        // A pending or running loader is flagged cancelled unless the status is SAVING, so a save
        // in progress is left alone; a pending or running expander is always cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void
    onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so even a rejected request
            // overwrites the stored status.
            setStatus(PlaylistStatus.LOADING);
            final String  filename  = intent.getStringExtra(EXTRA_FILENAME);
            final long    maxAgeMS  = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // Default to 1 day in millisecs
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMS);
            // Checked after loading so that a CANCEL arriving mid-load overrides the status
            // loadPlaylist set and reports CANCELLED_LOADING, even if the file was read.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // On success the broadcast also makes this the shared loadedPlaylist. Otherwise the
            // not-loaded broadcast carries the status loadPlaylist left: STALE, NOT_FOUND or
            // ERROR_LOADING.
            if (playlist != null)
                broadcastPlaylistLoaded(filename, playlist);
            else {
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(notLoadedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // This local shadows the static field, so for the rest of this branch loadedPlaylist
            // means this snapshot even after broadcastPlaylistExpanded replaces the field.
            Playlist loadedPlaylist = getLoadedPlaylist();
            if (loadedPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept so that the error broadcasts below carry the id of the playlist being expanded.
            String origPlaylistId = loadedPlaylist.id;
            Playlist playlist = null;
            int langResId   =  intent.getIntExtra(EXTRA_FILES_RES_ID, 0); // Default to 0 if no value sent
            int titlesResId =  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descResId   =  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typesResId  =  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean  saveExpanded = false;
            // An empty filename turns saving off; a null filename still reads the flag, and
            // savePlaylist then reports ERROR_SAVING.
            if (!("".equals(filename)))
                saveExpanded = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // A failed expansion leaves playlist null and falls through to the checks below
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            } else if (loadedPlaylist != null) {
                Resources res = getResources();
                if (res != null) {
                    // The new builder keeps the loaded playlist's id, name, current index, repeat
                    // mode and shuffle mode, and adds tracks from four string arrays read from
                    // resources.
                    playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.name);
                    if (playlistExpander != null) {
                        final String[] files  =  res.getStringArray(  langResId);
                        final String[] titles =  res.getStringArray( titlesResId);
                        final String[] descs  =  res.getStringArray(   descResId);
                        final String[] types  =  res.getStringArray(  typesResId);
                        playlistExpander.currentIndex = loadedPlaylist.getCurrentIndex();
                        playlistExpander.repeatMode   = loadedPlaylist.repeatMode;
                        playlistExpander.shuffleMode  = loadedPlaylist.shuffleMode;
                        playlistExpander.currentIndex = loadedPlaylist.getCurrentIndex();
                        playlist = playlistExpander.addTracks(files, titles, descs, types).build();
                    }
                }
            }
            // Checked after building so that a CANCEL arriving during expansion wins over a
            // finished result.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, origPlaylistId);
                return;
            }
            // On success AudioService is told first, then the broadcast replaces the shared
            // playlist. If saving follows, the final stored status is SAVED or ERROR_SAVING rather
            // than EXPANDED.
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                broadcastPlaylistExpanded(playlist);
                if (saveExpanded)
                    savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, origPlaylistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves the shared playlist; if none has been loaded or set, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL can reach a
     * loader or expander that the worker thread is still using.
     */
    @Override
    public int
    onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            stopSelf();
        }
        // Every intent, CANCEL included, is still passed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private void
    broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        if (playlist == null)
            return;
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(BCAST_PLAYLIST_LOADED);
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Stored before sending, so the new playlist is in place when any receiver runs and calls
        // getLoadedPlaylist.
        loadedPlaylist = playlist;
        loadedIntent.putExtra(EXTRA_FILENAME, filename);
        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(loadedIntent);
    }

    private void
    broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist == null)
            return;
        Intent expandedIntent = new Intent();
        expandedIntent.setAction(BCAST_PLAYLIST_EXPANDED);
        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the expanded playlist replaces the shared one before receivers run;
        // only its id is sent.
        loadedPlaylist = playlist;
        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(expandedIntent);
    }

}
