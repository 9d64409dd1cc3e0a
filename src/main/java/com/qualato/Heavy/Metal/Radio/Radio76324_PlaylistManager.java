/*
 * Runs playlist loading, expansion from string-array resources, and saving as queued jobs on one
 * background worker, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the intent action to loadPlaylist, the expand branch or savePlaylist. Each step records a
 * status both in a field and in shared preferences, so the static is-checks can read it from any
 * context. A successful load or expansion becomes the static current playlist, which expansion and
 * saving then use as input, so a load or setCurrentPlaylist must come first. Cancellation arrives
 * through onStartCommand on the main thread and flags the running loader or builder.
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

public class Radio76324_PlaylistManager extends IntentService {
    /**
     * Loader for the current load or save job; it is replaced on each load and each save, and
     * onStartCommand and onDestroy mark it cancelled from the main thread while the worker uses
     * it.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    /**
     * Builder for the current expansion, read by onStartCommand and onDestroy so they can cancel
     * it.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Last status set through setStatus; broadcasts report its name, and onDestroy reads it to
     * leave a save running.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and not cleared in this class, so later LOAD and EXPAND jobs in the
     * same service instance also report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives each service instance: set by a successful load or expansion or by
     * setCurrentPlaylist, and used as the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return "com.qualato.Heavy.Metal.Radio.Radio76324.PlaylistManager.";
    }

    public Radio76324_PlaylistManager() {
        super("Radio76324_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist, so a saved copy of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio76324_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress, so
        // destroying the service does not flag a write as cancelled; the builder is cancelled in
        // any status.
        if (!(this.status == PlaylistStatus.SAVING || this.playlistStorage == null)) {
            if (this.playlistStorage.isRunning() || this.playlistStorage.isPending()) {
                this.playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Returns the loaded playlist, or null after setting NOT_FOUND, STALE or ERROR_LOADING; on
     * cancellation it returns null without changing the status, and onHandleIntent then sets
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        this.playlistStorage = new Playlist.PlaylistLoader();
        if (this.playlistStorage != null) {
            try {
                // The time is taken before loading, so the load's own duration does not count
                // toward the file's age.
                long now = System.currentTimeMillis();
                this.playlistStorage.load(this, filename);
                if (this.playlistStorage.isCancelled() || this.playlistStorage.hasFailed()) {
                    if (!this.playlistStorage.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // With a positive max age, a timestamp in the future or older than the limit is
                // stale: max age 1000, now 5000 and timestamp 3000 give an age of 2000, over the
                // limit, so STALE.
                if (maxAgeMS > 0 && (now - this.playlistStorage.timestamp < 0 || now - this.playlistStorage.timestamp > maxAgeMS)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = this.playlistStorage.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e2) {
                e2.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
                // A LOAD intent without this extra gets 86400000 ms, one day; createLoadIntent
                // sets 0 instead.
                long maxAgeMS = intent.getLongExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                // A null or empty filename fails before any loader is created; broadcastError adds
                // the filename only when it is non-null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMS);
                // Cancellation is tested before the null result, so a cancelled load reports
                // CANCELLED_LOADING through the ERROR broadcast rather than PLAYLIST_NOT_LOADED.
                if (this.cancelled || ((this.playlistStorage != null && this.playlistStorage.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent errorBroadcastIntent = new Intent();
                    errorBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    errorBroadcastIntent.addCategory("android.intent.category.DEFAULT");
                    errorBroadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", this.status.name());
                    errorBroadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
                    this.broadcastManager.sendBroadcast(errorBroadcastIntent);
                } else if (playlist != null) {
                    Intent loadedBroadcastIntent = new Intent();
                    loadedBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    loadedBroadcastIntent.addCategory("android.intent.category.DEFAULT");
                    // The playlist becomes current before the broadcast goes out, so a receiver
                    // can read it through getCurrentPlaylist.
                    currentPlaylist = playlist;
                    loadedBroadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
                    loadedBroadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcastManager.sendBroadcast(loadedBroadcastIntent);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a current playlist from an earlier load or setCurrentPlaylist;
                // without one it fails at once.
                Playlist toExpand = currentPlaylist;
                if (toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist = null;
                String toExpandId = toExpand.id;
                // A missing resource-id extra leaves 0 here, so the caller must pass all four
                // array ids for getStringArray to find the arrays.
                int filesResID = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResID = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResID = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResID = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String saveFilename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
                // Saving follows only when the flag is set and the filename is not empty; a null
                // filename passes this test and then fails in savePlaylist with ERROR_SAVING.
                boolean saveAfter = !"".equals(saveFilename) && intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpand.id);
                    return;
                } else {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder starts from the current playlist's id and folder, and its
                        // description, category, author and image URL are copied across before the
                        // four arrays are added as tracks.
                        this.playlistExpander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.folder);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResID);
                            String[] titles = resources.getStringArray(titlesResID);
                            String[] descriptions = resources.getStringArray(descriptionsResID);
                            String[] formats = resources.getStringArray(trackTypesResID);
                            this.playlistExpander.description = toExpand.description;
                            this.playlistExpander.category = toExpand.category;
                            this.playlistExpander.author = toExpand.author;
                            this.playlistExpander.imageUrl = toExpand.imageUrl;
                            expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, formats).build();
                        }
                    }
                }
                // A cancel that arrives during addTracks or build is only seen here, after the
                // work, and is reported with the id captured before expansion.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, toExpandId);
                    return;
                }
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, toExpandId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService learns of the expanded playlist first; then it becomes current
                    // and PLAYLIST_EXPANDED carries its id.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent expandedBroadcastIntent = new Intent();
                        expandedBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedBroadcastIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expandedPlaylist;
                        expandedBroadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        this.broadcastManager.sendBroadcast(expandedBroadcastIntent);
                    }
                    if (saveAfter) {
                        savePlaylist(expandedPlaylist, saveFilename);
                    }
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // SAVE writes whatever playlist is current; savePlaylist sets SAVING again and
                // rejects a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
        // so a CANCEL acts at once on the running loader and builder instead of waiting in the
        // queue.
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                this.cancelled = true;
                if (this.playlistStorage != null) {
                    this.playlistStorage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues the CANCEL intent, and onHandleIntent does no work for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from the write ends in
     * ERROR_SAVING and an ERROR broadcast; success sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The wrapping loader replaces the field, so onStartCommand can cancel it during the save,
        // while onDestroy leaves it alone in SAVING status.
        this.playlistStorage = new Playlist.PlaylistLoader(playlist);
        if (this.playlistStorage != null) {
            try {
                // Keeps the IOException handler valid whatever writeFile declares
                if (false) {
                    throw (IOException) null;
                }
                this.playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes both to the field, for broadcasts, and to shared preferences, for
     * the static checks.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.qualato.Heavy.Metal.Radio.Radio76324.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the job carries
                // on.
                editor.commit();
            }
        }
    }

    /**
     * Gives UNKNOWN when no status has been stored; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.qualato.Heavy.Metal.Radio.Radio76324.PlaylistManager", 0);
        if (prefs == null || !prefs.contains("STATUS")) {
            return status;
        }
        return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * either to be absent.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent errorBroadcastIntent = new Intent();
        errorBroadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorBroadcastIntent.addCategory("android.intent.category.DEFAULT");
        errorBroadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", this.status.name());
        if ((filename != null)) {
            errorBroadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistID != null) {
            errorBroadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        this.broadcastManager.sendBroadcast(errorBroadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent saveBroadcastIntent = new Intent();
        saveBroadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        saveBroadcastIntent.addCategory("android.intent.category.DEFAULT");
        saveBroadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(saveBroadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, not a live service, so they work from any component
     * even when no instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
