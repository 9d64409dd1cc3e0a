/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with cancel requests caught early in onStartCommand on the main thread. Every step records a
 * PlaylistStatus both in a volatile field and in shared preferences, so other components can poll
 * it through readStatus and the isX helpers without binding to the service. Results go out as
 * local broadcasts. A successful load or expand also stores the playlist in the static
 * currentPlaylist. Expand and save both work on currentPlaylist, so a load, or a call to
 * setCurrentPlaylist, must come first.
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
 * An {@link IntentService} subclass for loading, expanding and saving {@link Playlist}s.
 * The service responds to the intents ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE and ACTION_CANCEL.
 * Local broadcasts are sent on success or failure of loading, expanding or saving, and the
 * current status is kept in shared preferences. When a playlist is expanded, the expanded
 * playlist becomes the current playlist and is what gets saved afterwards.
 *
 * <p>To use call:
 * 1) startService(Radio76306_PlaylistManager.createLoadIntent(Context context, String filename));
 * 2) register broadcast messages for PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, or ERROR. When a
 *    playlist is loaded, call getCurrentPlaylist to get the playlist.
 */
public class Radio76306_PlaylistManager extends IntentService {
    // Actions the IntentService can perform
    private static final String ACTION_LOAD = "com.qualato.Heavy.Metal.Radio.Radio76306.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.qualato.Heavy.Metal.Radio.Radio76306.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.qualato.Heavy.Metal.Radio.Radio76306.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.qualato.Heavy.Metal.Radio.Radio76306.PlaylistManager.action.CANCEL";
    /**
     * Prefix for the broadcast action names below; getActionPrefix exposes it so receivers can
     * build matching filters.
     */
    private static final String ACTION_PREFIX = "com.qualato.Heavy.Metal.Radio.Radio76306.PlaylistManager.";

    // Shared preferences holding the status
    private static final String PREFS_NAME = "com.qualato.Heavy.Metal.Radio.Radio76306.PlaylistManager";
    /**
     * Key under which setStatus stores the enum name(); readStatus parses it back with valueOf, so
     * renaming a PlaylistStatus constant makes an older stored value throw
     * IllegalArgumentException there.
     */
    private static final String STATUS = "STATUS";

    // Intent extras
    private static final String EXTRA_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_STATUS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum playlist age in milliseconds; loadPlaylist applies the age check only when this is
     * greater than 0.
     */
    private static final String EXTRA_MAX_AGE = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Resource ids of the four string arrays that an expand turns into tracks; an absent extra
     * reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
        "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The expanded playlist is saved only when this is true and the filename extra is not the
     * empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPAND =
        "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
        ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
        ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED =
        ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread.
     */
    private volatile PlaylistStatus         status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a cancel intent and never reset, so it affects only the rest of this
     * service instance's life.
     */
    private volatile boolean                cancelled;
    /**
     * Replaced by each load and each save, so after a save it holds the loader that wrote the
     * file, not a reading one.
     */
    private volatile Playlist.PlaylistLoader   playlistLoader;
    private volatile Playlist.PlaylistBuilder  playlistExpander;
    private LocalBroadcastManager           broadcastManager;

    /**
     * Static, so it outlives a single service instance; it is written by broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist.
     */
    private static Playlist                 currentPlaylist;

