/*
 * Runs playlist loading, expanding and saving one intent at a time on the IntentService worker
 * thread. Each step records its PlaylistStatus twice: in memory for broadcasts and onDestroy, and
 * in private SharedPreferences so the static readStatus, isLoading, isSaving and isExpanding
 * helpers can query it from any ContextWrapper. Results go out as local broadcasts. The static
 * currentPlaylist connects the actions: a load or expand replaces it, and an expand or save works
 * on whatever it holds. A cancel is handled in onStartCommand through volatile fields, because
 * onHandleIntent only sees intents one after another.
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
 * An {@link android.app.IntentService} subclass for loading, expanding and saving
 * Playlists in a background thread.
 */
public class Radio76332_PlaylistManager extends IntentService
{
  /**
   * Shared root of every action and broadcast name; getActionPrefix hands it out so receivers can
   * match these broadcasts.
   */
  private static final String BASE_PREFIX = "com.qualato.Heavy.Metal.Radio.Radio76332.PlaylistManager.";
  private static final String BASE_ACTION_PREFIX = BASE_PREFIX + "action.";
  private static final String ACTION_LOAD = BASE_ACTION_PREFIX + "LOAD";
  private static final String ACTION_EXPAND = BASE_ACTION_PREFIX + "EXPAND";
  private static final String ACTION_SAVE = BASE_ACTION_PREFIX + "SAVE";
  private static final String ACTION_CANCEL = BASE_ACTION_PREFIX + "CANCEL";
  private static final String BASE_BROADCAST_PREFIX = BASE_PREFIX + "broadcast.";
  private static final String BROADCAST_PLAYLIST_LOADED = BASE_BROADCAST_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = BASE_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_SAVED = BASE_BROADCAST_PREFIX + "PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = BASE_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  private static final String BROADCAST_ERROR = BASE_BROADCAST_PREFIX + "ERROR";
  private static final String BASE_EXTRA_PREFIX = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = BASE_EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = BASE_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = BASE_EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = BASE_EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = BASE_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = BASE_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = BASE_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = BASE_EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = BASE_EXTRA_PREFIX + "PLAYLIST_ID";
  /**
   * Name of the preferences file where setStatus stores the status under PREFERENCE_KEY_STATUS.
   */
  private static final String PREFERENCES_NAME =
    "com.qualato.Heavy.Metal.Radio.Radio76332.PlaylistManager";
  private static final String PREFERENCE_KEY_STATUS = "STATUS";
  /**
   * Volatile because onStartCommand and onDestroy cancel these from the main thread while
   * onHandleIntent is using them on the worker thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private LocalBroadcastManager broadcastManager;
  /**
   * Only ever set to true, so once a cancel arrives, any later load or expand handled by this same
   * instance is reported as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last setStatus value; broadcastError and the not-loaded broadcast send
   * its name as EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives this service instance; expand and save read it and have nothing to work
   * on until a load, an expand or setCurrentPlaylist fills it.
   */
  private static Playlist currentPlaylist;

  public Radio76332_PlaylistManager()
  {
    super("Radio76332_PlaylistManager");
  }

  /**
   * Sends a max age of 0, which turns off the staleness check in loadPlaylist, so a readable file
   * is accepted whatever its timestamp.
   */
  static Intent buildLoadIntent(Context context,
      String fileName)
  {
    Intent intent;

    intent = new Intent(ACTION_LOAD, null, context, Radio76332_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, fileName);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

    return intent;
  }

