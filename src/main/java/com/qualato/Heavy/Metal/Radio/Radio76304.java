/*
 * Hosts the station screen of a radio player: a track list in a RecyclerView, play/pause/stop
 * controls, a track info dialog, a context menu per track and sharing. The activity binds to
 * AudioService in onStart and unbinds in onStop, and between those two calls it sends commands as
 * startService intents built from the service's action strings. Local broadcasts from the service,
 * from the playlist manager and from the ringtone setter arrive through receivers that are
 * registered in onStart and unregistered in onStop. The activity's playlist field is the shared
 * state. It is built from array resources, or loaded or expanded by Radio76304_PlaylistManager
 * through a static current-playlist slot, and it is reconciled with the service's own playlist
 * each time one of them changes. Setting a track as a sound needs two permission steps in order
 * (system settings write, then storage write), and the pending request is carried in fields until
 * the last step completes.
 */
package com.qualato.Heavy.Metal.Radio;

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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * Acts as its own click listener for the control buttons and as the adapter's listener for track
 * taps and per-track overflow menus. The adapter receives this same instance for all three roles
 * in setupPlaylistAdapter.
 */
public class Radio76304 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {
  private static boolean initialRun = true;
  /**
   * Shared by every instance of the activity; isParentReachable asks it about this activity with
   * the key "material".
   */
  private static ThemeChecker parentChecker = new ThemeChecker();
  /** Handler for posting work to the UI thread. */
  private final Handler handler = new Handler();
  /** Current display rotation. */
  private int displayRotation = -1;
  /** The receiver that listens for service state changes. */
  private AudioServiceReceiver audioServiceReceiver;
  /** The service that plays audio in the background. */
  private AudioService audioService;
  /** True if service is bound locally; false otherwise. */
  private boolean serviceBound = false;
  /** Flag that indicates that binding to service is in progress. */
  private boolean bindingInProgress = false;
  /** The service that caches audio in the background. */
  private boolean cacheBound;
  /**
   * Null until cacheServiceConnection connects. Most cache actions fall back to sending an intent
   * to AudioCacheService when this is null.
   */
  private AudioCacheService audioCacheService;
  private CacheTask cacheObserver;
  /**
   * Cancelled and dropped in onStop so that a background pass cannot outlive the visible activity.
   */
  private CacheSyncTask cacheSyncTask;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /** The request code of the sound type waiting for permission. */
  private int pendingRingtoneType = -1;
  /** The position of the track to apply the sound to, after permission is granted. */
  private int pendingItemPosition = -1;
  /** Indicates whether the ringtone feature is enabled. */
  private boolean ringtoneEnabled = false;
  /** Indicates whether the notification sound feature is enabled. */
  private boolean notificationEnabled = false;
  /** Indicates whether the alarm sound feature is enabled. */
  private boolean alarmEnabled = false;
  /** Indicates whether the share feature is enabled. */
  private boolean shareEnabled = true;
  /** Indicates whether the share menu feature is enabled. */
  private boolean shareMenuEnabled = true;
  /** The current playlist. */
  private Playlist playlist;
  /** The current player mode. */
  private PlayerType playerMode = PlayerType.STREAM;
  /** The RecyclerView. */
  protected RecyclerView recyclerView;
  /** The layout manger for the RecyclerView. */
  protected LinearLayoutManager layoutManager;
  /** The text view used for displaying the current track title. */
  private TextView trackTitleView;
  /** The text view used for displaying the current position. */
  private TextView currentTimeView;
  /** The playback progress bar. */
  private SeekBar seekBar;
  /** Toast object for showing short messages. */
  private Toast toast = null;
  /** The primary color for items. */
  private int primaryColor = 0xDFFFFFFF;
  /** The secondary color for items. */
  private int secondaryColor = 0xDFFFFFFF;
  /** Visibility state toggled by the blink timer. */
  private boolean blinkVisible = false;
  /** The menu item for refreshing. */
  private MenuItem refreshMenuItem;

  /**
   * True when the track resources describe a list that the playlist manager must load or expand.
   * It decides whether onStop saves and whether onRestart reloads, and it is kept across
   * recreation.
   */
  private boolean playlistExpandable;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean instanceRetained;
  /**
   * Records that a refresh animation was requested before the menu item existed.
   * onCreateOptionsMenu starts the animation once the item is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Decides whether the options menu keeps its refresh entry. onCreate sets it when the playlist
   * is expandable, and the value survives recreation.
   */
  private boolean needRefreshAction;

  /** The current state text (the track title or status). Saved to keep status display at startup. */
  private String statusText;

  /**
   * The play and pause buttons are looked up lazily, both in onCreate and in
   * updatePlayPauseButtons, so a null reference simply means that no lookup has happened yet.
   */
  @SuppressWarnings("FieldCanBeLocal")
  private ImageButton pauseButton;
  @SuppressWarnings("FieldCanBeLocal")
  private ImageButton playButton;
  private ImageButton stopButton;

  /** Used for keeping track of when to automatically play a track. */
  private boolean pendingAutoPlay;
  /** Index used to look up the station name. */
  int themeIndex = -1;

  /** Used for keeping track of which track to automatically play. */
  private int autoPlayTrackIndex = -1;

  /**
   * True while the track info dialog (id 2) is meant to be open. The dialog's OK and cancel
   * handlers clear it, and it is saved in the instance state.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  /**
   * These strings feed the track info dialog. The fetch callbacks fill them, onPrepareDialog reads
   * them, and onSaveInstanceState writes them out so that a recreated dialog shows the same text.
   * Empty or null values hide the matching section.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Compared with a live stream's URI in isNewHtml; an equal value makes the stream path show an
   * empty info dialog without fetching. volatile makes writes to it visible to other threads. It
   * is saved under the key "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * The vertical scroll offset of the description area, captured when the state is saved and
   * reapplied after the dialog is laid out.
   */
  int trackInfoScrollY;
  /**
   * The item whose info is being fetched, which is non-null while progress dialog 3 is up. It is
   * saved as a Parcelable so that a recreated progress dialog can restart the fetch.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * Holds whichever fetch task is running (stream, asset or URL info) so that cancelling the
   * progress dialog or destroying the activity can stop it.
   */
  TrackInfoTask trackInfoTask;

  /**
   * The last bottom-toolbar colour delivered by onToolbarSwatchReady, which is also applied as the
   * background of the music controls.
   */
  private int toolbarColor;

