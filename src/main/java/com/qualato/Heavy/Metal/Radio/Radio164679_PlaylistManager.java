package com.qualato.Heavy.Metal.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 *   An {@link IntentService} subclass for loading, expanding and saving playlists.<br><br>
 * </p>
 */
public class Radio164679_PlaylistManager extends IntentService {

    /**
     * Actions and broadcasts are namespaced under PREFIX, which getPrefix returns. Extras use
     * EXTRA_PREFIX, which lacks the Radio164679 segment, so extra keys do not start with PREFIX.
     */
    private static final String PREFIX = "com.qualato.Heavy.Metal.Radio.Radio164679.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.";

    /**
     * Status lives in this private preferences file under KEY_STATUS. That lets loadStatus and the
     * is* checks read it from any component without a reference to the running service.
     */
    private static final String SHARED_PREFS_NAME = "com.qualato.Heavy.Metal.Radio.Radio164679.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String ACTION_LOAD = PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /** Default maximum playlist file age: 24 hours */
    private static final long MILLISECS_24_HOURS = 86400000L;

    /* The loaded playlist */
    private static Playlist loadedPlaylist = null;

    /** The pending playlist load or save */
    private volatile Playlist.PlaylistLoader playlistFile;
    /** The pending playlist expansion */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /** The status of the playlist */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Broadcasts stay inside this app process. Receivers must register through
     * LocalBroadcastManager to get them.
     */
    private android.support.v4.content.LocalBroadcastManager mBCManager;

