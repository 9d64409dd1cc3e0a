/*
 * Runs the radio playlist screen: it lists tracks in a RecyclerView, binds to AudioService to
 * play, pause and stop them, and mirrors the service's state in the play/pause buttons, a title
 * line and an elapsed-time label. The playlist is either built straight from resource arrays in
 * onCreate or arrives later from Radio76335_PlaylistManager, which loads, expands and saves it in
 * a service and reports back through local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds the audio service and registers the receivers, and onStop undoes both, saving the list
 * position and, for expandable lists, the playlist. Track details are fetched by background tasks
 * behind a progress dialog (id 3) and shown in a managed dialog (id 2), with the text held in
 * fields that survive recreation through the saved instance state. Context menu choices lead to
 * sharing, cache downloads and a permission chain that ends by starting SetRingtoneService.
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
 * The activity is its own click listener for the transport buttons, and refreshPlaylistAdapter
 * passes it to PlaylistAdapter as both the track click listener and the context menu listener, so
 * row taps arrive in onTrackClick and long-press menus in onCreateTrackContextMenu.
 */
public class Radio76335 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
  private static boolean sInitialized = true;
	private ImageButton pauseButton;
	private ImageButton playButton;
	private ImageButton stopButton;
	/**
	 * Looked up lazily by resetProgress and cleared in onStop; while it is null, progressUpdater
	 * and the POSITION_CHANGED handler update only the time label.
	 */
	private SeekBar seekBar;
	/**
	 * Cached title view; playTrack and onStop set it back to null, and updatePlaybackUi only
	 * copies the service's now-playing text into the title while it is null, so clearing it is
	 * what forces the next refresh of the title.
	 */
	private TextView trackTitleView;
	/**
	 * Looked up lazily by setTimeText; besides showing the time it is the view that blinks while
	 * paused and the host on which progressUpdater is posted when no seek bar exists.
	 */
	private TextView currentTimeView;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a connection
     * is still pending; onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;
	private boolean cacheBound;
	/**
	 * When this is null, the context menu's download and delete actions fall back to sending
	 * intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private CacheTask cacheHelper;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
    /**
     * Each of these four flags gates both adding its entry in onCreateTrackContextMenu and acting
     * on that entry in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Phase of the paused-time blink; blinkTimer's runnable flips it after each tick.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted here from task callbacks
     * touch the dialogs on the main thread.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    /**
     * Scroll offset of the track info dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo or by the TrackInfoCallback in
     * onPrepareDialog, read by onPrepareDialog for dialog 2, and saved in the instance state so a
     * recreated activity can redraw the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched; it is set before showDialog(3) and cleared when the
     * fetch ends or is cancelled, and onCreate treats a restored value as a fetch still in
     * progress.
     */
    AudioItem pendingTrackItem;
    /**
     * The running details task, kept so cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The refresh entry of the options menu, or null when the menu has not been built yet or the
     * entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the options menu keeps its refresh entry; it is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show refresh progress that came in before the menu existed, so
     * onCreateOptionsMenu can apply it once refreshMenuItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    private boolean showShareItem = true;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; whichever of
     * onServiceConnected and refreshPlaylistAdapter runs first with both a playlist and a service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Computed by Playlist.isExpandable from the type and file resource arrays; it decides whether
     * the list goes through the playlist manager and whether onStop and onRestart save or reload
     * it.
     */
    private boolean playlistExpandable;
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	/**
	 * Compared against a track's uri by isNewBadHtml and saved under "LastBad7Html"; while it is
	 * null, any non-null uri counts as new.
	 */
	volatile String lastBadHtml;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    private boolean autoPlayPending;
    private int toolbarColor;
  /**
   * Holds the value from StationNames.getDefaultIndex, read once in onCreate while still -1, and
   * passed to StationNames.getName for the fallback share text.
   */
  int defaultColor = -1;
    /**
     * Last text given to setTrackTitle; it is restored into the title on recreation and compared
     * with the no_track string by the stop handlers.
     */
    private String statusText;
    /**
     * Both colors are overwritten by applyToolbarColors, which onCreate calls with -1 so they are
     * resolved from the theme.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;
    /**
     * Together with pendingTrackIndex this carries a ringtone request across the rationale dialog,
     * the system write-settings screen and the runtime permission callback; -1 means nothing is
     * pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Cancelled and dropped in onStop so a sync started for this screen does not finish after it
     * is gone.
     */
    private Radio76335.PlaylistCacheSyncTask cacheSyncTask;
    /**
     * One Toast is reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

	/**
	 * Receives the AudioService binding that onStart and playTrack request and reconciles the
	 * service's playlist with this screen's playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the service object comes from its serviceRef.
            Radio76335.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio76335.this.serviceBound = true;
            Radio76335.isLiveRadio();
            // audioService has to be assigned first, because updatePlaybackUi does nothing while
            // it is null.
            Radio76335.this.updatePlaybackUi();
            // Restarts the blinking time when the activity reconnects to a service that is paused
            // on this same list.
            if (Radio76335.this.audioService != null && Radio76335.this.isPlayingCurrentPlaylist()
                    && Radio76335.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio76335.this.startBlinking();
            }
            if (Radio76335.this.playlist != null && Radio76335.this.audioService != null) {
                Playlist servicePlaylist = Radio76335.this.audioService.getPlaylist();
                // If the service already holds a non-empty list that isSameAs ours, its instance
                // is adopted so the current index and playback state come from the service; if it
                // holds nothing, ours is handed over; a different non-empty list is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio76335.this.playlist.isSameAs(servicePlaylist)) {
                        Radio76335.this.playlist = servicePlaylist;
                        Radio76335.this.audioService.playerType = 3;
                        Radio76335.this.audioService.setAutoPlay(Radio76335.isCacheEnabled());
                        Radio76335.isCacheEnabled();
                        // The adapter is pointed at the service's instance so the rows show the
                        // current track the service reports.
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio76335.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio76335.this.audioService.setPlaylist(Radio76335.this.playlist);
                    Radio76335.this.audioService.playerType = 3;
                    Radio76335.this.audioService.setAutoPlay(Radio76335.isCacheEnabled());
                }
                Radio76335.isCacheEnabled();
                // An explicit track from the launching intent wins over autoPlayPending; the early
                // return skips the pending branch after clearing both.
                if (Radio76335.this.autoPlayTrack >= 0) {
                    Radio76335.this.playTrack(Radio76335.this.autoPlayTrack);
                    Radio76335.this.autoPlayTrack = -1;
                    Radio76335.this.autoPlayPending = false;
                    return;
                }
                if (Radio76335.this.autoPlayPending) {
                    Radio76335.this.playTrack(0);
                    Radio76335.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // bindRequested stays set here, so onStart will not request a new bind until onStop
            // has reset both flags.
            Radio76335.this.serviceBound = false;
        }
    };

	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // After binding, the cache service is switched to its data file and asked to load this
            // screen's cache file.
            Radio76335.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio76335.this.cacheBound = true;
            Radio76335.this.audioCacheService.switchToFile("audio_cache.dat");
            Radio76335.this.audioCacheService.requestLoad("Radio76335_cache.dat");
            Radio76335.isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache connection also drops cacheHelper.
            Radio76335.this.cacheBound = false;
            Radio76335.this.cacheHelper = null;
            Radio76335.isCacheEnabled();
        }
    };

    // Toggles the visibility of the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The runnable does nothing until the time view has been looked up.
            if (Radio76335.this.currentTimeView != null) {
                if (Radio76335.this.blinkState) {
                    Radio76335.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio76335.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                // blinkState starts false, so the first tick hides the time, the second shows it,
                // and so on.
                Radio76335.this.blinkState = !Radio76335.this.blinkState;
            }
        }
    });

    /**
     * Refreshes position and time once per second while the service is playing: every run
     * schedules the next one only if isPlaying() is still true, so the chain ends by itself on
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio76335.this.audioService != null) {
                if (Radio76335.this.seekBar != null) {
                    // A position of -1 means the service has none to report, and the label then
                    // shows "0:00".
                    int position = Radio76335.this.audioService.getPosition();
                    if (position != -1) {
                        Radio76335.this.seekBar.setProgress(position);
                        Radio76335.this.setTimeText(Radio76335.formatTimeOf(position));
                    } else {
                        Radio76335.this.seekBar.setProgress(position);
                        Radio76335.this.setTimeText("0:00");
                    }
                    if (Radio76335.this.audioService.isPlaying()) {
                        // The seek bar, when present, hosts the next run; otherwise the time view
                        // does, and onStop removes callbacks from the time view.
                        Radio76335.this.seekBar.postDelayed(Radio76335.this.progressUpdater, 1000L);
                    }
                    return;
                }
                Radio76335.isLiveRadio();
                int position = Radio76335.this.audioService.getPosition();
                if (position != -1) {
                    Radio76335.this.setTimeText(Radio76335.formatTimeOf(position));
                } else {
                    Radio76335.this.setTimeText("0:00");
                }
                if (Radio76335.this.audioService.isPlaying()) {
                    Radio76335.this.currentTimeView.postDelayed(Radio76335.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Reconciles the cache service's record of each playlist track with file presence, network
     * state and what the audio service is playing, returning whether anything changed so
     * onPostExecute can redraw the list. The activity field must be assigned before execute,
     * because doInBackground dereferences it without a check.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Radio76335 activity;

        @Override
        final protected void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                // cacheUsable comes from NetworkState.isWifi(), and pinned or downloaded entries
                // are kept only while it is true and their file exists.
                boolean cacheUsable = NetworkState.isWifi();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // When the service plays another list, current is AudioItem.empty(), so no
                    // track of this list is treated as the current one.
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem current = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled() on every track so onStop's cancel(true) ends
                    // the pass early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = this.activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrentTrack = AudioItem.areSame(track, current);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A pinned entry is unpinned when the cache is not usable or its
                                // file is gone.
                                if (cacheItem.pinned) {
                                    if (!(cacheUsable && this.activity.isCachedFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && this.activity.isCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the track is downloadable and not a live stream.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the track the service is on, the cache state mirrors playback:
                            // STREAMING or PLAYING while playing, PAUSED while paused; in any
                            // other state the entry is left as it is.
                            if (isCurrentPlaylist && isCurrentTrack) {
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
                                this.activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the pinned and downloaded reconciliation runs;
                    // no playback states are written.
                    int count = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem track = this.activity.playlist.getItem(index);
                        if (track != null) {
                            String uri = track.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (cacheUsable && this.activity.isCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && this.activity.isCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object obj) {
            boolean changed = (Boolean) obj;
            // The list is redrawn only when the pass changed something and was not cancelled, and
            // only if the activity still has a RecyclerView.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean isLiveRadio() {
        return true;
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    private static boolean isPodcast() {
        return false;
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the cache service gives for that name.
     */
    private boolean isCachedFile(String fileName) {
        boolean bool1 = true;
        if ((this.audioCacheService == null) || (fileName == null) || (fileName.length() <= 0) || (!(new File(this.audioCacheService.getItemPath(fileName))).exists())) {
            bool1 = false;
        }

        return bool1;
    }

    /**
     * Builds the share text for a track as "title (album, artist, year)", with absent parts left
     * out, then wraps it in the listening_to string. Example: title "Song", album "A", no artist,
     * year "1999" gives "Song (A, 1999)"; with only artist "B" it gives "Song (B)". Remote tracks
     * get a space and their uri appended, and a track with no title is shown by its uri alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String str = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                StringBuilder builder;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title stays bare.
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            builder = new StringBuilder();
                            String separator = ", ";
                            title = builder.append(title).append(separator).append(year).toString();
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasYear) {
                            builder = new StringBuilder();
                            String separator = ", ";
                            title = builder.append(title).append(separator).append(year).toString();
                        }
                    } else if (hasYear) {
                        builder = new StringBuilder();
                        title = builder.append(title).append(year).toString();
                    }
                    title = title + ")";
                }
                str = title;
                // For remote items the uri follows the title so the shared text points at the
                // stream itself.
                if (item.isRemote()) {
                    str = title.length() > 0 ? title + " " : title;
                    str = str + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    str = item.uri;
                }
            }
        }
        // A null item or one without title and uri still yields the listening_to sentence,
        // formatted with an empty string.
        return getString(R.string.listening_to, str);
    }

    /**
     * Second step of the ringtone chain: remembers the request, then either asks for external
     * storage write access or, if it is already granted, starts the set at once. When asked, the
     * request code is permissionType itself (1 ringtone, 2 notification, 3 alarm), which
     * onRequestPermissionsResult maps back.
     */
    private void requestStoragePermissionAndSet(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The platform reports that a rationale should be shown, so the request is sent only
            // after the user confirms the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is the button pressed: -2 is the negative button and clears the
                        // pending request, -1 is the positive button and sends the permission
                        // request.
                        switch (which) {
                            case -2: {
                                Radio76335.this.pendingPermissionType = -1;
                                Radio76335.this.pendingTrackIndex = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Radio76335.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio76335.this.pendingPermissionType);
                                return;
                            }
                            default: {
                                Radio76335.this.pendingPermissionType = -1;
                                Radio76335.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio76335.this.pendingPermissionType = -1;
                        Radio76335.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The result arrives in onRequestPermissionsResult, which reads pendingTrackIndex, so
            // the pending fields must stay set until then.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            return;
        }
        // Permission types map to ringtone types as 1 to 1, 2 to 2 and 3 to 4, the codes
        // getRingtoneTypeName accepts; for example an alarm request (type 3) is started with
        // ringtone type 4.
        switch (permissionType) {
            case 1: {
                this.startSetRingtone(trackIndex, 1);
                break;
            }
            case 2: {
                this.startSetRingtone(trackIndex, 2);
                break;
            }
            case 3: {
                this.startSetRingtone(trackIndex, 4);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load Radio76335_playlist.json, passing maxAgeMillis
     * through unchanged; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76335.PlaylistManager.action.LOAD", null, this, Radio76335_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76335_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Called from the stream info task's callback; it clears the fetch state immediately and posts
     * the dialog swap to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem itemDetails, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed so the next
                    // showDialog(3) builds a new one and onPrepareDialog starts a new fetch.
                    Radio76335.this.removeDialog(3);
                    Radio76335.this.fillTrackInfo(itemDetails, streamInfo);
                    Radio76335.this.trackInfoScrollY = 0;
                    Radio76335.this.showingTrackInfo = true;
                    Radio76335.this.showDialog(2);
                    Radio76335.this.isNewBadHtml(itemDetails.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to whatever playlist the service holds,
     * which may be a different object, persists it as "PLAYLIST_MODE" in the app preferences and
     * shows the message when one is given; the options menu passes null so it stays silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg) {
        Playlist playlist = null;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            this.showToast(toastMsg);
        }
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; when no TelephonyManager is
     * returned the device is treated as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Sets the repeat mode on the service through setRepeatMode and on this screen's playlist
     * directly, then persists it as "REPEAT_MODE" and shows the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = this.getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            this.showToast(text);
        }
    }

    /**
     * Prepares the dialog text for a live stream: with stream statistics the title gains two line
     * separators and the current song title, and trackInfoShoutcast gets one line each for status,
     * listeners, peak, maximum and bitrate; without them only the item title is used.
     */
    private void fillTrackInfo(AudioItem itemDetails, StreamInfo streamInfo) {
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? itemDetails.title + lineSeparator + lineSeparator + streamInfo.getSongTitle() : itemDetails.title;
            // A non-zero status reads as online and zero as offline.
            int metadataStatus = streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            trackInfoShoutcast = "" + this.getString(metadataStatus) + lineSeparator + this.getString(R.string.metadata_current_listeners, new Object[]{streamInfo.currentListeners, streamInfo.uniqueListeners}) + lineSeparator + this.getString(R.string.metadata_peak_listeners, new Object[]{streamInfo.peakListeners}) + lineSeparator + this.getString(R.string.metadata_max_listeners, new Object[]{streamInfo.maxListeners}) + lineSeparator + this.getString(R.string.metadata_bitrate, new Object[]{streamInfo.bitrate});
        } else {
            this.trackInfoTitle = itemDetails.title;
            this.trackInfoShoutcast = "";
        }
        // Artist, album and year are emptied so the dialog hides those sections for streams.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = itemDetails.description;
    }

    /**
     * The same listener handles both buttons and tells them apart by which; dismissing the dialog
     * otherwise goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Hands a freshly loaded playlist to the service, keeping its place when it was playing an
     * equivalent list. If the service's list isSameAs the new one but is not equal to ours, the
     * current index is carried over: kept when it still points at the service's current item,
     * otherwise found again by item and then by uri; only a valid index is applied. A service list
     * that is not the same as the new one makes the method return without touching the service.
     */
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = this.audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.equals((Object) this.playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state so its rows show the same
                // play or pause state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages; the single Toast is created on first use.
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
     * Colors the transport buttons and text with primaryColor. An argument of -1 means to read the
     * primary color from the toolbar_theme attribute; if that attribute is missing, the
     * primaryColor field keeps its earlier value. secondaryColor starts equal to primaryColor and
     * is replaced by the theme's secondary color when the attribute resolves.
     */
    private void applyToolbarColors(int primaryColor) {
        int themeAttr;
        if (primaryColor == -1) {
            themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                this.primaryColor = primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeAttr));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = primaryColor = this.primaryColor;
        themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            this.secondaryColor = primaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeAttr), this.primaryColor);
        }
        // PorterDuff SRC_IN tints the button icons in the color while keeping their shapes.
        ImageView buttonView = (ImageView)this.findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)this.findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView)this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        buttonView = (ImageView)this.findViewById(R.id.stop);
        if (buttonView != null) {
            buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of the ringtone chain. Checks run in order: external storage mounted, a playlist
     * present, a valid index, the track not a live stream, and for ringtone type 1 a phone
     * service; the first failing check shows a long toast, and only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        boolean isStream = false;
        if (Radio76335.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem trackItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    trackItem = this.playlist.getItem(trackIndex);
                }
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        isStream = true;
                    }
                    String msg;
                    if (isStream) {
                        msg = this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(ringtoneType)});
                        Toast.makeText(this, msg, 1).show();
                    } else if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else {
            String msg = this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)});
            Toast.makeText(this, msg, 1).show();
        }
    }

    /**
     * Looks the view up on first use so it works before and after onStop clears other cached
     * views.
     */
    private void setTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = ((TextView)this.findViewById(R.id.time_current));
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Forces the time back to visible, because the timer may have stopped during the hidden phase.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Delegates to TimeFormatter.format, the same formatting updatePlaybackUi and the receiver
     * use.
     */
    private static String formatTimeOf(int playTime) {
        return TimeFormatter.format(playTime);
    }

    /**
     * First step of the ringtone chain when the app cannot write system settings: after the user
     * confirms, the system write-settings screen for this package opens with request code 50, and
     * onActivityResult continues from the pending fields.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2: {
                        Radio76335.this.pendingPermissionType = -1;
                        Radio76335.this.pendingTrackIndex = -1;
                        return;
                    }
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                        Radio76335.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio76335.this.pendingPermissionType = -1;
                        Radio76335.this.pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio76335.this.pendingPermissionType = -1;
                Radio76335.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager: a fresh playlist with
     * this screen's folder, shuffle mode and id is stored as the manager's current playlist, then
     * an EXPAND request carrying the four resource array ids asks for it to be filled and saved
     * afterwards. Progress stays on the refresh item until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status hides it.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76335.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio76335_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio76335/radio_playlist_16";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        // Repeat OFF is only a starting value; PlaylistManagerReceiver reapplies the screen's
        // current repeat mode when the expanded list arrives.
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio76335_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76335_track_files);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76335_track_titles);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76335_track_descriptions);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76335_track_types);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76335_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshItem();
    }

    /**
     * Makes trackIndex current in this screen's playlist, then, if the adapter has an item there
     * and a service reference exists, gives the service this playlist and sends the play action
     * with the index. Without a service reference only the index changes.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioItem audioItem = null;
        // recyclerView must already be set, which onCreate ensures.
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);
            this.startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi take the title from
            // the service.
            this.trackTitleView = null;
            // A service reference can outlive the binding after onServiceDisconnected, so the
            // connection is requested again in that case.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title survives recreation
     * through onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = ((TextView)this.findViewById(R.id.track_title));
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Maps ringtone types 1, 2 and 4 to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return this.getString(resId);
    }

    private static String buildEventName() {
        // Example: "Radio".toLowerCase() gives "radio", so the result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Shows this.playlist in the list, creating the adapter on first call and swapping its
     * playlist afterwards, then restores the saved scroll position and handles any pending
     * autoplay.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio76335));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        restoreScrollPosition();

        if (this.playlist != null && this.audioService != null) {
            // Autoplay starts only when the service is stopped, or paused on a different list, so
            // it never interrupts playback already running on any list.
            if (this.autoPlayTrack >= 0) {
                boolean isSameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameList)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The requested track is consumed even when nothing was started, so a later
                // refresh cannot replay it.
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean isSameList = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSameList)) {
                    this.playTrack(0);
                }
            } else {
                // Without a pending request nothing is reset; when the playlist or service is
                // still missing, the request stays pending for onServiceConnected.
                return;
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Resolves the shuffle mode from this screen's playlist first, then from the service, and
     * falls back to SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads "listIndex" from the activity's private preferences, defaulting to the top row, which
     * saveListPosition wrote.
     */
    private void restoreScrollPosition() {
        int listIndex;
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Preference file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the activity-private
     * file used for the list position.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", 0);
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, plus the
     * playlist's playback state name and current index; commit writes synchronously before the
     * method returns.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both a service and a playlist exist and the service's playlist isSameAs this
     * one; most UI updates and the audio receiver are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Handles the transport buttons and the shuffle and repeat indicators; actions that need the
     * service do nothing until it is connected.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    // Play always gives the service this screen's playlist first and starts at its
                    // current index, or at 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex = 0;
                  if (this.playlist != null) {
                      trackIndex = this.playlist.getCurrentIndex();
                  }
                  intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    Radio76335.buildEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only this playlist's cursor moves and the rows are redrawn.
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
              // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and announces the new
              // state.
              if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                  this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
              } else {
                  this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
              }
            } else if (viewId == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, and each press cycles OFF,
                // ONE_TRACK, ALL_TRACKS and back to OFF.
                Playlist.RepeatMode newMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (newMode) {
                    case OFF: {
                      this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                      this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                      this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio76335_activity_title);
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
        // Parent activity class names come from the activity_000_classes string array.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared ThemeChecker with the "material" key.
        return Radio76335.themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the app may now write settings and a request is pending, the chain moves on to the storage
     * permission step; otherwise the request is dropped. The base class sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermissionAndSet(this.pendingPermissionType, this.pendingTrackIndex);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up views, restores saved state, then obtains the playlist, either synchronously from
     * resources or by starting or awaiting the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio76335_activity_title);
        // The player controls live in a ViewStub; setInflatedId(-1) leaves the inflated root with
        // the id from its own layout, and the stub is hidden if inflation yields nothing.
        ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // The button lookups come after the stub is inflated, so buttons inside the inflated
        // controls can be found.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
      if (this.playButton != null) {
          this.playButton.setOnClickListener(this);
      }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; the layout manager is kept for saveListPosition
        // and restoreScrollPosition.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        if (this.defaultColor == -1) {
            this.defaultColor = StationNames.getDefaultIndex(this);
        }
        boolean gettingTrackMeta = false;
        if (savedInstanceState != null) {
            // gettingTrackMeta becomes true when the track info dialog was showing or a details
            // fetch was in progress, and it forces a playlist load with maximum age 0 below.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackMeta = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (savedInstanceState.getParcelable("GettingTrackInfo"));
            if (this.pendingTrackItem != null) {
                gettingTrackMeta = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The last title is put back immediately so the screen does not flash an empty title
            // while the service reconnects.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        // The autoplay extra is read only on a fresh launch, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is already loading, no second request is sent; the list will arrive
        // through the PLAYLIST_LOADED broadcast.
        boolean playlistIsLoading = Radio76335_PlaylistManager.isLoading(this);
        if (!playlistIsLoading) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio76335_track_types, R.array.Radio76335_track_files);
            if (this.playlistExpandable) {
                long max_age_millisecs;
                this.needRefreshAction = true;
                // 86400000 ms is 24 * 60 * 60 * 1000, one day, used unless track info state is
                // being restored.
                if (!this.showingTrackInfo && gettingTrackMeta == false) {
                    max_age_millisecs = 86400000L;
                } else {
                    max_age_millisecs = 0L;
                }
                this.startPlaylistLoad(max_age_millisecs);
            } else {
                // Non-expandable playlists are built directly from the four resource arrays and
                // shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio76335/radio_playlist_16";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio76335_track_files, R.array.Radio76335_track_titles, R.array.Radio76335_track_descriptions, R.array.Radio76335_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else if (savedInstanceState == null) {
            // While a load is already running on a fresh launch, only the flags are computed; the
            // playlist comes from the broadcast.
            this.playlistExpandable = (Playlist.isExpandable(this, R.array.Radio76335_track_types, R.array.Radio76335_track_files));
            this.needRefreshAction = this.playlistExpandable;
        }
        // Shows refresh progress when the running job is an expansion.
        if (playlistIsLoading && Radio76335_PlaylistManager.isExpanding(this)) {
            this.showRefreshItem();
        }

        // Volume keys on this screen adjust the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.rotation = display.getRotation();
        }
        // -1 makes applyToolbarColors take the colors from the theme until onToolbarSwatchReady
        // supplies real ones.
        this.applyToolbarColors(-1);
    }

    /**
     * Builds the managed dialogs once per id: 2 is the track info dialog, whose inflated view is
     * kept in trackInfoView for onPrepareDialog to fill, and 3 is the progress dialog shown while
     * details load. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                      Radio76335.this.showingTrackInfo = false;
                  }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                      Radio76335.this.showingTrackInfo = false;
                  }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog(3) creates it anew and starts another fetch.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                      if (Radio76335.this.trackInfoTask != null) {
                          Radio76335.this.trackInfoTask.cancel(true);
                          Radio76335.this.trackInfoTask = null;
                          Radio76335.this.pendingTrackItem = null;
                          Radio76335.this.removeDialog(3);
                      }
                  }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Share is shown as an always-visible action (2 is SHOW_AS_ACTION_ALWAYS) with the share icon,
     * or removed when sharing is off; refresh is kept only when needRefreshAction is set, and a
     * progress request that came before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
          if (item != null) {
              item.setShowAsAction(2);
          }
          if (item != null) {
              item.setShowAsAction(2);
              item.setIcon(R.drawable.ic_share_black_24dp);
          }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument variant receives the inflater and the already inflated
        // menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each entry uses the track index as its item id and the action as its group id, which
     * onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Info
     * needs a non-null item and ringtone also needs phone service.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(itemIndex)) {
                AudioItem audioItem = this.playlist.getItem(itemIndex);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneEnabled && this.hasPhoneService()) {
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad in the same container as onCreate.
        AdManager.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The details task is cancelled and the service reference dropped so no callback or later
        // call acts on a destroyed activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onTrackClick(int itemIndex) {
        // Negative indexes, such as a row without a position, are ignored.
        if (itemIndex < 0) {
            return;
        }
      playTrack(itemIndex);
        Radio76335.buildEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Handles the options menu; unhandled items fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                // The position is saved first so restoreScrollPosition can return to it once the
                // reloaded list is shown.
                this.saveListPosition();
                this.loadPlaylistFromResources();
                Radio76335.buildEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";
                String trackTitle = "";
              // Share prefers the service's now-playing text unless it is the no_track string,
              // appending the uri for remote items; without a loaded track it uses this playlist's
              // current item, and an empty result falls back to the default station name.
              if ((this.audioService != null) && (this.audioService.hasTrack())) {
                  trackTitle = this.audioService.getNowPlayingText();
                if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(this.getString(R.string.no_track)))) {
                    text = this.getString(R.string.listening_to, trackTitle);
                }

                  AudioItem audioItem = this.audioService.getCurrentItem();
                if ((audioItem != null) && (audioItem.isRemote())) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + audioItem.uri;
                }
              } else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
                  text = this.buildNowPlayingText(this.playlist.getCurrentItem());
              }

                if (text.length() == 0) {
                    text = this.getString(R.string.listening_to, StationNames.getName(this, this.defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on: {
              this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
              this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_single: {
              if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
              }
                break;
            }
            case R.id.repeat_mode_all: {
              if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
              }
                break;
            }
            case R.id.repeat_mode_off: {
              if (this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
              }
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The context menu item id carries the track index and the group id the action; an id of -1
     * and unknown groups go to the base class, and every handled group returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6: {
                // Group 6 stores the track and opens the progress dialog; onPrepareDialog starts
                // the fetch from pendingTrackItem.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        this.pendingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                }
                break;
            }
            case 14: 
            case 15: {
                this.playTrack(itemIndex);
                Radio76335.buildEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionAndSet(1, itemIndex);
                    } else {
                        this.requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionAndSet(2, itemIndex);
                    } else {
                        this.requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestStoragePermissionAndSet(3, itemIndex);
                    } else {
                        this.requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            }
            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String text = this.buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = this.getString(R.string.listening_to, StationNames.getName(this, this.defaultColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 16: {
                // Pause (16) and stop (17) act only when the chosen row is the current track of
                // the list the service is playing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                break;
            }
            case 11: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent openIntent;
                        // Each PendingIntent gets its own code from RequestCodes.next(), so the
                        // play intent and the reload intent do not replace each other.
                        int openRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String publicTitle = audioItem.title;
                        // The play intent carries the index, player type 3, the playlist id, the
                        // manager prefix, the title and a pending reload of the saved playlist, so
                        // playback can start after the download completes.
                        openIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
                        openIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", itemIndex);
                        openIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            openIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        openIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76335_PlaylistManager.getPrefix());
                        if (publicTitle != null && !publicTitle.isEmpty()) {
                            openIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", publicTitle);
                        }
                        Intent reloadPlaylistIntent = Radio76335_PlaylistManager.newLoadIntent(this, "Radio76335_playlist.json");
                        openIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), reloadPlaylistIntent, 0));
                        PendingIntent openPendingIntent = PendingIntent.getService(this, openRequestCode, openIntent, 0);
                        // With a bound cache service the download is requested directly; otherwise
                        // a DOWNLOAD intent with AUTOPLAY and the play intent starts
                        // AudioCacheService.
                        if (openPendingIntent != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, openPendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", openPendingIntent);
                                this.startService(serviceIntent);
                            }
                            Radio76335.buildEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    // Group 12 downloads without playing, and only downloadable tracks that are
                    // not live streams qualify.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent serviceIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                            this.startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling a download needs a bound cache service.
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 18: {
                boolean changed = false;
                if (this.audioService != null) {
                    if (this.playlist != null) {
                        // If the row is the track being played from this list, playback stops
                        // before the cache entry's size is set to 0; other rows only have their
                        // size reset, which needs the cache service.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getUri(itemIndex), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(itemIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            case 19: {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        // Deletion goes through the bound cache service, or through a DELETE
                        // intent when it is not bound.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(audioItem.uri);
                            break;
                        }
                        Intent serviceIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                        this.startService(serviceIntent);
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
      // The list position is saved every time the activity leaves the foreground, not only on
      // stop.
      this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For id 3, starts fetching details for pendingTrackItem; for id 2, fills the track info views
     * from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                final AudioItem trackItem = this.pendingTrackItem;
                if (trackItem != null) {
                    // Live streams fetch statistics only when isNewBadHtml(uri) is true; otherwise
                    // the dialog opens at once with StreamInfo.empty(), showing just the title.
                    if (trackItem.type.isLiveStream()) {
                        if (this.isNewBadHtml(trackItem.uri)) {
                            this.pendingTrackItem = trackItem;
                            StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamInfo streamInfo) {
                                    Radio76335.this.showTrackInfo(trackItem, streamInfo);
                                }
                            });
                            this.trackInfoTask = streamTask;
                            streamTask.execute(new String[] {trackItem.uri});
                            return;
                        }
                        this.showTrackInfo(trackItem, StreamInfo.empty());
                        return;
                    }
                    this.pendingTrackItem = trackItem;
                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo details) {
                            TrackInfo info = details;
                            Radio76335.this.trackInfoTask = null;
                            Radio76335.this.pendingTrackItem = null;
                            Radio76335.this.removeDialog(3);
                            // Missing details fall back to the item's own title, album, artist and
                            // year.
                            Radio76335.this.trackInfoTitle = info != null ? info.title : trackItem.title;
                            Radio76335.this.trackInfoAlbum = info != null ? info.album : trackItem.album;
                            Radio76335.this.trackInfoArtist = info != null ? info.artist : trackItem.artist;
                            Radio76335.this.trackInfoYear = info != null ? info.year : trackItem.year;
                            Radio76335.this.trackInfoShoutcast = "";
                            Radio76335.this.trackInfoDescription = trackItem.description;
                            Radio76335.this.trackInfoScrollY = 0;
                            Radio76335.this.showingTrackInfo = true;
                            Radio76335.this.showDialog(2);
                        }
                    };
                    // Asset tracks are read from the APK assets; other tracks go to UrlInfoTask
                    // with their uri.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetTask;
                        try {
                            String uri = trackItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : "Radio76335/radio_playlist_16";
                            // Example: folder "Radio76335/radio_playlist_16" and uri "a.mp3" give
                            // "Radio76335/radio_playlist_16/a.mp3"; a null or empty folder leaves
                            // the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(path)});
                            return;
                        } catch (IOException ioex) {
                            ioex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            // If the asset cannot be opened, the dialog still opens with the
                            // item's own title and description.
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio76335.this.removeDialog(3);
                                        Radio76335.this.fillTrackInfo(trackItem, null);
                                        Radio76335.this.trackInfoScrollY = 0;
                                        Radio76335.this.showingTrackInfo = true;
                                        Radio76335.this.showDialog(2);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    UrlInfoTask urlTask = new UrlInfoTask(listener);
                    this.trackInfoTask = urlTask;
                    urlTask.execute(new String[] {trackItem.uri});
                    return;
                }
                // With no pending track the progress dialog has nothing to wait for, so its
                // removal is posted.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio76335.this.trackInfoTask = null;
                            Radio76335.this.removeDialog(3);
                        }
                    });
                }
            }
        } else if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                // An empty title is replaced by the track_has_no_title string.
                String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                textView.setText(title);
            }
            View artistHeader = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            // Each section (artist, album, year, stream statistics, description) shows its
            // heading, divider and text only when the text is non-empty, and is GONE otherwise.
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            artistHeader = this.trackInfoView.findViewById(R.id.album_heading);
            artistLine = this.trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            artistHeader = this.trackInfoView.findViewById(R.id.year_heading);
            artistLine = this.trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            artistHeader = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            artistLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            artistHeader = this.trackInfoView.findViewById(R.id.description_heading);
            artistLine = this.trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(this.trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scroll = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                         // The scroll is posted so it runs after the restored text has been laid
                         // out.
                         scroll.post(new Runnable() {
                            @Override
                            public void run() {
                                scroll.scrollTo(0, Radio76335.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the permission types from requestStoragePermissionAndSet; a
     * granted result (grantResults[0] == 0) starts the set with ringtone type 1, 2 or 4. The
     * pending fields are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload on restart: an EXPANDED status expands from resources
        // again, SAVED loads the file with a one-day maximum age, and other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio76335_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The dialog scroll offset is read from the live view only while the dialog shows, so
        // otherwise the key is absent and onCreate's default of 0 applies.
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService with a START intent and player type 3; BIND_AUTO_CREATE creates the
     * service if needed. The three local receivers are registered only when not already
     * registered, and onStop unregisters each of them.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            Intent startIntent;
            this.bindRequested = true;
            (startIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class)).putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            this.bindService(startIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter audioReceiverFilter;
            (audioReceiverFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED")).addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioReceiverFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
            audioReceiverFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
            audioReceiverFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
            audioReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, audioReceiverFilter);
            }
        }
      if (this.ringtoneReceiver == null) {
        IntentFilter audioReceiverFilter;
        (audioReceiverFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET")).addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
        audioReceiverFilter.addCategory("android.intent.category.DEFAULT");
        this.ringtoneReceiver = new SetRingtoneReceiver();
        if (this.ringtoneReceiver != null) {
          this.broadcastManager.registerReceiver(this.ringtoneReceiver, audioReceiverFilter);
        }
      }

      if (this.playlistReceiver == null) {
            IntentFilter audioReceiverFilter;
            (audioReceiverFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76335.PlaylistManager.broadcast.PLAYLIST_LOADED")).addAction("com.qualato.Heavy.Metal.Radio.Radio76335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            audioReceiverFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76335.PlaylistManager.broadcast.PLAYLIST_SAVED");
            audioReceiverFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76335.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            audioReceiverFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76335.PlaylistManager.broadcast.ERROR");
            audioReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, audioReceiverFilter);
            }
        }
        // Uses whatever service reference is held; on first start it is still null, and
        // onServiceConnected refreshes again.
        this.updatePlaybackUi();
    }

    /**
     * Only when the service plays this list: sets the title if the cached title view was cleared,
     * shows the position or "0:00", restarts the once-per-second updater while playing, and shows
     * play or pause.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());

                }
                int position = this.audioService.getPosition();
                String text = position != -1 ? TimeFormatter.format(position) : "0:00";
                this.setTimeText(text);
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing the pending updater first keeps repeated calls from starting
                    // parallel one-second chains.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving.
        if (this.playlistExpandable && !Radio76335_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Both bind flags are cleared after unbinding so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
      if (this.ringtoneReceiver != null) {
          this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
          this.ringtoneReceiver = null;
      }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }

        // Views cached while visible are dropped so the next start looks them up again and the
        // title is reloaded from the service.
        this.trackTitleView = null;
        this.seekBar = null;
      this.hideRefreshItem();
    }

    private void updatePlayPauseButtons(boolean playerState) {
        // Pause is visible only while the service is playing this list; otherwise play is visible,
        // and the two never show at once.
        boolean isPlaying = (playerState && this.isPlayingCurrentPlaylist() ? true : false);
        if (this.playButton == null) {
            this.playButton = ((ImageButton)this.findViewById(R.id.play));
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = ((ImageButton)this.findViewById(R.id.pause));
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int accentColor, int bodyTextColor) {
        // An accent of -1 means no color, so the controls keep their background; -1 for the text
        // color makes applyToolbarColors read the theme.
        if (accentColor != -1) {
            this.toolbarColor = accentColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Expands the refresh item's action view to show progress; before the menu exists the request
     * is stored in startProgressWhenReady.
     */
    private void showRefreshItem() {
        MenuItem item = this.refreshMenuItem;
        boolean needStart = true;
        if (item != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            needStart = false;
        }
        this.startProgressWhenReady = needStart;
    }

    private void hideRefreshItem() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private static boolean isExternalStorageMounted() {
        // Environment.MEDIA_MOUNTED is the string "mounted".
        return "mounted".equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // From Android 6.0 writing system settings needs the user's grant via the settings screen;
        // older versions treat it as already allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

	/**
	 * Puts the seek bar, if one exists, and the time label back to zero.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			this.seekBar = ((SeekBar)this.findViewById(R.id.seekbar));
        }
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
        }
		this.setTimeText("0:00");
	}

    /**
     * The playlist reaches the manager through setCurrentPlaylist; the SAVE intent carries only
     * the file name.
     */
    private void savePlaylist() {
    Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76335.PlaylistManager.action.SAVE", null, this, Radio76335_PlaylistManager.class);
    intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76335_playlist.json");
    Radio76335_PlaylistManager.setCurrentPlaylist(this.playlist);
    this.startService(intent);
  }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Radio76335.isCacheEnabled();
        }
    }

		/**
		 * Mirrors AudioService broadcasts in the controls, ignoring all of them while the service
		 * is not playing this screen's list.
		 */
		public class AudioServiceReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();

				if (!isPlayingCurrentPlaylist()) {
					return;
				}

				if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
					// The STATE extra must hold the exact name of a PlaybackState constant for
					// valueOf.
					String stateString = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
					intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);

					switch (AudioService.PlaybackState.valueOf(stateString)) {
						// Paused shows play and blinks the time; Playing refreshes everything and
						// stops blinking; Preparing shows the new title and zeroed time; Stopped
						// resets progress and clears the title unless it is the no_track text.
						case Paused: {
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						}
						case Playing: {
							Radio76335.isPodcast();
							Radio76335.isLiveRadio();
							updatePlaybackUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						}
            case Preparing: {
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }
              updatePlayPauseButtons(true);
              stopBlinking();

              if (seekBar != null) {
                seekBar.setProgress(0);
              }
              setTimeText("0:00");
              break;
            }
						case Stopped: {
							resetProgress();
							updatePlayPauseButtons(false);
						  stopBlinking();
						  if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						  	setTrackTitle("");
							}
							break;
						}
						default:
							break;
					}

					// Rows are redrawn after every state change so the list's play markers follow
					// the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				  // The seek bar follows the position when present; the time label follows it
				  // either way.
				  if (seekBar != null) {
            int seekPos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);

            seekBar.setProgress(seekPos);
            setTimeText(TimeFormatter.format(seekPos));
          } else {
              Radio76335.isLiveRadio();
              int seekPos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
              setTimeText(TimeFormatter.format(seekPos));
          }

				} else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          Radio76335.isNowPlayingEnabled();
          String text = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");

          // Empty text shows the no_track string; when the service is stopped any other title is
          // blanked instead of restored.
          if ((text == null) || (text.length() == 0))  {
          	text = getString(R.string.no_track);
          } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
          	if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
          		text = "";
          	}
          }
          setTrackTitle(text);
				} else if (!"com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)
						&& "com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
					// Errors are shown in the title line when they carry a message.
					String text = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");

					if (text != null) {
						setTrackTitle(text);
					}
				}
			}
		}

    /**
     * Adopts playlists produced by Radio76335_PlaylistManager, keeping the screen's repeat and
     * shuffle modes and keeping the service in step.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.qualato.Heavy.Metal.Radio.Radio76335.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true only when a service exists and
                // either holds no list or holds one that isSameAs this screen's, which also
                // guarantees audioService is non-null below.
                boolean sameList = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                // Loaded lists keep the current repeat mode; shuffle comes from getPlaylistMode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentList = Radio76335_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                	playlist = currentList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    // A loaded list is saved again at once, while an expanded one is not, since
                    // loadPlaylistFromResources asked for a save after expanding.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    Radio76335.isPodcast();
                    Radio76335.isLiveRadio();
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                    Radio76335.isCacheEnabled();
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If nothing could be loaded, the list is rebuilt from the resource arrays
                // instead.
                loadPlaylistFromResources();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76335.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist currentList = Radio76335_PlaylistManager.getCurrentPlaylist();
                if (currentList != null) {
                    playlist = currentList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    Radio76335.isCacheEnabled();
                }
                // Expansion is over, so the refresh progress stops even when no playlist came
                // back.
                hideRefreshItem();

            } else if (!"com.qualato.Heavy.Metal.Radio.Radio76335.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.qualato.Heavy.Metal.Radio.Radio76335.PlaylistManager.broadcast.ERROR".equals(action)) {
              String text = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");

              if (text != null) {
                // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING stops
                // the refresh progress.
                PlaylistStatus status = PlaylistStatus.valueOf(text);
                switch (status) {
                  case ERROR_EXPANDING: {
                    hideRefreshItem();
                    break;
                  }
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