    public Radio76306_PlaylistManager() {
        super("Radio76306_PlaylistManager");
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Creates an intent that loads the playlist regardless of its age.
     * @param context The context to use.
     * @param filename The playlist name.
     * @return An intent to start the load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio76306_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so any playlist that reads without failure
        // is accepted.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper while the service is not running.
     */
    static boolean isExpanding(ContextWrapper context) {
	    return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key has never been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(pref != null && pref.contains(STATUS))
            status = PlaylistStatus.valueOf(pref.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses broadcastManager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Unless saving, tell a running loader to stop.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        // Cancel a running expansion when the service shuts down.
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Rejects a null playlist and a null or empty filename with ERROR_SAVING. Otherwise it wraps
     * the playlist in a loader and writes it, ending in SAVED with a saved broadcast, or in
     * ERROR_SAVING with an error broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
	    if(playlist == null || filename == null || "".equals(filename)) {
	        setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
	    } else {
            // Status becomes SAVING before the loader field is replaced, so onDestroy leaves the
            // new loader alone.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each branch sets a status first, so pollers see the work start before it finishes.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Returns null for stale, missing, failed or cancelled loads, with the reason
                    // left in status. For example, a file stamped two days ago with the one-day
                    // default gives STALE, and broadcastNotLoaded then sends "STALE".
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel request may have arrived while loading.
                    if (cancelled                                   ||
                        (playlistLoader != null &&
                         playlistLoader.isCancelled())                   ||
                        (playlistExpander != null &&
                         playlistExpander.isCancelled())) {

                        // Cancellation is checked before the result, so even a loaded playlist is
                        // reported as an error here, and currentPlaylist stays unchanged because
                        // only broadcastLoaded sets it.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if(loadedPlaylist != null)
                        broadcastLoaded(filename, loadedPlaylist);
                    else
                        broadcastNotLoaded(filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding starts from the playlist of an earlier load or setCurrentPlaylist
                // call; with none, the request fails straight away.
                final Playlist playlist = Radio76306_PlaylistManager.getCurrentPlaylist();
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    // All four extras must hold string-array resource ids; the 0 default is not a
                    // valid resource, so getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandToFilename = intent.getStringExtra(EXTRA_FILENAME);
                    final boolean keep = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
                    // A null filename passes this test; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean proceedToSave = (keep && !"".equals(expandToFilename));
                    Playlist newCurrentPlaylist = null;
                    // A cancel that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new playlist keeps the current id, name, source, description,
                            // type and version, but its tracks come from the four resource arrays.
                            playlistExpander =
                            new Playlist.PlaylistBuilder(	playlist.id, playlist.name	);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.source = playlist.source;
                                playlistExpander.description = playlist.description;
                                playlistExpander.type = playlist.type;
                                playlistExpander.version = playlist.version;

                                newCurrentPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // onStartCommand can cancel the expander from the main thread while addTracks
                    // or build run, so cancellation is checked before the result.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if(newCurrentPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // On success, AudioService is told first, then the broadcast makes the new
                        // playlist current, and the save, if requested, writes that same new
                        // playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newCurrentPlaylist);
                        broadcastExpanded(newCurrentPlaylist);
                        if(proceedToSave) {
                            savePlaylist(newCurrentPlaylist, expandToFilename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is current at this moment; with no current playlist, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles cancel requests right away, before queued intents are processed; other
     * intents are handled like in a regular intent service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, ahead of queued work, so it can
        // flag a load or expand that is already running. The cancel intent is still passed to
        // super and queued, and onHandleIntent ignores it.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null)
                // Ensure that the playlist loader ends.
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(playlistExpander != null)
                playlistExpander.cancel();
            // Stops the service, so onDestroy runs and again cancels a pending or running loader
            // or expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the file, then compares the loader's timestamp with the time taken just before
     * loading. For example, with maxAgeMillis 86400000 and a timestamp 100000000 ms older,
     * timeDiff is 100000000, which exceeds the limit, so the status is STALE and the method
     * returns null. A timestamp in the future also counts as stale. A cancelled load that did not
     * fail leaves the status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null) {
            try {
                long timeNowMillis = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long timeDiff = timeNowMillis - playlistLoader.timestamp;
                    if(maxAgeMillis > 0 && (timeDiff < 0 || timeDiff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before the broadcast that sets
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if(playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the field and the preference together; commit writes synchronously, so readStatus
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(STATUS, newStatus);
    }

    /**
     * The action parameter is used as the preference key; the only caller passes STATUS.
     */
    private void saveStatusPref(String action, PlaylistStatus status) {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putString(action, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist gets this
     * playlist.
     */
    private void broadcastLoaded(String filename, Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Radio76306_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastExpanded(Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Radio76306_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status name so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always attached, but filename and playlist id are attached only when they
     * are non-null, so receivers must handle their absence.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
        if(filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }
}
