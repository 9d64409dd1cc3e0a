/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the active playlist in a static field that LOAD and EXPAND replace and EXPAND and SAVE
 * read, so a playlist must be loaded before it can be expanded or saved. Each step records a
 * PlaylistStatus both in a volatile field and in private shared preferences, and the static
 * is-helpers read those preferences from other components. Outcomes go out as in-process
 * broadcasts through LocalBroadcastManager, and successful loads and expansions are also handed to
 * AudioService. A CANCEL request is caught in onStartCommand on the main thread, where it flags
 * the running loader or builder and stops the service.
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

public class Radio76317_PlaylistManager extends IntentService
{
    /**
     * Shared across instances of the service; it is set after a successful load or expansion and
     * by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Set only from onStartCommand on a CANCEL request and never cleared here, so once set, every
     * later LOAD in this instance ends as CANCELLED_LOADING and every EXPAND with a current
     * playlist ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    /**
     * These fields are volatile because the main thread reads and cancels them in onStartCommand
     * and onDestroy while the worker thread replaces them for each request.
     */
    private volatile Playlist.PlaylistBuilder expander;

    private volatile Playlist.PlaylistLoader loader;

    /**
     * Mirrors the last value passed to setStatus; broadcasts copy its name, so it must be set
     * before broadcastError is called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio76317_PlaylistManager()
    {
        super("Radio76317_PlaylistManager");
    }

    /**
     * Sends the ERROR broadcast with the current status name; the file name and playlist id extras
     * are added only when non-null, so receivers tell failures apart by the STATUS extra.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null)
            broadcast.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null)
            broadcast.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Builds a LOAD intent whose max age is 0, which turns off the staleness check in
     * loadPlaylist, so any readable saved playlist is accepted.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent loadIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.action.LOAD", null, context, Radio76317_PlaylistManager.class);
        loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", fileName);
        loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * @param maxAgeMillis
     *            MilliSeconds to check.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist;

        // Returns the loaded playlist only when the loader neither failed nor was cancelled and
        // the data is fresh enough; otherwise it returns null and leaves a status saying why,
        // except that a cancelled load leaves the status at LOADING for onHandleIntent to handle.
        loader = new Playlist.PlaylistLoader();
        playlist = null;

        if (loader != null)
            try
            {
                // The time is taken before loading, so the age is measured against the moment the
                // request started reading.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);

                if (!loader.hasFailed() && !loader.isCancelled())
                {
                    long age = now - loader.timestamp;
                    // A maxAgeMillis of 0 or less disables the check. With the default of
                    // 86,400,000 ms (24 hours) and a stored timestamp 90,000,000 ms before now,
                    // the age exceeds the limit and the load counts as STALE; a timestamp later
                    // than now gives a negative age and is also STALE.
                    if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    Playlist loadedPlaylist = loader.getPlaylist(this);
                    playlist = loadedPlaylist;
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told here, before onHandleIntent stores the playlist in
                    // currentPlaylist and sends PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException e)
            {

                // FileNotFoundException is caught before IOException, its superclass, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {

                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    public static String getActionPrefix()
    {
        return "com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.";
    }

    /**
     * These static checks read the persisted status rather than the field, so any component with a
     * ContextWrapper can query them without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper wrapper)
    {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus current = readStatus(wrapper);
        if ((current != PlaylistStatus.LOADING) && (current != PlaylistStatus.EXPANDING))
            return false;
        else
            return true;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper)
    {
        PlaylistStatus current = readStatus(wrapper);
        if ((current != PlaylistStatus.SAVING) && (current != PlaylistStatus.EXPANDING))
            return false;
        else
            return true;
    }

    static PlaylistStatus readStatus(ContextWrapper wrapper)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Returns UNKNOWN when no status was ever written; Enum.valueOf throws
        // IllegalArgumentException if the stored name matches no constant.
        SharedPreferences preferences = wrapper.getSharedPreferences("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
            if (preferences.contains("STATUS"))
                result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * Saves only a non-null playlist under a non-empty name. A missing playlist or name, or an
     * IOException from the loader, falls through to ERROR_SAVING and an error broadcast that
     * carries the file name when there is one.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
                return;

            try
            {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                // On success it returns early, so the error path below is skipped.
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and the persisted copy together, so the static readers and this instance
     * agree.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    /**
     * Write a PlaylistStatus value to the application's shared preferences.
     * @param key Key value for the status value.
     * @param value PlaylistStatus enum value.
     */
    private void writeStatus(String key, PlaylistStatus value)
    {
        SharedPreferences preferences = getSharedPreferences("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows setStatus goes out.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set up before any intent is handled, since every outcome path sends through it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish; only a loader that is still running or pending is
        // flagged cancelled, and the builder is cancelled the same way.
        if ((status != PlaylistStatus.SAVING) && (loader != null))
        {
            if (loader.isRunning() || loader.isPending())
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null)
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, and dispatches on the action.
     * LOAD, EXPAND and SAVE each end with a status and a broadcast, while CANCEL does nothing here
     * because onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        Playlist result = null;

        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
                // Without the extra, the limit is 86,400,000 ms, one day; createLoadIntent sends 0
                // to skip the check.
                long maxAge = intent.getLongExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if ((fileName == null) || ("".equals(fileName)))
                {
                    // no file specified
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast that there was an error loading.
                    broadcastError(fileName, null);
                } else
                {
                    result = loadPlaylist(fileName, maxAge);

                    // A result is discarded as cancelled if the service flag was set or the loader
                    // or builder reports cancellation, even when loading itself succeeded.
                    if ((!this.cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
                    {

                        if (result != null)
                        {
                            if (result != null)
                            {
                                // Broadcast load complete.
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory("android.intent.category.DEFAULT");
                                // The playlist becomes current only once it is known not to be
                                // cancelled.
                                currentPlaylist = result;
                                broadcast.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", fileName);
                                broadcast.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", result.id);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                        } else
                        {
                            // A null result sends PLAYLIST_NOT_LOADED with the status set in
                            // loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, so
                            // receivers can tell the cause.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            broadcast.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", fileName);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD or EXPAND; with none, it
                // ends as ERROR_EXPANDING with an error broadcast that carries only the status.
                Playlist playlist = currentPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    // The four extras are resource ids of string arrays and default to 0;
                    // Resources.getStringArray throws Resources.NotFoundException for an id that
                    // does not exist, so callers must supply all four.
                    int files = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titles = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int describes = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int type = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFileName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");

                    boolean saveAfterExpanding = false;
                    // Saving is only considered when the file name is not the empty string; a
                    // missing name still reads the flag, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(saveFileName))
                        saveAfterExpanding = intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // A fresh builder is created for each request and kept in the field,
                            // so onStartCommand and onDestroy can cancel it while addTracks runs.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);

                            if (expander != null)
                            {
                                String[] fileNames = resources.getStringArray(files);
                                String[] trackTitles = resources.getStringArray(titles);
                                String[] descriptions = resources.getStringArray(describes);
                                String[] trackTypes = resources.getStringArray(type);
                                // The builder takes type, folder, source and id from the current
                                // playlist, so the expanded playlist keeps those while its tracks
                                // come from the resource arrays.
                                expander.type = playlist.type;
                                expander.folder = playlist.folder;
                                expander.source = playlist.source;
                                expander.id = playlist.id;

                                Playlist expanded = expander.addTracks(fileNames, trackTitles, descriptions, trackTypes).build();

                                result = expanded;
                            }
                        }
                    }

                    // A cancellation during building discards the built playlist and returns
                    // without touching currentPlaylist.
                    if ((expander != null) && (expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (result == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before currentPlaylist is replaced and
                        // PLAYLIST_EXPANDED is broadcast, and any requested save follows both.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null)
                        {
                            // Broadcast playlist expanded locally.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = result;
                            broadcast.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", result.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Save the playlist if told to do so.
                        if (saveAfterExpanding)
                            savePlaylist(result, saveFileName);
                    }

                } else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING; a SAVE with no
                // current playlist ends as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME"));
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.action.CANCEL".equals(action));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expansion already running on the worker instead of waiting behind it.
        if ((intent != null) && ("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.action.CANCEL".equals(intent.getAction())))
        {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

            if (expander != null)
                expander.cancel();

            // Stopping the service leads to onDestroy, which again cancels any loader or builder
            // still running.
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, which is why onHandleIntent also
        // recognises the action.
        return super.onStartCommand(intent, flags, startId);
    }
}
