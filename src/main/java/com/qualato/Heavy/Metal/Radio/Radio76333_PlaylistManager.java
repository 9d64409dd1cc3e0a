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
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * on a separate handler thread.
 * <p/>
 * Use {@link #createLoadIntent} to create an intent that loads a playlist from a file.
 */
public class Radio76333_PlaylistManager extends IntentService
{
    // File load, expand and save tasks
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // In case it arrives during loading or expanding, avoid broadcasting stale status
    private volatile boolean cancelled;

    // The global LocalBroadcastManager to send messages
    private LocalBroadcastManager broadcastManager;

    // ======== INTENT ACTIONS ========
    /**
     * Action to send error message.
     * Extras:
     * <ul>
     * <li/>com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS: the current status.
     * <li/>com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME: optional filename.
     * <li/>com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID: optional playlist id.
     * </ul>
     */
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Action to broadcast when a playlist has been loaded.
     * Extras:
     * <ul>
     * <li/>com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME: the filename of the loaded playlist.
     * <li/>com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID: the unique id of the loaded playlist.
     * </ul>
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * Action to load a playlist from file.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * Action to broadcast when a playlist was not loaded due to non-existent file or an error.
     * Extras:
     * <ul>
     * <li/>com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME: the filename of the unloaded playlist.
     * </ul>
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Action to expand a dynamic playlist.
     * Optional Extras:
     * <ul>
     * <li/>com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID: resource id with array of filenames.
     * <li/>com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID: resource id with array of titles.
     * <li/>com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID: resource id with array of track types.
     * <li/>com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME: custom save filename, if saving after expanding.
     * <li/>com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING: save playlist after expanding.
     * </ul>
     */
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /**
     * Action to broadcast when a playlist was expanded.
     * Extras:
     * <ul>
     * <li/>com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID: the unique id of the expanded playlist.
     * </ul>
     */
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Action to save a playlist to a file.
     * Extras:
     * <ul>
     * <li/>com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME: the filename of the saved playlist.
     * </ul>
     */
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Action to broadcast when a playlist was saved.
     */
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Action to cancel any pending operation.
     */
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    // ================================

    // ======== INTENT EXTRAS ========
    private static final String EXTRA_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // ================================

    // Name of the shared preferences holding the persisted status
    private static final String PREFS_NAME = "com.qualato.Heavy.Metal.Radio.Radio76333.PlaylistManager";

    /**
     * Static so it outlives the service instance; IntentService stops itself once its queue is
     * empty. Callers use getCurrentPlaylist and setCurrentPlaylist to reach it.
     */
    private static Playlist currentPlaylist; // the current Playlist

    /**
     * Creates a service intent to load a playlist from a file, ignoring its age.
     *
     * @param context the application's context.
     * @param filename the filename of the playlist to load.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent i = new Intent(ACTION_LOAD, null, context, Radio76333_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent falls back
        // to one day.
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return i;
    }

    public Radio76333_PlaylistManager()
    {
        // Name given to the worker thread.
        super("Radio76333_PlaylistManager");
    }

    /**
     * Returns the playlist only when loading was neither cancelled nor failed and the file is
     * fresh enough; otherwise returns null. STALE, NOT_FOUND or ERROR_LOADING are set here, while
     * a cancelled load is left for the caller to report.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist pl = null;
        playlistFile = new Playlist.PlaylistLoader();
        try
        {
            if (playlistFile != null)
            {
                // Taken before loading, so a file modified during the load gets a negative age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
                {
                    long age = now - playlistFile.timestamp; // age in ms
                    // Example: maxAge 86400000 and a file written 2 h ago give age 7200000, which
                    // is FRESH; at 25 h it is STALE. A negative age (timestamp in the future)
                    // counts as stale unless maxAge <= 0.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) // check if fresh, 0 means ignore age
                    {
                        pl = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before the caller sends
                        // BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(pl);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistFile.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }

    /**
     * Reads the persisted status rather than an instance field, so it works from any context.
     * Returns UNKNOWN if nothing was stored. A stored name that matches no PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Shared by every action constant; the static initialisers call it.
     */
    public static String getActionPrefix()
    {
        return "com.qualato.Heavy.Metal.Radio.Radio76333.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist pl)
    {
        currentPlaylist = pl;
    }

    /**
     * A null playlist or a null or empty filename ends in ERROR_SAVING, as an IOException does.
     * The error broadcast carries the filename, which may be null.
     */
    private void savePlaylist(Playlist pl, String filename)
    {
        if ((pl != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(pl);
            if (playlistFile == null)
                return;
            try
            {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Skips the shared error tail below.
                return;
            }
            catch (IOException e) { e.printStackTrace(); }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is what broadcasts carry; the preference is what readStatus and the isXxx queries
     * see.
     */
    private void setStatus(PlaylistStatus s)
    {
        status = s;
        persistStatus("STATUS", s);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Persists a status code in permanent storage.
     *
     * @param key the key to store the name under.
     * @param value the value to store.
     */
    private void persistStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so setStatus must run before this call.
     */
    private void broadcastError(String filename, String id)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (id != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Get global local broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A running save is left alone; only a pending or running load is marked cancelled.
        if ((status != PlaylistStatus.SAVING) &&
            (playlistFile != null) && (playlistFile.isPending() || playlistFile.isRunning())) playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel the loader
        if ((expander != null) && (expander.isPending() || expander.isRunning())) expander.cancel(); // cancel the expander
        super.onDestroy();
    }

    /**
     * Asynchronously executes commands to
     *  - ACTION_LOAD: load a playlist from a file.
     *  - ACTION_SAVE: save the current playlist to a file.
     *  - ACTION_EXPAND: expand the current playlist.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // One-day default applies only when the extra is absent; createLoadIntent always
                // passes 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // one day
                if ((filename != null) && !"".equals(filename))
                {
                    Playlist pl = loadPlaylist(filename, maxAge);
                    // Cancellation wins over a result: a playlist loaded just before cancel is
                    // dropped and reported as CANCELLED_LOADING.
                    if (cancelled ||
                            ((playlistFile != null) && playlistFile.isCancelled()) ||
                            ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (pl != null)
                    {
                        if (pl != null)
                        {
                            Intent loaded = new Intent();
                            loaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            loaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = pl;
                            loaded.putExtra(EXTRA_FILENAME, filename);
                            loaded.putExtra(EXTRA_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(loaded);
                        }
                    }
                    else
                    {
                        Intent intent2 = new Intent();
                        intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent2.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING.
                        intent2.putExtra(EXTRA_STATUS, status.name());
                        intent2.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(intent2);
                    }
                }
                else // filename empty or unspecified
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = currentPlaylist;
                if (pl != null)
                {
                    String plId = pl.id;
                    Playlist newPl = null;
                    // An absent id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME); // used only if saved after expanding
                    // Needs both the flag and a non-empty filename. A null filename passes this
                    // check and is rejected in savePlaylist with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pl.id);
                        return;
                    }
                    else if (pl != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The expanded playlist keeps the old id, title, creator, info,
                            // annotation and image; its tracks come only from the resource arrays.
                            expander = new Playlist.PlaylistBuilder(pl.id, pl.name);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                expander.author = pl.author;
                                expander.website = pl.website;
                                expander.description = pl.description;
                                expander.imageUrl = pl.imageUrl;
                                newPl = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked after build, so a cancel arriving during the build discards the
                    // result.
                    if (!((expander != null) && expander.isCancelled()))
                    {
                        if (newPl != null)
                        {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is given the expanded playlist, before
                            // currentPlaylist changes.
                            AudioService.onPlaylistExpanded(newPl);
                            if (newPl != null)
                            {
                                Intent loaded = new Intent();
                                loaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                loaded.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = newPl;
                                loaded.putExtra(EXTRA_PLAYLIST_ID, newPl.id);
                                broadcastManager.sendBroadcast(loaded);
                            }
                            // continue with saving the playlist
                            if (save)
                                savePlaylist(newPl, filename);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, plId);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    }
                }
                else
                {
                    // No current playlist, so the error carries no id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) // save playlist to a file
            {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist pl = currentPlaylist;
                // Saves whatever currentPlaylist holds at this moment; null gives ERROR_SAVING.
                savePlaylist(pl, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // no action
            }
        } // if (intent != null)
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so cancel takes
        // effect at once instead of waiting behind the work in progress.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistFile != null) playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel the loader
            if (expander != null) expander.cancel(); // cancel the expander
            stopSelf();
        }
        // Queues the intent for onHandleIntent, including cancel intents.
        return super.onStartCommand(intent, flags, startId);
    }
}
