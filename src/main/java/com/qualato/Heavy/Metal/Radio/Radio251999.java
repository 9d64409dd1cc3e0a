/*
 * Shows a radio station's playlist in a RecyclerView and controls a bound AudioService by starting
 * it with play, pause, stop, previous and next intents. Local broadcasts from the service update
 * the title, time, seek bar and buttons. The playlist is either built at once from resource arrays
 * or, when expandable, loaded, expanded and saved by Radio251999_PlaylistManager, whose broadcasts
 * replace the list and merge in the service's current track. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters. Context menu actions set a
 * track as a sound after settings and storage permissions, share it, show fetched track info or
 * drive the audio cache.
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
import android.content.res.AssetManager;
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
 * Implements the click listener for its own player buttons, plus the track click and context menu
 * callbacks that PlaylistAdapter calls with a row's index. The context menu callback stores that
 * index as the menu item id, and onContextItemSelected reads it back as the track to act on.
 */
public class Radio251999
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean firstRun = true;
    /**
     * Set true when a non-configuration instance is handed over for recreation, and cleared again
     * in onPause.
     */
    private boolean retainedForConfig;
    /**
     * Index of the station whose name fills the share text when no track text is available. -1
     * means unset, and onCreate replaces it with StationNames.getDefaultIndex.
     */
    int sourceId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved in
     * the instance bundle and compared with the no_track string before the title is blanked on
     * stop.
     */
    private String statusText;

    // background color for view
    private int toolbarSwatch;
    /**
     * These constants give Radio251999_playlist.json, the file the playlist manager loads and
     * saves. They also give Radio251999/radio_playlist_19, used as the playlist folder and as the
     * asset prefix when track tags are read.
     */
    private static final String PLAYLIST_NAME = "Radio251999_playlist";
    private static final String PLAYLIST_PATH_NAME = "Radio251999" + "/" + "radio_playlist_19";
    private static final String PLAYLIST_FILE = PLAYLIST_NAME + ".json";
    // row layout to use in playlist
    private static final int LIST_ROW_LAYOUT = R.layout.audio_list_row_radio251999;
    /**
     * Returned as the analytics activity type, and lowercased by getEventName into radio_event.
     */
    private static final String ACTIVITY_NAME = "Radio";
    // player type passed to the audio service
    private static final int PLAYER_TYPE = 3;
    /**
     * Managed dialog ids for showDialog and removeDialog: 2 is the finished track info dialog, and
     * 3 is the indeterminate progress shown while that info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * 86400000 ms is 24 hours, the maximum age sent with a playlist load request. onCreate sends 0
     * instead while a track info dialog is being restored.
     */
    private static final long PLAYLIST_EXPIRY_MILLISECS = 86400000L;
    /**
     * Static, so shared by every instance. isParentReachable returns its answer for the material
     * theme.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    // get a reference to the audio service when we bind to it
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop. A start that follows a stop therefore registers fresh
     * instances.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set by cacheConnection. While audioCache is null, the download and delete menu actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCache;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so its background loop ends at the next isCancelled check.
     */
    private Radio251999.CacheSyncTask cacheTask;
    /**
     * Inflated when the info dialog is first created. onPrepareDialog reads it later to fill the
     * rows, and onSaveInstanceState reads it for the scroll position.
     */
    private View trackInfoView;
    /**
     * Values shown by the track info dialog, filled before DIALOG_TRACK_INFO is shown. They
     * round-trip through the instance bundle, so the dialog and its scroll offset can be rebuilt
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
        trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means the progress dialog is pending. It is saved
     * under GettingTrackInfo, and onCreate treats a restored value as a dialog on screen.
     */
    AudioItem trackInfoItem;
    /**
     * Background fetch started by onPrepareDialog. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared once its result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewBadHtml. A live stream whose uri equals this value has its info dialog shown at
     * once with empty metadata, and no fetch starts. It is saved under the bundle key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable accepts the resource arrays. Such lists come from the
     * playlist manager service, are saved in onStop, and are reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 starts once both the playlist and the service are available. onCreate
     * sets it false, and onServiceConnected and refreshAdapter clear it after acting on it.
     */
    private boolean playFirstOnLoad;
    // the view for a list of all tracks in the playlist
    protected RecyclerView recyclerView;
    // layout manager used by list view
    protected LinearLayoutManager layoutManager;
    // refresh action menu item
    private MenuItem refreshItem;
    /**
     * Records a refresh animation requested before the refresh menu item existed, so that
     * onCreateOptionsMenu can start it. It is also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up. Its OK button and its cancel both clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    // the current playlist
    private Playlist playlist;
    // information on current cache task
    private CacheTask cacheState;
    // seek bar to show position in current track
    private SeekBar seekBar;
    // text view to show current time in current track
    private TextView currentTimeView;
    // track title view
    private TextView trackTitleView;
    // player control button views
    private ImageButton playButton, pauseButton, stopButton;
    // what to do when permission is granted
    private int pendingRequestCode = -1;
    // the track to use for ringtone, etc.
    private int pendingTrackIndex = -1;
    // is this a podcast or music (or other stream)?
    private PlayerType playbackMode = PlayerType.STREAM;
    // for showing messages
    private Toast toast = null;
    // color scheme
    private int accentColor = -536870913;
    /**
     * Both colors are overwritten by applyColorScheme. onCreate calls it with -1, so the toolbar
     * theme supplies the color, and onToolbarSwatchReady later calls it with the swatch color.
     */
    private int secondaryColor = -536870913;
    // bound to Audio Service?
    private boolean serviceBound = false;
    // request bind to Audio Service
    private boolean bindRequested = false;
    // disable some stuff if user can't set ringtones
    private boolean ringtoneAllowed = false;
    /**
     * These three flags and ringtoneAllowed above are initialised here and never reassigned in
     * this class. Each one decides whether its context menu entry is added and whether the
     * matching handler in onContextItemSelected acts.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareInMenu = true;
    /**
     * Visibility that the next blinker tick applies to the time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread. Runnables posted to it
     * from task callbacks therefore touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, read only on a fresh launch; -1 means none.
     * It is consumed once, by onServiceConnected or refreshAdapter, whichever first finds both
     * playlist and service.
     */
    private int autoPlayTrack = -1;

    /**
     * serviceBound follows these callbacks. bindRequested, set wherever a bind is issued, stops
     * onStart from binding again while a bind is pending, and onStop unbinds and resets both
     * flags.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service. If get() yields null, the checks
            // below skip all playlist work and updatePlaybackUi does nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // Reconnecting while this activity's playlist is paused in the service restarts the
            // blinking time display.
            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Three cases. If the service holds the same list, the activity adopts the service's
            // instance and with it the current index. If the service holds nothing, it receives
            // this playlist. If it holds another list, that list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }
                // A requested auto-play track takes precedence over playFirstOnLoad. Returning
                // here after clearing both flags ensures neither fires again later from
                // refreshAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                    return;
                }
                if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its reference until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Once this is set, the download, cancel and delete menu actions call the cache
            // service directly, and isCachedFileAvailable can resolve item paths.
            audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Switches the service to the shared file audio_cache.dat, then requests loading of
            // this list's own Radio251999_cache.dat.
            audioCache.switchToFile("audio_cache.dat");
            audioCache.requestLoad("Radio251999_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache task state is dropped together with the connection.
            cacheState = null;
        }
    };

    // toggles the visibility of the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time view. When blinkVisible is false the view is hidden and the
            // flag turns true, so the next tick shows it again. The state changes that stop the
            // blinker force the view visible afterwards, so a stop never leaves it hidden.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms only while the service reports playing, so pausing
            // or stopping ends the chain. onStop and updatePlaybackUi remove pending posts so that
            // two chains never run at once.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position for the track, and the time then reads
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar when there is one, otherwise on the time view
                        // below. onStop removes the callbacks from both views.
                        seekBar.postDelayed(Radio251999.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text changes. setCurrentTime looks the view up
                // first, so the post below goes to the view just written.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(Radio251999.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text from the title, followed in parentheses by whichever of album, artist and
     * description are non-empty, in that order and comma separated. For a remote item a space and
     * the uri follow, and the result is wrapped in the listening_to string. Example: title Song,
     * no album, artist Band, description Live gives Song (Band, Live). An item without a title is
     * described by its uri alone.
     */
    private String describeTrack(AudioItem item) {
        String trackDesc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumTitle = item.album;
                String artist = item.artist;
                String description = item.description;

                boolean hasAlbumTitle = (albumTitle != null && albumTitle.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasDescription = (description != null && description.length() > 0);

                boolean useBothTags = (hasAlbumTitle || hasArtist || hasDescription);
                if (useBothTags) {
                    title += " (";
                    if (hasAlbumTitle) {
                        title += albumTitle;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasDescription) {
                            title += ", " + description;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasDescription) {
                            title += ", " + description;
                        }
                    } else if (hasDescription) {
                        title += description;
                    }
                    title += ")";

                }

                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackDesc = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackDesc = item.uri;
                }
            }
        }

        // The listening_to format is applied even when trackDesc stayed empty, as for a null item
        // or one without a title and uri.
        String shareText = getString(R.string.listening_to, trackDesc);

        return shareText;
    }

    /** if we have permission to write external storage, set the track as sound
     * otherwise, ask for permission
     *
     * @param code - the request type
     * @param trackId - the track to set as sound
     */
    private void setAsSoundWithPermission(int code, int trackId) {

        // The pending fields are stored before the check, so the rationale dialog,
        // onRequestPermissionsResult and onActivityResult can finish the request later. Without
        // storage permission, the code doubles as the permission request code. With it, the sound
        // is set at once and the pending fields are cleared. Codes 1, 2 and 3 are the ringtone,
        // notification and alarm menu groups, and -1 in either field means nothing is pending.
        pendingRequestCode = code;
        pendingTrackIndex = trackId;
        if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {

            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // show an explanation to the user
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // OK requests the permission under the stored request code, whose
                            // answer arrives in onRequestPermissionsResult. Cancel and any other
                            // button abandon the request.
                            switch (which){
                            case DialogInterface.BUTTON_NEGATIVE:
                                // cancelled, reset our pending fields
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                    Radio251999.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }

                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }

                    });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                    this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
            }
        } else {
            // have permission to write external storage
            switch (code){
            // Menu codes map to the sound types that getSoundTypeName understands. Ringtone (1)
            // and notification (2) keep their value, while code 3, the alarm, becomes type 4.
            case 1:
                setTrackAsSound(trackId, 1);
                break;

            case 2:
                setTrackAsSound(trackId, 2);
                break;

            case 3:
                setTrackAsSound(trackId, 4);
                break;
            default: break;

            }

            // reset our pending fields
            pendingRequestCode = -1;
            pendingTrackIndex = -1;

        }
    }

    /**
     * Asks the playlist manager service to load the saved list file, rejecting it when older than
     * maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter makes the receiver expand the list from the resource arrays instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // first get the playlist
        Intent getPlaylist
            = new Intent("com.qualato.Heavy.Metal.Radio.Radio251999.PlaylistManager.action.LOAD",
            null, this, Radio251999_PlaylistManager.class);
        getPlaylist.putExtra(
            "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
            PLAYLIST_FILE);
        getPlaylist.putExtra(
            "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        // listen for the result with a broadcast receiver
        startService(getPlaylist);
    }

    /**
     * Clears the fetch state first, so the fetch no longer counts as running and is not saved into
     * the bundle. The dialog update is then posted to the main-thread handler, because the
     * StreamInfoTask listener also calls this method.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        final Radio251999 activity = this;
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastMetadataString = "";
                    final String fNewline = System.getProperty("line.separator");
                    // Without metadata, only the item title is shown. Otherwise the title gains
                    // two line separators and the stream's song title. A five-line block then
                    // lists online status (online when status is non-zero), current and unique
                    // listeners, peak listeners, maximum listeners and bitrate.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        trackInfoTitle = info.getSongTitle().length() > 0
                            ? item.title + fNewline + fNewline + info.getSongTitle()
                            : item.title;
                        //  metadata
                        String statusLine = info.status
                            != 0 ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                            info.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, info.bitrate);
                        shoutcastMetadataString = statusLine + fNewline + currentListeners + fNewline
                            + peakListeners + fNewline + maxListeners + fNewline + bitrate;

                    }

                    trackInfoShoutcast = shoutcastMetadataString;

                    // Artist, album and year are emptied, so onPrepareDialog hides those rows for
                    // streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    activity.showDialog(DIALOG_TRACK_INFO);
                    activity.isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers dismissal by the back button or a touch outside, so every exit path reaches
     * one of the two listeners.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(prompt)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * The pause button shows only while the service plays this activity's own list. When the
     * service plays another list, play stays visible so the user can switch to this one. Each
     * button is looked up on first use and skipped if the layout lacks it.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = (playing && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the shuffle mode to both the activity's playlist and the service's, which may be the
     * same object. The mode name is then stored under PLAYLIST_MODE with a synchronous commit. A
     * null or empty msg, as the options menu passes, suppresses the toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // save the state
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * The repeat mode goes to the service through setRepeatMode and to the activity's list
     * directly. It is then stored under REPEAT_MODE in the same preferences as the shuffle mode,
     * and the toast follows the same rule as setPlaylistMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // save the state
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /** return true if the url differs from the last bad html
     *
     * @param url - the URL to check
     * @return whether the url is not the last bad html
     */
    private boolean isNewBadHtml (String url) {
        // A null url is never new. While lastBadHtml is null, any non-null url counts as new.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Static and handed the activity, so CacheSyncTask can call it from its background thread. It
     * returns false without a bound cache service or with an empty name. Otherwise it checks the
     * disk for the file at the path the cache reports for that name.
     */
    static boolean isCachedFileAvailable(Radio251999 radio, String fileName) {
        return radio.audioCache != null && fileName != null && fileName.length() > 0
            && new File(radio.audioCache.getItemPath(fileName)).exists();
    }

    /**
     * A single Toast is reused and its text replaced, so quick successive messages replace each
     * other instead of queueing.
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

    /** ask the user to allow writing system settings
     * the result arrives in onActivityResult
     *
     * @param code - the request type
     * @param trackId - the track to set as sound
     */
    private void requestWriteSettingsPermission(int code, int trackId) {
        // OK opens the system screen where this package can be allowed to modify system settings,
        // using request code 50. onActivityResult checks for that code and resumes through
        // setAsSoundWithPermission, which then handles the storage permission. Cancelling clears
        // the pending fields.
        pendingRequestCode = code;
        pendingTrackIndex = trackId;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        // show the permission dialog
                        Intent showSettings = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        showSettings.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                        startActivityForResult(showSettings, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        // cancelled, reset our pending fields
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }

            },
            new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

            });

    }

    /**
     * Looks up the time view on first use, and ignores the call if the layout has none.
     */
    private void setCurrentTime(String msg) {
        if (null == currentTimeView) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (null != currentTimeView) {
            currentTimeView.setText(msg);
        }
    }

    /**
     * -1 means no swatch color. The accent then comes from the primary color of the toolbar theme
     * if one resolves; otherwise the previous accent stays. The secondary color starts as the
     * accent and is replaced by the theme's secondary color when a theme resolves. The accent
     * tints the play, pause and stop icons with SRC_IN, keeping their shape, and colors the title
     * and time text.
     */
    private void applyColorScheme(int toolbarSwatch) {
        if (toolbarSwatch == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
            }
        } else {
            this.accentColor = toolbarSwatch;
        }
        this.secondaryColor = this.accentColor;

        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), this.accentColor);
        }

        ImageView playIndicator = findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        playIndicator = findViewById(R.id.pause);
        if (playIndicator != null) {
            playIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = findViewById(R.id.track_title);
        if (null != titleTextView) {
            titleTextView.setTextColor(this.accentColor);
        }
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (null != currentTimeTextView) {
            currentTimeTextView.setTextColor(this.accentColor);
        }
        ImageView stopView = findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * set the track as sound (notification, ringtone, or alarm)
     * through SetRingtoneService
     * @param trackId - the track to set as sound
     */
    private void setTrackAsSound(int trackId, int type){
        // Checks in this order: external storage mounted, a playlist, a valid index, a non-live
        // item, and for ringtones (type 1) a phone radio. Each failure shows a long toast. Only
        // then does SetRingtoneService receive the item, the playlist folder and the type. The
        // type must be 1, 2 or 4, because the error toasts pass it to getSoundTypeName.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item
                    = playlist.isValidIndex(trackId)
                    ? playlist.getItem(trackId)
                    : null;
                if (item != null) {
                    // only allow saved files
                    if (item.type.isLiveStream()){
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!(hasTelephony()) && type == 1) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            // external storage isn't mounted: can't set ringtone
            Toast.makeText(this, getString(
                R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();

        }
    }

    /**
     * statusText is updated even when no title view exists, so the value is still saved and
     * compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (null == trackTitleView) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Moves the activity's current index first, then reads the item through the adapter, so
     * recyclerView must already be set. With a service, the playlist is handed over and a play
     * intent carries the index; without one, only the index moves. trackTitleView is nulled so
     * updatePlaybackUi rewrites the title. If the service is not bound, binding is requested and
     * onServiceConnected refreshes the UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(index) : null;
        if (selectedItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra(
                    "com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX",
                    index);
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * -1 in color1 means there is no background color, so the control bar keeps its own. color2
     * goes to applyColorScheme, where -1 again falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color1, int color2) {
        // background, primary color
        if (color1 != -1) {
            toolbarSwatch = color1;
            // use background to color bars above controls
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatch);
            }
        }
        // text color, accent color
        applyColorScheme(color2);
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names, and throws IllegalArgumentException for
     * any other value. Callers must therefore pass the mapped type, never menu code 3.
     */
    private String getSoundTypeName(int type){
        int id;
        switch (type){
        case 1:
            id = R.string.ringtone;
            break;
        case 2:
            id = R.string.notification_sound;
            break;
        case 4:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Gives radio_event.
     */
    private static String getEventName() {
        return ACTIVITY_NAME.toLowerCase() + "_event";
    }

    /**
     * Seeds the playlist manager's current playlist with a builder result carrying the folder, the
     * shuffle mode, repeat OFF and the class name as id. It then sends EXPAND with the four
     * resource arrays, and the manager fills and saves the list. The reply is PLAYLIST_EXPANDED or
     * an ERROR broadcast, and the refresh animation runs until the receiver handles one of them.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.qualato.Heavy.Metal.Radio.Radio251999.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio251999_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_PATH_NAME;
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio251999_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio251999_track_files);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio251999_track_titles);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio251999_track_descriptions);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio251999_track_types);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, passing the activity in three roles; later calls swap
     * the playlist into the existing adapter. Either way the saved scroll position is reapplied.
     * Auto-play needs both playlist and service, and fires when the service is stopped or is
     * paused on another list, since && binds tighter than ||. A playing service is never
     * interrupted, yet autoPlayTrack is consumed even when nothing plays.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, LIST_ROW_LAYOUT));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Example: a service paused on this same list gives false || (true && false), so
                // the paused track stays where it is.
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!playFirstOnLoad) {
                    return;
                }
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            playFirstOnLoad = false;
        }
    }

    // copy the service's playlist position and state into the given playlist
    private void mergeServicePlaylist(Playlist list) {
        // Does nothing without a service or a list. If the service's list is neither the
        // activity's current playlist nor the same list, it returns early and the service keeps
        // its own list. Otherwise it finds the track being played in the new list, copies the
        // playback state, and hands the new list to the service. The list is also handed over when
        // the service has no list at all.
        if (audioService != null && list != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSameAs(list)) {
                        return;
                    }
                    int serviceIndex = serviceList.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the item
                    // being played. Otherwise the item is searched for in the new list, first as
                    // an item and then by uri. -1 remains when there is no match or nothing is
                    // playing.
                    if (serviceIndex == -1
                        || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            // find the new playlist track id
                            serviceIndex = list.indexOf(nowPlaying);
                            if (serviceIndex == -1) {
                                // search for the track url
                                serviceIndex = list.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list leaves that list's current index
                    // unchanged.
                    if (list.isValidIndex(serviceIndex)) {
                        list.setCurrentIndex(serviceIndex);
                    }
                }
                list.playbackState = audioService.getState();
            }
            // load fresh playlist
            audioService.setPlaylist(list);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    /**
     * If the menu item does not exist yet, progressWhenReady remembers the request for
     * onCreateOptionsMenu. Otherwise the item's action view is expanded now and the flag is
     * cleared.
     */
    private void startRefreshAnimation() {
        boolean startLater;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        progressWhenReady = startLater;
    }

    /**
     * Collapses the action view if present, and drops any remembered request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this activity's playlist. The title is refreshed only
     * when trackTitleView is null, which playTrack and onStop arrange. The progress updater is
     * removed before being posted again, so only one chain of one-second updates runs.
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
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist travels through the manager's static current-playlist slot, so that slot must
     * be set before the SAVE intent is sent. The PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.qualato.Heavy.Metal.Radio.Radio251999.PlaylistManager.action.SAVE",
            null, this, Radio251999_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio251999_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as a phone being present. PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false and blocks setting ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public final void onTrackClick(int index) {
        // Negative indexes such as RecyclerView.NO_POSITION (-1) are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info),
        // and the item id carries the track index; onContextItemSelected decodes both. The
        // ringtone entry also needs a phone radio, and the info entry is offered only when the
        // item exists.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio251999_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_NAME;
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

    /**
     * Answered by the shared themeChecker for the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from the write-settings screen started by requestWriteSettingsPermission.
        // Resuming calls setAsSoundWithPermission, which may still need storage permission and so
        // can prompt again.
        if (requestCode == 50) {
            // check for permission
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // set the track as ringtone, notification, or alarm
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // failed permission check, reset our pending fields
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                // The activity's playlist replaces whatever the service holds, and its current
                // index is played, or index 0 without a playlist.
                if (audioService != null) {
                    // play the current song, no matter what
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    Intent intent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(
                        "com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);

                    intent.putExtra(
                        "com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE",
                        PLAYER_TYPE);
                    startService(intent);
                    getEventName();

                    getActivityTitleForAnalytics();
                }

            } else if (view.getId() == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (view.getId() == R.id.prev) {
                // When the service plays this list, previous and next move the service. Otherwise
                // only the activity's index moves and the list redraws, so the next play starts
                // from the new position.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // currently stopped or playing a different list
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast
                            .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            } else if (view.getId() == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // currently stopped or playing a different list
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast
                            .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }

            } else if (view.getId() == R.id.indicator_shuffle) {

                // cycle through shuffle modes
                // sequentially on/off
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // Any mode other than SEQUENTIAL, including null, switches to SEQUENTIAL.
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffle = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffle, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffle, getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                // cycle through repeat modes
                Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                // repeat mode counts as OFF.
                switch (repeat){
                case OFF:
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set by onCreateTrackContextMenu. -1 and unknown groups go
        // to the base class, and every handled group returns true.
        final int trackId = item.getItemId();
        if (trackId != -1) {
            int menuGroup = item.getGroupId();

            switch (menuGroup){
            // Groups 1 to 3 need two permissions in turn. Write settings comes first, through
            // requestWriteSettingsPermission when missing, then external storage inside
            // setAsSoundWithPermission.
            case 1:
                // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        this.setAsSoundWithPermission(1, trackId);
                    } else {
                        // get permission, then call setAsSoundWithPermission
                        requestWriteSettingsPermission(1, trackId);
                    }
                }
                break;

            case 2:
                // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        this.setAsSoundWithPermission(2, trackId);
                    } else {
                        // get permission, then call setAsSoundWithPermission
                        requestWriteSettingsPermission(2, trackId);
                    }
                }
                break;

            case 3:
                // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        this.setAsSoundWithPermission(3, trackId);
                    } else {
                        // get permission, then call setAsSoundWithPermission
                        requestWriteSettingsPermission(3, trackId);
                    }
                }
                break;

            case 4:
                // check if user can share
                if (shareAllowed) {
                    // Share text comes from describeTrack, with the station name as a fallback. A
                    // missing item or playlist shows an error toast and no share sheet.
                    String message;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackId);
                        if (currentItem != null) {
                            message = describeTrack(currentItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, StationNames.getName(this, sourceId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                        } else {
                            message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                // get track info
                if (this.playlist != null) {
                    final AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null) {
                        // Setting trackInfoItem before showDialog lets onPrepareDialog pick up the
                        // item and start the fetch.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case 11:
                // download file
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null
                        && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next.
                        // PendingIntents that differ only in extras would otherwise match, and one
                        // would reuse another's extras.
                        int uniqueCode = RequestCodes.next();

                        // set track when downloaded
                        Playlist itemList = this.playlist;
                        String itemTitle = audioItem.title;

                        // The play intent used after the download carries the track index, the
                        // player type, the playlist id, the manager prefix and an optional title.
                        // It also carries a PendingIntent that reloads the playlist file.
                        Intent playIntent = new Intent(
                            "com.qualato.Heavy.Metal.Radio.audio.action.PLAY",
                            null, this, AudioService.class);

                        playIntent.putExtra(
                            "com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX",
                            trackId);
                        playIntent.putExtra(
                            "com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE",
                            PLAYER_TYPE);

                        if (itemList != null) {
                            playIntent.putExtra(
                                "com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID",
                                itemList.id);
                        }
                        playIntent.putExtra(
                            "com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio251999_PlaylistManager.getPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra(
                                "com.qualato.Heavy.Metal.Radio.extra.TITLE", itemTitle);
                        }
                        // load playlist after load complete
                        Intent init = Radio251999_PlaylistManager
                            .createLoadIntent(this, PLAYLIST_FILE);

                        playIntent.putExtra(
                            "com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                this,
                                RequestCodes.next(), init, 0));

                        PendingIntent loadIntent = PendingIntent.getService(
                            this, uniqueCode, playIntent, 0);
                        if (null == loadIntent) {
                            // error creating loadIntent
                            Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        } else {
                            // The cache service is called directly when bound. Otherwise it is
                            // started with a DOWNLOAD intent that carries the same autoplay
                            // PendingIntent.
                            if (audioCache != null) {
                                // audio cache service already running
                                audioCache.download(
                                    audioItem.uri, false, true, loadIntent);
                            } else {
                                // audio cache service not running: start it
                                Intent intent = new Intent(
                                    "com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                    "com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra(
                                    "com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY",
                                    true);
                                intent.putExtra(
                                    "com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT",
                                    loadIntent);
                                startService(intent);
                            }
                            getEventName();

                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;

            case 12:
                // download file without playing it
                if (this.playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null
                        && audioItem.isDownloadable()
                        && !audioItem.type.isLiveStream()) {
                        // This path downloads without playing: AUTOPLAY is false, and no
                        // PendingIntent is attached when the service has to be started.
                        if (audioCache == null) {
                            Intent intent = new Intent(
                                "com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(
                                "com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra(
                                "com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY",
                                false);
                            startService(intent);
                        } else {
                            audioCache.startDownload(audioItem.uri);
                        }
                    }
                }
                break;

            case 13:
                // cancel download
                if (this.playlist != null && audioCache != null) {
                    // Cancelling needs the bound cache service; without it this group does
                    // nothing.
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null) {
                        audioCache.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both go through playTrack, which hands this playlist to the service
            // before playing.
            case 14:
                // set playlist, if not same, and stream track
                playTrack(trackId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                // set playlist, if not same, and play track
                playTrack(trackId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // pause playback
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the service holds this list and the chosen
                    // track is its current one.
                    boolean playingCurrentPlaylist
                        = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackId);
                    if (playingCurrentPlaylist) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // stop playback, with track index as trackId
                if (audioService != null && playlist != null) {
                    boolean playingCurrentPlaylist
                        = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackId);
                    if (playingCurrentPlaylist) {
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // cache file
                if (audioService != null && this.playlist != null) {
                    boolean showChanges = false;
                    // The cache entry's recorded size is reset to 0 in both branches. If the track
                    // is the one the service is on, playback is stopped first. Without a bound
                    // cache service only that stop happens, and the list redraws.
                    if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackId)) {
                        // stop current playback
                        audioService.playerType = PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCache != null) {
                            audioCache.setItemSize(playlist.getUri(trackId), 0);
                        }
                        showChanges = true;
                    } else {
                        // not playing this file:
                        // request caching
                        if (audioCache != null) {
                            audioCache.setItemSize(playlist.getUri(trackId), 0);
                            showChanges = true;
                        }
                    }

                    if (showChanges) {
                        // show changes onscreen
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // stop and delete file
                if (this.playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackId);
                    if (selectedItem != null) {
                        // Deletes through the bound cache service, or starts that service with a
                        // DELETE intent.
                        if (audioCache != null) {
                            // request stop and delete
                            audioCache.deleteItem(selectedItem.uri);
                        } else {
                            Intent delIntent = new Intent(
                                "com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            delIntent.putExtra(
                                "com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
                                selectedItem.uri);
                            startService(delIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // get a local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // default title is activity name, but we show the name of the current track
        setToolbarTitle(R.string.Radio251999_activity_title);

        // player controls are inflated into a viewstub
        ViewStub controlStub = this.findViewById(R.id.music_controls);
        // The controls come from a ViewStub. setInflatedId(-1), which is View.NO_ID, leaves the
        // inflated root with the id from its own layout.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);

            controlStub.setInflatedId(-1);
            View view = controlStub.inflate();
            if (view == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // initialize player controls
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        // playTrack, onClick and the receivers use recyclerView without checking for null, so this
        // layout must contain it.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {
            sourceId = StationNames.getDefaultIndex(this);
        }

        // get saved instance data
        boolean showingInfo;
        // Restores what onSaveInstanceState wrote. A restored trackInfoItem means the progress
        // dialog was up, so it counts as a dialog on screen for the load below.
        if (bundle != null) {
            showingInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingInfo = true;
            }

            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // if progress was shown, restore it
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");

            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh launch, so recreation does not replay the requested track.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If the manager is not already loading, an expandable list is loaded in the background,
        // with age 0 instead of 24 hours while a track info dialog is restored. A fixed list is
        // built from the resource arrays at once. If a load is under way, the receiver will
        // deliver the result, and an expansion in progress restarts the animation.
        playFirstOnLoad = false;
        // restore the playlist or build a new one
        if (!Radio251999_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio251999_track_types,
                R.array.Radio251999_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !showingInfo)
                    ? PLAYLIST_EXPIRY_MILLISECS : 0L;
                loadPlaylist(maxAge);

            } else {
                // get the playlist
                Playlist.PlaylistBuilder builder
                    = new Playlist.PlaylistBuilder(this);
                builder.folder = PLAYLIST_PATH_NAME;

                Playlist.PlaylistBuilder resourceBuilder
                    = builder.fromResources(this, R.array.Radio251999_track_files,
                        R.array.Radio251999_track_titles,
                        R.array.Radio251999_track_descriptions,
                        R.array.Radio251999_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        } else {
            if (bundle == null) {
                // first call to activity is not a recreate:
                // check if we need to ask the service to get the playlist
                this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio251999_track_types,
                    R.array.Radio251999_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio251999_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // volume control stream = music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Theme colors apply first, and onToolbarSwatchReady may later replace them with the
        // swatch.
        applyColorScheme(-1);
    }

    @Override
    protected void setContentView() {
        // Show the main list
        setContentView(R.layout.audio_main);
    }

    /**
     * Managed dialogs are created once per id and kept until removeDialog, while onPrepareDialog
     * runs on every showDialog. The progress dialog is removed after each fetch, so the next
     * showing runs the fetch again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id){
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }

                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }

                })
                .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling stops a running fetch and removes the dialog. Without a task, the
                    // cancel only dismisses it.
                    if (Radio251999.this.trackInfoTask != null) {
                        Radio251999.this.trackInfoTask.cancel(true);
                        Radio251999.this.trackInfoTask = null;
                        Radio251999.this.trackInfoItem = null;
                        Radio251999.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        int menuId = R.menu.radio_list_options_menu;
        menuInflater.inflate(menuId, menu);
        // The share item is forced into the action bar with its own icon. The refresh item stays
        // only while needRefreshAction is set, and a remembered animation request starts now that
        // the item exists.
        if (shareInMenu) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(
                        MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                // restore progress action view
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);

        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(
            this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

    }

    @Override
    public void onDestroy() {
        // Cancels any running fetch and drops the service reference before the base class tears
        // the activity down.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;

        }
        this.trackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()){
        case R.id.share:
            // Share prefers the service's now-playing text, ignoring the no_track placeholder, and
            // appends the uri for remote items. Otherwise describeTrack describes the activity's
            // current item. With no text at all, the station name is used.
            String message = "";

            if (this.audioService != null && audioService.hasTrack()) {
                // get the description
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0
                    && !nowPlaying.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
            } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                message = describeTrack(currentItem);
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to, StationNames.getName(this, sourceId));
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if (this.playlist != null) {
                Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeat, null);
                handled = true;

            }
            break;

        case R.id.repeat_mode_single:
            if (this.playlist != null) {
                Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeat, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_off:
            if (this.playlist != null) {
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                setRepeatMode(repeat, null);
                handled = true;
            }
            break;

        case R.id.shuffle_mode_on:
            Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
            setPlaylistMode(shuffle, null);

            break;

        case R.id.shuffle_mode_off:
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            setPlaylistMode(shuffle, null);
            break;

        case R.id.stop:
            // stop
            if (this.audioService != null) {
                Intent intent = new Intent(
                    audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;

        case R.id.goto_current_track:
            // current track not shown in Radio mode
            Toast
                .makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                .show();
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved first, so refreshAdapter can restore it once the
            // expanded list arrives.
            saveScrollPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        default:
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and playback state to the activity's preferences.
        saveScrollPosition();
        retainedForConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each optional section, with its heading and divider, is shown only when its text is
        // non-empty, and is hidden with GONE otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(
                        (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // optional fields: hide if empty
                // artist
                View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineText = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistLineText != null) {
                        artistLineText.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLineText != null) {
                        artistLineText.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // album
                View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
                View albumLineText = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingText != null) {
                        albumHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (albumLineText != null) {
                        albumLineText.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingText != null) {
                        albumHeadingText.setVisibility(View.GONE);
                    }
                    if (albumLineText != null) {
                        albumLineText.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                // year
                View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
                View yearLineText = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingText != null) {
                        yearHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (yearLineText != null) {
                        yearLineText.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingText != null) {
                        yearHeadingText.setVisibility(View.GONE);
                    }
                    if (yearLineText != null) {
                        yearLineText.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // shoutcast information
                View shoutcastHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineText = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingText != null) {
                        shoutcastHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineText != null) {
                        shoutcastLineText.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingText != null) {
                        shoutcastHeadingText.setVisibility(View.GONE);
                    }
                    if (shoutcastLineText != null) {
                        shoutcastLineText.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // description
                View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineText = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingText != null) {
                        descriptionHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineText != null) {
                        descriptionLineText.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog lays out. It restores
                        // trackInfoScrollY, which was saved before recreation or set to 0 for a
                        // new dialog.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingText != null) {
                        descriptionHeadingText.setVisibility(View.GONE);
                    }
                    if (descriptionLineText != null) {
                        descriptionLineText.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // start a task
            final AudioItem item = this.trackInfoItem;
            // Chooses a fetch by item kind. Live streams read stream metadata, unless the uri
            // equals lastBadHtml, in which case the dialog shows at once. Assets read tags from
            // the packaged file, and other items read tags from their uri. Every result removes
            // the progress dialog and shows DIALOG_TRACK_INFO.
            final Radio251999 activity = this;
            if (item != null) {
                // task to get track information
                if (item.type.isLiveStream()) {
                    // stream: get metadata from the stream
                    if (!isNewBadHtml(item.uri)) {
                        showTrackInfo(item, StreamInfo.empty());
                    } else {
                        trackInfoItem = item;

                        final StreamInfoTask.Listener listener
                            = new StreamInfoTask.Listener() {
                            public void onStreamInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                        };

                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    trackInfoItem = item;

                    final TrackInfoCallback listener
                        = new TrackInfoCallback() {
                        // A missing result or title falls back to the item's own title. Artist,
                        // album and year become empty strings, so their rows hide.
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            activity.trackInfoTitle = info != null && info.title != null && info.title.length() > 0
                                ? info.title : item.title;
                            activity.trackInfoArtist = info != null && info.artist != null ? info.artist : "";
                            activity.trackInfoAlbum = info != null && info.album != null ? info.album : "";
                            activity.trackInfoYear = info != null && info.year != null ? info.year : "";
                            activity.trackInfoDescription = item.description;
                            activity.trackInfoShoutcast = "";

                            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);

                            activity.showingTrackInfo = true;
                            activity.showDialog(DIALOG_TRACK_INFO);
                            isNewBadHtml(item.uri);
                        }

                    };

                    if (item.isAsset()) {
                        // asset: read the tags from the asset file
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.trackInfoTask = task;

                        try {
                            AssetManager assetManager = this.getAssets();
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : PLAYLIST_PATH_NAME;
                            if (folder != null && !"".equals(folder)) {
                                // Example: uri a.mp3 in folder Radio251999/radio_playlist_19 opens
                                // Radio251999/radio_playlist_19/a.mp3. An empty folder leaves the
                                // uri unchanged.
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor fd = assetManager.openFd(path);
                            task.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        activity.removeDialog(
                                            DIALOG_GETTING_TRACK_INFO);
                                        activity.trackInfoTitle = item.title;
                                        activity.trackInfoAlbum = "";
                                        activity.trackInfoArtist = "";
                                        activity.trackInfoDescription = item.description;
                                        activity.trackInfoYear = "";
                                        activity.trackInfoShoutcast = "";
                                        activity.showingTrackInfo = true;
                                        activity.showDialog(DIALOG_TRACK_INFO);

                                        isNewBadHtml(item.uri);
                                    }
                                });
                            }
                        }
                    } else {
                        // media file: read the tags from the url
                        UrlInfoTask task = new UrlInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // track not found
                if (handler != null) {
                    // With no item, the progress dialog is removed on a later pass of the handler
                    // rather than inside this callback.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    /** if permission was granted, set the track as sound
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String permissions[], int[] grantResults) {

        // An empty result array, as when the request is interrupted, counts as denied.
        boolean success
            = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        // Codes 1 to 3 map to sound types 1, 2 and 4, as in setAsSoundWithPermission. The pending
        // fields are cleared afterwards for every code, including ones passed on to the base
        // class.
        switch (requestCode){
        case 1:
            if (success) {
                // user granted permission
                // call task to set ringtone
                setTrackAsSound(pendingTrackIndex, 1);
            }
            break;

        case 2:
            if (success) {
                // user granted permission
                // call task to set sound
                setTrackAsSound(pendingTrackIndex, 2);
            }
            break;

        case 3:
            if (success) {
                // user granted permission
                // call task to set sound
                setTrackAsSound(pendingTrackIndex, 4);
            }
            break;
        default: super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // reset our pending fields
        pendingRequestCode = -1;
        pendingTrackIndex = -1;

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are re-synced. An EXPANDED status re-expands from resources, and a
        // SAVED status reloads the file with the 24-hour limit; any other status leaves the list
        // alone.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio251999_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(
                    PLAYLIST_EXPIRY_MILLISECS);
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
        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys mirror those read in onCreate. The dialog's scroll offset is captured only
        // while the info dialog is showing.
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // save scrollY for dialogScrollView
        if (this.showingTrackInfo && trackInfoView != null) {
            View dialogScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (dialogScrollView != null) {
                trackInfoScrollY = dialogScrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);

        // if progress is on, save it
        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        // save whether we need a refresh item
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        bundle.putString("StatusText", this.statusText);

    }

    @Override
    public void onStart() {

        super.onStart();

        // Read again on every start.
        this.playbackMode = PodcastPreferences.getPlayerType(this);

        // bindService with BIND_AUTO_CREATE creates the service if needed. The connection callback
        // then hands over or adopts the playlist.
        if (!serviceBound && !bindRequested) {
            // bind to the audio service to access the music player,
            // which will keep playing when we navigate away from the app
            bindRequested = true;
            Intent intent = new Intent(
                "com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
            // explicitly set player type
            intent.putExtra(
                "com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE",
                PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // create receivers if needed
        if (audioReceiver == null) {
            // All receivers are registered with the local broadcast manager, so only broadcasts
            // sent inside this app reach them.
            IntentFilter audioFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                "com.qualato.Heavy.Metal.Radio.Radio251999.PlaylistManager.broadcast.PLAYLIST_LOADED");
            // no match or error
            playlistFilter
                .addAction(
                    "com.qualato.Heavy.Metal.Radio.Radio251999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction(
                "com.qualato.Heavy.Metal.Radio.Radio251999.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction(
                "com.qualato.Heavy.Metal.Radio.Radio251999.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            // error
            playlistFilter.addAction(
                "com.qualato.Heavy.Metal.Radio.Radio251999.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Does nothing until the service is bound; onServiceConnected calls it again.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // called when the activity is no longer (wholly) visible
        super.onStop();
        // Saving keeps the expanded tracks' urls, and it is skipped while the manager is already
        // saving.
        if (playlistExpandable && !Radio251999_PlaylistManager.isSaving(this)) {
            // save playlist to keep expanded tracks' urls
            savePlaylist();
        }

        if (this.cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding happens on every stop, so the next onStart makes a new bind.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if (seekBar != null) seekBar.removeCallbacks(progressUpdater);

        // The views are cleared so they are looked up again, and updatePlaybackUi rewrites the
        // title after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Below Android 6.0 (API 23) there is no runtime grant for system settings, so the result is
     * true. From 6.0 on, it is the answer of Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        // check for permission
        return Build.VERSION.SDK_INT
            >= Build.VERSION_CODES.M
            && !Settings.System.canWrite(this)
            ? false : true;
    }

    /**
     * Preferences file shared by the shuffle and repeat modes. The scroll position uses the
     * activity's own preferences instead.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences(
            "com.qualato.Heavy.Metal.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Priority order: the activity's playlist, then the service's mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffle = null;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    /**
     * getPreferences is private to this activity class. listIndex defaults to 0, the top of the
     * list.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The first fully visible row is stored, or 0 when none is. The playlist's playback state name
     * and current index are stored alongside it.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs
                = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs  != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(
                            "playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     *
     * @return whether the current music player is playing the current
     * playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        // isSameAs compares lists, not instances. The result is true whatever the service's
        // playback state, including stopped.
        return audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * receiver for audio cache service broadcasts
     */
    public class AudioCacheServiceReceiver
        extends BroadcastReceiver {

        /**
         * Its onReceive does nothing with the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * receiver for ringtone setting events
     * currently does nothing
     */
    public class SetRingtoneReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * receiver for playlist manager broadcasts
     * if playlist was loaded or expanded, show it
     * otherwise, begin expanding the playlist
     */
    public class PlaylistManagerReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Local broadcasts are delivered on the main thread, so every branch may touch views
            // and the adapter directly.
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.Radio251999.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(action)) {
                // playingSameList is computed against the old playlist before it is replaced. It
                // is true when the service holds no list or the same list, and false when there is
                // no service.
                boolean playingSameList = audioService == null ? false : true;
                if (playingSameList){
                    Playlist serviceItem = audioService.getPlaylist();
                    playingSameList
                        = serviceItem == null
                        ? true : serviceItem.isSameAs(playlist);

                }
                // preferences
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat is kept from the current playlist; shuffle comes from getPlaylistMode.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // playlist exists on disk:
                // get it from the playlist manager service
                Playlist list = Radio251999_PlaylistManager.getCurrentPlaylist();
                // The manager's list replaces the activity's and takes the modes computed above.
                // It then takes the service's position, redraws and is saved again. The service
                // receives it only if it was playing the same list.
                if (list != null) {
                    Radio251999.this.playlist = list;
                    Radio251999.this.playlist.repeatMode = repeatMode;
                    Radio251999.this.playlist.shuffleMode = shuffleMode;
                    // inject the current playlist info
                    // into the new playlist
                    mergeServicePlaylist(Radio251999.this.playlist);

                    refreshAdapter();

                    // save playlist
                    savePlaylist();

                    if (playingSameList) {

                        audioService.setPlaylist(Radio251999.this.playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }

                    updatePlaybackUi();
                    // A service paused on this list restarts the blinking time.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }

                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio251999.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(action)) {
                // call to get new file
                Radio251999.this.expandPlaylist();

            } else if ("com.qualato.Heavy.Metal.Radio.Radio251999.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(action)) {
                // Same merge as for a load, without saving here, because expandPlaylist's request
                // already sets SAVE_AFTER_EXPANDING. The refresh animation stops whether or not a
                // list arrived.
                boolean playingSameList = audioService == null ? false : true;
                if (playingSameList) {
                    // if the playlist is the same, copy in some info
                    Playlist serviceItem = audioService.getPlaylist();
                    playingSameList
                        = serviceItem == null
                        ? true : serviceItem.isSameAs(playlist);
                }
                // preferences
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // playlist is returned to us
                Playlist expandedPlaylist
                    = Radio251999_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio251999.this.playlist = expandedPlaylist;
                    Radio251999.this.playlist.repeatMode = repeatMode;
                    Radio251999.this.playlist.shuffleMode = shuffleMode;
                    // inject the current playlist info
                    // into the new playlist
                    mergeServicePlaylist(Radio251999.this.playlist);

                    refreshAdapter();
                    if (playingSameList) {
                        audioService.setPlaylist(Radio251999.this.playlist);
                        audioService.playerType = PLAYER_TYPE;

                    }
                }
                stopRefreshAnimation();

            } else if ("com.qualato.Heavy.Metal.Radio.Radio251999.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(action)) {
                // ignored
            } else if ("com.qualato.Heavy.Metal.Radio.Radio251999.PlaylistManager.broadcast.ERROR"
                .equals(action)) {
                String status = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus. Only ERROR_EXPANDING stops the animation.
                    PlaylistStatus val = PlaylistStatus.valueOf(status);
                    switch (val){
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default: break;
                    }
                }
            }
        }

    }

    /**
     * receiver for audio service's broadcasts
     * listens for player state, position, text and error changes
     */
    public class AudioServiceReceiver
        extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only process other events
            // if the current play list is playing
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            // The state name is converted with PlaybackState.valueOf. After each state the list
            // redraws, so rows can reflect it.
            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra(
                    "com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE",
                    0);
                switch (AudioService.PlaybackState.valueOf(state)){
                case Stopped:
                    // reset the seek bar and time
                    if (null == seekBar) {
                        seekBar = findViewById(R.id.seekbar);
                    }
                    if (null != seekBar) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    Radio251999.this.updatePlayPauseButtons(false);

                    // stop blinking
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // The title is blanked unless it already reads no_track.
                    if (statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                // Preparing shows the new title, the pause button, a steady time of 0:00 and a
                // reset seek bar.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    // stop blinking
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (null != seekBar) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;

                case Playing:
                    // updatePlaybackUi restarts the one-second progress updater for the new
                    // playback.
                    Radio251999.this.updatePlaybackUi();
                    Radio251999.this.updatePlayPauseButtons(true);

                    if (blinker != null && currentTimeView != null) {
                        // stop blinking
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    Radio251999.this.updatePlayPauseButtons(false);
                    // start blinking
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra reads as 0.
                if (null != seekBar) {
                    int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.format(position));

                } else {
                    int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED"
                .equals(action)) {
                String text = intent
                    .getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, any other text
                // becomes an empty title unless the title already reads no_track. Example:
                // stopped, with title Song A and new text Song B, gives an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else
                    // if the service is stopped we'd better not show anything as the track title,
                    // except possibly "no track"
                if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);

            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do for track changes
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                // Errors replace the title text, and a null message leaves the title unchanged.
                String msg = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }

        }

    }

    /**
     * Reconciles the cache service's entry for each playlist item with the files on disk and with
     * the service's playback, on a background thread. Its Boolean result reports whether anything
     * changed. radio must be assigned before execute, because doInBackground dereferences it; the
     * activity's playlist, audioCache and audioService are read from that thread.
     */
    final class CacheSyncTask
        extends AsyncTask {
        Radio251999 radio;

        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist localList = radio.playlist;

            boolean hasChanged = false;

            if (localList != null && radio.audioCache != null) {
                // bring cache items in line with the current
                // cache and playback state
                AudioCacheService cache = radio.audioCache;

                // recheck whether cache filesystem is available
                boolean useCache = NetworkState.isWifi();
                // useCache comes from NetworkState.isWifi and autoCache from
                // NetworkState.isDownloadAllowed; both are read once per run.
                boolean autoCache = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {

                    boolean playingCurrent = radio.playlist
                        .isSameAs(radio.audioService.getPlaylist());
                    // When the service holds another list, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem currentItem
                        = playingCurrent
                        ? radio.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int listSize = radio.playlist
                        .size();
                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist
                            .getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            // check if it's the current item
                            boolean isCurrentItem = AudioItem.areSame(item, currentItem);
                            CacheItem.CacheState itemState;
                            CacheItem cacheItem;
                            if (cache.hasItem(filename)) {
                                cacheItem = cache.getItem(filename);
                                // A pinned entry is unpinned unless useCache is true and its file
                                // exists. An unpinned DOWNLOADED entry is pinned under the same
                                // test and otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    // verify existence of pinned file
                                    if (!(useCache && isCachedFileAvailable(radio, cacheItem.fileName))) {
                                        cache.setItemPinned(filename, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && isCachedFileAvailable(radio, cacheItem.fileName)) {
                                        cache.setItemPinned(filename, true);

                                    } else {
                                        cache.setItemState(
                                            filename,
                                            CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }

                                // With auto caching on, a QUEUED downloadable non-live item starts
                                // downloading. PLAYING or STREAMING entries that are not the
                                // service's current item become STOPPED.
                                itemState = cacheItem.state;
                                // queued media files are downloaded
                                // when auto caching is on
                                if (autoCache && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                        && !item.type.isLiveStream()) {
                                        cache.startDownload(item.uri);
                                    }
                                } else if ((itemState == CacheItem.CacheState.PLAYING
                                           || itemState == CacheItem.CacheState.STREAMING)
                                           && !(playingCurrent && isCurrentItem)) {
                                    cache.setItemState(
                                        filename,
                                        CacheItem.CacheState.STOPPED);
                                    hasChanged = true;
                                }
                            }

                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (playingCurrent && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    // update state
                                    if (radio.audioService.isStreaming()) {
                                        cache.setItemState(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cache.setItemState(filename, CacheItem.CacheState.PLAYING);

                                    }

                                    hasChanged = true;
                                } else if (radio.audioService.isPaused()) {
                                    cache.setItemState(
                                        filename,
                                        CacheItem.CacheState.PAUSED);
                                    hasChanged = true;
                                }

                            }
                        }
                    }
                } else {
                    // audio service unavailable:
                    // ensure cache items are in the right state
                    int listSize = radio.playlist
                        .size();
                    // Without a service only the disk checks run, and playback states are left as
                    // they are.
                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist
                            .getItem(i);
                        if (item != null) {
                            String filename = item.uri;
                            CacheItem cacheItem;
                            if (cache.hasItem(filename)) {
                                cacheItem = cache.getItem(filename);
                                if (cacheItem.pinned) {
                                    // verify existence of pinned file
                                    if (!(useCache && isCachedFileAvailable(radio, cacheItem.fileName))) {
                                        cache.setItemPinned(filename, false);
                                        hasChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useCache && isCachedFileAvailable(radio, cacheItem.fileName)) {
                                        cache.setItemPinned(filename, true);

                                    } else {
                                        cache.setItemState(
                                            filename,
                                            CacheItem.CacheState.NONE);
                                    }
                                    hasChanged = true;
                                }

                            }
                        }
                    }

                }

            } else if (radio.playlist != null) {
                AudioCacheService cache = radio.audioCache;
            }

            return hasChanged;

        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Nothing is redrawn after cancellation, or when no entry changed.
            boolean hasChanged = (Boolean)result;
            if (!isCancelled() && hasChanged && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
