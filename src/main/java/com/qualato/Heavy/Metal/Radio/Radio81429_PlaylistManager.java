/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each result to the app through local broadcasts. Each status change goes both into a
 * field and into shared preferences, so the static readStatus, isBusy, isLoading and isExpanding
 * calls can query it from anywhere. A loaded or expanded playlist is kept in a static field, so an
 * EXPAND or SAVE can work on what an earlier LOAD produced, even in a later service instance.
 * CANCEL is handled in onStartCommand on the main thread, where it flags the loader and expander
 * that the worker thread is using.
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

public class Radio81429_PlaylistManager extends IntentService
{
 private LocalBroadcastManager broadcaster;
 /**
  * Set on the main thread by onStartCommand and read on the worker thread, so it is volatile;
  * nothing here resets it once it is true.
  */
 private volatile boolean cancelled;
 /**
  * Replaced on every load and every save, so onStartCommand and onDestroy cancel whichever
  * operation ran most recently.
  */
 private volatile Playlist.PlaylistLoader loader;
 private volatile Playlist.PlaylistBuilder expander;
 /**
  * Every change goes through setStatus, which also stores the value under "STATUS" in preferences.
  */
 private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
 /**
  * Static so the playlist outlives this service instance, which stops once its intent queue is
  * empty.
  */
 private static Playlist currentPlaylist;
 
