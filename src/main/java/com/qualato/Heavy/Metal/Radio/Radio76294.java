/*
 * Runs the radio station screen as one activity that keeps its own Playlist and reconciles it with
 * the playlist held by a bound AudioService, using isSameAs to decide which copy wins. The
 * lifecycle sets the order: onCreate chooses between building the list at once and asking
 * Radio76294_PlaylistManager to load or expand it, onStart binds the service and registers three
 * local receivers, and onStop saves an expandable list, unbinds and unregisters. Playback commands
 * go out as startService intents built from the bound instance's action getters, while state,
 * position and now-playing text come back as broadcasts. Managed dialogs carry the track info
 * lookup, and a chain of rationale dialogs, the system settings screen and runtime permission
 * results leads to SetRingtoneService.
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
 * Station list screen. It builds the playlist from resource arrays or its saved JSON file, drives
 * AudioService through intents and a binding, and follows its state through local broadcasts.
 */
public class Radio76294 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Ids for the managed dialogs shown with showDialog. DIALOG_TRACK_INFO displays the collected
     * trackInfo fields, while DIALOG_GETTING_TRACK_INFO is the progress dialog whose
     * onPrepareDialog step starts the actual lookup. The progress dialog is removed with
     * removeDialog once a result or failure arrives, so the next lookup gets a newly created one.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * It is distinct from 1 to 3, the context-menu group ids that double as runtime permission
     * codes, so onActivityResult can match only this value and still pass every result on to the
     * base class.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Reported as the analytics activity type. getAnalyticsEvent lowercases it and appends a
     * suffix, so "Radio" becomes "radio_event".
     */
    private static final String ACTIVITY_CLASS_NAME = "Radio";
    private static boolean firstRun = true;
    /**
     * Shared by every instance of the screen because it is static. isParentReachable asks it
     * whether the parent screen can be reached, passing this activity and the "material" argument.
     */
    private static AndromoActivity.ThemeChecker activityHelper = new AndromoActivity.ThemeChecker();
    /**
     * Context-menu group ids. Values 1 to 3 also serve as permission request codes.
     */
    private static final int CONTEXTMENU_RINGTONE = 1;
    private static final int CONTEXTMENU_NOTIFICATION = 2;
    private static final int CONTEXTMENU_ALARM = 3;
    private static final int CONTEXTMENU_SHARE = 4;
    private static final int CONTEXTMENU_TRACK_INFO = 6;
    /**
     * Action group ids from 11 to 19 are handled in onContextItemSelected alongside the set-as and
     * share ids, but onCreateTrackContextMenu never adds them. Any menu item that carries one of
     * these group ids and a track index as its item id is dispatched the same way.
     */
    private static final int CONTEXTMENU_ACTION_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXTMENU_ACTION_DOWNLOAD = 12;
    private static final int CONTEXTMENU_ACTION_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXTMENU_ACTION_PLAY = 14;
    private static final int CONTEXTMENU_ACTION_RESUME = 15;
    private static final int CONTEXTMENU_ACTION_PAUSE = 16;
    private static final int CONTEXTMENU_ACTION_STOP = 17;
    private static final int CONTEXTMENU_ACTION_RESET = 18;
    private static final int CONTEXTMENU_ACTION_DELETE = 19;
    /**
     * Bundle keys for the track info dialog text and its scroll offset. onSaveInstanceState writes
     * all of them and onCreate reads them back, so a dialog that was open during recreation
     * reopens with the same rows and position.
     */
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Used as the playlist folder for both the directly built and the expanded playlist.
     * onPrepareDialog also falls back to it when it builds an asset path while no playlist exists.
     */
    private static final String PLAYLIST_ID = "Radio76294/radio_playlist";
    /**
     * Bundle keys for the title text and for the refresh and track-info flags. Each one is written
     * in onSaveInstanceState and read in onCreate; the bundle getters give false or null when a
     * key is absent.
     */
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Public bundle key for lastBadHtml. Keeping the failed address across recreation means
     * isNewBadHtml still refuses to query it after a rotation.
     */
    public static final String STATE_LAST_7BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Broadcast actions on which SetRingtoneService reports its outcome. onStart registers
     * SetRingtoneReceiver for both, with CATEGORY_DEFAULT, and onStop unregisters it.
     */
    private static final String RECEIVED_RINGTONE_SET = "com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET";
    private static final String RECEIVED_RINGTONE_ERROR = "com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR";
    /**
     * Named preference file for the playback options, separate from the activity's own
     * getPreferences file that holds the scroll position. PREF_PLAYLIST_MODE and PREF_REPEAT_MODE
     * store enum names such as SHUFFLE or ALL_TRACKS, written with commit by setPlaylistOrder and
     * setRepeatMode.
     */
    private static final String PREFS_NAME = "com.qualato.Heavy.Metal.Radio.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Key in the activity's own preference file for the first fully visible row, written by
     * saveListState and read by restoreListScroll.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Passed to SetRingtoneService as RINGTONE_TYPE.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * PLAYER_TYPE_MEDIA_PLAYER is written into audioService.playerType and into the PLAYER_TYPE
     * extra of the bind and play requests from this screen. PLAYER_TYPE_NONE is only the default
     * when that extra is read from a broadcast.
     */
    private static final int PLAYER_TYPE_NONE = 0;
    private static final int PLAYER_TYPE_MEDIA_PLAYER = 3;
    /**
     * Last primary swatch color other than -1, used as the background of the control bar in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Copy of the text last passed to setTrackTitle. It survives recreation through STATUS_TEXT
     * and is compared with the no_track string before the title is blanked on stop or when new
     * text arrives while stopped.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. onStop unbinds but
     * keeps this reference, so methods that only null-check it still reach the service object
     * between onStop and the next connection.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection together with audioCacheService. While audioCacheService
     * is null, download and delete requests fall back to startService intents, and cancel and
     * reset leave the cache alone.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache states; onStop cancels it with interruption and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. onSaveInstanceState reads it from the live
     * ScrollView, onCreate restores it, onPrepareDialog reapplies it, and showTrackInfo resets it
     * to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * Text for the rows of the track info dialog. onPrepareDialog hides the heading, divider and
     * text of any row whose value is null or empty; only the title row falls back to
     * track_has_no_title instead.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. onContextItemSelected sets it before showing the progress
     * dialog, onPrepareDialog reads it to pick a task, and showTrackInfo, cancellation, an asset
     * failure and onDestroy clear it.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, whichever of the stream, asset or url kinds was started. It is kept so
     * the progress dialog's cancel listener and onDestroy can call cancel(true) on it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * volatile so a write from a lookup callback is visible to other threads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need expansion by the playlist manager. It decides whether
     * onCreate loads the JSON file or builds the list directly, whether onStop saves, and whether
     * onRestart re-syncs with the manager's status.
     */
    private boolean playlistExpandable;
    private boolean playFirstOnConnect;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady records a spinner request made before the refresh menu item existed.
     * needRefreshAction decides whether onCreateOptionsMenu keeps that item at all.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen. showTrackInfo sets it, the OK button
     * and cancel clear it, and onPrepareDialog fills the rows only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. It can be replaced wholesale, by the service's instance in
     * onServiceConnected or by the manager's result in PlaylistManagerReceiver, so code holding an
     * earlier reference may be looking at an object this screen no longer shows.
     */
    private Playlist playlist;
    private CacheTask pendingRequest;
    /**
     * Cached control views, looked up lazily. onStop sets trackTitleView and seekBar back to null,
     * while timeCurrentView stays cached.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Title view cache. Setting it to null also acts as a request: updateNowPlayingUi rewrites the
     * title from the service only while this is null, which is why playTrackAt and onStop clear
     * it.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate picks the default station.
     */
    int stationIndex = -1;
    /**
     * -1 in both fields means no set-as request is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackId = -1;
    private PlayerType playbackMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Overwritten by applyThemeColor. These starting values remain only when no color is passed
     * and the theme has no toolbar_theme attribute.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Allow flags for the track context menu and its actions. Nothing in this class changes them,
     * so with these values only the share entry and the toolbar share item appear, and
     * onContextItemSelected checks the set-as actions against the same flags a second time.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from lookup callbacks
     * run there and can touch the dialogs and views.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1 for none. It is consumed once, by
     * onServiceConnected or refreshAdapter.
     */
    private int autoPlayTrack = -1;

    // Manages the audio service and interacts with it
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Called when the connection is made.
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            // audioService is null-checked below rather than assumed to be set by this cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // bindPending is not cleared here. It stays true until onStop unbinds, which also
            // keeps onStart from requesting a second binding while this one is live.
            serviceBound = true;
            // make sure the track and time are displayed
            updateNowPlayingUi();
            // make sure the "time current" blinks
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Three outcomes. If the service's playlist matches ours, it replaces the activity's
            // copy, because the service's instance carries the current index and playback state.
            // If the service playlist is empty or missing, the service is given ours. If the
            // service holds a non-empty playlist that does not match, it keeps playing it and the
            // activity's list is left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // switch to the service playlist which has the correct state
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                        audioService.setAutoPlay(false);
                        // The adapter is pointed at the service's instance, so the rows are drawn
                        // from the same object whose current index and state the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // service was just started, let's give it a playlist!
                    audioService.setPlaylist(playlist);
                    // Setting the playlist, player type and autoplay flag straight on the bound
                    // object works because the binder hands back the service instance itself, as
                    // the cast above shows.
                    audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                    audioService.setAutoPlay(false);
                }
                // A requested autoplay track wins over playFirstOnConnect. Both flags are cleared
                // before returning. onStop unbinds and onStart binds again, so this method runs on
                // every return to the screen, and clearing them keeps playback from restarting
                // each time.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    // don't override auto play below
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                    return;
                }
                if (playFirstOnConnect) {
                    playTrackAt(0);
                    playFirstOnConnect = false;
                }
            }
        }

        // Called when the disconnection occurs.
        @Override public final void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared here; audioService and bindPending keep their values
            // until onDestroy and onStop respectively.
            serviceBound = false;
        }
    };

    // Manages the audio cache service and interacts with it
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Called when the connection is made.
        @Override public final void onServiceConnected(ComponentName name, IBinder service) {
            // Points the cache service at its data file, then asks it to load this activity's
            // cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            // cacheBound and audioCacheService are set together, and the disconnect callback
            // clears cacheBound along with pendingRequest.
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio76294_cache.dat");
        }

        // Called when the disconnection occurs.
        @Override public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    // toggles the visibility of the current time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible and then flips it. Because it starts false, the first
        // tick hides the time.
        @Override public final void run() {
            // Ticks that arrive before the time view has been looked up change nothing, not even
            // blinkVisible.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Re-posts itself every 1000 ms only while the service is playing, so it ends on its own after
     * pause or stop. A position of -1 shows "0:00". While seekBar is null (onStop drops it), it
     * ticks on the time view instead.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // The next tick is posted on the seek bar. onStop removes progressUpdater from
                    // both the seek bar and the time view, so either chain ends there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Re-posting on the time view keeps the chain alive after the seek bar has
                    // been dropped. updateNowPlayingUi removes pending ticks before posting a new
                    // one, so chains do not stack.
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Example: title "T", album "Al", artist "Ar" and year "Y" give "T (Al, Ar, Y)". With no album
     * the result is "T (Ar, Y)", and with only a year "T (Y)". A linked item gets a space and its
     * uri appended. Without a title the uri is used alone. The result is always wrapped in the
     * listening_to format, even when the inner text is empty.
     */
    private String describeTrack(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                // A part counts only when it is non-null and non-empty, so an empty album string
                // behaves exactly like a missing one.
                boolean useAlbum = (album != null && album.length() > 0);
                boolean useArtist = (artist != null && artist.length() > 0);
                boolean useYear = (year != null && year.length() > 0);
                if (useAlbum || useArtist || useYear) {
                    title += " (";
                    if (useAlbum) {
                        title += album;
                        if (useArtist) {
                            title += ", " + artist;
                        }
                        if (useYear) {
                            title += ", " + year;
                        }
                    } else if (useArtist) {
                        title += artist;
                        if (useYear) {
                            title += ", " + year;
                        }
                    } else if (useYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                // Without a title, a null or empty uri leaves the inner text empty, so the
                // formatted string carries nothing between its fixed words.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        nowPlayingText = getString(com.qualato.Heavy.Metal.Radio.R.string.listening_to, nowPlayingText);
        return nowPlayingText;
    }

    /**
     * requestCode is both the context-menu group id and the permission request code, so
     * onRequestPermissionsResult can map it back to a ringtone type. The fields hold the pending
     * request for the dialog callbacks; -1 in both means none is pending.
     */
    private void setAudioWithPermission(int requestCode, int trackId) {
        // The request is stored before any dialog or prompt appears, because the dialog callbacks
        // and onRequestPermissionsResult run later and read these fields instead of the arguments.
        permissionRequestCode = requestCode;
        permissionTrackId = trackId;
        // Check if the write external storage permission is granted.
        // If it is not granted, ask the user for permission.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale returns true after the user has denied the
            // permission once without asking not to be asked again; only then does the rationale
            // dialog come before the system prompt.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, ask for the permission.
                String rationale = getString(com.qualato.Heavy.Metal.Radio.R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The code is read from the field, so the result comes back to
                            // onRequestPermissionsResult under the same menu group id the request
                            // started with.
                            case DialogInterface.BUTTON_POSITIVE:
                                // fire off the request
                                ActivityCompat.requestPermissions(Radio76294.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                // Any button but the positive one drops the pending request, as
                                // does cancelling the dialog below.
                                permissionRequestCode = -1;
                                permissionTrackId = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackId = -1;
                    }
                };
                showPermissionDialog(rationale, onClickListener, onCancelListener);
            } else {
                // No explanation needed; fire off the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Already granted, so the sound is applied now and the pending request is cleared.
            // Unknown codes do nothing.
            switch (requestCode) {
                case CONTEXTMENU_RINGTONE:
                    setAudioAs(trackId, RINGTONE_TYPE_RINGTONE);
                    break;
                case CONTEXTMENU_NOTIFICATION:
                    setAudioAs(trackId, RINGTONE_TYPE_NOTIFICATION);
                    break;
                case CONTEXTMENU_ALARM:
                    setAudioAs(trackId, RINGTONE_TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackId = -1;
        }
    }

    /**
     * maxAgeMillisecs is forwarded to the manager; callers pass 86400000 (one day) or 0. The
     * result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Only the file name and the maximum age are sent. The playlist object itself is fetched
        // later, in PlaylistManagerReceiver, through
        // Radio76294_PlaylistManager.getCurrentPlaylist.
        Intent loadIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76294.PlaylistManager.action.LOAD", null, this, Radio76294_PlaylistManager.class);
        loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76294_playlist.json");
        loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    /**
     * Called from the lookup callbacks. The loader fields are cleared at once, while the dialog
     * calls are posted to uiHandler, which belongs to the thread that created the activity. New
     * info always opens scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Cleared at once on the calling thread, so a cancel or a state save that runs before the
        // posted work already sees the lookup as finished.
        trackInfoLoader = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override public final void run() {
                    // removeDialog rather than dismiss discards the progress dialog, so
                    // onCreateDialog builds a new one for the next lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applied to both the activity's and the service's playlist, which may be different objects,
     * then stored by enum name. commit() writes synchronously.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode desiredMode, String message) {
        if (playlist != null) {
            // The local playlist field is assigned directly. A null playlist only skips this step,
            // and the order is still pushed to the service and stored.
            playlist.shuffleMode = desiredMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = desiredMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, desiredMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as the playlist order: service, local playlist, then the stored enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode desiredMode, String message) {
        if (audioService != null) {
            // The service takes the mode through its setter, the local playlist by direct
            // assignment; either may be missing without stopping the preference write.
            audioService.setRepeatMode(desiredMode);
        }
        if (playlist != null) {
            playlist.repeatMode = desiredMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, desiredMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * With stream info, the title becomes the item title, two line separators and the stream
     * description. A five-line block then lists online or offline, current and total listeners,
     * peak, maximum and bitrate; a status of 0 shows offline. Artist, album and year are blanked
     * so onPrepareDialog hides those rows.
     */
    private void fillStreamTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Info that is the same reference as StreamInfo.empty() counts as no info.
        if (info != null && info != StreamInfo.empty()) {
            String crlf = System.getProperty("line.separator");
            // For example, item title "X" and song title "Y" give "X", two line separators and
            // "Y"; an empty song title leaves just "X".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + crlf + crlf + info.getSongTitle() : item.title;
            shoutcast = getString(info.status != 0 ? com.qualato.Heavy.Metal.Radio.R.string.metadata_status_online : com.qualato.Heavy.Metal.Radio.R.string.metadata_status_offline) + crlf
                    + getString(com.qualato.Heavy.Metal.Radio.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf
                    + getString(com.qualato.Heavy.Metal.Radio.R.string.metadata_peak_listeners, info.peakListeners) + crlf
                    + getString(com.qualato.Heavy.Metal.Radio.R.string.metadata_max_listeners, info.maxListeners) + crlf
                    + getString(com.qualato.Heavy.Metal.Radio.R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item rather than the stream, so it shows even when no
        // stream info came back.
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share the caller's click listener, which tells them apart through the which
     * argument. The cancel listener covers the dialog closing without any button.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when canPause is true and the
     * service plays this list. Both views are looked up once and cached.
     */
    private void updatePlayButtons(boolean canPause) {
        boolean show = (canPause && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.qualato.Heavy.Metal.Radio.R.id.play);
        }
        if (playButton != null) {
            if (show)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.qualato.Heavy.Metal.Radio.R.id.pause);
        }
        if (pauseButton != null) {
            if (show)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty. Otherwise the file must
     * exist at the service's path.
     */
    private boolean isFileCached(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * False for a null url, so a null address is never queried.
     */
    private boolean isNewBadHtml(String url) {
        // equals against a null lastBadHtml is false, so until a failure is recorded every
        // non-null address counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * The system settings screen returns through onActivityResult with REQUEST_WRITE_SETTINGS.
     * That path continues into setAudioWithPermission with the stored code and track.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackId) {
        permissionRequestCode = requestCode;
        permissionTrackId = trackId;
        String rationale = getString(com.qualato.Heavy.Metal.Radio.R.string.write_settings_permission_request);
        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, ask the app for the write settings permission.
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // ACTION_MANAGE_WRITE_SETTINGS with a package: uri opens the system toggle
                        // for this single app rather than the general settings list.
                        Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        requestIntent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                        startActivityForResult(requestIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        // The negative button clears the pending request just as cancelling does,
                        // so onActivityResult finds nothing to act on.
                        permissionRequestCode = -1;
                        permissionTrackId = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackId = -1;
            }
        };
        showPermissionDialog(rationale, onClickListener, onCancelListener);
    }

    // hands the loaded playlist to the service, keeping the position of the track being played
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // This compares the service's list with the activity's current playlist, not with
                // loaded. When they are equal, index recovery is skipped and only the playback
                // state is copied before loaded replaces the service's list.
                if (!current.equals(playlist)) {
                    // If the service's playlist is neither this activity's instance nor a match
                    // for the loaded one, return without calling setPlaylist. The service keeps
                    // its unrelated list.
                    if (!current.isSameAs(loaded)) {
                        return;
                    }
                    // Index recovery order: first the service's stored index, if it still points
                    // at the track being played; then the playing item's position in loaded; then
                    // a lookup by its uri. -1 means nothing was found.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // For example, if the service's stored index is 3 but item 3 is not
                            // the playing track, and the playing item sits at position 1 in
                            // loaded, loaded's cursor moves to 1. If indexOf fails and a track
                            // with the same uri sits at position 4, the cursor moves to 4.
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // hasItem filters out -1 and any index past the end of a shorter loaded list.
                    // In that case the loaded list keeps its own index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // always sync playback state
                loaded.playbackState = audioService.getState();
            }
            // When the service has no playlist at all, it simply receives loaded without any index
            // or state sync.
            audioService.setPlaylist(loaded);
            // playerType is set after every hand-over; unlike playTrackAt, the autoplay flag is
            // left as it is.
            audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
        }
    }

    /**
     * One Toast is created and reused, so each new message replaces the text of the current one.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 reads the color from the toolbar theme; if that attribute is missing, the previous
     * primaryColor is kept. secondaryColor is derived from primaryColor, but only primaryColor is
     * applied to the views below.
     */
    private void applyThemeColor(int themeColor) {
        // if no theme color is given, read the text color from the toolbar theme
        if (themeColor == -1) {
            // A result of 0 is treated as no toolbar theme, and primaryColor then stays as it was.
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, com.qualato.Heavy.Metal.Radio.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;
        // The theme is looked up again because the lookup above runs only when no color was
        // passed.
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, com.qualato.Heavy.Metal.Radio.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
        }
        // Play, pause, stop, title and time all get primaryColor. The buttons use a SRC_IN color
        // filter, which keeps the icon's shape and paints it in that single color.
        ImageView btnPlay = (ImageView)findViewById(com.qualato.Heavy.Metal.Radio.R.id.play);
        if (btnPlay != null) {
            btnPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView btnPause = (ImageView)findViewById(com.qualato.Heavy.Metal.Radio.R.id.pause);
        if (btnPause != null) {
            btnPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txtTitle = (TextView)findViewById(com.qualato.Heavy.Metal.Radio.R.id.track_title);
        if (txtTitle != null) {
            txtTitle.setTextColor(primaryColor);
        }
        TextView txtTime = (TextView)findViewById(com.qualato.Heavy.Metal.Radio.R.id.time_current);
        if (txtTime != null) {
            txtTime.setTextColor(primaryColor);
        }
        ImageView btnStop = (ImageView)findViewById(com.qualato.Heavy.Metal.Radio.R.id.stop);
        if (btnStop != null) {
            btnStop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage, playlist, item, not a stream, then telephony for the
     * ringtone type. Each failure shows a long toast. The sound itself is set by
     * SetRingtoneService.
     */
    private void setAudioAs(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem currentItem = null;
                // An index outside the playlist leaves currentItem null, which leads to the
                // could-not-get-item toast instead of an exception.
                if (playlist.isValidIndex(index)) {
                    currentItem = playlist.getItem(index);
                }
                if (currentItem != null) {
                    if (currentItem.type.isLiveStream()) {
                        String text = getString(com.qualato.Heavy.Metal.Radio.R.string.unable_to_set_live_stream, describeRingtoneType(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if (!hasCellularPhone() && type == RINGTONE_TYPE_RINGTONE) {
                        Toast.makeText(this, com.qualato.Heavy.Metal.Radio.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setIntent = new Intent(this, SetRingtoneService.class);
                        setIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", currentItem);
                        setIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setIntent);
                    }
                } else {
                    int rId = com.qualato.Heavy.Metal.Radio.R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, rId, Toast.LENGTH_LONG).show();
                }
            } else {
                int rId = com.qualato.Heavy.Metal.Radio.R.string.error_no_playlist;
                Toast.makeText(this, rId, Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(com.qualato.Heavy.Metal.Radio.R.string.unable_to_set_no_external_storage, describeRingtoneType(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String timeText) {
        // Looked up once and cached. onStop keeps this cache, unlike the title and seek bar
        // caches.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(com.qualato.Heavy.Metal.Radio.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            // The playlist cursor moves even when nothing is sent below, for example when the
            // adapter is missing or has no item at trackIndex.
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // The playlist is handed to the service before the play intent, so TRACK_INDEX is
            // resolved against this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
            audioService.setAutoPlay(false);
            // The action string and service class come from the bound instance, so the play intent
            // reaches the same service this screen is bound to.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // blank the text, prompting the service to provide now-playing text
            trackTitleView = null;
            // When not yet bound, the play intent doubles as the bind intent. onServiceConnected
            // then runs updateNowPlayingUi, so it is skipped here. bindPending keeps onStart from
            // issuing a second bind in the meantime.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no view is found, so the text still reaches
        // onSaveInstanceState.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(com.qualato.Heavy.Metal.Radio.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RINGTONE_TYPE values are accepted; anything else throws
     * IllegalArgumentException.
     */
    private String describeRingtoneType(int type) {
        int rId;
        switch (type) {
            case RINGTONE_TYPE_RINGTONE:
                rId = com.qualato.Heavy.Metal.Radio.R.string.ringtone;
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                rId = com.qualato.Heavy.Metal.Radio.R.string.notification_sound;
                break;
            case RINGTONE_TYPE_ALARM:
                rId = com.qualato.Heavy.Metal.Radio.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(rId);
    }

    private static String getAnalyticsEvent() {
        return ACTIVITY_CLASS_NAME.toLowerCase() + "_event";
    }

    /**
     * A new playlist with no tracks yet, repeat OFF, becomes the manager's current playlist before
     * EXPAND is sent. The request names the four resource arrays and the same JSON file that
     * loadPlaylist reads. The result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    private void refreshPlaylist() {
        Intent expandIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76294.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio76294_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_ID;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's name, the same id the directly built playlist gets in onCreate.
        builder.id = getClass().getName();
        Radio76294_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", com.qualato.Heavy.Metal.Radio.R.array.Radio76294_track_files);
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", com.qualato.Heavy.Metal.Radio.R.array.Radio76294_track_titles);
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.qualato.Heavy.Metal.Radio.R.array.Radio76294_track_descriptions);
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.qualato.Heavy.Metal.Radio.R.array.Radio76294_track_types);
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76294_playlist.json");
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stops on PLAYLIST_EXPANDED, on an ERROR broadcast whose status is
        // ERROR_EXPANDING, or in onStop.
        showRefreshProgress();
    }

    /**
     * Installs the adapter on first use and otherwise swaps its playlist, restores the saved
     * scroll, and then acts at most once on a pending autoplay or play-first request when a
     * service is held.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The activity is passed as the context and again for the click and menu listener
            // interfaces it implements; the row layout is this screen's own.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.qualato.Heavy.Metal.Radio.R.layout.audio_list_row_radio76294));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||. Autoplay starts when the service is stopped, or when
                // it is paused on some other playlist. A track from this list that is already
                // playing or paused is not restarted. autoPlayTrack is cleared either way, so it
                // is honoured at most once.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstOnConnect) {
                    return;
                }
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // For example, paused on this list gives false || (true && false), so nothing
                // restarts; paused on another list gives false || (true && true), and track 0
                // starts.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
            }
            // Reached only when a service is bound. Without one the flag survives, so
            // onServiceConnected can still act on it.
            playFirstOnConnect = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Falls back from the local playlist to the service's order, and to SEQUENTIAL when neither is
     * held.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode order = null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return order;
    }

    /**
     * getPreferences(0) is this activity's private preference file, since 0 is MODE_PRIVATE. With
     * nothing saved, the list starts at the top.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int firstVisibleTrack = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleTrack);
            }
        }
    }

    /**
     * Stores the first fully visible row together with the playback state name and current index,
     * using commit so the values are written before the method returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) means no row is fully visible; it is stored as 0.
            if (firstVisibleTrack == RecyclerView.NO_POSITION) {
                firstVisibleTrack = 0;
            }
            // save state
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisibleTrack);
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
     * The time is made visible again because the timer may have stopped on a tick that hid it.
     */
    private void stopBlinking() {
        if (blinkController != null && timeCurrentView != null) {
            blinkController.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True whenever a service is held and its playlist matches this one, whether that service is
     * playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * From API 23 the WRITE_SETTINGS grant comes from the user through system settings. Earlier
     * versions are treated as granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Finds the seek bar again if onStop dropped it, then zeroes both the bar and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(com.qualato.Heavy.Metal.Radio.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean hasCellularPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE counts as no phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only MEDIA_MOUNTED passes; a read-only mount reports MEDIA_MOUNTED_RO and fails the check.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the refresh item is not there yet, the request is remembered in startProgressWhenReady
     * and carried out by onCreateOptionsMenu. The flag is also saved across recreation.
     */
    private void showRefreshProgress() {
        boolean start;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        } else {
            start = true;
        }
        startProgressWhenReady = start;
    }

    /**
     * Also cancels any remembered start.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Does nothing unless the service plays this list. The title is rewritten only when the cached
     * view is null, as after playTrackAt or onStop. Progress ticks start only while playing and
     * once the time view is known.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Pending ticks are removed first, so repeated calls keep a single chain
                    // running instead of stacking several.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            // The play and pause pair follows isPlaying, so a paused track shows the play button.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist becomes the manager's current playlist before SAVE is sent, and is written to
     * the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76294.PlaylistManager.action.SAVE", null, this, Radio76294_PlaylistManager.class);
        saveIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76294_playlist.json");
        Radio76294_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override public final void onTrackClick(int index) {
        if (index < 0) {
            return;
        }
        playTrackAt(index);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id carries the action and the item id the track index; onContextItemSelected reads
     * both back. Track info is offered only when the item exists.
     */
    @Override public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // Entries are added only for a valid index, so a stale position gets an empty menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXTMENU_TRACK_INFO, index, 0, com.qualato.Heavy.Metal.Radio.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.qualato.Heavy.Metal.Radio.R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the refusal in setAudioAs.
            if (ringtoneAllowed && hasCellularPhone())
                menu.add(CONTEXTMENU_RINGTONE, index, 0, com.qualato.Heavy.Metal.Radio.R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(CONTEXTMENU_NOTIFICATION, index, 0, com.qualato.Heavy.Metal.Radio.R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(CONTEXTMENU_ALARM, index, 0, com.qualato.Heavy.Metal.Radio.R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(CONTEXTMENU_SHARE, index, 0, com.qualato.Heavy.Metal.Radio.R.string.audio_context_menu_share);
        }
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(com.qualato.Heavy.Metal.Radio.R.string.Radio76294_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return ACTIVITY_CLASS_NAME;
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.qualato.Heavy.Metal.Radio.R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // The grant is checked again rather than trusting resultCode.
            if (canWriteSettings()) {
                // Both fields must still be set; cancelling the rationale dialog resets them to
                // -1.
                if (permissionRequestCode != -1 && permissionTrackId != -1) {
                    setAudioWithPermission(permissionRequestCode, permissionTrackId);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackId = -1;
            }
        }
        // super runs for every request code, including REQUEST_WRITE_SETTINGS, after the handling
        // above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * One listener serves every control button, told apart by view id. Play resumes the playlist's
     * current index rather than a chosen row.
     */
    @Override public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.qualato.Heavy.Metal.Radio.R.id.play) {
                if (audioService != null) {
                    // The service is handed this playlist on every play press, so pressing play
                    // while it holds another list switches it to this one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, TRACK_INDEX is 0.
                    playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", PLAYER_TYPE_MEDIA_PLAYER);
                    startService(playIntent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.qualato.Heavy.Metal.Radio.R.id.pause) {
                if (audioService != null) {
                    // Pause and stop go to whatever the service is playing, even another list; the
                    // context-menu pause and stop check the playlist and row first.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.qualato.Heavy.Metal.Radio.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == com.qualato.Heavy.Metal.Radio.R.id.prev) {
                // When the service plays this list, previous and next go to the service. Otherwise
                // only the local cursor moves and the rows redraw; nothing starts playing.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, com.qualato.Heavy.Metal.Radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == com.qualato.Heavy.Metal.Radio.R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, com.qualato.Heavy.Metal.Radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == com.qualato.Heavy.Metal.Radio.R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL, including a null order, counts as shuffle on and
                // turns it off.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(com.qualato.Heavy.Metal.Radio.R.string.audio_shuffle_is_on));
                    return;
                }
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(com.qualato.Heavy.Metal.Radio.R.string.audio_shuffle_is_off));
            } else if (id == com.qualato.Heavy.Metal.Radio.R.id.indicator_repeat) {
                // The cycle runs OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist it
                // starts from OFF, and the new mode still reaches the service and preferences.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.qualato.Heavy.Metal.Radio.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.qualato.Heavy.Metal.Radio.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(com.qualato.Heavy.Metal.Radio.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id the action, as set in onCreateTrackMenu.
        // An item with no id goes to super.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // The lookup itself starts in onPrepareDialog when the progress dialog is shown, with the
        // track handed over through pendingTrackInfoItem. This returns true even when no track is
        // found.
        if (groupId == CONTEXTMENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(index);
                if (track != null) {
                    pendingTrackInfoItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            case CONTEXTMENU_RINGTONE:
                // Each set-as action checks its allow flag again. On API 23 and later the
                // WRITE_SETTINGS grant is needed first, then the external storage write
                // permission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(CONTEXTMENU_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXTMENU_RINGTONE, index);
                    }
                }
                break;
            case CONTEXTMENU_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(CONTEXTMENU_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXTMENU_NOTIFICATION, index);
                    }
                }
                break;
            case CONTEXTMENU_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(CONTEXTMENU_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(CONTEXTMENU_ALARM, index);
                    }
                }
                break;
            case CONTEXTMENU_SHARE:
                if (shareAllowed) {
                    int rId;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null) {
                            String nowPlayingText = describeTrack(shareItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(com.qualato.Heavy.Metal.Radio.R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            rId = com.qualato.Heavy.Metal.Radio.R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, rId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        rId = com.qualato.Heavy.Metal.Radio.R.string.error_no_playlist;
                        Toast.makeText(this, rId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case CONTEXTMENU_ACTION_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    // Streams and items that cannot be downloaded are skipped without a toast.
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // The play and load PendingIntents get separate request codes.
                        // PendingIntents that differ only in extras are treated as the same, so a
                        // shared code would let one replace the other.
                        int requestCode = RequestCodes.next();
                        Playlist current = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", PLAYER_TYPE_MEDIA_PLAYER);
                        if (current != null) {
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", current.id);
                        }
                        // A PendingIntent can fire after this screen is gone, so the play request
                        // carries the playlist id, the manager prefix, the title and a load intent
                        // instead of relying on the activity's state.
                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76294_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
                        }
                        // The load request travels inside the play intent, so the service receives
                        // a way to load this playlist's JSON file along with the play request.
                        Intent loadIntent = Radio76294_PlaylistManager.createLoadIntent(this, "Radio76294_playlist.json");
                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // With flags 0, if an equal PendingIntent already exists under the same
                        // request code, getService returns that one with its old extras rather
                        // than the new ones.
                        PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPending != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // goes through startService, with the autoplay PendingIntent as an
                            // extra.
                            if (audioCacheService != null) {
                                audioCacheService.download(track.uri, false, true, playPending);
                            } else {
                                Intent cacheIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", playPending);
                                startService(cacheIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            int rId = com.qualato.Heavy.Metal.Radio.R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, rId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXTMENU_ACTION_DOWNLOAD:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A plain download uses the same split: startService when the cache
                        // service is not bound, a direct call when it is.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", track.uri);
                            cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.startDownload(track.uri);
                        }
                    }
                }
                break;
            case CONTEXTMENU_ACTION_CANCEL_DOWNLOAD:
                // Cancel has no startService fallback, so it does nothing while the cache service
                // is not bound.
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case CONTEXTMENU_ACTION_PLAY:
            case CONTEXTMENU_ACTION_RESUME:
                // Play and resume take the same path and send a play request for the row through
                // playTrackAt.
                playTrackAt(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case CONTEXTMENU_ACTION_PAUSE:
                // Pause and stop are sent only when the service plays this list and the row is
                // enabled.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXTMENU_ACTION_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXTMENU_ACTION_RESET:
                // The service is stopped only when it plays this list. If the cache service is
                // bound, the item's cached size is set to 0 either way, and the rows redraw when
                // anything changed.
                if (audioService != null && playlist != null) {
                    boolean dirty = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                        audioService.setAutoPlay(false);
                        // Reset stops through a direct stopPlayback call rather than the stop
                        // intent the stop action sends.
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        dirty = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        dirty = true;
                    }
                    if (dirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXTMENU_ACTION_DELETE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        // Delete, like download, falls back to startService when the cache service
                        // is not bound.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(track.uri);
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
     * Views and the list are set up before saved state is read; the order matters because
     * refreshAdapter and setTrackTitle below need the recycler, layout manager and views in place.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained before anything else because onStart registers all three receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.qualato.Heavy.Metal.Radio.R.string.Radio76294_activity_title);

        // The control bar is inflated from radio_controls into this stub, so the play, pause and
        // stop lookups below only succeed after it.
        ViewStub stub = (ViewStub)findViewById(com.qualato.Heavy.Metal.Radio.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.qualato.Heavy.Metal.Radio.R.layout.radio_controls);
            // NO_ID makes the inflated root keep its own id from radio_controls instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                // if nothing inflated we don't need an empty slot
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(com.qualato.Heavy.Metal.Radio.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(com.qualato.Heavy.Metal.Radio.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(com.qualato.Heavy.Metal.Radio.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler and its layout manager must be set up before refreshAdapter, which the
        // non-expandable branch below calls.
        recyclerView = (RecyclerView)findViewById(com.qualato.Heavy.Metal.Radio.R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes never alter the view's own size,
        // so it skips measuring itself again on each change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationIndex starts at -1, so a new instance always takes the default station, whose
        // name is the share fallback text.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            // A pending lookup counts as restoring track info even if the dialog was not showing
            // yet. This only changes the max age passed to loadPlaylist below.
            restoringTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_7BAD_HTML);
            // The pending item comes back as a parcelable, the same form onSaveInstanceState wrote
            // it in.
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                // setTrackTitle also caches the title view, so updateNowPlayingUi leaves this
                // restored text alone until the cache is dropped.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }

        Intent startIntent = getIntent();
        if (startIntent != null && savedInstanceState == null) {
            // Only a fresh launch reads AutoPlayTrack; on recreation the extra is ignored, so
            // rotating the screen does not start the track again.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        // playFirstOnConnect starts false on every create. Autoplay here comes from the
        // AutoPlayTrack extra.
        playFirstOnConnect = false;

        // While the manager is already loading or expanding, no new request is sent. Its
        // PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast fills the list once onStart has
        // registered the receiver.
        if (!Radio76294_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.qualato.Heavy.Metal.Radio.R.array.Radio76294_track_types,
                    com.qualato.Heavy.Metal.Radio.R.array.Radio76294_track_files);
            // An expandable playlist comes from the saved JSON file. Any other playlist is built
            // straight from the resource arrays and shown at once.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. While track info is showing or
                // being restored, the age passed is 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder;
                builder = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_ID;
                builder = builder.fromResources(this, com.qualato.Heavy.Metal.Radio.R.array.Radio76294_track_files,
                        com.qualato.Heavy.Metal.Radio.R.array.Radio76294_track_titles,
                        com.qualato.Heavy.Metal.Radio.R.array.Radio76294_track_descriptions,
                        com.qualato.Heavy.Metal.Radio.R.array.Radio76294_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                // Built synchronously so the rows appear at once. The autoplay part of
                // refreshAdapter waits, since a new instance has no service yet, and
                // onServiceConnected handles it.
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flag is computed here. On recreation the flags
            // restored from the bundle are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.qualato.Heavy.Metal.Radio.R.array.Radio76294_track_types,
                        com.qualato.Heavy.Metal.Radio.R.array.Radio76294_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only while the manager is expanding, not while it is merely
            // loading.
            if (Radio76294_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(com.qualato.Heavy.Metal.Radio.R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColor take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColor(-1);
    }

    /**
     * Called by showDialog the first time an id is shown, and again after removeDialog;
     * onPrepareDialog runs before every showing.
     */
    @Override protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView for onPrepareDialog and
                // onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(com.qualato.Heavy.Metal.Radio.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(com.qualato.Heavy.Metal.Radio.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public final void onClick(DialogInterface dialogInterface, int which) {
                                // Both the button and cancelling clear showingTrackInfo, so a
                                // closed dialog is not refilled after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(com.qualato.Heavy.Metal.Radio.R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling aborts the lookup only when one is running.
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    /**
     * The share item is pinned to the toolbar when allowed and removed otherwise. The refresh item
     * survives only when needRefreshAction is set, and its reference is kept for the spinner.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.qualato.Heavy.Metal.Radio.R.menu.radio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(com.qualato.Heavy.Metal.Radio.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.qualato.Heavy.Metal.Radio.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.qualato.Heavy.Metal.Radio.R.id.share);
        }
        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started here.
        if (needRefreshAction) {
            // If the menu has no refresh item, findItem gives null and showRefreshProgress only
            // records the request again.
            refreshMenuItem = menu.findItem(com.qualato.Heavy.Metal.Radio.R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.qualato.Heavy.Metal.Radio.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The delayed ad goes into the same content slot that onCreate filled.
        AdManager.loadAd(this, (LinearLayout)findViewById(com.qualato.Heavy.Metal.Radio.R.id.contentAdLayout));
    }

    @Override public void onDestroy() {
        // Cancels a running lookup so it does not go on after the activity is gone.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }
        pendingTrackInfoItem = null;
        // Clearing the reference makes the null-checked service calls in any later callbacks do
        // nothing.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items so super is skipped. The repeat items return false when there
     * is no playlist, leaving them to super, and the shuffle items return false after changing the
     * order.
     */
    @Override public boolean onOptionsItemSelected(MenuItem mi) {
        boolean didAction;
        switch (mi.getItemId()) {
            case com.qualato.Heavy.Metal.Radio.R.id.goto_current_track:
                // This item always shows the no_current_track toast; it does not scroll the list.
                Toast.makeText(this, com.qualato.Heavy.Metal.Radio.R.string.no_current_track, Toast.LENGTH_LONG).show();
                didAction = true;
                break;
            case com.qualato.Heavy.Metal.Radio.R.id.refresh:
                // The scroll position is saved first, so refreshAdapter can restore it once the
                // expanded list arrives.
                saveListState();
                refreshPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                didAction = true;
                break;
            case com.qualato.Heavy.Metal.Radio.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    didAction = true;
                    break;
                }
                didAction = false;
                break;
            case com.qualato.Heavy.Metal.Radio.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    didAction = true;
                    break;
                }
                didAction = false;
                break;
            case com.qualato.Heavy.Metal.Radio.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    didAction = true;
                    break;
                }
                didAction = false;
                break;
            case com.qualato.Heavy.Metal.Radio.R.id.share: {
                String nowPlayingText = "";
                // Share text priority: first the service's title, unless it is the no_track
                // placeholder, followed by the current item's link; then the playlist's current
                // track; then the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(com.qualato.Heavy.Metal.Radio.R.string.no_track))) {
                        nowPlayingText = getString(com.qualato.Heavy.Metal.Radio.R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = describeTrack(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.qualato.Heavy.Metal.Radio.R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                didAction = true;
                break;
            }
            case com.qualato.Heavy.Metal.Radio.R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                didAction = false;
                break;
            case com.qualato.Heavy.Metal.Radio.R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                didAction = false;
                break;
            case com.qualato.Heavy.Metal.Radio.R.id.stop:
                // Stop is sent to whatever the service plays, and the item counts as handled even
                // with no service held.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                didAction = true;
                break;
            default:
                didAction = false;
                break;
        }
        // Items not handled above fall through to super.
        return didAction || super.onOptionsItemSelected(mi);
    }

    @Override public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so refreshAdapter restores it on return and
        // after a refresh.
        saveListState();
        configChanging = false;
    }

    @Override protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Rows are filled only while showingTrackInfo is set and the dialog's view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows track_has_no_title instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(com.qualato.Heavy.Metal.Radio.R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.artist_text);
                // Each optional section (heading, divider line and text) is shown only when its
                // value is non-empty. Otherwise it is set to GONE, so it takes no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll position is restored only when there is a description.
                        // The scroll is posted so it runs after the new text is laid out;
                        // ScrollView clamps scrollTo to the content height, so an earlier scroll
                        // could stop short.
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.scrollview);
                        if (scrollview != null) {
                            scrollview.post(new Runnable() {
                                @Override public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A stream's status is queried only if the same address has not failed before. A
                // known failure goes straight to the dialog with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask task = new StreamInfoTask(new Radio76294$15(this, item));
                        trackInfoLoader = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                // pendingTrackInfoItem stays set until a callback clears it. This lets
                // onSaveInstanceState carry an unfinished lookup across recreation.
                pendingTrackInfoItem = item;
                TrackInfoCallback callback = new Radio76294$16(this, item);
                // Assets are read through a file descriptor. openFd throws an IOException when the
                // asset is missing or stored compressed, and that lands in the catch below.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    trackInfoLoader = task;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.folder : PLAYLIST_ID;
                        // For example, folder "music" and uri "a.mp3" give "music/a.mp3". A null
                        // or empty folder leaves "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoLoader = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Radio76294$17(this, item));
                        }
                        return;
                    }
                }
                // Every other non-stream item is read from its uri by UrlInfoTask.
                UrlInfoTask task = new UrlInfoTask(callback);
                trackInfoLoader = task;
                task.execute(item.uri);
                return;
            }
            // With no pending item there is nothing to look up, so the progress dialog is removed
            // and a toast says the track info could not be got.
            if (uiHandler != null) {
                uiHandler.post(new Radio76294$18(this));
            }
        }
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // trackId is read here because both fields are cleared at the end.
        int trackId = permissionTrackId;

        switch (requestCode) {
            case CONTEXTMENU_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(trackId, RINGTONE_TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXTMENU_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(trackId, RINGTONE_TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXTMENU_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(trackId, RINGTONE_TYPE_ALARM);
                }
                break;
            }
            default:
                // rest of the codes use the base implementation
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every request code, including those passed to the base class, so an old
        // track id is never reused.
        permissionRequestCode = -1;
        permissionTrackId = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are re-synced. If the manager finished expanding while the
        // activity was stopped, refreshPlaylist runs; if a save completed, the list is reloaded
        // with a one-day max age of 86400000 ms.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio76294_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        // True only between this call and the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key onCreate reads back; the pending item and the scroll offset are written
     * only when present.
     */
    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the pending item lets onCreate treat track info as being restored after
        // recreation.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_7BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing. Otherwise no
        // scroll value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        // The refresh flags are saved so a recreated activity builds the menu the same way and
        // restarts the spinner while an expand is still running.
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // The saved text is put back into the title view through setTrackTitle in onCreate.
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the service and registers the receivers each time the screen becomes visible; onStop
     * undoes both.
     */
    @Override public void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindPending) {
            bindPending = true;
            // bindService does not run onStartCommand, so this intent only binds, and
            // BIND_AUTO_CREATE creates the service if it is not running; the action and extra
            // travel with the bind intent.
            Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", PLAYER_TYPE_MEDIA_PLAYER);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the local BroadcastReceiver
        if (audioServiceReceiver == null) {
            // Receivers live from onStart to onStop, so broadcasts sent while the screen is
            // stopped are missed; the updateNowPlayingUi call at the end of onStart brings the
            // controls up to date.
            IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
            // A filter matches only if it contains every category the intent names, and an intent
            // with no categories matches regardless, so adding CATEGORY_DEFAULT does not exclude
            // plain broadcasts.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // register receiver to get SetRingtoneService results
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(RECEIVED_RINGTONE_SET);
            intentFilter.addAction(RECEIVED_RINGTONE_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Define an IntentFilter to catch the playlist manager broadcasts
            IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76294.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76294.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76294.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76294.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Redraws the controls on return when the service is already bound.
        updateNowPlayingUi();
    }

    /**
     * Everything bound or registered in onStart is released here, and the view caches are dropped.
     */
    @Override public void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding; an expand request already saves its
        // result.
        if (playlistExpandable && !Radio76294_PlaylistManager.isSavingOrExpanding(this)) {
            // savePlaylist hands the current playlist to the manager, so the file reflects any
            // order or repeat change made during this visit.
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background pass; a cancelled AsyncTask gets
            // onCancelled instead of onPostExecute, so the list is not redrawn.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbind from the audio service
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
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
        // Pending progress ticks are removed from both views, since the chain may be running on
        // either one.
        if (timeCurrentView != null) timeCurrentView.removeCallbacks(progressUpdater);
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);
        // Cached views are dropped so the next start looks them up again. While seekBar is null,
        // progressUpdater ticks on the time view instead.
        trackTitleView = null;
        seekBar = null;
        // Also drops any deferred spinner start, since the menu item may be recreated.
        hideRefreshProgress();
    }

    /**
     * A primary color of -1 means no swatch, and the controls keep their background. The secondary
     * color is passed on; if it is -1, applyThemeColor reads the toolbar theme instead.
     */
    @Override protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            // match controls to the toolbar color
            LinearLayout controls = (LinearLayout)findViewById(com.qualato.Heavy.Metal.Radio.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(secondaryColor);
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * The layout must contain every id this class looks up, such as recycler, music_controls,
     * seekbar and contentAdLayout.
     */
    @Override protected void setContentView() {
        setContentView(com.qualato.Heavy.Metal.Radio.R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!RECEIVED_RINGTONE_SET.equals(action)) {
                RECEIVED_RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * LocalBroadcastManager delivers these on the main thread, so the receiver can swap the
     * playlist and touch the list directly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.Radio76294.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // the service only gets the new playlist if it has none or is using this one
                boolean updateService = true;
                // This is decided against the playlist held before the swap below. The service
                // only receives the new list if it has none or is using the one this activity
                // showed. With no service bound, updateService stays false, which also guards the
                // audioService call further down.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Every load reapplies the current repeat mode and shuffle order,
                // overwriting whatever the loaded playlist carried.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistOrder();
                // The playlist object comes from the manager's static getter, not from the
                // broadcast intent.
                Playlist loaded = Radio76294_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    // syncServicePlaylist runs before refreshAdapter, so the loaded list already
                    // has the service's current index and playback state when the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Saved straight back so the file holds the applied modes and the synced index.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76294.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved list could be loaded, it is rebuilt from the resource arrays
                // through an expand request.
                refreshPlaylist();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76294.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistOrder();
                Playlist loaded = Radio76294_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    // Unlike the LOADED branch there is no save here, because refreshPlaylist asks
                    // the manager to save after expanding.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_MEDIA_PLAYER;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                hideRefreshProgress();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76294.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76294.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING stops the refresh spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Delivered on the main thread by LocalBroadcastManager, so the view updates below need no
     * posting.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored while the service plays a playlist that does not match
            // this one, so these controls only follow their own list.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", PLAYER_TYPE_NONE);
                // stateName must be the name of a PlaybackState constant. valueOf throws for any
                // other name, and for null.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the service's text at once and zeroes only an
                            // already cached seek bar, so the previous track's time does not
                            // linger.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // resetProgress looks the seek bar up again if needed, unlike the
                        // Preparing branch.
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // On stop the title is blanked, unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(com.qualato.Heavy.Metal.Radio.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateNowPlayingUi restarts the progress ticks once the time view is
                        // known; they end on their own whenever playback stops.
                        updateNowPlayingUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the blink; the progress chain
                        // stops by itself because it re-posts only while playing.
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // The list is redrawn on every state change so the rows reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing extra gives 0, and the same value drives both the bar and the time
                    // text.
                    int seekPosition = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Otherwise, while the service is stopped, a title
                // showing anything other than no_track is blanked; a null or no_track status lets
                // the new text through.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.qualato.Heavy.Metal.Radio.R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText == null || statusText.equals(getString(com.qualato.Heavy.Metal.Radio.R.string.no_track))) {
                                // keep it the same
                            } else {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                // A null message leaves the title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services this task reads while running in the
         * background.
         */
        Radio76294 radio;

        @Override protected final Object doInBackground(Object[] params) {
            Playlist current = radio.playlist;
            boolean changed = false;
            if (current != null && radio.audioCacheService != null) {
                // Network state is read once per run, so every item in a pass is judged against
                // the same wifi and cellular answers.
                boolean wifi = NetworkState.isWifi();
                boolean isCellularAllowed = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean matches = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for its
                    // current item. With matches false, the state update at the end of the loop is
                    // skipped anyway.
                    AudioItem currentItem = matches ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    // isCancelled is checked before each item, so onStop's cancel ends the loop
                    // between items rather than in the middle of an update.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemAt = radio.playlist.getItem(i);
                        if (itemAt != null) {
                            String uri = itemAt.uri;
                            boolean isSameAs = AudioItem.areSame(itemAt, currentItem);
                            // Items the cache service does not know skip the cache checks but can
                            // still receive a play state below.
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                // A pinned item stays pinned only while on wifi with its cached
                                // file present. Otherwise the pin is dropped.
                                if (cacheItem.pinned) {
                                    if (!(wifi && radio.isFileCached(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // For example, a DOWNLOADED item on wifi with its file present
                                    // becomes pinned; on cellular, or with the file gone, it drops
                                    // to NONE. Both outcomes count as a change.
                                    if (wifi && radio.isFileCached(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when cellular use is allowed, and
                                // never for streams or for items that cannot be downloaded. A
                                // PLAYING or STREAMING mark on any item other than the service's
                                // current track of this list is reset to STOPPED.
                                if (isCellularAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (itemAt.isDownloadable() && !itemAt.type.isLiveStream()) {
                                        radio.audioCacheService.startDownload(itemAt.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !isSameAs)) {
                                    radio.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the live player. When the service is neither playing nor paused, the
                            // item is left unchanged.
                            if (matches && isSameAs) {
                                CacheItem.CacheState newState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        // continue skips the changed flag, so an idle current item
                                        // causes no redraw.
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only pin and download states are reconciled.
                    // Play states are not touched.
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemAt = radio.playlist.getItem(i);
                        if (itemAt != null) {
                            String uri = itemAt.uri;
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (wifi && radio.isFileCached(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // A pin that no longer holds is dropped; both this and the
                                    // DOWNLOADED branch mark the pass as changed.
                                    radio.audioCacheService.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && radio.isFileCached(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemPinned(uri, true);
                                    } else {
                                        radio.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.audioCacheService;
            }
            return changed;
        }

        @Override protected final void onCancelled() {
        }

        @Override protected final void onPostExecute(Object result) {
            // The raw AsyncTask returns the boolean boxed; it is unboxed here for the check below.
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled in
            // the meantime.
            if (!isCancelled() && changed && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
