/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. A LOAD reads a playlist file, rejects it when
 * it is older than the allowed age, and on success makes it the shared static current playlist. An
 * EXPAND builds a new playlist from the current playlist's metadata plus tracks taken from
 * resource string arrays, and can chain a save. A SAVE writes the current playlist to a file. Each
 * status change is kept both in a volatile field and in SharedPreferences, so other components can
 * poll it through the static is... helpers. A CANCEL is caught on the main thread in
 * onStartCommand so that it can interrupt a job that is already running.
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
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * </p>
 */
public class Radio76301_PlaylistManager extends IntentService {
    /**
     * Common leading part of the action and broadcast strings below; the extra keys use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.";
    }

    /**
     * Result actions sent through LocalBroadcastManager, so only receivers registered in this
     * app's process get them.
     */
    private static final String BROADCAST_LOADED = "com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = "com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED = "com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED = "com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.broadcast.ERROR";

    /**
     * Request actions handled by onHandleIntent; CANCEL is also intercepted earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by request intents and result broadcasts; FILENAME is used in both
     * directions.
     */
    public static final String EXTRA_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of the four string arrays that an EXPAND request adds as tracks; each is read
     * with a default of 0 when absent.
     */
    public static final String EXTRA_FILES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * SharedPreferences file holding the persisted status under the key STATUS.
     */
    private static final String PREFERENCES_NAME = "com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager";

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing resets it, so later LOAD and EXPAND requests handled by the same instance also end
     * as cancelled.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the last status; broadcastError and broadcastNotLoaded copy its name into
     * the intent, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Job objects from the most recent request, kept so onStartCommand and onDestroy can cancel
     * them from the main thread; savePlaylist also reuses the loader field for writing.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives a service instance and other classes can reach it; EXPAND and SAVE
     * start from it, so without a prior LOAD or setCurrentPlaylist call they end with
     * ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcaster;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the value persisted by writeStatus and falls back to UNKNOWN when nothing is stored;
     * because it lives in SharedPreferences, callers can check it without a reference to a running
     * service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS"))
                status = PlaylistStatus.valueOf(settings.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public Radio76301_PlaylistManager() {
        super("Radio76301_PlaylistManager");
    }

    /**
     * Sends a max age of 0, which turns off the staleness check in loadPlaylist; the one-day
     * default applies only when the extra is missing entirely.
     */
    static Intent newLoadIntent(Context from, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, from,
                Radio76301_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is left alone while saving, because during a save the loader field holds the save
     * job rather than a load.
     */
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null)
            if (loader.isPending() || loader.isRunning()) {
                // mark the loader 'cancelled'
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

        if (expander != null)
            if (expander.isPending() || expander.isRunning()) {
                // cancel the expander
                expander.cancel();
            }

        super.onDestroy();
    }

    /**
     * Runs on the main thread as each start request arrives, before IntentService queues it, so a
     * CANCEL can flag and stop the job the worker thread is running right now; the intent is still
     * handed to super and reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Called on the worker thread for each queued intent in turn; each branch first sets a
        // working status for the is... helpers, and every exit from the LOAD and EXPAND branches
        // sets a final status and sends at least one broadcast.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default of 86,400,000 ms applies only when the extra is absent.
                final long maxAgeMillisecs = intent
                        .getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS,
                                // milliseconds in a day:
                                24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Checked after the load returns, because a cancel from the main thread can arrive
                // at any point during it; the result is then not broadcast, and CANCELLED_LOADING
                // replaces whatever status loadPlaylist set.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null here means loadPlaylist set STALE, NOT_FOUND or ERROR_LOADING, and the
                // NOT_LOADED broadcast carries that status so receivers can tell these cases
                // apart.
                if (playlist == null)
                    broadcastNotLoaded(filename);
                else
                    broadcastLoaded(playlist, filename);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = Radio76301_PlaylistManager
                        .getCurrentPlaylist();
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is copied before building so the error broadcasts below can name the base
                // playlist.
                final String basePlaylistId = basePlaylist.id;
                final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                        0);
                final int descriptionResId = intent.getIntExtra(
                        EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeResId = intent.getIntExtra(
                        EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving is chained only when the flag is set and the filename is not empty; a
                // null filename passes this test, and savePlaylist then ends with ERROR_SAVING.
                final boolean saveAfterExpand = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else {
                    // expand base playlist with the contents of other resource
                    // arrays
                    Resources res = getResources();
                    if (res != null) {
                        // The builder takes the base playlist's id and folder and copies its
                        // description, author, image URL and website; tracks are added from the
                        // four resource arrays.
                        expander = new Playlist.PlaylistBuilder(
                                basePlaylist.id, basePlaylist.folder);
                        if (expander != null) {
                            String[] files = res.getStringArray(fileResId);
                            String[] titles = res.getStringArray(titleResId);
                            String[] descriptions = res
                                    .getStringArray(descriptionResId);
                            String[] audioTypes = res
                                    .getStringArray(trackTypeResId);
                            expander.description = basePlaylist.description;
                            expander.author = basePlaylist.author;
                            expander.imageUrl = basePlaylist.imageUrl;
                            expander.website = basePlaylist.website;
                            expandedPlaylist = expander.addTracks(files, titles,
                                    descriptions, audioTypes).build();
                        }
                    }
                }
                // Cancellation is checked before the null result, so a cancelled build reports
                // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                if (expander != null && expander.isCancelled()) {
                    // playlist was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
                }
                // AudioService is told before the EXPANDED broadcast, which also makes the
                // expanded playlist current, so a later SAVE request writes it.
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is passed the expanded playlist.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastExpanded(expandedPlaylist);
                if (saveAfterExpand) {
                    savePlaylist(expandedPlaylist, filename);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // Writes whatever playlist is current when this intent is handled, which may be
                // one that an earlier queued request loaded or expanded.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
                return;
            }
        }
    }

    /**
     * Returns a playlist only when the load succeeds and the playlist is not stale. Otherwise it
     * returns null, and the status says why unless the load was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is read before loading starts, so the age is measured from the start of
                // the request.
                long currentTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long ageInMillisecs = currentTimeMillisecs
                            - loader.timestamp;
                    // Example with the one-day default: a timestamp two days back gives an age of
                    // 172,800,000 ms, which is over 86,400,000, so the status becomes STALE and
                    // null is returned; a timestamp later than now gives a negative age and is
                    // also STALE; with a max age of 0, any timestamp is accepted.
                    if (maxAgeMillisecs > 0
                            && (ageInMillisecs < 0 || ageInMillisecs > maxAgeMillisecs)) {
                        // playlist is older than max. allowed age
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // A fresh playlist reaches AudioService here, before onHandleIntent checks
                        // for cancellation and broadcasts.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is caught ahead of its superclass IOException, so a
                // missing file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, is rejected before any write, and
        // ERROR_SAVING is reported with whatever filename was given.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // A loader wrapping the given playlist does the write; holding it in the shared field is
        // why onDestroy skips the loader while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
            // Returning here skips the ERROR_SAVING tail, which only an IOException reaches.
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Every status change goes through here, so the volatile field and the persisted copy stay
     * equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value; callers run on the worker thread, so the blocking write does not hold up
                // the main thread.
                editor.commit();
            }
        }
    }

    /**
     * Sends the status name with an optional filename and playlist id; null arguments are left out
     * of the intent rather than sent as null extras.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current only when the LOADED broadcast goes out, so a cancelled
            // or stale load leaves the previous current playlist in place.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * These checks read the persisted value, so they reflect the last setStatus call even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
}
