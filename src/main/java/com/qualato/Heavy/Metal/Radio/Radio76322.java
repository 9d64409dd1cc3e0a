/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and keeps that
 * screen in step with a bound AudioService that does the playback. onCreate builds the playlist
 * from resource arrays, or asks Radio76322_PlaylistManager to load or expand it. onStart binds the
 * service and registers three local broadcast receivers, and onStop saves the playlist, unbinds
 * and unregisters them. When the service connects, the activity's playlist is handed to it or
 * swapped for the service's matching instance. From then on, broadcasts update the title, elapsed
 * time, seek bar and play/pause buttons. Track context menus open track-info dialogs, share text,
 * drive AudioCacheService downloads and set ringtone, notification or alarm sounds, with
 * pendingRequestCode and pendingActionIndex carrying the chosen action through the permission
 * steps.
 */
package com.qualato.Heavy.Metal.Radio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the transport buttons and as both the track-click and
 * track-context-menu listener for PlaylistAdapter; updateAdapter passes this activity to the
 * adapter for each of those roles.
 */
public class Radio76322 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
  private static boolean initialized = true;

  /**
   * One checker is shared by every instance of this activity; isParentReachable asks it about the
   * "material" parent.
   */
  private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

  /**
   * -1 means no station index has been chosen yet; onCreate then takes
   * StationNames.getDefaultIndex, and the share paths use the index to name the station when there
   * is no track text.
   */
  int themeIndex = -1;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved and
   * restored as "StatusText", and the Stopped and now-playing handlers compare it with the
   * no_track string to decide whether to blank the title.
   */
  private String statusText;

  /**
   * Together with pendingActionIndex, remembers which sound action and which track index are
   * waiting on a permission or settings screen; -1 in either means nothing is pending, and every
   * exit path of the permission flow resets both to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingActionIndex = -1;

  /**
   * Overwritten in onStart from PodcastPreferences, so this initial value only holds until the
   * first start.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * A single Toast is reused so that rapid repeated messages from showToast replace each other
   * instead of queuing up.
   */
  private Toast toast = null;

  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private int toolbarColor;

  /**
   * serviceBound turns true only in onServiceConnected. bindingInProgress stops onStart from
   * issuing a second bind while one is outstanding. onStop clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindingInProgress = false;
  private AudioService audioService;

  /**
   * Set by cacheServiceConnection; while audioCacheService is null, the download, delete and
   * cache-sync paths either skip the work or start AudioCacheService with an explicit intent
   * instead.
   */
  private boolean cacheBound = false;
  private AudioCacheService audioCacheService;

  /**
   * These flags decide which entries onCreateTrackContextMenu adds and which groups
   * onContextItemSelected acts on; shareActionEnabled also decides whether the toolbar share item
   * is kept or removed.
   */
  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareActionEnabled = true;

  /**
   * Flipped on each blink tick so that the elapsed-time view alternates between shown and hidden.
   */
  private boolean blinkVisible = false;

  // Set while the activity is retaining its instance across a configuration change.
  private boolean retainingInstance;
  /**
   * Both are created in onCreate; the layout manager's first fully visible row is saved as
   * "listIndex" and scrolled back to by restoreListScroll.
   */
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * startProgressWhenReady records a refresh animation asked for before the options menu existed,
   * and onCreateOptionsMenu starts it once refreshMenuItem is found. needRefreshAction decides
   * whether the refresh item stays in the menu. Both survive recreation through the saved state.
   */
  private boolean startProgressWhenReady;
  private boolean needRefreshAction;

  private MenuItem refreshMenuItem;

  /**
   * True when the resource playlist needs expanding by the playlist manager; it switches onCreate,
   * onRestart and onStop between the load/expand/save path and a playlist built directly from
   * resources.
   */
  private boolean playlistExpandable;
  private Playlist playlist;

  /**
   * autoPlayTrack is -1 when no track was requested; onCreate reads it from the "AutoPlayTrack"
   * extra only on a fresh start. The request is used up by whichever of onServiceConnected and
   * updateAdapter first sees both a playlist and a service.
   */
  private boolean autoPlayFirst;
  private int autoPlayTrack = -1;

  /**
   * Cancelled and dropped in onStop so that a running sync cannot refresh the list after the
   * activity stops.
   */
  private CacheSyncTask cacheSyncTask;
  private CacheTask adRequest;

  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;

  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView timeCurrentView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Rotation of the default display, recorded once in onCreate.
   */
  private int displayRotation = -1;

  /**
   * Created with the activity, so runnables posted through it run on the thread that built the
   * activity; the track-info code uses it to remove dialogs and show toasts outside the dialog
   * callbacks.
   */
  private final Handler handler = new Handler();

  /**
   * Each tick toggles the elapsed-time view, which makes the time blink while playback is paused.
   * The Paused cases start it; Preparing, Stopped and Playing stop it and force the view back to
   * visible so it never stays hidden.
   */
  private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Polls the service position once a second and reschedules itself only while the service reports
   * playing, so the loop ends by itself after a pause or stop. A position of -1 means none is
   * known and shows as "0:00", with the seek bar given the raw value.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Nothing happens once audioService is null, for example after onDestroy clears it, which
      // also ends the polling.
      if (audioService != null) {
        if (seekBar != null) {
          int pos = audioService.getPosition();
          if (pos != -1) {
            seekBar.setProgress(pos);
            setTimeText(TimeFormatter.format(pos));
          }
          else {
            seekBar.setProgress(pos);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          int pos = audioService.getPosition();
          if (pos != -1) {
            setTimeText(TimeFormatter.format(pos));
          }
          else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Connects the activity to AudioService. It stores the service, refreshes the display, resumes
   * blinking for a pause that was already in effect, reconciles playlists and then plays any
   * requested track; auto-play runs last so that playTrack sees the reconciled playlist.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder holds a reference to the service, and get() can give null, which is why the
      // steps below recheck audioService.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      // now that the service is connected, we can update the display
      serviceBound = true;
      // serviceBound is set before this call, and updateNowPlaying does nothing unless the service
      // is playing this activity's playlist.
      updateNowPlaying();

      if (audioService != null && isPlayingPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkHelper != null) {
            blinkHelper.start();
          }
        }
      }

      if (playlist != null && audioService != null) {
        Playlist svcPlaylist = audioService.getPlaylist();

        // If the service has no tracks, it takes this playlist. If it already holds a playlist
        // that isSameAs ours, the activity adopts the service's instance and passes it to the
        // adapter, so the rows show the service's current index and state. Any other playlist is
        // left with the service.
        if (svcPlaylist == null || svcPlaylist.size() == 0) {
          // if the service playlist was empty, then hand it our playlist
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else if (playlist.isSameAs(svcPlaylist)) {
          playlist = svcPlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(svcPlaylist);
          }
        }

        // An explicit track index beats autoPlayFirst; both are cleared after one attempt so that
        // reconnecting does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        }
        else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
    }

    // Only the flag is cleared; the audioService reference stays, so code that checks audioService
    // for null still sees the old object.
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The cache service is told which file to use before it is asked to load, so the load reads
      // from "audio_cache.dat" and not from a previous file.
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;

      audioCacheService.switchToFile("audio_cache.dat");
      audioCacheService.requestLoad("Radio76322_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      adRequest = null;
    }
  };

  /**
   * True only when a service and a playlist both exist and the service's playlist isSameAs ours.
   * Most UI updates are gated on this, so playback from a different playlist does not change this
   * screen.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns false.
   * The result hides the ringtone menu entry and blocks setting a ringtone.
   */
  private boolean hasPhoneService() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Brings the title, time and buttons up to date from the service, but only for this playlist.
   * The title is written only while trackTitleView is null, which holds before the first lookup
   * and after playTrack or onStop drop the cached view.
   */
  private void updateNowPlaying() {
    if (audioService != null && isPlayingPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int pos = audioService.getPosition();
        setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

        // Pending progress callbacks are removed before one is posted, so repeated calls keep a
        // single one-second polling loop instead of stacking several.
        if (audioService.isPlaying() && timeCurrentView != null) {
          timeCurrentView.removeCallbacks(progressUpdater);
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        setTimeText("0:00");
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Shows exactly one of play and pause: pause only when playing is true and this playlist is the
   * service's, and play otherwise. Each button is looked up lazily and skipped if the layout lacks
   * it.
   */
  private void updatePlayPauseButtons(boolean playing) {
    boolean isPlayingParty = playing && isPlayingPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlayingParty) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlayingParty) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**Returns true if {@code metadataHtml} is non-null and does not
   * equal the last stream address that gave no usable info.
   */
  private boolean isNewHtml(String metadataHtml) {
    // When lastBadHtml is null, any non-null string counts as new.
    return metadataHtml != null && !metadataHtml.equals(lastBadHtml);
  }

  /**
   * Counts an item as cached only if the cache service is bound, the name is non-empty and a file
   * exists at the path the service reports for it.
   */
  private boolean isItemCached(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getItemPath(fileName)).exists();
  }

  /**
   * Background task that reconciles AudioCacheService records for each playlist item with the
   * current network and with what the AudioService is playing. It returns whether anything
   * changed, and onPostExecute then redraws the list. The radio field must be set before execute,
   * because doInBackground dereferences it off the main thread.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio76322 radio;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean changed = false;

      if (radio.playlist != null && radio.audioCacheService != null) {
        // highAllowed (Wi-Fi) decides whether downloaded files may stay pinned; lowAllowed decides
        // whether queued items may start downloading.
        boolean highAllowed = NetworkState.isWifi();
        boolean lowAllowed = NetworkState.isDownloadAllowed();

        if (radio.audioService != null) {
          boolean svcIsPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
          // When the service is playing some other playlist, items are compared with
          // AudioItem.empty(), so no row is treated as current.
          AudioItem svcCurItem = svcIsPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
          int count = radio.playlist.size();

          // The loop checks isCancelled each pass so that cancel(true) from onStop ends it early.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = radio.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrent = AudioItem.areSame(item, svcCurItem);

              if (radio.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = radio.audioCacheService.getItem(url);

                // A pinned item stays pinned only on Wi-Fi with its file present; otherwise it is
                // unpinned. For example, on mobile data every pinned item is unpinned.
                if (cacheItem.pinned) {
                  if (!(highAllowed && radio.isItemCached(cacheItem.fileName))) {
                    radio.audioCacheService.setItemPinned(url, false);
                    changed = true;
                  }
                }
                else {
                  // If the bit is not set, but the item is supposed to be downloaded...
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    if (highAllowed && radio.isItemCached(cacheItem.fileName)) {
                      radio.audioCacheService.setItemPinned(url, true);
                    }
                    else {
                      radio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }

                CacheItem.CacheState state = cacheItem.state;

                // Queued items start downloading only when downloads are allowed and the item is a
                // downloadable, non-live track.
                if (lowAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    radio.audioCacheService.startDownload(item.uri);
                  }
                }
                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!svcIsPlaying || !isCurrent) {
                    radio.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // The current item takes STREAMING, PLAYING or PAUSED from the service. In any other
              // service state, continue skips the change flag, so that item alone triggers no
              // redraw.
              if (svcIsPlaying && isCurrent) {
                if (radio.audioService.isPlaying()) {
                  if (radio.audioService.isStreaming()) {
                    radio.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    radio.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                  }
                }
                else if (radio.audioService.isPaused()) {
                  radio.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                }
                else {
                  continue;
                }
                changed = true;
              }
            }
          }
        }
        else {
          // With no AudioService, only the pinning and DOWNLOADED checks run; no playback states
          // are touched.
          int count = radio.playlist.size();

          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = radio.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;

              if (radio.audioCacheService.hasItem(url)) {
                CacheItem cacheItem = radio.audioCacheService.getItem(url);

                if (cacheItem.pinned) {
                  if (!(highAllowed && radio.isItemCached(cacheItem.fileName))) {
                    radio.audioCacheService.setItemPinned(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (highAllowed && radio.isItemCached(cacheItem.fileName)) {
                    radio.audioCacheService.setItemPinned(url, true);
                  }
                  else {
                    radio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }
      else if (radio.playlist != null) {
        AudioCacheService service = radio.audioCacheService;
      }

      return changed;
    }

    @Override
    protected final void onPostExecute(Object isChangedObj) {
      // doInBackground always returns a Boolean, so this unboxing cast holds.
      boolean isChanged = (Boolean)isChangedObj;

      // A cancelled task never touches the adapter, even if it had found changes.
      if (!isCancelled()) {
        if (isChanged && radio.recyclerView != null) {
          RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  /**
   * Mirrors AudioService broadcasts on this screen. Every broadcast is ignored unless the service
   * is playing this activity's playlist, so another screen's playback cannot change the controls
   * here.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingPlaylist()) {
        return;
      }

      if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
        // The state extra must name a PlaybackState constant exactly, since valueOf throws for any
        // other string.
        String stateString = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
        intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

        switch (state) {
        // Preparing shows the new title and the pause button at once, stops blinking and resets
        // the seek bar and time before playback begins.
        case Preparing:
          if (Radio76322.this.audioService != null) {
            setTrackTitle(Radio76322.this.audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          break;

        case Stopped:
          // The seek bar is looked up here if it was dropped in onStop and not found again since.
          if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
          }
          if (Radio76322.this.seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          updatePlayPauseButtons(false);
          if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          // Blanks the title unless it already shows the no_track string, so that message stays
          // visible after a stop.
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitle("");
          }
          break;

        case Playing:
          // updateNowPlaying restarts the one-second progress loop that a pause or stop let run
          // out.
          updateNowPlaying();
          updatePlayPauseButtons(true);
          if (blinkHelper != null && timeCurrentView != null) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
          }
          break;

        case Paused:
          updatePlayPauseButtons(false);
          if (blinkHelper != null) {
            blinkHelper.start();
          }
          break;

        default:
        }

        // Every state change redraws the list so that each row's playback indicator matches the
        // service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
        if (Radio76322.this.seekBar != null) {
          // A missing position extra counts as 0.
          int pos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          setTimeText(TimeFormatter.format(pos));
        }
        else {
          int pos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(pos));
        }
      }
      else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");

        // Empty text becomes the no_track string. Other text is blanked while the service is
        // stopped and the title is not already no_track, which matches what the Stopped case
        // shows.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      }
      else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
        // A null message leaves the title unchanged.
        String errorMsg = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
        if (errorMsg != null) {
          setTrackTitle(errorMsg);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Applies results from Radio76322_PlaylistManager: a loaded or expanded playlist replaces the
   * activity's one, a failed load triggers an expand, and expand errors stop the refresh
   * animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.qualato.Heavy.Metal.Radio.Radio76322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the playlist is replaced: true when the service has no playlist or holds
        // one that isSameAs the current one, so it tells whether the service should follow the
        // swap.
        boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        // Playlists loaded here keep the repeat mode of the current playlist and the shuffle mode
        // from getPlaylistMode, whatever was saved with them.
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        // The manager hands over its result through its static current playlist; when that is null
        // nothing changes.
        Playlist folder = Radio76322_PlaylistManager.getCurrentPlaylist();
        if (folder != null) {
          playlist = folder;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // The service's index and state are copied into the new playlist before the adapter
          // draws it, so the rows show the right current track.
          syncServicePlaylist(playlist);
          updateAdapter();

          // A loaded playlist is written back out at once; the expanded case does not, because
          // expandPlaylist asks the manager to save after expanding.
          savePlaylist();

          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updateNowPlaying();

          if (audioService != null && isPlayingPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkHelper != null) {
                blinkHelper.start();
              }
            }
          }
        }
      }
      else if ("com.qualato.Heavy.Metal.Radio.Radio76322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When nothing could be loaded, the playlist is rebuilt from the resource arrays by
        // expanding it.
        expandPlaylist();
      }
      else if ("com.qualato.Heavy.Metal.Radio.Radio76322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        Playlist mediaFolder = Radio76322_PlaylistManager.getCurrentPlaylist();
        if (mediaFolder != null) {
          playlist = mediaFolder;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          updateAdapter();

          if (playing) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The refresh animation stops even when the manager returned no playlist.
        stopRefreshAnimation();
      }
      else if ("com.qualato.Heavy.Metal.Radio.Radio76322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.qualato.Heavy.Metal.Radio.Radio76322.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING is acted
          // on.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);

          switch (status) {
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
          default:
          }
        }
      }
    }
  }

  // Carries the state and current track of the service's playlist over to the given playlist
  // before the service is pointed at it.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Does nothing without a service or a new playlist. When the service has no playlist, the new
    // one is handed over with its own index and state.
    if (audioService != null && newPlaylist != null) {
      Playlist svcPlaylist = audioService.getPlaylist();
      if (svcPlaylist != null) {
        Playlist.prepare();
        // This compares against the activity's current playlist field, not newPlaylist. If the
        // service holds that same object, only the playback state is copied. A service playlist
        // that is not the same as newPlaylist makes the method return without pointing the service
        // anywhere.
        if (!svcPlaylist.equals(playlist)) {
          if (!svcPlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = svcPlaylist.getCurrentIndex();
          // The service's index is trusted only if the item at it is the service's current item;
          // otherwise the current item is looked up in newPlaylist, first by item and then by URI.
          // Example: service index -1 while playing X, and newPlaylist has X at 5, so index
          // becomes 5.
          if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // An index that is not valid, such as -1 when the track is absent, leaves newPlaylist's
          // own current index alone.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private boolean canWriteSettings() {
    // Before Android M, writing system settings needs no runtime grant, so this returns true.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    else {
      return true;
    }
  }

  /**
   * Null or empty messages show nothing.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Named preference file that holds the shuffle and repeat modes, separate from the activity
   * preferences used for the list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Precedence: the activity's playlist, then the service, then SEQUENTIAL when neither exists.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * The mode goes to both our playlist and the service's playlist, which may be different objects,
   * and is stored under "PLAYLIST_MODE" with a synchronous commit. mode must be non-null because
   * name() is called on it.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist svcList = audioService != null ? audioService.getPlaylist() : null;
    if (svcList != null) {
      svcList.shuffleMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The repeat mode reaches the service through setRepeatMode and is stored under "REPEAT_MODE";
   * mode must be non-null.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Creates the adapter once and later only swaps its playlist, then restores the scroll position.
   * A pending auto-play fires only when the service is stopped, or paused on a different playlist,
   * so it never interrupts playback already in progress.
   */
  private void updateAdapter() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76322));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListScroll();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean svcListMatches = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !svcListMatches)) {
          playTrack(autoPlayTrack);
        }
        // The requested track is dropped whether or not it played, so a later call cannot start it
        // again.
        autoPlayTrack = -1;
      }
      else if (autoPlayFirst) {
        boolean svcListMatches = playlist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !svcListMatches)) {
          playTrack(0);
        }
      }
      else {
        // With no auto-play pending there is nothing to clear.
        return;
      }
      autoPlayFirst = false;
    }
  }

  private void restoreListScroll() {
    // getPreferences is this activity's own file, not the getPrefs file; with no saved value the
    // list scrolls to row 0.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListState() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      // NO_POSITION, for example an empty list or no fully visible row, is stored as row 0.
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            // Also stores the playback state and current track; the playlist's playbackState must
            // be non-null here because name() is called on it.
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  public void onTrackClick(int index) {
    // Negative indexes, such as a row no longer bound to a position, are ignored.
    if (index >= 0) {
      playTrack(index);

      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Every entry uses the track index as its item id and the action as its group id, so
   * onContextItemSelected can read both back from the MenuItem.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int index) {
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }
    AudioItem item = playlist.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone entry also needs phone service, since a device without telephony has no
    // ringtone to set.
    if (ringtoneEnabled && hasPhoneService()) {
      menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(MENU_GROUP_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(MENU_GROUP_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio76322_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If the
   * grant was given, the pending action continues, and setAudioWithPermission may still ask for
   * storage. Otherwise the pending action is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    case 50:
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingActionIndex != -1) {
          setAudioWithPermission(pendingRequestCode, pendingActionIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingActionIndex = -1;
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int id = v.getId();

    // Play gives the service this playlist and starts its play action at our current index, or 0
    // without a playlist.
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      // While the service plays this playlist, previous and next go through the service. Otherwise
      // only the local playlist's cursor moves and the list redraws, and playback is not started.
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Only SEQUENTIAL switches to SHUFFLE; any other value switches to SEQUENTIAL.
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode counts
      // as OFF.
      switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
      case OFF:
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK:
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        break;
      case ALL_TRACKS:
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default:
        break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int index = item.getItemId();

    // Only track rows carry an index as the item id; NO_POSITION (-1) is left to the base class.
    if (index == RecyclerView.NO_POSITION) {
      return super.onContextItemSelected(item);
    }

    int groupId = item.getGroupId();

    switch (groupId) {
    case MENU_GROUP_TRACK_INFO:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
          // The item is stored before showDialog, because onPrepareDialog reads
          // gettingTrackInfoItem to start the fetch.
          gettingTrackInfoItem = audioItem;
          showDialog(DIALOG_GETTING_TRACK_INFO);
        }
      }
      break;
    case MENU_GROUP_RINGTONE:
      if (ringtoneEnabled) {
        // Setting a sound first needs the write-settings grant; storage permission is checked
        // afterwards in setAudioWithPermission.
        if (canWriteSettings()) {
          setAudioWithPermission(PERMISSION_REQUEST_RINGTONE, index);
        }
        else {
          requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
        }
      }
      break;
    case MENU_GROUP_NOTIFICATION:
      if (notificationEnabled) {
        if (canWriteSettings()) {
          setAudioWithPermission(PERMISSION_REQUEST_NOTIFICATION, index);
        }
        else {
          requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
        }
      }
      break;
    case MENU_GROUP_ALARM:
      if (alarmEnabled) {
        if (canWriteSettings()) {
          setAudioWithPermission(PERMISSION_REQUEST_ALARM, index);
        }
        else {
          requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
        }
      }
      break;
    case MENU_GROUP_SHARE:
      if (shareEnabled) {
        Intent shareIntent = null;

        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            String extra = buildNowPlayingText(audioItem);

            // Falls back to naming the station when the built text is empty.
            if (extra.length() == 0) {
              extra = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, extra);
          }
          else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    // Builds a PendingIntent that plays this index from this playlist once the download finishes,
    // and attaches a second PendingIntent for the manager's load of "Radio76322_playlist.json";
    // each gets its own request code from RequestCodes.next().
    case MENU_GROUP_DOWNLOAD_AND_PLAY:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
          final int requestCode = RequestCodes.next();

          Playlist folder = playlist;
          String alias = audioItem.title;

          Intent playIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
          playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
          if (folder != null) {
            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", folder.id);
          }
          playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76322_PlaylistManager.getActionPrefix());

          if (alias != null && !alias.isEmpty()) {
            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", alias);
          }

          Intent loadIntent = Radio76322_PlaylistManager.createLoadIntent(this, "Radio76322_playlist.json");
          playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
              PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

          PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

          if (pendingIntent != null) {
            // A bound cache service downloads directly; otherwise AudioCacheService is started
            // with the same URI, auto-play flag and PendingIntent in extras.
            if (audioCacheService != null) {
              audioCacheService.download(audioItem.uri, false, true, pendingIntent);
            }
            else {
              Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
              intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
              startService(intent);
            }

            getEventName();
            getActivityTitleForAnalytics();
          }
          else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    case MENU_GROUP_DOWNLOAD:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
          if (audioCacheService == null) {
            Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
            startService(intent);
          }
          else {
            audioCacheService.startDownload(audioItem.uri);
          }
        }
      }
      break;
    case MENU_GROUP_CANCEL_DOWNLOAD:
      if (playlist != null && audioCacheService != null) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
          audioCacheService.cancelDownload(audioItem.uri);
        }
      }
      break;
    case MENU_GROUP_PLAY:
    case MENU_GROUP_PLAY_FROM_CACHE:
      playTrack(index);

      getEventName();
      getActivityTitleForAnalytics();
      break;
    case MENU_GROUP_PAUSE:
      // Pause and stop act only when this row is the current item of the playlist the service is
      // playing.
      if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;
    case MENU_GROUP_STOP:
      if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;
    case MENU_GROUP_STOP_AND_CLEAR:
      if (audioService != null && playlist != null) {
        // If the row is playing, playback stops first. In either branch the item's cached size is
        // reset to 0, and the list redraws only when something was done.
        boolean svcIsPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
        boolean isChanged = false;

        if (svcIsPlaying) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          audioService.stopPlayback();
          if (audioCacheService != null) {
            audioCacheService.setItemSize(playlist.getUri(index), 0);
          }
          isChanged = true;
        }
        else if (audioCacheService != null) {
          audioCacheService.setItemSize(playlist.getUri(index), 0);
          isChanged = true;
        }
        if (isChanged) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case MENU_GROUP_DELETE:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
          // Without a bound cache service, the delete is sent to AudioCacheService as a started
          // intent.
          if (audioCacheService == null) {
            Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
            startService(intent);
          }
          else {
            audioCacheService.deleteItem(audioItem.uri);
          }
        }
      }
      break;
    default:
      return super.onContextItemSelected(item);
    }

    return true;
  }

  /**
   * Order matters. The controls stub is inflated before the buttons are looked up, saved state is
   * restored before the playlist decision, and the auto-play extra is read only on a fresh start.
   * Then the playlist is either loaded or expanded through the manager, or built from resources
   * and handed to the adapter.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio76322_activity_title);
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      // With NO_ID as the inflated id, the inflated view keeps the id from its own layout.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeIndex == -1) {
      themeIndex = StationNames.getDefaultIndex(this);
    }

    boolean fetchRequested = false;

    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // Keys here must match onSaveInstanceState, including "LastBad7Html".
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A pending track-info item means a fetch was interrupted by recreation; it forces a maximum
      // age of 0 below.
      if (gettingTrackInfoItem != null) {
        fetchRequested = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayFirst = false;

    // While the manager is already loading, no new load or build is started; the flags are
    // recomputed only on a fresh start, and the refresh animation is requested if an expand is
    // running.
    if (!Radio76322_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio76322_track_types, R.array.Radio76322_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Maximum playlist age in milliseconds: 24*60*60*1000 = 86,400,000 normally, or 0 when
        // track info is showing or being fetched.
        long maxAge = showingTrackInfo || fetchRequested ? 0 : 24*60*60*1000;
        loadPlaylist(maxAge);
      }
      else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same asset folder is used by expandPlaylist and by the asset lookup in
        // onPrepareDialog.
        builder.folder = "Radio76322/radio_playlist_44";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio76322_track_files,
            R.array.Radio76322_track_titles, R.array.Radio76322_track_descriptions, R.array.Radio76322_track_types);
        resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.id = this.getClass().getName();
        playlist = resourceBuilder.build();
        updateAdapter();
      }
    }
    else {
      if (savedInstanceState == null) {
        playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio76322_track_types, R.array.Radio76322_track_files);
      }

      if (Radio76322_PlaylistManager.isExpanding(this)) {
        // make sure we catch the expand completion
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);

    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 tells applyToolbarColor to take the colour from the toolbar theme.
    applyToolbarColor(-1);
  }

  /**
   * Builds share text for one track. The title gets a bracket of the album, artist and year that
   * are present, joined by ", ", and remote items also get their URI. Without a title only the URI
   * is used. Example: title "Song", album "A", year "1999" gives "Song (A, 1999)". The result
   * always goes through the listening_to format.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String extra = "";

    if (audioItem != null) {
      boolean hasTitle = audioItem.title != null && audioItem.title.length() > 0;
      boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
      boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
      boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;

      if (hasTitle) {
        String title = audioItem.title;

        if (hasAlbum || hasArtist || hasYear) {
          title += " (";
          if (hasAlbum) {
            title += audioItem.album;
            if (hasArtist) {
              title += ", " + audioItem.artist;
            }
            if (hasYear) {
              title += ", " + audioItem.year;
            }
          }
          else if (hasArtist) {
            title += audioItem.artist;
            if (hasYear) {
              title += ", " + audioItem.year;
            }
          }
          else if (hasYear) {
            title += audioItem.year;
          }
          title += ")";
        }

        extra = title;

        if (audioItem.isRemote()) {
          if (extra.length() > 0) {
            extra += " ";
          }
          extra += audioItem.uri;
        }
      }
      else {
        boolean hasUrl = audioItem.uri != null && audioItem.uri.length() > 0;
        if (hasUrl) {
          extra = audioItem.uri;
        }
      }
    }

    extra = getString(R.string.listening_to, extra);
    return extra;
  }

  /**
   * Contents of the track-info dialog; onPrepareDialog reads them, the fetch callbacks write them,
   * and they are saved and restored so the dialog can be rebuilt after recreation.
   */
  View trackInfoView;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  boolean showingTrackInfo;
  /**
   * Dialog ids 2 and 3 must stay distinct because onCreateDialog and onPrepareDialog switch on
   * them.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  AudioItem gettingTrackInfoItem;
  TrackInfoTask trackInfoTask;

  /**
   * Compared by isNewHtml to skip stream-info fetches for an address; saved and restored under
   * "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * Used both as runtime permission request codes and as the cases in setAudioWithPermission and
   * onRequestPermissionsResult.
   */
  private static final int PERMISSION_REQUEST_RINGTONE = 1;
  private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
  private static final int PERMISSION_REQUEST_ALARM = 3;

  /**
   * Context menu group ids; onContextItemSelected switches on them, so each must be distinct.
   */
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_RINGTONE = 1;
  private static final int MENU_GROUP_NOTIFICATION = 2;
  private static final int MENU_GROUP_ALARM = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_PLAY_FROM_CACHE = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_STOP_AND_CLEAR = 18;
  private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
  private static final int MENU_GROUP_DOWNLOAD = 12;
  private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
  private static final int MENU_GROUP_DELETE = 19;

  /**
   * Records the pending action, then either asks for storage permission, showing a rationale
   * dialog first when Android suggests one, or, if it is already granted, sets the sound at once
   * and clears the pending state. Denied or cancelled prompts clear the pending state as well.
   */
  private void setAudioWithPermission(final int permissionRequestCode, final int index) {
    pendingRequestCode = permissionRequestCode;
    pendingActionIndex = index;
    final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Uses the pending code at click time, which is the one recorded when the dialog
                // opened.
                ActivityCompat.requestPermissions(Radio76322.this, new String[] {permission}, pendingRequestCode);
                break;
              default:
                pendingRequestCode = -1;
                pendingActionIndex = -1;
                break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRequestCode = -1;
              pendingActionIndex = -1;
            }
          }
        );
      }
      else {
        ActivityCompat.requestPermissions(this, new String[]{permission}, permissionRequestCode);
      }
    }
    else {
      // An unknown code sets nothing, but the pending state is still cleared.
      switch (permissionRequestCode) {
      case PERMISSION_REQUEST_RINGTONE:
        setAudioForType(index, RingtoneManager.TYPE_RINGTONE);
        break;
      case PERMISSION_REQUEST_NOTIFICATION:
        setAudioForType(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case PERMISSION_REQUEST_ALARM:
        setAudioForType(index, RingtoneManager.TYPE_ALARM);
        break;
      }
      pendingRequestCode = -1;
      pendingActionIndex = -1;
    }
  }

  /**
   * Records the pending action and, after confirmation, opens the system write-settings screen for
   * this package with request code 50, which onActivityResult handles.
   */
  private void requestWriteSettingsPermission(final int permissionRequestCode, final int index) {
    pendingRequestCode = permissionRequestCode;
    pendingActionIndex = index;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
            startActivityForResult(intent, 50);
            break;
          default:
            pendingRequestCode = -1;
            pendingActionIndex = -1;
            break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingRequestCode = -1;
          pendingActionIndex = -1;
        }
      }
    );
  }

  /**
   * Checks, in order, storage mounted, playlist present, valid index, not a live stream and, for
   * ringtones, phone service. Each failure shows a toast and stops. Otherwise the item, folder and
   * type go to SetRingtoneService.
   */
  private void setAudioForType(int index, int type) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
    intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }

  /**
   * Accepts only the alarm, ringtone and notification types and throws IllegalArgumentException
   * for anything else; the callers here pass only those three.
   */
  private String getSoundTypeName(int type) {
    int resId;
    if (type != RingtoneManager.TYPE_ALARM) {
      switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }
    else {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * Both buttons share one listener, which tells them apart by `which`; dismissing with back or
   * outside the dialog goes to cancelListener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener);

    android.support.v7.app.AlertDialog dialog = builder.create();
    dialog.show();
  }

  /**
   * Each id's dialog is built once and reused until removeDialog. The track-info view is kept in
   * trackInfoView so that onPrepareDialog can fill it each time it is shown.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
    case DIALOG_TRACK_INFO:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView);

      builder = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          showingTrackInfo = false;
        }
      });
      builder = builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          showingTrackInfo = false;
        }
      });
      dialog = builder.create();
      break;
    case DIALOG_GETTING_TRACK_INFO:
      ProgressDialog progressDlg = new ProgressDialog(this);
      dialog = progressDlg;
      progressDlg.setMessage(getString(R.string.getting_track_info));
      progressDlg.setIndeterminate(true);
      progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Cancelling the progress dialog cancels the running fetch and forgets the item, so a
          // late result is not shown and recreation does not restart the fetch.
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
      break;
    }

    return dialog;
  }

  private static final int DIALOG_TRACK_INFO = 2;

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareActionEnabled) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // Starts a refresh animation that was requested before this menu existed.
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Calls the base class's three-argument overload, not Activity's own onCreateOptionsMenu.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adLayout);
  }

  @Override
  public void onDestroy() {
    // A running info fetch is cancelled and the service reference dropped, so late callbacks and
    // progressUpdater find nothing to update.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;

    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    switch (item.getItemId()) {
    // The shuffle items report unhandled so that the base class also sees them after the mode is
    // set.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    // Repeat modes are only set when a playlist exists; otherwise the item falls through to the
    // base class.
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      }
      else {
        handled = false;
      }
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      }
      else {
        handled = false;
      }
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      }
      else {
        handled = false;
      }
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      break;
    case R.id.share:
      String shareString = "";

      // Prefers the service's now-playing text, skipping the no_track string, and appends the
      // current item's URI if it is remote. With no service track it uses the playlist's current
      // item, and with nothing at all it names the station.
      if (audioService != null && audioService.hasTrack()) {
        String title = audioService.getNowPlayingText();

        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
          shareString = getString(R.string.listening_to, title);
        }

        AudioItem audioItem = audioService.getCurrentItem();
        boolean hasUrl = audioItem != null && audioItem.isRemote();

        if (hasUrl) {
          if (shareString.length() > 0) {
            shareString += " ";
          }
          shareString += audioItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1){
        shareString = buildNowPlayingText(playlist.getCurrentItem());
      }

      if (shareString.length() == 0) {
        shareString = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
      startActivity(shareIntent);

      break;
    case R.id.refresh:
      // The scroll position is saved first, because the expanded playlist restores it when the
      // adapter is updated.
      saveListState();
      expandPlaylist();

      getEventName();
      getActivityTitleForAnalytics();
      break;
    case R.id.stop:
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
      break;
    default:
      handled = false;
      break;
    }

    // The base class is consulted only for items not handled here.
    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Always returns "radio_event".
   */
  private static String getEventName() {
    String eventName = "Radio".toLowerCase() + "_event";
    return eventName;
  }

  @Override
  public void onPause() {
    super.onPause();

    // Saves the list position and playback state on every pause, so they survive stops and process
    // death.
    saveListState();
    retainingInstance = false;
  }

  /**
   * Fills the track-info dialog from the trackInfo fields, hiding each optional section (artist,
   * album, year, stream details, description) when its text is empty. For the progress dialog it
   * starts the fetch that later replaces it.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
    case DIALOG_TRACK_INFO:
      if (showingTrackInfo && trackInfoView != null) {
        TextView v = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (v != null) {
          String title;

          if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
            title = getString(R.string.track_has_no_title);
          }
          else {
            title = trackInfoTitle;
          }
          v.setText(title);
        }

        View vArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View vArtistLine = trackInfoView.findViewById(R.id.artist_line);
        v = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (vArtistHeading != null) {
            vArtistHeading.setVisibility(View.VISIBLE);
          }
          if (vArtistLine != null) {
            vArtistLine.setVisibility(View.VISIBLE);
          }
          if (v != null) {
            v.setText(trackInfoArtist);
            v.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (vArtistHeading != null) {
            vArtistHeading.setVisibility(View.GONE);
          }
          if (vArtistLine != null) {
            vArtistLine.setVisibility(View.GONE);
          }
          if (v != null) {
            v.setVisibility(View.GONE);
          }
        }

        View vAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
        View vAlbumLine = trackInfoView.findViewById(R.id.album_line);
        v = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (vAlbumHeading != null) {
            vAlbumHeading.setVisibility(View.VISIBLE);
          }
          if (vAlbumLine != null) {
            vAlbumLine.setVisibility(View.VISIBLE);
          }
          if (v != null) {
            v.setText(trackInfoAlbum);
            v.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (vAlbumHeading != null) {
            vAlbumHeading.setVisibility(View.GONE);
          }
          if (vAlbumLine != null) {
            vAlbumLine.setVisibility(View.GONE);
          }
          if (v != null) {
            v.setVisibility(View.GONE);
          }
        }

        View vYearHeading = trackInfoView.findViewById(R.id.year_heading);
        View vYearLine = trackInfoView.findViewById(R.id.year_line);
        v = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (vYearHeading != null) {
            vYearHeading.setVisibility(View.VISIBLE);
          }
          if (vYearLine != null) {
            vYearLine.setVisibility(View.VISIBLE);
          }
          if (v != null) {
            v.setText(trackInfoYear);
            v.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (vYearHeading != null) {
            vYearHeading.setVisibility(View.GONE);
          }
          if (vYearLine != null) {
            vYearLine.setVisibility(View.GONE);
          }
          if (v != null) {
            v.setVisibility(View.GONE);
          }
        }

        View vShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View vShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        v = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (vShoutcastHeading != null) {
            vShoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (vShoutcastLine != null) {
            vShoutcastLine.setVisibility(View.VISIBLE);
          }
          if (v != null) {
            v.setText(trackInfoShoutcast);
            v.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (vShoutcastHeading != null) {
            vShoutcastHeading.setVisibility(View.GONE);
          }
          if (vShoutcastLine != null) {
            vShoutcastLine.setVisibility(View.GONE);
          }
          if (v != null) {
            v.setVisibility(View.GONE);
          }
        }

        View vDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View vDescriptionLine = trackInfoView.findViewById(R.id.description_line);
        v = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (vDescriptionHeading != null) {
            vDescriptionHeading.setVisibility(View.VISIBLE);
          }
          if (vDescriptionLine != null) {
            vDescriptionLine.setVisibility(View.VISIBLE);
          }
          if (v != null) {
            v.setText(trackInfoDescription);
            v.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted so that it runs after the dialog has laid out its text;
              // scrolling earlier could find no content.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (vDescriptionHeading != null) {
            vDescriptionHeading.setVisibility(View.GONE);
          }
          if (vDescriptionLine != null) {
            vDescriptionLine.setVisibility(View.GONE);
          }
          if (v != null) {
            v.setVisibility(View.GONE);
          }
        }
      }
      break;
    case DIALOG_GETTING_TRACK_INFO:
      final AudioItem item = gettingTrackInfoItem;
      if (item != null) {
        // For live streams, info is fetched only when isNewHtml accepts the URI; otherwise the
        // dialog shows the item's own title and description with empty stream details.
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            gettingTrackInfoItem = item;
            StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
              @Override
              public void onStreamInfo(StreamInfo streamInfo) {
                showTrackInfo(item, streamInfo);
              }
            };
            StreamInfoTask task = new StreamInfoTask(listener);
            trackInfoTask = task;
            task.execute(item.uri);
          }
          else {
            showTrackInfo(item, StreamInfo.empty());
          }
        }
        else {
          gettingTrackInfoItem = item;
          TrackInfoCallback listener = new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo info) {
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              // When the fetched info has no title, the item's title is used; missing info leaves
              // album, artist and year as empty strings.
              trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
              trackInfoAlbum = info != null ? info.album : "";
              trackInfoArtist = info != null ? info.artist : "";
              trackInfoYear = info != null ? info.year : "";
              trackInfoShoutcast = "";
              trackInfoDescription = item.description;
              trackInfoScrollY = 0;
              showingTrackInfo = true;
              showDialog(DIALOG_TRACK_INFO);
            }
          };
          if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(listener);
            trackInfoTask = task;
            try {
              String fileName = item.uri;
              // Asset paths are relative to the playlist folder, or to the resource folder when
              // there is no playlist yet.
              String albumFolder = playlist != null ? playlist.folder : "Radio76322/radio_playlist_44";
              if (albumFolder != null && !"".equals(albumFolder)) {
                fileName = albumFolder + "/" + fileName;
              }
              AssetFileDescriptor afd = getAssets().openFd(fileName);
              task.execute(afd);
            } catch (IOException e) {
              // A failed asset open clears the fetch state and posts the dialog removal and error
              // toast, so they run after onPrepareDialog returns.
              e.printStackTrace();
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    Toast.makeText(Radio76322.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
                  }
                });
              }
            }
          }
          else {
            UrlInfoTask task = new UrlInfoTask(listener);
            trackInfoTask = task;
            task.execute(item.uri);
          }
        }
      }
      else {
        // Without an item there is nothing to fetch, so the progress dialog is removed and an
        // error shown.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              Toast.makeText(Radio76322.this, R.string.error_getting_track_info, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
      break;
    }
  }

  /**
   * Clears the fetch state at once, then does the dialog swap on the handler so the UI changes
   * happen on the activity's thread.
   */
  private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          setTrackInfo(item, streamInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Only a StreamInfo other than the shared empty instance (compared by reference) adds the song
   * title, after two line breaks, and the status, listener and bitrate lines. A non-zero status
   * shows as online. Artist, album and year are always blanked.
   */
  private void setTrackInfo(AudioItem item, StreamInfo streamInfo) {
    String details;

    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
      String separator = System.getProperty("line.separator");
      trackInfoTitle = streamInfo.getSongTitle().length() > 0
          ? item.title + separator + separator + streamInfo.getSongTitle()
          : item.title;
      details = new StringBuilder()
          .append(getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
          .append(separator)
          .append(getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners))
          .append(separator)
          .append(getString(R.string.metadata_peak_listeners, streamInfo.peakListeners))
          .append(separator)
          .append(getString(R.string.metadata_max_listeners, streamInfo.maxListeners))
          .append(separator)
          .append(getString(R.string.metadata_bitrate, streamInfo.bitrate))
          .toString();
    }
    else {
      trackInfoTitle = item.title;
      details = "";
    }
    trackInfoShoutcast = details;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean retValue = super.onPrepareOptionsMenu(menu);

    return retValue;
  }

  /**
   * The index comes from pendingActionIndex, recorded before the request. The pending state is
   * cleared afterwards for every code, including ones passed to the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
    case PERMISSION_REQUEST_RINGTONE:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAudioForType(pendingActionIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case PERMISSION_REQUEST_NOTIFICATION:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAudioForType(pendingActionIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case PERMISSION_REQUEST_ALARM:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAudioForType(pendingActionIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    pendingRequestCode = -1;
    pendingActionIndex = -1;
  }

  /**
   * Only expandable playlists refresh here: an EXPANDED status expands again, SAVED reloads with a
   * one-day maximum age, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();

      PlaylistStatus playlistStatus = Radio76322_PlaylistManager.readStatus(this);

      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED) {
        long maxAge = 24*60*60*1000;
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being retained across a configuration change; onPause clears the
    // mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // A fetch in progress is saved so that onCreate can restore the item and force a fresh
    // playlist load.
    if (gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // The scroll offset is read from the live dialog view, so reopening the dialog after
        // recreation returns to the same place.
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // bindingInProgress prevents a second bind while one from an earlier start or from playTrack
    // is still pending.
    if (!serviceBound && !bindingInProgress) {
      bindingInProgress = true;
      Intent startIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
      bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    // Each receiver is registered only if it is not already held, and onStop nulls it after
    // unregistering, so each start registers one of each.
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76322.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76322.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76322.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    // Refreshes the controls in case the service was already bound and its state changed while the
    // activity was stopped.
    updateNowPlaying();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Skipped while the manager is already saving, to avoid starting a second save.
    if (playlistExpandable && !Radio76322_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbinds only after a completed connection; a bind still pending here leaves
    // bindingInProgress set.
    if (serviceBound) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindingInProgress = false;
    }

    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Stops the one-second progress loop while the activity is not visible.
    if (timeCurrentView != null) {
      timeCurrentView.removeCallbacks(progressUpdater);
    }
    // Dropping the cached views makes the next lookups fetch them again, and lets updateNowPlaying
    // write the title on the next start.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int seedColor, int actionColor) {
    // -1 means the base class had no seed colour, so the controls background is left as it is.
    if (seedColor != -1) {
      toolbarColor = seedColor;
      LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColor(actionColor);
  }

  /**
   * Takes the primary colour from the toolbar theme when actionColor is -1, or uses actionColor
   * itself, and tints the play, pause and stop icons and the title and time text with it.
   */
  private void applyToolbarColor(int actionColor) {
    int r;

    if (actionColor == -1) {
      int id = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (id != 0) {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, id));
      }
    }
    else {
      primaryColor = actionColor;
    }

    secondaryColor = primaryColor;

    r = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (r != 0) {
      Context textColor = ThemeUtils.resolveTheme(this, r);
      secondaryColor = ThemeUtils.getSecondaryColor(textColor, primaryColor);
    }

    ImageView iv = (ImageView) findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView iv2 = (ImageView) findViewById(R.id.pause);
    if (iv2 != null) {
      iv2.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleText = (TextView) findViewById(R.id.track_title);
    if (trackTitleText != null) {
      trackTitleText.setTextColor(primaryColor);
    }
    TextView currentTimeText = (TextView) findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(primaryColor);
    }

    ImageView iv3 = (ImageView) findViewById(R.id.stop);
    if (iv3 != null) {
      iv3.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Before the options menu exists, only startProgressWhenReady is set, and onCreateOptionsMenu
   * starts the animation later.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Moves the playlist's current index first, then reads the item from the adapter, so
   * recyclerView must already have been set up. Playback starts only when the adapter has that
   * item and a service is bound. A missing binding triggers a new bind with the same intent; an
   * existing one refreshes the display at once.
   */
  private void playTrack(int index) {
    Playlist folder = playlist;

    if (folder != null) {
      folder.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      startIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
      startService(startIntent);

      // Dropping the cached title view makes updateNowPlaying write the new track's title.
      trackTitleView = null;

      if (!serviceBound) {
        bindingInProgress = true;
        bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
      }
      else {
        updateNowPlaying();
      }
    }
  }

  /**
   * Gives the manager an empty playlist that carries the folder, modes and id, then sends the
   * resource array ids, the file name and the save-after-expanding flag. The refresh animation
   * runs until PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76322.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio76322_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Radio76322/radio_playlist_44";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = this.getClass().getName();
    Radio76322_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76322_track_files);
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76322_track_titles);
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76322_track_descriptions);
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76322_track_types);
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76322_playlist.json");
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshAnimation();
  }

  /**
   * The intent carries only the file name; the playlist itself is passed through
   * setCurrentPlaylist just before the service is started.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76322.PlaylistManager.action.SAVE", null, this, Radio76322_PlaylistManager.class);
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76322_playlist.json");
    Radio76322_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMilliSecs) {
    Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76322.PlaylistManager.action.LOAD", null, this, Radio76322_PlaylistManager.class);
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76322_playlist.json");
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  /**
   * Looks the view up lazily and does nothing if the layout has no time view.
   */
  private void setTimeText(String text) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * statusText is updated even when the title view is missing, so the saved state still holds the
   * latest title.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }
}
