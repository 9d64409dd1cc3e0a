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
 * The activity is its own click listener for the control buttons and the adapter's row-tap and
 * row-menu listener, so the adapter reports a row only by its playlist index and this class turns
 * that index into a service intent or a context menu.
 */
public class Radio76333 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    // Private constants
    private static final int PERMISSION_REQUEST_WRITE_RINGTONE
            = 1;
    /**
     * Request codes 1 to 3 pass through requestRingtoneAccess, the rationale dialog and
     * onRequestPermissionsResult, and each path maps them back to the matching RingtoneManager
     * sound type.
     */
    private static final int PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND
            = 2;
    private static final int PERMISSION_REQUEST_WRITE_ALARM_SOUND
            = 3;
    /**
     * Identifies the return from the system write-settings screen in onActivityResult, kept apart
     * from the permission codes 1 to 3 so the two kinds of result cannot be confused.
     */
    private static final int ACTIVITY_REQUEST_MANAGE_WRITE
            = 50;

    // Player type handed to the audio service
    private static final int RADIO_PLAYER_TYPE = 3;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog builds each dialog once,
     * and onPrepareDialog runs on every show to refill or start work.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each context-menu item uses its group id for the action and its item id for the row's
     * playlist index, so onContextItemSelected reads the action from getGroupId and the track from
     * getItemId.
     */
    private static final int MENU_GROUP_SOUND = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    /**
     * Groups 11 to 19 have handlers in onContextItemSelected, while onCreateTrackContextMenu adds
     * only the info, ringtone, sound, alarm and share groups.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_FROM_CACHE = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET = 18;
    private static final int MENU_GROUP_DELETE = 19;

    // Private static fields
    private static boolean startupPending = true;

    // Configuration
    private static AndromoActivity.ThemeChecker andromoHelper = new AndromoActivity.ThemeChecker();

    // Private fields

    private boolean retainingInstance;

    // Playlist - initialized on create
    private Playlist playlist;
    /**
     * When true and no explicit track is requested, the service connection and refreshPlaylistView
     * play index 0; onCreate sets it false and it is cleared after the first attempt.
     */
    private boolean autoPlayPending;
    /**
     * Index from the launching intent's AutoPlayTrack extra, -1 when none; whichever of
     * onServiceConnected and refreshPlaylistView first has both a playlist and the service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Prevents a second bindService while one is in flight: onStart binds only when neither this
     * nor serviceBound is set, and onStop clears both after unbinding.
     */
    private boolean bindRequested = false;

    // Audio player
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * with its play intent while this is false.
     */
    private boolean serviceBound = false;
    /**
     * Created and registered in onStart only when null, and unregistered and nulled in onStop, so
     * a non-null value means it is registered.
     */
    private AudioServiceReceiver audioReceiver;

    // Set ringtone service
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Receives load, expand, save and error results from the playlist manager service; same
     * create-on-start, drop-on-stop rule as the audio receiver.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts stay inside this app's process, so only intents sent through the same
     * LocalBroadcastManager reach the receivers registered on it.
     */
    private LocalBroadcastManager broadcastManager;

    // Caching variables
    private CacheTask pendingDialog;
    /**
     * Cancelled and dropped in onStop so a background cache walk does not outlive the visible
     * screen.
     */
    private CacheSyncTask syncTask;

    /**
     * Set by cacheConnection; while null, the download and delete actions fall back to starting
     * AudioCacheService with an intent, and cancel and reset do nothing.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    // Track info
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog so a rotation keeps the reading position; every new track starts at 0.
     */
    int trackInfoScrollY;
    /**
     * Text for the info dialog, filled by showTrackInfo or the file-metadata callback before
     * DIALOG_TRACK_INFO is shown; saved and restored so a recreated dialog can be refilled without
     * fetching again.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist,
            trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched: set before DIALOG_GET_TRACK_INFO is shown, read in
     * onPrepareDialog, cleared when the fetch finishes or is cancelled, and saved as a Parcelable
     * so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI equal to this value makes onPrepareDialog skip the network query and show empty
     * stream data; the value is kept across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True while the info dialog is open; its OK button and cancel clear it, and onPrepareDialog
     * fills the view only while it is set.
     */
    boolean showingTrackInfo;

    // On-demand playlists
    private boolean playlistExpandable;

    /**
     * Index passed to StationNames.getName for the fallback share text; -1 until onCreate fills it
     * from StationNames.getDefaultIndex.
     */
    int colorIndex = -1;

    // Menu and action bar
    private boolean progressWhenReady;
    /**
     * Records that refresh progress should start once the options menu exists; showRefreshItem
     * sets it when refreshMenuItem is still null, and onCreateOptionsMenu acts on it.
     */
    private boolean refreshNeeded;
    /**
     * Kept only when refreshNeeded is set; otherwise the refresh item is removed from the menu and
     * this stays null.
     */
    private MenuItem refreshMenuItem;

    // Views
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cached view lookups: setTrackTitle, setElapsedText and resetProgress reload them with
     * findViewById when null, and onStop nulls titleView and seekBar so they are looked up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Reused by showToast so a new status replaces the text of the visible toast instead of
     * queueing another one.
     */
    private android.widget.Toast toast = null;
    /**
     * Last text passed to setTrackTitle; saved in instance state and compared with the no_track
     * string to decide whether a stop clears the title.
     */
    private String statusText;

    // Music control button views
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Pending permission request
    private int pendingRequestCode = -1;
    /**
     * Request code and playlist index waiting for a settings or permission result; -1 means
     * nothing pending, and every result path resets both to -1.
     */
    private int pendingPermissionItem = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Color styles for main and toolbar
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Overwritten by applyToolbarColors from the theme or the toolbar swatch; primaryColor tints
     * the control icons and texts.
     */
    private int secondaryColor = 0xDFFFFFFF;

    // Toolbar cover photo color match
    private int toolbarColor;

    // Options
    private boolean ringtoneAllowed = false;
    /**
     * Switches for the row context menu and toolbar share action; with these values only share is
     * offered, and the ringtone entry also needs telephony.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Flipped on each blinker tick so the elapsed time alternates between visible and invisible.
     */
    private boolean toggleVisible = false;
    /**
     * Created with the activity on the main thread, so results from background metadata tasks are
     * posted here before they touch dialogs or the fields the UI reads.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate, -1 when the display cannot be read.
     */
    private int lastRotation = -1;

    // Public overrides

    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        // Sets up the controls and list, restores saved state, reads the auto-play extra, then
        // either asks the playlist manager to load an expandable playlist or builds a fixed one
        // from resource arrays. If the manager is already loading or expanding, no list is built
        // here and the result arrives through PlaylistManagerReceiver after onStart registers it.
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the receivers with it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        this.setToolbarTitle(R.string.Radio76333_activity_title);

        // Get the audio UI controls
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        // The stub is pointed at the radio control layout before inflating; an inflated id of -1
        // leaves the new root with the id from its own layout, and a null result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not cached yet, and the activity is the listener, so
        // onClick dispatches on the view id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // Setup audio list view
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never alter its own size, so it can skip
        // relayout of the whole view on updates.
        this.recyclerView.setHasFixedSize(true);

        // Set the layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Only the first onCreate of this instance fills the station index.
        if (this.colorIndex == -1) {
            this.colorIndex = StationNames.getDefaultIndex(this);
        }

        // Restore any instance state variables
        boolean trackInfoPending;
        // On recreation the track-info and action-bar state comes back from the bundle; a saved
        // pendingTrackItem counts as pending info even if the dialog was not open, which later
        // forces an immediate playlist reload.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState
                .getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
                    0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // Writing the restored text into the title view shows the now-playing line before
                // the service reconnects.
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        // Get the auto-play track, if any
        Intent intent = this.getIntent();
        // The auto-play extra is read only on a first launch; after recreation the same intent is
        // ignored so a rotation does not restart playback.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.
                    getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Index 0 is never auto-played on start; only an explicit AutoPlayTrack extra plays a
        // track.
        this.autoPlayPending = false;

        // Restore from manager, if possible
        if (!Radio76333_PlaylistManager.isLoadingOrExpanding(this)) {

            // Is the playlist expandable?
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio76333_track_types,
                    R.array.Radio76333_track_files);

            // Attempt to load if it is expandable
            if (this.playlistExpandable) {

                // Force a reload
                this.refreshNeeded = true;

                // Reload a saved playlist older than a day, or any while track info is pending
                long rebuildMillis = 86400000L;
                // 86400000 ms is 24 hours, passed as MAX_AGE_MILLISECS; a playlist saved 25 hours
                // earlier exceeds it, while with track info pending or showing the value 0 is
                // passed instead.
                if (this.showingTrackInfo || trackInfoPending) {
                    rebuildMillis = 0;
                }
                // The load runs in the manager service; success or failure comes back as a
                // broadcast, and failure triggers expandPlaylist.
                this.startPlaylistLoad(rebuildMillis);
            } else {

                // Build the playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same folder is the fallback asset prefix in onPrepareDialog and the folder
                // expandPlaylist uses, so the three must stay in step.
                builder.folder = "Radio76333/radio_playlist_51";
                builder = builder.fromResources(this,
                        R.array.Radio76333_track_files,
                        R.array.Radio76333_track_titles,
                        R.array.Radio76333_track_descriptions,
                        R.array.Radio76333_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Neither this.playlist nor audioService is set yet in onCreate, so
                // getPlaylistMode yields SEQUENTIAL here.
                builder.shuffleMode = this.getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the activity's class name, as in expandPlaylist, so a fixed build and
                // an expanded build of this screen share one id.
                builder.id = this.getClass().getName();
                this.playlist = builder.build();

                // Repopulate the UI
                this.refreshPlaylistView();
            }
        } else {

            // Was the playlist expandable?
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the expandable and refresh flags are
                // recomputed from resources; after recreation they came from the bundle.
                this.refreshNeeded = this.playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio76333_track_types,
                                R.array.Radio76333_track_files);
            }

            // Still expanding - show the refresh progress
            if (Radio76333_PlaylistManager.isExpanding(this)) {
                // The options menu may not exist yet, so showRefreshItem may only record
                // progressWhenReady for onCreateOptionsMenu to act on.
                this.showRefreshItem();
            }
        }

        // Set the volume control to the music stream
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the banner ad
        LinearLayout adContainer = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        // onDelayedAdLoad repeats this load into the same container.
        AdManager.loadAd(this, adContainer);

        // Remember the display rotation
        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            // getRotation returns one of the Surface rotation constants.
            this.lastRotation = display.getRotation();
        }

        // Apply the theme colors to the controls
        this.applyToolbarColors(-1);
    }

    /**
     * Tints the play, pause and stop icons and the title and time texts with primaryColor. An
     * argument of -1 means read the primary color from the theme named by the toolbar_theme
     * attribute; any other value, such as the swatch color from onToolbarSwatchReady, is used as
     * given. If the attribute resolves to 0 with -1 given, primaryColor keeps its previous value.
     */
    private void applyToolbarColors (int toolbarColor)
    {
        // Use the theme's color unless a color is given
        if (toolbarColor == -1) {
            int appTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (appTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.resolveTheme(this, appTheme));
                this.primaryColor = toolbarColor;
            }
        } else {
            this.primaryColor = toolbarColor;
        }
        // secondaryColor defaults to the primary color and is derived from the theme only when the
        // attribute is set; this method does not apply it to any view.
        this.secondaryColor = this.primaryColor;
        int appTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (appTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.resolveTheme(this, appTheme), this.primaryColor);
        }
        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackText = (TextView) this.findViewById(R.id.track_title);
        if (trackText != null) {
            trackText.setTextColor(this.primaryColor);
        }

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }

        ImageView stop = (ImageView) this.findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public void onDelayedAdLoad ()
    {
        // Loads the banner into the same container as onCreate once the superclass signals a
        // delayed load.
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adContainer);
    }

    // Appearance overrides

    @Override
    protected String getActivityTypeForAnalytics ()
    {
		return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return this.getString(R.string.Radio76333_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray ()
    {
        // Parent class names come from a string-array resource rather than code.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity ()
    {
        return false;
    }

    /**
     * Reachability of the parent screen is delegated to the shared theme checker with the theme
     * name material.
     */
    @Override
    protected boolean isParentReachable ()
    {
        // Resolve the theme
        return Radio76333.andromoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled ()
    {
        return true;
    }

    @Override
    protected void setContentView ()
    {
        // Every view id looked up in this class must exist in this layout or in the inflated radio
        // controls.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Runs on every showDialog after onCreateDialog built the dialog once. For DIALOG_TRACK_INFO
     * it copies the trackInfo fields into the inflated view, hiding each heading, divider and text
     * trio whose value is null or empty. For DIALOG_GET_TRACK_INFO it starts the metadata fetch
     * for pendingTrackItem, so showing the progress dialog is what triggers the query.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {

        // Fill in the track information dialog
        case DIALOG_TRACK_INFO:
            // The view exists only after onCreateDialog, and showingTrackInfo is false once the
            // user dismissed the dialog, so both are required before filling.
            if (this.showingTrackInfo && this.trackInfoView != null) {

                // Update the title
                TextView titleText = (TextView) this.trackInfoView.findViewById(
                        R.id.title_text);
                if (titleText != null) {
                    String title = this.trackInfoTitle;
                    // A missing title is replaced with the track_has_no_title string, whereas the
                    // optional fields below are hidden when empty.
                    if (title == null || title.length() == 0) {
                        title = this.getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }

                // Update the artist
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Example: artist empty and album set hides the artist heading, line and text
                // while the album rows stay visible.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Update the album
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // Update the year
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                // Year follows the same rule: all three views shown with text, or all three
                // hidden.
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Update the Shoutcast/Icecast info
                View shoutcastHeading = this.trackInfoView.
                        findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.
                        findViewById(R.id.shoutcast_text);
                // The stream status block is empty for files, so its rows are hidden for anything
                // but a stream with data.
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Update the description
                View descriptionHeading = this.trackInfoView.
                        findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.
                        findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.
                        findViewById(R.id.description_text);
                // Only a visible description restores the saved scroll position, since the scroll
                // view holds the long description text.
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.
                                findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until after layout; a ScrollView clamps
                            // scrollTo to its content height, so scrolling before the text is
                            // measured would land short.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run ()
                                {
                                    scrollView.scrollTo(0, Radio76333.this.trackInfoScrollY);
                                }
                            } );
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        // Occurs when we are about to start getting track info
        case DIALOG_GET_TRACK_INFO:

            // Held in a final local so the callbacks below still have the item after
            // pendingTrackItem is cleared.
            final AudioItem item = this.pendingTrackItem;

            if (item != null) {

                // Are we streaming audio? If so, start an async task to query the stream
                if (item.type.isLiveStream()) {
                    // Live streams are queried over the network by StreamInfoTask unless
                    // hasTitleChanged returns false, in which case empty stream info is shown at
                    // once.
                    if (this.hasTitleChanged(item.uri)) {
                        this.pendingTrackItem = item;
                        StreamInfoTask.Listener listener =
                                new StreamInfoTask.Listener()
                        {
                            @Override
                            public void onStreamInfo (StreamInfo result)
                            {
                                // showTrackInfo posts its UI work to the handler, so the thread
                                // this listener runs on does not matter.
                                Radio76333.this.showTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        // Stored so the progress dialog's cancel listener and onDestroy can stop
                        // it.
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {

                        // Ignore shoutcast info
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    // One callback serves both the asset and URL tasks: it clears the task fields,
                    // then on the handler closes the progress dialog and fills the info fields
                    // from the file's tags, using the playlist item's title when the tag title is
                    // missing or empty.
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo (final TrackInfo info)
                        {
                            Radio76333.this.trackInfoTask = null;
                            Radio76333.this.pendingTrackItem = null;
                            if (Radio76333.this.handler != null) {
                                Radio76333.this.handler.post(new Runnable()
                                {
                                    @Override
                                    public void run ()
                                    {
                                        Radio76333.this.removeDialog(DIALOG_GET_TRACK_INFO);

                                        // Show the file's own metadata
                                        String title = info != null ? info.title : null;
                                        Radio76333.this.trackInfoTitle =
                                                title != null && title.length() > 0 ? title : item.title;
                                        // With no info, album, artist and year become empty
                                        // strings so onPrepareDialog hides their rows; a null tag
                                        // value hides its row the same way.
                                        Radio76333.this.trackInfoAlbum = info != null ? info.album : "";
                                        Radio76333.this.trackInfoArtist = info != null ? info.artist : "";
                                        Radio76333.this.trackInfoYear = info != null ? info.year : "";
                                        // Files have no stream status, so that section is always
                                        // hidden for them.
                                        Radio76333.this.trackInfoShoutcast = "";
                                        Radio76333.this.trackInfoDescription = item.description;
                                        Radio76333.this.trackInfoScrollY = 0;
                                        Radio76333.this.showingTrackInfo = true;
                                        Radio76333.this.showDialog(DIALOG_TRACK_INFO);
                                    }
                                } );
                            }
                        }
                    };

                    // Is this an embedded file?
                    if (item.isAsset()) {

                        // Start an async task to get the file info
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        // Stored before execute so a cancel during the asset open can still find
                        // it.
                        this.trackInfoTask = assetTask;

                        // Attempt to open the asset file
                        try {
                            String filepath = item.uri;
                            // Asset paths are relative to the playlist folder, or the built-in
                            // folder while no playlist is loaded: uri song.mp3 becomes
                            // Radio76333/radio_playlist_51/song.mp3. A null or empty folder leaves
                            // the uri unchanged.
                            String folder = this.playlist != null ? this.playlist.folder : "Radio76333/radio_playlist_51";
                            if (folder != null && !"".equals(folder)) {
                                filepath = folder + "/" + filepath;
                            }
                            // openFd throws IOException when the asset cannot be opened, which
                            // leads to the catch below.
                            AssetFileDescriptor afd = this.getAssets().openFd(filepath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {

                            // Go through the same motion without actual info
                            e.printStackTrace();
                            // On failure the task fields are cleared and the info is still shown
                            // with empty stream data, so the progress dialog closes and the item
                            // title and description still appear.
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable()
                                {
                                    @Override
                                    public void run ()
                                    {

                                        // Show the track info
                                        Radio76333.this.showTrackInfo(item,
                                                StreamInfo.empty());
                                    }
                                } );
                            }
                        }
                    } else {

                        // Read the remote file's metadata
                        UrlInfoTask urlTask = new UrlInfoTask(listener);
                        // Remote files are read by URL on a background task and report through the
                        // same callback.
                        this.trackInfoTask = urlTask;
                        urlTask.execute(new String[]{item.uri});
                    }
                }
            } else {

                // Nothing to display. Defer the removal
                if (this.handler != null) {
                    // With no pending item the progress dialog is removed on a later turn of the
                    // handler rather than during its own preparation.
                    this.handler.post(new Runnable()
                    {
                        @Override
                        public void run ()
                        {

                            // Cancel the dialog
                            Radio76333.this.removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    } );
                }
            }
            break;

        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items and passes the rest to the superclass. Repeat items count as
     * handled only when a playlist exists, while the shuffle items change the mode yet still
     * report false, so the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                // Stop goes to the service as an intent built from the action string the service
                // supplies, aimed at the service's runtime class.
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            // The scroll position is saved first so refreshPlaylistView can scroll the rebuilt
            // list back to it.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();

                // Update analytics
                Radio76333.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text is chosen in order: the service's now-playing text plus the uri for a
            // remote item, else the playlist's current item, else the station name. The no_track
            // string counts as no text. Example: text Song and remote uri u give listening_to of
            // Song, a space, then u.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String statusText = this.audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0 &&
                            !statusText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to,
                                statusText);
                    }
                    AudioItem nowPlaying = this.audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += nowPlaying.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem nowPlaying = this.playlist.getCurrentItem();
                    shareText = this.getNowPlayingText(nowPlaying);
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to,
                            StationNames.getName(this, this.colorIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        // Handled items stop here; everything else reaches the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    // Event overrides

    @Override
    protected void onRestart ()
    {
        // Only expandable playlists react on restart. The manager's stored status decides the
        // step: EXPANDED starts a new expansion and returns, SAVED reloads the file with the
        // 24-hour age limit, and any other status leaves the current list.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio76333_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores every value onCreate reads back, under the same keys. The scroll offset is written
     * only while the info dialog is showing, so otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Save any track item to complete information
        if (this.pendingTrackItem != null) {
            // Saving the pending item lets the recreated activity treat the info request as still
            // pending and reload the playlist at once.
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        // Save the last bad track title
        outState.putString("LastBad7Html", this.lastBadHtml);

        // Preserve the track information dialog
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);

        // Preserve the action bar and track title state
        outState.putBoolean("StartProgressWhenActionReady",
                this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable",
                this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onPause ()
    {
        // Saving the position on every pause lets restoreListPosition scroll back whenever the
        // list is rebuilt.
        super.onPause();

        // Save the list view position
        this.saveListPosition();
        // Cleared on each pause and set by onRetainCustomNonConfigurationInstance, which runs
        // during a configuration change.
        this.retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance ()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume ()
    {
        super.onResume();
    }

    /**
     * Binds the audio service once per start, registers the three receivers if not registered,
     * then refreshes the now-playing UI. The bind intent carries the START action and
     * RADIO_PLAYER_TYPE; BIND_AUTO_CREATE creates the service if needed, and onServiceConnected
     * finishes setup asynchronously.
     */
    @Override
    public void onStart ()
    {
        super.onStart();

        // Retrieve desired player type
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Setup and bind the audio service
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;

            // Start and bind the audio service
            Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE",
                    RADIO_PLAYER_TYPE);
            this.bindService(intent, this.serviceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register as an audio receiver
        if (this.audioReceiver == null) {

            // Create the intent filter
            IntentFilter audioFilter =
                    new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
            // The audio receiver takes state, now-playing text, position, track and error
            // broadcasts; all filters add CATEGORY_DEFAULT, which the sender's intents must match.
            audioFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");

            // Specify the category and register
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver,
                        audioFilter);
            }
        }
        // The ringtone receiver listens for the ringtone service's success and error broadcasts.
        if (this.ringtoneReceiver == null) {

            // Create the intent filter
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");

            // Specify the category and register
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver,
                        ringtoneFilter);
            }
        }
        // Playlist manager results come back here as broadcasts rather than return values, because
        // the manager runs as a separate service.
        if (this.playlistReceiver == null) {

            // Create the intent filter
            IntentFilter playlistFilter =
                    new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76333.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction(
                    "com.qualato.Heavy.Metal.Radio.Radio76333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76333.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                    "com.qualato.Heavy.Metal.Radio.Radio76333.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76333.PlaylistManager.broadcast.ERROR");

            // Specify the category and register
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver,
                        playlistFilter);
            }
        }

        // Populate the UI from the latest playlist
        this.updateNowPlayingUi();
    }

    @Override
    protected void onUserLeaveHint ()
    {
    }

    /**
     * Inflates the radio menu, pins share to the action bar with its icon when showShareAction is
     * set, and keeps refresh only when refreshNeeded. If a refresh began before the menu existed,
     * progressWhenReady makes showRefreshItem start the progress now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {

            // No share action
            menu.removeItem(R.id.share);
        }
        // refreshMenuItem is reset on each menu creation, so it always refers to the current
        // menu's item or null.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.showRefreshItem();
            }
        } else {

            // No refresh action
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs once per id until removeDialog. The info dialog inflates audio_track_info into
     * trackInfoView for onPrepareDialog to fill, and both ways of dismissing it clear
     * showingTrackInfo so a recreation does not reopen it.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        Dialog dialog;
        switch (id) {

            // Track information dialog
            case DIALOG_TRACK_INFO:

                // Inflate the dialog's contents
                this.trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick (DialogInterface dialog,
                                        int which)
                                {
                                    Radio76333.this.showingTrackInfo = false;
                                }
                            } )
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public void onCancel (DialogInterface dialog)
                                {
                                    Radio76333.this.showingTrackInfo = false;
                                }
                            } )
                        .create();
                break;

            // Progress dialog for fetching track information
            case DIALOG_GET_TRACK_INFO:

                // Indeterminate progress while metadata is fetched; cancelling it stops the task
                // and removes the dialog so the next request builds a new one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel (DialogInterface dialog)
                        {
                            // Acts only while a task is running; a finished task has already
                            // removed the dialog through its own callback.
                            if (Radio76333.this.trackInfoTask != null) {
                                Radio76333.this.trackInfoTask.cancel(true);
                                Radio76333.this.trackInfoTask = null;
                                Radio76333.this.pendingTrackItem = null;
                                Radio76333.this.removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    } );
                break;

            // Otherwise, fallback to base class
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onBackPressed ()
    {
        super.onBackPressed();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding it, cancels the cache sync, unbinds the service, unregisters the receivers, stops
     * the progress ticker and drops cached views. Clearing bindRequested lets the next onStart
     * bind again.
     */
    @Override
    public void onStop ()
    {
        super.onStop();

        // Save the expandable playlist unless the manager is busy with it
        if (this.playlistExpandable && !Radio76333_PlaylistManager.isSavingOrExpanding(this)) {
            // savePlaylist publishes this.playlist to the manager before starting the save.
            this.savePlaylist();
        }

        // Cancel and discard any pending sync task
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // Unbind the audio service
        if (this.serviceBound) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The progress updater reposts itself every second while playing, so its queued callback
        // is removed here to end the ticking.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }

        // Kill member view and controls
        this.titleView = null;
        this.seekBar = null;
        // Collapses the refresh progress and clears progressWhenReady, so a later menu creation
        // does not restart it.
        this.hideRefreshItem();
    }

    @Override
    public void onDestroy ()
    {
        // Cancelling the metadata task keeps its callback from showing dialogs on a destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Finishes the storage permission step for the three sound requests: when the first grant
     * result is GRANTED, the pending playlist index is set as the matching sound type. An empty
     * result array, as when the request is interrupted, counts as denial. Unknown codes go to the
     * superclass, and the pending fields are cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode,
            String[] permissions,
            int[] grantResults)
    {
        switch (requestCode) {

            case PERMISSION_REQUEST_WRITE_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionItem,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionItem,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_WRITE_ALARM_SOUND:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingPermissionItem,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending request
        this.pendingRequestCode = -1;
        this.pendingPermissionItem = -1;
    }

    // View.OnClickListener methods

    @Override
    public void onClick (View v)
    {
        // Dispatches on view id. Play, pause and stop go to the service whenever it is bound.
        // Previous and next go to the service only while it holds this playlist; otherwise they
        // just move this playlist's current index and redraw the list, so a track can be chosen
        // before playing.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {

                // Play the current track
                if (this.audioService != null) {
                    Intent intent;
                    // The service gets this playlist before the play intent, so TRACK_INDEX
                    // indexes into it; with no playlist the index sent is 0.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = RADIO_PLAYER_TYPE;
                    intent = new Intent(this.audioService.getPlayAction(),
                            null, this, this.audioService.getClass());
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE",
                            RADIO_PLAYER_TYPE);
                    this.startService(intent);

                    // Update analytics
                    Radio76333.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist also guarantees audioService is non-null for the calls
                // below.
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {

                    // User is navigating through queue. Change the current track.
                    if (this.playlist != null) {
                        this.playlist.previous();

                        // Notify the adapter
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(),
                            null, this, this.audioService.getClass());
                    this.startService(intent);
                } else {

                    // User is navigating through queue. Change the current track.
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);

                        // Notify the adapter
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, which prefers
                // this playlist's mode over the service's, and shows a toast for the new state.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Toggle between Off > One track > All tracks
                Playlist.RepeatMode mode = this.playlist != null && this.playlist.repeatMode != null ?
                        this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF with a toast each time; a
                // missing playlist or mode counts as OFF, so the first tap then selects ONE_TRACK.
                switch (mode) {

                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            this.getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            this.getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF,
                            this.getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
            }
        }
    }

    // PlaylistAdapter.TrackClickListener methods

    @Override
    public void onTrackClick (int index)
    {
        // Negative indices, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0) {
            return;
        }
        this.playTrack(index);

        // Update analytics
        Radio76333.getEventName();
        this.getActivityTitleForAnalytics();
    }

    // PlaylistAdapter.TrackMenuListener methods

    @Override
    public void onCreateTrackContextMenu (ContextMenu menu, int viewId)
    {
        // viewId is the row's playlist index and becomes every item's id, so the selected item
        // tells onContextItemSelected which track to act on. An invalid index leaves the menu
        // empty.
        if (this.playlist != null && this.playlist.isValidIndex(viewId)) {
            AudioItem item = this.playlist.getItem(viewId);
            if (item != null) {

                // Set the item title
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_INFO, viewId, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                // A valid index without an item still gets a generic header and the remaining
                // actions, but no info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the menu items for the current track
            if (this.ringtoneAllowed && this.hasTelephony()) {
                // Ringtone needs both the option and a phone radio; the other sounds need only
                // their option.
                menu.add(MENU_GROUP_RINGTONE, viewId, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(MENU_GROUP_SOUND, viewId, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(MENU_GROUP_ALARM, viewId, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(MENU_GROUP_SHARE, viewId, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the action from the item's group and the track index from its id. Each recognised
     * group returns true even when it did nothing, such as with no playlist; unrecognised groups
     * and items whose id is -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        int viewId = item.getItemId();
        if (viewId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_GROUP_RINGTONE:
                    if (this.ringtoneAllowed) {
                        // Sound actions need permission to write system settings, checked only on
                        // API 23 and newer; without it, requestWriteSettingsAccess sends the user
                        // to the settings screen and onActivityResult resumes with
                        // requestRingtoneAccess.
                        if (this.canWriteSettings()) {
                            this.requestRingtoneAccess(PERMISSION_REQUEST_WRITE_RINGTONE, viewId);
                        } else {
                            this.requestWriteSettingsAccess(PERMISSION_REQUEST_WRITE_RINGTONE, viewId);
                        }
                    }
                    break;
                case MENU_GROUP_SOUND:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtoneAccess(PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND, viewId);
                        } else {
                            this.requestWriteSettingsAccess(PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND, viewId);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestRingtoneAccess(PERMISSION_REQUEST_WRITE_ALARM_SOUND, viewId);
                        } else {
                            this.requestWriteSettingsAccess(PERMISSION_REQUEST_WRITE_ALARM_SOUND, viewId);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (this.shareAllowed) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem sourceItem = this.playlist.getItem(viewId);
                            if (sourceItem != null) {
                                String shareText = this.getNowPlayingText(sourceItem);
                                // The station-name fallback applies only if getNowPlayingText
                                // returns an empty string.
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to,
                                            StationNames.getName(this, this.colorIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).
                                    show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                // Track info
                case MENU_GROUP_INFO:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(viewId);
                        if (infoItem != null) {
                            // The order matters: onPrepareDialog reads pendingTrackItem to start
                            // the fetch when showDialog prepares the progress dialog.
                            this.pendingTrackItem = infoItem;
                            this.showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(viewId);
                        // Only downloadable items that are not live streams can be cached; others
                        // are skipped without a message.
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {

                            // Play and download the file
                            int requestCode = RequestCodes.next();
                            Playlist trackPlaylist = this.playlist;
                            String title = item1.title;

                            // Audio player intent
                            Intent playIntentSvc = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntentSvc.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", viewId);
                            playIntentSvc.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE",
                                    RADIO_PLAYER_TYPE);

                            // Playlist ID to persist
                            if (trackPlaylist != null) {
                                playIntentSvc.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID",
                                        trackPlaylist.id);
                            }
                            playIntentSvc.putExtra(
                                    "com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio76333_PlaylistManager.getActionPrefix());

                            // Track title to save
                            if (title != null && !title.isEmpty()) {
                                playIntentSvc.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
                            }

                            // Playlist load intent
                            Intent loadIntent = Radio76333_PlaylistManager.createLoadIntent(this,
                                    "Radio76333_playlist.json");
                            playIntentSvc.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            // Schedule the audio service to kick off on completion
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode,
                                    playIntentSvc, 0);
                            if (playIntent != null) {

                                // Start the cache service
                                if (this.cacheService != null) {
                                    // The bound path calls the cache service directly; the intent
                                    // below carries the same uri, the autoplay flag and the
                                    // PendingIntent.
                                    this.cacheService.download(item1.uri, false, true, playIntent);
                                } else {
                                    Intent intent = new Intent(
                                        "com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
                                        item1.uri);
                                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY",
                                        true);
                                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT",
                                        playIntent);
                                    this.startService(intent);
                                }

                                // Update analytics
                                Radio76333.getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem item1 = this.playlist.getItem(viewId);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {

                            // Just download the file for future use
                            if (this.cacheService != null) {
                                // Without autoplay the file is only cached; the intent path sets
                                // AUTOPLAY false to match.
                                this.cacheService.startDownload(item1.uri);
                            } else {
                                Intent intent = new Intent(
                                    "com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item1 = this.playlist.getItem(viewId);
                        if (item1 != null) {
                            this.cacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_FROM_CACHE:
                    // Both play groups go through playTrack, which plays whether or not the file
                    // is cached.
                    this.playTrack(viewId);

                    // Update analytics
                    Radio76333.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case MENU_GROUP_PAUSE:
                    // Pause and stop apply only when the service holds this playlist and the row
                    // is its current track, so a menu on another row cannot pause the one playing.
                    if (this.audioService != null && this.playlist != null &&
                            this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(viewId)) {
                        this.audioService.playerType = RADIO_PLAYER_TYPE;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getPauseAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (this.audioService != null && this.playlist != null &&
                            this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                            this.playlist.isCurrentIndex(viewId)) {
                        this.audioService.playerType = RADIO_PLAYER_TYPE;
                        this.audioService.setAutoPlay(false);
                        Intent intent = new Intent(this.audioService.getStopAction(),
                                null, this, this.audioService.getClass());
                        this.startService(intent);
                    }
                    break;

                case MENU_GROUP_RESET:
                    // Stops playback when the row is the service's current track of this playlist,
                    // and resets the cached size to 0 whenever the cache service is bound; updated
                    // is true if either happened, and only then is the list redrawn.
                    if (this.audioService != null && this.playlist != null) {
                        boolean updated = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(viewId)) {
                            this.audioService.playerType = RADIO_PLAYER_TYPE;
                            this.audioService.setAutoPlay(false);
                            this.audioService.stopPlayback();
                            if (this.cacheService != null) {
                                this.cacheService.setItemSize(this.playlist.getUri(viewId), 0);
                            }
                            updated = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(viewId), 0);
                            updated = true;
                        }

                        // Refresh the list
                        if (updated) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case MENU_GROUP_DELETE:
                    if (this.playlist != null) {
                        // Deleting uses the bound cache service when present, otherwise a DELETE
                        // intent with the same uri.
                        AudioItem item1 = this.playlist.getItem(viewId);
                        if (item1 != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(item1.uri);
                            } else {
                                Intent intent = new Intent(
                                    "com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item1.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:

                    // Otherwise, allow base class to handle it
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Returns radio_event.
     */
    private static String getEventName ()
    {
        String eventName = "Radio".toLowerCase();
        return eventName + "_event";
    }

    // Internal request callbacks

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // After the user returns from the write-settings screen, permission is checked again
        // instead of trusting resultCode; when granted and a request is pending, the flow moves on
        // to the storage permission step.
        if (requestCode == ACTIVITY_REQUEST_MANAGE_WRITE) {

            // Continue on with the original request
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingPermissionItem != -1) {
                    this.requestRingtoneAccess(this.pendingRequestCode,
                            this.pendingPermissionItem);
                }
            } else {

                // User did not accept. Clear and exit
                this.pendingRequestCode = -1;
                this.pendingPermissionItem = -1;
            }
        }

        // Always call the base class
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second stage of setting a sound: records the request, then asks for WRITE_EXTERNAL_STORAGE
     * if it is not held, showing a rationale dialog first when the system says one is due. With
     * the permission already held, setAsSound runs at once and the pending fields are cleared;
     * otherwise onRequestPermissionsResult finishes the job.
     */
    private void requestRingtoneAccess (int requestCode,
            int itemCode)
    {

        // Save the pending request and item for the callback
        this.pendingRequestCode = requestCode;
        this.pendingPermissionItem = itemCode;

        // Ask for permission to write to external storage if not granted yet
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show the dialog indicating why we need the permission and wait for response
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick (DialogInterface dialog,
                                int which)
                        {
                            switch (which) {

                                // Uses the stored pendingRequestCode, still set because only the
                                // negative and cancel paths clear it.
                                case DialogInterface.BUTTON_POSITIVE:

                                    // Continue with permission request
                                    ActivityCompat.requestPermissions(Radio76333.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            Radio76333.this.pendingRequestCode);
                                    break;

                            // Otherwise, erase the pending request
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Negative falls through to default, so any button but OK drops
                                // the request.
                                default:
                                    Radio76333.this.pendingRequestCode = -1;
                                    Radio76333.this.pendingPermissionItem = -1;
                            }
                        }
                    }, new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel (DialogInterface dialog)
                        {
                            Radio76333.this.pendingRequestCode = -1;
                            Radio76333.this.pendingPermissionItem = -1;
                        }
                    } );
                return;
            }

            // Request the permission immediately and wait for a result
            ActivityCompat.requestPermissions(this, new String[]{
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            // The result arrives in onRequestPermissionsResult with the same request code.
            return;
        }

        // Otherwise, process the request immediately
        switch (requestCode) {

        case PERMISSION_REQUEST_WRITE_RINGTONE:
            this.setAsSound(itemCode,
                    RingtoneManager.TYPE_RINGTONE);
            break;

        case PERMISSION_REQUEST_WRITE_NOTIFICATION_SOUND:
            this.setAsSound(itemCode,
                    RingtoneManager.TYPE_NOTIFICATION);
            break;

        case PERMISSION_REQUEST_WRITE_ALARM_SOUND:
            this.setAsSound(itemCode,
                    RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        // Clear the pending code
        this.pendingRequestCode = -1;
        this.pendingPermissionItem = -1;
    }

    /**
     * Asks the manager service to load the saved JSON playlist no older than rebuildMillis; the
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void startPlaylistLoad (long rebuildMillis)
    {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76333.PlaylistManager.action.LOAD", null,
                this, Radio76333_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
                "Radio76333_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                rebuildMillis);
        this.startService(intent);
    }

    /**
     * Builds the info text for a stream. The task fields are cleared at once, and the dialog work
     * is posted to the handler so it runs on the activity's thread whichever thread calls this.
     */
    private void showTrackInfo (final AudioItem item, final StreamInfo result)
    {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable()
            {
                @Override
                public void run ()
                {

                    // Close any outstanding progress dialog
                    Radio76333.this.removeDialog(DIALOG_GET_TRACK_INFO);

                    // The stream may or may not be reachable
                    String shoutcastInfo;
                    // The shared StreamInfo.empty() instance, compared by identity, means no data.
                    // A real result puts the song title below the item title: item Station and
                    // song Track give Station, two line separators, then Track; an empty song
                    // title leaves just Station.
                    if (result != null && result != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // Set the stream title
                        String songTitle = item.title;
                        if (result.getSongTitle().length() > 0) {
                            songTitle = item.title +
                                    lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        Radio76333.this.trackInfoTitle = songTitle;

                        // Show the shoutcast info
                        shoutcastInfo = Radio76333.this.getString(
                                result.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        // Status lines follow: online or offline (status other than 0 means
                        // online), current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        shoutcastInfo += lineSeparator + Radio76333.this.getString(
                                R.string.metadata_current_listeners,
                                Integer.valueOf(result.currentListeners),
                                Integer.valueOf(result.uniqueListeners));
                        shoutcastInfo += lineSeparator + Radio76333.this.getString(
                                R.string.metadata_peak_listeners,
                                Integer.valueOf(result.peakListeners));
                        shoutcastInfo += lineSeparator + Radio76333.this.getString(
                                R.string.metadata_max_listeners,
                                Integer.valueOf(result.maxListeners));
                        shoutcastInfo += lineSeparator + Radio76333.this.getString(
                                R.string.metadata_bitrate,
                                Integer.valueOf(result.bitrate));
                    } else {

                        // If no stream info, just display the title
                        Radio76333.this.trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    Radio76333.this.trackInfoShoutcast = shoutcastInfo;

                    // Streams carry no file metadata
                    Radio76333.this.trackInfoArtist = "";
                    // Artist, album and year are emptied so onPrepareDialog hides their rows for
                    // streams.
                    Radio76333.this.trackInfoAlbum = "";
                    Radio76333.this.trackInfoYear = "";

                    // Display the track description
                    Radio76333.this.trackInfoDescription = item.description;

                    // Show the track information in a dialog
                    Radio76333.this.trackInfoScrollY = 0;
                    // Setting the flag before showDialog lets onPrepareDialog fill the view.
                    Radio76333.this.showingTrackInfo = true;
                    Radio76333.this.showDialog(DIALOG_TRACK_INFO);

                    Radio76333.this.hasTitleChanged(item.uri);
                }
            } );
        }
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml; with lastBadHtml null, any
     * non-null URI gives true.
     */
    private boolean hasTitleChanged (String filename)
    {
        return filename != null && !filename.equals(this.lastBadHtml);
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which can be a different
     * object, then stores it as PLAYLIST_MODE with commit, which writes synchronously. The toast
     * is optional; the options menu passes null.
     */
    private void setShuffleMode (Playlist.ShuffleMode mode, String status)
    {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist playlist = null;

        // Get the service's playlist, if any
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // Change the shuffle mode in shared preferences
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                editor.commit();
            }
        }

        // Show a toast if a status is specified
        if (status != null && status.length() > 0) {
            this.showToast(status);
        }
    }

    /**
     * The service gets the mode through its own setRepeatMode rather than by editing its playlist,
     * and the mode is stored as REPEAT_MODE in the same preferences as the shuffle mode.
     */
    private void setRepeatMode (Playlist.RepeatMode mode, String status)
    {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        // Change the repeat mode in shared preferences
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }

        // Show a toast if a status is specified
        if (status != null && status.length() > 0) {
            this.showToast(status);
        }
    }

    /**
     * Before API 23 writing system settings needed no runtime grant, so older devices always pass.
     */
    private boolean canWriteSettings ()
    {
        boolean result;

        // Only API 23 and newer require this check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * First stage of setting a sound on API 23 and newer: explains the need, then on OK opens the
     * system write-settings screen for this app with startActivityForResult, so onActivityResult
     * can resume with the stored request and item.
     */
    private void requestWriteSettingsAccess (final int requestCode,
            final int itemCode)
    {

        // Save the pending request and item for the callback
        this.pendingRequestCode = requestCode;
        this.pendingPermissionItem = itemCode;

        // Show the dialog indicating why we need the permission and wait for response
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick (DialogInterface dialog,
                        int which)
                {
                    switch (which) {

                        case DialogInterface.BUTTON_POSITIVE:

                            // Show the device settings
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package scheme opens this app's entry in the write-settings
                            // screen.
                            intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                            Radio76333.this.startActivityForResult(intent, ACTIVITY_REQUEST_MANAGE_WRITE);
                            break;

                    // Otherwise, erase the pending request
                    case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            Radio76333.this.pendingRequestCode = -1;
                            Radio76333.this.pendingPermissionItem = -1;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel (DialogInterface dialog)
                {
                    Radio76333.this.pendingRequestCode = -1;
                    Radio76333.this.pendingPermissionItem = -1;
                }
            } );
    }

    /**
     * True when the device has a phone radio, and also when no TelephonyManager is returned, so
     * ringtone options disappear only when the type is known to be PHONE_TYPE_NONE.
     */
    private boolean hasTelephony ()
    {
        TelephonyManager telephonyMgr =
                (TelephonyManager) this.getSystemService(
                        Context.TELEPHONY_SERVICE);
        return telephonyMgr == null
                || telephonyMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Empty or null text shows nothing; otherwise the single toast is created once and its text
     * replaced.
     */
    private void showToast (String text)
    {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = android.widget.Toast.makeText(this, "",
                        Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Receives colors picked for the toolbar: a vibrant color other than -1 becomes the control
     * panel background, and primaryColor drives the foreground through applyToolbarColors, which
     * falls back to the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady (int vibrantColor, int primaryColor)
    {
        // Color the background of the music controls
        if (vibrantColor != -1) {

            // Store the toolbar color
            this.toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        // Set the foreground colors to match
        this.applyToolbarColors(primaryColor);
    }

    /**
     * Formats an item as its title followed by album, artist and year in parentheses, listing only
     * non-empty parts, appends the uri for remote items, and uses the bare uri when there is no
     * title. Example: title T, artist A, year Y, no album gives T (A, Y); a remote item adds a
     * space and its uri. The result is always wrapped in listening_to, even when empty.
     */
    private String getNowPlayingText (AudioItem nowPlaying)
    {
        String statusText = "";
        if (nowPlaying != null) {

            // Get the title, album, artist and year
            String title = nowPlaying.title;
            if (title != null && title.length() > 0) {
                String album = nowPlaying.album;
                String artist = nowPlaying.artist;
                String year = nowPlaying.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Show any additional metadata
                if (hasAlbum || hasArtist || hasYear) {
                    // Commas go only between present parts: album and year without artist give
                    // (album, year).
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                statusText = title;
                // statusText holds at least the title here, so the space always precedes the uri.
                if (nowPlaying.isRemote()) {
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }
                    statusText += nowPlaying.uri;
                }
            } else {

                // Fallback to file name or URL
                String filename = nowPlaying.uri;
                if (filename != null && filename.length() > 0) {
                    statusText = nowPlaying.uri;
                }
            }
        }
        return this.getString(R.string.listening_to,
                statusText);
    }

    /**
     * Shows exactly one of play and pause: pause only when isActive is true and the service holds
     * this playlist; isActive true with the service on another playlist still shows play.
     */
    private void updatePlayPauseButtons (boolean isActive)
    {
        // Show pause while this playlist is active, otherwise show play
        boolean showPause = isActive && this.isPlayingThisPlaylist();

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Completes binding: takes the service from the binder, refreshes the UI, blinks if this
     * playlist is paused, then reconciles playlists. An empty service playlist is replaced with
     * this one; one that isSameAs this one replaces the activity's copy so both share state; a
     * different non-empty one is left playing. Any pending auto-play then runs once.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected (ComponentName name,
                IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder is cast to ServiceBinder and its reference to AudioService, so the bound
            // service must return that binder type.
            Radio76333.this.audioService = (AudioService) binder.serviceRef.get();
            Radio76333.this.serviceBound = true;

            // Retrieve the audio status
            Radio76333.this.updateNowPlayingUi();

            // Blink the elapsed time while paused
            if (Radio76333.this.audioService != null && Radio76333.this.isPlayingThisPlaylist()
                    && Radio76333.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio76333.this.startBlinking();
            }

            // Is the current audio service primed for us?
            if (Radio76333.this.playlist != null && Radio76333.this.audioService != null) {

                // Check if this is a different view of the same underlying playlist
                Playlist serviceList = Radio76333.this.audioService.getPlaylist();
                // A null or empty service playlist means nothing is queued, so handing over this
                // playlist interrupts nothing.
                if (serviceList == null || serviceList.size() == 0) {

                    // Bind to the updated playlist
                    Radio76333.this.audioService.setPlaylist(Radio76333.this.playlist);
                    Radio76333.this.audioService.playerType = RADIO_PLAYER_TYPE;
                    Radio76333.this.audioService.setAutoPlay(false);
                } else {
                    if (Radio76333.this.playlist.isSameAs(serviceList)) {

                        // Use the service's playlist
                        Radio76333.this.playlist = serviceList;
                        Radio76333.this.audioService.playerType = RADIO_PLAYER_TYPE;
                        Radio76333.this.audioService.setAutoPlay(false);

                        // Repopulate the UI
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio76333.this.recyclerView.
                                getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Auto-play the desired track, if any
                if (Radio76333.this.autoPlayTrack >= 0) {
                    // An explicit track wins over autoPlayPending, and both are cleared so
                    // rebinding does not play again.
                    Radio76333.this.playTrack(Radio76333.this.autoPlayTrack);

                    // Clear the auto-play request
                    Radio76333.this.autoPlayTrack = -1;
                    Radio76333.this.autoPlayPending = false;
                } else if (Radio76333.this.autoPlayPending) {
                    Radio76333.this.playTrack(0);

                    // Only auto-play one time
                    Radio76333.this.autoPlayPending = false;
                }
            }
        }

        // Called when the connection to the service is lost; audioService is left as is and only
        // serviceBound is cleared, so the next playTrack binds again.
        @Override
        public void onServiceDisconnected (ComponentName name)
        {
            Radio76333.this.serviceBound = false;
        }
    };

    /**
     * Class for maintaining cache status for all items on a list view
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the task reads; doInBackground dereferences it, so
         * it must be set before execute.
         */
        Radio76333 activity;

        @Override
        protected void onPostExecute (Object resultObj)
        {
            // onPostExecute runs on the UI thread, so the list can be redrawn here; a cancelled
            // task or no change skips it.
            Boolean changed = (Boolean) resultObj;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled ()
        {
        }

        /**
         * Walks every playlist row on the background thread and reconciles its cache record with
         * the file system and the player: pinned items lose the pin when isWifi is false or the
         * file is gone, downloaded items are pinned or reset to NONE, queued items start
         * downloading when allowed, and playing flags move to the current track. Returns whether
         * any record changed; each step checks isCancelled so a cancel in onStop ends it early.
         */
        @Override
        protected Object doInBackground (Object[] paramsObj)
        {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {

                // Check whether caching and downloading are enabled
                boolean cachingEnabled = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (this.activity.audioService != null) {

                    // Determine whether this playlist is the one in the audio service
                    boolean isActive = this.activity.playlist.isSameAs(
                            this.activity.audioService.getPlaylist());
                    AudioItem playItem = isActive ?
                            this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Compare against all of the tracks
                    for (int i = 0, count = this.activity.playlist.size(); i < count
                            && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String sourceUri = item.uri;
                            // playItem is AudioItem.empty() when the service holds another
                            // playlist, so no row matches and none is marked current.
                            boolean isPlaying = AudioItem.areSame(item, playItem);

                            // Is the item in our cache queue?
                            if (this.activity.cacheService.hasItem(sourceUri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(
                                        sourceUri);

                                // Unpin items whose cached file is gone
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled
                                            && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.cacheService.setItemPinned(sourceUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Make sure the file exists before assuming it is cached
                                    if (cachingEnabled
                                            && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemPinned(sourceUri,
                                                true);
                                    } else {
                                        this.activity.cacheService.setItemState(sourceUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Download queued items as appropriate
                                CacheItem.CacheState itemState = cacheItem.state;
                                // A QUEUED item starts downloading when allowed unless it is a
                                // live stream or not downloadable; a PLAYING or STREAMING record
                                // on a row that is not the current track becomes STOPPED.
                                if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING ||
                                        itemState == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isPlaying)) {

                                    // The cache item is not the current track, remove the flag
                                    this.activity.cacheService.setItemState(sourceUri,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Mark the item as streaming, playing or paused if it is current
                            if (isActive && isPlaying) {
                                // The current row gets STREAMING or PLAYING while the service
                                // plays and PAUSED while paused; when the service is stopped its
                                // state is left unchanged.
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemState(sourceUri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemState(sourceUri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemState(sourceUri,
                                            CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {

                    // Compare against all of the tracks
                    for (int i = 0, count = this.activity.playlist.size(); i < count
                            && !this.isCancelled(); i++) {
                        // Without the audio service only pin and downloaded-state cleanup runs;
                        // continue skips the changed flag for pinned items whose file still exists
                        // and for records in any other state.
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {

                            // Is the item in our cache queue?
                            String sourceUri = item.uri;
                            if (this.activity.cacheService.hasItem(sourceUri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(
                                        sourceUri);

                                if (cacheItem.pinned) {
                                    if (cachingEnabled
                                            && this.activity.cachedFileExists(cacheItem.fileName)) {

                                        // Leave the pinned item alone
                                        continue;
                                    }

                                    // Unpin the item
                                    this.activity.cacheService.setItemPinned(sourceUri, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    // Make sure the file exists before assuming it is cached
                                    if (cachingEnabled
                                            && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.cacheService.setItemPinned(sourceUri,
                                                true);
                                    } else {
                                        this.activity.cacheService.setItemState(sourceUri,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {

                                    // Not cached
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                // No cache service available
                AudioCacheService cacheService = this.activity.cacheService;
            }
            return changed;
        }
    }

    /**
     * Stores the cache service on bind, points it at audio_cache.dat and requests loading
     * Radio76333_cache.dat; on disconnect only the flags and pendingDialog are reset.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected (ComponentName name,
                IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            Radio76333.this.cacheService = (AudioCacheService) binder.serviceRef.get();
            Radio76333.this.cacheBound = true;

            // Set the cache files
            Radio76333.this.cacheService.switchToFile("audio_cache.dat");
            Radio76333.this.cacheService.requestLoad("Radio76333_cache.dat");
        }

        @Override
        public void onServiceDisconnected (ComponentName name)
        {
            Radio76333.this.cacheBound = false;
            Radio76333.this.pendingDialog = null;
        }
    };

    // Blinks the elapsed time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick sets the elapsed-time view to the current toggle value and flips it, so
        // consecutive ticks alternate visible and invisible; nothing happens before the view has
        // been found.
        @Override
        public void run ()
        {
            if (Radio76333.this.currentTimeView != null) {
                int vis;
                if (Radio76333.this.toggleVisible) {
                    vis = View.VISIBLE;
                } else {
                    vis = View.INVISIBLE;
                }
                Radio76333.this.currentTimeView.setVisibility(vis);
                Radio76333.this.toggleVisible = !Radio76333.this.toggleVisible;
            }
        }
    } );

    private void startBlinking ()
    {
        if (this.blinker != null) {
            // Paired with stopBlinking; the Paused broadcast and a paused state found on connect
            // or load start it.
            this.blinker.start();
        }
    }

    private void stopBlinking ()
    {
        // Stopping leaves the time visible, since a tick may have hidden it; if the time view was
        // never found, the timer is not stopped.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when playback stops: zeroes the seek bar, looking it up first if needed, and shows
     * 0:00.
     */
    private void resetProgress ()
    {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setElapsedText("0:00");
    }

    /**
     * False for a missing service and for a null or empty name; otherwise checks the file at the
     * path the cache service maps the name to.
     */
    private boolean cachedFileExists (String fileName)
    {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Both buttons share actionListener, which tells them apart by its which argument;
     * cancelListener covers dismissal with the back key.
     */
    private void showConfirmDialog (String message,
            final DialogInterface.OnClickListener actionListener, final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok,
                actionListener).setNegativeButton(android.R.string.cancel, actionListener).setOnCancelListener(
                cancelListener).create().show();
    }

    /**
     * Private preferences named after AudioActivity, holding PLAYLIST_MODE and REPEAT_MODE; the
     * list position uses the activity's own preferences instead.
     */
    private SharedPreferences getPrefs ()
    {
        SharedPreferences prefs = this.getSharedPreferences(
                "com.qualato.Heavy.Metal.Radio.AudioActivity",
                Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Updates the seek bar and elapsed text from the service position and reposts itself after
     * 1000 ms while playing, a one-second tick that ends on its own when playback stops. Position
     * -1 shows 0:00; without a seek bar it reposts on currentTimeView instead.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run ()
        {
            if (Radio76333.this.audioService != null) {
                if (Radio76333.this.seekBar != null) {
                    int position = Radio76333.this.audioService.getPosition();
                    if (position != -1) {
                        Radio76333.this.seekBar.setProgress(position);
                        Radio76333.this.setElapsedText(TimeFormatter.format(position));
                    } else {
                        // A ProgressBar clamps -1 to its minimum, so the bar shows the start.
                        Radio76333.this.seekBar.setProgress(position);
                        Radio76333.this.setElapsedText("0:00");
                    }
                    if (Radio76333.this.audioService.isPlaying()) {
                        Radio76333.this.seekBar.postDelayed(Radio76333.this.progressUpdater, 1000);
                    }
                } else {
                    int position = Radio76333.this.audioService.getPosition();
                    if (position != -1) {
                        Radio76333.this.setElapsedText(TimeFormatter.format(position));
                    } else {
                        Radio76333.this.setElapsedText("0:00");
                    }
                    if (Radio76333.this.audioService.isPlaying()) {
                        Radio76333.this.currentTimeView.postDelayed(Radio76333.this.progressUpdater,
                                1000);
                    }
                }
            }
        }
    };

    /**
     * Starts the service that sets the item as a sound of the given type
     */
    private void setAsSound (int itemId, int type)
    {

        // Checks in order: storage mounted, playlist present, index valid, item not a live stream,
        // and telephony present when the type is a ringtone; each failure shows its own toast.
        // Only when all pass is SetRingtoneService started with the item, the playlist folder and
        // the sound type.
        if (Radio76333.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;

                // Verify the playlist contains the desired item
                if (this.playlist.isValidIndex(itemId)) {
                    item = this.playlist.getItem(itemId);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        android.widget.Toast.makeText(this,
                                this.getString(R.string.unable_to_set_live_stream,
                                this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (this.hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.folder);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        this.startService(intent);
                    } else {

                        // We can not set a ringtone without telephony
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {

            // Display an error to the user indicating we cannot write external storage
            android.widget.Toast.makeText(this, this.getString(
                    R.string.unable_to_set_no_external_storage,
                    this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; neither
     * branch acts on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Looks the time view up lazily so it works after onStop and before the controls are first
     * used.
     */
    private void setElapsedText (String text)
    {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException, so callers pass only the three constants used in this class.
     */
    private String getSoundTypeName (int type)
    {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "
                        + String.valueOf(type));
        }
        String name = this.getString(stringId);
        return name;
    }

    private static boolean isExternalStorageMounted ()
    {
        // Only the MEDIA_MOUNTED state passes; a read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Moves this playlist to index, then, if the adapter has an item there and the service is
     * bound, hands the playlist to the service and sends PLAY with the index. The title view is
     * dropped so updateNowPlayingUi reloads the title; while serviceBound is false the play intent
     * is also used to bind, and the UI updates from onServiceConnected.
     */
    private void playTrack (int index)
    {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioItem item;
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && this.audioService != null) {

            // Start the audio service
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = RADIO_PLAYER_TYPE;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(),
                    null, this, this.audioService.getClass());
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
            this.startService(intent);

            // Reset and recreate the title text view
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else {

                // Attempt to update the status indicator
                this.updateNowPlayingUi();
            }
        }
    }

    /**
     * The text is stored even when no title view exists, so it can be saved and restored later.
     */
    private void setTrackTitle (String statusText)
    {

        // Save the track title
        this.statusText = statusText;

        // Set the title view
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Compares with isSameAs, not identity, and says nothing about whether audio is playing; the
     * audio receiver ignores every broadcast while this is false.
     */
    private boolean isPlayingThisPlaylist ()
    {
        return this.audioService != null && this.playlist != null &&
                this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    // Applies a newly loaded playlist to the audio service, keeping its current track
    private void syncServicePlaylist (Playlist newPlaylist)
    {
        // Skips the index step when the service already holds this.playlist, which callers set to
        // newPlaylist. For another playlist that isSameAs the new one, the service's index is kept
        // while it still points at the current item; otherwise the new list is searched by item
        // equality, then by uri. Example: service index -1 and current item at position 6 of the
        // new list give 6. Unrelated playlists return early; otherwise the new list takes the
        // service's playback state and is handed over.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = RADIO_PLAYER_TYPE;
        }
    }

    /**
     * Asks the manager service to rebuild the playlist from the four resource arrays and save it
     * to the JSON file. A template with folder, modes and id is published as the manager's current
     * playlist before the intent goes out; the result returns as PLAYLIST_EXPANDED, which hides
     * the refresh progress shown here.
     */
    private void expandPlaylist ()
    {
        // Schedule the work in the playlist manager service
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76333.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio76333_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio76333/radio_playlist_51";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        // Published before startService, the same order savePlaylist uses.
        Radio76333_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio76333_track_files);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio76333_track_titles);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio76333_track_descriptions);
        intent.putExtra(
                "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio76333_track_types);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
                "Radio76333_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh progress
        this.showRefreshItem();
    }

    /**
     * Creates the adapter on first use, otherwise swaps its playlist, then scrolls back to the
     * saved position. With the service bound, a pending auto-play runs only when the service is
     * stopped, or paused on another playlist, so a session on this list is not restarted; the
     * request is cleared whether or not it ran.
     */
    private void refreshPlaylistView ()
    {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, this.playlist,
                    R.layout.audio_list_row_radio76333);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();

        // Auto-play if requested
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist =
                        this.playlist.isSameAs(this.audioService.getPlaylist());

                // Only when the service is idle or paused on another playlist
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !isPlayingThisPlaylist)) {
                    // This path plays without waiting for the service connection, which is why
                    // onServiceConnected also checks autoPlayTrack.
                    this.playTrack(this.autoPlayTrack);
                }

                // Clear the request
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean isPlayingThisPlaylist =
                        this.playlist.isSameAs(this.audioService.getPlaylist());

                // Only when the service is idle or paused on another playlist
                if (this.audioService.isStopped() ||
                        (this.audioService.isPaused() && !isPlayingThisPlaylist)) {
                    this.playTrack(0);
                }
            } else {
                return;
            }

            // Only auto-play one time
            this.autoPlayPending = false;
        }
    }

    /**
     * Prefers this playlist's shuffle mode, then the service's, then SEQUENTIAL; a playlist whose
     * own mode is null yields null.
     */
    private Playlist.ShuffleMode getPlaylistMode ()
    {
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

    /**
     * Reads listIndex from the activity's own preferences, 0 if never saved.
     */
    private void restoreListPosition ()
    {

        // Get the selected position for the list view
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index; commit writes synchronously.
     */
    private void saveListPosition ()
    {
        if (this.layoutManager != null) {
            int selectedItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (selectedItem == RecyclerView.NO_POSITION) {
                selectedItem = 0;
            }

            // Save the selected position so we can restore later
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex",
                            selectedItem);

                    // Save the player state and current track
                    if (this.playlist != null) {
                        editor.putString("playerState",
                                this.playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh action view if the menu item exists, otherwise records progressWhenReady
     * so onCreateOptionsMenu can start it; the flag ends false when progress is shown directly.
     */
    private void showRefreshItem ()
    {

        // Start the progress now, or when the menu item is ready
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.progressWhenReady = startWhenReady;
    }

    /**
     * Called when expansion finishes or fails and on stop.
     */
    private void hideRefreshItem ()
    {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this playlist. With a track, sets the title only while
     * titleView is not cached (playTrack and onStop null it to force this), shows the elapsed time
     * and restarts the one-second ticker while playing; removing the callback first keeps only one
     * ticker queued.
     */
    private void updateNowPlayingUi ()
    {

        // Update the title, elapsed time and play controls
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.titleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setElapsedText(TimeFormatter.format(position));
                } else {
                    this.setElapsedText("0:00");
                }
                if (this.audioService.isPlaying() &&
                        this.currentTimeView != null) {
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.setElapsedText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Publishes this.playlist as the manager's current playlist, then asks the manager service to
     * write it to the JSON file; completion comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist ()
    {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76333.PlaylistManager.action.SAVE", null,
                this, Radio76333_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
                "Radio76333_playlist.json");
        Radio76333_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Receiver classes

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Drops every broadcast while the service holds another playlist, so these controls
         * reflect only this screen's session. State changes switch the buttons, blinking and
         * progress, then redraw the list so row indicators follow.
         */
        @Override
        public void onReceive (Context context, Intent intent)
        {

            // Ignore the intent if we are not currently playing
            String action = intent.getAction();
            if (!Radio76333.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra(
                        "com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra(
                        "com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE",
                        0);
                // The STATE extra must hold an exact PlaybackState name; valueOf throws for any
                // other value.
                switch (AudioService.PlaybackState.valueOf(state)) {

                case Preparing:
                    if (Radio76333.this.audioService != null) {
                        Radio76333.this.setTrackTitle(Radio76333.this.audioService.getNowPlayingText());
                    }

                    // Hide the play button and show the pause button
                    Radio76333.this.updatePlayPauseButtons(true);
                    Radio76333.this.stopBlinking();
                    if (Radio76333.this.seekBar != null) {
                        Radio76333.this.seekBar.setProgress(0);
                    }
                    Radio76333.this.setElapsedText("0:00");
                    break;

                case Stopped:
                    // Stopped resets progress and clears the title unless it shows the no_track
                    // text, so a stopped screen shows either nothing or no_track.
                    Radio76333.this.resetProgress();
                    Radio76333.this.updatePlayPauseButtons(false);
                    Radio76333.this.stopBlinking();

                    // Clear the status unless it is the "no track" text
                    if (Radio76333.this.statusText != null &&
                            !Radio76333.this.statusText.equals(
                                Radio76333.this.getString(
                                    R.string.no_track))) {
                        Radio76333.this.setTrackTitle("");
                    }
                    break;

                case Playing:
                    {
                        Radio76333.this.updateNowPlayingUi();

                        // Hide the play button and show the pause button
                        Radio76333.this.updatePlayPauseButtons(true);
                        Radio76333.this.stopBlinking();
                        break;
                    }
                case Paused:
                    // Paused shows play again and blinks the time until a Preparing, Playing or
                    // Stopped state stops it.
                    Radio76333.this.updatePlayPauseButtons(false);

                    // Blink the elapsed time while paused
                    Radio76333.this.startBlinking();
                    break;

                default:
                    break;
                }

                // Repopulate the list
                RecyclerView.Adapter adapter = Radio76333.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {

                // If the seekbar exists, update the position. Text too
                if (Radio76333.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 and is formatted by TimeFormatter for the
                    // elapsed text.
                    int pos = intent.getIntExtra(
                            "com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION",
                            0);
                    Radio76333.this.seekBar.setProgress(pos);
                    Radio76333.this.setElapsedText(TimeFormatter.format(pos));
                } else {

                    // Update the position text
                    int pos = intent.getIntExtra(
                            "com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION",
                            0);
                    Radio76333.this.setElapsedText(TimeFormatter.format(pos));
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Update the status text
                String nowPlayingText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                // Empty text means no_track; a real text arriving while stopped is blanked unless
                // the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {

                    // Use the default text
                    nowPlayingText = Radio76333.this.getString(R.string.no_track);
                } else if (Radio76333.this.audioService != null &&
                        Radio76333.this.audioService.getState() ==
                        AudioService.PlaybackState.Stopped &&
                        Radio76333.this.statusText != null &&
                        !Radio76333.this.statusText.equals(
                            Radio76333.this.getString(R.string.no_track))) {

                    // Stopped: clear the title
                    nowPlayingText = "";
                }
                Radio76333.this.setTrackTitle(nowPlayingText);
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves the title as
                // is.
                String errorMessage = intent.getStringExtra(
                        "com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio76333.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }

    /**
     * Applies manager results. LOADED and EXPANDED take the manager's current playlist, keep the
     * old repeat and shuffle modes, carry the service's current track into it, refresh the list
     * and hand it to the service if the service had none or the same playlist. LOADED also saves
     * it and refreshes the now-playing UI; EXPANDED hides the refresh progress. NOT_LOADED starts
     * an expansion, and ERROR_EXPANDING hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.Radio76333.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Replace the service's playlist if it has none or the same one
                boolean isPlayingThisPlaylist = Radio76333.this.audioService != null &&
                        (Radio76333.this.audioService.getPlaylist() == null ||
                        Radio76333.this.audioService.getPlaylist().isSameAs(
                                Radio76333.this.playlist));

                // Current modes
                Playlist.RepeatMode repeatMode = Radio76333.this.playlist != null &&
                        Radio76333.this.playlist.repeatMode != null ?
                        Radio76333.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Modes are read before this.playlist is replaced, so the new list inherits the
                // old settings; with no old playlist repeat is OFF and shuffle comes from the
                // service or SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = Radio76333.this.getPlaylistMode();

                // Set the playlist modes and configure the playlist
                Playlist incomingList = Radio76333_PlaylistManager.getCurrentPlaylist();
                // A null manager playlist leaves the current list and service untouched.
                if (incomingList != null) {
                    Radio76333.this.playlist = incomingList;
                    Radio76333.this.playlist.repeatMode = repeatMode;
                    Radio76333.this.playlist.shuffleMode = shuffleMode;

                    // Update with the current track, if any
                    Radio76333.this.syncServicePlaylist(Radio76333.this.playlist);

                    // Repopulate the UI
                    Radio76333.this.refreshPlaylistView();

                    // Save the playlist
                    Radio76333.this.savePlaylist();

                    // Apply the playlist to the audio service
                    if (isPlayingThisPlaylist) {
                        // The condition was computed against the old playlist before the swap, so
                        // a service on another session keeps its playlist.
                        Radio76333.this.audioService.setPlaylist(
                            Radio76333.this.playlist);
                        Radio76333.this.audioService.playerType = RADIO_PLAYER_TYPE;
                    }

                    // Set the now-playing text
                    Radio76333.this.updateNowPlayingUi();

                    // Blink the elapsed time while paused
                    if (Radio76333.this.audioService != null && Radio76333.this.isPlayingThisPlaylist()
                            && Radio76333.this.audioService.getState() ==
                                    AudioService.PlaybackState.Paused) {
                        Radio76333.this.startBlinking();
                    }
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76333.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(
                    action)) {

                // Build the playlist if loading fails
                Radio76333.this.expandPlaylist();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76333.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(
                    action)) {

                // Replace the service's playlist if it has none or the same one
                boolean isPlayingThisPlaylist = Radio76333.this.audioService != null &&
                        (Radio76333.this.audioService.getPlaylist() == null ||
                        Radio76333.this.audioService.getPlaylist().isSameAs(
                                Radio76333.this.playlist));

                // Current modes
                Playlist.RepeatMode repeatMode = Radio76333.this.playlist != null &&
                        Radio76333.this.playlist.repeatMode != null ?
                        Radio76333.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Same mode rule as for a loaded playlist: the expanded list keeps the previous
                // repeat and shuffle settings.
                Playlist.ShuffleMode shuffleMode = Radio76333.this.getPlaylistMode();

                // Set the playlist modes and configure the playlist
                Playlist incomingList = Radio76333_PlaylistManager.getCurrentPlaylist();
                // Unlike the loaded case, an expanded list is not saved here, since expandPlaylist
                // asks the manager to save after expanding.
                if (incomingList != null) {
                    Radio76333.this.playlist = incomingList;
                    Radio76333.this.playlist.repeatMode = repeatMode;
                    Radio76333.this.playlist.shuffleMode = shuffleMode;

                    // Update with the current track, if any
                    Radio76333.this.syncServicePlaylist(Radio76333.this.playlist);

                    // Repopulate the UI
                    Radio76333.this.refreshPlaylistView();

                    // Replace the playlist if necessary
                    if (isPlayingThisPlaylist) {
                        Radio76333.this.audioService.setPlaylist(
                            Radio76333.this.playlist);
                        Radio76333.this.audioService.playerType = RADIO_PLAYER_TYPE;
                    }
                }

                // Hide the refresh progress
                Radio76333.this.hideRefreshItem();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76333.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(
                    action)) {
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76333.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                    case ERROR_EXPANDING:

                        // Reset the progress action
                        Radio76333.this.hideRefreshItem();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

}