  /**
   * Returns null when the file is missing, stale or unreadable, and the status says which. If the
   * loader ends failed without throwing, the status is ERROR_LOADING; a cancel leaves it to the
   * caller.
   */
  private Playlist loadPlaylist(final String fileName,
      final long maxAgeMillisecs)
  {
    // Stored in the field rather than a local so that a cancel arriving during load() can reach
    // this loader.
    loader = new Playlist.PlaylistLoader();

    if (null != loader)
    {
      Playlist result = null;

      try
      {
        final long startMillisecs;

        startMillisecs = System.currentTimeMillis();
        loader.load(this, fileName);

        if ((! loader.isCancelled()) && (! loader.hasFailed()))
        {
          boolean ok = true;
          // Age is measured from the time before load() started; a timestamp 1000 ms earlier than
          // startMillisecs gives 1000, and a timestamp later than it gives a negative age, which
          // counts as stale.
          final long ageMillisecs = startMillisecs - loader.timestamp;

          // Example: a max age of 86400000 (one day) with an age of 90000000 sets STALE and
          // returns null; a max age of 0 accepts any age.
          if (maxAgeMillisecs > 0)
            // Only check playlist age if max age is specified
            if ((ageMillisecs < 0) ||
                (ageMillisecs > maxAgeMillisecs))
            {
              setStatus(PlaylistStatus.STALE);
              ok = false;
            }

          if (ok)
          {
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the new playlist here, before onHandleIntent decides between
            // the loaded and cancelled broadcasts.
            AudioService.onPlaylistLoaded(result);
          }
        }
        else
          if (loader.hasFailed())
            setStatus(PlaylistStatus.ERROR_LOADING);
      }
      catch (final FileNotFoundException ex)
      {
        // This catch must stay before the IOException catch, since FileNotFoundException is a
        // subclass and would otherwise be reported as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (final IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return result;
    }

    return null;
  }

  /**
   * Returns UNKNOWN when no status was ever saved. The stored text comes from name() in
   * saveStatus, so valueOf turns it back into the same constant.
   */
  static PlaylistStatus readStatus(final ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(
      PREFERENCES_NAME, Context.MODE_PRIVATE);

    if (null != prefs)
      if (prefs.contains(PREFERENCE_KEY_STATUS))
        status = PlaylistStatus.valueOf(prefs.getString(
            PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

    return status;
  }

  public static String getActionPrefix()
  {
    return BASE_PREFIX;
  }

  static void setCurrentPlaylist(final Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist,
    final String fileName)
  {
    if ((null != playlist) && (null != fileName) && (! "".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The loader now wraps the playlist to be written; onDestroy leaves it uncancelled while
      // status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);

      if (null == loader)
        return;

      try
      {
        loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(fileName);
        // Returning here skips the error status and error broadcast at the end, which are reached
        // only for a null playlist, a null or empty name, or an IOException.
        return;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  private void setStatus(final PlaylistStatus status)
  {
    this.status = status;
    // The status is persisted on every change so that components that read it through readStatus
    // see the same value this instance holds.
    saveStatus(PREFERENCE_KEY_STATUS, status);
  }

  private void broadcastPlaylistSaved(final String fileName)
  {
    final Intent intent = new Intent();

    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }

  private void saveStatus(final String key,
      final PlaylistStatus status)
  {
    final SharedPreferences prefs = getSharedPreferences(
      PREFERENCES_NAME, Context.MODE_PRIVATE);

    if (null != prefs)
    {
      final SharedPreferences.Editor prefsEditor = prefs.edit();

      if (null != prefsEditor)
      {
        prefsEditor.putString(key, status.name());
        // commit() writes synchronously, so the status is on disk before the broadcast that
        // usually follows.
        prefsEditor.commit();
      }
    }
  }

  static boolean isExpanding(final ContextWrapper context)
  {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(final ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);

    // EXPANDING counts as loading, and as saving in isSaving too, because an expand can end with a
    // save.
    return (status == PlaylistStatus.LOADING) ||
      (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(final ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);

    return (status == PlaylistStatus.SAVING) ||
      (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Sends the current status so receivers can tell which failure happened; the file name and
   * playlist id are added only when they are non-null.
   */
  private void broadcastError(final String fileName,
    final String playlistId)
  {
    final Intent intent = new Intent();

    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());

    if (null != fileName)
      intent.putExtra(EXTRA_FILENAME, fileName);

    if (null != playlistId)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast uses this manager, and it is set before any intent reaches onHandleIntent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is not cancelled.

    if (status != PlaylistStatus.SAVING)
    {
      if (null != loader)
        if (loader.isPending() || loader.isRunning())
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    if (null != expander)
      if (expander.isPending() || expander.isRunning())
        expander.cancel();

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(final Intent intent)
  {
    if (null != intent)
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // The one-day default applies only when the extra is absent; buildLoadIntent always
        // supplies 0.
        final long maxAgeMillisecs = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 1 day

        if ((null != fileName) && (! "".equals(fileName)))
        {
          final Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

          // Cancellation is checked before the result, so a playlist that did load is still
          // reported as CANCELLED_LOADING and does not replace currentPlaylist, although
          // AudioService was already told about it.
          if (cancelled ||
              ((null != loader) && loader.isCancelled()) ||
              ((null != expander) && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          }
          else
            if (null != playlist)
            {
              final Intent loadedIntent = new Intent();

              loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so receivers that call getCurrentPlaylist get the new
              // playlist.
              currentPlaylist = playlist;
              loadedIntent.putExtra(EXTRA_FILENAME, fileName);
              loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(loadedIntent);
            }
            else
            {
              final Intent notLoadedIntent = new Intent();

              notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The status here is the reason loadPlaylist gave: NOT_FOUND, STALE or
              // ERROR_LOADING.
              notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
              notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
              broadcastManager.sendBroadcast(notLoadedIntent);
            }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        }
      }
      else
        if (ACTION_EXPAND.equals(action))
        {
          setStatus(PlaylistStatus.EXPANDING);
          // Expanding needs a playlist that is already loaded; without one the result is
          // ERROR_EXPANDING and an error broadcast with no file name or id.
          final Playlist playlist1 = currentPlaylist;

          if (null != playlist1)
          {
            final Playlist playlist2;
            final String playlistId = playlist1.id;
            // Callers must supply all four ids; each is read with getStringArray below.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a file name other than ""; a missing name passes this
            // check, and savePlaylist then reports ERROR_SAVING.
            final boolean save = (! "".equals(fileName)) &&
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled)
            {
              playlist2 = null;
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlist1.id);
              return;
            }
            else
            {
              final Resources resources = getResources();

              if ((null != playlist1) && (null != resources))
              {
                // The builder keeps the playlist's id and folder, and the lines below copy the
                // current index and the repeat and shuffle modes, so the expanded playlist
                // continues from the same position.
                expander = new Playlist.PlaylistBuilder(playlist1.id, playlist1.folder);
                if (null != expander)
                {
                  final String[] files = resources.getStringArray(filesResId);
                  final String[] titles = resources.getStringArray(titlesResId);
                  final String[] descriptions = resources.getStringArray(descriptionsResId);
                  final String[] types = resources.getStringArray(typesResId);

                  expander.currentIndex = playlist1.getCurrentIndex();
                  expander.repeatMode = playlist1.repeatMode;
                  expander.shuffleMode = playlist1.shuffleMode;
                  expander.currentIndex = playlist1.getCurrentIndex();
                  playlist2 = expander.addTracks(files, titles, descriptions, types).build();
                }
                else
                  playlist2 = null;
              }
              else
                playlist2 = null;
            }

            // A cancel of the expander wins even when build() returned a playlist, and the error
            // carries the original playlist id.
            if ((null != expander) && expander.isCancelled())
            {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, playlistId);
            }
            else
              if (null != playlist2)
              {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first; then currentPlaylist is replaced and the expanded
                // broadcast is sent, before any save begins.
                AudioService.onPlaylistExpanded(playlist2);
                if (null != playlist2)
                {
                  final Intent loadedIntent = new Intent();

                  loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = playlist2;
                  loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist2.id);
                  broadcastManager.sendBroadcast(loadedIntent);
                }
                if (save)
                  savePlaylist(playlist2, fileName);
              }
              else
              {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
              }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
        }
        else
          if (ACTION_SAVE.equals(action))
          {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at this moment; a null playlist or file name
            // ends in ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
          }
          else
            if (ACTION_CANCEL.equals(action))
            {
            }
    }
  }

  /**
   * Runs on the main thread for each start request, before the intent is queued, so a cancel
   * reaches a load or expand that is already running instead of waiting behind it. stopSelf then
   * asks the service to stop, and onDestroy cancels whatever is still pending.
   */
  @Override
  public int onStartCommand(final Intent intent, int flags, int startId)
  {
    if (null != intent)
      if (ACTION_CANCEL.equals(intent.getAction()))
      {
        cancelled = true;

        if (null != loader)
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

        if (null != expander)
          expander.cancel();

        stopSelf();
      }

    return super.onStartCommand(intent, flags, startId);
  }
}