 public Radio81429_PlaylistManager()
 {
  // IntentService uses this name for its worker thread.
  super(Radio81429_PlaylistManager.class.getSimpleName());
 }
 
 
 @Override
 public void onCreate()
 {
  super.onCreate();
  broadcaster = LocalBroadcastManager.getInstance(this);
 }
 
 
 @Override
 protected void onHandleIntent(Intent intent)
 {
  Playlist playlist = null;
  if (intent != null)
  {
   final String action = intent.getAction();
   if ("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.action.LOAD".equals(action))
   {
    setStatus(PlaylistStatus.LOADING);
    String filename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
    // With no extra the default is 86400000 ms (24 hours); createLoadIntent sends 0 instead, which
    // turns the age check off.
    long maxAgeMilliSecs = intent.getLongExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
    // broadcastError adds the filename only when it is non-null, so a missing name is reported
    // with no FILENAME extra.
    if (filename == null || "".equals(filename))
    {
     setStatus(PlaylistStatus.ERROR_LOADING);
     broadcastError(filename, null);
    }
    else
    {
     playlist = loadPlaylist(filename, maxAgeMilliSecs);
     // Cancellation can come from the flag, from the loader, or from an expander left by an
     // earlier EXPAND in this instance, and it takes priority over any result.
     if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
     {
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(filename, null);
     }
     else
     {
      if (playlist != null)
      {
       Intent broadcastIntent = new Intent();
       broadcastIntent.setAction("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.broadcast.PLAYLIST_LOADED");
       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       // Set before the broadcast, so receivers that call getCurrentPlaylist see the new playlist.
       currentPlaylist = playlist;
       broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
       broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
       broadcaster.sendBroadcast(broadcastIntent);
      }
      else
      {
       Intent broadcastIntent = new Intent();
       broadcastIntent.setAction("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       // The status gives the reason loadPlaylist returned null, such as NOT_FOUND, STALE or
       // ERROR_LOADING.
       broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", status.name());
       broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
       broadcaster.sendBroadcast(broadcastIntent);
      }
     }
    }
   }
   else if ("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.action.EXPAND".equals(action))
   {
    setStatus(PlaylistStatus.EXPANDING);
    // EXPAND needs a playlist from an earlier LOAD or from setCurrentPlaylist; without one it
    // reports an error that carries no ids.
    Playlist basePlaylist = getCurrentPlaylist();
    if (basePlaylist != null)
    {
     String basePlaylistID = basePlaylist.id;
     int filesResID, titlesResID, descripsResID, typesResID;
     // The resource ids default to 0, and all four are passed to getStringArray, so callers must
     // supply every one of them.
     filesResID = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
     titlesResID = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
     descripsResID = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
     typesResID = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
     String filename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
     boolean expandAndSave = false;
     // A null filename still reads the flag; savePlaylist then rejects the null name and reports
     // ERROR_SAVING.
     if (!"".equals(filename))
     {
      expandAndSave = intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
     }
     if (cancelled)
     {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError((String)null, basePlaylist.id);
      return;
     }
     else
     {
      if (basePlaylist != null)
      {
       Resources resources = getResources();
       if (resources != null)
       {
        // The new builder keeps the base playlist's id and metadata, and the tracks from the four
        // resource arrays are added to it.
        expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
        if (expander != null)
        {
         String[] fileNames = resources.getStringArray(filesResID);
         String[] titles = resources.getStringArray(titlesResID);
         String[] descriptions = resources.getStringArray(descripsResID);
         String[] extras = resources.getStringArray(typesResID);
         expander.author = basePlaylist.author;
         expander.source = basePlaylist.source;
         expander.name = basePlaylist.name;
         expander.description = basePlaylist.description;
         playlist = expander.addTracks(fileNames, titles, descriptions, extras).build();
        }
       }
      }
     }
     // A CANCEL that reaches onStartCommand while addTracks runs cancels the expander, so the
     // result is dropped here.
     if (expander != null && expander.isCancelled())
     {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError((String)null, basePlaylistID);
     }
     else if (playlist != null)
     {
      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(playlist);
      if (playlist != null)
      {
       Intent broadcastIntent = new Intent();
       broadcastIntent.setAction("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
       broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
       currentPlaylist = playlist;
       broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
       broadcaster.sendBroadcast(broadcastIntent);
      }
      // Saving moves the status on from EXPANDED to SAVING and then to SAVED or ERROR_SAVING, so
      // the stored status reflects the save.
      if (expandAndSave)
      {
       savePlaylist(playlist, filename);
      }
     }
     else
     {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError((String)null, basePlaylistID);
     }
    }
    else //no base Playlist
    {
     setStatus(PlaylistStatus.ERROR_EXPANDING);
     broadcastError((String)null, (String)null);
    }
   }
   else if ("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.action.SAVE".equals(action))
   {
    setStatus(PlaylistStatus.SAVING);
    String filename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME"); 
    // A null current playlist or a missing filename ends in ERROR_SAVING.
    savePlaylist(getCurrentPlaylist(), filename);
   }
   else if ("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.action.CANCEL".equals(action))
   {
    //cancelling is handled in onStartCommand
   }
  }
 }

 
 @Override
 public int onStartCommand(Intent intent, int flags, int startID)
 {
  // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes effect
  // while the worker is still busy with an earlier intent.
  if (intent != null)
  {
   String action = intent.getAction();
   if ("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.action.CANCEL".equals(action))
   {
    cancelled = true;
    if (loader != null)
    {
     loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null)
    {
     expander.cancel();
    }
    stopSelf();
   }
  }
  // The intent is still queued, CANCEL included; onHandleIntent does nothing with it.
  return(super.onStartCommand(intent, flags, startID));
 }

 
 @Override
 public void onDestroy()
 {
  // A loader left over from a save is not cancelled while the status is SAVING.
  if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
  {
   loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
  }
  if (expander != null && (expander.isPending() || expander.isRunning()))
  {
   expander.cancel();
  }
  super.onDestroy();
 }

 
 /**
  * Returns a playlist only when the file loads and is young enough; in every other case it returns
  * null and the status names the reason.
  */
 private Playlist loadPlaylist(String filename, long maxAge)
 {
  Playlist playlist = null;
  loader = new Playlist.PlaylistLoader();
  if (loader != null)
  {
   try
   {
    // The time is taken before loading, so the age is measured from when the request started.
    long now = System.currentTimeMillis();
    loader.load(this, filename);
    // A cancelled load returns null and leaves the status as it was. A failed load sets ERROR_LOADING.
    if (!loader.isCancelled() && !loader.hasFailed())
    {
     long lastModified = loader.timestamp;
     long age = now - lastModified;
     // Example: with maxAge 86400000, a file written 2 hours ago has age 7200000 and is FRESH,
     // while one written 25 hours ago has age 90000000 and is STALE; with maxAge 0, a file of any
     // age is accepted.
     if (maxAge <= 0 || (age >= 0 && age <= maxAge))
     {
      playlist = loader.getPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
      AudioService.onPlaylistLoaded(playlist);
     }
     else //stale, or its timestamp lies in the future
     {
      setStatus(PlaylistStatus.STALE);
     }
    }
    else if (loader.hasFailed())
    {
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
  }
  return(playlist);
 }

 
 /**
  * Stores status SAVED or ERROR_SAVING and broadcasts the matching result.
  */
 private void savePlaylist(Playlist playlist, String filename)
 {
  if (playlist == null || filename == null || "".equals(filename))
  {
   setStatus(PlaylistStatus.ERROR_SAVING);
   broadcastError(filename, (String)null);
  }
  else
  {
   setStatus(PlaylistStatus.SAVING);
   // Replacing the loader means onDestroy now checks the saving loader, which it leaves alone
   // while the status is SAVING.
   loader = new Playlist.PlaylistLoader(playlist);
   if (loader == null)
   {
    return;
   }
   try
   {
    loader.save(this, filename);
    setStatus(PlaylistStatus.SAVED);
    broadcastSaved(filename);
   }
   catch (IOException e)
   {
    e.printStackTrace();
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, (String)null);
   }
  }
 }

 
 /**
  * commit writes the preference synchronously, so a readStatus call on any thread sees the new
  * value once this returns.
  */
 private void setStatus(PlaylistStatus status)
 {
  this.status = status;
  writeStatusPref("STATUS", status);
 }

 
 private void broadcastSaved(String filename)
 {
  Intent broadcastIntent = new Intent();
  broadcastIntent.setAction("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.broadcast.PLAYLIST_SAVED");
  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
  broadcaster.sendBroadcast(broadcastIntent);
 }
 
 private void writeStatusPref(String key, PlaylistStatus status)
 {
  // The file name must match the one in readStatus.
  SharedPreferences prefs = getSharedPreferences("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager", MODE_PRIVATE);
  if (prefs != null)
  {
   SharedPreferences.Editor editor = prefs.edit();
   if (editor != null)
   {
    editor.putString(key, status.name());
    editor.commit();
   }
  }
 }

 
 /**
  * The broadcast carries the current status, so setStatus has to be called first.
  */
 private void broadcastError(String filename, String playlistID)
 {
  Intent broadcastIntent = new Intent();
  broadcastIntent.setAction("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.broadcast.ERROR");
  broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", status.name());
  if (filename != null)
  {
   broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
  }
  if (playlistID != null)
  {
   broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistID);
  }
  broadcaster.sendBroadcast(broadcastIntent);
 }

 
 static void setCurrentPlaylist(Playlist playlist)
 {
  currentPlaylist = playlist;
 }
 
 
 static Playlist getCurrentPlaylist()
 {
  return(currentPlaylist);
 }
 
 
 /**
  * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if the
  * stored text is not a PlaylistStatus name.
  */
 static PlaylistStatus readStatus(ContextWrapper context)
 {
  PlaylistStatus mostRecentStatus = PlaylistStatus.UNKNOWN;
  SharedPreferences prefs = context.getSharedPreferences("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager", MODE_PRIVATE);
  if (prefs != null && prefs.contains("STATUS"))
  {
   String statusValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
   mostRecentStatus = PlaylistStatus.valueOf(statusValue);
  }
  return(mostRecentStatus);
 }
 
 
 /**
  * LOADING is not counted as busy here.
  */
 static boolean isBusy(ContextWrapper context)
 {
  PlaylistStatus status = readStatus(context); 
  return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
 }

 
 /**
  * EXPANDING counts as loading as well.
  */
 static boolean isLoading(ContextWrapper context)
 {
  PlaylistStatus status = readStatus(context);
  return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
 }

 
 static boolean isExpanding(ContextWrapper context)
 {
  return(readStatus(context) == PlaylistStatus.EXPANDING);
 }

 
 /**
  * Only action names use this prefix; the extra keys use a different one.
  */
 public static String getActionPrefix()
 {
  return("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.");
 }

 
 /**
  * The max age of 0 makes the load accept a file of any age.
  */
 static Intent createLoadIntent(Context context, String filename)
 {
  final Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio81429_PlaylistManager.class);
  intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
  intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)0);
  return(intent);
 }
}