    /**
     *  Intent to load a playlist from a file asynchronously
     *
     * @param context   Context to start the service
     * @param filename  Filename of the playlist file to load
     *
     * @return A fresh intent (with the given data) to be passed to this.startService()
     */
    static Intent loadIntent(final Context context, final String filename) {
        // Make load intent - explicit
        final Intent load = new Intent(ACTION_LOAD, null, context, Radio164679_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file of any timestamp is
        // accepted. Load intents without this extra get the 24 hour default in onHandleIntent.
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    public Radio164679_PlaylistManager() {
        super(Radio164679_PlaylistManager.class.getSimpleName());
    }

   /**
    * Load the given file as a playlist. It is only accepted if
    * maxAgeMillis is not a positive value, or if the file's age
    * lies between zero and maxAgeMillis.
    *
    * @param filename               Filename of the playlist file to load
    * @param maxAgeMillis           The maximum age, in milliseconds, the playlist file is to be considered
    *                               acceptable
    *
    * @return The newly loaded playlist, or null if not loaded
    */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Load playlist file
        playlistFile = new Playlist.PlaylistLoader();

        Playlist playlist = null;

        if (playlistFile != null) {
            try {
                // The clock is read before loading, so delta is the file's age when the load
                // started. Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms ago,
                // delta exceeds the limit and the file is STALE. A future timestamp gives a
                // negative delta and is also STALE.
                final long thisTime = System.currentTimeMillis();
                playlistFile.load(this, filename);

                // A failed load that throws nothing sets ERROR_LOADING here. A cancelled load sets
                // no status here and returns null; the caller records the cancellation.
                if (!playlistFile.isCancelled()) {
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    } else {
                        final long playlistTime = playlistFile.timestamp;
                        final long delta = thisTime - playlistTime;

                        // Ensure file is not too old, and that its time is sane
                        if (maxAgeMillis > 0
                                && (delta < 0
                                || delta > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            // AudioService hears of the playlist here, before onHandleIntent
                            // stores it in loadedPlaylist and broadcasts it.
                            playlist = playlistFile.getPlaylist(this);

                            setStatus(PlaylistStatus.FRESH);

                            // Alert AudioService
                            AudioService.onPlaylistLoaded(playlist);
                        }
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must stay before the IOException catch, since FileNotFoundException
                // is its subclass; reversed, the code does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

   /**
    * Get the loaded playlist status
    *
    * @return      The playlist status
    * @param context Context, such as the current Activity
    */
    static PlaylistStatus loadStatus(final ContextWrapper context) {
        // Default unknown status in case there is no file
        PlaylistStatus loaded = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(KEY_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant.
                loaded = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return loaded;
    }

    /**
     * Get the loaded playlist
     *
     * @return      The playlist, null if not loaded
     */
    static Playlist getLoadedPlaylist() {
        // Static, so all instances share it. It is written on the IntentService worker thread in
        // onHandleIntent.
        return loadedPlaylist;
    }

    /**
     * Get the intent extra stuff prefix string
     *
     * @return  The extra stuff prefix string
     */
    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Set the loaded playlist
     *
     * @param playlist The playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Save the given playlist to file
     *
     * @param playlist  The playlist to save
     * @param filename  Filename of the playlist file to save
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename falls through to ERROR_SAVING. The error
        // broadcast then carries the filename as given, possibly null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistLoader(playlist);

            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Didn't save
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     *  Set the playlist status and persist it
     *
     * @param stat  The new status
     */
    private void setStatus(final PlaylistStatus stat) {
        // The field is assigned before persisting because broadcastError reads the field, not the
        // preferences.
        saveStatus(KEY_STATUS, status = stat);
    }

    /**
     * Broadcast that a playlist has been saved
     *
     * @param filename The filename it was at
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        mBCManager.sendBroadcast(broadcast);
    }

    /**
     * Save the playlist status
     *
     * @param stat    The status to save
     */
    private void saveStatus(final String key, final PlaylistStatus stat) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefed = prefs.edit();
            if (prefed != null) {
                prefed.putString(key, stat.name());
                // commit writes synchronously on the worker thread. The status is therefore stored
                // before any broadcast that follows, and a receiver calling loadStatus sees it.
                prefed.commit();
            }
        }
    }

    /**
     * Broadcast that an error occurred, along with the current status
     *
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field, so callers must call setStatus before this.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBCManager.sendBroadcast(broadcast);
    }

   /**
    * Check on the playlist being expanded
    *
    * @param context Context, such as the current Activity
    *
    * @return  Returns true if the playlist is being expanded
    */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status rather than the instance field, so it works without the
        // service instance.
        return loadStatus(context) == PlaylistStatus.EXPANDING;
    }

   /**
    * Check on the playlist file being loaded or expanded
    *
    * @param context Context, such as the current Activity
    *
    * @return  Returns true if the playlist is being loaded or expanded
    */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus stat = loadStatus(context);
        return stat == PlaylistStatus.LOADING
                || stat == PlaylistStatus.EXPANDING;
    }

   /**
    * Check on the playlist file being saved or expanded
    *
    * @param context Context, such as the current Activity
    *
    * @return  Returns true if the playlist is being saved or expanded
    */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus stat = loadStatus(context);
        return stat == PlaylistStatus.SAVING
                || stat == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses mBCManager. onHandleIntent only runs after onCreate, so it
        // is set by then.
        mBCManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Signal our worker threads to cancel
        if (status != PlaylistStatus.SAVING          // don't cancel a save in progress
                && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            // The loader is cancelled by setting its state directly; the builder has a cancel
            // method.
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (playlistBuilder != null
                && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. It
     * is never reset, so every later intent handled by this instance sees it.
     */
    private volatile boolean cancelled;

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(Radio164679_PlaylistManager.EXTRA_FILENAME);
                // Intents without this extra get 24 hours; loadIntent passes 0 to disable the
                // check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_24_HOURS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checked only after loadPlaylist returns. If the flag is set after a
                    // successful load, AudioService already has the playlist but loadedPlaylist is
                    // not replaced.
                    if (cancelled
                            || (playlistFile != null
                            && playlistFile.isCancelled()) || (playlistBuilder != null
                            && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // Freshly loaded playlist
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist is replaced only by a successful, uncancelled load.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            mBCManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Playlist not loaded
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is what loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        mBCManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist from an earlier load. Without one, the result is
                // ERROR_EXPANDING with no playlist id.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null) {
                    final String id = playlist.id;

                    // A missing resource id extra gives 0. getStringArray then throws
                    // Resources.NotFoundException, which is not caught here.
                    final int tracksResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(Radio164679_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean resave = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    final Playlist expandedPlaylist;
                    // The flag is checked once before building. A cancel arriving during the build
                    // is caught by the builder's isCancelled check below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist == null) {
                        expandedPlaylist = null;
                    } else {
                        final Resources res = getResources();
                        if (res == null) {
                            expandedPlaylist = null;
                        } else {
                            // Kept in the field so onStartCommand and onDestroy can cancel it from
                            // other threads.
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
                            if (playlistBuilder == null) {
                                expandedPlaylist = null;
                            } else {
                                final String[] tracks = res.getStringArray(tracksResID);
                                final String[] titles = res.getStringArray(titlesResID);
                                final String[] descriptions = res.getStringArray(descriptionsResID);
                                final String[] types = res.getStringArray(typesResID);
                                final Playlist.PlaylistBuilder builder = playlistBuilder;
                                // Carry the playlist's details over to the expanded one
                                builder.author = playlist.author;
                                builder.website = playlist.website;
                                builder.description = playlist.description;
                                builder.imageUrl = playlist.imageUrl;
                                expandedPlaylist = builder.addTracks(tracks, titles, descriptions, types).build();
                            }
                        }
                    }

                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (expandedPlaylist != null) {
                        // Expanded okay
                        setStatus(PlaylistStatus.EXPANDED);

                        // Alert audio svc
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        // Broadcast PLAYLIST_EXPANDED
                        if (expandedPlaylist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // AudioService above was given the expanded playlist.
                            // Only from this point does loadedPlaylist hold the expanded one.
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            mBCManager.sendBroadcast(broadcast);
                        }

                        // Saving moves the status from EXPANDED to SAVING, then to SAVED or
                        // ERROR_SAVING.
                        if (resave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is loaded at this moment. If nothing is loaded, savePlaylist
                // records ERROR_SAVING.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do; cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent takes intents one
            // at a time. A cancel queued there would only be seen after the running work ended.
            if (ACTION_CANCEL.equals(action)) {
                // Stop the pending load, save or expansion, if any
                // Cancelled status is set in onHandleIntent
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
