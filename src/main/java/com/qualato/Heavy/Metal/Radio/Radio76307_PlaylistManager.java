/*
 * Runs playlist work one request at a time on an IntentService worker thread: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. Each outcome is reported as a local broadcast. A single
 * static Playlist passes data between requests, so EXPAND and SAVE act on whatever the last
 * successful LOAD or EXPAND stored there. Every stage change goes through setStatus, which keeps a
 * volatile copy for this instance and writes the name to shared preferences, so the static
 * is…Expanding checks can read it from any component without a service instance. CANCEL is handled
 * in onStartCommand on the main thread, which flags the running loader or builder, because queued
 * intents would only be seen after the work in progress ends.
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

public class Radio76307_PlaylistManager extends IntentService {

    /**
     * Accessed through {@link #getCurrentPlaylist()} and {@link #setCurrentPlaylist(Playlist)}
     */
    private static Playlist currentPlaylist;
    /**
     * Set through {@link #setStatus(PlaylistStatus)}
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Accessed through {@link #onStartCommand(Intent, int, int)} and {@link #onHandleIntent(Intent)}
     */
    private volatile boolean cancelled;
    /**
     * The loader and builder are kept in fields rather than locals so onStartCommand and
     * onDestroy, which run on the main thread, can mark the current one cancelled while the worker
     * thread is using it; volatile makes that write visible to the worker.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set in onCreate, which runs before any onHandleIntent, so every broadcast method can rely on
     * it being non-null.
     */
    private LocalBroadcastManager broadcastManager;


    public Radio76307_PlaylistManager() {
        // The name given to IntentService is used for its worker thread.
        super("Radio76307_PlaylistManager");
    }


    //-----------------------------------------------------------------------
    // Static methods
    //-----------------------------------------------------------------------

    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted copy, so the answer reflects the last setStatus of any service
        // instance, or UNKNOWN if nothing has been stored yet.
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }


    /**
     * After EXPAND with SAVE_AFTER_EXPANDING the status moves EXPANDING, EXPANDED, SAVING, then
     * SAVED, so this is briefly false between the two busy stages.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    /**
     * A MAX_AGE_MILLISECS of 0 turns off the age check, because loadPlaylist only compares ages
     * when the limit is above 0; any successful load started from this intent is therefore FRESH.
     */
    static Intent createLoadIntent(Context context, String playlistFn) {
        Intent intent = new Intent(
                "com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.action.LOAD", null, context,
                Radio76307_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", playlistFn);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return (intent);
    }


    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }


    /**
     * Also called by onHandleIntent after a successful LOAD or EXPAND; the static value outlives
     * the service, which stops itself once its queue is empty.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Falls back to UNKNOWN when no status is stored; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(
                "com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus
                        .valueOf(prefs.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return (status);
    }


    /**
     * The action and broadcast strings in this class begin with this prefix, so receivers can
     * match on it; the extra keys use a different prefix.
     */
    public static String getActionPrefix() {
        return ("com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.");
    }

    //-----------------------------------------------------------------------
    // Private methods
    //-----------------------------------------------------------------------

    private void setStatus(PlaylistStatus status) {
        // The field is written first so that broadcasts built right after this call read the new
        // status; the preference copy serves readStatus.
        this.status = status;
        storeStatus("STATUS", status);
    }


    private void storeStatus(String prefName, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                "com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefName, status.name());
                // commit() stores the value before returning, so a readStatus call made right
                // after this sees the new status.
                editor.commit();
            }
        }
    }


    /**
     * Every failure uses the one ERROR action; the STATUS extra (for example ERROR_SAVING or
     * CANCELLED_LOADING) is how receivers tell the failing stage apart. Filename and id are added
     * only when known.
     */
    private void broadcastError(String playlistFn, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", this.status.name());
        if (playlistFn != null) {
            intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", playlistFn);
        }
        if (playlistId != null) {
            intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }


    private void broadcastPlaylistSaved(String playlistFn) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction("com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(
                "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", playlistFn);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }


    /**
     * Returns the built playlist only when the load neither failed nor was cancelled and is young
     * enough; otherwise it returns null and leaves the reason in status as STALE, NOT_FOUND or
     * ERROR_LOADING, except a cancelled load, which keeps LOADING until the caller changes it.
     */
    private Playlist loadPlaylist(String playlistFn, long maxAgeMillis) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // Taken before the load, so the age compares the loader's timestamp with the time
                // the request started.
                long timeMillis = System.currentTimeMillis();
                this.loader.load(this, playlistFn);
                // A cancelled or failed load returns null; a failed one sets ERROR_LOADING and a
                // cancelled one is reported as CANCELLED_LOADING by the caller.
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) { // check that the load wasn't cancelled
                    long ageMillis = timeMillis - this.loader.timestamp;
                    // With maxAgeMillis 1000 and a timestamp 1500 ms before the start, the age is
                    // 1500 and the result is STALE; a timestamp later than the start gives a
                    // negative age, also STALE.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else { // okay to load it
                        // build the playlist
                        result = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service receives the playlist here, before onHandleIntent
                        // stores it as current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                        // pass the playlist to the audio service
                    }
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return (result);
    }


    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise
     * status goes SAVING then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an ERROR
     * broadcast if writing throws.
     */
    private void savePlaylist(Playlist playlist, String playlistFn) {
        if (playlist == null || playlistFn == null || "".equals(playlistFn)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFn, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field like a load; onDestroy checks for SAVING status and then
            // leaves this loader alone, so a save runs to its end.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, playlistFn);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(playlistFn);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFn, null);
                }
            }
        }
    }

    //-----------------------------------------------------------------------
    // Base class overrides
    //-----------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A pending or running load is marked CANCELLED by setting its state directly, while a
        // save in progress is left running.
        if (this.status != PlaylistStatus.SAVING && this.loader != null &&
                (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.expander != null &&
                (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }


    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic. So,
     * if this code takes a long time, it will hold up other requests to this
     * same Service, but it will not hold up anything else. When all requests
     * have been handled, the Service stops itself, so you should not call
     * {@link #stopSelf()}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set first, so isLoadingOrExpanding is true for the whole request,
                // including the empty-filename check below.
                setStatus(PlaylistStatus.LOADING);
                String playlistFn = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
                // When the extra is absent, 86400000 ms is used as the age limit; intents from
                // createLoadIntent always carry 0, which disables the check.
                long maxAgeMillis = intent.getLongExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist loaded = null;
                if (playlistFn != null && !"".equals(playlistFn)) {
                    loaded = loadPlaylist(playlistFn, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFn, null);
                    return;
                }
                // Cancellation is tested before the result, so a cancel that lands after the
                // playlist was built still reports CANCELLED_LOADING and the playlist is not
                // stored as current.
                if (this.cancelled ||
                        (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFn, null);
                } else if (loaded == null) {
                    // The NOT_LOADED broadcast carries the status loadPlaylist left, such as
                    // STALE, NOT_FOUND or ERROR_LOADING, so receivers learn why nothing was
                    // loaded.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(
                            "com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS",
                            this.status.name());
                    notLoadedIntent.putExtra(
                            "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", playlistFn);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                } else {
                    // notify caller that the playlist was loaded
                    if (loaded != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(
                                "com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        // Stored as current before the broadcast goes out, so a receiver that
                        // reacts by sending EXPAND or SAVE finds this playlist.
                        Radio76307_PlaylistManager.setCurrentPlaylist(loaded);
                        loadedIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
                                playlistFn);
                        loadedIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID",
                                loaded.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanded = null;
                // EXPAND works on the current playlist, normally set by an earlier LOAD; with
                // none, it fails with ERROR_EXPANDING and an ERROR broadcast that has neither
                // filename nor id.
                Playlist playlist = Radio76307_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlist.id;
                    // resource ids of the four playlist arrays
                    int filesResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFn = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off, but a null one does not; in that case
                    // savePlaylist reports ERROR_SAVING after the expand itself has succeeded.
                    boolean saveAfterExpanding = (!"".equals(playlistFn) && intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // Checked before any resources are read, so a cancel flagged in onStartCommand
                    // skips the work.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes id and name here and description, author, category
                            // and imageUrl below, so only the tracks come from the resources and
                            // the metadata of the current playlist carries over.
                            this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (this.expander != null) {
                                String[] files, titles, descriptions, trackTypes;
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = playlist.description;
                                this.expander.author = playlist.author;
                                this.expander.category = playlist.category;
                                this.expander.imageUrl = playlist.imageUrl;
                                expanded = this.expander
                                        .addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A builder cancelled through onStartCommand or onDestroy takes priority over
                    // a built result, in the same way as on the LOAD path.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // abort
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        // notify caller that the playlist was fully expanded
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told first, then the playlist becomes current and
                        // PLAYLIST_EXPANDED is broadcast, and only then the optional save runs,
                        // moving status on to SAVING and SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(
                                    "com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Radio76307_PlaylistManager.setCurrentPlaylist(expanded);
                            expandedIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, playlistFn);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whichever playlist is current; with none, savePlaylist replaces SAVING
                // with ERROR_SAVING and broadcasts an error.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        Radio76307_PlaylistManager.getCurrentPlaylist(),
                        intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME"));
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.action.CANCEL".equals(action)) { // cancelling is handled in onStartCommand()
                // do nothing
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread as each intent arrives, unlike onHandleIntent, which would
        // see CANCEL only after the running request ends; flagging the loader and builder here
        // lets the load or expand in progress notice it.
        if (intent != null && "com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            // cancel loading or expanding of this playlist, if either is in progress
            this.cancelled = true;
            if (this.loader != null) { // cancel the loading?
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) { // cancel the expanding?
                this.expander.cancel();
            }
            // stopSelf() asks the whole service to stop, which leads to onDestroy, so a cancel
            // applies to the service rather than to a single request.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
