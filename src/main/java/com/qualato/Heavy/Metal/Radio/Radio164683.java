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

public class Radio164683 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it to resume
     * a pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * theme.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    /**
     * -1 means no station chosen yet; onCreate replaces it with the StationNames default, and the
     * share actions use it for the station name when nothing better describes the track.
     */
    int stationIndex = -1;

    /**
     * Background colour taken from the toolbar swatch and painted onto the controls bar.
     */
    private int toolbarColor;

    /**
     * Sound kind (1 ringtone, 2 notification, 3 alarm) and track index kept while a permission
     * dialog or the system settings screen is open; -1 in either field means nothing is pending,
     * and each outcome path resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Last text given to setTitleText, even when the title view is missing; it is saved in the
     * instance state and compared with the no_track string by the audio receiver.
     */
    private String statusText;

    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Cancelled with interrupt and cleared in onStop so no background pass keeps running after the
     * activity stops.
     */
    private PreloadTask preloadTask;

    /**
     * One Toast reused by showToast, so quick mode changes replace the message on screen instead
     * of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Tint for the control icons and texts; applyThemeColor overwrites both values from the
     * toolbar theme or from the swatch foreground.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Set only by serviceConnection; onStop unbinds but keeps this reference, and onDestroy is
     * what clears it.
     */
    private AudioService audioService;
    /**
     * True once onServiceConnected has run; onStop unbinds only when this is set.
     */
    private boolean serviceBound = false;
    /**
     * Guards onStart against a second bindService call while a bind is still waiting for its
     * connection callback.
     */
    private boolean serviceBinding = false;
    /**
     * A non-null receiver means it is registered with broadcastManager; onStop unregisters it and
     * sets it back to null, and onStart registers a fresh one.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set by cacheConnection; while it is null, the download and delete paths send intents to
     * AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheTask cacheTask;

    /**
     * Like audioReceiver, non-null only between registration in onStart and removal in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Permission flags for the context menu: they decide which entries onCreateTrackContextMenu
     * adds and whether onContextItemSelected acts on them; only share starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * True when the track list comes from the playlist manager; it decides saving in onStop,
     * reloading in onRestart and whether the refresh action appears, and it survives recreation
     * through the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the service connection plays track 0 once; onCreate starts it at
     * false.
     */
    private boolean autoPlayFirst;
    /**
     * Set while the activity hands over a non-configuration instance, cleared again at the next
     * onPause.
     */
    private boolean retaining;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view is expanded to show progress; null when the menu has not been
     * created yet or the refresh entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records that progress was requested before refreshItem existed, so onCreateOptionsMenu can
     * show it once the item is inflated.
     */
    private boolean progressWhenReady;
    /**
     * Whether the refresh entry stays in the options menu; set for expandable playlists and saved
     * across recreation.
     */
    private boolean refreshNeeded;

    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Visibility phase for the blinking elapsed-time text while paused.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread; the track-info
     * callbacks use it to swap dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 means it could not be read.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; it is consumed once (reset to
     * -1) by refreshList or by the service connection.
     */
    private int autoPlayTrack = -1;

    /**
     * State of the track-info dialog: whether it is showing, its inflated view, its scroll offset
     * and the text of each section, all saved in onSaveInstanceState so the dialog can be rebuilt
     * after recreation.
     */
    boolean showingTrackInfo;
    View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null while the progress dialog is up, and restored
     * from the saved state so the fetch is redone after recreation.
     */
    AudioItem pendingItem;
    /**
     * Running fetch task; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Stream address compared by isNewHtml; when a live stream's address equals it, the
     * stream-info fetch is skipped and empty info is shown.
     */
    volatile String lastBadHtml;


    /**
     * Hook of the base activity that installs audio_main as the content layout.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list, restores the track-info and menu state, then obtains the
     * playlist by one of three paths: wait for a manager job already running, ask the manager to
     * load the saved file, or build it straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local (in-process) broadcasts carry the service and playlist-manager messages registered
        // in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio164683_activity_title);

        // Inflate the radio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls are inflated into a ViewStub, so layouts without the stub still work and
        // simply have no controls bar.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id declared in radio_controls instead of
            // taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button may be absent from the layout; those present send their clicks to onClick.
        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView's own size does not depend on its adapter contents, which lets it skip
        // a full relayout when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // True when the info dialog was open or a fetch was in progress before recreation; it
        // makes the playlist load below request a max age of 0.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means dialog 3 was fetching; onPrepareDialog will restart
            // the fetch when the dialog is shown again.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the last status line into the title view before the service reconnects.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh launch, so a recreated activity does not replay the autoplay
        // request from its intent.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load or expand the playlist
        autoPlayFirst = false;
        // When the manager is already loading or expanding, no new job is started; its broadcast
        // delivers the playlist once onStart has registered the receiver.
        if (Radio164683_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability and the refresh entry are computed only on a fresh launch; after
            // recreation the restored flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio164683_track_types, R.array.Radio164683_track_files);
                refreshNeeded = playlistExpandable;
            }
            // The menu is not built yet, so showRefreshAction only sets progressWhenReady and the
            // progress appears in onCreateOptionsMenu.
            if (Radio164683_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio164683_track_types, R.array.Radio164683_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // A max age of 0 instead of 86,400,000 ms (24 × 60 × 60 × 1000) is passed when
                // track info is showing or being fetched.
                long maxAge = showingTrackInfo || showingInfo ? 0 : 24 * 60 * 60 * 1000L;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable path: the playlist is built from the files, titles, descriptions
                // and types arrays under the asset folder, and the adapter is attached at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio164683/radio_playlist_62";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio164683_track_files,
                        R.array.Radio164683_track_titles, R.array.Radio164683_track_descriptions,
                        R.array.Radio164683_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The activity class name becomes the playlist id, the same id expandPlaylist
                // gives its playlist, so both paths produce lists with matching ids.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is read from the default display of the window service.
        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            rotation = disp.getRotation();
        }

        // -1 makes applyThemeColor take its colours from the toolbar theme until a swatch arrives.
        applyThemeColor(-1);
    }

    /**
     * Reloads the ad into the same container when the base class signals a delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service and registers the three local receivers; onStop undoes each of
     * these, so every start is paired with exactly one stop.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START intent with player type 3 binds with BIND_AUTO_CREATE, which creates the
            // service if it is not running; serviceConnection then sets audioService and
            // serviceBound.
            Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (audioReceiver == null) {
            // The audio receiver listens for five service broadcasts: state, now-playing text,
            // position, track change and error.
            IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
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
        // Playlist manager replies: loaded, not loaded, saved, expanded and error, all handled by
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio164683.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio164683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio164683.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio164683.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio164683.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // If audioService is still set from an earlier binding the controls refresh now; otherwise
        // onServiceConnected refreshes them.
        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the first fully visible row and the playback state so restoreScroll can return to the
     * same spot.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScroll();
        retaining = false;
    }

    /**
     * Saves an expandable playlist, cancels the preload pass, unbinds the service, unregisters all
     * receivers and stops the progress updates.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Radio164683_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (preloadTask != null) {
            preloadTask.cancel(true);
            preloadTask = null;
        }

        // Both binding flags are cleared so the next onStart binds again; audioService keeps its
        // reference.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // progressRunnable reposts itself on either the seek bar or the time view, so callbacks
        // are removed from both to end the one-second loop.
        if (timeView != null) timeView.removeCallbacks(progressRunnable);
        if (seekBar != null) seekBar.removeCallbacks(progressRunnable);

        // Clearing these forces fresh view lookups; a null titleView also makes updateControls
        // rewrite the title from the service.
        titleView = null;
        seekBar = null;
        // Collapses the refresh progress and clears progressWhenReady, so a later menu build does
        // not show stale progress.
        hideRefreshAction();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every track-info field plus the menu and status flags; onCreate reads the same keys
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only while a fetch is running, because onCreate treats the presence of this item
        // as a fetch in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog only while it shows; otherwise the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Analytics labels: the activity type is the fixed "Radio" and the title is the activity title
     * string.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio164683_activity_title);
    }

    /**
     * Parent activity class names come from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent screen counts as reachable only when the shared theme checker accepts this
     * activity for "material".
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 leaves the controls bar colour unchanged; the foreground goes to
     * applyThemeColor, where -1 also means fall back to the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        if (bg != -1) {
            toolbarColor = bg;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(fg);
    }

    /**
     * Inflates the options menu, pins or removes the share action, and keeps the refresh entry
     * only for playlists that can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        MenuItem shareItem;
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Always show the share action
        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);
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

        // Once refreshItem exists, progress requested earlier (progressWhenReady) is shown on it;
        // when no refresh is needed the entry is removed and refreshItem is null, so
        // showRefreshAction will defer again.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) showRefreshAction();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dispatches the options menu; handled is set for the items this method completes, and
     * everything else falls through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        // The scroll position is saved first so refreshList can restore it when the expanded
        // playlist arrives.
        if (itemId == R.id.refresh) {
            saveScroll();
            expandPlaylist();
            handled = true;
            eventName();
            getActivityTitleForAnalytics();
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        } else if (itemId == R.id.share) {
            String description = "";
            // The service's text is used only when it has a track; the playlist branch runs only
            // when the service is missing or has no track.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null && item1.isRemote()) {
                    if (description.length() > 0) description += " ";
                    description += item1.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                description = buildNowPlayingText(playlist.getCurrentItem());
            }
            handled = true;
            // Empty text after both branches means no track described it, so the station name is
            // used.
            if (description.length() == 0) {
                String name = StationNames.getName(this, stationIndex);
                description = getString(R.string.listening_to, name);
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, description);
            startActivity(intent);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Context menu entries carry the track index as their item id and the action as their group
     * id, matching the groups added in onCreateTrackContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedIndex = item.getItemId();

        // An id of -1 carries no track index and goes straight to the base class.
        if (selectedIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 set the track as ringtone, notification or alarm sound; from API
                // 23 the write-settings grant comes first and requestWriteSettings resumes the
                // request after it.
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(1, selectedIndex);
                        } else {
                            requestWriteSettings(1, selectedIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(2, selectedIndex);
                        } else {
                            requestWriteSettings(2, selectedIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAsSound(3, selectedIndex);
                        } else {
                            requestWriteSettings(3, selectedIndex);
                        }
                    }
                    break;
                // Shares a description of the selected track, falling back to the station name; a
                // missing playlist or item produces a message instead of a share sheet.
                case 4:
                    if (shareAllowed) {
                        String description = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(selectedIndex);
                            if (item1 != null) {
                                description = buildNowPlayingText(item1);
                                if (description.length() == 0) {
                                    String name = StationNames.getName(this, stationIndex);
                                    description = getString(R.string.listening_to, name);
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and opens the progress dialog; onPrepareDialog for dialog 3
                // starts the actual fetch.
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(selectedIndex);
                        if (item1 != null) {
                            pendingItem = item1;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Download and play the item if possible
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(selectedIndex);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so it does not collide with earlier ones built
                            // from similar intents.
                            int autoPlayId = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = item1.title;
                            Intent autoPlayIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", selectedIndex);
                            autoPlayIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                autoPlayIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoPlayIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio164683_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
                            }
                            // The playlist load intent goes along as a PendingIntent, so the play
                            // request carries a way to load this station's saved playlist file.
                            Intent loadIntent = Radio164683_PlaylistManager.createLoadIntent(this, "Radio164683_playlist.json");
                            autoPlayIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // The play intent is wrapped as a service PendingIntent and handed to
                            // the cache, which holds it for after the download (AUTOPLAY true).
                            PendingIntent autoPlayPending = PendingIntent.getService(this, autoPlayId, autoPlayIntent, 0);
                            if (autoPlayPending != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent with the autoplay extras.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item1.uri, false, true, autoPlayPending);
                                } else {
                                    Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item1.uri);
                                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", autoPlayPending);
                                    startService(intent);
                                }
                                eventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download the item if possible
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(selectedIndex);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                            // Download without playing: the item must be downloadable and not a
                            // live stream.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.startDownload(item1.uri);
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; there is no intent path
                // here.
                case 13:
                    // Cancel any download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(selectedIndex);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    break;
                // Both groups play the selected track through playTrack.
                case 14:
                case 15:
                    // Play the item
                    playTrack(selectedIndex);
                    eventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service holds this playlist and the selected
                // row is its current track.
                case 16:
                    // Pause the item
                    if (audioService != null && playlist != null) {
                        boolean matches = playlist.isSameAs(audioService.getPlaylist());
                        boolean canPlay = matches && playlist.isCurrentIndex(selectedIndex);
                        if (canPlay) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    // Stop if currently playing
                    if (audioService != null && playlist != null) {
                        boolean matches = playlist.isSameAs(audioService.getPlaylist());
                        boolean canPlay = matches && playlist.isCurrentIndex(selectedIndex);
                        if (canPlay) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets the cached size to 0; if the row is the one playing, playback stops
                // first, and the list redraws only when something changed.
                case 18:
                    // Reset the item's cached size, resetting playback first if it is playing
                    if (audioService != null && playlist != null) {
                        boolean matches = playlist.isSameAs(audioService.getPlaylist());
                        boolean changed = false;
                        boolean canPlay = matches && playlist.isCurrentIndex(selectedIndex);
                        if (canPlay) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(selectedIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(selectedIndex), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached copy, through a DELETE intent when the cache service is not
                // bound.
                case 19:
                    // Delete the item from the cache
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(selectedIndex);
                        if (item1 != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item1.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(item1.uri);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the base class; all groups handled above report true even
                // when a flag or a missing service made them do nothing.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Managed dialogs: 2 shows track info and 3 shows fetch progress; each is created once and
     * refilled in onPrepareDialog every time it is shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: // Track info
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Confirming or cancelling clears showingTrackInfo so the dialog is
                            // not treated as open on the next save.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: // Getting track info
                // An indeterminate spinner; cancelling it stops the fetch.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog drops the cached dialog, so the next showDialog(3) builds a
                        // new one and the next fetch starts clean.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Fills dialog 2 from the track-info fields, or starts the fetch for dialog 3 whose result
     * later replaces it with dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        boolean show;
        boolean hide;
        TextView tv;

        switch (id) {
            case 2: // Track info
                // Filled only while showingTrackInfo is set; each section hides its heading,
                // divider and text when its field is null or empty.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title text
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        tv.setText(title);
                    }

                    // Artist text
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // show and hide are exact opposites, so each section always takes one of the
                    // two branches.
                    show = !(trackInfoArtist == null || trackInfoArtist.length() == 0);
                    hide = !show;
                    if (show) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else if (hide) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    // Album text
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    show = !(trackInfoAlbum == null || trackInfoAlbum.length() == 0);
                    hide = !show;
                    if (show) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else if (hide) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    // Year text
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    show = !(trackInfoYear == null || trackInfoYear.length() == 0);
                    hide = !show;
                    if (show) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else if (hide) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    // Shoutcast text
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    show = !(trackInfoShoutcast == null || trackInfoShoutcast.length() == 0);
                    hide = !show;
                    if (show) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else if (hide) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }

                    // Description text
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    show = !(trackInfoDescription == null || trackInfoDescription.length() == 0);
                    hide = !show;
                    if (show) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog lays out its
                            // content, restoring the saved offset.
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
                    } else if (hide) {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (tv != null) tv.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: // Getting track info
                // The fetch path is chosen by item kind: live stream, bundled asset, or any other
                // address.
                final AudioItem item = pendingItem;

                if (item != null) {
                    // A live stream gets stream info, unless its address equals lastBadHtml, in
                    // which case empty info is shown at once.
                    if (item.type.isLiveStream()) {
                        // Live stream
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                                public void onStreamInfo(final StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        // showTrackInfo posts the dialog swap, so dialog 3 still closes even
                        // though no fetch runs.
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    pendingItem = item;
                    // The callback may arrive from the task, so it clears the task state and posts
                    // the dialog swap to the UI thread; a missing title falls back to the item
                    // title, and missing info leaves album, artist and year empty.
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        public void onTrackInfo(final TrackInfo info) {
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String title = info != null ? info.title : null;
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset path example: folder "Radio164683/radio_playlist_62" and uri "a.mp3"
                    // open "Radio164683/radio_playlist_62/a.mp3"; an empty folder leaves the uri
                    // as is.
                    if (item.isAsset()) {
                        // Local asset
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : "Radio164683/radio_playlist_62";
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String message = getString(R.string.track_info_unable_to_load_asset, item.title, item.uri);
                                        Toast.makeText(Radio164683.this, message, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Any other item is read from its address by UrlInfoTask.
                    UrlInfoTask task = new UrlInfoTask(callback);
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // No pending item means nothing to fetch, so the progress dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
        }
    }

    /**
     * Records the request, then asks the user to open the system write-settings screen for this
     * package; the answer comes back in onActivityResult.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // OK opens the settings screen; cancel or dismissal clears the pending
                    // request.
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * resultCode is not consulted; the write-settings grant itself is rechecked, and only then
     * does the stored request resume.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setAsSound(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Sets the track as a sound once storage write permission is granted; without it, the request
     * is stored in pendingType and pendingIndex and finished in onRequestPermissionsResult.
     */
    private void setAsSound(final int type, final int index) {
        pendingType = type;
        pendingIndex = index;
        // 0 is PackageManager.PERMISSION_GRANTED, so any other value means storage write is not
        // yet granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The sound type (1 to 3) is the request code, so
                                // onRequestPermissionsResult can tell which sound to set.
                                ActivityCompat.requestPermissions(Radio164683.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Maps 1, 2 and 3 to the RingtoneManager ringtone, notification and alarm types.
            switch (type) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound types passed by setAsSound; the track index comes from
     * pendingIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array, as when the request is interrupted, sets nothing.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending fields are cleared after every result, including codes passed to the base class.
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissal goes
     * to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Repeats the playlist manager's last step for expandable playlists, using the status it
     * stored.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Run the playlist manager actions again
        if (playlistExpandable) {
            AdManager.resume();

            // EXPANDED asks for a new expansion; SAVED reloads the file with a 24-hour max age;
            // other statuses do nothing.
            PlaylistStatus status = Radio164683_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * Marks that the activity is handing over a non-configuration instance; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Cancels any running info fetch and drops the service and item references before the base
     * class tears down.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Routes the control-bar buttons; play, pause and stop need a connected service, and the
     * others work on the local playlist when the service is not playing it.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play
            if (id == R.id.play) {
                // The service receives this playlist and plays its current index, or index 0 when
                // there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track; otherwise only the
                // local cursor moves and the list redraws.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle and confirms with a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back; a tap in ONE_TRACK, for
                // example, switches to ALL_TRACKS and shows repeating_all_songs.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
     * Applies the shuffle mode to the activity's and the service's playlists, which may be the
     * same object, then stores it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored by enum name under PLAYLIST_MODE; commit writes synchronously.
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        // Only a non-empty status shows a toast, so the options menu path (null status) is silent.
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Applies the repeat mode through the service and to the local playlist, stores it under
     * REPEAT_MODE, and toasts only with a non-empty status.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Reuses the single toast, so a new message replaces the one on screen.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A negative index, such as RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
    public final void onTrackClick(int index) {
        if (index >= 0) {
            playTrack(index);
            eventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a valid index; each entry uses the track index as its item id
     * and a group number that onContextItemSelected dispatches on.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info; it is added only when the item exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds "listening to" share text; for example title "Song", album "A", artist "B" and year
     * "1999" give "Song (A, B, 1999)", and with only a year "Song (1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";

        if (item != null) {
            String name = item.title;

            // Without a title the uri is used alone, and no address is appended afterwards.
            if (name == null || name.length() == 0) {
                name = item.uri;
                if (name != null && name.length() > 0) {
                    title = item.uri;
                }
            } else {
                String album = item.album;
                boolean hasAlbum = (album != null && album.length() > 0);
                String artist = item.artist;
                boolean hasArtist = (artist != null && artist.length() > 0);
                String year = item.year;
                boolean hasYear = (year != null && year.length() > 0);
                String beforeAlbum = "";

                // Parentheses appear only when at least one of album, artist or year is present,
                // joined by ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    title = item.title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            beforeAlbum += ", ";
                            title += beforeAlbum + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            beforeAlbum += ", ";
                            title += beforeAlbum + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                } else {
                    title = name;
                }

                // Remote items get their address appended after a space.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }
        // A null item yields the listening_to text with an empty title.
        String listening = getString(R.string.listening_to, title);
        return listening;
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays and save it
     * afterwards; the answer arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio164683.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio164683_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio164683/radio_playlist_62";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The manager takes its starting playlist (folder, modes, id) from this static hand-off,
        // so it must be set before the intent is sent.
        Radio164683_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio164683_track_files);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio164683_track_titles);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio164683_track_descriptions);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio164683_track_types);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio164683_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the manager saves the file, which is why the expanded
        // handler does not call savePlaylist.
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Asks the manager to read the saved file with the given max age; it answers PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio164683.PlaylistManager.action.LOAD", null, this, Radio164683_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio164683_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Asks the manager to write the current playlist to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio164683.PlaylistManager.action.SAVE", null, this, Radio164683_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio164683_playlist.json");
        // The playlist reaches the manager through this static hand-off, which must be set before
        // the intent starts.
        Radio164683_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist, restores the saved scroll, then runs a pending autoplay once the
     * service is connected.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        // The adapter is created once; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Radio164683.this, this, this, playlist, R.layout.audio_list_row_radio164683));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            // Autoplay runs only when the service is stopped, or paused on a different playlist;
            // the request is consumed either way. Without a service, the flags wait for
            // onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Shuffle mode comes from the local playlist, else from the service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Named preferences file holding the shuffle and repeat modes, separate from the
     * activity-private preferences that hold the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the stored first row, or to the top (0) when none was stored.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playback state and current index when a
     * playlist exists.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) occurs when no row is fully visible, as with an empty list, and is
            // stored as 0.
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * True only when the service holds a playlist that isSameAs the local one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Moves the playlist cursor, then starts the service on that index if the adapter has an item
     * there.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The cursor is set first so the service sees the chosen index once it receives the
            // playlist.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;

        // Without an adapter or an item at that index nothing is sent, although the cursor has
        // already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so updateControls rewrites the title from the service's now-playing text.
            titleView = null;
            // When not bound, the play intent is also used to bind; flag 1 is BIND_AUTO_CREATE,
            // and onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, 1);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Updates title, time and buttons only when the service plays this playlist; a playing service
     * also restarts the one-second progress loop.
     */
    private void updateControls() {
        if (audioService != null) {
            if (isPlayingThisPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is rewritten only after titleView was cleared, so text from
                    // broadcasts is not overwritten on every update.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 means no known position and shows 0:00.
                    setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                    if (audioService.isPlaying()) {
                        if (timeView != null) {
                            // setTimeText above looks up timeView, so it is normally set here;
                            // removing first keeps a single chain of progress callbacks.
                            timeView.removeCallbacks(progressRunnable);
                            timeView.postDelayed(progressRunnable, 1000L);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Zeros the seek bar and time, looking up the seek bar again if onStop cleared it.
     */
    private void resetProgressUi() {
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is recorded even when the title view is missing, so the text still survives
     * recreation.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeView == null) timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setText(time);
        }
    }

    /**
     * Picks the icon colour and the accent colour and tints the controls with the icon colour.
     */
    private void applyThemeColor(int color) {
        // -1 means take the primary colour of the toolbar theme; if that attribute is missing,
        // iconColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        // The accent defaults to the icon colour and is replaced by the theme's secondary colour
        // when the toolbar theme resolves.
        accentColor = iconColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), iconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(iconColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(iconColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Expands the refresh item's action view when it exists; otherwise it sets progressWhenReady
     * so onCreateOptionsMenu shows the progress later.
     */
    private void showRefreshAction() {
        final boolean progress;
        if (refreshItem != null) {
            progress = false;
            MenuItemCompat.expandActionView(refreshItem);
        } else {
            progress = true;
        }
        progressWhenReady = progress;
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * The blinking marks the paused state; stopping it also makes the time text visible again.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null && timeView != null) {
            blinkTimer.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the time text between visible and invisible; the pace is set by BlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position once per second and shows it on the seek bar and time text,
     * rescheduling itself only while the service is playing.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // Without a seek bar, only the time text is updated and the loop is posted on the
                // time view.
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // The loop ends when playback stops; updateControls or the Playing broadcast
                    // starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Returns the analytics event name "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Checks in order storage, playlist, valid index, live stream and telephony, then hands the
     * item, its folder and the sound type to SetRingtoneService; each failure shows a message
     * instead.
     */
    private void setRingtone(int index, int type) {

        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams have no single file, so they are rejected with a message naming
                    // the sound type.
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, ringtoneLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, ringtoneLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Label for the three RingtoneManager types; any other value throws IllegalArgumentException.
     */
    private String ringtoneLabel(int type) {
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

    /**
     * A missing telephony manager counts as having telephony; otherwise the phone type must not be
     * NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage state is MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Needs the bound cache service and a non-empty file name, then checks that the cached file
     * exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping the current track position
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very object, only the playback state is
                // copied below.
                if (!servicePlaylist.equals(playlist)) {
                    // A different list is left alone: the method returns before giving the service
                    // anything.
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the playing item;
                    // otherwise the item is searched in the loaded list, first as an item and then
                    // by uri. For example, an index of -1 with the playing uri at position 2 of
                    // the loaded list gives 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) index = loaded.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded playlist takes the service's playback state before replacing the
                // service's playlist.
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * Receives the audio service binding and decides which playlist the service and the activity
     * share.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through serviceRef, whose get() may return null; later
            // steps check audioService for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();
            // A paused service playing this playlist starts the blinking time text.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // An empty service gets this playlist; a service holding the same list lends its
            // object to the activity and adapter; a different non-empty list is left unchanged.
            if (playlist != null && audioService != null) {
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist == null || newPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(newPlaylist)) {
                    playlist = newPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(newPlaylist);
                }
                // Pending autoplay runs here when the service connected after refreshList had
                // already run.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                    return;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service switches to "audio_cache.dat" and then loads this station's
     * cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio164683_cache.dat");
        }

        // Losing the cache connection also drops the cache task reference.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Receives the playlist manager's replies and installs loaded or expanded playlists into the
     * list and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // matches is computed before the swap, against the old playlist; a service with no
            // playlist counts as matching.
            if ("com.qualato.Heavy.Metal.Radio.Radio164683.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean matches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Keep the current shuffle and repeat modes on the loaded playlist
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The local variable shadows the field, which is why the field is written through
                // Radio164683.this.
                Playlist playlist = Radio164683_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio164683.this.playlist = playlist;
                    Radio164683.this.playlist.repeatMode = repeatMode;
                    Radio164683.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries over the service's current index and playback
                    // state before the list redraws.
                    syncServicePlaylist(Radio164683.this.playlist);
                    refreshList();
                    // The loaded list is written back through the manager, including the repeat
                    // and shuffle modes just applied.
                    savePlaylist();
                    // A matching service receives the new playlist object.
                    if (matches) {
                        audioService.setPlaylist(Radio164683.this.playlist);
                        audioService.playerType = 3;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio164683.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file to load, so the list is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio164683.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, without saving and with the refresh progress
                // hidden afterwards.
                boolean matches = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio164683_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio164683.this.playlist = playlist;
                    Radio164683.this.playlist.repeatMode = repeatMode;
                    Radio164683.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio164683.this.playlist);
                    refreshList();
                    if (matches) {
                        audioService.setPlaylist(Radio164683.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion has ended, so the refresh progress collapses.
                hideRefreshAction();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio164683.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.qualato.Heavy.Metal.Radio.Radio164683.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as a PlaylistStatus enum name; only ERROR_EXPANDING changes
                // the UI.
                String value = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (value != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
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

    /**
     * Class used to receive intents from the player service while running
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every service broadcast is ignored unless the service plays this playlist.
            if (!isPlayingThisPlaylist()) return;

            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
                // The state travels as a PlaybackState enum name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // Stopped resets progress and buttons and blanks the title unless it is unset
                    // or already the no_track text.
                    case Stopped:
                        resetProgressUi();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // Title is already in text view
                        } else {
                            setTitleText("");
                        }
                        break;
                    // Preparing shows the service's now-playing title, switches to the pause
                    // button and zeros the progress.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTitleText(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing goes through updateControls, which restarts the one-second progress
                    // loop.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and blinks the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows redraw after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                String status = null;
                // Empty text shows no_track; with a stopped service, a real track title already on
                // screen is replaced by an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    status = getString(R.string.no_track);
                } else {
                    status = nowPlaying;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // Track title is already in text view
                        } else {
                            status = "";
                        }
                    }
                }
                setTitleText(status);
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text when a message is present.
                String message = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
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
     * Background pass that aligns each track's cache state with network state and playback,
     * returning whether anything changed so onPostExecute can redraw the list.
     */
    final class PreloadTask extends AsyncTask {
        /**
         * All state is read through this activity reference, so it must be set before execute.
         */
        Radio164683 radio;

        @Override
        protected final Object doInBackground(Object[] nothings) {
            Playlist playlist = radio.playlist;
            boolean changed = false;
            // Work needs both a playlist and the cache service; otherwise the result is false.
            if (playlist != null && radio.audioCacheService != null) {
                boolean wifiOk = NetworkState.isWifi();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                // With a service the pass also clears stale playing states and mirrors the current
                // item's state; without one only the pinned and downloaded states are checked.
                if (radio.audioService != null) {
                    boolean sameAsAudioService = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service holds another list, items are compared against
                    // AudioItem.empty() for the current item.
                    AudioItem currentItem = sameAsAudioService ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    // Cancellation is checked before each item, so cancel(true) in onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isAudioServiceItem = AudioItem.areSame(item, currentItem);

                            // 1. See if we should set state to stopped or not-downloaded
                            if (radio.audioCacheService.hasItem(uri)) {
                                // Pinned stays only on wifi with the cached file present; a
                                // downloaded item becomes pinned under the same test and is reset
                                // to NONE otherwise.
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(wifiOk && radio.cachedFileExists(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiOk && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // 2. See if we should download, if we are online
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only when downloading is allowed and the
                                // item is downloadable and not a live stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!sameAsAudioService || !isAudioServiceItem)) {
                                    // Items marked playing or streaming that are not the service's
                                    // current item go to STOPPED.
                                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // 3. Update state if the item is currently playing
                            if (sameAsAudioService && isAudioServiceItem) {
                                // The service's current item is marked STREAMING or PLAYING while
                                // playing and PAUSED while paused.
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check if items should be in pinned state or not-downloaded state
                    int count = radio.playlist.size();
                    // Same pinned and downloaded checks as above, for the case without a service.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(wifiOk && radio.cachedFileExists(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiOk && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            // The boolean is boxed into the Object result.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground; rows redraw only when the pass
            // changed something and was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * True for a non-null address that differs from lastBadHtml; null gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fills the info fields for a live stream: the title, a block of stream statistics, and the
     * description; artist, album and year are set empty.
     */
    private void setStreamTrackInfo(AudioItem item, StreamInfo streamInfo) {
        String shoutcast;
        // Compared by reference with StreamInfo.empty(), so the statistics block is built only for
        // info other than that value.
        if (streamInfo != null && streamInfo != StreamInfo.empty()) {
            String endl = System.getProperty("line.separator");
            // A known song title follows the item title after two line separators.
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + endl + endl + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Status reads online when status is non-zero, then current and unique listeners,
            // peak, maximum and bitrate, one per line.
            shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + endl
                    + getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + endl
                    + getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + endl
                    + getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + endl
                    + getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state at once, then swaps the progress dialog for the info dialog on the UI
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // The swap is posted because the stream-info callback may arrive from the task;
            // scrolling restarts at the top.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }
}
