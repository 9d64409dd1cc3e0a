/*
 * Runs a radio playlist screen: it shows a list of tracks, drives a bound AudioService through
 * start-service intents for play, pause, stop, previous and next, and mirrors the service's state
 * on play/pause buttons, a time label and an optional seek bar. Service state reaches the screen
 * as local broadcasts handled by inner receivers. The playlist itself is loaded, expanded and
 * saved by Radio76317_PlaylistManager, whose broadcasts swap in a new Playlist and push it to the
 * service. The playlist field is the shared state that most paths read, and audioService is bound
 * in onStart and unbound in onStop; the receivers are registered and unregistered in the same pair
 * of callbacks. A context menu on each track leads to a track-info dialog filled by background
 * tasks, to share intents, to cache actions, and to setting a track as a ringtone, notification or
 * alarm sound once the needed permissions are granted.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Activity for one radio playlist. It handles its own control clicks and also row clicks and
 * context menus from PlaylistAdapter. Most actions need audioService to be non-null, so each path
 * checks it first and otherwise moves the local playlist cursor or shows a toast.
 */
public class Radio76317 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean firstRun = true;
    /**
     * Last text shown as the track title. Other branches compare it with the no_track string, and
     * it is saved in the instance bundle so it survives recreation.
     */
    private String statusText;

    /**
     * Applies the audio service's local broadcasts to the controls. It is registered in onStart
     * and unregistered in onStop, so it only acts while the screen is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the bound service is playing the list this screen
            // shows, so the screen only reflects playback of its own playlist.
            if (!Radio76317.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must hold the name of a PlaybackState constant, because valueOf throws
                // for any other string, null included.
                String state = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // A new track is starting: show its title from the service, show the pause
                    // button, stop any blinking and reset the progress to zero.
                    case Preparing:
                        if (Radio76317.this.audioService != null) {
                            Radio76317.this.setTrackTitle(Radio76317.this.audioService.getNowPlayingText());
                        }
                        Radio76317.this.updatePlayButtons(true);
                        // Stopping the blink alone could leave the label in its hidden phase, so
                        // it is also made visible again.
                        if (Radio76317.this.blinkController != null && Radio76317.this.currentTimeView != null) {
                            Radio76317.this.blinkController.stop();
                            Radio76317.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio76317.this.seekBar != null) {
                            Radio76317.this.seekBar.setProgress(0);
                        }
                        Radio76317.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar is looked up lazily and set to null in onStop, so it may
                        // have to be found again here before it is reset.
                        if (Radio76317.this.seekBar == null) {
                            Radio76317.this.seekBar = (SeekBar) Radio76317.this.findViewById(R.id.seekbar);
                        }
                        if (Radio76317.this.seekBar != null) {
                            Radio76317.this.seekBar.setProgress(0);
                        }
                        Radio76317.this.setCurrentTimeText("0:00");
                        Radio76317.this.updatePlayButtons(false);
                        if (Radio76317.this.blinkController != null && Radio76317.this.currentTimeView != null) {
                            Radio76317.this.blinkController.stop();
                            Radio76317.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // After a stop the title is cleared, unless it already reads the no_track
                        // string, which is kept.
                        if (Radio76317.this.statusText != null && !Radio76317.this.statusText.equals(Radio76317.this.getString(R.string.no_track))) {
                            Radio76317.this.setTrackTitle("");
                        }
                        break;
                    // updatePlayerUi refreshes the time text and schedules progressUpdater, which
                    // then ticks once a second while the service plays.
                    case Playing:
                        Radio76317.this.updatePlayerUi();
                        Radio76317.this.updatePlayButtons(true);
                        if (Radio76317.this.blinkController != null && Radio76317.this.currentTimeView != null) {
                            Radio76317.this.blinkController.stop();
                            Radio76317.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // While paused, the time label blinks: blinkController toggles its visibility
                    // until a Preparing, Stopped or Playing broadcast stops it.
                    case Paused:
                        Radio76317.this.updatePlayButtons(false);
                        if (Radio76317.this.blinkController != null) {
                            Radio76317.this.blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, since a row's look can depend on which item
                // is current and in what state.
                RecyclerView.Adapter adapter = Radio76317.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the seek bar when one exists, and always rewrite the time text
            // through TimeFormatter.
            if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio76317.this.seekBar != null) {
                    int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    Radio76317.this.seekBar.setProgress(position);
                    Radio76317.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                Radio76317.this.setCurrentTimeText(TimeFormatter.format(position));
                return;
            }
            // Missing or empty text shows the no_track string. Non-empty text is blanked while the
            // service is stopped, unless the title already shows no_track, which matches the
            // Stopped handling above.
            if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (Radio76317.this.audioService != null && Radio76317.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio76317.this.statusText != null
                            && !Radio76317.this.statusText.equals(Radio76317.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = Radio76317.this.getString(R.string.no_track);
                }
                Radio76317.this.setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action) && "com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the track title; an error broadcast
                // without a message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio76317.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that brings the cache service's record for each item of the shown playlist
     * in line with the files on disk and with what the audio service is doing. It returns true
     * when any record changed, so that onPostExecute can redraw the list. It reads the activity's
     * fields directly from the worker thread, and checks isCancelled between items so that cancel
     * in onStop stops the loop early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Activity whose playlist, services and recycler view the task reads; it has to be set
         * before execute, since doInBackground dereferences it first thing.
         */
        Radio76317 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Pinned or downloaded files count as usable only when this flag, taken from
                // NetworkState.isWifi, is true and the file exists.
                boolean storageAvailable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // With an audio service bound, playing, streaming and paused states are also
                // written for the current item. Without one, only the pinned/downloaded
                // bookkeeping in the else branch runs.
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays a different list, an empty item is used, so no entry
                    // of this list matches as current.
                    AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = AudioItem.areSame(audioItem, currentItem);
                            // Only items the cache service already has records for are corrected;
                            // unknown uris are skipped apart from the current-item step below.
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // A pinned record is unpinned when the flag is false or its file
                                // is gone. An unpinned DOWNLOADED record is pinned when its file
                                // exists and reset to NONE otherwise. Example: a DOWNLOADED item
                                // whose file was deleted becomes NONE and marks the pass as
                                // changed.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // cacheState comes from the cacheItem fetched before the updates
                                // above, so it is the state the record had when this item's pass
                                // began.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        this.activity.cacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service's live state. In any other state, a stopped service for
                            // example, the record is left alone and the loop continues without
                            // marking a change.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the pinned and downloaded records are
                    // checked, by the same rules as the branch above.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // Pinned with an existing file: nothing to do. Pinned otherwise:
                                // unpin. Unpinned and not DOWNLOADED: skip. DOWNLOADED: pin it if
                                // the file exists, else reset it to NONE. Only the two updating
                                // paths reach changed = true.
                                if (cacheItem.pinned) {
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemPinned(uri, true);
                                    } else {
                                        this.activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            // Stays false when there is no playlist or no cache service, so onPostExecute then
            // leaves the list alone.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task never touches the UI; otherwise the list is redrawn only when at
            // least one record changed.
            if (!isCancelled() && ((Boolean) result).booleanValue()) {
                RecyclerView.Adapter adapter = this.activity.recyclerView != null ? this.activity.recyclerView.getAdapter() : null;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded playlist replaces the shown
     * one, a failed load starts an expansion from resources, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The loaded list is handed to the service only when a service is bound and it holds
            // either no playlist or one that isSameAs the shown list. The check runs against the
            // playlist shown before the swap below.
            boolean attachToService = true;
            if ("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (Radio76317.this.audioService == null
                        || Radio76317.this.audioService.getPlaylist() != null && !Radio76317.this.audioService.getPlaylist().isSameAs(Radio76317.this.playlist)) {
                    attachToService = false;
                }
                // Loaded lists keep the current repeat mode and the shuffle mode from
                // getShuffleMode.
                Playlist.RepeatMode repeatMode = Radio76317.this.playlist != null && Radio76317.this.playlist.repeatMode != null ? Radio76317.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio76317.this.getShuffleMode();
                // The manager hands its result over through a static current-playlist slot, not
                // through the intent. Null means nothing to adopt, and the broadcast then changes
                // nothing.
                Playlist loadedPlaylist = Radio76317_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio76317.this.playlist = loadedPlaylist;
                    Radio76317.this.playlist.repeatMode = repeatMode;
                    Radio76317.this.playlist.shuffleMode = shuffleMode;
                    // Order matters: syncPlaylistWithService copies the service's current index
                    // and playback state into the new list before the adapter draws it and before
                    // savePlaylist writes it out.
                    Radio76317.this.syncPlaylistWithService(Radio76317.this.playlist);
                    Radio76317.this.refreshPlaylistView();
                    // Saving right after a load writes the list back through the manager with the
                    // repeat and shuffle modes carried over from the old list.
                    Radio76317.this.savePlaylist();
                    if (attachToService) {
                        Radio76317.this.audioService.setPlaylist(Radio76317.this.playlist);
                        Radio76317.this.audioService.playerType = 3;
                    }
                    Radio76317.this.updatePlayerUi();
                    // A paused current track gets its blinking time label started again after the
                    // swap, the same way onServiceConnected does on connect.
                    if (Radio76317.this.audioService != null && Radio76317.this.isPlayingCurrentPlaylist()
                            && Radio76317.this.audioService.getState() == AudioService.PlaybackState.Paused
                            && Radio76317.this.blinkController != null) {
                        Radio76317.this.blinkController.start();
                    }
                }
                return;
            }
            if ("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from resources by
                // expandPlaylist, which answers later with PLAYLIST_EXPANDED or an ERROR
                // broadcast.
                Radio76317.this.expandPlaylist();
                return;
            }
            // Same adoption as PLAYLIST_LOADED but without a save, since expandPlaylist already
            // asked the manager to save after expanding. The spinner stops whether or not a list
            // came back.
            if ("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio76317.this.audioService == null
                        || Radio76317.this.audioService.getPlaylist() != null && !Radio76317.this.audioService.getPlaylist().isSameAs(Radio76317.this.playlist)) {
                    attachToService = false;
                }
                Playlist.RepeatMode repeatMode = Radio76317.this.playlist != null && Radio76317.this.playlist.repeatMode != null ? Radio76317.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio76317.this.getShuffleMode();
                Playlist expandedPlaylist = Radio76317_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio76317.this.playlist = expandedPlaylist;
                    Radio76317.this.playlist.repeatMode = repeatMode;
                    Radio76317.this.playlist.shuffleMode = shuffleMode;
                    Radio76317.this.syncPlaylistWithService(Radio76317.this.playlist);
                    Radio76317.this.refreshPlaylistView();
                    if (attachToService) {
                        Radio76317.this.audioService.setPlaylist(Radio76317.this.playlist);
                        Radio76317.this.audioService.playerType = 3;
                    }
                }
                Radio76317.this.stopProgress();
                return;
            }
            if (!"com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // ERROR carries a PlaylistStatus name. Only ERROR_EXPANDING stops the spinner
                    // started by expandPlaylist; other statuses change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio76317.this.stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * One checker is shared by all instances of this screen; isParentReachable asks it about the
     * "material" parent.
     */
    private static ThemeChecker parentChecker = new ThemeChecker();
    /**
     * Index passed to StationNames for the fallback share text. It is -1 until onCreate replaces
     * it with StationNames' default index.
     */
    int accentStyle = -1;
    private int toolbarColor;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    /**
     * A set-as-sound request held while the permission dialogs and the settings screen are open:
     * the request kind, 1 to 3, and the playlist index of the track. Both are -1 when nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackPosition = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true from onServiceConnected until unbind or disconnect. bindPending keeps
     * onStart and playTrack from starting a second bind while one is already under way.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    private View trackInfoView;
    /**
     * The visibility the next blink step applies to the time label; it flips on every step.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when there is none.
     * onServiceConnected or refreshPlaylistView consumes it once and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * The contents of the track-info dialog, kept in fields and in the saved bundle so the dialog
     * can be filled again after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Callbacks compare it by identity with their own item to
     * drop results of a superseded request; null means no request is pending or it was cancelled.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Uri that isNewTrackHtml compares against; volatile, so a write from any thread is visible to
     * readers on other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to expand them. It decides between
     * loading through the manager and building the list directly from resources.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when a progress spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then starts the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be showing. onPrepareDialog fills the dialog
     * only while it is set, and it decides the load age in onCreate.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheTask pendingCacheRequest;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * On connect, it takes the service out of the binder, refreshes the controls, reconciles the
     * playlists and runs any pending autoplay. On disconnect, it only clears serviceBound.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // The service comes from ServiceBinder.serviceRef. If get returns null, the null
            // checks below skip all syncing and autoplay.
            Radio76317.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio76317.this.serviceBound = true;
            Radio76317.this.updatePlayerUi();
            if (Radio76317.this.audioService != null && Radio76317.this.isPlayingCurrentPlaylist()
                    && Radio76317.this.audioService.getState() == AudioService.PlaybackState.Paused
                    && Radio76317.this.blinkController != null) {
                Radio76317.this.blinkController.start();
            }
            // Playlist reconciliation. A service with an equivalent non-empty list wins, and its
            // object replaces the local one, so both share the same index and state. A service
            // with no list or an empty one receives the local list. A non-empty service list for a
            // different playlist is left as is.
            if (Radio76317.this.playlist != null && Radio76317.this.audioService != null) {
                Playlist servicePlaylist = Radio76317.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio76317.this.playlist.isSameAs(servicePlaylist)) {
                        Radio76317.this.playlist = servicePlaylist;
                        Radio76317.this.audioService.playerType = 3;
                        Radio76317.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio76317.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio76317.this.audioService.setPlaylist(Radio76317.this.playlist);
                    Radio76317.this.audioService.playerType = 3;
                    Radio76317.this.audioService.setAutoPlay(false);
                }
                // Autoplay waits for the connection because playTrack needs audioService. An
                // explicit track index takes priority over autoPlayPending, and both are cleared
                // once used.
                if (Radio76317.this.autoPlayTrack >= 0) {
                    Radio76317.this.playTrack(Radio76317.this.autoPlayTrack);
                    Radio76317.this.autoPlayTrack = -1;
                    Radio76317.this.autoPlayPending = false;
                    return;
                }
                if (Radio76317.this.autoPlayPending) {
                    Radio76317.this.playTrack(0);
                    Radio76317.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy sets it
            // to null.
            Radio76317.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Each time the cache service connects, switchToFile and requestLoad are called in
            // this order with the two cache file names.
            Radio76317.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio76317.this.cacheServiceBound = true;
            Radio76317.this.cacheService.switchToFile("audio_cache.dat");
            Radio76317.this.cacheService.requestLoad("Radio76317_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // A lost connection also drops any pending cache request.
            Radio76317.this.cacheServiceBound = false;
            Radio76317.this.pendingCacheRequest = null;
        }
    };
    /**
     * Each tick alternates the time label between VISIBLE (0) and INVISIBLE (4). INVISIBLE still
     * takes up layout space, so the controls do not shift while the label blinks.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio76317.this.currentTimeView != null) {
                Radio76317.this.currentTimeView.setVisibility(Radio76317.this.blinkVisible ? 0 : 4);
                Radio76317.this.blinkVisible = !Radio76317.this.blinkVisible;
            }
        }
    });
    /**
     * Polls the service's position and reschedules itself every 1000 ms for as long as the service
     * reports playing, so the chain ends on its own once playback stops. It posts on the seek bar
     * when there is one, and on the time label otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio76317.this.audioService != null) {
                int position;
                if (Radio76317.this.seekBar != null) {
                    position = Radio76317.this.audioService.getPosition();
                    // -1 means the position is unknown: the seek bar still receives -1, but the
                    // label shows 0:00 instead of a formatted time.
                    if (position != -1) {
                        Radio76317.this.seekBar.setProgress(position);
                        Radio76317.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio76317.this.seekBar.setProgress(position);
                        Radio76317.this.setCurrentTimeText("0:00");
                    }
                    if (Radio76317.this.audioService.isPlaying()) {
                        Radio76317.this.seekBar.postDelayed(Radio76317.this.progressUpdater, 1000L);
                    }
                } else {
                    position = Radio76317.this.audioService.getPosition();
                    if (position != -1) {
                        Radio76317.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Radio76317.this.setCurrentTimeText("0:00");
                    }
                    if (Radio76317.this.audioService.isPlaying()) {
                        Radio76317.this.currentTimeView.postDelayed(Radio76317.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. It is the title plus a bracket holding whichever of
     * artist, album and year are non-empty, joined by commas; remote items then add a space and
     * their uri. With no title the uri alone is used. The result is inserted into the listening_to
     * string. Example: title "Song", artist "Band", album empty, year "1999" gives "Song (Band,
     * 1999)".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Remote items add their uri after a space, so the shared text also carries the
                // stream address.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                // An item with neither a title nor a uri gives empty text, which is still passed
                // through listening_to.
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the set-as-sound flow; both callers reach it only with write-settings
     * permission already granted. It records the request, then either asks for external storage
     * write permission, with a rationale dialog when Android recommends one, or calls setAsSound
     * at once when it is already granted. The request kind doubles as the permission request code,
     * so onRequestPermissionsResult can map it back.
     */
    private void requestRingtonePermission(int ringtoneRequest, int trackPosition) {
        this.pendingRingtoneType = ringtoneRequest;
        this.pendingTrackPosition = trackPosition;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        // checkSelfPermission returns PERMISSION_GRANTED, which is 0, when the permission is held;
        // any other value means it still has to be requested.
        if (ContextCompat.checkSelfPermission(this, permission) != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // which is -1 for the OK (positive) button and -2 for Cancel (negative).
                        // Only OK goes on to the system request; every other outcome drops the
                        // pending request.
                        switch (which) {
                            case -2:
                                Radio76317.this.pendingRingtoneType = -1;
                                Radio76317.this.pendingTrackPosition = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio76317.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio76317.this.pendingRingtoneType);
                                return;
                            default:
                                Radio76317.this.pendingRingtoneType = -1;
                                Radio76317.this.pendingTrackPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio76317.this.pendingRingtoneType = -1;
                        Radio76317.this.pendingTrackPosition = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{permission}, ringtoneRequest);
            return;
        }
        // The permission is already held, so the request runs now and the pending values are
        // cleared, since no permission callback will follow.
        switch (ringtoneRequest) {
            case 1:
                setAsSound(trackPosition, 1);
                break;
            case 2:
                setAsSound(trackPosition, 2);
                break;
            case 3:
                // Kind 3 is the alarm request; its sound type value is 4, the value
                // getSoundTypeName names as the alarm sound.
                setAsSound(trackPosition, 4);
                break;
            default:
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackPosition = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the MAX_AGE_MILLISECS extra. The outcome arrives in PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.action.LOAD", null, this, Radio76317_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76317_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Last step for live streams. It clears the request markers, then on the main thread closes
     * progress dialog 3, fills the track-info fields from the stream data and opens dialog 2. A
     * missing or empty StreamInfo gives just the item title and no stream section.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio76317.this.removeDialog(3);
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        // Each stream field goes on its own line, using the platform line
                        // separator; a non-empty song title follows the item title after one blank
                        // line.
                        String lineSeparator = System.getProperty("line.separator");
                        String songTitle = streamInfo.getSongTitle();
                        if (songTitle.length() > 0) {
                            Radio76317.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + songTitle;
                        } else {
                            Radio76317.this.trackInfoTitle = audioItem.title;
                        }
                        StringBuilder stringBuilder = new StringBuilder();
                        // A non-zero status reads as online, and zero as offline.
                        stringBuilder.append(Radio76317.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        stringBuilder.append(lineSeparator);
                        stringBuilder.append(Radio76317.this.getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)));
                        stringBuilder.append(lineSeparator);
                        stringBuilder.append(Radio76317.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)));
                        stringBuilder.append(lineSeparator);
                        stringBuilder.append(Radio76317.this.getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)));
                        stringBuilder.append(lineSeparator);
                        stringBuilder.append(Radio76317.this.getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate)));
                        Radio76317.this.trackInfoShoutcast = stringBuilder.toString();
                    } else {
                        Radio76317.this.trackInfoTitle = audioItem.title;
                        Radio76317.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for streams.
                    Radio76317.this.trackInfoArtist = "";
                    Radio76317.this.trackInfoAlbum = "";
                    Radio76317.this.trackInfoYear = "";
                    Radio76317.this.trackInfoDescription = audioItem.description;
                    Radio76317.this.trackInfoScrollY = 0;
                    Radio76317.this.showingTrackInfo = true;
                    Radio76317.this.showDialog(2);
                    Radio76317.this.isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the shown playlist and to the service's playlist object, which may be
     * the same object after onServiceConnected. It then saves the mode under PLAYLIST_MODE with a
     * blocking commit and shows the message when it is non-empty; the menu items pass null to skip
     * the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode instead of by editing its
     * playlist. The mode's name is saved under REPEAT_MODE in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument.
     * Dismissing the dialog with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows, and play hides, only when playing is requested and the service is
     * playing this screen's list; otherwise play shows. The buttons are looked up once and cached.
     */
    private void updatePlayButtons(boolean playing) {
        if (playing && isPlayingCurrentPlaylist()) {
            playing = true;
        } else {
            playing = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when there is no cache service or the name is null or empty. Otherwise it checks
     * whether a file exists at the path the cache service builds for the name.
     */
    private boolean cachedFileExists(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. While lastBadHtml is null, every
     * non-null uri passes.
     */
    private boolean isNewTrackHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First step of the set-as-sound flow when the app may not change system settings. After
     * confirmation it opens the system settings page for this package with request code 50, and
     * onActivityResult goes on to requestRingtonePermission if the permission was granted there.
     */
    private void requestWriteSettingsPermission(int ringtoneRequest, int trackPosition) {
        this.pendingRingtoneType = ringtoneRequest;
        this.pendingTrackPosition = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Radio76317.this.pendingRingtoneType = -1;
                        Radio76317.this.pendingTrackPosition = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                        Radio76317.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio76317.this.pendingRingtoneType = -1;
                        Radio76317.this.pendingTrackPosition = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio76317.this.pendingRingtoneType = -1;
                Radio76317.this.pendingTrackPosition = -1;
            }
        });
    }

    /** Keeps the service's playlist in step with a newly loaded or expanded one. */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. When the service holds a list
        // that is neither the shown one nor equivalent to the new one, it returns without touching
        // the service, so that different list stays in place.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only while it still points at the
                    // service's current item. Otherwise the item is searched for in the new list,
                    // first as an item and then by uri. Example: the service's list is current at
                    // index 4, but that entry no longer matches the playing item, whose uri sits
                    // at index 2 of the new list; indexOf fails and indexOfUri gives 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, which then goes with it
                // into the adapter and into the saved file.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so quick messages replace each other instead of queueing. Null or empty
     * messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A color of -1 means no color was given: primaryColor then comes from the toolbar_theme
     * attribute, or keeps its current value when the attribute is absent. The result tints the
     * play, pause and stop icons with SRC_IN and colors the title and time text.
     */
    private void applyToolbarColor(int color) {
        ImageView imageView;
        if (color == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
            }
        } else {
            this.primaryColor = color;
        }
        // secondaryColor starts as the primary color and is replaced by the theme's secondary
        // color whenever toolbar_theme resolves.
        this.secondaryColor = this.primaryColor;
        int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResId), this.primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands a track to SetRingtoneService together with the playlist folder and the sound type,
     * after a series of checks. Each failed check ends with a long toast: external storage must be
     * mounted, there must be a playlist and a valid index, the track must not be a live stream,
     * and for a ringtone (type 1) the device must have a phone.
     */
    private void setAsSound(int trackPosition, int soundType) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackPosition) ? this.playlist.getItem(trackPosition) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // Toast duration 1 is LENGTH_LONG, the value used for every toast in this
                        // method.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), 1).show();
                        return;
                    }
                    if (!hasPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), 1).show();
    }

    /**
     * The label is looked up lazily and cached; when the layout has no time_current view, the call
     * does nothing.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor. Then, when the adapter has an item at that position and the
     * service is bound, it hands the list to the service and starts the play action with the track
     * index. trackTitleView is cleared because updatePlayerUi only writes the title when that view
     * is null, so the new track's title gets written.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", position);
            startService(intent);
            this.trackTitleView = null;
            // When not bound, it binds with the same play intent, using flag 1 (BIND_AUTO_CREATE);
            // onServiceConnected then performs the UI update.
            if (!this.serviceBound) {
                this.bindPending = true;
                bindService(intent, this.audioConnection, 1);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * The text is recorded in statusText even when the view cannot be found, so it is still saved
     * and compared by the receivers.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Accepts only the sound types 1, 2 and 4. Any other value throws IllegalArgumentException, so
     * callers have to map request kinds 1 to 3 before calling.
     */
    private String getSoundTypeName(int soundType) {
        int nameResId;
        switch (soundType) {
            case 1:
                nameResId = R.string.ringtone;
                break;
            case 2:
                nameResId = R.string.notification_sound;
                break;
            case 4:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
        }
        return getString(nameResId);
    }

    /**
     * Lower-cases the fixed prefix, which gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist with this screen's folder, modes and id, without fromResources, and puts
     * it in the manager's static slot. It then asks the manager to fill it from the four resource
     * arrays and to save the result to the playlist file. The spinner runs until PLAYLIST_EXPANDED
     * or an expansion ERROR arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio76317_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio76317/radio_playlist_39";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio76317_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76317_track_files);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76317_track_titles);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76317_track_descriptions);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76317_track_types);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76317_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions are ignored, so playTrack only sees row indices of zero or more.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The menu group id carries the action and the item id carries the playlist index, which
     * onContextItemSelected reads back. Group 6, track info, is added only when the item exists.
     * Groups 1 to 4 are ringtone, notification sound, alarm sound and share, each behind its own
     * flag, and the ringtone item also needs a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76317_activity_title);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 50 is the return from the write-settings page. If the permission is now granted
        // and a request is pending, the flow continues to the storage permission step; otherwise
        // the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackPosition != -1) {
                    requestRingtonePermission(this.pendingRingtoneType, this.pendingTrackPosition);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands the shown list to the service and starts from the list's current
                    // index, or from 0 when there is no list.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // While the service plays this list, previous and next go to the service.
                    // Otherwise only the local cursor moves and the list is redrawn to show it.
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from
                    // getShuffleMode, which falls back to SEQUENTIAL.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat: {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF
                    // when there is no playlist or mode.
                    Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    break;
                }
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist index set in onCreateTrackContextMenu; an id of -1 marks an
        // item that is not a track entry and goes to the superclass.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId != 6) {
            switch (groupId) {
                // Groups 1 to 3 need write-settings permission first. With it they go straight to
                // the storage permission step; without it they go through the system settings
                // page.
                case 1:
                    if (this.ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(itemId);
                            if (audioItem != null) {
                                // The share text comes from getNowPlayingText, with the station
                                // name from StationNames as the fallback when it is empty.
                                String nowPlayingText = getNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.accentStyle)});
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        // Group 11 downloads the track and plays it afterwards. A PendingIntent
                        // for the play action, carrying the playlist id, the manager prefix, the
                        // title and a nested PendingIntent that reloads the playlist file, goes
                        // either to the bound cache service or into a DOWNLOAD intent with
                        // AUTOPLAY set. Fresh RequestCodes.next values keep PendingIntents from
                        // earlier clicks from being reused, since matching intents with equal
                        // request codes share one PendingIntent.
                        case 11:
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    int requestCode = RequestCodes.next();
                                    Playlist currentPlaylist = this.playlist;
                                    String title = audioItem.title;
                                    Intent playIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76317_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Radio76317_PlaylistManager.createLoadIntent(this, "Radio76317_playlist.json");
                                    playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (service != null) {
                                        if (this.cacheService != null) {
                                            this.cacheService.download(audioItem.uri, false, true, service);
                                        } else {
                                            Intent downloadIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", service);
                                            startService(downloadIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                    }
                                }
                            }
                            break;
                        // Downloads without autoplay: directly on the bound cache service, or
                        // through a DOWNLOAD intent that starts the cache service.
                        case 12:
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    if (this.cacheService == null) {
                                        Intent downloadIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    } else {
                                        this.cacheService.startDownload(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        // Cancelling needs the bound cache service; without it the request does
                        // nothing.
                        case 13:
                            if (this.playlist != null && this.cacheService != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    this.cacheService.cancelDownload(audioItem.uri);
                                }
                            }
                            break;
                        // Groups 14 and 15 both play the selected track.
                        case 14:
                        case 15:
                            playTrack(itemId);
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        case 16:
                            // Pause and stop apply only when this item is the service's current
                            // item within this same list; otherwise the request does nothing.
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            }
                            break;
                        case 17:
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            }
                            break;
                        case 18:
                            // If the item is playing, playback stops; then the cache record's size
                            // is set to 0. The list is redrawn only when something actually
                            // changed, which needs either the playing item or a bound cache
                            // service.
                            if (this.audioService != null && this.playlist != null) {
                                boolean removed = false;
                                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.stopPlayback();
                                    if (this.cacheService != null) {
                                        this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
                                    }
                                    removed = true;
                                } else if (this.cacheService != null) {
                                    this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
                                    removed = true;
                                }
                                if (removed) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            // Deletes the cached copy, through the bound cache service or through
                            // a DELETE intent that starts it.
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    if (this.cacheService == null) {
                                        Intent deleteIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                        startService(deleteIntent);
                                    } else {
                                        this.cacheService.deleteItem(audioItem.uri);
                                    }
                                }
                            }
                            break;
                        default:
                            return super.onContextItemSelected(menuItem);
                    }
                    break;
            }
        } else if (this.playlist != null) {
            // Track info: remembers the item and opens progress dialog 3, whose onPrepareDialog
            // starts the fetch.
            AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null) {
                this.pendingTrackInfoItem = audioItem;
                showDialog(3);
            }
        }
        // Known groups are consumed here; unknown ones were already passed to the superclass in
        // the inner switch.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Sets up the controls and the list, restores track-info and status state from the bundle,
        // then gets the playlist. Expandable resources go through the manager; otherwise the list
        // is built directly from the resources.
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio76317_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        // The recycler view is used without a null check here and in several other methods, so the
        // layout must contain R.id.recycler.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentStyle == -1) {
            this.accentStyle = StationNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            // A fetch still in progress when the state was saved also counts as track info being
            // restored, which changes the load age below.
            if (this.pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, with no bundle, so recreation after rotation
        // does not start the track again.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the list, and a running expansion gets its spinner back.
        if (!Radio76317_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio76317_track_types, R.array.Radio76317_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. The age passed is 0 instead when the track-info dialog
                // is showing or being restored.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Radio76317/radio_playlist_39";
                playlistBuilder = playlistBuilder.fromResources(this, R.array.Radio76317_track_files, R.array.Radio76317_track_titles, R.array.Radio76317_track_descriptions, R.array.Radio76317_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();
                this.playlist = playlistBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio76317_track_types, R.array.Radio76317_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio76317_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change music volume
        // on this screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info dialog built around trackInfoView; dialog 3 is the
        // indeterminate progress dialog shown while info is fetched. Managed dialogs are created
        // once and prepared on every show, so their contents are set in onPrepareDialog.
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing by OK or by cancel clears showingTrackInfo, so onPrepareDialog
                        // and the saved state no longer treat the dialog as shown.
                        Radio76317.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio76317.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and clears both markers,
                // so late callbacks find no request and only close the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio76317.this.trackInfoTask != null) {
                            Radio76317.this.trackInfoTask.cancel(true);
                            Radio76317.this.trackInfoTask = null;
                            Radio76317.this.pendingTrackInfoItem = null;
                            Radio76317.this.removeDialog(3);
                        }
                    }
                });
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
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, which keeps share as a toolbar icon.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. A spinner asked for before the menu
        // existed is started now that refreshMenuItem is known.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled and the service reference dropped; unbinding already happened
        // in onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListScroll brings the
                // rebuilt list back to it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // With a track loaded in the service, its now-playing text is used, plus the uri
                // for remote items. Otherwise the list's current item is used, and the station
                // name is the last fallback.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingText(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.accentStyle)}) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items report unhandled, so the superclass also receives them after the
            // mode is applied.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position and playback state are written on every pause, and configChanging is
        // reset until the next retain call sets it.
        saveListState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The dialog is filled only while showingTrackInfo is set. Each of artist, album,
            // year, stream and description hides its heading, divider line and text when its value
            // is empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title;
                    // An empty or null title shows the track_has_no_title string instead of a
                    // blank heading.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = this.trackInfoTitle;
                    }
                    titleView.setText(title);
                }
                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the description was just set and the
                            // ScrollView has not been laid out with it yet.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio76317.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Chooses the fetch by item type: live streams use StreamInfoTask, assets use
            // AssetInfoTask on a descriptor opened from the playlist folder, and everything else
            // uses UrlInfoTask. A missing item only closes the dialog with an internal-error
            // toast.
            final AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the stream query and shows
                    // the dialog with an empty StreamInfo.
                    if (isNewTrackHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public final void onStreamInfo(StreamInfo streamInfo) {
                                // Results are dropped unless this exact item is still pending and
                                // a task is still set; for a cancelled request the progress dialog
                                // is just closed.
                                if (Radio76317.this.pendingTrackInfoItem == null || Radio76317.this.trackInfoTask == null) {
                                    Radio76317.this.removeDialog(3);
                                } else if (Radio76317.this.pendingTrackInfoItem == audioItem) {
                                    Radio76317.this.showTrackInfo(audioItem, streamInfo);
                                }
                            }

                            @Override
                            public final void onError(String error, int code) {
                                if (Radio76317.this.pendingTrackInfoItem == null || Radio76317.this.trackInfoTask == null) {
                                    Radio76317.this.removeDialog(3);
                                } else if (Radio76317.this.pendingTrackInfoItem == audioItem) {
                                    if (Radio76317.this.handler != null) {
                                        // Dialog and toast work is posted through handler, which
                                        // was created with the activity and runs on its thread.
                                        Radio76317.this.handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                Radio76317.this.removeDialog(3);
                                                Toast.makeText(Radio76317.this, Radio76317.this.getString(R.string.unable_to_get_stream_info_from, new Object[]{audioItem.title}), 1).show();
                                            }
                                        });
                                    }
                                    Radio76317.this.trackInfoTask = null;
                                    Radio76317.this.pendingTrackInfoItem = null;
                                }
                            }
                        });
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public final void onTrackInfo(TrackInfo info) {
                        // A null result is handled as an error with the error_getting_track_info
                        // message.
                        if (info == null) { onError(Radio76317.this.getString(R.string.error_getting_track_info)); } else if (Radio76317.this.pendingTrackInfoItem == null || Radio76317.this.trackInfoTask == null) {
                            Radio76317.this.removeDialog(3);
                        } else if (Radio76317.this.pendingTrackInfoItem == audioItem) {
                            // Both markers are cleared before dialog 2 opens, so a second callback
                            // for the same request is ignored.
                            Radio76317.this.trackInfoTask = null;
                            Radio76317.this.pendingTrackInfoItem = null;
                            Radio76317.this.trackInfoTitle = info.title;
                            Radio76317.this.trackInfoArtist = info.artist;
                            Radio76317.this.trackInfoAlbum = info.album;
                            Radio76317.this.trackInfoYear = info.year;
                            Radio76317.this.trackInfoShoutcast = "";
                            Radio76317.this.trackInfoDescription = audioItem.description;
                            Radio76317.this.trackInfoScrollY = 0;
                            Radio76317.this.showingTrackInfo = true;
                            Radio76317.this.showDialog(2);
                        }
                    }

                    // Also reached from onTrackInfo with a null result: the tags could not be read.
                    public final void onError(String error) {
                        if (Radio76317.this.pendingTrackInfoItem == null || Radio76317.this.trackInfoTask == null) {
                            Radio76317.this.removeDialog(3);
                        } else if (Radio76317.this.pendingTrackInfoItem == audioItem) {
                            String source = audioItem.title;
                            // For assets the error message names the uri instead of the title.
                            if (audioItem.isAsset()) {
                                source = audioItem.uri;
                            }
                            final String message = error + ": " + source;
                            if (Radio76317.this.handler != null) {
                                Radio76317.this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio76317.this.removeDialog(3);
                                        Toast.makeText(Radio76317.this, message, 1).show();
                                    }
                                });
                            }
                            Radio76317.this.trackInfoTask = null;
                            Radio76317.this.pendingTrackInfoItem = null;
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : "Radio76317/radio_playlist_39";
                        // Example: folder "Radio76317/radio_playlist_39" and uri "a.mp3" give
                        // "Radio76317/radio_playlist_39/a.mp3"; a null or empty folder uses the
                        // uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio76317.this.removeDialog(3);
                                    Toast.makeText(Radio76317.this, Radio76317.this.getString(R.string.metadata_io_error, new Object[]{audioItem.title}), 1).show();
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask urlInfoTask = new UrlInfoTask(metadataListener);
                this.trackInfoTask = urlInfoTask;
                urlInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio76317.this.removeDialog(3);
                        Toast.makeText(Radio76317.this, R.string.internal_error_could_not_get_info_for, 1).show();
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the request kind chosen in requestRingtonePermission. A grant (0 in
        // grantResults) runs setAsSound with the matching sound type, and the pending request is
        // cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(this.pendingTrackPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For expandable lists the manager's saved status decides the refresh: EXPANDED expands
        // again, and SAVED reloads with a 24-hour maximum age.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio76317_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // configChanging is set just before a configuration-change destruction, and onPause resets
        // it.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The fetch in progress is saved, so onCreate counts track info as being restored and the
        // dialog can be prepared again.
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The track-info scroll offset is read live from the dialog's ScrollView, so
        // onPrepareDialog can restore it after recreation.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds to the audio service with a START intent unless it is already bound or binding.
        // onServiceConnected finishes the setup.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, 1);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // them and sets the fields to null, so every start registers each one once.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // updatePlayerUi does nothing until the service connects; onServiceConnected calls it
        // again at that point.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved here unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Radio76317_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // After unbinding, both flags are cleared, so the next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Removes the pending progress ticks posted on the time label.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }
        // Cached views are dropped, so the lazy lookups run again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        stopProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' background alone; the foreground is always
        // applied, with -1 meaning the theme color.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(foregroundColor);
    }

    private boolean canWriteSettings() {
        // Before API 23 apps need no runtime grant to write system settings, so this returns true
        // there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        // PHONE_TYPE_NONE is 0. A missing TelephonyManager counts as having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view to show the spinner. When the menu is not built yet,
     * it only sets startProgressWhenReady, which onCreateOptionsMenu and the saved state carry
     * forward.
     */
    private void startProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Collapses the spinner if the menu exists and always clears the deferred request.
     */
    private void stopProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * The test used throughout: a bound service whose playlist isSameAs the shown one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void updatePlayerUi() {
        // Only acts while the service plays this list. The title is written only when
        // trackTitleView is null, as after playTrack or onStop; the time falls back to 0:00 when
        // there is no track or no known position.
        if (this.audioService != null && isPlayingCurrentPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Earlier callbacks are removed first, so repeated calls keep a single polling
                    // chain.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Hands the list to the manager through its static slot, then asks it to save the list to the
     * playlist file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76317.PlaylistManager.action.SAVE", null, this, Radio76317_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76317_playlist.json");
        Radio76317_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll position and runs pending autoplay when the service is bound.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            boolean isCurrentPlaylist;
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio76317));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreListScroll();
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Autoplay starts only if the service is stopped, or paused on a different
                    // list. A playing service, or one paused on this list, is left alone, and the
                    // request is still consumed.
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.autoPlayPending) {
                    isCurrentPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isCurrentPlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // With neither autoplay request pending, autoPlayPending is left untouched.
                    return;
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Mode choices live in a named preferences file; the list scroll state uses the activity's own
     * getPreferences file instead.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", 0);
    }

    /**
     * Prefers the shown playlist's mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreListScroll() {
        // Scrolls to the saved first row, or to row 0 when nothing was saved.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (none fully visible) saved as 0, and for a
     * present playlist its playback state name and current index, in one blocking commit.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts, and
     * unregistered in onStop.
     */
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
