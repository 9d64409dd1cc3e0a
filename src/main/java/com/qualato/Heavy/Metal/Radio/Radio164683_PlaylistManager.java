/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist by file name,
 * expanding the current playlist with tracks from four string-array resources, and saving a
 * playlist to a named file. The action of each request Intent picks the path, and results go back
 * as local broadcasts whose extras carry the status, file name or playlist id. Every status change
 * is also committed to private SharedPreferences, so static helpers such as readStatus and
 * isLoadingOrExpanding can report progress to other components. A CANCEL intent is handled in
 * onStartCommand on the main thread, which flags the worker and stops the loader or builder it is
 * using. The loaded or expanded playlist is kept in a static field shared with callers.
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

public class Radio164683_PlaylistManager extends IntentService {

  /**
   * Sends results only within this app's process; it is set in onCreate, so it is null until the
   * service has been created.
   */
  private LocalBroadcastManager broadcaster;

  /**
   * Loader for the load or save under way; volatile because onStartCommand and onDestroy cancel it
   * on the main thread while onHandleIntent uses it on the worker thread.
   */
  private volatile Playlist.PlaylistLoader playlistFile;

  /**
   * Builder for the expand under way, cancelled from the main thread in the same way as
   * playlistFile.
   */
  private volatile Playlist.PlaylistBuilder playlistExpander;

  /**
   * Last status set; error and not-loaded broadcasts copy its name into the status extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Set only by a CANCEL intent; onHandleIntent checks it after a load and before an expand.
   */
  private volatile boolean cancelled;

  private static final String ACTION_ROOT =
      "com.qualato.Heavy.Metal.Radio.Radio164683.PlaylistManager.action.";

  private static final String BROADCAST_ROOT =
      "com.qualato.Heavy.Metal.Radio.Radio164683.PlaylistManager.broadcast.";

  /**
   * Extra keys use this root, which differs from the action and broadcast roots, so senders and
   * receivers must build their keys from it exactly.
   */
  private static final String INTENT_EXTRAS_ROOT =
      "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.";

  private static final String EXTRA_FILENAME = "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = "STATUS";
  private static final String EXTRA_PLAYLIST_ID = "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "SAVE_AFTER_EXPANDING";

  /**
   * Private preferences file that holds the persisted status under STATUS_NAME.
   */
  private static final String PREFS_NAME =
      "com.qualato.Heavy.Metal.Radio.Radio164683.PlaylistManager";

  private static final String STATUS_NAME = "STATUS";

  private static final String ACTION_LOAD =
      ACTION_ROOT + "LOAD";

  // Maximum playlist age used when a load request does not specify one (one day).
  private static final long DEFAULT_PLAYLIST_CACHE_MILLISECS =
           (24L * 60 * 60 * 1000);

  /**
   * Playlist most recently loaded or expanded; being static, it outlives each service instance and
   * is the base for expand and save requests.
   */
  private static Playlist currentPlaylist;

  /**
   * Common prefix of ACTION_ROOT and BROADCAST_ROOT, for receivers that match this service's
   * intents.
   */
  public static String getActionPrefix() {
    return "com.qualato.Heavy.Metal.Radio.Radio164683.PlaylistManager.";
  }

  /**
   * Builds a LOAD request with a maximum age of 0, which turns off the staleness check in
   * loadPlaylist, so a saved playlist of any age is accepted.
   */
  static Intent createLoadIntent(
      final Context appContext, final String playlist) {
    final Intent theIntent = new Intent(
        ACTION_LOAD, null, appContext, Radio164683_PlaylistManager.class);
    theIntent.putExtra(
        INTENT_EXTRAS_ROOT + EXTRA_FILENAME, playlist);
    theIntent.putExtra(
        INTENT_EXTRAS_ROOT + EXTRA_MAX_AGE_MILLISECS,
        0L);
    return theIntent;
  }

