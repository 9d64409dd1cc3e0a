/*
 * Drives a radio playlist screen: it lists the tracks in a RecyclerView, plays them through a
 * bound AudioService, and keeps its controls in step with that service through local broadcasts.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Radio164682_PlaylistManager to load or expand it, and PlaylistManagerReceiver then installs the
 * result in the shared playlist field. onStart binds the service and registers three receivers,
 * and onStop saves, unbinds and unregisters them, so the service and receivers are live only
 * between those two calls. Context menu actions lead to sound setting, sharing, track info dialogs
 * and cache downloads, and pendingRequestCode and pendingTrackPosition carry a sound request
 * across permission screens.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the playback buttons and as the PlaylistAdapter's track click
 * and context menu listener. Row taps therefore come back as onTrackClick, and row menus are built
 * in onCreateTrackContextMenu using the row position.
 */
public class Radio164682 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean firstStart = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached, passing the "material" argument.
     */
    private static AndromoActivity.ThemeChecker sParentChecker = new AndromoActivity.ThemeChecker();

    /**
     * Set once in onCreate from R.id.recycler. Later code calls trackList.getAdapter() without a
     * null check, so the layout must contain that view.
     */
    @SuppressWarnings("WeakerAccess")
    protected RecyclerView trackList;
    @SuppressWarnings("WeakerAccess")
    protected LinearLayoutManager trackLayoutManager;

    /**
     * Looked up in onCreate and again lazily in updatePlayControls, so each one stays null if the
     * inflated controls lack that button. Play and pause swap visibility, while stop keeps its
     * layout visibility.
     */
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * onStop nulls this, and the Stopped broadcast looks it up again. Every other user skips it
     * while it is null, so progress then shows only as elapsed text.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private SeekBar progressBar;
    private TextView currentTimeView, trackTitleView;

    /**
     * Holds the last text passed to setTrackTitle, even when the title view is missing. This lets
     * the text survive in the bundle under "StatusText" and lets the receivers tell the no_track
     * placeholder apart from a real title.
     */
    private String statusText;

    /**
     * toolbarSwatchColor holds the last muted swatch color. primaryColor and secondaryColor keep
     * these initial values only until applyToolbarColors replaces them, which first happens in
     * onCreate.
     */
    private int toolbarSwatchColor;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on. No code in this class assigns them after initialization, so
     * the ringtone, notification and alarm entries stay hidden while share appears.
     */
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareAsAction = true;
    /**
     * True when the track resources need expansion by the playlist manager. It is set in onCreate
     * or restored from the bundle, and it decides whether onRestart reloads the playlist and
     * whether onStop saves it.
     */
    private boolean playlistExpandable;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playback broadcasts from the service. The early return means state from a different
     * playlist never touches these controls, so each case below can assume the service is playing
     * this playlist.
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
                intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the STATE extra is missing or names no PlaybackState
                // constant. The service therefore has to send a valid name with every
                // STATE_CHANGED broadcast.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the upcoming title and the pause button at once, before any
                    // audio plays, and resets progress and elapsed time to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if ((titleBlinkTask != null) && (currentTimeView != null)) {
                            titleBlinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                        break;

                    // The seek bar is looked up again here because onStop clears the field. After
                    // progress is reset, the title is blanked unless it already shows the no_track
                    // placeholder, which stays.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setElapsedTime("0:00");
                        updatePlayControls(false);
                        if ((titleBlinkTask != null) && (currentTimeView != null)) {
                            titleBlinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // syncPlaybackState restarts the once-a-second progressUpdater and refreshes
                    // the elapsed time. Blinking then stops and the time view is forced visible,
                    // since a paused blink may have left it hidden.
                    case Playing:
                        syncPlaybackState();
                        updatePlayControls(true);
                        if ((titleBlinkTask != null) && (currentTimeView != null)) {
                            titleBlinkTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While paused, the elapsed time blinks through titleBlinkTask. The view is
                    // made visible again when playback resumes, stops or prepares.
                    case Paused:
                        updatePlayControls(false);
                        if (titleBlinkTask != null) {
                            titleBlinkTask.start();
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row's indicator matches the
                // new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int pos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(pos);
                    setElapsedTime(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    setElapsedTime(TimeFormatter.format(pos));
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String announcerText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no_track string. A real text becomes
                // empty while the service is stopped and a non-placeholder status is already
                // showing, so after a stop new metadata clears the title instead of filling it.
                if ((announcerText == null) || (announcerText.length() == 0)) {
                    announcerText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        // Keep the status text already shown while stopped
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            announcerText = "";
                        }
                    }
                }
                setTrackTitle(announcerText);

            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions. Both branches take no
     * action, so results of setAsSound produce no on-screen feedback from here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to report
            } else if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to report
            }
        }
    }

    /**
     * Receives the results of the LOAD and EXPAND requests made by loadPlaylistFromCache and
     * expandPlaylist, reading the new list from the static
     * Radio164682_PlaylistManager.getCurrentPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.Radio164682.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because isSameAs must compare
                // the service's list with the old one. It is true when the service holds no
                // playlist or one matching the current list, and only then is the service switched
                // to the new list.
                boolean wasPlayingResources = ((audioService != null) && ((audioService.getPlaylist() == null) || ((audioService.getPlaylist() != null) && audioService.getPlaylist().isSameAs(playlist))));
                // Repeat and shuffle modes are taken from the old playlist and copied onto the
                // loaded one, so a reload keeps the user's choices. With no old playlist,
                // getRepeatMode and getPlaylistMode supply their fallbacks.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio164682_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Copies the service's current track index and playback state into the new
                    // list before the adapter is rebound, so the playing row stays marked.
                    syncResumePointFromPlayer(playlist);
                    refreshTrackList();
                    // A freshly loaded list is written back to Radio164682_playlist.json through
                    // the playlist manager's SAVE action.
                    savePlaylistToFile();
                    if (wasPlayingResources) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackState();
                    // A paused track survives the reload, so the blink restarts for it. This is
                    // reached only when the new list is the one the service plays.
                    if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinkTask != null) {
                            titleBlinkTask.start();
                        }
                    }
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio164682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the cached copy could not be loaded, the playlist is rebuilt from resources
                // by expansion, which also shows the refresh progress.
                expandPlaylist();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio164682.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED but without a save here, because expandPlaylist
                // already asks the manager to save after expanding.
                boolean wasPlayingResources = ((audioService != null) && ((audioService.getPlaylist() == null) || ((audioService.getPlaylist() != null) && audioService.getPlaylist().isSameAs(playlist))));
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio164682_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncResumePointFromPlayer(playlist);
                    refreshTrackList();
                    if (wasPlayingResources) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the refresh progress ends whenever
                // expansion reports back.
                hideRefreshAction();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio164682.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update
            } else if ("com.qualato.Heavy.Metal.Radio.Radio164682.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra uses the shorter PlaylistManager.extra prefix, unlike the
                // action names. valueOf throws on a name that is not a PlaylistStatus constant,
                // and only ERROR_EXPANDING ends the refresh progress.
                String errorCode = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (errorCode != null) {
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(errorCode);
                    switch (statusCode) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * audioService is set when the connection reports in and cleared in onDestroy.
     * serviceBindRequested covers the gap between bindService and onServiceConnected, so onStart
     * does not bind twice while serviceBound is still false.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder serviceBinder) {
            // The binder carries a reference to the service itself, so the activity calls it
            // directly instead of through intents. The cast requires the service to return a
            // ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            syncPlaybackState();
            if ((audioService != null) && (isPlayingCurrentPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (titleBlinkTask != null) {
                    titleBlinkTask.start();
                }
            }
            // An empty or absent service playlist is replaced by this one without starting
            // playback. If the service already plays an equal list, its instance is adopted so the
            // adapter shows the live index and state. A different non-empty list is left playing.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A pending track index from the launch intent takes precedence over
                // autoPlayOnLoad. Both are cleared, so auto-play runs once whether this path or
                // refreshTrackList gets there first.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnLoad = false;
                } else if (autoPlayOnLoad) {
                    playTrackAt(0);
                    autoPlayOnLoad = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            // Only the bound flag changes here. audioService keeps its last value until onDestroy,
            // and serviceBindRequested stays set, so onStart does not bind again after this call.
            serviceBound = false;
        }
    };

    /**
     * audioCacheService is filled only when cacheServiceConnection connects. While it is null,
     * context menu actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound = false;
    private CacheTask cacheClient;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder serviceBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;
            // On each connection the service is first switched to "audio_cache.dat" and then asked
            // to load this activity's own "Radio164682_cache.dat", in that order.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio164682_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(final ComponentName className) {
            cacheServiceBound = false;
            // Clears cacheClient together with the bound flag when the connection is lost.
            cacheClient = null;
        }
    };

    // The elapsed time view may be missing from the layout, so the timer checks for it.
    private BlinkTimer titleBlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Toggle the elapsed time between visible and invisible
                if (titleBlinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkState = !titleBlinkState;
            }
        }
    });
    /**
     * Starts false, so the first tick of a blink hides the elapsed time, the next shows it, and so
     * on. The state is never reset when blinking stops, so a later blink may begin on either
     * phase.
     */
    private boolean titleBlinkState = false;
    /**
     * Created on the thread that constructs the activity, the main thread. Runnables posted from
     * task callbacks therefore run where dialogs can be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Re-posts itself every 1000 ms only while the service reports isPlaying, so pausing or
     * stopping ends the loop without a cancel. A position of -1 means the service has none, and
     * 0:00 is shown.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setElapsedTime(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setElapsedTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setElapsedTime(TimeFormatter.format(pos));
                    } else {
                        setElapsedTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Track info dialog
    int trackInfoScrollY;
    /**
     * Fields shown by track info dialog 2. They are saved in onSaveInstanceState and read back in
     * onCreate, so the dialog can be rebuilt with the same text after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    View trackInfoView;
    /**
     * True from the moment dialog 2 is requested until its OK button or cancel. onPrepareDialog
     * fills the fields only while it is set, and onCreate uses it to choose a maxAge of 0 for the
     * cached playlist.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched behind progress dialog 3. It is saved as a Parcelable,
     * and onPrepareDialog for dialog 3 starts a fetch whenever it is set.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task. It is cancelled when progress dialog 3 is cancelled or the activity
     * is destroyed, and the result callbacks clear it.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's uri in isNewBadHtml; when they match, the status request is
     * skipped and the dialog opens with empty stream info. It is saved and restored under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    // Track currently selected for a menu operation
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode holds the sound request (1 ringtone, 2 notification, 3 alarm, matching
     * the context menu groups) and pendingTrackPosition holds the row. Both carry the request
     * across the settings screen and the permission prompt, and each completion or cancel path
     * resets them to -1.
     */
    private int pendingTrackPosition = -1;

    /**
     * Index into StationNames, used for the share text fallback. It is -1 until onCreate fills in
     * the default index.
     */
    int listStyle = -1;

    /**
     * The list shown by the adapter and handed to the service. It stays null until onCreate builds
     * it or a PlaylistManagerReceiver broadcast delivers it, so most users check it for null.
     */
    private Playlist playlist;

    /**
     * Refreshed from PodcastPreferences in each onStart. The service itself is told player type 3
     * through its field and intent extras.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast is reused, so quick shuffle or repeat taps replace the message on screen
     * instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * needsRefreshAction keeps the refresh item in the options menu. refreshInProgress records
     * that progress was requested before the menu item existed, and onCreateOptionsMenu applies it
     * then. Both are saved in the bundle.
     */
    private boolean needsRefreshAction;
    private boolean refreshInProgress;
    /**
     * Null until a menu is created with a refresh item, and null again when the menu drops it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it, and onStop unregisters and clears it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The display rotation is read in onCreate. retainingConfig is set when a non-configuration
     * instance is retained and cleared in onPause.
     */
    private int displayRotation = -1;
    private boolean retainingConfig;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Reconciles cache records with the playlist and the player off the main thread, and returns
     * whether any record changed; onPostExecute then redraws the list. There is no constructor, so
     * activity must be assigned before execute, because doInBackground reads everything through
     * it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio164682 activity;
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean updateRequired = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Network permissions are read once per run. wifiAllowed decides whether a
                // downloaded file may stay pinned, and mobileAllowed decides whether queued
                // downloads restart.
                boolean wifiAllowed = NetworkState.isWifi();
                boolean mobileAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Set current item if user is on same playlist
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked for each item, so the cancel(true) in onStop ends the
                    // loop at the next track.
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrentPlayingItem = AudioItem.areSame(item, currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A pinned record stays pinned only on Wi-Fi with a non-empty file
                            // name whose file exists. For example, a pinned track whose file was
                            // deleted is unpinned and marks the run as changed.
                            if (cacheItem.pinned) {
                                boolean requiresRemove = !(wifiAllowed &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists());
                                if (requiresRemove) {
                                    activity.audioCacheService.setItemPinned(uri, false);
                                    updateRequired = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifiAllowed &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.fileName != null) &&
                                        (cacheItem.fileName.length() > 0) &&
                                        (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists()) {
                                    activity.audioCacheService.setItemPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                updateRequired = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued download restarts only when mobile downloads are allowed
                            // and the track is downloadable and not a live stream.
                            if (mobileAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                // Restart a queued download
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING) ||
                                    (state == CacheItem.CacheState.STREAMING)) {
                                // A PLAYING or STREAMING mark left on any track other than the one
                                // the service plays from this list becomes STOPPED.
                                if (!sameList || !isCurrentPlayingItem) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    updateRequired = true;
                                }
                            }
                        }

                        // Fix playing/paused state of the current item
                        if (sameList && isCurrentPlayingItem) {
                            // The current track's record takes its state from the service:
                            // STREAMING or PLAYING while playing, depending on isStreaming, and
                            // PAUSED while paused. In any other state the continue leaves it
                            // unchanged.
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                state = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING :
                                        CacheItem.CacheState.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                // transient state
                                continue;
                            }
                            activity.audioCacheService.setItemState(uri, state);
                            updateRequired = true;
                        }

                    }
                } else {
                    // Without a bound service only the pin checks run, since no item can be known
                    // as playing.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (!activity.audioCacheService.hasItem(uri)) {
                            continue;
                        }
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if (cacheItem.pinned) {
                            boolean requiresRemove = !(wifiAllowed &&
                                    (activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists());
                            if (requiresRemove) {
                                activity.audioCacheService.setItemPinned(uri, false);
                                updateRequired = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (wifiAllowed &&
                                    (activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null) &&
                                    (cacheItem.fileName.length() > 0) &&
                                    (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists()) {
                                activity.audioCacheService.setItemPinned(uri, true);
                            } else {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                            }
                            updateRequired = true;
                        }
                    }
                }
            }
            // Boxed into a Boolean, which onPostExecute casts back.
            return updateRequired;
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object object) {
            Boolean updateRequired = (Boolean) object;
            // A cancelled run never redraws, and a run without changes leaves the list alone.
            if (!isCancelled() && updateRequired) {
                if (activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write settings screen opened in
        // requestWriteSettingsPermission. A granted setting retries the saved sound request, and a
        // refused one drops it.
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                // Retry operation
                if ((pendingRequestCode != -1) && (pendingTrackPosition != -1)) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as a phone. Otherwise only PHONE_TYPE_NONE, as on a
     * Wi-Fi-only device, reports no phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts. Any other type throws
     * IllegalArgumentException, so callers may pass only the three types.
     */
    private String soundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid index, not a live
     * stream, and a phone for ringtones. Only then is SetRingtoneService started with the item,
     * the playlist folder and the type, and its result comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            // An out-of-range index yields null and the could-not-get-item toast instead of an
            // exception.
            AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            soundTypeName(type)), Toast.LENGTH_LONG).show();
                } else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    // Only allow ringtones on phones
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text from the item's tags: the title, then album, artist and year in
     * parentheses joined by commas, then the uri for remote items. For title "Song", no album,
     * artist "Band" and year "1999", the inner text is "Song (Band, 1999)". Without a title only
     * the uri is used, and the result is always wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = title + " (";
                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = title;
                }
                // Remote items append their uri after a space, so the shared text carries the
                // stream or file link.
                if (item.isRemote()) {
                    // Append URL to text
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
            } else {
                // No title
                String url = item.uri;
                // With neither title nor uri, the inner text stays empty.
                if ((url != null) && (url.length() > 0)) {
                    trackInfo = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackInfo);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the pendingRequestCode values that setSoundWithPermission
        // passes to requestPermissions, and each maps to its RingtoneManager type; other codes go
        // to super. The pending values are cleared after every result.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches by view id, covering play, pause and stop as well as prev, next, shuffle and
     * repeat.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service before sending the play intent. The
                // service then starts at the playlist's current index, or 0 without a playlist,
                // even if it was playing another list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // While the service plays this list, previous is sent to the service. Otherwise only
            // the local index moves and the rows redraw, without starting playback; next works the
            // same way with a MANUAL advance.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, and the toast names the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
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

    /**
     * The group id chooses the action and the item id is the track position, as set by
     * onCreateTrackContextMenu. An item id of -1 carries no position and goes straight to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId == -1) {
            return super.onContextItemSelected(item);
        }
        boolean processed = true;
        switch (item.getGroupId()) {
            case 1: {
                // Groups 1 to 3 first need permission to write system settings. With it the
                // storage permission flow runs; without it the user is asked to open the settings
                // screen. The group number travels on as the request code.
                if (showRingtoneOption) {
                    if (canWriteSystemSettings()) {
                        setSoundWithPermission(1, menuId);
                    } else {
                        requestWriteSettingsPermission(1, menuId);
                    }
                }
                break;
            }
            case 2: {
                if (showNotificationOption) {
                    if (canWriteSystemSettings()) {
                        setSoundWithPermission(2, menuId);
                    } else {
                        requestWriteSettingsPermission(2, menuId);
                    }
                }
                break;
            }
            case 3: {
                if (showAlarmOption) {
                    if (canWriteSystemSettings()) {
                        setSoundWithPermission(3, menuId);
                    } else {
                        requestWriteSettingsPermission(3, menuId);
                    }
                }
                break;
            }
            // Share sends plain text through ACTION_SEND. If describeTrack gives an empty string,
            // the station name from StationNames is shared instead.
            case 4: {
                if (showShareOption) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem target = playlist.getItem(menuId);
                        if (target != null) {
                            String trackInfo = describeTrack(target);
                            if (trackInfo.length() == 0) {
                                trackInfo = getString(R.string.listening_to, StationNames.getName(this, listStyle));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem target = playlist.getItem(menuId);
                    if (target != null) {
                        // Load the track info behind a progress dialog
                        pendingTrackItem = target;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download, then play: a PLAY intent for AudioService carrying the track index,
            // playlist id, manager prefix and title is wrapped in a PendingIntent and passed to
            // the cache service as its autoplay intent. A second PendingIntent carries a LOAD
            // request for the playlist file, and each PendingIntent takes its own code from
            // RequestCodes.next().
            case 11: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(menuId);
                    if ((track != null) && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        // Download, save, play
                        Playlist intentPlaylist = playlist;
                        String trackTitle = track.title;
                        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", menuId);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                        if (intentPlaylist != null) {
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", intentPlaylist.id);
                        }
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio164682_PlaylistManager.getActionPrefix());
                        if ((trackTitle != null) && !trackTitle.isEmpty()) {
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio164682_PlaylistManager.createLoadIntent(this, "Radio164682_playlist.json");
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                        loadIntent, 0));
                        PendingIntent resultIntent =
                                PendingIntent.getService(this, requestCode, intent, 0);
                        if (resultIntent != null) {
                            // With the cache service bound, the download goes through it directly.
                            // Otherwise the same request is sent as a DOWNLOAD intent with
                            // AUTOPLAY set and the PendingIntent attached.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, resultIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", resultIntent);
                                startService(cacheIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only: the same two routes as above but with AUTOPLAY false. Live streams
            // and non-downloadable tracks are ignored.
            case 12: {
                if (playlist != null) {
                    AudioItem target = playlist.getItem(menuId);
                    if ((target != null) && target.isDownloadable() && !target.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(target.uri);
                        } else {
                            Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", target.uri);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs the bound cache service; there is no intent fallback.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem target = playlist.getItem(menuId);
                    if (target != null) {
                        audioCacheService.cancelDownload(target.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                playTrackAt(menuId);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the chosen row is the service's current track on this
            // same list; otherwise the menu item does nothing.
            case 16: {
                boolean sameList = ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)));
                if (sameList) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                boolean sameList = ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId)));
                if (sameList) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                boolean itemRemoved = false;
                if ((audioService != null) && (playlist != null)) {
                    // If the row is the playing track, playback stops before its cache size is set
                    // to 0. Any other row has its cache size set to 0 only when the cache service
                    // is bound, and the list redraws only when something changed.
                    boolean needsStop = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuId));
                    if (needsStop) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        // Stop and remove from cache
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(menuId), 0);
                        }
                        itemRemoved = true;
                    } else {
                        if (audioCacheService != null) {
                            // Remove from cache
                            audioCacheService.setItemSize(playlist.getUri(menuId), 0);
                            itemRemoved = true;
                        }
                    }
                    if (itemRemoved) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem target = playlist.getItem(menuId);
                    if (target != null) {
                        // Remove downloaded item
                        if (audioCacheService != null) {
                            // Deletes the downloaded file through the bound cache service, or with
                            // a DELETE intent carrying the uri when the service is not bound.
                            audioCacheService.deleteItem(target.uri);
                        } else {
                            Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", target.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                processed = false;
                break;
        }
        // Only groups this switch knows are consumed; others go to super.
        if (processed) {
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the screen in this order: controls, list, saved state, then playlist, because the
     * playlist step reads flags restored from the bundle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio164682_activity_title);

        // The radio controls are inflated into the music_controls stub. setInflatedId(-1) lets the
        // inflated root keep its own id, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size. The
        // position saved by saveListPosition is restored once a playlist arrives.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);

        if (listStyle == -1) {
            listStyle = StationNames.getDefaultIndex(this);
        }

        boolean restoringTrackInfo;

        // Restores dialog and status state. A saved pendingTrackItem also counts as restoring
        // track info, which changes the age limit used below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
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

            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // The auto-play index is read only on a fresh start, so a rotation does not play the track
        // again; -1 means none.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnLoad = false;

        // needsLoad is false while the manager is already loading; in that case the pending
        // broadcast delivers the playlist.
        boolean needsLoad = !Radio164682_PlaylistManager.isLoading(this);
        if (needsLoad) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio164682_track_types, R.array.Radio164682_track_files);
            if (playlistExpandable) {
                needsRefreshAction = true;
                // Reload without an age limit while track info is shown
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMillis = 0L;
                }
                loadPlaylistFromCache(maxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with the class name as its id, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio164682/radio_playlist_61";
                builder = builder.fromResources(this, R.array.Radio164682_track_files,
                        R.array.Radio164682_track_titles,
                        R.array.Radio164682_track_descriptions,
                        R.array.Radio164682_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();

                refreshTrackList();
            }
        } else {
            // When a load is already in flight, the expandable flags are restored only on a fresh
            // start, and progress is shown if the manager is expanding. The receiver installs the
            // list when it arrives.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio164682_track_types, R.array.Radio164682_track_files);
                needsRefreshAction = playlistExpandable;
            }
            if (Radio164682_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume buttons control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors use the toolbar theme's colors until onToolbarSwatchReady
        // supplies a vibrant one.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 3 is the progress dialog shown while track info loads, and dialog 2 is the info
     * itself; onPrepareDialog fills or starts each one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id)
        {
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one and onPrepareDialog runs again. With no
                        // task running, the dialog simply closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2:
            {
                // The inflated view is kept so onPrepareDialog can fill its rows and
                // onSaveInstanceState can read the scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder adBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = adBuilder.create();
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share menu can be moved to action area
        if (showShareAsAction) {
            // The share item becomes a toolbar action with its icon when showShareAsAction is set,
            // and is removed otherwise. The refresh item stays only while needsRefreshAction is
            // true.
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress requested before the menu existed is applied now that refreshMenuItem is
            // known.
            if (refreshInProgress) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info fetch so its callback does not show a dialog on a finished activity. The
     * service was already unbound in onStop; here only the reference is dropped.
     */
    @Override
    public void onDestroy() {
        // Stop background tasks
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId())
        {
            // The position saved here is what restoreListPosition scrolls to when refreshTrackList
            // installs the expanded list.
            case R.id.refresh: {
                // Save bookmark
                saveListPosition();
                // Update playlist
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // This screen reports that there is no current track each time.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String trackInfo = "";
                // Share prefers the service's now-playing text, skipping the no_track placeholder,
                // and appends the uri of a remote current item. Without a track it describes the
                // playlist's current item, and as a last resort it uses the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentTrack = playlist.getCurrentItem();
                    trackInfo = describeTrack(currentTrack);
                }
                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, StationNames.getName(this, listStyle));
                }
                // create intent to share
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle and repeat options apply without a toast, since the message argument is
            // null.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * autoPlayTrackIndex holds the track requested by the launch intent until refreshTrackList or
     * onServiceConnected plays it. autoPlayOnLoad asks for the first track instead, and onCreate
     * resets it to false.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayOnLoad;

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is stored on every pause so refreshTrackList can restore it later.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fill in text fields and hide rows without data
                if (showingTrackInfo) {
                    // Each optional row (artist, album, year, stream metadata and description)
                    // shows its heading, divider and text only when the value is non-empty, and
                    // hides all three otherwise. The title row always shows, using
                    // track_has_no_title when the title is empty.
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            String text = (trackInfoTitle != null) &&
                                    (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                            textView.setText(text);
                        }

                        // Artist
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // Album
                        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                        // Year
                        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Shoutcast metadata
                        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Description
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Restore the saved scroll position once laid out
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: {
                // Live streams ask for stream status unless their uri equals lastBadHtml, and the
                // result goes to showTrackInfo. Assets are read through a file descriptor, and other
                // tracks by url; their tags fill the track info fields directly.
                final AudioItem item = pendingTrackItem;
                // The item is copied into a final local because the callbacks below run later,
                // after the field may have been cleared.
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String trackUri = item.uri;
                        // isNewBadHtml is false for a null uri and for the uri held in
                        // lastBadHtml; the dialog then opens at once with empty stream info.
                        if (isNewBadHtml(trackUri)) {
                            // Request the stream status
                            pendingTrackItem = item;
                            StreamInfoTask.Listener trackResultListener = new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask requestTrackInfo = new StreamInfoTask(trackResultListener);
                            pendingTask = requestTrackInfo;
                            requestTrackInfo.execute(new String[] {
                                item.uri
                            });
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback trackResultListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                pendingTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (item.isAsset()) {
                            // File is from an asset
                            AssetInfoTask requestTrackInfo = new AssetInfoTask(trackResultListener);
                            pendingTask = requestTrackInfo;
                            try {
                                // Asset paths are relative to the playlist folder, if any
                                String trackFile = item.uri;
                                // For example, with the default folder
                                // "Radio164682/radio_playlist_61" and uri "song.mp3", the asset
                                // path is "Radio164682/radio_playlist_61/song.mp3"; an empty
                                // folder uses the uri alone.
                                String playlistFolder = (playlist != null) ? playlist.folder : "Radio164682/radio_playlist_61";
                                String assetPath;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    assetPath = playlistFolder + "/" + trackFile;
                                } else {
                                    assetPath = trackFile;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                requestTrackInfo.execute(new AssetFileDescriptor[] {
                                    afd
                                });
                            } catch (IOException e) {
                                // A missing asset still opens the info dialog, posted to the
                                // handler, showing only the item's own title and description.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask requestTrackInfo = new UrlInfoTask(trackResultListener);
                            pendingTask = requestTrackInfo;
                            requestTrackInfo.execute(new String[] {
                                item.uri
                            });
                        }
                    }
                } else {
                    // With nothing to fetch, removal of the progress dialog is posted, so it
                    // happens after onPrepareDialog returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * True only for a non-null path that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String path) {
        return (path != null) && !path.equals(lastBadHtml);
    }

    /**
     * May be called from a task callback, so the dialog work is posted to the main-thread handler.
     * The pending fields are cleared first, so a state save before the post runs does not restart
     * the fetch.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stream info, the title becomes the item title, two line separators, then the song
     * title; for example "Station" and "Song" give Station, a blank line, then Song. The metadata
     * block lists online or offline status by info.status, then listeners, peak, maximum and
     * bitrate, one per row. Without info, or with the StreamInfo.empty() instance, only the title
     * and description are filled.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastText;
        if ((info != null) && (info != StreamInfo.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system screen for writing
     * settings for this package with request code 50, handled in onActivityResult; cancel or the
     * negative button drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // System settings are changed in the Settings app
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Below API 23 there is no runtime check, so writing is treated as allowed.
     */
    private boolean canWriteSystemSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Writing the sound needs external storage permission. Without it, the system prompt is
     * requested with the sound request code, after a rationale dialog if the system says one
     * should be shown, and onRequestPermissionsResult finishes the job. With it, the code maps to
     * a RingtoneManager type and setAsSound runs at once.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio164682.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        } else {
            int soundType;
            switch (requestCode) {
                case 1:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    break;
                case 2:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case 3:
                    soundType = RingtoneManager.TYPE_ALARM;
                    break;
                default:
                    // Don't set anything
                    soundType = 0;
            }

            // A code outside 1 to 3 maps to 0 and sets nothing, but the pending values are still
            // cleared.
            if (soundType != 0) {
                setAsSound(pendingTrackPosition, soundType);
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument, BUTTON_POSITIVE
     * or BUTTON_NEGATIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Acts only for expandable playlists. After the manager recorded EXPANDED, the playlist is
        // expanded again; after SAVED, it is reloaded from the cache file with the 24-hour limit;
        // any other status leaves it alone.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio164682_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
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
        // Marks that a non-configuration instance is being retained; onPause clears the flag
        // again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys here match those read in onCreate. The dialog scroll offset is taken from the live
        // view and written only while track info is showing.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds the service at most once per start, registers the three receivers unless already
        // registered, and syncs the controls with whatever the service is doing.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            // Keep service bound while activity is active
            serviceBindRequested = true;
            // The bind intent carries the START action and player type 3, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent serviceIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // LocalBroadcastManager delivers only within this app's process, and each filter lists
        // exactly the actions its receiver's onReceive checks.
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio164682.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio164682.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio164682.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio164682.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio164682.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        syncPlaybackState();
    }


    /**
     * Acts only while the service plays this playlist. The title is refreshed only when
     * trackTitleView is null, which happens after onStop or playTrackAt has cleared it. A pending
     * progress update is removed from the time view before a new one is posted.
     */
    private void syncPlaybackState() {
        if ((audioService != null) && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setElapsedTime(TimeFormatter.format(pos));
                } else {
                    setElapsedTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setElapsedTime("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving it, then stops
        // background work, unbinds, unregisters and clears view references.
        if (playlistExpandable && !Radio164682_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        // Stop background tasks
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Removed from both views because progressUpdater may have been posted on either one.
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if (progressBar != null) progressBar.removeCallbacks(progressUpdater);

        // Clear references
        trackTitleView = null;
        // Cleared so they are looked up again after a restart; setTrackTitle and the Stopped case
        // refill them.
        progressBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int mutedColor, int vibrantColor) {

        // -1 means there is no muted swatch color, and the controls background then keeps its
        // current color.
        if (mutedColor != -1) {
            toolbarSwatchColor = mutedColor;
            LinearLayout controlsLinearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLinearLayout != null)
            {
                controlsLinearLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColors(vibrantColor);
    }

    private void applyToolbarColors(int vibrantColor)
    {
        // -1 selects the primary color of the theme named by the toolbar_theme attribute; any
        // other value is used as is. secondaryColor starts equal to primaryColor and is replaced
        // by the theme's secondary color when that theme exists. The primary color tints play,
        // pause and stop and colors the title and elapsed time.
        if (vibrantColor == -1) {
            // Use the toolbar theme's color
            int i18nSwatchColorResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (i18nSwatchColorResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, i18nSwatchColorResId));
            }
        } else {
            primaryColor = vibrantColor;
        }

        secondaryColor = primaryColor;
        int i18nSwatchColorResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (i18nSwatchColorResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, i18nSwatchColorResId), primaryColor);
        }
        // Apply colored audio controls
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that onCreate searches for the list, the controls stub and the ad
        // area.
        setContentView(R.layout.audio_main);
    }

    /**
     * True only when both exist and the service's playlist matches this one under isSameAs; most
     * control updates are gated by this check.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null)
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Compares with the "mounted" state string that Environment reports for usable external
     * storage.
     */
    static private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio164682_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String analyticsEventName() {
        // Builds "radio_event" from the activity type string.
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private void updatePlayControls(boolean playing) {
        // The pause button shows only while this playlist is playing; in every other case the play
        // button shows, so once both are found they are never visible together.
        boolean playMode = false;
        if (playing && isPlayingCurrentPlaylist()) {
            playMode = true;
        }

        // Manage play and pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playMode) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playMode) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void showToastMessage(String message) {
        // Null or empty messages are ignored. The toast is created once with empty text and
        // updated for each message.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Applies the mode to the service, the local playlist and the preferences file, in that
        // order. commit writes synchronously, so the value is stored before the method returns.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToastMessage(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // Sets the mode on the local playlist and, separately, on the service's playlist, which
        // may be a different object, then stores it under PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToastMessage(toastMessage);
        }
    }

    private void setTrackTitle(String text) {
        // Stash the most recent text set
        statusText = text;

        // The title view is looked up lazily, so text set while it is missing is kept in
        // statusText only.
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setElapsedTime(String s) {
        // The time view is looked up lazily, and nothing is shown while the layout lacks it.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void playTrackAt(int index) {
        // Moves the local index first, then asks the adapter for the row's item. With an item and
        // a service, the playlist is handed over and a play intent is started. If the service is
        // not bound yet, the same intent is used to bind and onServiceConnected syncs the
        // controls; otherwise they sync now.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem target = null;
        if (adapter != null) {
            target = adapter.getItem(index);
        }

        if ((target != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulled so syncPlaybackState sets the new title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackState();
        }
    }

    private void refreshTrackList() {
        // Creates the adapter on first use, with this activity as both track listeners, or swaps
        // the playlist into the existing adapter, and then restores the scroll position.
        RecyclerView recyclerView = trackList;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio164682));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Auto-play starts only when the service is stopped, or paused on another playlist, so a
        // track already playing is not interrupted. For example, when paused on this same list,
        // playback stays paused but the request is still cleared.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                boolean samePlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlayingPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayOnLoad = false;
            } else if (autoPlayOnLoad) {
                boolean samePlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlayingPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayOnLoad = false;
            }
        }
    }

    private void loadPlaylistFromCache(long maxAge) {
        // Sends a LOAD request for Radio164682_playlist.json with maxAge as MAX_AGE_MILLISECS; the
        // outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent serviceIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio164682.PlaylistManager.action.LOAD", null, this, Radio164682_PlaylistManager.class);
        serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio164682_playlist.json");
        serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(serviceIntent);
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view.
     */
    private void showRefreshAction() {
        // Without a menu item yet, show the progress once the menu is created
        refreshInProgress = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void hideRefreshAction() {
        // Collapses the action view if the item exists, and always clears the deferred progress
        // flag.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    private void savePlaylistToFile() {
        // The playlist is handed to the manager through setCurrentPlaylist before the SAVE request
        // starts.
        Intent serviceIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio164682.PlaylistManager.action.SAVE", null, this, Radio164682_PlaylistManager.class);
        serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio164682_playlist.json");
        Radio164682_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    private void expandPlaylist() {
        // Run the playlist service in the application context
        Intent serviceIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio164682.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio164682_PlaylistManager.class);
        // The manager is seeded with a playlist built without the resource arrays, but with the
        // same folder, modes and id that onCreate uses, and it receives the array ids to fill it.
        // With SAVE_AFTER_EXPANDING set, the result arrives as PLAYLIST_EXPANDED.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio164682/radio_playlist_61";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio164682_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio164682_track_files);
        serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio164682_track_titles);
        serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio164682_track_descriptions);
        serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio164682_track_types);
        serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio164682_playlist.json");
        serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        showRefreshAction();
    }

    /**
     * Takes the local playlist's mode first, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // OFF when there is no playlist or the playlist has no repeat mode.
        return ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    private void restoreListPosition() {
        // Scrolls to the row index saved under listIndex in this activity's preferences, or 0 when
        // none is saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int scrollY = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(scrollY);
            }
        }
    }

    private void saveListPosition() {
        // Stores the first completely visible row, or 0 when no row is completely visible, plus
        // the playlist's playback state and current index.
        if (trackLayoutManager != null) {
            int firstVisiblePosition = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private void syncResumePointFromPlayer(Playlist newPlaylist) {
        // Sync the position and state of the service playlist into the new playlist
        if ((audioService != null) && (newPlaylist != null)) {
            // A service playlist that equals the current field only passes its playback state
            // across. One that isSameAs the new list passes its index and state. One matching
            // neither ends the method with the service untouched; in every other case the service
            // is then given the new playlist.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item matches the service's current
                    // item. Otherwise the current item is looked up in the new list, first as an
                    // item and then by uri, and -1 leaves the index unchanged.
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if ((servicePlaylistIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        // Look up the playing item in the new playlist
                        AudioItem target = audioService.getCurrentItem();
                        if (target != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(target);
                            if (servicePlaylistIndex == -1) {
                                // Fall back on URL
                                servicePlaylistIndex = newPlaylist.indexOfUri(target.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onTrackClick(int requestCode) {
        // Negative row positions are ignored; any other tap plays that row.
        if (requestCode < 0) {
            return;
        }
        playTrackAt(requestCode);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Item ids carry the row position and group ids the action, which onContextItemSelected
        // reads back. The track info entry needs an item, while the sound and share entries depend
        // on the show flags.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Only offer ringtones if the device is a phone
            if (showRingtoneOption && hasPhoneService()) {
                // Ringtones need both the flag and phone service.
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

}
