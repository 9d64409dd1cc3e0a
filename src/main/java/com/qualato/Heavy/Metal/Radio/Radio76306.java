/*
 * Runs a radio playlist screen. It builds or loads a station playlist, shows it in a RecyclerView
 * through PlaylistAdapter, and drives playback by sending action intents to a bound AudioService.
 * Loading, expanding and saving the playlist happen in Radio76306_PlaylistManager, which takes and
 * hands back the Playlist object through its static setCurrentPlaylist and getCurrentPlaylist and
 * reports progress by local broadcast. onStart binds the audio service and registers three local
 * receivers; onStop saves the playlist, unbinds and unregisters them, so service-driven UI updates
 * arrive only between those two calls. Context-menu actions fetch track info into managed dialogs
 * 2 and 3, set a track as a system sound after a two-step permission flow, share text and manage
 * the audio cache.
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
 * Acts as the click listener for the player buttons and, through refreshPlaylistView, is passed to
 * the PlaylistAdapter constructor, so row clicks and row context menus come back to onTrackClick
 * and onCreateTrackContextMenu here.
 */
public class Radio76306 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Station index used only to name the station in share text. -1 means not chosen yet, and
     * onCreate then replaces it with StationNames.getDefaultIndex.
     */
    int sourceType = -1;
    /**
     * Playlist shown in the list. When the bound service already holds an equivalent list, this
     * field is switched to the service's own instance, so index and state changes made here are
     * then seen by the service too.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText" and compared with the no_track string when playback stops.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * A single Toast is created lazily and reused, so a new message replaces the text of the one
     * on screen rather than queueing another toast behind it.
     */
    private Toast toast = null;

    /**
     * Background colour for the controls bar, taken from the toolbar swatch when
     * onToolbarSwatchReady gets a value other than -1.
     */
    private int swatchColor;
    /**
     * Starting tint for the play, pause and stop icons and the two text views. applyToolbarTheme
     * overwrites it once a toolbar theme colour resolves; until then this literal is used.
     */
    private int iconColor = -536870913;
    /**
     * Secondary theme colour derived in applyToolbarTheme, using iconColor as the fallback when
     * the theme gives none.
     */
    private int accentColor = -536870913;

    /**
     * Sound type waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm, -1 nothing
     * pending. The same number doubles as the runtime permission request code, which is how
     * onRequestPermissionsResult maps the answer back to a sound type.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position paired with pendingPermissionType. Both are reset to -1 together on every
     * cancel, denial or completion path.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected. It decides whether
     * playTrack and onStop must bind or unbind.
     */
    private boolean audioServiceBound = false;
    /**
     * Set as soon as bindService is called so that onStart does not bind a second time while a
     * connection is still being made; onStop clears it together with audioServiceBound.
     */
    private boolean audioServiceBinding = false;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cache service binding state. cacheServiceConnection sets audioCacheService and cacheBound,
     * and on disconnect clears cacheBound and cacheConnection.
     */
    private CacheTask cacheConnection;
    /**
     * Background pass that reconciles cache entries with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation requested before the options menu existed. onCreateOptionsMenu
     * replays it once the refresh item is found, and it survives recreation via instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. It is true only for expandable playlists, and
     * onCreateOptionsMenu removes the item when it is false.
     */
    private boolean needRefreshAction;
    /**
     * When true, the first service connection or playlist refresh plays track 0. onCreate resets
     * it to false on every creation.
     */
    private boolean playFirstOnConnect;
    /**
     * True when the resource arrays describe a playlist that Radio76306_PlaylistManager must
     * expand. It selects the load/expand path in onCreate, the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;

    /**
     * Static, so the reachability answer for the "material" check is shared by every instance of
     * this activity.
     */
    private static AndromoActivity.ThemeChecker parentReachabilityChecker = new AndromoActivity.ThemeChecker();
    private static boolean firstRun = true;
    /**
     * Fields shown by the track-info dialog (id 2). Track-info callbacks fill them and
     * onPrepareDialog reads them; they are written to instance state so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info text. It is captured in onSaveInstanceState only
     * while the dialog is showing, and reset to 0 each time new info is loaded.
     */
    int trackInfoScrollY;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog. onPrepareDialog only fills it
     * when it is non-null.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is up. Its OK button and cancel listener clear it; onCreate also uses it
     * to pick a playlist max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Compared with a live stream's uri in isDifferentFromLastBadHtml; when they are equal,
     * onPrepareDialog skips the stream fetch and shows the dialog with empty stream info. It is
     * read from the callbacks' threads as well, hence volatile, and saved under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
     * it; completion callbacks set it back to null.
     */
    TrackInfoTask infoTask;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, so a non-null value after
     * recreation means a fetch was under way, and onPrepareDialog(3) reads it to start the fetch.
     */
    AudioItem pendingItem;

    /**
     * Capability flags checked both when building the track context menu and again when its items
     * are handled, so a disabled action cannot run even if its menu id arrives.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause, marking a
     * configuration change in progress.
     */
    private boolean inRetainedConfig;

    protected RecyclerView recyclerView;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Yields "radio_event", the lower-cased type name with a suffix.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76306_activity_title);
    }

    /**
     * Answer comes from the shared static checker for the "material" theme.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource rather than being
        // hard-coded.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the music_controls ViewStub, the recycler and the
        // contentAdLayout views that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Writes the mode to both the local playlist and the service's playlist, which may be the same
     * object, then persists its enum name under "PLAYLIST_MODE". commit writes synchronously on
     * this thread. A null or empty message shows no toast; the options-menu paths pass null for
     * that reason.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        if (audioService != null) {
            Playlist playerPlaylist = audioService.getPlaylist();
            if (playerPlaylist != null) {
                playerPlaylist.shuffleMode = mode;
            }
        }

        // The named audio preferences file is used here, not the per-activity file that holds the
        // list scroll position.
        SharedPreferences prefs = getAudioPreferences();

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
     * Same pattern as setShuffleMode, but the service is updated through its setRepeatMode method
     * rather than by writing a field. The mode is stored by name under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();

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
     * Null or empty messages are ignored. The toast is created once with empty text and its text
     * is then replaced on each call.
     */
    private void showToast(final String message) {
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
     * Creates the adapter on first use, passing this activity as context and both listeners, and
     * later only swaps the playlist into the existing adapter. It then restores the saved scroll
     * position and handles a one-time autoplay request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is built once; later calls keep it so the RecyclerView does not lose its
        // layout state.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio76306);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll is restored on every refresh, from the index that saveListState last stored.
        restoreListScroll();

        // Autoplay needs both the list and a bound service. If the service is not connected yet,
        // the pending request stays set and onServiceConnected handles it instead.
        if (playlist != null && audioService != null) {

            // A track index from the launching intent takes precedence over playFirstOnConnect. It
            // is reset to -1 afterwards so it is used at most once.
            if (pendingAutoPlayTrack >= 0) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

                // Plays only when the service is stopped, or is paused on some other list, so a
                // paused track from this same playlist is not restarted. Example: AutoPlayTrack=2
                // and service stopped gives playTrack(2).
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(pendingAutoPlayTrack);
                }

                pendingAutoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so there is nothing to clear.
                return;
            }

            playFirstOnConnect = false;
        }
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to 0 (top of the
     * list) when nothing was saved.
     */
    private void restoreListScroll() {

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * A fixed file name, so any code opening preferences under this name shares the shuffle and
     * repeat settings.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row plus the playlist's playback state and current index.
     * Nothing is written while the layout manager is null.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();

            // NO_POSITION (-1), for example with an empty list or when no row is fully visible, is
            // stored as 0 so restoreListScroll never scrolls to -1.
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstItem);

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
     * Binding callback for AudioService. On connect it refreshes the now-playing UI, adopts or
     * hands over the playlist, and then serves any pending autoplay request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The service is reached through the binder's serviceRef, and the result may be null,
            // so every later step checks audioService.
            audioService = (AudioService) binder.serviceRef.get();
            audioServiceBound = true;

            // UI is refreshed before the playlist is reconciled, so it reflects whatever the
            // service was already playing.
            updateNowPlayingUi();

            if (audioService != null) {
                if (isCurrentPlaylistActive()) {
                    // A paused track of this list gets the blinking time display straight after
                    // connecting, the same as a Paused broadcast would give.
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist playerPlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty equivalent list, its instance replaces
                // ours so both share one current index and state. If it holds nothing or an empty
                // list, ours is handed over. A different non-empty list is left untouched until
                // the user plays something here.
                if (playerPlaylist != null && playerPlaylist.size() != 0) {
                    boolean isSame = playlist.isSameAs(playerPlaylist);

                    if (isSame) {
                        playlist = playerPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(playerPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Unlike refreshPlaylistView, this path plays the pending track without checking
                // whether the service is stopped or paused.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * Binding callback for the audio cache service. Once connected, it points the service at the
     * shared cache file and asks it to load this activity's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio76306_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    /**
     * Sets up controls and list, restores saved dialog and title state, then either waits on a
     * playlist manager already working, starts a load for an expandable list, or builds the list
     * straight from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76306_activity_title);

        // The stub is replaced by the radio_controls layout. An inflated id of -1 (View.NO_ID)
        // leaves the inflated root's own id unchanged instead of imposing one.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();

            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Buttons are looked up only when the field is still null; the same lazy pattern is used
        // in updatePlayPauseButtons.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so the fixed-size hint lets adapter
        // changes skip a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when saved state holds a pending track-info item; together with
        // showingTrackInfo it forces a max age of 0 below.
        boolean isGettingTrackInfo = false;

        if (sourceType == -1) {
            sourceType = StationNames.getDefaultIndex(this);
        }

        // Restores what onSaveInstanceState wrote. The status text is pushed straight into the
        // title view so it shows before the service reconnects.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                isGettingTrackInfo = true;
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

        final Intent intent = getIntent();
        // The autoplay extra is read only on a fresh launch. After recreation pendingAutoPlayTrack
        // stays -1, so a rotation does not replay the track.
        if (intent != null && savedInstanceState == null) {
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstOnConnect = false;

        // If the manager is already loading or expanding, presumably for an earlier instance, no
        // new request is sent; its broadcast will deliver the list. On a fresh start the
        // expandable flag is computed here, otherwise it comes from saved state.
        if (Radio76306_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio76306_track_types, R.array.Radio76306_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Resumes the refresh animation when the manager is expanding, since PLAYLIST_EXPANDED
            // will stop it.
            if (Radio76306_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio76306_track_types, R.array.Radio76306_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, a one-day max age for the saved playlist
                // file. While a track-info dialog is showing or being fetched, 0 is passed
                // instead.
                final long maxAge = (!showingTrackInfo && !isGettingTrackInfo) ? (1000L * 60 * 60 * 24) : 0;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays. On
                // this path both playlist and audioService are still null, so getShuffleMode
                // yields SEQUENTIAL.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio76306/radio_playlist_25";
                builder = builder.fromResources(this,
                        R.array.Radio76306_track_files, R.array.Radio76306_track_titles,
                        R.array.Radio76306_track_descriptions, R.array.Radio76306_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name is the playlist id, carried by the list and by the cache-and-play
                // intent.
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Records the display rotation at creation time.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display d = wm.getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 asks applyToolbarTheme to resolve the tint from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    private int displayRotation = -1;

    /**
     * The Playlist object is handed over through the manager's static slot before the service
     * starts, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76306.PlaylistManager.action.SAVE", null,
                this, Radio76306_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76306_playlist.json");
        Radio76306_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        boolean rc = super.onPrepareOptionsMenu(menu);

        return rc;
    }

    /**
     * On API 23 and later changing system sounds needs the special WRITE_SETTINGS grant; on older
     * releases it is treated as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Request code 50 comes from requestWriteSettingsThenSet. The grant is re-checked with
     * canWriteSettings rather than taken from resultCode; when granted, the flow moves on to the
     * storage-permission step for the remembered type and track.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    setAsSoundWithPermission(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types used as request codes by setAsSoundWithPermission,
     * so each case maps its code to a RingtoneManager type. Only a first result of
     * PERMISSION_GRANTED proceeds, and the pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
            }
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second step of setting a system sound: ensures WRITE_EXTERNAL_STORAGE, explaining first when
     * the platform says a rationale is due. Once granted, the answer arrives in
     * onRequestPermissionsResult; if already granted, the sound is set at once.
     */
    private void setAsSoundWithPermission(final int settingType, int trackIndex) {
        pendingPermissionType = settingType;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final String explanation = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending sound type, which is how
                                // onRequestPermissionsResult maps the answer back.
                                ActivityCompat.requestPermissions(Radio76306.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(explanation, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        settingType);
            }
        } else {
            // Maps the app's own codes 1 to 3 onto RingtoneManager types; other values set nothing
            // but still clear the pending state.
            switch (settingType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * First step when WRITE_SETTINGS is not yet granted: asks for confirmation, then opens the
     * system screen for this package with request code 50 so that onActivityResult can resume the
     * flow.
     */
    private void requestWriteSettingsThenSet(int settingType, int position) {
        pendingPermissionType = settingType;
        pendingTrackIndex = position;

        final String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the button id;
     * dismissing with back or outside the dialog reaches the cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener clickListener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        final android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Resolves icon and accent colours and tints the play, pause and stop buttons and the title
     * and time text. A tintColor of -1 means use the toolbar theme's primary colour; if the theme
     * attribute is missing (0), iconColor keeps its previous value.
     */
    private void applyToolbarTheme(int tintColor) {
        if (tintColor == -1) {
            int intId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (intId != 0) {
                iconColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.resolveTheme(this, intId));
            }
        } else {
            iconColor = tintColor;
        }

        // Accent starts equal to the icon colour and is replaced by the theme's secondary colour
        // when the theme attribute resolves, with iconColor as that call's fallback.
        accentColor = iconColor;

        final int intId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (intId != 0) {
            final Context primaryColor = ThemeUtils.resolveTheme(this, intId);

            accentColor = ThemeUtils.getSecondaryColor(
                    primaryColor, iconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(iconColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 leaves the controls background untouched; the tint is applied in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int tintColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarTheme(tintColor);
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage makes setAsSound refuse with a
     * toast.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Only the three types are
     * accepted; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(nameId);
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, that the item is not a live
     * stream, and that ringtones are only set on phone devices. It then hands item, asset folder
     * and type to SetRingtoneService, which reports back by local broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();

                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Progress loop: reads the service position, updates the seek bar and time text, and reposts
     * itself after 1000 ms only while the service is playing, so it stops after a pause or stop.
     * It posts on the seek bar when one exists, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 means no position is known; the text falls back to "0:00",
                    // and the seek bar gets -1, which ProgressBar clamps to 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }

                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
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
     * Looks the time view up lazily, since onStop does not keep it but later callbacks may run
     * first.
     */
    private void setTimeText(final String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Selects the track locally, then, if the service is bound, hands it the playlist and starts
     * its play action with the index. Without a bound service the local index still changes but
     * nothing plays.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is read from the adapter at this position, so the position must be valid for
        // the adapter's current list.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        final PlaylistAdapter audioAdapter =
                (PlaylistAdapter) adapter;
        AudioItem trackItem = audioAdapter != null ? (AudioItem) audioAdapter.getItem(position) : null;

        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent startIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                startIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", position);
                startService(startIntent);
                // Clearing the cached title view makes the next updateNowPlayingUi set the title
                // again, since it only writes the title when this field is null.
                trackTitleView = null;

                // A first play before the service is bound also binds it, so the connection
                // callback can attach the UI.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Pause is shown only when playback is active and the service holds this playlist. Example:
     * with the service playing another station's list, Play stays visible here.
     */
    private void updatePlayPauseButtons(boolean playingActive) {
        boolean playing = playingActive && isCurrentPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs this one;
     * AudioServiceReceiver uses it to drop broadcasts about other lists.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False while the cache service is unbound or the name is empty; otherwise checks that the
     * resolved cache path exists on disk.
     */
    private boolean cacheFileExists(String cacheFileName) {
        return audioCacheService != null && cacheFileName != null && cacheFileName.length() > 0
                && new File(audioCacheService.getItemPath(cacheFileName)).exists();
    }

    /**
     * Toggles the time view between visible and invisible each time the timer fires. It is started
     * when playback pauses and stopped with the view forced visible on Preparing, Playing and
     * Stopped.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Visibility to apply on the timer's next tick; it flips each time.
     */
    private boolean titleVisible = false;

    /**
     * Binds, without starting, the audio service using the START action and player type 3, then
     * registers the three local receivers. The null checks ensure each receiver is registered once
     * per start.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent startIntent =
                    new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null,
                            this, AudioService.class);
            startIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent inside this process, which is
            // how AudioService reports state, position, title, track and errors.
            final IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter =
                    new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76306.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76306.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76306.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76306.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // If the service is still bound from before, the UI catches up at once; otherwise the
        // connection callback does it.
        updateNowPlayingUi();
    }

    /**
     * On return from the background, an expandable list is refreshed from the manager's stored
     * status: EXPANDED triggers a fresh expansion and skips loading; SAVED loads the file with a
     * one-day max age (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio76306_PlaylistManager.readStatus(this);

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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Scroll position and playback index are saved on each pause, so restoreListScroll has a
     * current value even if the process dies.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        inRetainedConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears it
        // again.
        inRetainedConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is written only when a fetch is in progress; its presence after recreation
     * is what onCreate checks. The scroll offset is read live from the dialog only while it is
     * showing, otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving or expanding,
     * cancels the cache pass, unbinds, unregisters and nulls the receivers so onStart registers
     * fresh ones, and stops the progress loop and refresh animation.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio76306_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Cached views are dropped so they are looked up again after restart; a null
        // trackTitleView also makes updateNowPlayingUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * The info task is cancelled and references cleared before super, so a late callback finds no
     * pending item or service.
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

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the ad again into the same container that onCreate used.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(
                    refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any deferred start, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(
                    refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Updates title, time and buttons only while the service holds this playlist. The title is
     * written only when the cached view is null; after that, title changes come from broadcasts.
     */
    private void updateNowPlayingUi() {
        if (audioService != null &&
                isCurrentPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                // Any earlier post is removed before a new one is scheduled, so repeated calls do
                // not start parallel progress loops.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());

        }
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillisecs. The
     * outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to an expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76306.PlaylistManager.action.LOAD", null,
                this, Radio76306_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76306_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is cleared
     * once used.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Hands the given playlist to the audio service, keeping the current track selected
     * when the service is already playing an equivalent playlist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist playerPlaylist = audioService.getPlaylist();

            if (playerPlaylist != null) {
                Playlist.prepare();

                // At both call sites the playlist field already refers to newPlaylist, so this
                // branch runs only when the service holds a different object; if that object is
                // not equivalent either, the service keeps its own list and nothing is handed
                // over.
                if (!playerPlaylist.equals((Object) playlist)) {
                    if (!playerPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's index when the item there still matches the service's
                    // current item. Otherwise it searches the new list by item, then by uri.
                    // Example: old index 4 matches, so the new list is set to 4; if not, an item
                    // found at 6 by uri sets index 6.
                    int trackIndex = playerPlaylist.getCurrentIndex();

                    if (trackIndex == -1 || !AudioItem.areSame(playerPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem playerItem = audioService.getCurrentItem();

                        if (playerItem != null) {
                            trackIndex = newPlaylist.indexOf(playerItem);

                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(playerItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // Playback state is copied from the service, so rows and buttons reflect actual
                // playback after the list is swapped.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: adopts a loaded or expanded list, starts an
     * expansion when loading failed, and stops the refresh animation on expansion success or an
     * expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.qualato.Heavy.Metal.Radio.Radio76306.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced: true when the service has
                // no playlist or an equivalent one, which decides whether the new list is pushed
                // to the service afterwards.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Repeat mode carries over from the old list (OFF when there is none). Shuffle is
                // read before the field changes, so it also comes from the old list.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio76306_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    // A loaded list is written back through the manager so the saved file matches
                    // the list now in use.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // As in onServiceConnected, a paused track of this list restarts the blinking
                    // time display.
                    if (audioService != null && isCurrentPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76306.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from the resource arrays;
                // PLAYLIST_EXPANDED then delivers it.
                expandPlaylist();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76306.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as for a loaded list, minus the save, because expandPlaylist
                // asks the manager to save after expanding.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Radio76306_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The animation stops even when the manager returned no list.
                stopRefreshAnimation();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76306.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76306.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds an enum constant name and is parsed with valueOf; only
                // ERROR_EXPANDING has an effect here.
                String statusCodeName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                PlaylistStatus status = statusCodeName != null ? PlaylistStatus.valueOf(statusCodeName) : null;

                if (status != null) {
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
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
     * Turns AudioService broadcasts into UI changes for this playlist only. State changes also
     * redraw every row so per-track indicators follow playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistActive()) {
                return;
            }

            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title, a pause button and a zeroed time; Playing
                // restarts the progress loop through updateNowPlayingUi; Paused starts the
                // blinking; Stopped zeroes seek bar and time and blanks the title unless it is the
                // no_track text.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && timeCurrentView != null) {

                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after each state change so the adapter can show which track is
                // active.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing extras default to position 0. The time text updates even without a
                    // seek bar.
                    int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");

                // Empty titles become the no_track string. While the service is stopped, a real
                // title is blanked instead. Example: stopped after playing "Song A" gives
                // statusText "Song A", so the title becomes "".
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a null message leaves the title as
                // it was.
                String errorText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is absent, so the text still reaches instance
     * state.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as action intents.
     * Previous and next go to the service only while it holds this playlist; otherwise they move
     * the local selection and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(final View view) {

        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent startIntent =
                            new Intent(audioService.getPlayAction(), null,
                                    this, audioService.getClass());
                    // Plays from the list's current index, or 0 when there is no list.
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", position);
                    startIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                    startService(startIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent startIntent =
                            new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent startIntent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistActive()) {
                    final Intent startIntent =
                            new Intent(audioService.getPreviousAction(), null,
                                    this, audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistActive()) {
                    final Intent startIntent =
                            new Intent(audioService.getNextAction(), null,
                                    this, audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL, including SHUFFLE, switches back to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing list or mode counts as OFF, so the first tap selects ONE_TRACK.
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
                    default:
                        break;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onTrackClick(final int position) {

        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position, which
     * onContextItemSelected decodes. Groups 1 to 3 match the sound-type codes of the permission
     * flow, 4 is share and 6 is track info.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone needs both the flag and a telephony-capable device, matching the refusal in
            // setAsSound.
            if (canSetRingtone &&
                    isPhoneDevice()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE, as on Wi-Fi-only
     * devices, returns false.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager tm =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Called from the stream-info callback, possibly off the main thread, so the dialog work is
     * posted to handler. It closes the progress dialog, fills the track-info fields and shows
     * dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String statusString = "";
                    // The empty StreamInfo is compared by reference. Example: item "Station" with
                    // song "Song" gives "Station", two line separators, then "Song", followed by
                    // online status, listener counts and bitrate lines.
                    if (info != null && info != StreamInfo.empty()) {
                        String separator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        statusString = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + separator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + separator
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + separator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = statusString;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The item id is the row position set in onCreateTrackContextMenu and the group id selects the
     * action; -1 and unknown groups go to super. Handled items return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Track info
            case 6: {
                if (playlist != null) {
                    final AudioItem trackitem = playlist.getItem(position);
                    if (trackitem != null) {
                        // The fetch itself starts in onPrepareDialog(3), which reads pendingItem.
                        pendingItem = trackitem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 1: {
                if (canSetRingtone) {
                    // With WRITE_SETTINGS granted, the flow goes on to the storage-permission
                    // step; otherwise it first sends the user to the system settings screen.
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsThenSet(1, position);
                    }
                }
                break;
            }

            case 2: {
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsThenSet(2, position);
                    }
                }
                break;
            }

            case 3: {
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsThenSet(3, position);
                    }
                }
                break;
            }

            case 4: {
                if (canShare) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem itemToShare = playlist.getItem(position);

                        if (itemToShare != null) {
                            // The share text is built from the item's own metadata, with a
                            // station-name fallback if it comes out empty.
                            String shareText = buildListeningText(itemToShare);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, sourceType));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            }

            // Cache the track, then play it
            case 11: {
                // Cache-then-play: builds a service intent that plays this position of this list
                // once the download finishes, and hands it to the cache service directly when
                // bound, or otherwise through a DOWNLOAD intent with AUTOPLAY set. Live streams
                // and non-downloadable items are skipped.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Separate codes from RequestCodes.next() keep this PendingIntent
                        // and the playlist-load PendingIntent distinct.
                        int requestId = RequestCodes.next();
                        Playlist itemPlaylist = playlist;
                        String item2Name = item2.title;
                        Intent loadIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null,
                                this, AudioService.class);
                        loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", position);
                        loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                        if (itemPlaylist != null) {
                            loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", itemPlaylist.id);
                        }
                        loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio76306_PlaylistManager.getActionPrefix());
                        if (item2Name != null && !item2Name.isEmpty()) {
                            loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", item2Name);
                        }
                        Intent playlistLoadIntent =
                                Radio76306_PlaylistManager.createLoadIntent(this, "Radio76306_playlist.json");
                        // The nested PendingIntent lets the audio service reload the saved
                        // playlist from file if it needs to before playing.
                        loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId,
                                loadIntent, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(item2.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download the track to the cache
            case 12: {
                // Queues a plain download; live streams and non-downloadable items are skipped.
                // Without a bound cache service, the DOWNLOAD action is sent with AUTOPLAY false.
                if (playlist != null) {
                    final AudioItem trackitem = playlist.getItem(position);
                    if (trackitem != null && trackitem.isDownloadable() && !trackitem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(trackitem.uri);
                        } else {
                            final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", trackitem.uri);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            // Cancel caching
            case 13: {
                // Cancelling needs the bound cache service; with none bound the request is
                // dropped.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem trackitem = playlist.getItem(position);
                    if (trackitem != null) {
                        audioCacheService.cancelDownload(trackitem.uri);
                    }
                }
                break;
            }

            // Play
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause
            case 16: {
                // Pause and stop act only on the row that is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent intent =
                            new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());

                    startService(intent);
                }
                break;
            }

            // Stop
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    final Intent intent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());

                    startService(intent);
                }
                break;
            }

            // Reset
            case 18: {
                // Reset stops playback first when the row is the playing track, then sets the
                // cached size to 0 so the entry starts fresh. Rows are redrawn only when something
                // changed.
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    final boolean currentList = playlist.isSameAs(audioService.getPlaylist());

                    if (currentList && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }

                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        needRefresh = true;
                    }

                    if (needRefresh) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete the cached file
            case 19: {
                // Deletes through the bound cache service, or otherwise sends a DELETE intent with
                // the item's uri.
                if (playlist != null) {
                    final AudioItem trackitem = playlist.getItem(position);
                    if (trackitem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(trackitem.uri);
                        } else {
                            final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", trackitem.uri);
                            startService(intent);
                        }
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

    /**
     * Builds "title (artist, album, year)" using only the parts present, appends the uri for
     * remote items, and falls back to the uri alone when there is no title. Example: "Song",
     * artist "A", year "1999" gives "Song (A, 1999)". The result is always passed through the
     * listening_to string.
     */
    private String buildListeningText(AudioItem track) {
        String listeningText = "";

        if (track != null) {
            String title = track.title;

            if (title != null && title.length() > 0) {
                final String artist = track.artist;
                final String album = track.album;
                final String year = track.year;

                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotYear = year != null && year.length() > 0;

                if (gotArtist || gotAlbum || gotYear) {
                    title += " (";

                    if (gotArtist) {
                        title += artist;

                        if (gotAlbum) {
                            title += ", " + album;
                        }

                        if (gotYear) {
                            title += ", " + year;
                        }
                    } else if (gotAlbum) {
                        title += album;

                        if (gotYear) {
                            title += ", " + year;
                        }
                    } else if (gotYear) {
                        title += year;
                    }

                    title += ")";
                }

                listeningText = title;

                if (track.isRemote()) {
                    if (listeningText.length() > 0) {
                        listeningText += " ";
                    }

                    listeningText += track.uri;
                }
            } else {
                String webPage = track.uri;

                if (webPage != null && webPage.length() > 0) {
                    listeningText = track.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    /**
     * False for a null uri or one equal to lastBadHtml, and in that case onPrepareDialog skips the
     * network fetch.
     */
    private boolean isDifferentFromLastBadHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Fills dialog 2 from the trackInfo fields, and for dialog 3 starts the fetch that later fills
     * them. Managed dialogs are re-shown after recreation, so this also restarts a fetch whose
     * pendingItem came back from saved state.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {

        super.onPrepareDialog(id, dlg);

        switch (id) {
            case 2: {

                // Each section, artist, album, year, status and description, shows its heading,
                // divider and text only when its value is non-empty and hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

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

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a posted runnable so it
                                // runs after the text has been laid out; it is restored only when
                                // a description is present.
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
                break;
            }

            case 3: {
                final AudioItem item = pendingItem;

                if (item != null) {
                    // Live streams use StreamInfoTask, which reports through showTrackInfo. Other
                    // items use a TrackInfoCallback that fills title, artist, album and year; a
                    // missing title falls back to the item's own title.
                    final boolean isStream = item.type.isLiveStream();
                    if (isStream) {
                        if (isDifferentFromLastBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.Listener cb = new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(final StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(cb);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback cb = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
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
                                    });
                                }
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(cb);
                            infoTask = assetTask;

                            try {
                                String assetName = item.uri;
                                // Asset items live under the playlist folder, or the default
                                // folder when there is no list. Example: folder
                                // "Radio76306/radio_playlist_25" and uri "a.mp3" open
                                // "Radio76306/radio_playlist_25/a.mp3".
                                String path = playlist != null ? playlist.folder : "Radio76306/radio_playlist_25";
                                if (path != null && !"".equals(path)) {
                                    assetName = path + "/" + assetName;
                                }

                                final AssetFileDescriptor afd = getAssets().openFd(assetName);

                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (final IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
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
                            UrlInfoTask urlTask = new UrlInfoTask(cb);
                            infoTask = urlTask;
                            urlTask.execute(new String[]{item.uri});
                        }
                    }

                } else {
                    // With no pending item, the progress dialog is removed through a posted
                    // runnable, which runs after this prepare call has returned.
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
        }
    }

    /**
     * Created with the activity on the main thread, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Creates dialog 2 around the track-info layout, keeping its view for onPrepareDialog, and
     * dialog 3 as an indeterminate progress dialog; other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        final Dialog dialog;

        switch (id) {
            // Track info
            case 2: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Both closing paths clear showingTrackInfo, so a later save no
                                // longer restores the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            // Progress while track info is loading
            case 3: {
                ProgressDialog pdialog = new ProgressDialog(this);
                dialog = pdialog;

                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running fetch and removes the dialog, so the next
                        // showDialog(3) builds it again and onPrepareDialog starts a fresh fetch.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });

                break;
            }

            default: {
                dialog = super.onCreateDialog(id);

                break;
            }
        }

        return dialog;
    }

    /**
     * Share is always shown as an action when enabled. The refresh item is kept and remembered
     * only when needRefreshAction is set, and a deferred refresh animation is started now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns true for handled items. A false result, as for the shuffle items or repeat items
     * without a list, also passes the item on to super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        boolean rc;
        final int id = item.getItemId();

        switch (id) {
            case R.id.refresh: {
                // The scroll position is saved before expansion so the rebuilt list can return to
                // it.
                saveListState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                rc = true;
                break;
            }

            case R.id.goto_current_track: {

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rc = true;
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                rc = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                rc = false;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                } else {
                    rc = false;
                }

                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                } else {
                    rc = false;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                } else {
                    rc = false;
                }

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent startIntent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(startIntent);
                }

                rc = true;

                break;
            }

            case R.id.share: {
                String listeningText = "";

                // Prefers the service's now-playing text whenever it has a track, even one from
                // another list, and appends the uri for remote items. Otherwise it uses the
                // current item of this list, and finally the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();

                    if (item2 != null && item2.isRemote()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }

                        listeningText += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, StationNames.getName(this, sourceType));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);

                startActivity(shareIntent);
                rc = true;
                break;
            }

            default: {
                rc = false;
                break;
            }
        }

        return rc || super.onOptionsItemSelected(item);
    }

    /**
     * Precedence: this list's mode, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save it afterwards.
     * An empty shell playlist carrying folder, modes and id is passed through the static slot, and
     * the result arrives as PLAYLIST_EXPANDED, which also stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76306.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio76306_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio76306/radio_playlist_25";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio76306_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76306_track_files);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76306_track_titles);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76306_track_descriptions);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76306_track_types);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76306_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Background pass that reconciles cache entries with the playlist and with playback. The
     * activity field must be set before execute, because doInBackground reads the activity's
     * playlist and services without synchronisation.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio76306 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] ignored) {
            Playlist playlist = activity.playlist;
            boolean gotChanges = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Pinned cache files stay pinned only while NetworkState.isWifi holds and the file
                // exists. Downloaded, unpinned files are pinned under the same test and otherwise
                // reset to NONE.
                final boolean cacheUsable = NetworkState.isWifi();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean audioActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is playing another list, the current item is the empty
                    // AudioItem, so no row here counts as current.
                    AudioItem currentItem = audioActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int audioCount = activity.playlist.size();
                    for (int i = 0; i < audioCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean isCurrent = AudioItem.areSame(item, currentItem);

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    if (!(cacheUsable && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        gotChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    gotChanges = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                // QUEUED items start downloading when downloads are allowed. Items
                                // still marked PLAYING or STREAMING that are not the current track
                                // are set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!audioActive || !isCurrent)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    gotChanges = true;
                                }
                            }

                            // The current track's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (audioActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }

                                    gotChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);

                                    gotChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the pin and downloaded-state checks run;
                    // playback states are left as they are.
                    int audioCount = activity.playlist.size();
                    for (int i = 0; i < audioCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;

                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.pinned) {
                                    if (cacheUsable && activity.cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemPinned(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheUsable && activity.cacheFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }

                                gotChanges = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return gotChanges;
        }

        /**
         * Rows are redrawn only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(final Object obj) {
            final Boolean gotChanges = (Boolean) obj;
            if (!isCancelled() && gotChanges && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
