/*
 * Drives a radio-station screen that lists a playlist in a RecyclerView and controls playback
 * through AudioService, with AudioCacheService used for cached copies of tracks. It keeps the play
 * and pause buttons, the title and the elapsed-time text in step with local broadcasts from the
 * playback service. The playlist is either built directly from array resources or, when those
 * resources are expandable, loaded, expanded and saved through Radio76320_PlaylistManager. The
 * manager's results arrive in PlaylistManagerReceiver, which replaces the playlist field and
 * pushes it to the service and the adapter. onStart binds the player and registers three local
 * receivers, and onStop saves, unbinds and unregisters them again. Per-track context-menu actions
 * (sound setting, share, track info, cache download or delete, play, pause, stop) are routed by
 * menu group id, and the sound types pass through write-settings and storage permission steps
 * first.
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

public class Radio76320 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Every load, save and expand intent sent to the playlist manager carries this same file name,
     * so all three operations work on one stored playlist.
     */
    protected static final String PLAYLIST_FILENAME = "Radio76320_playlist.json";
    /**
     * As soon as the cache service connects, it is switched to this file, and only then asked to
     * load a separately named per-station file.
     */
    protected static final String AUDIO_CACHE_FILENAME = "audio_cache.dat";
    /**
     * Ids of the two managed dialogs: onCreateDialog builds them once and onPrepareDialog fills
     * them each time they are shown. The "getting" dialog is a spinner shown while a lookup runs;
     * the info dialog shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * sound request that was waiting on that permission.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * Local codes for the three sound types. They also serve as the runtime-permission request
     * codes and as the context-menu group ids 1, 2 and 3, and requestSoundPermission and
     * onRequestPermissionsResult map them to RingtoneManager types.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 3;
    private static boolean sFirstLaunch = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable queries it
     * with the "material" key.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Null until playerConnection connects and again after onDestroy, so nearly every use checks
     * it first. It may also hold a playlist object that is shared with this activity.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection. While it is null, cache actions fall back to sending DOWNLOAD
     * or DELETE intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Receivers are registered on the local broadcast manager, so only broadcasts sent inside this
     * app's process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background cache reconciliation; onStop cancels it and clears the field so that a finished
     * or cancelled task is not reused.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root view of the track-info dialog, kept after onCreateDialog so that onPrepareDialog and
     * onSaveInstanceState can reach its child views; it is null until that dialog is first built.
     */
    private View trackInfoView;
    /**
     * Content of the track-info dialog. It is written by showTrackInfo or by the file-info
     * callback, read in onPrepareDialog, and saved and restored across recreation so the dialog
     * can be rebuilt with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null only between choosing Track info and the
     * lookup finishing or being cancelled. It is saved in the instance state, and when it is
     * restored it forces a playlist load with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running lookup, kept so that cancelling the progress dialog, or onDestroy, can stop it.
     */
    TrackInfoTask trackInfoTask;
    // helps tell when user has seen a fail to load of a page and doesn't need to see it again.
    volatile String lastBadHtml;
    /**
     * True when the playlist must go through the playlist manager instead of being built from
     * resources. It decides whether onStop saves the playlist and whether onRestart refreshes or
     * reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first point at which both the playlist and the service exist plays track 0; it
     * is cleared as soon as it has been acted on.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed, so that onCreateOptionsMenu
     * can start the spinner once the refresh item is available.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu; it is true only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog should be shown; it is cleared by the dialog's OK and cancel
     * handlers and survives recreation through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the service already holds an equivalent list, this field is
     * pointed at the service's instance, so both then share one object, including its current
     * index and playback state.
     */
    private Playlist playlist;
    private CacheTask cacheSession;
    /**
     * Views looked up lazily with findViewById on first use. onStop and playTrack clear some of
     * them to force a fresh lookup, which for the title also forces a fresh title text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset; onCreate fills it from StationNames.getDefaultIndex, and the share fallbacks
     * pass it to StationNames.getName.
     */
    int accentColor = -1;
    /**
     * Remember which sound type and which track a permission flow belongs to while a dialog, a
     * permission prompt or the settings screen is open. -1 in both means nothing is pending, and
     * each way out of a flow resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so that a new message replaces the text of the last one
     * instead of queuing behind it.
     */
    private Toast toast = null;
    private int toolbarTint = 0xDFFFFFFF;
    private int toolbarTintLight = 0xDFFFFFFF;
    /**
     * serviceBound is true while playerConnection is connected. bindingStarted stops onStart from
     * issuing a second bindService while a bind is still under way. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingStarted = false;
    /**
     * These flags gate both the context-menu entries and their handlers; with the values set here,
     * only share is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    /**
     * Visibility to apply on the next blink tick; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity is constructed, so the runnables posted to it run on the main
     * thread's looper; lookup callbacks use it to move dialog work there.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * the first time the playlist and the service are both available, either in onServiceConnected
     * or in updateTrackList.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service. On connect it refreshes the controls, then shares or
     * adopts a playlist with the service, and finally runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef, whose get may return null, which
            // is why the later steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();

            // A paused session for this playlist starts the elapsed-time blink, matching what the
            // Paused broadcast does.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this activity's playlist with
                // auto-play off. When the service already holds an equivalent list, the activity
                // adopts the service's instance instead and points the adapter at it, so current
                // index and state stay shared. A different non-empty list in the service is left
                // untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track wins over the autoPlayPending default of track 0. Both flags
                // are cleared afterwards, so the auto-play happens only once per request.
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

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; on connect it selects the cache file and requests a load,
     * and on disconnect it drops the cache session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The file switch is made before the load request is sent.
            audioCacheService.switchToFile(AUDIO_CACHE_FILENAME);
            audioCacheService.requestLoad("Radio76320_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSession = null;
        }
    };
    /**
     * Each tick shows or hides the elapsed-time text and flips blinkVisible, which makes the time
     * blink while paused; stopBlinking forces the text visible again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Polls the service position and reposts itself every 1000 ms only while the service is
     * playing, so the loop ends by itself on pause or stop. updateNowPlaying removes any queued
     * copy before posting, so two loops do not run side by side.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service means none is known; the text then shows
                    // "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    // Only update every second if playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    // Only update every second if playing
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Negative indices are ignored; any other tapped row becomes the current track and is played
     * through playTrack.
     */
    @Override
    public void onTrackClick(int i) {
        if (i < 0) {
            return;
        }

        playTrack(i);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the per-track menu. Each item's id carries the track index and its group id selects
     * the action, which is what onContextItemSelected switches on: group 6 is track info, groups 1
     * to 3 are the sound types and group 4 is share. An invalid index adds nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a telephony radio, using the same test that
            // setTrackAsSound applies.
            if (ringtoneAllowed && isPhoneAvailable()) {
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds share text for an item: its title followed by any album, artist and year in
     * parentheses, separated by commas, plus the URI for remote items. Without a title, the URI is
     * used alone. For example, title "Song", no album, artist "Band" and year "1999" give "Song
     * (Band, 1999)". The result is always passed through the listening_to format string, even when
     * it is empty or the item is null.
     */
    private String describeNowPlaying(AudioItem item) {
        String title = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                title = item.title;

                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                }

                if (haveAlbum) {
                    title += album;
                    if (haveArtist) {
                        title += ", " + artist;
                    }
                    if (haveYear) {
                        title += ", " + year;
                    }
                } else if (haveArtist) {
                    title += artist;
                    if (haveYear) {
                        title += ", " + year;
                    }
                } else if (haveYear) {
                    title += year;
                }

                if (haveAlbum || haveArtist || haveYear) {
                    title += ")";
                }

                // Remote items get their URI appended after a single space.
                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    title = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Records the request, then checks storage permission. When it is granted, the sound is
     * applied at once. Otherwise the permission is requested, after a confirmation dialog when the
     * platform says a rationale should be shown, and onRequestPermissionsResult finishes the job
     * using pendingTrackIndex.
     */
    private void requestSoundPermission(final int requestCode, final int i) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = i;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean showPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // The rationale dialog only asks the user; the real permission request is made from
            // its OK button.
            if (showPermissionRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored code is the sound type, so
                                        // onRequestPermissionsResult can tell which sound to set
                                        // once the answer arrives.
                                        ActivityCompat.requestPermissions(Radio76320.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    // Cancel, or any other button, drops the pending request so
                                    // that a later grant cannot act on a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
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
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the local codes 1 to 3 to RingtoneManager types; any other code sets nothing
            // but still clears the pending state below.
            switch (requestCode) {
                case RINGTONE_TYPE_RINGTONE:
                    setTrackAsSound(i, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RINGTONE_TYPE_NOTIFICATION:
                    setTrackAsSound(i, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RINGTONE_TYPE_ALARM:
                    setTrackAsSound(i, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist file, passing maxAgeMillis under the
     * MAX_AGE_MILLISECS extra; PlaylistManagerReceiver handles the LOADED or NOT_LOADED broadcast
     * that follows.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76320.PlaylistManager.action.LOAD",
                null, this, Radio76320_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Lookup callbacks call this. It clears the lookup state immediately, then posts the dialog
     * work to handler. For a stream with status data, the title gains the current song after a
     * blank line, and trackInfoShoutcast gets the online or offline status, listener counts, peak,
     * maximum and bitrate, one per line. Otherwise only the item's title is used. Artist, album
     * and year are always blanked, and the scroll offset is reset before the info dialog opens.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo si) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    trackInfoShoutcast = "";

                    // StreamInfo.empty() is compared by identity, so only that particular instance
                    // counts as having no data.
                    if (si != null && si != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");

                        if (si.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + si.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status selects the online text; zero selects the offline
                        // text.
                        trackInfoShoutcast = getString(si.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);

                        trackInfoShoutcast += newline + getString(R.string.metadata_current_listeners,
                                si.currentListeners, si.uniqueListeners);

                        trackInfoShoutcast += newline + getString(R.string.metadata_peak_listeners,
                                si.peakListeners);

                        trackInfoShoutcast += newline + getString(R.string.metadata_max_listeners,
                                si.maxListeners);

                        trackInfoShoutcast += newline + getString(R.string.metadata_bitrate,
                                si.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL other than the last one whose stream lookup returned nothing; null
     * never counts as new. onPrepareDialog uses it to skip a lookup that is already known to fail.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Creates the adapter on first use and otherwise hands the current playlist to the existing
     * one, then restores the saved scroll position and runs any pending auto-play. Auto-play
     * starts only when the service is stopped, or paused on a different list, so an active session
     * is not interrupted. For example, autoPlayTrack 2 while the service plays another list starts
     * nothing, and autoPlayTrack still becomes -1.
     */
    private void updateTrackList() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio76320));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Handling any pending play
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && differentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean differentPlaylist = !playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && differentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Scrolls to the row index that saveListState stored under "listIndex" in the activity's own
     * preferences, or to 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Marks the index current in the activity's playlist, gives that playlist to the service, and
     * sends a play intent that carries the index. If no service is connected, or the adapter
     * cannot resolve the index, only the current index changes. When not yet bound, the same
     * intent is also used to bind, and the connection callback refreshes the controls.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        // The item is looked up through the adapter rather than the playlist, so the row the user
        // sees decides whether playback starts.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem selectedItem = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(i) : null;

        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());

            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", i);

            startService(intent);

            // Clearing the cached title view makes the next updateNowPlaying look the view up
            // again and refetch the now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76320_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent screens come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is delegated to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be the
     * same object, and persists its name under "PLAYLIST_MODE" in the store returned by getPrefs.
     * The message is shown only when it is non-empty, so null means a silent change.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Save preferences
            SharedPreferences.Editor editor = prefs.edit();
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
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index when a playlist exists, in the activity's own preferences, which are separate from the
     * getPrefs store. Nothing is saved without a layout manager.
     */
    private void saveListState() {
        // Save current list position and state
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no row is fully visible, for example on an empty list or when one row is
            // taller than the screen; 0 is stored instead.
            if (index == -1) {
                index = 0;
            }

            // restoreListPosition reads "listIndex" back from this same store.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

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
     * Sets the mode on the service and on the activity's playlist, persists its name under
     * "REPEAT_MODE" with getPrefs, and shows the message only when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Save preferences
            SharedPreferences.Editor editor = prefs.edit();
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
     * Hands newPlaylist to the service while keeping its place. When the service's list differs
     * from the activity's but has the same content as newPlaylist, the playing track is located in
     * newPlaylist and made current there. If the service's list is a different list altogether,
     * the method returns without touching the service. Otherwise the service's playback state is
     * copied across and newPlaylist becomes the service's list.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only if that slot still holds the playing
                    // item; otherwise the item is searched by equality and then by URI. For
                    // example, if the index is 4 but slot 4 holds another track and the playing
                    // one sits at 6 in newPlaylist, index 6 becomes current. With no current item,
                    // the index is -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The copied state lets the new list report whether it is playing, paused or
                // stopped without waiting for a broadcast.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so true is returned; from 23
     * on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Saves the pending sound request and asks the user to confirm before opening the system
     * write-settings screen for this app. The answer comes back to onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS_PERMISSION. Cancel, back, or any button other than OK drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int i) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = i;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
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
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * After the settings screen closes, a granted write permission continues to the storage step
     * with the saved type and track, and a refusal clears them. The superclass is called for every
     * request code afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestSoundPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True only when the service exists and its playlist matches the activity's by isSameAs; it
     * does not check whether anything is actually playing, so a paused or stopped session still
     * counts.
     */
    private boolean isPlayingThisPlaylist() {
        boolean ok = true;

        if (ok) {
            if (audioService == null || playlist == null || !playlist.isSameAs(audioService.getPlaylist())) {
                ok = false;
            }
        }

        return ok;
    }

    /**
     * Named store holding the shuffle and repeat settings, separate from the per-activity
     * preferences that keep the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the mode from the activity's playlist first, then from the service, and falls back to
     * SEQUENTIAL when neither exists.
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

    /**
     * Refreshes the title, elapsed time and buttons from the service, but only for this playlist's
     * session. The title is refetched only when trackTitleView is null, which playTrack and onStop
     * arrange. A service without a track shows "0:00".
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    String timeCurrent = TimeFormatter.format(position);
                    setTimeText(timeCurrent);
                } else {
                    setTimeText("0:00");
                }

                // Resuming, so start the progress tracking
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // Updating buttons for play / pause states
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows the spinner by expanding the refresh item's action view when that item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // Menu item not ready yet; start when the options menu is created
            refreshSpinning = true;
        }
    }

    /**
     * Pause is shown only while playing on this playlist, and play otherwise, so exactly one of
     * the two is visible whenever both views exist. The views are looked up lazily because they
     * live in the inflated control bar.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        // Update the play and pause buttons
        final boolean enablePlay = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(enablePlay ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(enablePlay ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * OK and Cancel both go to the same listener, which tells them apart by its button argument;
     * back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sets up the controls, the list and any restored dialog state, then obtains the playlist
     * either synchronously from resources or through the playlist manager, and finally loads the
     * ad and applies the toolbar tint.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76320_activity_title);

        // Inflates the radio control bar in place of the stub. With NO_ID, the inflated layout
        // keeps whatever id its own root declares; if inflation yields no view, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The three transport buttons report to onClick, which switches on the view id.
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

        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so it
        // can skip a full relayout.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Filled only when still at -1, keeping any value already present.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultIndex(this);
        }

        // Set when a track-info lookup was interrupted by recreation, so the playlist is loaded
        // again with a maximum age of 0.
        boolean loadPlaylist = false;

        // Restores the dialog contents, the status title and the refresh-menu flags so that the
        // dialogs, title and menu look the same after recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                loadPlaylist = true;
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
                setTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read from the intent only on a fresh start, so recreation does not replay
        // the same request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, the source of the playlist is decided here. Expandable
        // resources go through loadPlaylist with a maximum age of 0 when a track-info dialog or
        // lookup is involved, and 86,400,000 ms (24 hours) otherwise. Non-expandable resources are
        // built immediately from the four track arrays and shown.
        if (!Radio76320_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio76320_track_types, R.array.Radio76320_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                loadPlaylist(showingTrackInfo || loadPlaylist ? 0L : 86400000L);
            } else {
                // Using internal array resource
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Radio76320/radio_playlist_42";

                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this, R.array.Radio76320_track_files,
                        R.array.Radio76320_track_titles, R.array.Radio76320_track_descriptions,
                        R.array.Radio76320_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                updateTrackList();
            }
        } else {
            // While the manager is already loading or expanding, only the flags are set; the
            // playlist arrives later through PlaylistManagerReceiver. A fresh start recomputes
            // expandability, while recreation keeps the restored value.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio76320_track_types, R.array.Radio76320_track_files);
            }

            // An expand in progress shows the spinner, which the EXPANDED or error broadcast
            // stops.
            if (Radio76320_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors derive the tint from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Also records the text in statusText, which is saved in the instance state and compared with
     * no_track by the broadcast handling.
     */
    private void setTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The time view is looked up on first use, and a layout without it is ignored.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Zeroes the seek bar, if there is one, and shows "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The time text is forced visible because the blinker may have left it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and an existing file at the
     * path the service reports for that name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Persists the scroll position on every pause so that restoreListPosition can return to it
     * later.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds to the audio service unless already bound or binding, registers receivers for
     * playback, ringtone and playlist-manager broadcasts, and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent with the player-type extra is used only for binding here; no service
        // command is sent.
        if (!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop nulls
        // the field after unregistering, so registrations never stack.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.qualato.Heavy.Metal.Radio.Radio76320.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76320.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76320.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76320.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls at once, in case the service is already connected.
        updateNowPlaying();
    }

    /**
     * On returning from the stopped state, an expandable playlist follows the manager's stored
     * status: EXPANDED triggers a new expand, and SAVED a load with a 24-hour maximum age; other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Radio76320_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the expandable playlist, cancels cache sync, unbinds the player, unregisters the three
     * receivers, stops the progress loop and the spinner, and drops the cached title and seek-bar
     * views so that onStart starts fresh.
     */
    @Override
    public void onStop() {
        super.onStop();

        // A save is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Radio76320_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both binding flags are reset so that the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // Forces fresh view lookups, and a fresh title, when the screen returns.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name = null;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return name;
    }

    /**
     * Ignores null or empty messages. The Toast is created once with empty text and then only
     * re-texted.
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
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * holds an item, that the item is not a live stream, and, for a ringtone, that a phone radio
     * exists; the first failure shows its own toast. Only when all pass is SetRingtoneService
     * started with the item, the playlist folder and the type, and its outcome returns through
     * SetRingtoneReceiver.
     */
    private void setTrackAsSound(int i, int ringtoneType) {
        boolean externalStorageAvailable = Radio76320.isExternalStorageMounted();

        if (externalStorageAvailable) {
            if (playlist != null) {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(i)) {
                    selectedItem = playlist.getItem(i);
                }

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneServiceIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM",
                                selectedItem);
                        ringtoneServiceIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneServiceIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneServiceIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * Assumes a phone when no TelephonyManager is available; otherwise PHONE_TYPE_NONE means the
     * device has no phone radio.
     */
    private boolean isPhoneAvailable() {
        boolean ok = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            ok = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }

        return ok;
    }

    /**
     * Dispatches the control bar by view id; a null view does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play always gives the activity's playlist to the service and starts its current
            // index, or index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, the service moves to the previous track;
                // otherwise only the local current index moves, and the list is redrawn to show
                // it. Next, below, works the same way with a manual advance.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, and any mode other than SEQUENTIAL
                // switches to SEQUENTIAL; each change is announced.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode from OFF to ONE_TRACK, then to ALL_TRACKS, then back to
                // OFF. A missing playlist or mode counts as OFF.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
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
     * The item id is the track index set in onCreateTrackContextMenu, and the group id is the
     * action. Unknown groups and an id of -1 go to the superclass; known groups return true even
     * when their guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int trackIndex = menuItem.getItemId();

        if (trackIndex != -1) {
            switch (menuItem.getGroupId()) {
                case 1:
                    // Each sound type needs write-settings access first and storage permission
                    // second before setTrackAsSound runs; the guard flag must also be on.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(RINGTONE_TYPE_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(RINGTONE_TYPE_NOTIFICATION, trackIndex);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_NOTIFICATION, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSoundPermission(RINGTONE_TYPE_ALARM, trackIndex);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_TYPE_ALARM, trackIndex);
                        }
                    }
                    break;
                // Shares the selected track's description, falling back to the station name when
                // that description is empty; without a playlist or item, a toast appears instead.
                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null) {
                                String shareText = describeNowPlaying(selectedItem);

                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            StationNames.getName(this, accentColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Only records the item and opens the spinner; the lookup itself starts in
                // onPrepareDialog when the spinner is prepared.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            pendingItem = item;

                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Download-and-play for a non-stream downloadable item. It builds a play intent
                // for this track and playlist, adds a pending intent that reloads the playlist
                // file, wraps the play intent in a pending intent, and passes it to the cache
                // service with the download request, or sends it as AUTOPLAY_INTENT when no cache
                // service is bound.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // A fresh request code per download keeps this pending intent from
                            // matching an earlier one for the same action, because PendingIntent
                            // matching ignores extras.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = item.title;

                            Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio76320_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio76320_PlaylistManager.createLoadIntent(
                                    this, PLAYLIST_FILENAME);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, intent, 0);

                            // A null pending intent means no play request could be made, so a
                            // toast reports it instead of starting a download.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item.uri);
                                    cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(cacheIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, with no play afterwards, and only for non-stream downloadable
                // items.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.startDownload(item.uri);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Both groups play the chosen track through playTrack.
                case 14:
                case 15:
                    playTrack(trackIndex);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause, and stop below, act only when this playlist's session is on the chosen
                // track, so a menu on another row cannot pause the current one.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Clears the cached size of the track and stops playback first if it is the one
                // playing; with no cache service bound, only the stop happens. The list is redrawn
                // only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateNeeded = false;

                        if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            }

                            updateNeeded = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);

                            updateNeeded = true;
                        }

                        if (updateNeeded) {
                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy directly, or by a DELETE intent when no cache service is
                // bound.
                case 19:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackIndex);

                        if (item != null) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent(
                                        "com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item.uri);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.deleteItem(item.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Share is pinned to the toolbar or removed. The refresh item is kept only when needRefresh is
     * set, and its reference is stored so that startRefreshAnimation can reach it, starting any
     * spinner requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuAllowed) {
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

        // Removing refresh also nulls refreshMenuItem, so later spinner requests are only
        // remembered in refreshSpinning.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Items not handled here, or reported as unhandled, go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListState();

                refreshPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Prefers the service's now-playing text unless it equals no_track, plus the URI for a
            // remote item. Without a service track, it describes the playlist's current item, and
            // as a last resort it names the station chosen by accentColor.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(
                            R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem selectedItem = audioService.getCurrentItem();

                    if (selectedItem != null && selectedItem.isRemote()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += selectedItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeNowPlaying(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationNames.getName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Completes a storage request started by requestSoundPermission: the request code is the sound
     * type, and the track comes from pendingTrackIndex. An empty result array counts as denied,
     * and the pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RINGTONE_TYPE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RINGTONE_TYPE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Writes the same keys that onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read from the live view only while it is showing;
        // otherwise the key is absent and onCreate falls back to 0.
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Records that a configuration change is retaining state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the two managed dialogs once; onPrepareDialog fills their contents each time they are
     * shown. Closing the info dialog by OK or cancel clears showingTrackInfo, so it is not
     * restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                // Inflated with no parent because the AlertDialog supplies its own container.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the spinner cancels the running lookup and forgets the item, so no
                // late result opens the info dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, each section (artist, album, year, stream status, description) shows
     * its heading, divider and text only when that text is non-empty, and hides all three
     * otherwise. For the spinner, preparing it is what starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the dialog should not be showing or its view was never
                // built.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                // An empty or missing title falls back to track_has_no_title.
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after layout, when the content height is
                        // known, which restores trackInfoScrollY after recreation.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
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
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
                break;
            // Chooses one of three lookups: stream status for live streams, embedded tags for
            // bundled assets, and tags read by URL for anything else. Each one ends by opening the
            // info dialog.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Skip the lookup for a stream whose page already failed to load
                        if (hasNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.Listener streamCallback = new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    // A null or empty result records the URL in lastBadHtml, so
                                    // the next request for it skips the lookup.
                                    if (info == null || info == StreamInfo.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            break;
                        }
                        // A URL that failed before goes straight to the dialog, with no status
                        // data.
                        showTrackInfo(item, StreamInfo.empty());
                        break;
                    }

                    pendingItem = item;
                    // Fills artist, album and year from the tags and uses the tag title when it is
                    // non-empty, otherwise the item's title. A null result leaves the three fields
                    // empty; the stream-status section is always empty for files.
                    TrackInfoCallback fileCallback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                        trackInfoTask = assetTask;
                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : "Radio76320/radio_playlist_42";
                            // Asset path is the playlist folder joined with the item URL, for
                            // example folder "music" and url "a.mp3" give "music/a.mp3". With no
                            // folder, the URL is used as is.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears with the
                            // item's own title and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    // Any other item is looked up by its URI.
                    UrlInfoTask remoteTask = new UrlInfoTask(fileCallback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                    break;
                }
                // With no pending item there is nothing to fetch, so the removal of the spinner is
                // posted to run after this preparation finishes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Cancels any running lookup and drops the service reference before the activity is torn down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The playlist travels through the manager's static slot, set here before the service starts,
     * while the intent only names the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76320.PlaylistManager.action.SAVE",
                null, this, Radio76320_PlaylistManager.class);

        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio76320_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Places a playlist built with only this screen's folder, modes and id in the manager's slot,
     * then asks the manager to expand it from the four track arrays and save it afterwards. The
     * spinner runs until PLAYLIST_EXPANDED, or an ERROR with ERROR_EXPANDING, stops it.
     */
    private void refreshPlaylist() {
        Context context = getApplicationContext();

        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76320.PlaylistManager.action.EXPAND",
                null, context, Radio76320_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio76320/radio_playlist_42";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();

        Radio76320_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio76320_track_files);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio76320_track_titles);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio76320_track_descriptions);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio76320_track_types);

        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, layout);
    }

    /**
     * -1 means no swatch colour, so the control bar keeps its background, but the tint is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int tint) {
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicLayout = (LinearLayout) Radio76320.this.findViewById(R.id.music_controls);
            if (musicLayout != null) {
                musicLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(tint);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * With -1, the tint is the primary colour of the toolbar theme when one is set; otherwise the
     * given tint is used. The light variant comes from the theme's secondary colour. The play,
     * pause and stop icons and the title and time text are then recoloured.
     */
    private void applyToolbarColors(int tint) {
        if (tint == -1) {
            int currentTheme = ThemeUtils.getAttributeResourceId(Radio76320.this,
                    R.attr.toolbar_theme);
            if (currentTheme != 0) {
                // Application theme color
                tint = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(Radio76320.this, currentTheme));
                toolbarTint = tint;
            }
        } else {
            toolbarTint = tint;
        }

        toolbarTintLight = toolbarTint;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(Radio76320.this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTintLight = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(Radio76320.this, toolbarTheme),
                    toolbarTint);
        }

        final int staticImageIds[] = {
                R.id.play,
                R.id.pause
        };
        for (int i = 0; i < staticImageIds.length; i++) {
            ImageView image = (ImageView) findViewById(staticImageIds[i]);
            if (image != null) {
                image.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
            }
        }

        final int textIds[] = {
                R.id.track_title,
                R.id.time_current
        };
        for (int i = 0; i < textIds.length; i++) {
            TextView textView = (TextView) findViewById(textIds[i]);
            if (textView != null) {
                textView.setTextColor(toolbarTint);
            }
        }

        ImageView imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Registered in onStart for both ringtone outcomes; neither outcome changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // No action needed
            } else if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action)) {
                // No action needed
            }
        }
    }

    /**
     * Applies playlist-manager results. After a load, the new playlist takes over the previous
     * repeat and shuffle modes, is synced into the service, shown and saved again; if the service
     * had no playlist or the same one, it also becomes the service's list. NOT_LOADED falls back
     * to a full expand. EXPANDED is handled like a load but without the save, and it stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.qualato.Heavy.Metal.Radio.Radio76320.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isCurrent and the modes are read from the old playlist before the field is
                // replaced.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist tempList = Radio76320_PlaylistManager.getCurrentPlaylist();

                if (tempList != null) {
                    playlist = tempList;
                    // Repeat mode is carried over from the old playlist on every load or expand.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();

                    savePlaylist();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76320.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A failed load falls back to rebuilding the list through an expand.
                refreshPlaylist();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76320.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the load, minus the save, and the spinner stops even when the
                // manager's slot is empty.
                boolean isCurrent = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist tempList = Radio76320_PlaylistManager.getCurrentPlaylist();

                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateTrackList();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76320.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // No action needed
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76320.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect, stopping the spinner.
                String status = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status must be a PlaylistStatus name; valueOf throws
                    // IllegalArgumentException for any other string.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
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
     * Updates the controls from playback broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service is on this playlist, so another
            // screen's session never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            // Preparing shows the title and the pause button and resets progress. Stopped resets
            // progress and blanks the title unless it reads no_track. Playing refreshes through
            // updateNowPlaying, and Paused shows play and blinks the time.
            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every state change so that rows can show the new
                // state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and the time text follow the broadcast position, which defaults to
                // 0 when the extra is absent.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text that arrives while stopped, when the
                // current title is something other than no_track, is replaced by an empty title.
                String nowPlayingText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTitleText(nowPlayingText);
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
                // No action needed
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                // A playback error replaces the title with its message; a broadcast without a
                // message changes nothing.
                String errorMessage = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles the cache service's per-item records and
     * returns whether any record changed. Pinned items stay pinned only on Wi-Fi with their file
     * present, and downloaded items become pinned under the same test or are reset to NONE. With
     * the audio service known, queued items start downloading when downloads are allowed, and
     * stale PLAYING or STREAMING marks become STOPPED. The current track is then marked STREAMING,
     * PLAYING or PAUSED from the service.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio76320 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = radio.playlist;
            boolean changed = false;

            if (playlist != null && radio.audioCacheService != null) {
                boolean wifi = NetworkState.isWifi();
                boolean online = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // and rows are compared against that item.
                    AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int size = radio.playlist.size();
                    // isCancelled is checked on every item, so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            boolean currentTrack = AudioItem.areSame(item, currentItem);

                            if (radio.audioCacheService.hasItem(url)) {
                                CacheItem existingItem = radio.audioCacheService.getItem(url);
                                if (existingItem.pinned) {
                                    if (!(wifi && radio.isCachedFileAvailable(existingItem.fileName))) {
                                        radio.audioCacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if (existingItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && radio.isCachedFileAvailable(existingItem.fileName)) {
                                        radio.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        radio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                                CacheItem.CacheState state = existingItem.state;
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !currentTrack)) {
                                    radio.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (samePlaylist && currentTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;

                            if (radio.audioCacheService.hasItem(url)) {
                                CacheItem existingItem = radio.audioCacheService.getItem(url);
                                if (existingItem.pinned) {
                                    if (!(wifi && radio.isCachedFileAvailable(existingItem.fileName))) {
                                        radio.audioCacheService.setItemPinned(url, false);
                                        changed = true;
                                    }
                                } else if (existingItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && radio.isCachedFileAvailable(existingItem.fileName)) {
                                        radio.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        radio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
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

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass was not cancelled and changed something; the result
         * is the Boolean returned by doInBackground.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && radio.recycler != null) {
                RecyclerView.Adapter adapter = radio.recycler.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
