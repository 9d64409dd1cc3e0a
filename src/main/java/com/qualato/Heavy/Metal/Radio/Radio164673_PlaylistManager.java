/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action: a load
 * goes through a Playlist.PlaylistLoader and can reject a playlist older than a maximum age, an
 * expand copies the current playlist's metadata into a Playlist.PlaylistBuilder filled from four
 * string-array resources, and a save writes a playlist to a file. Every state change goes through
 * setStatus, which stores it in a field and in private SharedPreferences, so static helpers such
 * as isExpanding can read it from any context. CANCEL is handled in onStartCommand so that it can
 * stop work that is already running.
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
 * An {@link IntentService} subclass for handling playlist actions (LOAD, SAVE, EXPAND).
 */
public class Radio164673_PlaylistManager extends IntentService {
    /**
     * Intent actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead, and
     * onHandleIntent ignores it.
     */
    private static final String ACTION_LOAD = "com.qualato.Heavy.Metal.Radio.Radio164673.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.qualato.Heavy.Metal.Radio.Radio164673.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.qualato.Heavy.Metal.Radio.Radio164673.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.qualato.Heavy.Metal.Radio.Radio164673.PlaylistManager.action.CANCEL";
    /**
     * Extras read from incoming intents; the four *_RES_ID extras hold resource ids of string
     * arrays that are used only by EXPAND.
     */
    private static final String EXTRA_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Actions of the local broadcasts sent back to listeners; EXTRA_STATUS and EXTRA_PLAYLIST_ID
     * are extras of those replies.
     */
    private static final String ACTION_PLAYLIST_EXPANDED = "com.qualato.Heavy.Metal.Radio.Radio164673.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.qualato.Heavy.Metal.Radio.Radio164673.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = "com.qualato.Heavy.Metal.Radio.Radio164673.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.qualato.Heavy.Metal.Radio.Radio164673.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = "com.qualato.Heavy.Metal.Radio.Radio164673.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_STATUS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Key and preferences file under which setStatus stores the status name and from which
     * readStatus reads it.
     */
    private static final String PLAYLIST_MANAGER_STATUS = "STATUS";
    private static final String PLAYLIST_MANAGER_SHARED_PREFERENCES = "com.qualato.Heavy.Metal.Radio.Radio164673.PlaylistManager";

