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
 *
 * Asynchronously load, expand, and/or save playlists via this service. The
 * status of this work is kept in preferences.
 */
public class Shoutcastradio_1629218967_679ef6bd67_PlaylistManager extends IntentService {
  /**
   * All request actions (ACTION + LOAD, EXPAND, SAVE, CANCEL) and reply actions (BROADCAST_ACTION
   * + ...) are built from this prefix.
   */
  private static final String ACTION_PREFIX = "com.qualato.Heavy.Metal.Radio.Shoutcastradio_1629218967_679ef6bd67.PlaylistManager.";

  static final String BROADCAST_ACTION = ACTION_PREFIX + "broadcast.";
  static final String ACTION = ACTION_PREFIX + "action.";
  static final String FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
  static final String MAX_AGE_MILLISECS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String FILES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
  static final String TITLES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";
  static final String DESCRIPTIONS_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String TRACK_TYPES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String SAVE_AFTER_EXPANDING = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String PLAYLIST_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";
  static final String STATUS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";

  /**
   * The prefix without its trailing dot names the shared-preferences file that holds the status.
   */
  static final String PERSISTENT_NAME = ACTION_PREFIX.substring(0,
      ACTION_PREFIX.length() - 1);

  /** The preference key under which the status is saved. */
  private static final String STATUS_KEY = "STATUS";

  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the IntentService worker thread.
   */
  private volatile Playlist.PlaylistBuilder expander;

  private volatile Playlist.PlaylistLoader loader;

  /** The current playlist, which is necessary for expansion to work */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager broadcaster;

