/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist from a file, EXPAND rebuilds the current playlist with tracks from four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records its status both in
 * a volatile field and in private SharedPreferences, so the static queries can read it without a
 * service instance. Outcomes are announced through local broadcasts that carry the filename, the
 * playlist id or the status. The static currentPlaylist carries results from LOAD and EXPAND to
 * later EXPAND and SAVE intents. CANCEL is caught in onStartCommand on the main thread, which
 * flags the loader and builder the worker may be using.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Radio76319_PlaylistManager extends IntentService {
    /**
     * Status of the playlist load/expansion
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Obtained in onCreate, which the framework runs before any intent reaches onHandleIntent, so
     * every broadcast helper can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives one service instance; it is set after a successful LOAD or EXPAND and
     * by setCurrentPlaylist, and it is the input to EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel it; during a save it holds the saving loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Builder from the last EXPAND; it is assigned on the worker thread and cancelled from the
     * main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set only by a CANCEL intent in onStartCommand and never cleared in this class, so every
     * later LOAD or EXPAND handled by this instance takes its cancelled branch.
     */
    private volatile boolean cancelled;

    public Radio76319_PlaylistManager() {
        super("Radio76319_PlaylistManager");
    }

    /**
    *Load a playlist from a file
    */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service, so the load runs through onHandleIntent on the
        // worker thread.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio76319_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets the 24-hour default instead.
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
        }

        /**
         * Load the playlist
         */
        private Playlist loadPlaylist(String filename, long  maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (null != playlistLoader) {
        try {
        // Taken before loading, so age is measured from when the load began rather than when it
        // finished.
        long now = System.currentTimeMillis();
        playlistLoader.load(this, filename);
    if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
    long ageMillis = now - playlistLoader.timestamp;
    // Example: with a max age of 86,400,000 ms (24 h) and a timestamp 25 h old, the age of
    // 90,000,000 exceeds it, so the status is STALE and null is returned; a timestamp in the
    // future gives a negative age and is also STALE.
    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
    setStatus(PlaylistStatus.STALE);
    return playlist;
    }
    // If the loader is cancelled, nothing is read and the caller records CANCELLED_LOADING. If it
    // failed, nothing is read and the status becomes ERROR_LOADING.
    playlist = playlistLoader.getPlaylist(this);
            // FRESH is stored before AudioService is notified, so the stored status already reads
            // FRESH during that call.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            } else if (playlistLoader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            }
            } catch (FileNotFoundException e) {
            // A missing file gives NOT_FOUND and a null return, which onHandleIntent turns into a
            // PLAYLIST_NOT_LOADED broadcast carrying this status.
            setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            }
            }
            return playlist;
            }

    static PlaylistStatus getStoredStatus(ContextWrapper c) {

            PlaylistStatus result = PlaylistStatus.UNKNOWN;

            // The preferences file name is the action prefix without its trailing dot; storeStatus
            // must use the same name or reads will not see writes.
            SharedPreferences prefs = c.getSharedPreferences(getActionPrefix().substring(0,
            getActionPrefix().length() - 1), MODE_PRIVATE);
            // Values are written only by storeStatus from name(), so valueOf maps them back; an
            // absent key leaves UNKNOWN.
            if (prefs != null && prefs.contains("STATUS"))
        result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

            return result;
            }

            public static String getActionPrefix() {

            // Shared by every action and broadcast name; the trailing dot is stripped to form the
            // preferences file name.
            return "com.qualato.Heavy.Metal.Radio.Radio76319.PlaylistManager.";
            }

            static void setCurrentPlaylist(Playlist playlist) {

            currentPlaylist = playlist;
            }

    /**
     * Save/export a playlist to a file
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist (for example SAVE with no current playlist) or a null or empty filename
        // fails at once with ERROR_SAVING.
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, (String)null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses playlistLoader, which is why onDestroy leaves it alone while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (null != playlistLoader) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, (String)null);
                }
            }
        }
    }


    /**
     * Every status change goes through here so the field and the stored copy stay equal;
     * broadcastError reads the field, so the status must be set before it is called.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0,
                getActionPrefix().length() - 1), MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString(key, value.name());
                // commit writes synchronously, so a static status query made right afterwards sees
                // the new value.
                e.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The error kind travels as the current status name, for example CANCELLED_LOADING or
        // ERROR_SAVING.
        localIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            localIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return true if we are expanding
     */
    static boolean isExpanding(ContextWrapper c) {
        // return true if the status is "expanding"
        return (getStoredStatus(c) == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if we are loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        // return true if the status is either "loading" or "expanding"
        PlaylistStatus status = getStoredStatus(c);
        // These checks read the stored copy, so they reflect the last status any instance wrote,
        // even after the service has stopped.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * @return true if we are saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        // return true if the status is either "saving" or "expanding"
        PlaylistStatus status = getStoredStatus(c);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, playlistLoader holds the save in progress and is left
        // running; otherwise a pending or running load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING &&
                null != playlistLoader && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (null != playlistExpander && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Intents arrive here one at a time on the worker thread; a new intent waits until
            // this call returns.
            if ((getActionPrefix()+"action.LOAD").equals(action)) {
                // LOADING is stored first so that isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");

                // The default of 24*60*60*1000 = 86,400,000 ms applies only when the extra is
                // missing; createLoadIntent always sends 0.
                final long paramMaxAgeMillis = intent.getLongExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60*60*1000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String)null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, paramMaxAgeMillis);
                    // Cancellation wins over a result: the flag set by CANCEL, a loader marked
                    // CANCELLED, or a builder left cancelled by an earlier EXPAND all give
                    // CANCELLED_LOADING, even if a playlist was read.
                    if ((cancelled)
                            || (null != playlistLoader && playlistLoader.isCancelled())
                            || (null != playlistExpander && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, (String)null);
                    }
                    else if (null != playlist) {
                        if (null != playlist) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
                            localIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            // Broadcast loaded playlist info
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    } else {
                        //broadcast playlist not loaded
                        Intent localIntent = new Intent();
                        localIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, such as STALE,
                        // NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        localIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
                        // Broadcast filename with Intent
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }

            } else if ((getActionPrefix()+"action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on whatever LOAD or setCurrentPlaylist left in the static field;
                // with none, it ends in ERROR_EXPANDING with no id.
                final Playlist paramPlaylist = currentPlaylist;
                if (null != paramPlaylist) {
                    String paramPlaylistId = paramPlaylist.id;
                    // Each of the four ids must name a string-array resource, since getStringArray
                    // throws Resources.NotFoundException otherwise; 0 is the default when an extra
                    // is absent.
                    final int paramFilesResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int paramTitlesResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int paramDescriptionsResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int paramTrackTypesResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String paramFilename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a missing filename keeps the flag, and
                    // savePlaylist then records ERROR_SAVING.
                    final boolean paramSaveAfterExpanding = !"".equals(paramFilename) && intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist playlist = null;

                    // A CANCEL received before the build starts returns here without creating a
                    // builder.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, paramPlaylist.id);
                        return;
                    }
                    else if (null != paramPlaylist) {
                        Resources res = getResources();
                        if (null != res) {
                            // The builder keeps the current playlist's id and folder and copies
                            // its name, author, description and image, so only the track list
                            // changes.
                            playlistExpander = new Playlist.PlaylistBuilder(paramPlaylist.id, paramPlaylist.folder);

                            if (null != playlistExpander) {
                                String[] files = res.getStringArray(paramFilesResId);
                                String[] titles = res.getStringArray(paramTitlesResId);
                                String[] descriptions = res.getStringArray(paramDescriptionsResId);
                                String[] trackTypes = res.getStringArray(paramTrackTypesResId);
                                playlistExpander.name = paramPlaylist.name;
                                playlistExpander.author = paramPlaylist.author;
                                playlistExpander.description = paramPlaylist.description;
                                playlistExpander.imageUrl = paramPlaylist.imageUrl;
                                // Build the playlist from the resource arrays
                                playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A builder cancelled from the main thread during the build gives
                    // CANCELLED_EXPANDING, and the built result is not used.
                    if (null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, paramPlaylistId);
                    }
                    else if (null != playlist) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (null != playlist) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(getActionPrefix()+"broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            localIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            // Broadcast loaded playlist info
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // Saving runs after EXPANDED is broadcast, so the status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (paramSaveAfterExpanding) {
                            // If entire playlist is to be saved ...
                            savePlaylist(playlist, paramFilename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, paramPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            } else if ((getActionPrefix()+"action.SAVE").equals(action)) {
                // SAVE always writes the static current playlist; the intent supplies only the
                // filename.
                setStatus(PlaylistStatus.SAVING);
                final Playlist paramPlaylist = currentPlaylist;
                final String paramFilename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
                savePlaylist(paramPlaylist, paramFilename);
            } else if ((getActionPrefix()+"action.CANCEL").equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent is delivered and before it
        // is queued, so cancellation reaches work already running on the worker thread; the intent
        // still goes to super and later hits the empty CANCEL branch of onHandleIntent.
        if (intent != null && (getActionPrefix()+"action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (null != playlistLoader) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (null != playlistExpander) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
