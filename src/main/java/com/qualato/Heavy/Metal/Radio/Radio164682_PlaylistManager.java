/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported as a local broadcast, and each step's PlaylistStatus is kept both in a
 * volatile field and in private shared preferences. A load reads a playlist, rejects it if it is
 * older than a maximum age, and stores it as the static current playlist. An expand rebuilds that
 * playlist from four string-array resources and may save it; a save writes the current playlist to
 * a file. Cancel requests act at once in onStartCommand and set flags that the worker checks after
 * each step.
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

public class Radio164682_PlaylistManager extends IntentService
{
    private static final String ACTION_PREFIX = "com.qualato.Heavy.Metal.Radio.Radio164682.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.qualato.Heavy.Metal.Radio.PlaylistManager.";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Cuts the trailing dot from ACTION_PREFIX, so the preferences file is named after the action
     * prefix without its final '.'.
     */
    public static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    public static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist m_currentPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader m_loader;
    private volatile Playlist.PlaylistBuilder m_expander;
    /**
     * Only ACTION_CANCEL sets this, and nothing resets it, so it stays true for the rest of this
     * service instance.
     */
    private volatile boolean m_cancelled;

    /** @noinspection UnusedDeclaration*/
    public Radio164682_PlaylistManager()
    {
        super("Radio164682_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set here because every broadcast in onHandleIntent goes through it, and onCreate
        // runs before any intent is handled.
        m_broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, m_loader is the loader that writes the file, so it is left alone and the
        // save can finish; an active expander is cancelled in every status.
        if ((m_status != PlaylistStatus.SAVING)
                && (m_loader != null)
                && (m_loader.isPending() || m_loader.isRunning())) {
            m_loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (m_expander != null) {
            if ((m_expander.isPending() || m_expander.isRunning())
            ) {
                m_expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs before the intent is queued, so a cancel takes effect while another
        // intent is still being handled. The cancel intent is still handed to super and later
        // reaches onHandleIntent, where it does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                m_cancelled = true;
                if (m_loader != null) {
                    m_loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (m_expander != null) {
                    m_expander.cancel();
                }
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before any work starts, so readStatus and isLoading
                // report LOADING while the load runs.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Callers that omit the extra get a limit of one day (86400000 ms);
                // createLoadIntent passes 0, which switches the age check off.
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips the loader and is reported as ERROR_LOADING
                // through BROADCAST_ERROR.
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result, so a playlist that loaded just before a
                    // cancel is dropped. An expander left cancelled by an earlier expand also
                    // counts here.
                    if (m_cancelled
                            || ((m_loader != null) && m_loader.isCancelled())
                            || ((m_expander != null) && m_expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so a receiver that
                            // calls getCurrentPlaylist sees the new playlist.
                            m_currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            m_broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING. It is also
                        // ERROR_LOADING when the loader reported an error without throwing.
                        broadcastIntent.putExtra(EXTRA_STATUS, m_status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        m_broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = m_currentPlaylist;
                boolean save;
                if (currentPlaylist != null) {
                    Playlist expandedPlaylist;
                    final String currentId = currentPlaylist.id;
                    // A missing resource id extra reads as 0 and is passed to getStringArray
                    // unchanged.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, because only the empty string is excluded;
                    // savePlaylist then reports ERROR_SAVING.
                    save = ! "".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this step stops the expand before any resources
                    // are read.
                    if (m_cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            m_expander = new Playlist.PlaylistBuilder(
                                    currentPlaylist.id, currentPlaylist.name);
                            if (m_expander != null) {
                                // The four arrays are handed to addTracks as parallel lists for
                                // the tracks.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The builder gets id and name from its constructor; these lines
                                // copy the remaining metadata so the expanded playlist keeps it.
                                m_expander.description = currentPlaylist.description;
                                m_expander.author = currentPlaylist.author;
                                m_expander.category = currentPlaylist.category;
                                m_expander.imageUrl = currentPlaylist.imageUrl;
                                Playlist.PlaylistBuilder playlistBuilder
                                        = m_expander.addTracks(files, titles, descriptions, trackTypes);
                                expandedPlaylist = playlistBuilder.build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }

                    // Cancellation is checked after the build as well, so a playlist built while a
                    // cancel arrived is dropped and the current playlist stays unchanged.
                    if (m_expander != null && (m_expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Called before m_currentPlaylist is replaced, with the expanded playlist.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only after AudioService has been
                            // notified and just before the broadcast, so receivers see the
                            // expanded one.
                            m_currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            m_broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // The save runs in this same handler, so the status goes from EXPANDED
                        // through SAVING to SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when the intent is handled; if none has been
                // loaded, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist currentPlaylist = m_currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    private LocalBroadcastManager m_broadcaster;

    /**
     * Returns null when the load was stale, missing, failed, cancelled or flagged an error by the
     * loader. Each case leaves its own status, and a loader-flagged error leaves ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String assetPath, final long maxAgeMillisecs)
    {
        // If the loader is cancelled, the status stays LOADING and null is returned;
        // onHandleIntent then sees the cancellation and sets CANCELLED_LOADING.
        Playlist playlist = null;
        m_loader = new Playlist.PlaylistLoader();
        if (m_loader != null) {
            try {
                // The clock is read before loading, so age is measured from the start of the
                // request.
                long currentTime = System.currentTimeMillis();
                m_loader.load(this, assetPath);
                if (!m_loader.isCancelled() && !m_loader.hasFailed()) {
                    long lastModified = m_loader.timestamp;
                    long playlistAge = currentTime - lastModified;
                    // Example: with maxAge 86400000 and a timestamp 90000000 ms old, the age
                    // exceeds the limit and the result is STALE. A timestamp in the future gives a
                    // negative age, which is also STALE. A maxAge of zero or less accepts any age.
                    if (maxAgeMillisecs > 0 && ((playlistAge < 0)
                            || (playlistAge > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = m_loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent stores it as
                    // the current playlist.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (m_loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // Any bad input and any IOException fall through to the ERROR_SAVING lines below; only a
        // successful save returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wrapping the playlist replaces m_loader, so onDestroy sees the saving
            // loader and leaves it running.
            m_loader = new Playlist.PlaylistLoader(playlist);
            if (m_loader == null) {
                return;
            }
            try {
                m_loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return; // success
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Callers must set the status before broadcastError, since that method reads m_status for the
     * EXTRA_STATUS extra.
     */
    private void setStatus(PlaylistStatus status)
    {
        m_status = status;
        saveStatus(PREFS_KEY_STATUS, status);
    }


    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after setStatus
                // returns sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * filename and playlistId are added only when non-null, so receivers must allow for either
     * extra being absent.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, m_status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        m_broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        m_broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Max age 0 makes loadPlaylist accept the file however old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null,
                context, Radio164682_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
        return m_currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(
                PREFS_NAME, ContextWrapper.MODE_PRIVATE);
        if (settings != null && settings.contains(PREFS_KEY_STATUS)) {
            final String statusString = settings.getString(
                    PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusString);
        }
        return status;
    }

    /**
     * EXPANDING counts as loading, so callers wait on an expand just as on a load.
     */
    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {

        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving.
     */
    static boolean isSaving(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || (status == PlaylistStatus.EXPANDING));
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the shared playlist directly; later expand and save requests work on whatever was
     * set here.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        m_currentPlaylist = playlist;
    }

}