  /** Connection to the audio playback service. */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    // Runs once the bind made in onStart or playTrack succeeds. It takes the service from the
    // binder, refreshes the controls, and then reconciles the two playlists before it honours any
    // pending auto-play.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The service instance comes from a reference held by the binder, so it may be null here;
      // every later use below is guarded.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;
      updatePlaybackUi();
      // A paused service that holds this screen's playlist is shown with a blinking time display,
      // the same as when a Paused state broadcast arrives.
      if (audioService != null && isPlayingCurrentPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }
      // Reconciliation only happens when the activity already has a playlist; otherwise the
      // broadcast handlers do it once the list arrives.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // If the service already plays an equivalent list, the activity adopts the service's
          // instance so that both sides share its current index and state. The adapter is pointed
          // at the same object. A non-empty but different service playlist is left untouched.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // Reached when the service has no playlist or an empty one; the activity's list is
          // handed over, and auto-play is switched off so that nothing starts on its own.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        // An explicit track index from the launch intent wins over the generic pending auto-play.
        // Both flags are cleared, so the track plays only once.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          pendingAutoPlay = false;
          return;
        }
        if (pendingAutoPlay) {
          playTrack(0);
          pendingAutoPlay = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared. audioService keeps its last reference until onDestroy clears it.
      serviceBound = false;
    }
  };

  /** Connection to the audio cache service. */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    // Binds the cache service, selects its data file, and then asks it to load this station's
    // cache file. The file is switched before the load is requested.
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.switchToFile("audio_cache.dat");
      audioCacheService.requestLoad("Radio76304_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Dropping cacheObserver together with the binding flag keeps no observer tied to a dead
      // connection.
      cacheBound = false;
      cacheObserver = null;
    }
  };

  /** Makes the current position indicator disappear and reappear. */
  private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
    // Each BlinkTimer tick applies the stored visibility and then inverts it. Starting from false,
    // the first tick hides the time text, the second shows it, and so on until stopBlinking forces
    // it visible.
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkVisible = !blinkVisible;
      }
    }
  });

  /** Updates the playback position once a second while playing. */
  private Runnable positionUpdater = new Runnable() {
    // Refreshes the seek bar and the time text from the service, then schedules itself again 1000
    // ms later, but only while the service reports that it is playing. Pausing or stopping
    // therefore ends the loop without an explicit removal.
    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // The service reports -1 when it has no position; the bar then receives -1 and the text
          // reads "0:00".
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            // Posting through the seek bar ties the repeat to a view's message queue, so
            // removeCallbacks on that view can cancel it.
            seekBar.postDelayed(Radio76304.this.positionUpdater, 1000L);
          }
          return;
        }
        // Without a seek bar, the same update is done for the time text alone, and the next run is
        // posted on the time view instead.
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTime(TimeFormatter.format(position));
        }
        else {
          setCurrentTime("0:00");
        }
        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(Radio76304.this.positionUpdater, 1000L);
        }
      }
    }
  };

  /**
   * Builds the share sentence for a track. The title is followed by any of album, artist and year
   * in brackets, separated by commas, and the URI is appended for remote items. For example, title
   * "Song", album "A", artist "B" and no year give "Song (A, B)". The result is wrapped by the
   * listening_to string.
   */
  private String getTrackText(AudioItem item) {
    String trackText = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasYear = (year != null && year.length() > 0);
        // The brackets are added only when at least one detail exists, so a bare title stays
        // "Song" and does not become "Song ()".
        if (hasAlbum || hasArtist || hasYear) {
          String trackDescription = title + " (";
          if (hasAlbum) {
            trackDescription += album;
            if (hasArtist) {
              trackDescription += ", " + artist;
            }
            if (hasYear) {
              trackDescription += ", " + year;
            }
          }
          else if (hasArtist) {
            trackDescription += artist;
            if (hasYear) {
              trackDescription += ", " + year;
            }
          }
          else if (hasYear) {
            trackDescription += year;
          }
          trackDescription += ")";
          title = trackDescription;
        }
        trackText = title;
        // Remote items also carry their URI so the recipient can open the stream; a single space
        // separates it from the title text.
        if (item.isRemote()) {
          if (trackText.length() > 0) {
            trackText += " ";
          }
          trackText += item.uri;
        }
      }
      else {
        // Without a title, the URI alone is used. If the URI is also empty, the text stays empty
        // and only the listening_to wording remains.
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          trackText = item.uri;
        }
      }
    }
    return getString(R.string.listening_to, trackText);
  }

  /**
   * Sets the selected track as a sound once storage permission is available.
   * @param requestCode The sound type request code (1 ringtone, 2 notification, 3 alarm).
   * @param position The track position.
   */
  private void saveWithPermission(int requestCode, int position) {
    // The pending fields are stored before any check, so that the dialog callbacks,
    // onRequestPermissionsResult and onActivityResult can pick up the request later.
    pendingRingtoneType = requestCode;
    pendingItemPosition = position;
    // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs whenever the storage write
    // permission is missing.
    if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      // When the system suggests an explanation, the user first confirms a dialog. Only the OK
      // button goes on to the system request, which reuses the pending request code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Radio76304.this,
                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                        break;

                      // The negative button shares this listener, so any button other than OK
                      // abandons the request.
                      default:
                        pendingRingtoneType = -1;
                        pendingItemPosition = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    pendingRingtoneType = -1;
                    pendingItemPosition = -1;
                  }
                });
        return;
      }
      // The system request carries the menu request code (1 to 3), and onRequestPermissionsResult
      // maps that code back to a sound type.
      ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
      return;
    }
    // The permission is already granted, so the work proceeds at once. Request codes 1, 2 and 3
    // become sound types 1, 2 and 4, which are the values that getSoundTypeName accepts.
    switch (requestCode) {
      case 1:
        startRingtoneService(position, 1);
        break;

      case 2:
        startRingtoneService(position, 2);
        break;

      case 3:
        startRingtoneService(position, 4);
        break;

      default:
        break;
    }
    pendingRingtoneType = -1;
    pendingItemPosition = -1;
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist. The result comes back as a
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. maxAge is the saved file's age limit in
   * milliseconds; onCreate passes 0 or 86400000 (24 hours), and onRestart passes 86400000.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.action.LOAD", null, this,
            Radio76304_PlaylistManager.class);
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76304_playlist.json");
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /** Asks the user to allow modifying system settings. */
  private void requestSettingsPermission(int requestCode, int position) {
    // Keeps the request pending while the user visits the system settings screen; onActivityResult
    // resumes it with saveWithPermission.
    pendingRingtoneType = requestCode;
    pendingItemPosition = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    // Opens the screen that lets the user allow this package to modify system
                    // settings. Result code 50 is the one that onActivityResult checks.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                    startActivityForResult(intent, 50);
                    break;
                  }

                  default:
                    pendingRingtoneType = -1;
                    pendingItemPosition = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemPosition = -1;
              }
            });
  }

  private boolean cacheFileExists(String filename) {
    // True only when the cache service is bound, the name is non-empty and the file at the path
    // the service reports for it is present on disk.
    return audioCacheService != null && filename != null && filename.length() > 0
            && new File(audioCacheService.getItemPath(filename)).exists();
  }

  /** Transfers the service's current position and state to the given playlist and hands it to the service. */
  private void saveCurrentPlaylistWithAudio(Playlist newPlaylist) {
    // Hands a freshly loaded or expanded playlist to the service without losing the track the
    // service is on. When the service's list is a different object that describes the same list,
    // the current index is recovered from the service. The service's playback state is then copied
    // into the new list before the handover.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // If the service's list equals the activity's list, the new list needs no index recovery.
        if (!servicePlaylist.equals(playlist)) {
          // A service list that belongs to another playlist is left alone, and the new list is not
          // handed to the service at all.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service list's own index is trusted only when its item is the one the service
          // reports as current. Otherwise the item is searched for in the new list, first as an
          // item and then by URI.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          // An index of -1, or one beyond the new list's size, leaves the new list's current index
          // unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copying the state lets the list view show the playing or paused marker on the right row
        // immediately.
        newPlaylist.playbackState = audioService.getState();
      }
      // This runs even when the service had no list, so a first load always reaches the service.
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * A single Toast is created once and reused, so a new message replaces the text of one still on
   * screen rather than queuing behind it. Null or empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Applies the color to the playback controls.
   * @param color The color, or -1 to take it from the toolbar theme.
   */
  private void applyToolbarColor(int color) {
    // With -1, the colour comes from the toolbar_theme attribute's primary colour. If that
    // attribute is absent, primaryColor keeps its previous value.
    if (color == -1) {
      int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (themeResId != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
        primaryColor = color;
      }
    }
    else {
      primaryColor = color;
    }
    // The secondary colour defaults to the primary and is derived from the same toolbar theme when
    // there is one.
    secondaryColor = primaryColor;
    int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (themeResId != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), primaryColor);
    }
    // Only the primary colour reaches the views: the play, pause and stop icons through an SRC_IN
    // filter, and the title and time text directly.
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(primaryColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(primaryColor);
    }
    ImageView stopView = (ImageView) findViewById(R.id.stop);
    if (stopView != null) {
      stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks in this order: external storage is mounted, a playlist exists, the position selects an
   * item, the item is not a live stream, and a ringtone (type 1) needs telephony. Each failure
   * shows a long toast and returns. On success, SetRingtoneService receives the item, the playlist
   * folder and the type.
   */
  private void startRingtoneService(int position, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item;
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }
        else {
          item = null;
        }
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
          }
          // Only the ringtone type depends on telephony; notification and alarm sounds are allowed
          // on devices without a phone.
          if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
  }

  /**
   * The view reference is resolved lazily, so this works after onStop or before the controls are
   * looked up. Nothing happens if the layout lacks the view.
   */
  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Moves the playlist to the track and then tells the service to play that index. If the service
   * is not bound yet, a bind follows, and onServiceConnected refreshes the controls.
   */
  private void playTrack(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    // Nothing is sent unless the adapter has an item at this position and a service exists. The
    // playlist's index has still moved in that case.
    if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      // The intent targets the service's own class and play action, with the track index as an
      // extra.
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing the cached title view makes the next updatePlaybackUi call fetch the service's
      // now-playing text again.
      trackTitleView = null;
      if (!serviceBound) {
        bindingInProgress = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updatePlaybackUi();
    }
  }

  /**
   * statusText is stored even when the view is missing, so the text can be restored later from the
   * instance state.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Maps a sound type to its display name. Only 1, 2 and 4 are valid; any other value, 3 included,
   * throws IllegalArgumentException.
   */
  private String getSoundTypeName(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
      case 4:
        resId = R.string.alarm_sound;
        break;

      case 1:
        resId = R.string.ringtone;
        break;

      case 2:
        resId = R.string.notification_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
    }
    return getString(resId);
  }

  /**
   * Always yields "radio_event".
   */
  private static String getAnalyticsEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Asks the playlist manager to rebuild the list from the track resources and save it afterwards.
   * The builder is published through the manager's static slot before the service starts, so the
   * manager finds the settings to use. The finished list arrives as PLAYLIST_EXPANDED, and the
   * refresh animation runs until then.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio76304_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Radio76304/radio_playlist_22";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio76304_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio76304_track_files);
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio76304_track_titles);
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio76304_track_descriptions);
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio76304_track_types);
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76304_playlist.json");
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use, or swaps the playlist into the existing one, then restores
   * the saved scroll position. After that it may start auto-play.
   */
  private void setupPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76304));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrackIndex >= 0) {
        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or is paused on a different playlist.
        // A paused session of this same list is not restarted.
        if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      }
      else {
        if (!pendingAutoPlay) {
          return;
        }
        boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || audioService.isPaused() && !isCurrent) {
          playTrack(0);
        }
      }
      pendingAutoPlay = false;
    }
  }

  /**
   * These preferences are shared under the AudioActivity name and hold the PLAYLIST_MODE and
   * REPEAT_MODE strings written by setPlaylistMode and setRepeatMode.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", 0);
  }

  /**
   * The mode comes from the activity's playlist first, then from the service, and falls back to
   * SEQUENTIAL when neither exists.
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
   * Scrolls to the index that saveListState stored, or to the top (0) when none was saved.
   */
  private void restoreListPosition() {
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row in the activity's private preferences (with -1 treated as
   * 0), together with the playlist's state name and current index. commit writes synchronously, so
   * the values exist before the activity goes away.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisible == -1) {
        firstVisible = 0;
      }
      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisible);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /** Stops the blinking and shows the current position. */
  private void stopBlinking() {
    // Forcing the view visible after stopping the timer keeps it from staying hidden on an off
    // tick.
    if (blinkTask != null && currentTimeView != null) {
      blinkTask.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * True whenever the service holds a playlist equivalent to this screen's, whether it is playing,
   * paused or stopped. Many handlers use it to ignore another playlist's session.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Before API 23, writing system settings needs no runtime grant, so the check passes.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * Looks the seek bar up again if onStop cleared it, then zeroes both the bar and the time text.
   */
  private void resetProgress() {
    if (seekBar == null) {
      seekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setCurrentTime("0:00");
  }

  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; only a device that reports
    // PHONE_TYPE_NONE is treated as having no phone.
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * The action view can only be expanded once the menu item exists. Before that, the request is
   * remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    boolean pending;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      pending = false;
    }
    else {
      pending = true;
    }
    startProgressWhenReady = pending;
  }

  /**
   * Also clears the deferred request, so a later onCreateOptionsMenu does not start a refresh that
   * has already finished.
   */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  private void startBlinking() {
    if (blinkTask != null) {
      blinkTask.start();
    }
  }

  /**
   * Refreshes the controls only when the service holds this screen's playlist. The title is
   * fetched only when the cached title view was cleared. The position loop is restarted with
   * remove-then-post, so at most one copy of the updater is queued.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isPlayingCurrentPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.removeCallbacks(positionUpdater);
          currentTimeView.postDelayed(positionUpdater, 1000L);
        }
      }
      else {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist is handed to the manager through its static slot before the service starts,
   * because the save intent carries only the filename.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.action.SAVE", null, this,
            Radio76304_PlaylistManager.class);
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76304_playlist.json");
    Radio76304_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Handles click events.
   * @param view The view that was clicked.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int resId = view.getId();
      // Hands the current playlist to the service and plays from its current index (or 0 when
      // there is no list), with player type 3 as an extra.
      if (resId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          // Play, starting at the current track.
          Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          startIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX",
                  playlist != null ? playlist.getCurrentIndex() : 0);
          startIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
          startService(startIntent);
          String eventName = getAnalyticsEventName();
          String eventLabel = getActivityTitleForAnalytics();
        }
      }
      else if (resId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      }
      else if (resId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      }
      else if (resId == R.id.prev) {
        // When the service holds this list, previous and next are delegated to it. Otherwise only
        // the local index moves, and the adapter redraws to show the new current row.
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter;
          adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (resId == R.id.next) {
        if (isPlayingCurrentPlaylist()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        }
        else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter;
          adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (resId == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, and the user is told the
        // new state.
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (resId == R.id.indicator_repeat) {
        // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a
        // missing list or mode as OFF.
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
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
  }

  /**
   * Handles click events on tracks.
   * @param position The selected track position.
   */
  @Override
  public void onTrackClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
    if (position < 0) {
      return;
    }

    // Play the service, setting to track index.
    playTrack(position);
    String eventName = getAnalyticsEventName();
    String eventLabel = getActivityTitleForAnalytics();
  }

  /**
   * Called when the user clicks on the item overflow button.
   * @param menu The menu to add items to.
   * @param position The track position for the menu
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    AudioItem item;
    // Each entry uses the track position as its item id, so onContextItemSelected can recover the
    // track from the id alone. The group id selects the action: 6 info, 1 ringtone, 2
    // notification, 3 alarm, 4 share.
    if (playlist != null && playlist.isValidIndex(position)) {
      item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry is offered only when the feature is on and the device has telephony,
      // matching the check in startRingtoneService.
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Returns the activity title for analytics.
   * @return The activity title for analytics.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return (getString(R.string.Radio76304_activity_title));
  }

  /**
   * Method that gets a string to be used for activity type in analytics.
   *
   * @return a String with the analytics activity type.
   */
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

  /**
   * Returns whether activity is a detail activity.
   *
   * @return true if activity is a detail activity; false otherwise.
   */
  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared ThemeChecker with this activity and the "material" key.
    return (parentChecker.isReachable(this, "material"));
  }

  /**
   * Returns whether the toolbar is enabled.
   *
   * @return true if toolbar is enabled; false if it is disabled.
   */
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Called when an activity you launched exits.
   *
   * @param requestCode The integer request code originally supplied to startActivityForResult().
   * @param resultCode  The integer result code returned by the child activity.
   * @param data        An Intent, which can return result data to the caller.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the settings screen opened by requestSettingsPermission. If the grant was
    // given and a request is pending, the storage permission step follows; otherwise the request
    // is dropped.
    if (requestCode == 50) {
      // Result of the "Can modify system settings" request.
      if (canWriteSettings()) {
        if (pendingRingtoneType != -1 && pendingItemPosition != -1) {
          saveWithPermission(pendingRingtoneType, pendingItemPosition);
        }
      }
      else {
        // Did not get permission; skip it.
        pendingRingtoneType = -1;
        pendingItemPosition = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles selection of context menu items.
   * @param menuItem The selected menu item.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    // The item id is the track position assigned in onCreateTrackContextMenu, and the group id
    // picks the action. Any group handled here returns true even when its preconditions fail, so
    // the superclass only sees unknown groups.
    int position = menuItem.getItemId();
    boolean handled = false;
    if (position != RecyclerView.NO_POSITION) {
      Intent intent;
      int group = menuItem.getGroupId();
      switch (group) {
        case 1:
          // Ringtone.
          handled = true;
          // Sound setting needs both grants: system settings write first, then storage write
          // inside saveWithPermission.
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              saveWithPermission(1, position);
            }
            else {
              requestSettingsPermission(1, position);
            }
          }
          break;

        case 2:
          // Notification sound.
          handled = true;
          if (notificationEnabled) {
            if (canWriteSettings()) {
              saveWithPermission(2, position);
            }
            else {
              requestSettingsPermission(2, position);
            }
          }
          break;

        case 3:
          // Alarm sound.
          handled = true;
          if (alarmEnabled) {
            if (canWriteSettings()) {
              saveWithPermission(3, position);
            }
            else {
              requestSettingsPermission(3, position);
            }
          }
          break;

        case 4:
          // Share.
          handled = true;
          if (shareEnabled) {
            AudioItem item;
            if (playlist != null) {
              // Shares the track text as text/plain. An empty text falls back to the station name
              // from StationNames.
              item = playlist.getItem(position);
              if (item != null) {
                String trackText = getTrackText(item);
                if (trackText.length() == 0) {
                  trackText = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackText);
              }
              else {
                intent = null;
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              intent = null;
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;

        case 6:
          // Get track info.
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              // Records the item and opens progress dialog 3; onPrepareDialog then starts the
              // fetch for this item.
              gettingTrackInfoItem = item;
              showDialog(3);
            }
          }
          handled = true;
          break;

        case 11:
          // Download to the cache and play when the download completes.
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
              Intent playIntent;
              PendingIntent playPendingIntent;
              // Downloads the track into the cache and plays it afterwards. A PendingIntent for
              // AudioService's play action is passed along and fired by the cache side when the
              // download is done.
              int requestCode = RequestCodes.next();

              Playlist playlistCopy = playlist;

              String title = item.title;

              playIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
              if (playlistCopy != null) {
                playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", playlistCopy.id);
              }
              playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                      Radio76304_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
              }

              // Lets the service get the playlist back if needed.
              Intent playlistLoadIntent = Radio76304_PlaylistManager.buildLoadIntent(this, "Radio76304_playlist.json");
              // The play intent also carries a PendingIntent that reloads this station's saved
              // playlist, so the service can rebuild the list if it no longer holds it when
              // playback starts.
              playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
                      PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
              playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

              if (playPendingIntent != null) {
                // A bound cache service is called directly; otherwise an intent with the same URI
                // and play PendingIntent asks the cache service to download, with auto-play set.
                if (audioCacheService != null) {
                  audioCacheService.download(item.uri, false, true, playPendingIntent);
                }
                else {
                  Intent downloadIntent
                          = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null,
                          getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", playPendingIntent);
                  startService(downloadIntent);
                }

                String eventName = getAnalyticsEventName();
                String eventLabel = getActivityTitleForAnalytics();
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          handled = true;
          break;

        case 12:
          // Background download only. Will not start playing when finished.
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
              if (audioCacheService != null) {
                // Downloads without the play intent; the unbound fallback sets AUTOPLAY to false.
                audioCacheService.startDownload(item.uri);
              }
              else {
                intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item.uri);
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          handled = true;
          break;

        case 13:
          // Cancel download.
          if (playlist != null && audioCacheService != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              audioCacheService.cancelDownload(item.uri);
            }
          }
          handled = true;
          break;

        case 14:
        case 15:
          // Play the track.
          playTrack(position);

          String eventName = getAnalyticsEventName();
          String eventLabel = getActivityTitleForAnalytics();
          handled = true;
          break;

        case 16:
          // Pause.
          if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          handled = true;
          break;

        case 17:
          // Stop.
          if (audioService != null && playlist != null && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          handled = true;
          break;

        case 18:
          // Purge the cached file; the current item is stopped first.
          if (audioService != null && playlist != null) {
            boolean purged = false;
            // For the current track, playback is stopped before the cached size is set to 0; other
            // rows are purged only if the cache service is bound. The list redraws only when
            // something was purged.
            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              audioService.stopPlayback();

              if (audioCacheService != null) {
                audioCacheService.setItemSize(playlist.getUri(position), 0);
              }
              purged = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setItemSize(playlist.getUri(position), 0);
              purged = true;
            }
            if (purged) {
              RecyclerView.Adapter adapter;
              adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          handled = true;
          break;

        case 19:
          // Delete.
          if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
              // Deletion is forwarded to the cache service, either directly or through a DELETE
              // intent carrying the URI.
              if (audioCacheService != null) {
                audioCacheService.deleteItem(item.uri);
              }
              else {
                intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item.uri);
                startService(intent);
              }
            }
          }
          handled = true;
          break;
      }
    }
    return (handled || super.onContextItemSelected(menuItem));
  }

  /** Called when activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Builds the controls and list, restores saved dialog and status state, then gets the playlist
    // in one of three ways: ask the manager to load it, build it from resources at once, or wait
    // for a load already in progress.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio76304_activity_title);

    ViewStub musicControlsStub;
    musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.radio_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      // When the control stub inflates nothing, the stub is hidden.
      if (musicControlsStub.inflate() == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    // Set up controls.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // Set up a recyclerView.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size, so
    // it need not remeasure itself on each update.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeIndex == -1) {
      themeIndex = StationNames.getDefaultIndex(this);
    }

    // Check to see if the screen is being re-created after being minimized.
    boolean showingOldTrackInfo = false;
    Intent oldIntent;
    // A non-null bundle means the activity is being recreated; the dialog fields, status text and
    // refresh flags are read back. A saved item for a fetch in progress marks that old track info
    // is being shown.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null) {
        showingOldTrackInfo = true;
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
    oldIntent = getIntent();
    // The auto-play index is read only on a fresh start, so a recreation does not play the track
    // again.
    if (oldIntent != null && savedInstanceState == null) {
      autoPlayTrackIndex = oldIntent.getIntExtra("AutoPlayTrack", RecyclerView.NO_POSITION);
      oldIntent.getBooleanExtra("fromNotification", false);
    }
    pendingAutoPlay = false;

    if (!Radio76304_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio76304_track_types, R.array.Radio76304_track_files);
      // Expandable playlists come from the manager. With the info dialog up (now or before
      // recreation), maxAge 0 is passed; otherwise the saved list is loaded with a 24-hour
      // (86400000 ms) limit.
      if (playlistExpandable) {
        // Load the playlist, expand if necessary.
        needRefreshAction = true;
        // Load it without an age limit while showing track info.
        loadPlaylist(showingTrackInfo | showingOldTrackInfo ? 0L : 86400000L);
      }
      else {
        // A non-expandable playlist is built in place from the four track arrays, with the same
        // folder, expand mode and id that expandPlaylist uses, and the adapter is set up
        // immediately.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio76304/radio_playlist_22";
        builder = builder.fromResources(this, R.array.Radio76304_track_files, R.array.Radio76304_track_titles,
                R.array.Radio76304_track_descriptions, R.array.Radio76304_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        playlist = builder.build();
        setupPlaylistAdapter();
      }
    }
    else {
      // The playlist manager is already loading the playlist.
      if (savedInstanceState == null) {
        // While the manager is busy, the flags are computed only on a fresh start, because a
        // recreated activity already restored them from the bundle.
        playlistExpandable =
                Playlist.isExpandable(this, R.array.Radio76304_track_types, R.array.Radio76304_track_files);
        needRefreshAction = playlistExpandable;
      }
      // A refresh that is already expanding keeps its animation; the request is deferred until the
      // menu exists.
      if (Radio76304_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // The hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Set up the ad layout
    final LinearLayout adSpot = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adSpot);
    // The display rotation is recorded here, and then the controls are coloured from the toolbar
    // theme using the -1 convention of applyToolbarColor.
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Color the controls from the toolbar theme.
    applyToolbarColor(-1);
  }

  /**
   * Creates dialogs.
   *
   * @param id The ID of the dialog to create.
   * @return The created dialog.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    // Dialog 2 is the track info view and dialog 3 is the indeterminate progress shown during a
    // fetch. Both are managed dialogs, so onPrepareDialog fills them each time they are shown.
    Dialog dialog;

    switch (id) {
      case 2:
        LayoutInflater inflater = LayoutInflater.from(this);
        // trackInfoView is kept in a field because onPrepareDialog and onSaveInstanceState look up
        // its children later.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builderCompat;
        builderCompat = new android.support.v7.app.AlertDialog.Builder(this);
        builderCompat.setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                  }
                });
        dialog = builderCompat.create();
        break;

      case 3:
        // Progress shown while the track info is fetched.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the running task, forgets the item and removes the
        // dialog, so a later show creates it anew. With no task, the cancel only dismisses it.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });

        break;

      default:
        dialog = super.onCreateDialog(id);
    }

    return (dialog);
  }

  /**
   * A call-back for when the user presses the options menu button.
   *
   * @param menu The menu.
   * @return You must return true for the menu to be displayed; if you return false it will not be shown.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The share entry is promoted to an always-visible action with its icon, or removed when
    // sharing is off. The refresh entry is kept only when needRefreshAction is set, and a refresh
    // requested earlier starts now.
    MenuInflater inflater = getMenuInflater();
    MenuItem menuItem;
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareMenuEnabled) {
      menuItem = menu.findItem(R.id.share);
      if (menuItem != null) {
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (menuItem != null) {
          menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          menuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The superclass overload receives the inflater and false, leaving its own handling to decide
    // what else the menu gets.
    return (super.onCreateOptionsMenu(inflater, menu, false));
  }

  /**
   * Called after delayed ad load.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    final LinearLayout adSpot = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, adSpot);
  }

  /** Called when activity is about to be destroyed. */
  @Override
  public void onDestroy() {
    // Cancelling the fetch here keeps a callback from reaching a destroyed activity, and the
    // service reference is dropped as well.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Handles selection of options from the menu.
   * @param item The selected menu item.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returns true for the entries handled here; shuffle entries leave handled false, so the
    // superclass also sees them.
    boolean handled = false;
    int resId = item.getItemId();
    if (resId == R.id.refresh) {
      handled = true;
      saveListState();
      expandPlaylist();
      String eventName = getAnalyticsEventName();
      String eventLabel = getActivityTitleForAnalytics();
    }
    else if (resId == R.id.share) {
      handled = true;
      String trackText = "";
      // The now-playing text is used unless it is empty or equals no_track; remote items also get
      // their URI. Without a service track, the playlist's current item is described through
      // getTrackText.
      if (audioService != null && audioService.hasTrack()) {
        String text = audioService.getNowPlayingText();
        if (text != null && text.length() > 0 &&
                !text.equals(getString(R.string.no_track))) {
          trackText = getString(R.string.listening_to, text);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.isRemote()) {
          if (trackText.length() > 0) {
            trackText += " ";
          }
          trackText += currentItem.uri;
        }
      }
      else if (playlist != null) {
        int index = playlist.getCurrentIndex();
        if (index != -1) {
          AudioItem item2 = playlist.getCurrentItem();
          trackText = getTrackText(item2);
        }
      }
      // An empty text at this point is replaced by the station name wording.
      if (trackText.length() == 0) {
        trackText = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
      }
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, trackText);
      startActivity(intent);
    }
    else if (resId == R.id.stop) {
      handled = true;
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (resId == R.id.goto_current_track) {
      handled = true;
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    }
    else if (resId == R.id.shuffle_mode_off) {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      setPlaylistMode(shuffleMode, null);
    }
    else if (resId == R.id.shuffle_mode_on) {
      Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
      setPlaylistMode(shuffleMode, null);
    }
    else if (resId == R.id.repeat_mode_off) {
      if (playlist != null) {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        setRepeatMode(repeatMode, null);
        handled = true;
      }
    }
    else if (resId == R.id.repeat_mode_single) {
      if (playlist != null) {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(repeatMode, null);
        handled = true;
      }
    }
    else if (resId == R.id.repeat_mode_all) {
      if (playlist != null) {
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(repeatMode, null);
        handled = true;
      }
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /** Called when the activity is paused. */
  @Override
  public void onPause() {
    // The list position and playlist state are saved on every pause, so they survive even if the
    // process is later killed.
    super.onPause();

    // Save current settings.
    saveListState();
    instanceRetained = false;
  }

  /**
   * Prepares existing dialogs.
   *
   * @param id     The ID of the dialog to prepare.
   * @param dialog An existing dialog for preparation.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Case 2 fills the info view from the stored fields, and case 3 starts the fetch for
    // gettingTrackInfoItem. Because a managed dialog is prepared again on each show, including
    // after recreation, showing dialog 3 always starts a new fetch.
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // Each optional section (artist, album, year, stream info, description) shows or hides its
        // heading, divider and text together, depending on whether the field is non-empty.
        if (showingTrackInfo && trackInfoView != null) {
          String text;
          TextView textView;
          View view;
          textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                    trackInfoTitle : getString(R.string.track_has_no_title);
            textView.setText(text);
          }
          view = trackInfoView.findViewById(R.id.artist_heading);
          View view2 = trackInfoView.findViewById(R.id.artist_line);
          textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (view2 != null) {
              view2.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (view2 != null) {
              view2.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          view = trackInfoView.findViewById(R.id.album_heading);
          view2 = trackInfoView.findViewById(R.id.album_line);
          textView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (view2 != null) {
              view2.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (view2 != null) {
              view2.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          view = trackInfoView.findViewById(R.id.year_heading);
          view2 = trackInfoView.findViewById(R.id.year_line);
          textView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (view2 != null) {
              view2.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (view2 != null) {
              view2.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          view = trackInfoView.findViewById(R.id.shoutcast_heading);
          view2 = trackInfoView.findViewById(R.id.shoutcast_line);
          textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (view2 != null) {
              view2.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (view2 != null) {
              view2.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          view = trackInfoView.findViewById(R.id.description_heading);
          view2 = trackInfoView.findViewById(R.id.description_line);
          textView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (view != null) {
              view.setVisibility(View.VISIBLE);
            }
            if (view2 != null) {
              view2.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after the text is laid out; scrolling right away
              // would have no height to scroll into.
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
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
            if (view != null) {
              view.setVisibility(View.GONE);
            }
            if (view2 != null) {
              view2.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
        break;

      case 3:
        // A live stream fetches its status with StreamInfoTask. Other items use AssetInfoTask for
        // bundled assets or UrlInfoTask for anything else. Every error path removes dialog 3
        // through the handler.
        final AudioItem item = gettingTrackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // When the stream URI equals lastBadHtml, no request is made and an empty info dialog
            // is shown instead.
            if (isNewHtml(item.uri)) {
              gettingTrackInfoItem = item;
              final StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                @Override
                public void onStreamInfo(final StreamInfo info) {
                  showTrackInfoDialog(item, info);
                }

                @Override
                public void onError(final String url, final int code) {
                  trackInfoTask = null;
                  gettingTrackInfoItem = null;
                  if (handler != null) {
                    handler.post(new Runnable() {
                      @Override
                      public void run() {
                        Radio76304.this.removeDialog(3);
                      }
                    });
                  }
                }

                public void onStart() {
                }
              };
              StreamInfoTask task = new StreamInfoTask(callback);
              trackInfoTask = task;
              task.execute(item.uri);
            }
            else {
              // The same stream page was already found to have no information.
              showTrackInfoDialog(item, StreamInfo.empty());
            }
          }
          else {
            gettingTrackInfoItem = item;
            TrackInfoCallback callback = new TrackInfoCallback() {
              @Override
              public void onTrackInfo(TrackInfo trackInfo) {
                trackInfoTask = null;
                gettingTrackInfoItem = null;
                Radio76304.this.removeDialog(3);
                // The fetched title is used when present; otherwise the item's title is. Missing
                // artist, album and year become empty strings, which hides their sections in
                // dialog 2.
                trackInfoTitle = trackInfo != null && trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
                trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
                trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
                trackInfoYear = trackInfo != null ? trackInfo.year : "";
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                Radio76304.this.showDialog(2);
              }

              public void onError(TrackInfo trackInfo) {
                trackInfoTask = null;
                gettingTrackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      Radio76304.this.removeDialog(3);
                    }
                  });
                }
              }

              public void onStart() {
              }
            };
            // Assets are opened as file descriptors under the playlist folder, or under the
            // station's default folder when there is no playlist. For example, folder
            // "Radio76304/radio_playlist_22" and URI "a.mp3" open
            // "Radio76304/radio_playlist_22/a.mp3".
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;

              // Get the file descriptor for the asset file.
              AssetFileDescriptor afd = null;
              String filename = item.uri;
              String folder = playlist != null ? playlist.folder : "Radio76304/radio_playlist_22";
              if (folder != null && !"".equals(folder)) {
                filename = folder + "/" + filename;
              }
              try {
                afd = getAssets().openFd(filename);
              }
              catch (IOException e) {
                // If the asset cannot be opened, the task is never executed; state is cleared and
                // the progress dialog is removed.
                e.printStackTrace();
                trackInfoTask = null;
                gettingTrackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      Radio76304.this.removeDialog(3);
                    }
                  });
                }
                return;
              }

              task.execute(afd);
            }
            else {
              UrlInfoTask task = new UrlInfoTask(callback);
              trackInfoTask = task;
              task.execute(item.uri);
            }
          }
        }
        else {
          // With no item (for example, after the fetch was cancelled), the progress dialog is
          // removed as soon as it is prepared.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                Radio76304.this.removeDialog(3);
              }
            });
          }
        }
        break;
    }
  }

  /**
   * Prepares the options menu; does nothing.
   * @param menu The menu to prepare.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return (super.onPrepareOptionsMenu(menu));
  }

  /**
   * Handles requests for permissions.
   * @param requestCode  An application-specific request code that is passed
   *                     to requestPermissions().
   * @param permissions  The requested permissions. Never null.
   * @param grantResults The grant results for the corresponding permissions
   *                     which is either PackageManager.PERMISSION_GRANTED
   *                     or PackageManager.PERMISSION_DENIED. Never null.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // The request codes are the menu codes from saveWithPermission. A grant for 1, 2 or 3 sets
    // sound type 1, 2 or 4 on the pending position. The pending fields are cleared whatever the
    // result.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startRingtoneService(pendingItemPosition, 1);
        }
        break;

      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startRingtoneService(pendingItemPosition, 2);
        }
        break;

      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          startRingtoneService(pendingItemPosition, 4);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingRingtoneType = -1;
    pendingItemPosition = -1;
  }

  /**
   * Called when the activity is about to become visible again.
   */
  @Override
  protected void onRestart() {
    // When the user returns to the screen, an expandable list is brought up to date from the
    // manager's recorded status: EXPANDED triggers a fresh expansion, and SAVED reloads the saved
    // file with the 24-hour limit.
    super.onRestart();

    if (playlistExpandable) {
      PlaylistStatus playlistStatus;

      AdManager.resume();

      playlistStatus = Radio76304_PlaylistManager.readStatus(this);

      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Restore the state of the view hierarchy.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Called when the activity is about to start interacting with the user.
   */
  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Called to retain state for an instance of this activity across a configuration change.
   *
   * @return Return any Object holding the desired state.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being kept across a configuration change; onPause clears the mark
    // again.
    instanceRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Called to retrieve the state of the activity view so it can be
   * stored in case the activity view is destroyed and recreated.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // Saves the fetch item, the last rejected stream URI, the dialog text and flags, the refresh
    // flags and the status text; onCreate reads every one of them back under the same keys.
    super.onSaveInstanceState(savedInstanceState);

    // Save the item to get track info for.
    if (gettingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);

    // Save the track info dialog.
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the dialog is open; otherwise the
    // field's last value is written to the bundle.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    // Remember refresh state.
    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  /**
   * Called at the start of the visible lifetime.
   */
  @Override
  public void onStart() {
    // Binds with a START intent that carries player type 3, unless a binding exists or is pending.
    // It then registers three local receivers, and the null checks keep each from being registered
    // twice. Finally it refreshes the controls from any service that is still connected.
    super.onStart();

    // Check for and get player mode preference.
    playerMode = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindingInProgress) {
      bindingInProgress = true;
      Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Listen for broadcasts from service as its state changes.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
      filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
      filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
      filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    // Listen for broadcasts from the ringtone, notification, and alarm setter.
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Listen for broadcasts from the playlist manager.
    if (playlistReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // A service that stayed bound across a restart has fresh state here, so the controls are
    // synced without waiting for a broadcast.
    updatePlaybackUi();
  }

  /**
   * Called when the activity is no longer visible.
   */
  @Override
  public void onStop() {
    // Undoes onStart in reverse: stops the position loop, saves an expandable list unless a save
    // is already running, cancels the cache sync, unbinds and unregisters the three receivers.
    super.onStop();
    if (currentTimeView != null) {
      currentTimeView.removeCallbacks(positionUpdater);
    }

    // Save the playlist, maybe.
    if (playlistExpandable && !Radio76304_PlaylistManager.isSaving(this)) {
      // Skipping the save while the manager is already saving avoids starting a second write of
      // the same file.
      savePlaylist();
    }

    // Cancel any sync task.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // Unbind from the service.
    if (serviceBound) {
      // Unbinding only when bound avoids an error from unbinding a connection that was never made,
      // and clearing bindingInProgress lets the next onStart bind again.
      unbindService(audioServiceConnection);
      serviceBound = false;
      bindingInProgress = false;
    }

    // Stop listening for broadcasts from the media service.
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    // Stop listening for broadcasts from the ringtone setter.
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    // Stop listening for broadcasts from the playlist manager.
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // The cached views are dropped so that the lazy lookups fetch them again after the activity
    // restarts.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int bottomToolbarColor, int topToolbarColor) {
    // A colour of -1 means that no bottom colour is available, and the controls keep their
    // background. The top colour is passed on, so -1 there makes applyToolbarColor fall back to
    // the theme.
    if (bottomToolbarColor != -1) {
      toolbarColor = bottomToolbarColor;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColor(topToolbarColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * True for any non-null URI other than the one recorded in lastBadHtml.
   */
  private boolean isNewHtml(String html) {
    return html != null && !html.equals(lastBadHtml);
  }

  /**
   * Called from the fetch callbacks. It clears the fetch state at once, then does the dialog work
   * through the handler: it removes the progress dialog, fills the fields and shows dialog 2.
   */
  private void showTrackInfoDialog(final AudioItem item, final StreamInfo info) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          Radio76304.this.removeDialog(3);
          StringBuilder builder;
          // StreamInfo.empty() is compared by identity, so only that shared empty value (or null)
          // produces the plain title with no stream info section.
          if (info != null && info != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            builder = new StringBuilder();
            if (info.getSongTitle().length() > 0) {
              // A song title reported by the stream is placed under the item title after a blank
              // line. For example, "My Radio" and "Song" give "My Radio", two line separators,
              // then "Song".
              trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }
            else {
              trackInfoTitle = item.title;
            }
            // The stream info text has five lines: online or offline (based on whether status is
            // non-zero), current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            trackInfoShoutcast = builder.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
                            .append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                            .append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                            .append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
          }
          else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          Radio76304.this.showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }
  }

  /**
   * Applies the shuffle mode to both the activity's and the service's playlist, stores its name
   * under PLAYLIST_MODE, and shows a toast only when a message is given. The menu entries pass
   * null, so they change the mode silently.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    SharedPreferences settings = getAudioPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor;
      editor = settings.edit();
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
   * Applies the repeat mode through the service and to the activity's playlist, and stores it
   * under REPEAT_MODE. A null message means no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences settings = getAudioPreferences();
    if (settings != null) {
      SharedPreferences.Editor editor;
      editor = settings.edit();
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
   * Both the OK and the Cancel button use the same listener, so callers switch on which to tell
   * them apart; the cancel listener covers back or outside taps.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
  }

  /**
   * The pause button shows only while the service is playing this screen's playlist; the play
   * button shows in every other case.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean isCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isCurrentPlaylist) {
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
      if (isCurrentPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Reacts to service broadcasts only while the service holds this screen's playlist, so another
   * station's session does not change these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingCurrentPlaylist()) {
        return;
      }

      if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
        // The STATE extra must be the name of an AudioService.PlaybackState, because valueOf
        // throws for a null or unknown name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
        intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
        switch (state) {
          // Preparing shows the new title, the pause button and a zeroed, steady time display
          // before playback begins.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          case Playing:
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // Paused keeps the position but blinks the time display.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;

          // Stopped zeroes the progress and blanks the title unless it already reads no_track.
          case Stopped:
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;

          default:
            break;
        }
        // Every state change redraws the list, so the playing marker moves with the state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
        // The seek position extra defaults to 0 when it is absent.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else {
          int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text;
        text = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
        // An empty text becomes no_track. A real text is blanked if the service has already
        // stopped and the title is not no_track, so stale now-playing text does not reappear after
        // a stop.
        if (text != null && !(text.length() == 0)) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
      }
      else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do.
      }
      else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
        // A non-null error message from the service replaces the title text.
        String text = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
        if (text != null) {
          setTrackTitle(text);
        }
      }
    }
  }

  /**
   * Brings cache entries into line with the playlist and the files on disk, off the UI thread. The
   * radio field must be set before execute, because every step reads the activity through it.
   * onPostExecute redraws the list when an entry changed and the task was not cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio76304 radio;

    @Override
    protected final Object doInBackground(Object[] args) {
      Playlist currentPlaylist = radio.playlist;
      boolean modified = false;
      if (currentPlaylist != null && radio.audioCacheService != null) {
        AudioItem item;
        String uri;
        CacheItem cacheItem;
        // Both network answers are read once per pass, so each item is judged against the same
        // conditions.
        final boolean cacheable = NetworkState.isWifi();
        final boolean canDownload = NetworkState.isDownloadAllowed();
        int size;
        if (radio.audioService != null) {
          // Compares against the service's list once; items of any other list are matched against
          // AudioItem.empty(), so none counts as the current item.
          boolean isCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
          AudioItem currentItem = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
          size = radio.playlist.size();
          // The loop checks for cancellation before each item, so onStop's cancel ends the pass
          // between items.
          for (int index = 0; index < size && !isCancelled(); ++index) {
            item = radio.playlist.getItem(index);
            if (item != null) {
              uri = item.uri;
              final boolean isCurrentItem = AudioItem.areSame(item, currentItem);

              if (radio.audioCacheService.hasItem(uri)) {
                cacheItem = radio.audioCacheService.getItem(uri);
                // A pinned entry stays pinned only while on Wi-Fi and with its file on disk. A
                // downloaded, unpinned entry is pinned under those conditions, and otherwise reset
                // to NONE.
                if (cacheItem.pinned) {
                  if (!(cacheable && radio.cacheFileExists(cacheItem.fileName))) {
                    radio.audioCacheService.setItemPinned(uri, false);
                    modified = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (cacheable && radio.cacheFileExists(cacheItem.fileName)) {
                    radio.audioCacheService.setItemPinned(uri, true);
                  }
                  else {
                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  modified = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // A queued entry starts downloading only when downloads are allowed and the item
                // is downloadable and not a live stream.
                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    radio.audioCacheService.startDownload(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                        && (!isCurrentPlaylist || !isCurrentItem)) {
                  // Only the current item of the current playlist may be playing.
                  radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  modified = true;
                }
              }

              // The current item's entry mirrors the service: STREAMING or PLAYING while playing,
              // and PAUSED while paused.
              if (isCurrentPlaylist && isCurrentItem) {
                if (radio.audioService.isPlaying()) {
                  if (radio.audioService.isStreaming()) {
                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                  }
                  modified = true;
                }
                else if (radio.audioService.isPaused()) {
                  radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                  modified = true;
                }
              }
            }
          }
        }
        else {
          // No audio service; don't care if playing or paused.
          size = radio.playlist.size();
          // Without a service, only the pinned and downloaded checks run; playing states are not
          // touched.
          for (int index = 0; index < size && !isCancelled(); ++index) {
            item = radio.playlist.getItem(index);
            if (item != null) {
              uri = item.uri;
              if (radio.audioCacheService.hasItem(uri)) {
                cacheItem = radio.audioCacheService.getItem(uri);
                if (cacheItem.pinned) {
                  if (!(cacheable && radio.cacheFileExists(cacheItem.fileName))) {
                    radio.audioCacheService.setItemPinned(uri, false);
                    modified = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (!(cacheable && radio.cacheFileExists(cacheItem.fileName))) {
                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                    modified = true;
                  }
                  else {
                    radio.audioCacheService.setItemPinned(uri, true);
                    modified = true;
                  }
                }
              }
            }
          }
        }
      }
      else if (radio.playlist != null) {
        AudioCacheService cacheService = radio.audioCacheService;
      }
      return (modified);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // The background result is the Boolean modified flag, and the list redraws only for a change
      // in a pass that was not cancelled.
      boolean modified = (Boolean) result;
      if (!isCancelled()) {
        if (modified) {
          if (radio.recyclerView != null) {
            RecyclerView.Adapter adapter;
            adapter = radio.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /**
   * Applies the manager's results. A loaded or expanded list replaces the activity's playlist but
   * keeps the user's repeat and shuffle modes. A missing saved list triggers an expansion, and an
   * expansion failure ends the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // A saved playlist has been loaded into the playlist manager.
        boolean playlistIsCurrent;
        // Decided before the playlist is replaced: the list counts as current when a service
        // exists and has no playlist, or has one equivalent to the old list.
        if (audioService == null ||
                audioService.getPlaylist() != null &&
                !audioService.getPlaylist().isSameAs(playlist)) {
          playlistIsCurrent = false;
        }
        else {
          playlistIsCurrent = true;
        }

        // The modes are read from the old list (getPlaylistMode reads the playlist field) before
        // the field is overwritten.
        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        // The manager publishes the result through its static slot; a null slot leaves everything
        // as it was.
        Playlist p = Radio76304_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Transfer important info from existing playlist to loaded list, and use it.
          saveCurrentPlaylistWithAudio(playlist);
          setupPlaylistAdapter();
          // The loaded list is written back at once, so the saved file carries the restored modes
          // and state.
          savePlaylist();
          // Update service, only if is current playlist.
          if (playlistIsCurrent) {
            // Only a service that was playing this list gets the new instance, so another
            // station's session is not replaced.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackUi();

          // Blink while paused.
          if (audioService != null && isPlayingCurrentPlaylist()
                  && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      }
      else if ("com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist; expand it instead.
        expandPlaylist();
      }
      else if ("com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // The playlist manager has finished expanding the playlist.
        boolean playlistIsCurrent;
        if (audioService == null ||
                audioService.getPlaylist() != null &&
                !audioService.getPlaylist().isSameAs(playlist)) {
          playlistIsCurrent = false;
        }
        else {
          playlistIsCurrent = true;
        }

        Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist p = Radio76304_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          saveCurrentPlaylistWithAudio(playlist);
          setupPlaylistAdapter();
          // Update service, only if is current playlist.
          if (playlistIsCurrent) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The animation stops even when the manager's slot was empty, so a refresh never spins
        // forever.
        stopRefreshAnimation();
      }
      else if ("com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // No action is required after a save.
      }
      else if ("com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // The STATUS extra must name a PlaylistStatus, because valueOf throws for an unknown
          // name. Only ERROR_EXPANDING changes anything here.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING:
              // Stop any refresh animation, since expanding failed.
              stopRefreshAnimation();
              break;

            default:
              break;
          }
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action);
      }
    }
  }
}
