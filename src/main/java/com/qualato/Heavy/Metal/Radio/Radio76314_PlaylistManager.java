/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * selected by action strings built from ACTION_PREFIX. Each step records a PlaylistStatus in the
 * volatile status field and in shared preferences, so the static isLoading, isSaving and
 * isExpanding queries can read progress from another component without binding to the service. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which later EXPAND and SAVE
 * requests read, so expanding needs a successful load or a setCurrentPlaylist call first. Results
 * go out as local broadcasts, and a CANCEL request sets flags on the main thread that the worker
 * checks after each step.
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

public class Radio76314_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.qualato.Heavy.Metal.Radio.Radio76314.PlaylistManager.";

    /**
     * Builder for the expand in progress; volatile because onStartCommand and onDestroy cancel it
     * from the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a CANCEL request and never cleared in this class, so once true any later LOAD or
     * EXPAND handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives each short-lived service instance; set after a successful
     * LOAD or EXPAND or through setCurrentPlaylist, and read as the input for EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Loader of the latest load or save; a save replaces the loader left by an earlier load.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last status passed to setStatus; its name is sent as the STATUS extra
     * in ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio76314_PlaylistManager() {
        super("Radio76314_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for startService. The max age of 0 makes loadPlaylist accept
     * the stored playlist however old it is, unlike the 24-hour default onHandleIntent uses when
     * the extra is absent.
     */
    static Intent newLoadIntent(Context context, String str) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Radio76314_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", str);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the playlist only when its age is accepted (status FRESH). Otherwise it returns null
     * and leaves status as set before the call when the loader reports running or cancelled, or
     * sets ERROR_LOADING, STALE or NOT_FOUND.
     */
    private Playlist loadPlaylist(String str, long maxAgeMillis) {
        boolean skip = false;
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        PlaylistStatus playlistStatus;
        if (this.loader != null) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, str);
                if (this.loader.isCancelled() || this.loader.isRunning()) {
                    skip = true;
                } else if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    skip = true;
                }
                if (!skip) {
                    // Age in milliseconds: with now at 10000 and a timestamp of 4000 the age is
                    // 6000, which the default limit of 86400000 accepts. A negative age, meaning a
                    // timestamp after now, counts as stale unless the limit is non-positive.
                    currentTimeMillis = currentTimeMillis - this.loader.timestamp;
                    // A non-positive maximum age accepts any stored playlist
                    if (maxAgeMillis <= 0 || (currentTimeMillis >= 0 && currentTimeMillis <= maxAgeMillis)) {
                        playlist = this.loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told of the new playlist here, before
                        // onHandleIntent stores it or broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                return playlist;
            } catch (FileNotFoundException e) {
                playlistStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                IOException iOException = e;
                iOException.printStackTrace();
                playlistStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(playlistStatus);
        }
        return playlist;
    }

    /**
     * Reads the status written by saveStatus. The preference file name here equals ACTION_PREFIX
     * without its trailing dot, which is how saveStatus derives it, so the two names must stay
     * equal. Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a
     * stored string that is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.qualato.Heavy.Metal.Radio.Radio76314.PlaylistManager", 0);
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an ERROR broadcast
     * carrying the filename (possibly null). Otherwise it wraps the playlist in a new loader,
     * writes it, and broadcasts PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlist, String str) {
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            if (false) {
                throw new IOException();
            }
            this.loader.save(this, str);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(str);
        } catch (IOException e) {
            IOException iOException = e;
            iOException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
        }
    }

    /**
     * The field is updated before the status is persisted, so a broadcast sent next carries the
     * same status that readStatus returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        saveStatus("STATUS", playlistStatus);
    }

    private void broadcastPlaylistSaved(String str) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", str);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String str, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(str, playlistStatus.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the next step or broadcast runs.
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra is taken from the current status, so callers set the failure status first.
     * The filename and playlist id extras are added only when non-null, so receivers must allow
     * for their absence.
     */
    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", this.status.name());
        if (str != null) {
            intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", str);
        }
        if (str2 != null) {
            intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", str2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        // EXPANDING also counts as loading.
        if (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        // EXPANDING also counts as saving.
        if (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast in onHandleIntent uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is marked cancelled only when no save is in progress and the loader is
        // running or finished. The builder is cancelled only while running or pending.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (!this.loader.isRunning() && !this.loader.isFinished()))) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
                // Status becomes LOADING before the filename is checked, so an empty filename
                // moves it straight to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                action = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
                // A missing extra defaults to 86400000 ms, which is 24 hours; newLoadIntent always
                // supplies 0 instead.
                long longExtra = intent.getLongExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
                if (action == null || "".equals(action)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(action, null);
                    return;
                }
                Playlist loadPlaylist = loadPlaylist(action, longExtra);
                // Cancellation is checked after the load returns, so a cancel wins over any
                // result: a playlist loaded meanwhile is neither stored nor broadcast.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(action, null);
                } else if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        Intent intent2 = new Intent();
                        intent2.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // Stored before the broadcast is sent, so a receiver of PLAYLIST_LOADED
                        // finds it through getCurrentPlaylist.
                        currentPlaylist = loadPlaylist;
                        intent2.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", action);
                        intent2.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    // The load gave no playlist without being cancelled; the STATUS extra says
                    // why, for example STALE, NOT_FOUND or ERROR_LOADING.
                    Intent intent3 = new Intent();
                    intent3.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    intent3.addCategory("android.intent.category.DEFAULT");
                    intent3.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", this.status.name());
                    intent3.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", action);
                    this.broadcastManager.sendBroadcast(intent3);
                }
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
                Playlist build;
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding starts from the static currentPlaylist, so with nothing loaded or set
                // the request ends with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String str = playlist.id;
                // Resource ids of four string arrays passed together to addTracks; the default of
                // 0 is not a valid resource id, so each extra is expected to be set.
                int intExtra2 = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
                int intExtra = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                int intExtra3 = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int intExtra4 = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String stringExtra = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
                // Saving after the expand needs the flag and a filename that is not empty. A
                // missing filename (null) passes this test and is then rejected by savePlaylist
                // with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(stringExtra) && intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist == null) {
                    build = null;
                } else {
                    Resources resources = getResources();
                    if (resources == null) {
                        build = null;
                    } else {
                        // The new builder takes the source playlist's id and folder; storing it in
                        // the field lets onStartCommand and onDestroy cancel it while addTracks
                        // and build run.
                        this.builder = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                        if (this.builder == null) {
                            build = null;
                        } else {
                            String[] stringArray = resources.getStringArray(intExtra2);
                            String[] stringArray1 = resources.getStringArray(intExtra);
                            String[] stringArray2 = resources.getStringArray(intExtra3);
                            String[] stringArray3 = resources.getStringArray(intExtra4);
                            Playlist.PlaylistBuilder playlistBuilder = this.builder;
                            // Author, source, version and description are copied from the source
                            // playlist, so the expanded playlist keeps them.
                            playlistBuilder.author = playlist.author;
                            playlistBuilder.source = playlist.source;
                            playlistBuilder.version = playlist.version;
                            playlistBuilder.description = playlist.description;
                            build = playlistBuilder.addTracks(stringArray, stringArray1, stringArray2, stringArray3).build();
                        }
                    }
                }
                // A cancel during the build wins over its result, and the playlist id goes in the
                // ERROR broadcast.
                if (this.builder != null && this.builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, str);
                } else if (build != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service is told before currentPlaylist is replaced and before the
                    // EXPANDED broadcast goes out.
                    AudioService.onPlaylistExpanded(build);
                    if (build != null) {
                        Intent intent4 = new Intent();
                        intent4.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        intent4.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = build;
                        intent4.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", build.id);
                        this.broadcastManager.sendBroadcast(intent4);
                    }
                    // Runs after the broadcast on the same worker thread, so status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(build, stringExtra);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, str);
                }
            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
                // SAVE writes whatever currentPlaylist holds; with none stored, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME"));
            } else {
                // Cancel requests are handled in onStartCommand
                (ACTION_PREFIX + "action.CANCEL").equals(action);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as the intent arrives, before super queues it for the worker, so
        // a CANCEL takes effect while an earlier request is still being handled. Marking the
        // loader and cancelling the builder lets the worker see the cancel after its current step,
        // and stopSelf asks the service to stop.
        if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.builder != null) {
                this.builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