    /**
     * Static, so it is shared by every instance and by static callers; a successful load or
     * expansion replaces it, and EXPAND and SAVE use it as their input.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Set when a CANCEL arrives and checked after a load and before an expansion; nothing in this
     * class resets it for the life of the instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio164673_PlaylistManager() {
        super("Radio164673_PlaylistManager");
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough. Otherwise it returns null with
     * status STALE, NOT_FOUND or ERROR_LOADING. If the loader ends cancelled without failing, it
     * also returns null, and the status stays as it was before the call.
     */
    private Playlist loadPlaylist(String assetOrFilename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // The loader is stored in the field before load runs, so that onStartCommand and onDestroy
        // can mark it cancelled while it is in progress.
        this.playlistStore = new Playlist.PlaylistLoader();
        if (this.playlistStore != null) {
            try {
                // The time is taken before loading, so a slow load does not add to the measured
                // age.
                long loadTime = System.currentTimeMillis();
                this.playlistStore.load(this, assetOrFilename);
                // check that this load has not been cancelled by another thread
                if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
                    long ageMillisecs = loadTime - this.playlistStore.timestamp;
                    // A maxAgeMillisecs of zero or less turns the check off. A negative age,
                    // meaning the stored timestamp is later than loadTime, also counts as stale.
                    // Example: with a limit of 86400000 and a timestamp 90000000 ms before
                    // loadTime, the age is 90000000, which is over the limit, so the result is
                    // STALE.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // broadcasts it and makes it current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns; the
     * field keeps the same value for the broadcasts.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PLAYLIST_MANAGER_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING. A save that does not
     * reach SAVED ends with an ERROR broadcast, and the filename is added to it only when it is
     * not null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save loader also lives in playlistStore, but onDestroy does not cancel it while
            // the status is SAVING.
            this.playlistStore = new Playlist.PlaylistLoader(playlist);
            if (this.playlistStore == null) {
                return;
            }
            try {
                this.playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                saved = true;
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
            }
        }
        if (!saved) {
            broadcastError(filename, null);
        }
    }

    /**
     * Creates an intent that makes this service load the given asset or file,
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String assetOrFilename) {
        // A max age of 0 turns off the age check, so this intent loads the playlist whatever its
        // age; an intent without this extra defaults to one day (86400000 ms).
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio164673_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, assetOrFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Gets the current Playlist.
     *
     * @return The current Playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Tells whether the Playlist is currently loading or expanding.
     *
     * @return True if loading or expanding, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the stored status rather than the instance field, so it works from any
        // ContextWrapper, including when no service instance exists.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether the Playlist is currently expanding.
     *
     * @return True if expanding, false otherwise.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Tells whether the Playlist is currently saving or expanding.
     *
     * @return True if saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the current Playlist.
     *
     * @param playlist The current Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the PlaylistStatus from Shared Preferences.
     *
     * @return The last status written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when the preferences hold no status yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPreferencesName() {
        return PLAYLIST_MANAGER_SHARED_PREFERENCES + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // used for local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // cancel an unfinished load (but not a save) and an unfinished expansion
        if (status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Performs a load, expand, or save action with the given parameters.
     *
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so observers see that a
                // request has started even if it fails at once.
                setStatus(PlaylistStatus.LOADING);
                final String assetOrFilename = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra, anything older than one day (86400000 ms) is reported as
                // STALE.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (assetOrFilename == null || "".equals(assetOrFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(assetOrFilename, null);
                } else {
                    Playlist newPlaylist = this.loadPlaylist(assetOrFilename, maxAgeMillisecs);
                    // Any cancellation wins over the load result and reports CANCELLED_LOADING.
                    // This includes an expander still marked cancelled from an earlier EXPAND,
                    // because the field persists between intents.
                    if (cancelled || this.playlistStore != null && this.playlistStore.isCancelled() || this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(assetOrFilename, null);
                    } else if (newPlaylist != null) {
                        broadcastPlaylistLoaded(assetOrFilename, newPlaylist);
                    } else {
                        // Null without cancellation means stale, missing or unreadable; the
                        // broadcast carries the status so that listeners can tell which.
                        broadcastPlaylistNotLoaded(assetOrFilename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a current playlist, set by an earlier load, an earlier expansion or
                // setCurrentPlaylist.
                Playlist templatePlaylist = getCurrentPlaylist();
                if (templatePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept in a local so the error broadcasts below can name the template.
                String templatePlaylistId = templatePlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves only when asked to and the filename is not empty; a null filename passes
                // this test and is then turned down by savePlaylist with ERROR_SAVING.
                boolean savePlaylist = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylist.id);
                    return;
                } else if (templatePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The new builder takes the template's id and folder, and below it takes
                        // the template's author, image, description and language, with tracks from
                        // the four resource arrays.
                        this.playlistExpander = new Playlist.PlaylistBuilder(templatePlaylist.id, templatePlaylist.folder);
                        if (this.playlistExpander != null) {
                            String[] fileUrls = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.PlaylistBuilder builder = this.playlistExpander;
                            builder.author = templatePlaylist.author;
                            builder.imageUrl = templatePlaylist.imageUrl;
                            builder.description = templatePlaylist.description;
                            builder.language = templatePlaylist.language;
                            newPlaylist = builder.addTracks(fileUrls, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // A CANCEL that marks the expander while build runs wins over a non-null result.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist, which becomes current
                    // through broadcastPlaylistExpanded.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    broadcastPlaylistExpanded(newPlaylist);
                    // The save runs after the EXPANDED broadcast, so listeners hear about the
                    // expansion before the status moves on to SAVING.
                    if (savePlaylist) {
                        this.savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, templatePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current, and savePlaylist reports ERROR_SAVING if it
                // is null.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                this.savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handled here on the main thread because the queue would deliver CANCEL to onHandleIntent
        // only after the running request finishes. stopSelf leads to onDestroy, and the intent
        // still goes to super, where it is queued and ignored.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (this.playlistStore != null) {
                this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is made current before sending, so receivers that call
            // getCurrentPlaylist see the new one.
            currentPlaylist = newPlaylist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells listeners whether the playlist was stale, missing or failed to
        // load.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist newPlaylist) {
        if (newPlaylist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist becomes current before the broadcast goes
            // out.
            currentPlaylist = newPlaylist;
            intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the current status; the filename and playlist id are added only when they are
     * not null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String assetOrFilename, String templatePlaylistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (assetOrFilename != null) {
            intent.putExtra(EXTRA_FILENAME, assetOrFilename);
        }
        if (templatePlaylistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, templatePlaylistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