  // ---- Status, also persisted to preferences
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set only by a CANCEL intent; this instance never clears it.
   */
  private volatile boolean cancelled;

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  /**
   * @return An Intent for loading the specified filename.
   */
  static Intent createLoadIntent(final Context context,
      final String filename) {
    // MAX_AGE_MILLISECS 0 means no age limit, so this intent always accepts the file. Intents
    // without the extra get a one-day limit in onHandleIntent.
    final Intent intent = new Intent(ACTION + "LOAD", null, context,
            Shoutcastradio_1629218967_679ef6bd67_PlaylistManager.class);
    intent.putExtra(FILENAME, filename);
    intent.putExtra(MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Load a playlist from a file.
   *
   * @param filename The file to load.
   * @param maxAge The maximum age in milliseconds, or 0 for no limit.
   * @return The loaded Playlist, or null.
   */
  private Playlist loadPlaylist(final String filename, final long maxAge) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before reading, so the time spent in read does not add to the age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled read returns null and leaves the status unchanged; a failed one sets
        // ERROR_LOADING.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          final long age = now - loader.timestamp;
          // A limit of 0 or less accepts any age. Otherwise the age must lie in [0, maxAge], so a
          // timestamp in the future counts as stale. Example: with a limit of 86400000 and a file
          // written 25 h ago, age 90000000 gives STALE.
          if (maxAge <= 0 || age >= 0 && age <= maxAge) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (final FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  /**
   * @return The status of the playlist manager.
   */
  static PlaylistStatus getStatus(final ContextWrapper w) {
    final String statusKey = STATUS_KEY;
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences p = w.getSharedPreferences(PERSISTENT_NAME,
        MODE_PRIVATE);
    if (p != null && p.contains(statusKey)) {
      // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
      status = PlaylistStatus.valueOf(p.getString(statusKey,
          PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * Replace the current playlist with a new one.
   */
  static void setCurrentPlaylist(final Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Save a playlist to local storage.
   *
   * @param playlist The Playlist to save.
   * @param filename The path to save the playlist to.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist, or a null or empty filename, sets ERROR_SAVING and broadcasts an error
    // without attempting a write.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          broadcastSaved(filename);
        } catch (final IOException ex) {
          ex.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * Set the status of this playlist and save it to preferences.
   *
   * @param newStatus The new Playlist status.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    // Every change is written through to preferences, so getStatus from other components sees it.
    status = newStatus;
    saveStatus(STATUS_KEY, status);
  }

  /**
   * Broadcast that the playlist was saved.
   *
   * @param filename The filename the playlist was saved as.
   */
  private void broadcastSaved(final String filename) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION + "PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  }

  /**
   * Save the status of this playlist.
   *
   * @param key The status key for this playlist.
   * @param newStatus The new Playlist status.
   */
  private void saveStatus(final String key, final PlaylistStatus newStatus) {
    final SharedPreferences p = getSharedPreferences(PERSISTENT_NAME,
        MODE_PRIVATE);
    if (p != null) {
      final SharedPreferences.Editor e = p.edit();
      if (e != null) {
        e.putString(key, newStatus.name());
        // commit writes synchronously, so the stored status is in place before the next step or
        // broadcast.
        e.commit();
      }
    }
  }

  /**
   * Broadcast an error occurred.
   *
   * @param filename The filename if known, else null.
   * @param playlistId The playlist ID if known, else null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION + "ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries the status at send time, so callers set the status before calling this method.
    intent.putExtra(STATUS, status.name());
    if (filename != null) {
      intent.putExtra(FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  }

  /**
   * @return The current playlist.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * @return True if the service is currently expanding a playlist.
   */
  static boolean isExpanding(final ContextWrapper w) {
    return getStatus(w) == PlaylistStatus.EXPANDING;
  }

  /**
   * @return True if the service is currently loading a playlist.
   */
  static boolean isLoading(final ContextWrapper w) {
    final PlaylistStatus status = getStatus(w);
    // EXPANDING counts as loading, and isSaving below also counts it as saving.
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  /**
   * @return True if the service is currently saving a playlist.
   */
  static boolean isSaving(final ContextWrapper w) {
    final PlaylistStatus status = getStatus(w);
    return status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING;
  }

  /**
   * Constructor.
   */
  public Shoutcastradio_1629218967_679ef6bd67_PlaylistManager() {
    super("Shoutcastradio_1629218967_679ef6bd67_PlaylistManager");
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.IntentService#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();

    // Every broadcast happens in onHandleIntent, which runs only after onCreate has set this.
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /*
   * (non-Javadoc)
   *
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy() {
    // A loader that is reading or writing is marked cancelled, unless the status is SAVING.
    if (status != PlaylistStatus.SAVING && loader != null
            && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    // IntentService runs queued intents one at a time on a single worker thread.
    if (intent != null) {
      final String action = intent.getAction();
      if ((ACTION + "LOAD").equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(FILENAME);
        // Without the extra, the file may be at most one day old (86400000 ms = 24 h).
        final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS,
            86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          // do the work to load the playlist...
          final Playlist playlist = loadPlaylist(filename, maxAge);
          // Cancellation is checked after the load returns, so it wins even if a playlist was
          // read.
          if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            final Intent loaded = new Intent();
            loaded.setAction(BROADCAST_ACTION + "PLAYLIST_LOADED");
            loaded.addCategory(Intent.CATEGORY_DEFAULT);
            // Assigned before broadcasting, so receivers calling getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = playlist;
            loaded.putExtra(FILENAME, filename);
            loaded.putExtra(PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(loaded);
          } else {
            final Intent notLoaded = new Intent();
            notLoaded.setAction(BROADCAST_ACTION + "PLAYLIST_NOT_LOADED");
            notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is the one left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
            notLoaded.putExtra(STATUS, status.name());
            notLoaded.putExtra(FILENAME, filename);
            broadcaster.sendBroadcast(notLoaded);
          }
        }
      } else if ((ACTION + "EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = null;
        // Expansion needs a loaded current playlist; without one, the result is ERROR_EXPANDING
        // with no id.
        Playlist current = getCurrentPlaylist();
        if (current != null) {
          final String id = current.id;
          // A missing resource-id extra leaves 0, which getStringArray rejects with
          // Resources.NotFoundException.
          final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID,
                  0);
          final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID,
                  0);
          final String filename = intent.getStringExtra(FILENAME);
          // A null filename passes this test, but savePlaylist then reports ERROR_SAVING.
          final boolean shouldSave = !"".equals(filename)
                  && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            return;
          } else if (current != null) {
            final Resources res = getResources();
            if (res != null) {
              expander = new Playlist.PlaylistBuilder(current.id,
                      current.folder);
              if (expander != null) {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);
                // Metadata is copied from the current playlist, and only the tracks come from the
                // resource arrays.
                expander.type = current.type;
                expander.description = current.description;
                expander.category = current.category;
                expander.source = current.source;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            final Intent expanded = new Intent();
            expanded.setAction(BROADCAST_ACTION + "PLAYLIST_EXPANDED");
            expanded.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before broadcasting, so receivers see the expanded playlist.
            currentPlaylist = playlist;
            expanded.putExtra(PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(expanded);
            // Saving happens after the broadcast, so receivers get PLAYLIST_EXPANDED before
            // PLAYLIST_SAVED.
            if (shouldSave)
              savePlaylist(playlist, filename);
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ((ACTION + "SAVE").equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the current playlist is; if it is null, the result is ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(FILENAME));
      } else if ((ACTION + "CANCEL").equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see
   * android.app.Service#onStartCommand(android.content.Intent,
   * int, int)
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags,
      final int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Cancel is handled here on the main thread, because onHandleIntent processes queued intents
      // in order and would see it only after the current work ends.
      if ((ACTION + "CANCEL").equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The super call still queues every intent, including CANCEL, which onHandleIntent ignores.
    return super.onStartCommand(intent, flags, startId);
  }
}