  public Radio164683_PlaylistManager() {
    super("Radio164683_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running or pending load is cancelled, but the loader is left alone while the status is
    // SAVING so a save can finish; the builder is cancelled whatever the status.
    if (this.status != PlaylistStatus.SAVING) {
      // Don't cancel a save...
      if (null != this.playlistFile) {
        if (this.playlistFile.isRunning()) {
          this.playlistFile.state =
              Playlist.PlaylistLoader.LoadState.CANCELLED;
        } else if (this.playlistFile.isPending()) {
          this.playlistFile.state =
              Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
      }
    }
    if (null != this.playlistExpander) {
      if (this.playlistExpander.isRunning()) {
        this.playlistExpander.cancel();
      } else if (this.playlistExpander.isPending()) {
        this.playlistExpander.cancel();
      }
    }
    super.onDestroy();
  }

  /**
   * Runs on the worker thread, handling one queued intent at a time.
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (null != intent) {
      final String theAction = intent.getAction();
      if (ACTION_LOAD.equals(theAction)) {
        this.setStatus(PlaylistStatus.LOADING);
        final String theName = intent.getStringExtra(
            INTENT_EXTRAS_ROOT + EXTRA_FILENAME);
        // Without this extra the maximum age is one day; createLoadIntent always sets it to 0.
        final long theMaxAge = intent.getLongExtra(
            INTENT_EXTRAS_ROOT + EXTRA_MAX_AGE_MILLISECS,
            DEFAULT_PLAYLIST_CACHE_MILLISECS);
        // A null or empty name fails at once with ERROR_LOADING.
        if ((null != theName) && (!"".equals(theName))) {
          final Playlist thePlaylist = this.loadPlaylist(theName, theMaxAge);
          // The result counts only if no cancel arrived during the load; otherwise
          // CANCELLED_LOADING is broadcast as an error.
          if ((!this.cancelled) && ((null == this.playlistFile)
              || (!this.playlistFile.isCancelled())) && ((null == this.playlistExpander)
              || (!this.playlistExpander.isCancelled()))) {
            // A null playlist is reported with PLAYLIST_NOT_LOADED, carrying whatever status
            // loadPlaylist left, such as STALE or NOT_FOUND.
            if (null == thePlaylist) {
              final Intent doneIntent = new Intent();
              doneIntent.setAction(
                  BROADCAST_ROOT + Radio164683_PlaylistManager.EVENT_NOT_LOADED);
              doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
              doneIntent.putExtra(
                  INTENT_EXTRAS_ROOT + EXTRA_STATUS,
                  this.status.name());
              doneIntent.putExtra(
                  INTENT_EXTRAS_ROOT + EXTRA_FILENAME, theName);
              this.broadcaster.sendBroadcast(doneIntent);
            } else {
              if (null != thePlaylist) {
                final Intent doneIntent = new Intent();
                doneIntent.setAction(
                    BROADCAST_ROOT + Radio164683_PlaylistManager.EVENT_LOADED);
                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The loaded playlist becomes the base for later EXPAND and SAVE requests.
                setCurrentPlaylist(thePlaylist);
                doneIntent.putExtra(
                    INTENT_EXTRAS_ROOT + EXTRA_FILENAME, theName);
                doneIntent.putExtra(
                    INTENT_EXTRAS_ROOT + EXTRA_PLAYLIST_ID,
                    thePlaylist.id);
                this.broadcaster.sendBroadcast(doneIntent);
              }
            }
          } else {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            this.broadcastError(theName, null);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          this.broadcastError(theName, null);
        }
      } else if (ACTION_EXPAND.equals(theAction)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        // Expansion builds on the current playlist; without one it fails with ERROR_EXPANDING and
        // sends no name or id.
        final Playlist basePlaylist = getCurrentPlaylist();
        if (null != basePlaylist) {
          final String thePlaylistId = basePlaylist.id;
          // A missing resource id defaults to 0, which names no resource, so getStringArray throws
          // Resources.NotFoundException.
          final int fileResId = intent.getIntExtra(
              INTENT_EXTRAS_ROOT + EXTRA_FILES_RES_ID, 0);
          final int titleResId = intent.getIntExtra(
              INTENT_EXTRAS_ROOT + EXTRA_TITLES_RES_ID, 0);
          final int descriptionResId = intent.getIntExtra(
              INTENT_EXTRAS_ROOT + EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int typeResId = intent.getIntExtra(
              INTENT_EXTRAS_ROOT + EXTRA_TRACK_TYPES_RES_ID, 0);
          final String theName = intent.getStringExtra(
              INTENT_EXTRAS_ROOT + EXTRA_FILENAME);
          // Saving follows only when it is asked for and the name is not empty; a null name passes
          // this test, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding =
                (!"".equals(theName))
                && intent.getBooleanExtra(
                    INTENT_EXTRAS_ROOT + EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist thePlaylist = null;
          // A cancel that arrived before this point ends the request before any builder is made.
          if (this.cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, basePlaylist.id);
            return;
          } else if (null != basePlaylist) {
            final Resources appResources = this.getResources();
            if (null != appResources) {
              // The builder keeps the base playlist's id and name and copies its source, website,
              // category and type before the resource tracks are added.
              this.playlistExpander =
                  new Playlist.PlaylistBuilder(
                      basePlaylist.id, basePlaylist.name);
              if (null != this.playlistExpander) {
                final String[] files =
                    appResources.getStringArray(fileResId);
                final String[] titles =
                    appResources.getStringArray(titleResId);
                final String[] descriptions =
                    appResources.getStringArray(descriptionResId);
                final String[] trackTypes =
                    appResources.getStringArray(typeResId);
                final Playlist.PlaylistBuilder expander = this.playlistExpander;
                expander.source = basePlaylist.source;
                expander.website = basePlaylist.website;
                expander.category = basePlaylist.category;
                expander.type = basePlaylist.type;
                thePlaylist = expander
                    .addTracks(files, titles, descriptions, trackTypes)
                    .build();
              }
            }
          }
          // Cancellation is checked before the result, so a playlist built just before a cancel is
          // dropped.
          if ((null != this.playlistExpander)
              && (this.playlistExpander.isCancelled())) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            this.broadcastError(null, thePlaylistId);
          } else if (null != thePlaylist) {
            this.setStatus(PlaylistStatus.EXPANDED);
            // AudioService is given the expanded playlist.
            AudioService.onPlaylistExpanded(thePlaylist);
            if (null != thePlaylist) {
              final Intent doneIntent = new Intent();
              doneIntent.setAction(
                  BROADCAST_ROOT + Radio164683_PlaylistManager.EVENT_EXPANDED);
              doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the current one before the broadcast, so receivers
              // that call getCurrentPlaylist see it.
              setCurrentPlaylist(thePlaylist);
              doneIntent.putExtra(
                  INTENT_EXTRAS_ROOT + EXTRA_PLAYLIST_ID,
                  thePlaylist.id);
              this.broadcaster.sendBroadcast(doneIntent);
            }
            // The save runs after the EXPANDED broadcast, so receivers may later get a
            // PLAYLIST_SAVED or ERROR broadcast as well.
            if (saveAfterExpanding) {
              this.savePlaylist(thePlaylist, theName);
            }
          } else {
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, thePlaylistId);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          this.broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(theAction)) {
        // Saves the current playlist; a missing playlist or name ends in ERROR_SAVING.
        this.setStatus(PlaylistStatus.SAVING);
        final Playlist basePlaylist = getCurrentPlaylist();
        final String theName = intent.getStringExtra(
                INTENT_EXTRAS_ROOT + EXTRA_FILENAME);
        this.savePlaylist(basePlaylist, theName);
      } else if (ACTION_CANCEL.equals(theAction)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel takes effect while the worker
   * is still busy. The CANCEL intent is still passed to super and later reaches onHandleIntent,
   * which ignores it.
   */
  @Override
  public int onStartCommand(
      final Intent intent, final int flags, final int startId) {
    if ((null != intent)
        && (ACTION_CANCEL.equals(intent.getAction()))) {
      this.cancelled = true;
      if (null != this.playlistFile) {
        this.playlistFile.state =
            Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (null != this.playlistExpander) {
        this.playlistExpander.cancel();
      }
      // Stopping the service leads to onDestroy, which also cancels pending work.
      this.stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Replaces playlistFile with a loader that wraps the playlist. Success sets SAVED and broadcasts
   * PLAYLIST_SAVED; invalid input or an IOException sets ERROR_SAVING and broadcasts an error with
   * the name.
   */
  private void savePlaylist(final Playlist thePlaylist, final String theName) {
    boolean saved = false;
    if ((null != thePlaylist) && (null != theName)
        && (!"".equals(theName))) {
      this.setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistLoader(thePlaylist);
      if (null == this.playlistFile) return;
      try {
        this.playlistFile.save(this, theName);
        saved = true;
        this.setStatus(PlaylistStatus.SAVED);
        this.broadcastPlaylistSaved(theName);
      } catch (final IOException e) {
        e.printStackTrace();
      }
    }
    if (!saved) {
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(theName, null);
    }
  }

  /**
   * Returns the saved playlist only when loading finished without cancel or failure and the file
   * is fresh enough; otherwise it returns null and leaves the reason in the status.
   */
  private Playlist loadPlaylist(final String name, final long maxAge) {
    Playlist thePlaylist = null;
    this.playlistFile = new Playlist.PlaylistLoader();
    if (this.playlistFile != null) {
      try {
        // The clock is read before the file is read, so the age compares the file's timestamp with
        // the time of the request.
        final long timeOfLoad = System.currentTimeMillis();
        this.playlistFile.load(this, name);
        if ((!this.playlistFile.isCancelled())
            && (!this.playlistFile.hasFailed())) {
          final long age = timeOfLoad - this.playlistFile.timestamp;
          // A positive maxAge rejects files that are too old or stamped in the future. With maxAge
          // 86400000 and a timestamp 90000000 ms before the load, age is 90000000, which exceeds
          // maxAge, so the status becomes STALE.
          if ((maxAge > 0L) && (((age < 0L)) || (age > maxAge))) {
            this.setStatus(PlaylistStatus.STALE);
            return thePlaylist;
          }
          thePlaylist = this.playlistFile.getPlaylist(this);
          this.setStatus(PlaylistStatus.FRESH);
          // AudioService is notified only of a fresh playlist.
          AudioService.onPlaylistLoaded(thePlaylist);
        } else if (this.playlistFile.hasFailed()) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (final FileNotFoundException fnfe) {
        // FileNotFoundException is caught before its parent IOException, so a missing file is
        // reported as NOT_FOUND rather than ERROR_LOADING.
        this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        this.setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return thePlaylist;
  }

  /**
   * Sends ERROR with the current status name and adds the file name and playlist id only when they
   * are non-null.
   */
  private void broadcastError(
      final String theName, final String thePlaylistId) {
    final Intent doneIntent = new Intent();
    doneIntent.setAction(BROADCAST_ROOT + Radio164683_PlaylistManager.EVENT_ERROR);
    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
    doneIntent.putExtra(
        INTENT_EXTRAS_ROOT + EXTRA_STATUS, this.status.name());
    if (null != theName) {
      doneIntent.putExtra(INTENT_EXTRAS_ROOT + EXTRA_FILENAME, theName);
    }
    if (null != thePlaylistId) {
      doneIntent.putExtra(INTENT_EXTRAS_ROOT + EXTRA_PLAYLIST_ID, thePlaylistId);
    }
    this.broadcaster.sendBroadcast(doneIntent);
  }

  private void broadcastPlaylistSaved(final String theName) {
    final Intent doneIntent = new Intent();
    doneIntent.setAction(
        BROADCAST_ROOT + Radio164683_PlaylistManager.EVENT_PLAYLIST_SAVED);
    doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
    doneIntent.putExtra(
        INTENT_EXTRAS_ROOT + EXTRA_FILENAME, theName);
    this.broadcaster.sendBroadcast(doneIntent);
  }

  /**
   * Each status change is kept in memory for broadcasts and also stored for readers in other
   * components.
   */
  private void setStatus(final PlaylistStatus newStatus) {
    this.status = newStatus;
    this.putStatus(STATUS_NAME, newStatus);
  }

  private void putStatus(final String name, final PlaylistStatus value) {
    final SharedPreferences theScores = this.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if (null != theScores) {
      final SharedPreferences.Editor e = theScores.edit();
      if (null != e) {
        e.putString(name, value.name());
        // commit writes synchronously, so a readStatus call made right after sees the new value.
        e.commit();
      }
    }
  }

  /**
   * Returns UNKNOWN when no status is stored; a stored string that is not a PlaylistStatus name
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(final ContextWrapper app) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    final SharedPreferences foundPreferences = app.getSharedPreferences(
        PREFS_NAME, Context.MODE_PRIVATE);
    if ((null != foundPreferences) && (foundPreferences.contains(STATUS_NAME))) {
      playlistStatus = PlaylistStatus.valueOf(
          foundPreferences.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
    }
    return playlistStatus;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist newPlaylist) {
    currentPlaylist = newPlaylist;
  }

  /**
   * These checks read the persisted status, so they reflect the last status set by any instance,
   * even after the service has stopped.
   */
  static boolean isExpanding(final ContextWrapper app) {
    final PlaylistStatus savedStatus = Radio164683_PlaylistManager.readStatus(app);
    return (PlaylistStatus.EXPANDING == savedStatus);
  }

  static boolean isLoadingOrExpanding(final ContextWrapper app) {
    final PlaylistStatus savedStatus = Radio164683_PlaylistManager.readStatus(app);
    return (PlaylistStatus.LOADING == savedStatus)
        || (PlaylistStatus.EXPANDING == savedStatus);
  }

  static boolean isSavingOrExpanding(final ContextWrapper app) {
    final PlaylistStatus savedStatus = Radio164683_PlaylistManager.readStatus(app);
    return (PlaylistStatus.SAVING == savedStatus)
        || (PlaylistStatus.EXPANDING == savedStatus);
  }

  /**
   * These are compile-time constants, so declaring them after their uses does not change their
   * values.
   */
  private static final String ACTION_SAVE =
      ACTION_ROOT + "SAVE";

  private static final String ACTION_EXPAND =
      ACTION_ROOT + "EXPAND";

  private static final String ACTION_CANCEL =
      ACTION_ROOT + "CANCEL";

  private static final String EVENT_ERROR = "ERROR";
  private static final String EVENT_LOADED = "PLAYLIST_LOADED";
  private static final String EVENT_NOT_LOADED = "PLAYLIST_NOT_LOADED";
  private static final String EVENT_EXPANDED = "PLAYLIST_EXPANDED";
  public static final String EVENT_PLAYLIST_SAVED = "PLAYLIST_SAVED";
}
