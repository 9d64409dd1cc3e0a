/*
 * Runs playlist work on an IntentService worker thread: LOAD, EXPAND and SAVE intents are handled
 * one at a time in onHandleIntent, while CANCEL is caught earlier in onStartCommand so it can flag
 * the work already running. Each step records a PlaylistStatus in the volatile field and in
 * private SharedPreferences under "STATUS", and the static isLoading, isExpanding and isSaving
 * helpers read it back from there. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which EXPAND and SAVE then use as their input. Results go out as local
 * broadcasts with filename, playlist id or status extras.
 */
package com.qualato.Heavy.Metal.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio76308_PlaylistManager extends IntentService {
    /**
     * Last value given to setStatus. It is volatile because onStartCommand and onDestroy run on
     * the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Loader from the latest load or save. onStartCommand and onDestroy can mark it CANCELLED from
     * the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Builder from the latest expand. It is kept after the expand ends and is cancelled the same
     * way as the loader.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only a CANCEL intent sets this, and nothing resets it. After it is set, later LOADs in this
     * instance report CANCELLED_LOADING, and EXPANDs that find a current playlist report
     * CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * Created in onCreate and used by every broadcast, so all results stay inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service, which stops once its queue is empty. A successful LOAD
     * or EXPAND sets it, as does setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Radio76308_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio76308_PlaylistManager");
    }

    /**
     * Puts a max age of 0, which loadPlaylist reads as no limit, so the file is accepted however
     * old it is.
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent i = new Intent("com.qualato.Heavy.Metal.Radio.Radio76308.PlaylistManager.action.LOAD", null, c,
                Radio76308_PlaylistManager.class);
        i.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns null when the loader is cancelled or still running, when the file is not a playlist
     * or is stale, or when an exception occurs. Each case except the first two sets its own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        // Stored in the field before load() so that a CANCEL handled on the main thread can mark
        // this loader CANCELLED while it reads.
        loader = new Playlist.PlaylistLoader();
        try {
            if (null != loader) {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load ends in ERROR_LOADING. A load that was cancelled or is still
                // running makes no status change here, so LOADING stays in place and the result is
                // null.
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else if (!loader.isCancelled() && !loader.isRunning()) {
                    // Age is the time from the loader's timestamp to when loading began. Example:
                    // with maxAgeMillis 86400000 and a timestamp 7200000 ms before start, age is
                    // 7200000, so the file is fresh; a negative age counts as stale when a limit
                    // is set.
                    long age = start - loader.timestamp;
                    //
                    // If maxAgeMillis is not specified, or the file is younger than maxAgeMillis,
                    // it's considered "fresh" and we proceed. Otherwise, we set the status to
                    // PlaylistStatus.STALE.
                    //
                    if (maxAgeMillis <= 0L || age >= 0 && age <= maxAgeMillis) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist before onHandleIntent sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.qualato.Heavy.Metal.Radio.Radio76308.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus
                        .UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Common start of this service's action and broadcast names. For example, the prefix plus
     * "action.LOAD" gives the LOAD action.
     */
    public static String getActionPrefix() {
        return "com.qualato.Heavy.Metal.Radio.Radio76308.PlaylistManager.";
    }

    /**
     * Sets the playlist that EXPAND and SAVE work on, without going through LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Needs a playlist and a non-empty filename, otherwise it reports ERROR_SAVING at once. On
     * success the status goes SAVING, then SAVED, and PLAYLIST_SAVED is broadcast. An IOException
     * leaves success false, and the method ends in ERROR_SAVING with an ERROR broadcast that
     * carries the filename.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        boolean success = false;
        if (null == playlistToSave || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Storing the loader in the field puts it within reach of onDestroy, which leaves it alone
        // while the status is SAVING.
        loader = new Playlist.PlaylistLoader(playlistToSave);
        if (null == loader) {
            return;
        }
        try {
            loader.save(this, filename);
            success = true;
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Each change is written through to SharedPreferences, so readStatus sees it from other
     * components even after this service stops.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction("com.qualato.Heavy.Metal.Radio.Radio76308.PlaylistManager.broadcast.PLAYLIST_SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(
                "com.qualato.Heavy.Metal.Radio.Radio76308.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is updated before setStatus
                // returns and before any broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Callers set the status first, because its name goes into the STATUS extra. The filename and
     * playlist id extras are added only when non-null, so receivers must allow either one to be
     * missing.
     */
    private void broadcastError(String filename, final String playlistId) {
        Intent i = new Intent();
        i.setAction("com.qualato.Heavy.Metal.Radio.Radio76308.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            i.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            i.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status, not the field, so it also works from outside the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here as well as LOADING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as saving here as well as SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so this field is set before any broadcast
        // method uses it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless the status is SAVING, a running or pending loader is marked CANCELLED. The
        // expander below is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled one at a time on the worker thread, so LOAD, EXPAND and SAVE never
        // overlap. An action that is not listed does nothing.
        if (null != intent) {
            final String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.Radio76308.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first, so isLoading reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the limit defaults to 86400000 ms, which is one day.
                final long maxAge = intent.getLongExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (null != filename && !"".equals(filename)) {
                    final Playlist playlistLoaded = loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loadPlaylist returns and comes first. A
                    // playlist it returned is then dropped and not stored in currentPlaylist.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlistLoaded != null) {
                        if (null != playlistLoaded) {
                            Intent loaded = new Intent();
                            loaded.setAction("com.qualato.Heavy.Metal.Radio.Radio76308.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful load replaces currentPlaylist. Any failure keeps
                            // the previous playlist.
                            currentPlaylist = playlistLoaded;
                            loaded.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
                            loaded.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistLoaded.id);
                            broadcastManager.sendBroadcast(loaded);
                        }
                    } else {
                        // The STATUS extra carries whatever loadPlaylist left: NOT_FOUND, STALE,
                        // ERROR_LOADING, or LOADING if the loader neither failed nor finished.
                        Intent notloaded = new Intent();
                        notloaded.setAction("com.qualato.Heavy.Metal.Radio.Radio76308.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notloaded.addCategory(Intent.CATEGORY_DEFAULT);
                        notloaded.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", this.status.name());
                        notloaded.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notloaded);
                    }
                } else {
                    // A null or empty filename skips loading altogether.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76308.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on currentPlaylist. If none is set, it ends in ERROR_EXPANDING with
                // an ERROR broadcast that has no filename or id.
                Playlist playlist = currentPlaylist;
                Playlist playlistExpanded = null;
                String oldPlaylistId = null;
                if (playlist != null) {
                    oldPlaylistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The caller must supply all four string-array resource ids, because
                // getStringArray is called on each one.
                final int filesId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descsId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
                // Saving after expanding needs the flag and a filename other than "". A null
                // filename still passes this test and is then turned away by savePlaylist with
                // ERROR_SAVING.
                final boolean saveAfterExpanding = "".equals(filename) ?
                        false : intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources res = this.getResources();
                    if (null != res) {
                        // The builder keeps the old id and name, copies source, description,
                        // author and type, and adds tracks from the four arrays, so the expanded
                        // playlist keeps the same id.
                        this.expander = new Playlist.PlaylistBuilder(
                                playlist.id, playlist.name
                        );
                        if (null != expander) {
                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descsId);
                            String[] trackTypes = res.getStringArray(typesId);
                            expander.source = playlist.source;
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.type = playlist.type;
                            playlistExpanded = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel from the main thread during the build wins over a built result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else if (playlistExpanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told before currentPlaylist is replaced and before
                    // PLAYLIST_EXPANDED is broadcast.
                    AudioService.onPlaylistExpanded(playlistExpanded);
                    if (null != playlistExpanded) {
                        Intent loaded = new Intent();
                        loaded.setAction("com.qualato.Heavy.Metal.Radio.Radio76308.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlistExpanded;
                        loaded.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
                        broadcastManager.sendBroadcast(loaded);
                    }
                    if (saveAfterExpanding) {
                        // Saving moves the status on from EXPANDED to SAVING, and then to SAVED or
                        // ERROR_SAVING.
                        savePlaylist(playlistExpanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76308.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76308.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
            if ("com.qualato.Heavy.Metal.Radio.Radio76308.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service whatever is still queued, which
                // leads to onDestroy.
                this.stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, CANCEL included, where CANCEL
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
