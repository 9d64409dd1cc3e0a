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
 * Acts as its own click listener for the transport buttons and as the PlaylistAdapter's listener
 * for row taps and row context menus, so one instance routes every user action in the list and the
 * controls.
 */
public class Radio101797 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Managed dialog ids handled by onCreateDialog and onPrepareDialog; showing the progress
     * dialog is what starts a metadata fetch, and the info dialog only displays what that fetch
     * stored.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system screen that grants permission to change settings;
     * onActivityResult matches it to resume or drop the pending sound request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Sound request types. Each value is stored in pendingType and is also passed as the runtime
     * permission request code, so onRequestPermissionsResult can map the returned code straight
     * back to a RingtoneManager type.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION = 2;
    private static final int REQUEST_ALARM = 3;

    /**
     * Context menu group ids. The item id of every entry is the playlist position, so
     * onContextItemSelected picks the action from the group and the track from the item id.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE_ID = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_ID = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_ID = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE_ID = 4;
    private static final int CONTEXT_MENU_GROUP_VIEW_ID = 6;
    private static final int CONTEXT_MENU_GROUP_PLAY_FROM_CACHE_ID = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_ID = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_ID = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK_ID = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK_FROM_HERE_ID = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE_TRACK_ID = 16;
    private static final int CONTEXT_MENU_GROUP_STOP_TRACK_ID = 17;
    private static final int CONTEXT_MENU_GROUP_CLEAR_ID = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_ID = 19;

    private static boolean sIsFirstRun = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached with the "material" key.
     */
    private static ThemeChecker parentChecker = new ThemeChecker();

    /**
     * Index into StationNames; -1 means unset until onCreate picks the default, and the name at
     * this index is the fallback share text.
     */
    int listTheme = -1;
    private boolean retainingForConfigChange;
    /**
     * Type and playlist position of the sound request awaiting a permission answer; -1 in either
     * means nothing is pending. They are set before any prompt because the answer arrives later,
     * in a separate callback.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Player type read from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    // UI elements
    private Toast toast = null;
    /**
     * Tint for the transport buttons and text, replaced by applyToolbarColor with a theme or
     * swatch colour.
     */
    private int toolbarColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    /**
     * Set when the refresh progress should show but the refresh menu item does not exist yet;
     * onCreateOptionsMenu expands the item once it is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh entry; only expandable playlists set it, and it
     * is saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled from the fields
     * below in onPrepareDialog.
     */
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's description, saved in onSaveInstanceState and reapplied
     * after the dialog lays out.
     */
    int trackInfoScrollY;
    /**
     * Text shown in the info dialog. An empty or null value hides that section, and every one of
     * these values survives recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Feature switches checked both when the context menu is built and when an entry is chosen.
     * With the values given here only sharing is offered, and shareInMenu keeps the share action
     * pinned in the toolbar.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Next visibility the blinker applies to the time view; flipping it on each tick makes the
     * elapsed time flash while playback is paused.
     */
    private boolean timeVisible = false;
    private int controlsBackgroundColor;
    /**
     * Created with the activity on the main thread, so posting to it moves task callbacks back
     * onto the UI thread before they touch dialogs or fields.
     */
    private final Handler handler = new Handler();
    /**
     * Auto-play requests that wait for both a bound service and a playlist. autoPlayTrack is a
     * position from the launching intent, -1 for none, and autoPlayPending asks for track 0.
     * Whichever of onServiceConnected or refreshPlaylistView sees both first consumes them.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Local broadcast receivers registered in onStart, then unregistered and set to null in
     * onStop; null means not registered, which is what onStart tests.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bindService call in
     * flight so onStart does not issue a second one.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Service instance taken from the binder. It is null until a connection arrives, and every
     * control path checks it before sending intents.
     */
    private AudioService audioService;
    /**
     * Cache service taken from the cache connection's binder; while it is null, cache actions fall
     * back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Compared with a live stream's uri before a stream info fetch and saved with the instance
     * state. Declared volatile, so a write on one thread is visible to reads on another.
     */
    volatile String lastErrorPage;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog is up, and it is
     * saved so a recreated activity can tell that a fetch was interrupted.
     */
    AudioItem pendingAudioItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
     * stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The list shown on screen. After onServiceConnected or a manager broadcast adopts the shared
     * instance, it may be the very object the service plays.
     */
    private Playlist playlist;
    /**
     * True when the track resources need expansion by the playlist manager instead of being built
     * in place; decided in onCreate and saved across recreation.
     */
    private boolean playlistExpandable;
    private CacheTask adController;
    /**
     * Last text written to the title view, kept so it can be saved, restored and compared with the
     * no_track string.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Each tick flips the time view between visible and invisible. The blinker is started when
     * playback pauses, and it is stopped, with the view forced visible, on play, prepare or stop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });
    /**
     * Display rotation captured in onCreate, -1 if the default display is unavailable.
     */
    private int displayRotation = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private static String getAnalyticsEventName() {
        // Joins and lower-cases, so "Radio" + "_event" becomes "radio_event".
        return ("Radio" + "_event").toLowerCase();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio101797_activity_title);
    }

    /////////////////////////////////////////////////////////////////////////
    // AndromoActivity overrides

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the controls, the list and the playlist before the service is bound in onStart.
        // Restored state decides whether a track info fetch was interrupted, which in turn decides
        // how stale a saved playlist may be. Auto-play is only captured here and is acted on once
        // the service and the playlist both exist.
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the local receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio101797_activity_title);

        // The controls come from inflating radio_controls into the music_controls stub. An
        // inflated id of -1 (View.NO_ID) leaves the inflated root with the id from its own layout,
        // and a null result hides the stub.
        ViewStub transportControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (transportControlsStub != null) {
            transportControlsStub.setLayoutResource(R.layout.radio_controls);
            transportControlsStub.setInflatedId(-1);
            View controlsView = transportControlsStub.inflate();
            if (controlsView == null) {
                transportControlsStub.setVisibility(View.GONE);
            }
        }

        // Set up button handlers
        if (playButton == null) {
            // Buttons are looked up only if not already cached and wired only if present, so a
            // layout without one of them still works.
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

        // The local list view is copied into the fields so later code can reach its adapter and
        // its scroll position.
        final RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        this.recyclerView = recyclerView;
        this.layoutManager = layoutManager;

        // Keeps a theme index set earlier; otherwise takes the station default.
        if (listTheme == -1) {
            listTheme = StationNames.getDefaultIndex(this);
        }

        // Restore saved state if present
        boolean gettingTrackInfo = false;
        // Restores the dialog, fetch, status and refresh-action state written by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorPage = savedInstanceState.getString("LastBad7Html");
            // A saved item means a metadata fetch was running. pendingAudioItem is restored so
            // that, if the progress dialog is restored, its onPrepareDialog restarts the fetch,
            // and gettingTrackInfo forces a playlist reload below.
            AudioItem audioItem = pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (audioItem != null);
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

        // A notification click may have requested that we auto-play a track.
        // Capture the track number here but don't start playing until we
        // know the audio service and playlist are connected.
        Intent intent = getIntent();
        // Reads the extra only on a fresh launch, so recreating the activity does not replay the
        // auto-play.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Nothing asks for track 0 at creation; from here only the explicit track number can
        // trigger auto-play.
        autoPlayPending = false;

        // While the manager is already loading or expanding, no new request is sent, because a
        // result broadcast will deliver the playlist. Without restored state the flags are
        // recomputed from the resources, and the refresh progress is shown only during an
        // expansion.
        if (Radio101797_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio101797_track_types, R.array.Radio101797_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio101797_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Not busy: an expandable playlist is requested from the manager, and any other
            // playlist is built at once from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio101797_track_types, R.array.Radio101797_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload a saved playlist older than a day, or any saved playlist
                // while track info is being shown or fetched.
                long maxAge = ((!showingTrackInfo && !gettingTrackInfo) ? 24 * 60 * 60 * 1000 : 0);
                // With no dialog involved the allowed age is 24 × 60 × 60 × 1000 = 86,400,000 ms,
                // one day; with a dialog shown or a fetch interrupted it is 0.
                loadPlaylistIfStale(maxAge);
            } else {
                // Built with the same folder, modes and id as expandPlaylist, so a list made here
                // and one made by the manager carry matching identity data.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Radio101797/radio_playlist_55";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this, R.array.Radio101797_track_files, R.array.Radio101797_track_titles, R.array.Radio101797_track_descriptions, R.array.Radio101797_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }

        // Allow the user to adjust the volume for audio playback using the volume buttons.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the ad into the content layout; onDelayedAdLoad repeats this call.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = wm.getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyToolbarColor to take the colour from the toolbar theme instead of a swatch.
        applyToolbarColor(-1);
    }

    @Override
    public void onDestroy() {
        // Cancels a running fetch so its callback does not show dialogs for a destroyed activity,
        // then drops the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // The list position is saved here so refreshPlaylistView can restore it;
        // retainingForConfigChange is cleared on each pause.
        super.onPause();
        // Remember list scroll position
        saveListPosition();
        retainingForConfigChange = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system settings screen. If writing settings is now allowed, the stored
        // request continues into the storage permission step of applyTrackSound; otherwise it is
        // dropped. Both pending values must still be set, since a rationale dialog's negative
        // button clears them.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    applyTrackSound(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the view id. Transport actions go to the service as intents and do nothing
        // while it is unbound.
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                // The playlist is handed to the service before the play intent, so the index in
                // the intent refers to this list; with no playlist the index is 0. The player type
                // is 3, the only value this activity ever sets.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Previous and next go through the service only when it plays this playlist. Otherwise
            // they move the local list's current index and redraw the rows, or report that there
            // is no playlist.
            case R.id.prev:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            // Toggles between SHUFFLE and SEQUENTIAL based on getShuffleMode, so with no playlist
            // and no service the first tap turns shuffle on.
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or mode counts as
                // OFF, so the first tap then selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                }
                break;
        }
    }

    /**
     * Runs when the progress dialog is cancelled. removeDialog discards the dialog, so the next
     * showDialog builds and prepares a fresh one. Nothing happens when no task is running.
     */
    private void cancelTrackInfoTask() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingAudioItem = null;
            removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    /**
     * True only for a non-null uri that differs from lastErrorPage. With lastErrorPage null, any
     * non-null uri counts as new, which sends live streams to the network fetch.
     */
    private boolean isNewErrorPage(String currentNetworkHtml) {
        return (currentNetworkHtml != null && !currentNetworkHtml.equals(lastErrorPage));
    }

    /**
     * Clears the task fields at once, then posts the dialog work to the main-thread handler so it
     * can be called from a task callback. Live streams reach here with fetched stream info or
     * StreamInfo.empty().
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo shoutcast) {
        trackInfoTask = null;
        pendingAudioItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                StreamInfo info = shoutcast;
                String infoSummary;

                // No stream info: the title is the item's own, and an empty summary hides that
                // section in onPrepareDialog.
                if (info == null || info == StreamInfo.empty())  {
                    infoSummary = "";
                    trackInfoTitle = item.title;
                } else {
                    String separator = System.getProperty("line.separator");

                    // A non-empty song title is appended after a blank line: item "Station A"
                    // playing "Song" gives "Station A", two separators, then "Song".
                    trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + separator + separator + info.getSongTitle() : item.title;

                    // The summary is five lines joined by the system line separator: online or
                    // offline status (online for a non-zero status), current and unique listeners,
                    // peak, maximum and bitrate.
                    infoSummary = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                            + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                            + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                            + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                            + getString(R.string.metadata_bitrate, info.bitrate);
                }

                trackInfoShoutcast = infoSummary;
                // Stream items carry no artist, album or year here, so those sections are hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewErrorPage(item.uri);
            }
        });
    }

    /**
     * Both buttons share okHandler, which tells them apart by the which argument: the negative
     * button reaches its default branch and clears the pending request. Dismissing with back or a
     * tap outside goes to cancelListener instead.
     */
    private void showPermissionRationale(final String message,
                                         final DialogInterface.OnClickListener okHandler,
                                         final DialogInterface.OnCancelListener cancelListener) {
        // Ask the user to grant the permission
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okHandler)
                .setNegativeButton(android.R.string.cancel, okHandler)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Records the request first, because the permission answer arrives later in
     * onRequestPermissionsResult. When storage access is missing, the request code passed is the
     * type itself (1, 2 or 3), which that callback maps back; a rationale is shown first when the
     * platform advises one. When access is already granted, the sound is set at once and the
     * pending values are cleared.
     */
    private void applyTrackSound(int type, int track) {
        pendingType = type;
        pendingIndex = track;

        // Show a permission rationale if necessary, then request the permission
        // if the user agrees.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio101797.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio101797.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;

                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio101797.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Type 1 maps to the ringtone, 2 to the notification sound and 3 to the alarm; any
            // other value sets nothing but still clears the pending request.
            switch (type) {
                case REQUEST_RINGTONE:
                    setTrackAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    setTrackAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    setTrackAsRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Used when the app cannot yet write system settings. After the user agrees, the settings
     * screen for this package opens and the answer returns to onActivityResult with
     * REQUEST_CODE_WRITE_SETTINGS, which resumes the stored request. Declining or dismissing
     * clears it.
     */
    private void requestWriteSettingsAndSet(final int type, final int track) {
        pendingType = type;
        pendingIndex = track;

        // Ask the user to allow changing system settings, then open the
        // settings screen if they agree.
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Adds entries only for a valid index, each with the position as its item id. The info
        // entry needs a non-null item, the ringtone entry also needs telephony, and every other
        // entry follows its feature switch.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_VIEW_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE_ID, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_ID, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_ID, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE_ID, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The index is stored as the item ID
        int id = item.getItemId();
        // An item id of -1 carries no track and is left to the base class, as is any unknown
        // group; every handled group returns true.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Only stores the item and shows the progress dialog; onPrepareDialog starts the fetch
            // for pendingAudioItem.
            case CONTEXT_MENU_GROUP_VIEW_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingAudioItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Each sound group first checks settings access. With it, the flow goes on to the
            // storage permission in applyTrackSound; without it, requestWriteSettingsAndSet asks
            // for access and onActivityResult continues later.
            case CONTEXT_MENU_GROUP_RINGTONE_ID:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyTrackSound(REQUEST_RINGTONE, id);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_RINGTONE, id);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_NOTIFICATION_ID:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyTrackSound(REQUEST_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_NOTIFICATION, id);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_ALARM_ID:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyTrackSound(REQUEST_ALARM, id);
                    } else {
                        requestWriteSettingsAndSet(REQUEST_ALARM, id);
                    }
                }
                break;

            // Shares plain text built from the item, and when that text is empty the station name
            // is used instead. A missing item or playlist shows an error toast and nothing is
            // sent.
            case CONTEXT_MENU_GROUP_SHARE_ID:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, listTheme));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Only for downloadable items that are not live streams. Builds a play intent for this
            // track and playlist, including a pending intent that reloads the saved playlist, and
            // wraps it in a PendingIntent the cache service can fire once the download finishes.
            // Each PendingIntent gets a fresh code from RequestCodes.next(), since PendingIntents
            // with the same code and an equal intent are reused rather than created anew.
            case CONTEXT_MENU_GROUP_PLAY_FROM_CACHE_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent contentIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
                        contentIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", id);
                        contentIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            contentIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        contentIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio101797_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            contentIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio101797_PlaylistManager.newLoadIntent(this, "Radio101797_playlist.json");
                        contentIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, contentIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service takes the download directly; otherwise the
                            // same request goes to AudioCacheService as a DOWNLOAD intent with
                            // auto-play on.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without auto-play, under the same rule that the item must be
            // downloadable and not live.
            case CONTEXT_MENU_GROUP_CACHE_ID:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_CANCEL_ID:
                // Cancelling needs a bound cache service; with none, the entry does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_PLAY_TRACK_ID:
            case CONTEXT_MENU_GROUP_PLAY_TRACK_FROM_HERE_ID:
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_GROUP_PAUSE_TRACK_ID:
                // Pause and stop apply only when the service plays this playlist and the chosen
                // row is its current track; auto-play is switched off first.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_STOP_TRACK_ID:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_CLEAR_ID:
                // For the playing track, playback stops before the cached size is reset to 0; for
                // other tracks only the size is reset, which needs the cache service. The list
                // redraws only if something changed.
                if (audioService != null && playlist != null) {
                    boolean notify = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                        }
                        notify = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(id), 0);
                        notify = true;
                    }

                    if (notify) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_GROUP_DELETE_ID:
                // Deletes the cached copy through the bound cache service, or with a DELETE intent
                // when none is bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar when shareInMenu is set and removed otherwise.
        if (shareInMenu) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only when needed, so showRefreshAction can
        // expand it, and progress requested before the menu existed is shown now. Without it the
        // field is cleared, so later calls do nothing.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle choices still leave handled false, so the base class also gets those items;
        // repeat choices count as handled only when a playlist exists.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Share text priority: first the service's now-playing text (unless it is the no_track
            // string) followed by the item's uri for remote items, then the local current item,
            // then the station name. For a remote track titled Song the result is the listening_to
            // text for Song, a space, then its uri.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, listTheme));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.refresh:
                // Saves the scroll position first, because refreshPlaylistView restores it when
                // the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(Radio101797.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException; each caller passes one of the three.
     */
    private String getRingtoneTypeName(int type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage is mounted with read and write access.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks, in this order, storage, the playlist, a valid item, that the item is not a live
     * stream, and telephony for ringtones; each failure shows a toast and stops.
     * SetRingtoneService does the actual work with the item, the playlist folder and the type, and
     * reports back with broadcasts that SetRingtoneReceiver listens for.
     */
    private void setTrackAsRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(Radio101797.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Radio101797.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }
        if (audioItem == null) {
            Toast.makeText(Radio101797.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(Radio101797.this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones need a phone; notification and alarm sounds do not.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Radio101797.this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent setRingtoneIntent = new Intent(Radio101797.this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    private void expandPlaylist() {
        // Sends an EXPAND request for the track resources to the manager, which saves the result
        // to the JSON file afterwards. Before that, the manager's loaded-playlist slot gets a list
        // carrying this folder, the current shuffle mode, repeat off and this class's id. The
        // refresh progress then shows until PLAYLIST_EXPANDED or an expansion error arrives.
        Intent expandIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio101797.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio101797_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio101797/radio_playlist_55";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio101797_PlaylistManager.setLoadedPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio101797_track_files);
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio101797_track_titles);
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio101797_track_descriptions);
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio101797_track_types);
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio101797_playlist.json");
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll. Auto-play waits for the service: with it, a requested track plays when the
     * service is stopped, or paused on a different playlist, and otherwise autoPlayPending plays
     * track 0 under the same rule. Once checked, either request is consumed even if nothing plays.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio101797));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService == null) {
                return;
            }
            if (autoPlayTrack >= 0) {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!autoPlayPending) {
                return;
            } else {
                boolean playingCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrent)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
        // A vibrant colour of -1 leaves the controls background unchanged; the primary colour goes
        // to applyToolbarColor, where -1 also means use the theme.
        if (vibrantColor != -1) {
            controlsBackgroundColor = vibrantColor;
            LinearLayout transportControls = (LinearLayout)findViewById(R.id.music_controls);
            if (transportControls != null) {
                transportControls.setBackgroundColor(controlsBackgroundColor);
            }
        }

        applyToolbarColor(primaryColor);
    }

    /**
     * Chooses the tint: a given colour wins; with -1 it is the primary colour of the toolbar
     * theme, and if the theme attribute resolves to 0 the previous colour stays. Play, pause and
     * stop are tinted with SRC_IN, which keeps each icon's shape and replaces its colour, and the
     * title and time texts take the same colour.
     */
    private void applyToolbarColor(int primaryColor) {
        int toolbarTheme;
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
        } else {
            toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        }

        toolbarAccentColor = toolbarColor;
        toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), toolbarColor);
        }

        ImageView buttonImage = (ImageView)findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView)findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarColor);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }

        buttonImage = (ImageView)findViewById(R.id.stop);
        if (buttonImage != null) {
            buttonImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called each time a managed dialog is shown, including when the activity restores one after
     * recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Info dialog: filled only if one is meant to be shown and its view exists. The title
        // falls back to track_has_no_title. Artist, album, year, summary and description each show
        // their heading, line and text only when non-empty, and are hidden otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;
                View headingView, lineView;
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after the dialog lays out its new text, restoring
                            // a saved offset, or 0 for freshly fetched info.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Progress dialog: preparing it starts the fetch for pendingAudioItem. Live streams
            // fetch stream info over the network only when isNewErrorPage passes; otherwise they
            // show the item with empty info.
            final AudioItem audioItem = pendingAudioItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewErrorPage(audioItem.uri)) {
                        pendingAudioItem = audioItem;
                        StreamInfoTask.Listener shoutcastCallbacks = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(final StreamInfo shoutcast) {
                                showTrackInfo(audioItem, shoutcast);
                            }
                        };

                        // Start the Shoutcast task to query the HTML
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastCallbacks);
                        // Stored before executing, so a cancel that arrives during the fetch can
                        // reach the task.
                        trackInfoTask = shoutcastTask;

                        // Initiate the networking
                        shoutcastTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingAudioItem = audioItem;
                    // Files and assets fill title, artist, album and year from the file's tags,
                    // and the stream summary stays empty.
                    TrackInfoCallback metadataCallbacks = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo shoutcast) {
                            // The async task has finished - we no longer have one in
                            // progress.
                            trackInfoTask = null;
                            pendingAudioItem = null;

                            if (handler == null) {
                                return;
                            }

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                                    // The tag title wins when non-empty. When a TrackInfo arrived,
                                    // artist, album and year come from it even if those fields are
                                    // null, which hides their sections; the item's own values are
                                    // used only when no TrackInfo arrived.
                                    trackInfoTitle = shoutcast != null && shoutcast.title != null && shoutcast.title.length() > 0 ? shoutcast.title : audioItem.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = shoutcast != null ? shoutcast.artist : audioItem.artist;
                                    trackInfoAlbum = shoutcast != null ? shoutcast.album : audioItem.album;
                                    trackInfoYear = shoutcast != null ? shoutcast.year : audioItem.year;
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });

                        }
                    };

                    if (audioItem.isAsset()) {
                        // For assets based things, create an asset metadata retriever
                        AssetInfoTask assetMetadataTask = new AssetInfoTask(metadataCallbacks);
                        trackInfoTask = assetMetadataTask;

                        try {
                            String uri = audioItem.uri;
                            // The asset path joins the folder and the item's uri: folder
                            // Radio101797/radio_playlist_55 and uri song.mp3 give
                            // Radio101797/radio_playlist_55/song.mp3. An empty or null folder
                            // leaves the uri alone, and without a playlist the default folder is
                            // used.
                            String audioFolder = (playlist != null) ? playlist.folder : "Radio101797/radio_playlist_55";
                            String path = ((audioFolder != null && !"".equals(audioFolder)) ? audioFolder + "/" + uri : uri);

                            AssetFileDescriptor fd = getAssets().openFd(path);
                            assetMetadataTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException exception) {
                            // An asset that cannot be opened clears the fetch state and dismisses
                            // the progress dialog instead of showing info.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            if (handler == null) {
                                return;
                            }
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    } else {
                        // For non-asset things, create a URL metadata retriever
                        UrlInfoTask urlMetadataTask = new UrlInfoTask(metadataCallbacks);
                        // Other items are read from their uri by a URL task, which uses the same
                        // callback.
                        trackInfoTask = urlMetadataTask;
                        urlMetadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // No item to fetch, for example when the dialog is restored without one: the
                // progress dialog is removed, posted so this happens after preparation finishes.
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Each dialog is created once; removeDialog discards it, so the next show builds it again.
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a later save no
                                // longer records an open dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        cancelTrackInfoTask();
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the REQUEST_* type passed by applyTrackSound; on a grant the sound
        // is set for pendingIndex. Other codes go to the base class, and the pending request is
        // cleared in every case, granted or not.
        switch (requestCode) {
            case REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh on restart: an EXPANDED status triggers a new
        // expansion, and a SAVED one triggers a reload if the file is older than one day
        // (86,400,000 ms). Other statuses do nothing.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Radio101797_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding. Then releases the
        // cache task, the service binding and the three receivers, setting each to null or false
        // so onStart acquires them again.
        if (playlistExpandable && !Radio101797_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Stops progress updates on both views they may be scheduled on, and drops the cached seek
        // bar and title view so they are looked up again.
        if (timeView != null) timeView.removeCallbacks(progressUpdater);
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);

        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on each start, so a preference change made while stopped takes effect.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind, if needed, to the service
        if (!serviceBound && !serviceBinding) {
            // Binding is asynchronous, and onServiceConnected finishes the setup; the flag
            // prevents a second bind while one is pending.
            serviceBinding = true;
            Intent audioIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Request broadcast from the service
        if (audioServiceReceiver == null) {
            // Receivers are registered only if missing; onStop clears them, so each start
            // registers each receiver once.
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

        // Process ringtone and playlist broadcasts from the services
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
            IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio101797.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio101797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio101797.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio101797.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio101797.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Get current state from the service
        updateNowPlaying();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Writes the state that onCreate restores. The scroll offset is read from the live dialog
        // view, and only while the info dialog is shown.
        if (pendingAudioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingAudioItem);
        }
        savedInstanceState.putString("LastBad7Html", lastErrorPage);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /////////////////////////////////////////////////////////////////////////
    // Playlist methods

    private void loadPlaylistIfStale(long maxAgeMillis) {
        // Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis.
        // The answer comes back as one of the broadcasts registered in onStart, and
        // PLAYLIST_NOT_LOADED leads to expandPlaylist.
        Intent loadIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio101797.PlaylistManager.action.LOAD", null, Radio101797.this, Radio101797_PlaylistManager.class);
        loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio101797_playlist.json");
        loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        // The manager saves from its loaded-playlist slot, so the current list is placed there
        // before the SAVE request.
        Intent saveIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio101797.PlaylistManager.action.SAVE", null, Radio101797.this, Radio101797_PlaylistManager.class);
        saveIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio101797_playlist.json");
        Radio101797_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    // Brings a freshly loaded playlist in line with the one the audio service is playing.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Runs only with a service and a new list. If the service plays a playlist other than the
        // current one and not matching the new one, nothing changes. On a match, the new list's
        // current index is set to the service's track: the service's own index if it still points
        // at the service's current item, otherwise that item's position in the new list, found by
        // item or else by uri. The playback state is copied, then the service takes the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.equals((Object) playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showRefreshAction() {
        // Expands the refresh item into its progress view if the menu exists; otherwise records
        // the request so onCreateOptionsMenu can show it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Collapses the refresh item if present; either way no progress stays pending.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = false;
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Audio service control methods

    private boolean isPlayingCurrentPlaylist() {
        // True when the service is bound and holds a playlist that isSameAs this activity's list.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updateNowPlaying() {
        // Syncs the controls only when the service holds this playlist. The title is rewritten
        // only when the cached title view was cleared, as after onStop or playTrack, and the time
        // shows the position or 0:00. While playing, the updater is removed and then rescheduled
        // for 1000 ms, so only one copy is pending.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                setTimeText((currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeView != null) {
                        timeView.removeCallbacks(progressUpdater);
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(final String title) {
        // statusText follows every title change so it can be saved and compared.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(final String time) {
        // The time view is looked up once and reused; a missing view is skipped.
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }

        if (timeView != null) {
            timeView.setText(time);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is visible and play hidden only when playback is on and the playlist is this one;
        // any other case shows play.
        boolean playingCurrent = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void playTrack(int trackNumber) {
        // Moves the playlist's current index, then plays only if the adapter has an item at that
        // position and the service is bound. The title view reference is cleared so
        // updateNowPlaying rewrites the title. When unbound, the play intent itself is used to
        // bind, and onServiceConnected updates the screen.
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackNumber) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackNumber);
            startService(intent);
            trackTitleView = null;
            if (serviceBound) {
                updateNowPlaying();
            } else {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Playlist list control methods

    private Playlist.ShuffleMode getShuffleMode() {
        // Priority: the playlist's mode, then the service's, then SEQUENTIAL.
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

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Applies the mode to both the local and the service's playlist, then stores its enum name
        // under PLAYLIST_MODE; commit writes synchronously. A null or empty message shows no
        // toast.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getAudioPreferences();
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

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Same pattern for repeat: the service, the playlist, then REPEAT_MODE in the same
        // preference file.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getAudioPreferences();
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

    private void restoreListPosition() {
        // Reads listIndex from this activity's private preferences, 0 by default, and scrolls
        // there.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listItem = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listItem);
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Preference file for the shuffle and repeat modes, separate from the per-activity file
        // that holds the list position.
        return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", MODE_PRIVATE);
    }

    private void saveListPosition() {
        // Stores the first fully visible row, or 0 when no row is fully visible, plus the playback
        // state name and the current index when a playlist exists.
        if (layoutManager != null) {
            int listEntry = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listEntry == RecyclerView.NO_POSITION) {
                listEntry = 0;
            }

            SharedPreferences.Editor editor;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listEntry);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, then appends a
     * space and the uri for remote items. With no title it is the uri alone, and a null item gives
     * an empty string. The result is always wrapped in listening_to. With title Song: album A and
     * artist B give Song (A, B), only year 1999 gives Song (1999), and no extras give Song.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Build the now playing text
        String nowPlayingText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += title + " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }

                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }

                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /////////////////////////////////////////////////////////////////////////
    // Support methods

    private void showToast(String message) {
        // A single Toast is reused, so a new message replaces the text of the one on screen
        // instead of queuing another.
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

    private boolean isCachedFilePresent(String fileName) {
        // Needs a bound cache service and a non-empty name, then checks for the file at the path
        // the service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 (API 23) settings access is not a runtime permission, so this returns
        // true.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    private boolean hasTelephony() {
        // A missing telephony service counts as telephony; only a phone type of NONE rules it out.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /////////////////////////////////////////////////////////////////////////
    // Timers and Tasks

    private Runnable progressUpdater = new Runnable() {
        // Shows the position on the seek bar when present and on the time text, with -1 shown as
        // 0:00, and reposts itself 1000 ms later while playing, on whichever view it updated.
        // Nothing happens without a service.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles the cache service's entries for this playlist with the files
     * on disk and with the service's playback. The radio field must be assigned before execute,
     * and the loop stops at the next row once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio101797 radio;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean hadChanges = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                // When NetworkState.isWifi() is false, every cached file counts as absent, so
                // pinned items are unpinned and downloaded ones are reset.
                boolean hasConnection = NetworkState.isWifi();
                boolean allowDownloads = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean playingCurrent = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another list, comparing with AudioItem.empty() makes
                    // no row current.
                    AudioItem currentAudioItem = (playingCurrent) ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = radio.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = AudioItem.areSame(audioItem, currentAudioItem);
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem item = radio.audioCacheService.getItem(uri);
                                // Pinned but the file is missing: unpin. Downloaded and present:
                                // pin. Downloaded and missing: reset to NONE.
                                if (item.pinned) {
                                    boolean isCached = hasConnection && radio.isCachedFilePresent(item.fileName);

                                    if (!isCached) {
                                        radio.audioCacheService.setItemPinned(uri, false);
                                        hadChanges = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = hasConnection && radio.isCachedFilePresent(item.fileName);

                                    if (isCached) {
                                        radio.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    hadChanges = true;
                                }

                                // The state is read from the item fetched before the updates
                                // above. A queued item still starts its download if downloads are
                                // allowed, and a PLAYING or STREAMING item that is not the current
                                // track becomes STOPPED.
                                CacheItem.CacheState cacheState = item.state;
                                if (allowDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            radio.audioCacheService.startDownload(audioItem.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playingCurrent || !isCurrent) {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        hadChanges = true;
                                    }
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped service leaves it as
                            // it is.
                            if (playingCurrent && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    hadChanges = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    hadChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service: only the file reconciliation runs.
                    int size = radio.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = radio.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem item = radio.audioCacheService.getItem(uri);
                                if (item.pinned) {
                                    boolean isCached = hasConnection && radio.isCachedFilePresent(item.fileName);

                                    if (!isCached) {
                                        radio.audioCacheService.setItemPinned(uri, false);
                                        hadChanges = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = hasConnection && radio.isCachedFilePresent(item.fileName);

                                    if (isCached) {
                                        radio.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    hadChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }

            return Boolean.valueOf(hadChanges);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass changed something and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean hadChanges = (Boolean)result;

            if (!isCancelled() && hadChanges) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // Service binding

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs asynchronously after bindService. Marks the service bound, refreshes the controls
        // and starts the blink if this playlist is paused. An empty service gets this playlist; a
        // matching one replaces the local list, so both share one object and the adapter shows it;
        // a different one is left playing. Pending auto-play runs afterwards.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Get the proxy reference to the audio service. Mark as bound,
            // then update the now playing state to match the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            updateNowPlaying();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Hand our playlist to the service, or adopt the service's copy if it is the same one.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }

                // Autoplay the track if needed
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its last value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Takes the service from the binder and marks it bound, then selects audio_cache.dat and
        // requests a load of Radio101797_cache.dat, in that order.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio101797_cache.dat");
        }

        // Clears the bound flag and adController; the service reference is kept.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            adController = null;
        }
    };

    /////////////////////////////////////////////////////////////////////////
    // Broadcast receivers

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service holds this playlist. The STATE extra must
         * name a PlaybackState constant, since valueOf throws on any other name or on null.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Paused shows play and starts blinking. Playing and preparing show pause and
                    // stop the blinking with the time visible; preparing also resets the position
                    // and takes the new title.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped: the seek bar is looked up if needed and reset along with the time,
                    // and the title is cleared unless it is null or already the no_track string.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            break;
                        }

                        setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so they can reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when present and the time text in either
                // case; a missing extra reads as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; while the service is stopped, new text is blanked
                // unless the title already reads no_track.
                String title = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message when one is given.
                String errorMessage = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED: whether the service should take the new list is decided before the swap, while
         * playlist still holds the old list. The current repeat and shuffle modes carry over to
         * the loaded list, which is then synced with the service, shown and saved again.
         * NOT_LOADED falls back to expansion.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.Radio101797.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean mustTransferRepeatAndShuffleMode = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist plist = Radio101797_PlaylistManager.getLoadedPlaylist();
                if (plist == null) {
                    return;
                }

                playlist = plist;
                playlist.repeatMode = mode;
                playlist.shuffleMode = shuffleMode;

                syncWithServicePlaylist(playlist);

                refreshPlaylistView();
                savePlaylist();

                if (mustTransferRepeatAndShuffleMode) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }

                updateNowPlaying();
                if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio101797.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio101797.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.qualato.Heavy.Metal.Radio.Radio101797.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED follows the same steps without the save, since expandPlaylist asked the
                // manager to save after expanding, and hides the refresh progress even when no
                // list is available.
                boolean mustTransferRepeatAndShuffleMode = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist plist = Radio101797_PlaylistManager.getLoadedPlaylist();
                if (plist != null) {
                    playlist = plist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (mustTransferRepeatAndShuffleMode) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio101797.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Errors only matter while expanding, where they end the refresh progress. A
                // missing status is ignored, and an unknown one makes valueOf throw.
                String statusName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }

                PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;

                    default:
                        break;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
