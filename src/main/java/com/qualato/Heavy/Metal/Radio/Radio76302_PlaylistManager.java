/*
 * Loads, expands and saves one playlist on the IntentService worker thread, which runs queued
 * intents one at a time, and reports each outcome as a local broadcast. onHandleIntent picks the
 * work by action: LOAD reads a file through a PlaylistLoader into the static currentPlaylist,
 * EXPAND rebuilds the current playlist with tracks from four string-array resources and can save
 * it afterwards, and SAVE writes the current playlist. Every step goes through setStatus, which
 * keeps the status in a field for broadcasts and also persists it so the static isLoading,
 * isSaving and isExpanding queries work from other components. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the volatile loader and builder that the worker
 * thread checks after each step.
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

public class Radio76302_PlaylistManager
extends IntentService {
  /**
   * Shared by every instance and by outside callers through the static accessors; LOAD and EXPAND
   * replace it, and EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because the worker thread assigns these while onStartCommand and onDestroy read them
   * and mark them cancelled on the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Last status set; broadcastError and the not-loaded broadcast send its name so receivers can
   * tell which failure happened.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio76302_PlaylistManager() {
    super("Radio76302_PlaylistManager");
  }

  /**
   * A max age of 0 turns the staleness check off; an intent without this extra gets
   * onHandleIntent's default of 86400000 ms, which is one day.
   */
  static Intent createLoadIntent(Context context, String fileName) {
    Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.action.LOAD", null, context, Radio76302_PlaylistManager.class);
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the read is cancelled or fails, when the file is stale, or on an I/O error.
   * A cancelled read returns before any status is set; a failed one sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    PlaylistStatus errorStatus = PlaylistStatus.ERROR_LOADING;
    this.playlistFile = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.playlistFile != null) {
      try
      {
        // Time is taken before the read, so age compares the file's timestamp with the start of
        // the load; with now 100000 and timestamp 40000 the age is 60000 ms, which is fresh under
        // a one-day limit.
        long now = System.currentTimeMillis();
        this.playlistFile.load(this, fileName);
        if ((this.playlistFile.isCancelled()) || (this.playlistFile.hasFailed())) {
          if (this.playlistFile.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
          return playlist;
        }
        long age = now - this.playlistFile.timestamp;
        // a max age of 0 or less disables the staleness check
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return playlist;
        }
        playlist = this.playlistFile.getPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService hears about the playlist before onHandleIntent sends the loaded broadcast.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      } catch (FileNotFoundException fileNotFoundException) {
        errorStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException ioException) {
        ioException.printStackTrace();
      }
      setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * Falls back to UNKNOWN when no status was stored; valueOf throws IllegalArgumentException if
   * the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager", 0);
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return playlistStatus;
  }

  public static String getActionPrefix() {
    return "com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty name skips the write and goes straight to ERROR_SAVING plus
   * an error broadcast; only a completed save broadcasts PLAYLIST_SAVED.
   */
  private void savePlaylist(Playlist playlist, String fileName) {
    int canSave;
    if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
      canSave = 0;
    else
      canSave = 1;
    if (canSave != 0) {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistLoader(playlist);
      if (this.playlistFile == null)
        return;
      try {
        this.playlistFile.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        return;
      } catch (IOException ioException) {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit writes synchronously, so the persisted status is current before the next step on the
   * worker thread runs.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    this.status = playlistStatus;
    saveStatus("STATUS", playlistStatus);
  }

  private void broadcastPlaylistSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", fileName);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(String key, PlaylistStatus playlistStatus) {
    SharedPreferences sharedPreferences = getSharedPreferences("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager", 0);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null)
        editor.putString(key, playlistStatus.name()).commit();
    }
  }

  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = loadStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = loadStatus(contextWrapper);
    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast helper uses this manager, and onCreate runs before any intent reaches
    // onHandleIntent.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is left untouched while status is SAVING; otherwise a pending or running load is
    // marked cancelled, as is any pending or running expansion.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isPending()) || (this.playlistFile.isRunning())))
      this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((this.playlistExpander != null) && ((this.playlistExpander.isPending()) || (this.playlistExpander.isRunning())))
      this.playlistExpander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if ("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.action.LOAD".equals(action)) {
        // Persisted first so isLoading reports true for the whole read, including when the name
        // turns out to be missing.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
        long maxAgeMillis = intent.getLongExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((fileName == null) || ("".equals(fileName))) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
          Intent notLoadedIntent;
          // Cancellation is checked before the null result, so a cancelled load is reported as
          // CANCELLED_LOADING rather than as not loaded.
          if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else if (playlist == null) {
            notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            // The status here is STALE, NOT_FOUND or ERROR_LOADING.
            notLoadedIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
          } else  if (playlist != null) {
              Intent loadedIntent = new Intent();
              loadedIntent.setAction("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.broadcast.PLAYLIST_LOADED");
              loadedIntent.addCategory("android.intent.category.DEFAULT");
              // Set before the broadcast so receivers calling getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", fileName);
              loadedIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(loadedIntent);
            }
        }
      } else if ("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = getCurrentPlaylist();
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          String playlistId = playlist.id;
          int filesResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String fileName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
          // Only an empty string counts as no name; a null name with SAVE_AFTER_EXPANDING set
          // still leads to savePlaylist, which reports ERROR_SAVING.
          boolean noFileName = "".equals(fileName);
          int saveAfterExpanding = 0;
          if ((!noFileName) && (intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
            saveAfterExpanding = 1;
          Playlist expandedPlaylist = null;
          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The new builder keeps the current playlist's id and folder, and the next lines
              // copy its metadata; the tracks come from four parallel resource arrays.
              this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
              if (this.playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistBuilder playlistBuilder = this.playlistExpander;
                playlistBuilder.description = playlist.description;
                playlistBuilder.imageUrl = playlist.imageUrl;
                playlistBuilder.author = playlist.author;
                playlistBuilder.category = playlist.category;
                expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Catches a CANCEL that arrived through onStartCommand while the tracks were being
          // built.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expandedPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          } else {
            // The status becomes EXPANDED before the optional save, which then moves it to SAVING
            // and then SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding != 0)
              savePlaylist(expandedPlaylist, fileName);
          }
        }
      } else if ("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.action.SAVE".equals(action)) {
        // savePlaylist sets SAVING again when its inputs are valid, and invalid inputs end in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME"));
      } else if ("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.action.CANCEL".equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // This runs on the main thread as soon as the intent is delivered, while onHandleIntent would
    // only see CANCEL after the current job ends; the intent still goes to super and later reaches
    // onHandleIntent, which does nothing with it.
    if ((intent != null) && ("com.qualato.Heavy.Metal.Radio.Radio76302.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      // The flag stays set for the rest of this instance's life, so any later LOAD or EXPAND it
      // handles is reported as cancelled.
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      if (this.playlistExpander != null)
        this.playlistExpander.cancel();
      // Asks the service to stop, which leads to onDestroy once it stops.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
