/*
 * Runs queued load, expand, save and cancel requests for playlists as a background IntentService,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so that the static isExpanding-style queries
 * can read the last status without a service instance. A load reads a file through a
 * PlaylistLoader and may reject it as too old; an expand fills the static current playlist with
 * tracks from four string-array resources; a save writes the current or freshly expanded playlist
 * back to a file. Cancellation arrives through onStartCommand on the main thread while
 * onHandleIntent runs on the worker thread, which is why the shared fields are volatile.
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

public class Radio164678_PlaylistManager extends IntentService
{
  /**
   * Set by a CANCEL request and never cleared here, so once true it makes every later load and
   * expand in this instance report a cancellation.
   */
  private volatile boolean cancelled;
  /**
   * Holds the loader for the load or save in progress, so that onStartCommand and onDestroy can
   * mark it CANCELLED from another thread.
   */
  private volatile Playlist.PlaylistLoader playlistStore;
  private volatile Playlist.PlaylistBuilder playlistExpander;
  /**
   * Mirrors the last value written by setStatus. The broadcasts read it for their STATUS extra.
   */
  private volatile PlaylistStatus status;

  /**
   * Static, so it outlives the service between intents. It is filled by the loaded and expanded
   * broadcasts, and it is read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;

  private LocalBroadcastManager localBroadcaster;

  public Radio164678_PlaylistManager()
  {
    super( "Radio164678_PlaylistManager" );
    status = PlaylistStatus.UNKNOWN;
  }

  /**
   * Falls back to UNKNOWN when nothing has been stored. A stored string that is not an enum name
   * makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus( ContextWrapper context )
  {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

    SharedPreferences preferences =
      context.getSharedPreferences(
          "com.qualato.Heavy.Metal.Radio.Radio164678.PlaylistManager",
          Context.MODE_PRIVATE );

    if ( preferences != null )
    {
      if ( preferences.contains( "STATUS" ) )
      {
        playlistStatus =
          PlaylistStatus.valueOf(
            preferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() ) );
      }
    }

    return playlistStatus;
  }

  public static String getActionPrefix()
  {
    return "com.qualato.Heavy.Metal.Radio.Radio164678.PlaylistManager.";
  }

  /**
   * Builds a LOAD request with a maximum age of 0. Because loadPlaylist only checks the age when
   * the maximum is above 0, this turns the staleness check off.
   */
  static Intent createLoadIntent( Context context, String filename )
  {
    Intent intent  = new Intent();

    intent.setClass( context, Radio164678_PlaylistManager.class );
    intent.setAction( getActionPrefix() + "action.LOAD" );

    intent.putExtra( "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename );
    intent.putExtra( "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );

    return intent;
  }

  /**
   * Writes the field and the preference together, so the static queries and this instance agree.
   * The commit is synchronous on the worker thread.
   */
  private void setStatus( PlaylistStatus status )
  {
    this.status = status;
    saveStatus( "STATUS", status );
  }

  private void saveStatus( String key, PlaylistStatus status )
  {
    SharedPreferences preferences =
      getSharedPreferences(
          "com.qualato.Heavy.Metal.Radio.Radio164678.PlaylistManager",
          Context.MODE_PRIVATE );

    if ( preferences != null )
    {
      SharedPreferences.Editor editor = preferences.edit();

      if ( editor != null )
      {
        editor.putString( key, status.name() );
        editor.commit();
      }
    }
  }

  /**
   * Returns the playlist only on a fresh, successful load. In every other case it returns null,
   * and the status then tells why: STALE, NOT_FOUND, ERROR_LOADING, or unchanged if the loader was
   * cancelled.
   */
  private Playlist loadPlaylist(
    String filename,
    long   maxAgeMillis )
  {
    // The loader is published to the field before load() runs, so a CANCEL handled meanwhile can
    // set its state.
    this.playlistStore = new Playlist.PlaylistLoader();
    Playlist playlist  = null;

    Playlist.PlaylistLoader loader = playlistStore;

    if ( loader == null )
      return playlist;

    try
    {
      long timestamp = System.currentTimeMillis();

      loader.load( this, filename );

      if ( !loader.isCancelled() && !loader.hasFailed() )
      {
        // Age is taken against the time just before load started. For example, with the one-day
        // default of 86,400,000 ms, a file stamped 25 hours earlier has an age of 90,000,000 ms
        // and is marked STALE.
        long ageMillis = timestamp - loader.timestamp;

        // A negative age, meaning the file's timestamp lies after the load began, also counts as
        // stale.
        if ( maxAgeMillis > 0 && ( ageMillis < 0 || ageMillis > maxAgeMillis ) )
        {
          setStatus( PlaylistStatus.STALE );
        }
        else
        {
          playlist = loader.getPlaylist( this );

          setStatus( PlaylistStatus.FRESH );
          // AudioService is notified before the caller sends its PLAYLIST_LOADED broadcast.
          AudioService.onPlaylistLoaded( playlist );
        }
      }
      else if ( loader.hasFailed() )
      {
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    catch ( FileNotFoundException e )
    {
      setStatus( PlaylistStatus.NOT_FOUND );
    }
    catch ( IOException e )
    {
      e.printStackTrace();
      setStatus( PlaylistStatus.ERROR_LOADING );
    }

    return playlist;
  }

  static void setCurrentPlaylist( Playlist playlist )
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding( ContextWrapper context )
  {
    boolean expanding         = false;
    PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

    readStatus = readStatus( context );
    expanding  = ( readStatus == PlaylistStatus.EXPANDING );

    return expanding;
  }

  /**
   * Each of these queries reads the persisted status fresh on every call.
   */
  static boolean isLoadingOrExpanding( ContextWrapper context )
  {
    boolean loadingOrExpanding = false;
    PlaylistStatus readStatus  = PlaylistStatus.UNKNOWN;

    readStatus          = readStatus( context );
    loadingOrExpanding  = ( readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING );

    return loadingOrExpanding;
  }

  static boolean isSavingOrExpanding( ContextWrapper context )
  {
    boolean savingOrExpanding = false;
    PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

    readStatus         = readStatus( context );
    savingOrExpanding  = ( readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING );

    return savingOrExpanding;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();

    this.localBroadcaster = LocalBroadcastManager.getInstance( this );
  }

  /**
   * During a save the loader is left running so the file write can finish. Otherwise any running
   * or pending load and expand are cancelled before the service is torn down.
   */
  @Override
  public void onDestroy()
  {
    if ( status != PlaylistStatus.SAVING )
    {
      Playlist.PlaylistLoader store = playlistStore;

      if ( store != null && ( store.isRunning() || store.isPending() ) )
        store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }

    Playlist.PlaylistBuilder expander = playlistExpander;

    if ( expander != null && ( expander.isRunning() || expander.isPending() ) )
      expander.cancel();

    super.onDestroy();
  }

  /**
   * Called on the IntentService worker thread for one intent at a time, in arrival order. A CANCEL
   * intent still reaches this method after onStartCommand has acted on it.
   */
  @Override
  protected void onHandleIntent( Intent intent )
  {
    if ( intent != null )
    {
      String         action       = intent.getAction();

      if ( ( getActionPrefix() + "action.LOAD" ).equals( action ) )
      {
        setStatus( PlaylistStatus.LOADING );

        Playlist  playlist  = null;

        String filename      = intent.getStringExtra( "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME" );
        // The one-day default applies only when the extra is absent. createLoadIntent always
        // supplies 0.
        long maxAgeMillis    = intent.getLongExtra(
            "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            24L * 60L * 60L * 1000L ); // one day

        if ( filename == null || "".equals( filename ) )
        {
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( filename, null );
        }
        else
        {
          playlist = loadPlaylist( filename, maxAgeMillis );

          // Cancellation is checked after the load returns, so a load cut short reports
          // CANCELLED_LOADING rather than a not-loaded result.
          if ( cancelled
            || ( this.playlistStore  != null && this.playlistStore.isCancelled() )
            || ( this.playlistExpander != null && this.playlistExpander.isCancelled() ) )
          {
            setStatus( PlaylistStatus.CANCELLED_LOADING );
            broadcastError( filename, null );
          }
          else if ( playlist == null )
          {
            // A null playlist without cancellation gets its own broadcast, whose STATUS extra
            // carries the reason set by loadPlaylist.
            Intent localIntent = new Intent();
            localIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED" );
            localIntent.addCategory( Intent.CATEGORY_DEFAULT );
            localIntent.putExtra( "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", status.name() );
            localIntent.putExtra( "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename );
            localBroadcaster.sendBroadcast( localIntent );
          }
          else
          {
            broadcastPlaylistLoaded( filename, playlist );
          }
        }
      }
      else if ( ( getActionPrefix() + "action.EXPAND" ).equals( action ) )
      {
        // EXPAND needs currentPlaylist to have been set by an earlier load or expand. Without it
        // the request fails at once with ERROR_EXPANDING.
        setStatus( PlaylistStatus.EXPANDING );

        Playlist partialPlaylist = currentPlaylist;

        if ( partialPlaylist == null )
        {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );
        }
        else
        {
          Playlist  fullPlaylist    = null;
          String playlistId         = partialPlaylist.id;

          Resources resources       = null;

          // All four ids must name string-array resources, because they are passed straight to
          // getStringArray. The default of 0 is not such an id.
          int filesResId            = intent.getIntExtra( "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID",        0 );
          int titlesResId           = intent.getIntExtra( "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID",       0 );
          int descriptionsResId     = intent.getIntExtra( "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
          int trackTypesResId       = intent.getIntExtra( "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );

          String filename           = intent.getStringExtra( "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME" );

          // An empty filename forces saving off. A null filename still reads the flag, and
          // savePlaylist later rejects it.
          boolean saveAfterExpanding  = "".equals( filename ) ? false : intent.getBooleanExtra( "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

          // This early return is the only path that skips the checks that follow. It leaves
          // playlistExpander unset.
          if ( cancelled )
          {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, partialPlaylist.id );
            return;
          }
          else if ( partialPlaylist != null
            && ( resources = getResources() ) != null
            && ( playlistExpander = new Playlist.PlaylistBuilder( partialPlaylist.id, partialPlaylist.folder ) ) != null )
          {
            String [] files         = resources.getStringArray( filesResId );
            String [] titles        = resources.getStringArray( titlesResId );
            String [] descriptions  = resources.getStringArray( descriptionsResId );
            String [] trackTypes    = resources.getStringArray( trackTypesResId );

            playlistExpander.name         = partialPlaylist.name;
            playlistExpander.author       = partialPlaylist.author;
            playlistExpander.description  = partialPlaylist.description;
            playlistExpander.category     = partialPlaylist.category;

            fullPlaylist =
              playlistExpander
                .addTracks( files, titles, descriptions, trackTypes )
                .build();
          }

          // Builder cancellation is checked before the result, so a build that was cancelled
          // reports CANCELLED_EXPANDING even if it returned a playlist.
          if ( playlistExpander != null && playlistExpander.isCancelled() )
          {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, playlistId );
          }
          else if ( fullPlaylist != null )
          {
            // Order matters here: the status, then AudioService, then the broadcast, which also
            // replaces currentPlaylist with the full list. Only after that does the optional save
            // run.
            setStatus( PlaylistStatus.EXPANDED );
            AudioService.onPlaylistExpanded( fullPlaylist );
            broadcastPlaylistExpanded( fullPlaylist );

            if ( saveAfterExpanding ) // save the fully-expanded playlist to file, once expanded
            {
              savePlaylist( fullPlaylist, filename );
            }
          }
          else
          {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, playlistId );
          }
        }
      }
      else if ( ( getActionPrefix() + "action.SAVE" ).equals( action ) )
      {
        // SAVING is written before savePlaylist runs, so onDestroy will not cancel the loader
        // mid-write.
        setStatus( PlaylistStatus.SAVING );

        Playlist playlist   = currentPlaylist;
        String filename     = intent.getStringExtra( "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME" );

        savePlaylist( playlist, filename );
      }
      else if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) )
      {
        // cancellation itself is handled in onStartCommand
      }
    }
  }

  /**
   * Rejects a null playlist and a null or empty filename with ERROR_SAVING. Otherwise it wraps the
   * playlist in a new loader, publishes that loader to playlistStore, and writes the file.
   */
  private void savePlaylist(
    Playlist playlist,
    String   filename )
  {
    if ( playlist == null || filename == null || "".equals( filename ) )
    {
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( filename, null );
    }
    else
    {
      setStatus( PlaylistStatus.SAVING );

      this.playlistStore  = new Playlist.PlaylistLoader( playlist );

      Playlist.PlaylistLoader store = playlistStore;

      if ( store == null )
        return;

      try
      {
        store.save( this, filename );

        setStatus( PlaylistStatus.SAVED );
        broadcastPlaylistSaved( filename );
      }
      catch ( IOException e )
      {
        e.printStackTrace();
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( filename, null );
      }
    }
  }

  /**
   * Runs on the main thread as each intent arrives, before the intent is queued. This lets a
   * CANCEL reach the running load or expand immediately instead of waiting its turn.
   */
  @Override
  public int onStartCommand( Intent intent, int flags, int startId )
  {
    if ( intent != null && ( getActionPrefix() + "action.CANCEL" ).equals( intent.getAction() ) )
    {
      this.cancelled = true;

      if ( playlistStore != null )
        this.playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

      if ( playlistExpander != null )
        this.playlistExpander.cancel();

      // stop the service as soon as we're done notifying the relevant background task it's time to cancel
      this.stopSelf();
    }

    // The CANCEL intent is still passed on, so it is queued and later reaches the empty branch in
    // onHandleIntent.
    return super.onStartCommand( intent, flags, startId );
  }

  /**
   * Besides broadcasting, this replaces currentPlaylist, so the playlist that was just loaded
   * becomes the base for later EXPAND and SAVE requests.
   */
  private void broadcastPlaylistLoaded(
    String   filename,
    Playlist playlist )
  {
    Intent localIntent = new Intent();
    localIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_LOADED" );
    localIntent.addCategory( Intent.CATEGORY_DEFAULT );

    currentPlaylist = playlist;

    localIntent.putExtra( "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename );
    localIntent.putExtra( "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
    localBroadcaster.sendBroadcast( localIntent );
  }

  private void broadcastPlaylistExpanded( Playlist playlist )
  {
    Intent localIntent = new Intent();
    localIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_EXPANDED" );
    localIntent.addCategory( Intent.CATEGORY_DEFAULT );

    // The expanded playlist replaces the partial one as the current playlist.
    currentPlaylist = playlist;

    localIntent.putExtra( "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id );
    localBroadcaster.sendBroadcast( localIntent );
  }

  private void broadcastPlaylistSaved( String filename )
  {
    Intent localIntent = new Intent();
    localIntent.setAction( getActionPrefix() + "broadcast.PLAYLIST_SAVED" );
    localIntent.addCategory( Intent.CATEGORY_DEFAULT );

    localIntent.putExtra( "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename );
    localBroadcaster.sendBroadcast( localIntent );
  }

  /**
   * STATUS is read from the field, so setStatus must run before this is called. FILENAME and
   * PLAYLIST_ID are added only when they are non-null.
   */
  private void broadcastError( String filename, String playlistId )
  {
    Intent localIntent = new Intent();
    localIntent.setAction( getActionPrefix() + "broadcast.ERROR" );
    localIntent.addCategory( Intent.CATEGORY_DEFAULT );
    localIntent.putExtra( "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", this.status.name() );

    if ( filename != null )
      localIntent.putExtra( "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename );

    if ( playlistId != null )
      localIntent.putExtra( "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId );

    localBroadcaster.sendBroadcast( localIntent );
  }
}
