/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: loading a saved
 * playlist, expanding the shared current playlist from string-array resources, and saving it to a
 * file. Each step records a PlaylistStatus in the volatile field and in private SharedPreferences,
 * so other components can query progress through readStatus and the isLoading, isSaving and
 * isExpanding helpers without a service instance. Outcomes go out as LocalBroadcastManager
 * broadcasts carrying the file name, playlist id or status. The static currentPlaylist is shared
 * by load, expand and save. Cancel intents are caught in onStartCommand on the main thread, which
 * flags the loader or expander that the worker is running.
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

public class Radio76309_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from getPrefix() during class initialisation, while the
     * extras use their own literal prefix, so senders and receivers must use these exact constants
     * rather than rebuilding the strings.
     */
    private static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
    private static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String STATUS_PREF_KEY = "STATUS";
    private static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    private static final String EXTRA_FILES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String DEFAULT_PREF_FILE_NAME = "com.qualato.Heavy.Metal.Radio.Radio76309.PlaylistManager";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the maximum age a LOAD intent gets when it carries no
     * EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long MILLISECS_PER_DAY = 24L * 60L * 60L * 1000L;
    private static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a cancel intent in onStartCommand; LOAD checks it after loading and EXPAND
     * checks it before building.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and is what EXPAND extends and SAVE writes.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel the task the
     * worker is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Radio76309_PlaylistManager() {
        super("Radio76309_PlaylistManager");

        // Only the in-memory status starts as UNKNOWN; the persisted value is left untouched until
        // setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Radio76309_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the staleness check in loadPlaylist off, so the file is accepted
        // however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or in error. On cancel
     * the status is left as the caller set it; a loader error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist result = null;

        // Replaces any earlier loader so that a cancel reaches this load.
        loader = new Playlist.PlaylistLoader();

        if (null != loader) {
            try {
                long beginTimeMillisecs = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: load begins at 10,000 ms and the file timestamp is 4,000, so age is
                    // 6,000; with a max of 5,000 the result is STALE and null. A timestamp later
                    // than the start time gives a negative age, which is also stale.
                    long age = beginTimeMillisecs - loader.timestamp;

                    if ((maxAgeMilliSecs > 0L) && ((age < 0L) || (age > maxAgeMilliSecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before onHandleIntent makes this playlist current
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Lets any context read the last persisted status. A missing key gives UNKNOWN, and a stored
     * name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(DEFAULT_PREF_FILE_NAME, Context.MODE_PRIVATE);

        if (null != prefs) {
            if (prefs.contains(STATUS_PREF_KEY)) {
                String statusName = prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());

                result = PlaylistStatus.valueOf(statusName);
            }
        }

        return result;
    }

    public static String getPrefix() {
        return "com.qualato.Heavy.Metal.Radio.Radio76309.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later SAVE and EXPAND intents act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast. Success
     * sets SAVED, broadcasts PLAYLIST_SAVED and returns early. An IOException falls through to the
     * same error path.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((null == playlist) || (null == fileName) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, (String) null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A loader wrapping the playlist does the writing; onDestroy leaves it running while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (null == loader) {
                return;
            }

            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, (String) null);
        }
    }

    /**
     * Memory and preferences are updated together. commit() writes synchronously, so readStatus
     * elsewhere sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus(STATUS_PREF_KEY, status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);

        // broadcastManager is assigned in onCreate, so every broadcast helper relies on onCreate
        // having run first.
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String statusPrefKey, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(DEFAULT_PREF_FILE_NAME, Context.MODE_PRIVATE);

        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {
                editor.putString(statusPrefKey, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is read from the field at send time, so callers set the failure status
        // before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (null != filename) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (null != playlistId) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        // EXPANDING counts as loading here and as saving in isSaving, so both checks report busy
        // during an expand.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An ongoing save is never interrupted; a running or pending load is stopped by setting
        // its state directly, and an expander through cancel().
        if ((status != PlaylistStatus.SAVING) && (null != loader)) {
            if ((loader.isRunning()) || (loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if ((null != expander) && ((expander.isPending()) || (expander.isRunning()))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Resources resources;

        if (null != intent) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra the limit defaults to one day; createLoadIntent sends 0 to
                // skip the check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);

                if ((null == fileName) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, (String) null);
                } else {
                    Playlist result = loadPlaylist(fileName, maxAgeMillisecs);

                    // Cancellation is checked first, so even a playlist that was read is not made
                    // current or announced as loaded.
                    if (cancelled || ((null != loader) && (loader.isCancelled())) || ((null != expander) && (expander
                            .isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, (String) null);
                    } else if (null != result) {
                        if (null != result) {
                            Intent intentBcast = new Intent();

                            intentBcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentBcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Made current before the broadcast, so receivers calling
                            // getCurrentPlaylist already see the new playlist.
                            currentPlaylist = result;

                            intentBcast.putExtra(EXTRA_FILENAME, fileName);
                            intentBcast.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            broadcastManager.sendBroadcast(intentBcast);
                        }
                    } else {
                        // The status extra tells receivers why: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent intentBcast = new Intent();

                        intentBcast.setAction(PLAYLIST_NOT_LOADED);
                        intentBcast.addCategory(Intent.CATEGORY_DEFAULT);
                        intentBcast.putExtra(EXTRA_STATUS, status.name());
                        intentBcast.putExtra(EXTRA_FILENAME, fileName);

                        broadcastManager.sendBroadcast(intentBcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist result = null;
                // Takes a local copy of the shared playlist so the checks and builder below all
                // work on the same object.
                Playlist oldPlaylist = currentPlaylist;

                if (null == oldPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }

                String oldPlaylistId = oldPlaylist.id;

                boolean saveAfterExpanding = false;
                // Each resource id defaults to 0 when absent; 0 names no resource, so callers must
                // supply all four ids or getStringArray throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                // Saving needs the flag and a non-empty name; a null name passes this test, and
                // savePlaylist then reports ERROR_SAVING.
                if ((!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))) {
                    saveAfterExpanding = true;
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, oldPlaylist.id);
                    return;
                } else if (null != oldPlaylist) {
                    resources = getResources();

                    if (null != resources) {
                        // The builder keeps the old playlist's id and name, and copies its current
                        // index, repeat mode and shuffle mode, so playback state carries over.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);

                        if (null != expander) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypeStrings = resources.getStringArray(trackTypesResId);

                            expander.currentIndex = oldPlaylist.getCurrentIndex();
                            expander.repeatMode = oldPlaylist.repeatMode;
                            expander.shuffleMode = oldPlaylist.shuffleMode;
                            expander.currentIndex = oldPlaylist.getCurrentIndex();

                            // The four parallel arrays go to addTracks together, and build()
                            // returns the playlist that replaces the old one.
                            result = expander.addTracks(files, titles, descriptions, trackTypeStrings).build();
                        }
                    }
                }

                // Checked after building because a cancel from the main thread can arrive while
                // addTracks runs.
                if ((null != expander) && (expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, oldPlaylistId);
                } else {
                    if (null != result) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Passes the expanded playlist, before currentPlaylist switches to it.
                        AudioService.onPlaylistExpanded(result);

                        if (null != result) {
                            Intent intentBcast = new Intent();

                            intentBcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentBcast.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = result;

                            intentBcast.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            broadcastManager.sendBroadcast(intentBcast);
                        }

                        // Runs after EXPANDED is set and broadcast, so the status then moves on to
                        // SAVING and ends as SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(result, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, oldPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever currentPlaylist holds now; if it is null, savePlaylist reports
                // ERROR_SAVING.
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can stop work the worker is
        // doing. super still queues the cancel intent, which onHandleIntent then ignores.
        if ((null != intent) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

            if (null != loader) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (null != expander) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
