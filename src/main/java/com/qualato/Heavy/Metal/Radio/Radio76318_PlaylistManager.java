/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and records progress as a PlaylistStatus, kept both
 * in a volatile field and in shared preferences. A LOAD reads a named file and publishes the
 * result as the static current playlist. An EXPAND rebuilds that current playlist with tracks
 * taken from string-array resources named in the intent, and a SAVE writes the current playlist to
 * a file. The static readStatus helpers let other components query progress through the stored
 * status. A CANCEL is caught in onStartCommand on the main thread, so it can flag and cancel the
 * loader or builder while another request is still running.
 */
package com.qualato.Heavy.Metal.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio76318_PlaylistManager extends IntentService {
   /**
    * Action and broadcast names all share the prefix from getActionPrefix, so senders and
    * receivers must use these exact strings.
    */
   private static final String PREFIXED_ACTION_LOAD = String.valueOf(getActionPrefix()) + "action.LOAD";
   private static final String PREFIXED_ACTION_EXPAND = String.valueOf(getActionPrefix()) + "action.EXPAND";
   private static final String PREFIXED_ACTION_CANCEL = String.valueOf(getActionPrefix()) + "action.CANCEL";
   private static final String PREFIXED_BROADCAST_PLAYLIST_LOADED = String.valueOf(getActionPrefix()) + "broadcast.PLAYLIST_LOADED";
   private static final String PREFIXED_BROADCAST_PLAYLIST_EXPANDED = String.valueOf(getActionPrefix()) + "broadcast.PLAYLIST_EXPANDED";
   private static final String PREFIXED_BROADCAST_PLAYLIST_NOT_LOADED = String.valueOf(getActionPrefix()) + "broadcast.PLAYLIST_NOT_LOADED";
   private static final String PREFIXED_ACTION_SAVE = String.valueOf(getActionPrefix()) + "action.SAVE";
   protected static final String PREFIXED_BROADCAST_PLAYLIST_SAVED = String.valueOf(getActionPrefix()) + "broadcast.PLAYLIST_SAVED";
   private static final String EXTRA_KEY_MAX_AGE_MILLISECS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
   private static final String EXTRA_KEY_PLAYLIST_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   protected static final String EXTRA_KEY_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_KEY_FILES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_KEY_TITLES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";
   private static final String BROADCAST_ACTION_ERROR = String.valueOf(getActionPrefix()) + "broadcast.ERROR";
   /**
    * Preferences file that holds the last status under the key "STATUS", so the status outlives
    * this service instance and can be read by readStatus.
    */
   private static final String PREFS_NAME = "com.qualato.Heavy.Metal.Radio.Radio76318.PlaylistManager";
   protected static final String EXTRA_KEY_STATUS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";
   /**
    * Static so it is shared with static callers and later service instances. It is replaced after
    * a successful load or expansion, and it is read as the input of EXPAND and SAVE.
    */
   private static Playlist currentPlaylist = null;
   private LocalBroadcastManager broadcastManager;
   /**
    * These are volatile because onStartCommand and onDestroy run on the main thread and write
    * cancellation into them while onHandleIntent runs on the worker thread.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistBuilder expander;
   private volatile boolean cancelled;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Radio76318_PlaylistManager() {
      super("Radio76318_PlaylistManager");
   }

   /**
    * Sets a maximum age of 0, which loadPlaylist treats as accepting any age. An intent without
    * this extra would instead default to one day (86400000 ms) in onHandleIntent.
    */
   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent(PREFIXED_ACTION_LOAD, (Uri)null, context, Radio76318_PlaylistManager.class);
      intent.putExtra(EXTRA_KEY_FILENAME, fileName);
      intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns the playlist only when the loader neither failed nor was cancelled and the file is
    * fresh enough. Otherwise it returns null with the status set to STALE, ERROR_LOADING or
    * NOT_FOUND, or left at LOADING on cancellation so onHandleIntent can detect it.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // Taken before the load so that the load time does not count toward the age.
            long now = System.currentTimeMillis();
            this.loader.load(this, filename);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               // Example: now 10,000, timestamp 9,000 and a maximum of 500 give an age of 1,000,
               // which exceeds 500, so the result is STALE. A timestamp later than now gives a
               // negative age, which is also STALE.
               long age = now - this.loader.timestamp;
               // a non-positive maximum age accepts a playlist of any age
               if(maxAgeMilliSecs > 0L && (age < 0L || age > maxAgeMilliSecs)) {
                  this.setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = this.loader.getPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
                  // AudioService receives the playlist before onHandleIntent publishes it as
                  // current and broadcasts it.
                  AudioService.onPlaylistLoaded(playlist);
               }
            } else if(this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch (FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ioException) {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * Returns UNKNOWN when no status has been written yet. A stored name that matches no enum
    * constant makes valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
      if(settings != null && settings.contains("STATUS")) {
         status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   public static String getActionPrefix() {
      return "com.qualato.Heavy.Metal.Radio.Radio76318.PlaylistManager.";
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Writes the playlist through a PlaylistLoader that wraps it. A missing playlist or filename,
    * or a write that throws, ends in ERROR_SAVING with an error broadcast; otherwise it ends in
    * SAVED with a PLAYLIST_SAVED broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      if(playlist == null || filename == null || "".equals(filename)) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, (String)null);
      } else {
         // While the status is SAVING, onDestroy leaves this loader alone, so destroying the
         // service does not mark a save as cancelled.
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);

         try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
         } catch (IOException ioException) {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, (String)null);
         }

      }
   }

   /**
    * Each change goes to the field, which broadcasts in this instance read, and to shared
    * preferences, which the static queries read.
    */
   private void setStatus(PlaylistStatus status) {
      this.status = status;
      this.putStatus("STATUS", status);
   }

   private void broadcastSaved(String filename) {
      Intent localIntent = new Intent();
      localIntent.setAction(PREFIXED_BROADCAST_PLAYLIST_SAVED);
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra(EXTRA_KEY_FILENAME, filename);
      this.broadcastManager.sendBroadcast(localIntent);
   }

   private void putStatus(String key, PlaylistStatus status) {
      SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, 0);
      if(settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if(editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so the status is stored before any broadcast that
            // follows.
            editor.commit();
         }
      }

   }

   /**
    * Carries the current status name so receivers can tell which step failed. The filename and
    * playlist id are added only when they are known.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent localIntent = new Intent();
      localIntent.setAction(BROADCAST_ACTION_ERROR);
      localIntent.addCategory("android.intent.category.DEFAULT");
      localIntent.putExtra(EXTRA_KEY_STATUS, this.status.name());
      if(filename != null) {
         localIntent.putExtra(EXTRA_KEY_FILENAME, filename);
      }

      if(playlistId != null) {
         localIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
      }

      this.broadcastManager.sendBroadcast(localIntent);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   /**
    * EXPANDING counts as loading here and also as saving in isSaving.
    */
   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Created here because onHandleIntent and the broadcast helpers use it without a null check.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // Marks an unfinished load as cancelled unless the status is SAVING, so a save in progress
      // keeps its loader untouched.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
         this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if(PREFIXED_ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename check, so a missing filename moves straight to
            // ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 86400000L);
            if(filename == null || "".equals(filename)) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(filename, (String)null);
               return;
            }

            Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
            // A cancelled load returns null just as a failed one does, so cancellation is checked
            // first. Without this check a cancelled load would be reported as PLAYLIST_NOT_LOADED.
            if(this.cancelled || this.loader != null && this.loader.isCancelled() || this.expander != null && this.expander.isCancelled()) {
               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(filename, (String)null);
               return;
            }

            if(playlist != null) {
               if(playlist != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction(PREFIXED_BROADCAST_PLAYLIST_LOADED);
                  loadedIntent.addCategory("android.intent.category.DEFAULT");
                  // Published as current before the broadcast, so receivers that call
                  // getCurrentPlaylist see the new playlist.
                  currentPlaylist = playlist;
                  loadedIntent.putExtra(EXTRA_KEY_FILENAME, filename);
                  loadedIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
                  this.broadcastManager.sendBroadcast(loadedIntent);
               }
            } else {
               Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction(PREFIXED_BROADCAST_PLAYLIST_NOT_LOADED);
               notLoadedIntent.addCategory("android.intent.category.DEFAULT");
               // The status name tells receivers whether the file was STALE, NOT_FOUND or
               // ERROR_LOADING.
               notLoadedIntent.putExtra(EXTRA_KEY_STATUS, this.status.name());
               notLoadedIntent.putExtra(EXTRA_KEY_FILENAME, filename);
               this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
         } else {
            if(PREFIXED_ACTION_EXPAND.equals(action)) {
               this.setStatus(PlaylistStatus.EXPANDING);
               // The intent carries no playlist. The expansion works on whatever the last LOAD or
               // EXPAND published, so a LOAD must have succeeded first.
               Playlist inputPlaylist = currentPlaylist;
               Playlist expandedPlaylist = null;
               if(inputPlaylist == null) {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError((String)null, (String)null);
                  return;
               }

               String playlistId = inputPlaylist.id;
               int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
               // A save is queued only when the flag is set and the filename is not empty. A null
               // filename still passes here and is later rejected by savePlaylist with
               // ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);
               // a cancelled expansion reports CANCELLED_EXPANDING once and stops here
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError((String)null, inputPlaylist.id);
                  return;
               } else if(inputPlaylist != null) {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // Stored in the field before tracks are added, so a CANCEL arriving through
                     // onStartCommand can reach the builder while it is working.
                     this.expander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.folder);
                     if(this.expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistBuilder builder = this.expander;
                        builder.description = inputPlaylist.description;
                        builder.source = inputPlaylist.source;
                        builder.author = inputPlaylist.author;
                        builder.category = inputPlaylist.category;
                        // The four resource arrays are passed side by side. How they are paired
                        // into tracks is up to PlaylistBuilder.
                        expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }

               // Checked before the null test, so a build that was cancelled is not reported as
               // ERROR_EXPANDING.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError((String)null, playlistId);
                  return;
               }

               if(expandedPlaylist == null) {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError((String)null, playlistId);
                  return;
               }

               this.setStatus(PlaylistStatus.EXPANDED);
               // The audio service receives the expanded playlist.
               AudioService.onPlaylistExpanded(expandedPlaylist);
               if(expandedPlaylist != null) {
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction(PREFIXED_BROADCAST_PLAYLIST_EXPANDED);
                  expandedIntent.addCategory("android.intent.category.DEFAULT");
                  // Published as current before the broadcast, so a following SAVE or EXPAND works
                  // on the expanded playlist.
                  currentPlaylist = expandedPlaylist;
                  expandedIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, expandedPlaylist.id);
                  this.broadcastManager.sendBroadcast(expandedIntent);
               }

               // Moves the status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, which
               // sends a second broadcast after the expanded one.
               if(saveAfterExpanding) {
                  this.savePlaylist(expandedPlaylist, filename);
               }
            } else {
               if(PREFIXED_ACTION_SAVE.equals(action)) {
                  this.setStatus(PlaylistStatus.SAVING);
                  // Saves whatever playlist is current; if none is set, savePlaylist reports
                  // ERROR_SAVING.
                  this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_KEY_FILENAME));
                  return;
               }

               PREFIXED_ACTION_CANCEL.equals(action);
            }
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // Handled here rather than in onHandleIntent, which would see the CANCEL only after the
      // running request had finished.
      if(intent != null && PREFIXED_ACTION_CANCEL.equals(intent.getAction())) {
         this.cancelled = true;
         if(this.loader != null) {
            this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }

         if(this.expander != null) {
            this.expander.cancel();
         }

         // Asks the system to stop the service; onDestroy then cancels any loader or builder still
         // pending or running.
         this.stopSelf();
      }

      // The CANCEL intent is still passed on and queued, so it later reaches onHandleIntent, where
      // it changes nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}
