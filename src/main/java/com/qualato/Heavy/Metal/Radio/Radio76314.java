/*
 * Runs a radio screen that shows stations as a playlist and controls playback through a bound
 * audio service. onStart binds the service and registers local broadcast receivers. The connection
 * callback then settles which playlist object the screen and the service share, and the receivers
 * push state, position and title changes back into the controls. The playlist is either built from
 * resource arrays or loaded, expanded and saved by a playlist manager service that reports back by
 * broadcast. Ringtone actions pass through a Modify System Settings step and a storage permission
 * step, and two fields carry the pending request between them.
 */
package com.qualato.Heavy.Metal.Radio;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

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
 * Handles the control buttons itself and receives row taps and context menu requests from
 * PlaylistAdapter. refreshPlaylistView creates that adapter and passes this activity as both
 * listeners.
 */
public class Radio76314 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {
    private static boolean isFirstLaunch = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * for the material theme.
     */
    private static AndromoActivity.ThemeChecker parentChecker =
            new AndromoActivity.ThemeChecker();

    // UI elements
    private MenuItem refreshMenuItem;
    /**
     * Cached title view. playTrack and onStop set it to null, so the next updateNowPlaying sees
     * null, rewrites the title from the service's now-playing text, and setTrackTitle looks the
     * view up again.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Looked up only when a Stopped state arrives. While it is null, position updates change only
     * the time text. onStop clears it.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cache service variables
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * The visibility the blink runnable applies next. It flips on every tick, so the time text
     * alternates between shown and hidden while paused.
     */
    private boolean timeBlinkVisible;
    // toggles the visibility of the current time while paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the time text and then flips the flag. With no time view
            // yet, the flag stays as it is.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });
    /**
     * Starts at -1, and onCreate sets it from StationNames.getDefaultIndex. Share actions fall
     * back to this station's name when there is no track text.
     */
    int stationIndex = -1; // for sharing
    /**
     * onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Broadcast receivers
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * onStart creates and registers each receiver only while its field is null. onStop unregisters
     * each one and nulls the field, so the next start registers fresh ones.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Pending ringtone request: the action code (1 ringtone, 2 notification, 3 alarm) and the
     * track index, with -1 meaning none. The pair has to outlive the confirm dialog, the system
     * permission prompt and the settings screen. Every path that ends a request, granted or not,
     * resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * serviceBound follows the connection callbacks. bindRequested stops onStart from binding a
     * second time while a bind is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * The last text given to the title. It is saved with instance state and compared with the
     * no_track string to decide whether a stop blanks the title.
     */
    private String statusText;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from info
     * task callbacks run on that thread, where dialogs and views may be changed.
     */
    private final Handler uiHandler = new Handler();
    private CacheTask pendingCacheTask;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh create.
     * onServiceConnected or refreshPlaylistView, whichever reaches it first, consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1; // index or -1
    /**
     * ringtoneAllowed, notificationAllowed and alarmAllowed start false and shareAllowed starts
     * true. The context menu adds an entry only when its flag is true, and onContextItemSelected
     * checks the same flag again before acting.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed = true;
    /**
     * True pins the share item to the action bar with an icon; false removes the item from the
     * menu.
     */
    private boolean shareInActionBar = true;
    private int toolbarBgColor;
    /**
     * Tint for the controls. applyThemeColor overwrites it, and secondaryColor starts as a copy of
     * it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = primaryColor;

    // track info dialog state
    int trackInfoScrollY;
    /**
     * Values shown by the track info dialog (id 2). onPrepareDialog hides the heading, divider and
     * text of any empty value. They are saved and restored with instance state so the dialog comes
     * back after rotation, and trackInfoScrollY restores the description's scroll offset.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) shows. Non-null means a
     * fetch is pending, and onSaveInstanceState parcels it so the fetch restarts after rotation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task. Every callback returns early when this is null, so nulling it on
     * cancel or destroy is what makes late results be dropped.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * A stream URL for which stream info is not fetched. isDifferentBadHtml returns false for it,
     * and the progress dialog then shows empty stream info at once. It is kept across rotation in
     * instance state.
     */
    volatile String lastBadHtml;

    /**
     * When true, track 0 plays as soon as the service and the playlist are both ready. It is only
     * honoured when no launch track is waiting.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * True when the resource track list has to be expanded by the playlist manager. It gates
     * loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when the refresh animation is asked for before the menu item exists. onCreateOptionsMenu
     * starts the animation once the item is there.
     */
    private boolean startProgressPending;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible. The dialog's OK button and cancelling
     * both clear it, and it is saved across rotation.
     */
    boolean showingTrackInfo;
    private int rotation = -1; // current screen rotation

    /**
     * Connection for the audio service. On connect it refreshes the controls, settles which
     * playlist object the service and the screen share, and then plays any track requested at
     * launch.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // serviceBound is set even if the reference yields no service. updateNowPlaying and
            // the block below check audioService for null themselves.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // update UI in case we missed broadcasts while activity was in background
            updateNowPlaying();
            if (audioService != null) {
                // if we're paused, start blinking
                if (isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    // A paused player is shown as a blinking time text.
                    if (blinkTimer != null)
                        blinkTimer.start();
                }
                // check if we need to load a different playlist into service
                if (playlist != null && audioService != null) {
                    // Three cases. If the service has no playlist or an empty one, it takes ours.
                    // If it holds the same playlist, we adopt the service's object so both sides
                    // share one current index and state. If it plays another playlist, it is left
                    // untouched.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // no playlist in service, give it our playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSameAs(servicePlaylist)) {
                            // With one shared object, later cursor moves made here are seen by the
                            // service as well. The adapter is switched to the same object so the
                            // rows show it.
                            playlist = servicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            // get the new playlist into adapter
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    // A launch request wins over autoPlayPending. Both are cleared, so the track
                    // plays once even if the service connects again later.
                    if (autoPlayTrack >= 0) {
                        // play the track requested by the launching intent
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // audioService keeps its last value here; only onDestroy nulls it.
            serviceBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it switches the cache to its data file and asks
     * it to load this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio76314_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Dropping pendingCacheTask on disconnect leaves no pending task tied to a service
            // that has gone.
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    @Override
    public void onTrackClick(int position) {
        // A negative position, such as RecyclerView's -1 for no position, is ignored.
        if (position < 0)
            return;
        playTrack(position);
        // analytics
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each entry carries the track position as its item id
     * and the action as its group id (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which
     * onContextItemSelected decodes. Nothing is added for an index outside the playlist.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, com.qualato.Heavy.Metal.Radio.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.qualato.Heavy.Metal.Radio.R.string.audio_context_menu_title);
            }
            // A ringtone needs a phone. hasTelephony also returns true when no TelephonyManager is
            // available.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, com.qualato.Heavy.Metal.Radio.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, com.qualato.Heavy.Metal.Radio.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, com.qualato.Heavy.Metal.Radio.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, com.qualato.Heavy.Metal.Radio.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Storage step of the ringtone flow for codes 1 to 3: makes sure external storage may be
     * written, then calls setRingtone. The code and index are stored first because the dialog and
     * onRequestPermissionsResult finish the request later without receiving them. Example: code 2
     * for track 5 with permission already granted runs setRingtone(5, TYPE_NOTIFICATION) and
     * clears both fields at once.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        // get user permission to write
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Reached when the user has denied before. The explanation dialog uses one listener
            // for OK and Cancel, so the button argument tells them apart.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                // show an explanation
                showConfirmDialog(getString(com.qualato.Heavy.Metal.Radio.R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // request permission to write
                                    ActivityCompat.requestPermissions(Radio76314.this,
                                        new String[] { WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    });
            } else {
                // request permission to write
                ActivityCompat.requestPermissions(this,
                    new String[] { WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // we have permission
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Lower-cases the type name and adds a suffix, giving radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.qualato.Heavy.Metal.Radio.R.string.Radio76314_activity_title);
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
        return getResources().getStringArray(com.qualato.Heavy.Metal.Radio.R.array.activity_000_classes);
    }

    /**
     * Private preferences file where setShuffleMode and setRepeatMode persist the chosen mode
     * names under PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * mode starts as null, so the outer test always passes and the chain below decides. The
     * playlist's own shuffleMode field is returned as it is.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // the mode is taken from the playlist, then the service, else SEQUENTIAL
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // just use default: SEQUENTIAL
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the Modify System Settings screen
        if (requestCode == 50) {
            // Request code 50 is the one handleWriteSettingsPermission uses to start the settings
            // screen. If the permission was granted there, the stored request moves on to the
            // storage permission step; otherwise the request is dropped.
            if (canWriteSettings()) {
                // retry the pending request
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    handleStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        // The superclass still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control buttons by view id. Play hands our playlist to the service and asks it to
     * play our current index, or 0 without a playlist. Pause and stop only send service actions.
     * Previous and next go to the service when it plays our playlist, and otherwise just move our
     * own cursor and redraw the list. The two indicators change the shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == com.qualato.Heavy.Metal.Radio.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // The action string and target class come from the service object, so the
                    // intent is delivered to the bound service's own class.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    // analytics
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.qualato.Heavy.Metal.Radio.R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.qualato.Heavy.Metal.Radio.R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == com.qualato.Heavy.Metal.Radio.R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.qualato.Heavy.Metal.Radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.qualato.Heavy.Metal.Radio.R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.qualato.Heavy.Metal.Radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.qualato.Heavy.Metal.Radio.R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.qualato.Heavy.Metal.Radio.R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.qualato.Heavy.Metal.Radio.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.qualato.Heavy.Metal.Radio.R.id.indicator_repeat) {
                // the current repeat mode comes from our playlist, or OFF without one
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing one toast per
                // step.
                switch (repeatMode) {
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

    /**
     * Decodes a context menu choice: the item id is the track position and the group id selects
     * the action. Handled groups return true. An item id of -1 and any unknown group go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            case 1: {
                // Ringtone, notification and alarm (groups 1 to 3) share one flow. The Modify
                // System Settings permission is asked for first if it is lacking, then storage
                // permission, then setRingtone runs.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, position);
                    } else {
                        handleWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, position);
                    } else {
                        handleWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, position);
                    } else {
                        handleWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            case 4: {
                // Shares one line of text for the chosen track through ACTION_SEND. describeTrack
                // builds it, and the station name is used when the result is empty.
                if (shareAllowed) {
                    Intent intent;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text = describeTrack(audioItem);
                            if (text.length() == 0) {
                                text = getString(com.qualato.Heavy.Metal.Radio.R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            intent = null;
                            Toast.makeText(this, com.qualato.Heavy.Metal.Radio.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        intent = null;
                        Toast.makeText(this, com.qualato.Heavy.Metal.Radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        // onPrepareDialog for dialog 3 reads this field and starts the fetch.
                        pendingTrackItem = item2;
                        showDialog(3);
                    }
                }
                break;
            }
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Group 11 downloads a file track and plays it afterwards. Live streams and
                    // items that cannot be downloaded are skipped.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Every PendingIntent here gets a new request code from
                        // RequestCodes.next(). With flags 0, asking for a PendingIntent that
                        // matches an existing one returns the existing one with its old extras, so
                        // a distinct code keeps this track's index and title.
                        final int playIntentRequestCode = RequestCodes.next();
                        Playlist playlist1 = playlist;
                        String title = audioItem.title;
                        Intent audioIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
                        audioIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", position);
                        audioIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                        if (playlist1 != null) {
                            audioIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", playlist1.id);
                        }
                        audioIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio76314_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            audioIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
                        }
                        // The playlist load request is wrapped in its own PendingIntent and
                        // carried as an extra of the play intent.
                        Intent loadPlaylistIntent = Radio76314_PlaylistManager.newLoadIntent(
                            this, "Radio76314_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(),
                            loadPlaylistIntent, 0);
                        audioIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent intentPlayIntent;
                        intentPlayIntent = PendingIntent.getService(this, playIntentRequestCode, audioIntent, 0);
                        if (intentPlayIntent != null) {
                            // A bound cache service receives the play PendingIntent directly.
                            // Without one, the same request goes out as a DOWNLOAD intent with
                            // AUTOPLAY true, and startService starts the cache service if needed.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, intentPlayIntent);
                            } else {
                                final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", intentPlayIntent);
                                startService(intent);
                            }
                            // analytics
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, com.qualato.Heavy.Metal.Radio.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        Intent intent;
                        // Group 12 downloads without playing. With the cache service bound, the
                        // call is direct and no intent is sent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                            intent = null;
                        } else {
                            intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {
                // Cancelling needs a bound cache service; without one, nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // this group means play track
                playTrack(position);
                // analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // pause, only if this is the current track of the playing playlist
                if (audioService != null && playlist != null) {
                    // Pause (16) and stop (17) act only on the row that is the current track of
                    // the playlist the service is playing; other rows are ignored.
                    boolean activelyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (activelyPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                // stop, only if this is the current track of the playing playlist
                if (audioService != null && playlist != null) {
                    boolean activelyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (activelyPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean itemUpdated = false;
                    // Group 18 stops playback if this row is playing, then records a cached size
                    // of 0 for its URI and redraws the list. Without a bound cache service, a row
                    // that is not playing is left as it is.
                    boolean activelyPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                    if (activelyPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        itemUpdated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                        itemUpdated = true;
                    }
                    if (itemUpdated) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        Intent intent;
                        // Group 19 deletes the cached item, directly when the cache service is
                        // bound, else through a DELETE intent.
                        if (audioCacheService == null) {
                            intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item2.uri);
                        } else {
                            intent = null;
                            audioCacheService.deleteItem(item2.uri);
                        }
                        if (intent != null) {
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the views, restores saved state, then starts playlist loading or reuses a load
     * already under way. An expandable track list is loaded by the manager service; any other list
     * is built at once from resource arrays. A load begun by an earlier instance is left to
     * finish, and only its menu and animation state is restored here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.qualato.Heavy.Metal.Radio.R.string.Radio76314_activity_title);
        ViewStub stub = (ViewStub) findViewById(com.qualato.Heavy.Metal.Radio.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.qualato.Heavy.Metal.Radio.R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id set in its own layout.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.qualato.Heavy.Metal.Radio.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.qualato.Heavy.Metal.Radio.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.qualato.Heavy.Metal.Radio.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // setHasFixedSize tells RecyclerView that content changes do not alter its size, which
        // spares a full relayout on each change.
        recyclerView = (RecyclerView) findViewById(com.qualato.Heavy.Metal.Radio.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // true if the track info dialog was showing or being prepared
        boolean trackInfoPending;
        // trackInfoPending is true if the info dialog was open or a fetch was in flight, including
        // when only a pending item was saved.
        if (savedInstanceState != null) {
            // restore track info dialog
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title also caches the title view, so updateNowPlaying leaves this text
            // in place until something clears the view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh create, so a rotation does not replay the launch track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // isLoading, isExpanding and readStatus are static checks on the manager, so a new
        // instance after rotation sees work started by the old one.
        if (!Radio76314_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.qualato.Heavy.Metal.Radio.R.array.Radio76314_track_types,
                    com.qualato.Heavy.Metal.Radio.R.array.Radio76314_track_files);
            if (playlistExpandable) {
                // start loading playlist
                needRefreshAction = true;
                // A max age of 86400000 ms is one day. When a track info dialog is being restored,
                // 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // populate with standard playlist
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Radio76314/radio_playlist_37";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder
                        .fromResources(this,
                            com.qualato.Heavy.Metal.Radio.R.array.Radio76314_track_files,
                            com.qualato.Heavy.Metal.Radio.R.array.Radio76314_track_titles,
                            com.qualato.Heavy.Metal.Radio.R.array.Radio76314_track_descriptions,
                            com.qualato.Heavy.Metal.Radio.R.array.Radio76314_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // On a fresh create both playlist and audioService are still null here, because
                // binding only starts in onStart, so this gives SEQUENTIAL.
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // playlist load task is currently running
            if (savedInstanceState == null) {
                // Only a fresh create recomputes these two flags; after rotation the restored
                // values stand.
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, com.qualato.Heavy.Metal.Radio.R.array.Radio76314_track_types,
                        com.qualato.Heavy.Metal.Radio.R.array.Radio76314_track_files);
            }
            if (Radio76314_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // make volume buttons adjust playback streams
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(com.qualato.Heavy.Metal.Radio.R.id.contentAdLayout));

        // track screen rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 tells applyThemeColor to derive the color from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows the collected track info, and 3 is an indeterminate
     * progress dialog shown during a fetch. Managed dialogs are cached once created, so
     * onPrepareDialog fills them again each time they are shown.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(com.qualato.Heavy.Metal.Radio.R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.qualato.Heavy.Metal.Radio.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(com.qualato.Heavy.Metal.Radio.R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling cancels the task, clears the pending state and removes the dialog, so
                // the next showDialog(3) builds a new one.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the options menu, keeps or removes the share and refresh items, and remembers the
     * refresh item so the animation helpers can expand and collapse it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.qualato.Heavy.Metal.Radio.R.menu.radio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem item = menu.findItem(com.qualato.Heavy.Metal.Radio.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(com.qualato.Heavy.Metal.Radio.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.qualato.Heavy.Metal.Radio.R.id.share);
        }
        // A refresh requested before the menu existed starts now.
        if (needRefreshAction) {
            // refresh icon
            refreshMenuItem = menu.findItem(com.qualato.Heavy.Metal.Radio.R.id.refresh);
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.qualato.Heavy.Metal.Radio.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(com.qualato.Heavy.Metal.Radio.R.id.contentAdLayout));
    }

    /**
     * Cancelling the task and nulling pendingInfoTask makes any late callback return early instead
     * of showing a dialog on a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * handled decides whether the superclass also gets the item. Shuffle items, and repeat items
     * when there is no playlist, fall through to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case com.qualato.Heavy.Metal.Radio.R.id.goto_current_track:
                Toast.makeText(this, com.qualato.Heavy.Metal.Radio.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case com.qualato.Heavy.Metal.Radio.R.id.refresh: {
                saveListState();
                expandPlaylist();
                // analytics
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case com.qualato.Heavy.Metal.Radio.R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case com.qualato.Heavy.Metal.Radio.R.id.share: {
                // default message
                String text = "";
                // if the service has a track, share that one, else our current one if there is one
                if (audioService != null && audioService.hasTrack()) {
                    // Example: now-playing text X on a remote item with URI u gives
                    // listening_to(X), a space, then u. Text equal to no_track is not quoted,
                    // which leaves only the URI.
                    String description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0 && !description.equals(getString(com.qualato.Heavy.Metal.Radio.R.string.no_track))) {
                        text = getString(com.qualato.Heavy.Metal.Radio.R.string.listening_to, description);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                        if (text.length() > 0)
                            text += " " + audioItem.uri;
                        else
                            text += audioItem.uri;
                } else {
                    // A current index of -1 means no current track, which leaves text empty for
                    // the fallback below.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        text = describeTrack(item2);
                    }
                }
                // Falls back to naming the station chosen by stationIndex.
                if (text.length() == 0) {
                    text = getString(com.qualato.Heavy.Metal.Radio.R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }
            case com.qualato.Heavy.Metal.Radio.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.qualato.Heavy.Metal.Radio.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case com.qualato.Heavy.Metal.Radio.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case com.qualato.Heavy.Metal.Radio.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case com.qualato.Heavy.Metal.Radio.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback cursor on every pause, and marks that this instance
     * is not being retained.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Runs before each managed dialog is shown. For dialog 2 it copies the trackInfo values into
     * the view and hides empty sections. For dialog 3 it starts the fetch for pendingTrackItem:
     * stream statistics for live streams, tags from the asset file or the URL otherwise. Each
     * result removes the progress dialog and shows dialog 2 through uiHandler.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // trackInfoView exists only after onCreateDialog(2) has inflated it.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(com.qualato.Heavy.Metal.Radio.R.string.track_has_no_title));
                }
                // artist
                View heading = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.artist_heading);
                View line = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.artist_text);
                // Each section (artist, album, year, stream, description) shows its heading,
                // divider and text only when its value is non-empty.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                // album
                heading = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.album_heading);
                line = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                // year
                heading = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.year_heading);
                line = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                // shoutcast
                heading = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                // description
                heading = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.description_heading);
                line = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // restore scroll position after the text went in
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.scrollview);
                        // Without the post, scrollTo would run before layout and could be clamped
                        // against the old content height.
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
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch stream statistics unless the URL equals lastBadHtml; in that
                // case empty info is shown right away.
                if (item.type.isLiveStream()) {
                    // live stream
                    if (isDifferentBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                // A null pendingInfoTask means the fetch was cancelled or
                                // replaced, so the result is dropped.
                                if (pendingInfoTask == null) {
                                    return;
                                }
                                pendingInfoTask = null;
                                pendingTrackItem = null;
                                showTrackInfo(item, info);
                            }
                        });
                        pendingInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback handler = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            if (pendingInfoTask == null) {
                                return;
                            }
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            // cache track info on track item
                            String title = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                            String artists = info != null ? info.artist : item.artist;
                            String album = info != null ? info.album : item.album;
                            String year = info != null ? info.year : item.year;
                            item.title = title;
                            item.artist = artists;
                            item.album = album;
                            item.year = year;

                            // show the file's tags; the stream fields stay empty
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = title;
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
                    // Assets are opened relative to the playlist folder, or to a fixed folder when
                    // there is no playlist; an empty folder leaves the name unchanged. Example:
                    // folder F and uri a.mp3 open F/a.mp3.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(handler);
                        pendingInfoTask = task;
                        try {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : "Radio76314/radio_playlist_37";
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + '/' + filename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // just show the title and move on
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is read from its URI.
                        UrlInfoTask task = new UrlInfoTask(handler);
                        pendingInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed by a later message, not
                // during its own prepare call.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean success = super.onPrepareOptionsMenu(menu);
        return success;
    }

    /**
     * Finishes the storage request begun in handleStoragePermission. For codes 1 to 3, a granted
     * first result sets the stored track as ringtone, notification or alarm sound; other codes go
     * to the superclass. The pending fields are cleared in every case, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * On return from the background, an expandable list follows the manager's recorded status. It
     * is expanded again if it was expanded, reloaded with a one-day max age if it was saved, and
     * left alone otherwise.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            // expand the playlist again if it was expanded, else reload a saved one
            PlaylistStatus expandStatus = Radio76314_PlaylistManager.readStatus(this);
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandStatus == PlaylistStatus.SAVED) {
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * only while it is showing; otherwise it is not written and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bind to the audio service to receive its status
        if (!serviceBound && !bindRequested) {
            // bindRequested is set before binding so that another onStart, or playTrack, does not
            // bind twice while the connection is pending.
            bindRequested = true;
            Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered through LocalBroadcastManager, so only broadcasts sent
        // within this app reach them.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76314.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76314.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76314.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76314.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlaying(); // refresh UI immediately
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * cache sync, unbinds, unregisters all three receivers and stops the progress ticks. Nulling
     * trackTitleView and seekBar makes the next start look them up again and rewrite the title.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio76314_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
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
        if (currentTimeView != null) {
            // progressRunner reposts itself every second while playing; removing it here ends that
            // loop.
            currentTimeView.removeCallbacks(progressRunner);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // A primary color of -1 leaves the controls background unchanged. The secondary color then
        // goes to applyThemeColor, where -1 again means derive it from the theme.
        if (primaryColor != -1) {
            toolbarBgColor = primaryColor;
            LinearLayout audioControls = (LinearLayout) findViewById(com.qualato.Heavy.Metal.Radio.R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarBgColor);
            }
        }
        applyThemeColor(secondaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; a null URL always gives false.
     */
    private boolean isDifferentBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Only a device that reports PHONE_TYPE_NONE counts as having no telephony. A missing
        // TelephonyManager counts as a phone.
        return tm == null  ||  tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    protected void setContentView() {
        setContentView(com.qualato.Heavy.Metal.Radio.R.layout.audio_main);
    }

    /**
     * Tints play, pause and stop, and colors the title and time text. A passed color of -1 means
     * take the primary color of the toolbar theme, keeping the old primaryColor if the theme
     * attribute is absent. The secondary color is derived from the primary through the same theme.
     * The local views shadow the fields of the same name, so the cached views are not touched.
     */
    private void applyThemeColor(final int passedUiColor) {
        int uiColor = passedUiColor;
        if (passedUiColor == -1) {
            // no color given: derive it from the toolbar theme
            int themeId = ThemeUtils.getAttributeResourceId(this, com.qualato.Heavy.Metal.Radio.R.attr.toolbar_theme);
            if (themeId != 0) {
                uiColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                primaryColor = uiColor;
            }
        } else {
            primaryColor = passedUiColor;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, com.qualato.Heavy.Metal.Radio.R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId), primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(com.qualato.Heavy.Metal.Radio.R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(com.qualato.Heavy.Metal.Radio.R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(com.qualato.Heavy.Metal.Radio.R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView currentTimeView = (TextView) findViewById(com.qualato.Heavy.Metal.Radio.R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(primaryColor);
        }
        ImageView stopButton = (ImageView) findViewById(com.qualato.Heavy.Metal.Radio.R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from Android 6.0 (API 23); earlier versions have no such
        // check here, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * First step of the ringtone flow when Modify System Settings is not granted. It stores the
     * request and asks for confirmation; OK opens the system screen for this package with request
     * code 50, and onActivityResult continues from there. Cancel, any other button and cancelling
     * the dialog all drop the request.
     */
    private void handleWriteSettingsPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(com.qualato.Heavy.Metal.Radio.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        // open the system screen for the Modify System Settings permission
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than maxAge milliseconds.
     * PlaylistManagerReceiver, registered in onStart, listens for the matching broadcasts.
     */
    private void loadPlaylist(long maxAge) {
        final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76314.PlaylistManager.action.LOAD", null,
            this, Radio76314_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76314_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist goes into the manager's static current-playlist slot before SAVE is sent,
     * because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76314.PlaylistManager.action.SAVE", null,
            this, Radio76314_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76314_playlist.json");
        Radio76314_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Checks in order: storage mounted, a playlist, a valid index, not a live stream, and a phone
     * for TYPE_RINGTONE. Each failed check shows its own toast. When all pass, the item, its
     * folder and the type go to SetRingtoneService.
     */
    private void setRingtone(int position, int audioType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.qualato.Heavy.Metal.Radio.R.string.unable_to_set_live_stream, getRingtoneTypeName(audioType)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || audioType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", audioType);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.qualato.Heavy.Metal.Radio.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(com.qualato.Heavy.Metal.Radio.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(audioType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class have names; any other value throws.
     */
    private String getRingtoneTypeName(int audioType) {
        switch (audioType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.qualato.Heavy.Metal.Radio.R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.qualato.Heavy.Metal.Radio.R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(com.qualato.Heavy.Metal.Radio.R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + audioType);
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text on screen instead of queueing behind
     * it.
     */
    private void showToast(String message) {
        // only show toast if there is a message to see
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
     * Fills the info values from a stream result and swaps the progress dialog for the info dialog
     * on uiHandler's thread. Pending state is cleared at once, so any other late callback is
     * ignored. Artist, album and year stay empty for streams.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // remove progress dialog
                    removeDialog(3);
                    String buf;
                    // StreamInfo.empty() is compared by identity; that object, or null, selects
                    // the title-only form.
                    if (info != null && info != StreamInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty song title goes under the station title after a blank line,
                        // for example "Station", two line breaks, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero status reads as online.
                        String status = getString(info.status != 0 ? com.qualato.Heavy.Metal.Radio.R.string.metadata_status_online : com.qualato.Heavy.Metal.Radio.R.string.metadata_status_offline);
                        buf = status + newline +
                            getString(com.qualato.Heavy.Metal.Radio.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                            getString(com.qualato.Heavy.Metal.Radio.R.string.metadata_peak_listeners, info.peakListeners) + newline +
                            getString(com.qualato.Heavy.Metal.Radio.R.string.metadata_max_listeners, info.maxListeners) + newline +
                            getString(com.qualato.Heavy.Metal.Radio.R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        buf = "";
                    }
                    trackInfoShoutcast = buf;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // scroll box back to top
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, adds the URI for
     * remote items, and wraps the result in the listening_to string. Example: title T, artist A,
     * year 1999 and no album give "T (A, 1999)". Without a title, the URI alone is used, or an
     * empty text.
     */
    private String describeTrack(AudioItem audioItem) {
        String text;
        String title;
        if (audioItem != null && (title = audioItem.title) != null && title.length() > 0) {
            boolean haveAlbum, haveArtist, haveYear;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            haveAlbum = album != null && album.length() > 0;
            haveArtist = artist != null && artist.length() > 0;
            haveYear = year != null && year.length() > 0;
            if (haveAlbum || haveArtist || haveYear) {
                title += " (";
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
                title += ")";
            }
            if (audioItem.isRemote()) {
                if (title.length() > 0)
                    title += " ";
                text = title + audioItem.uri;
            } else {
                text = title;
            }
        } else {
            text = "";
            if (audioItem != null && ((title = audioItem.uri) != null && title.length() > 0)) {
                text += audioItem.uri;
            }
        }
        return getString(com.qualato.Heavy.Metal.Radio.R.string.listening_to, text);
    }

    /**
     * The same listener serves OK and Cancel, so callers switch on the button argument. Cancelling
     * the dialog itself goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, okClickListener)
            .setNegativeButton(android.R.string.cancel, okClickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause is shown only while the service is playing our playlist. In every other case play
        // is shown, even when the service is playing something else.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.qualato.Heavy.Metal.Radio.R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.qualato.Heavy.Metal.Radio.R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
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

    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards.
     * First the manager's current playlist is set to one built only from folder, modes and id. The
     * refresh animation runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent serviceIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76314.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio76314_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio76314/radio_playlist_37";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();
        Radio76314_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID",
            com.qualato.Heavy.Metal.Radio.R.array.Radio76314_track_files);
        serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio76314_track_titles);
        serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio76314_track_descriptions);
        serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio76314_track_types);
        serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76314_playlist.json");
        serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshAnimation();
    }

    /**
     * Expands the refresh action view as a progress indicator. Before the menu exists, the request
     * is held in startProgressPending.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            // start it once the menu item exists
            startProgressPending = true;
        }
    }

    /**
     * Scrolls to the row stored by saveListState, or to row 0 when nothing is stored.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
     * playback state and current index, in this activity's own preferences.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously before returning.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use, and restores the
     * scroll position. With the service bound, it then handles a pending auto-play: the launch
     * track, or track 0, plays only if the service is stopped or is paused on another playlist.
     * autoPlayTrack is consumed either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // there is no adapter, start new one
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist,
                com.qualato.Heavy.Metal.Radio.R.layout.audio_list_row_radio76314));
        } else {
            // there is an adapter, swap playlists
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean itsMine;
            if (autoPlayTrack >= 0) {
                itsMine = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !itsMine)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                itsMine = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !itsMine)) {
                    playTrack(0);
                }
            } else {
                // With neither auto-play request pending, autoPlayPending is left as it is.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Makes index current, then asks the service to play it with our playlist. The item is read
     * through the adapter, so with no adapter, or no item at that index, nothing is sent. Nulling
     * trackTitleView makes updateNowPlaying rewrite the title. If not yet bound, the same play
     * intent is used to bind, so status broadcasts arrive.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent activityIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            activityIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
            startService(activityIntent);
            trackTitleView = null;
            // make sure we're bound in order to receive status broadcasts
            if (!serviceBound) {
                bindRequested = true;
                bindService(activityIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying(); // refresh UI immediately
            }
        }
    }

    /**
     * Collapses the refresh action view and drops any held request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * Refreshes title, time and the play/pause buttons from the service, but only when it is
     * playing our playlist. The title is rewritten only while trackTitleView is null, and a
     * position of -1 shows 0:00. While playing, progressRunner is removed and posted again for one
     * second later, so only one loop runs.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            int currentTimeMillis;
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                currentTimeMillis = audioService.getPosition();
                if (currentTimeMillis != -1) {
                    setTimeText(TimeFormatter.format(currentTimeMillis));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunner);
                    currentTimeView.postDelayed(progressRunner, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void setTrackTitle(String trackTitleText) {
        // statusText is recorded before the view is touched, so it is saved even when the view is
        // absent.
        this.statusText = trackTitleText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.qualato.Heavy.Metal.Radio.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitleText);
        }
    }

    /**
     * One-second tick that updates the seek bar and time text from the service position, and
     * reposts itself only while the service reports playing. It runs on the seek bar when there is
     * one, otherwise on the time view. A position of -1 shows 0:00.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int currentTimeMillis;
                if (seekBar != null) {
                    currentTimeMillis = audioService.getPosition();
                    if (currentTimeMillis != -1) {
                        seekBar.setProgress(currentTimeMillis);
                        setTimeText(TimeFormatter.format(currentTimeMillis));
                    } else {
                        seekBar.setProgress(currentTimeMillis);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunner, 1000);
                } else {
                    currentTimeMillis = audioService.getPosition();
                    if (currentTimeMillis != -1) {
                        setTimeText(TimeFormatter.format(currentTimeMillis));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunner, 1000);
                }
            }
        }
    };

    private void setTimeText(String timeText) {
        // Finds and caches the time view on first use; if it is absent, nothing is shown.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.qualato.Heavy.Metal.Radio.R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    private boolean isPlayingCurrentPlaylist() {
        // Uses isSameAs, not identity, so a different object describing the same playlist still
        // counts as ours.
        return audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    // returns true if the cached file of a cache item exists
    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty name, and a file at the path the
        // service gives for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Applies the mode to our playlist and to the service's, which may be the same object. It
     * persists the mode name under PLAYLIST_MODE and shows msg only if it is non-empty; menu items
     * pass null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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
     * Sets the mode through the service's setter and on our playlist, persists it under
     * REPEAT_MODE, and toasts the same way setShuffleMode does.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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

    // pushes the given playlist to the service, carrying over the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds another playlist object that is not the same playlist as
        // newPlaylist, this returns without handing anything over. Otherwise the service's current
        // track is located in newPlaylist: the service's index is kept if it still points at the
        // current item, else the item is searched for, then its URI. Example: service index -1
        // with the current item at 5 in newPlaylist makes 5 current.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int servicePosition = servicePlaylist.getCurrentIndex();
                    if (servicePosition == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            servicePosition = newPlaylist.indexOf(audioItem);
                            if (servicePosition == -1) {
                                servicePosition = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }
                    // tell our copy which track is current
                    if (newPlaylist.isValidIndex(servicePosition)) {
                        newPlaylist.setCurrentIndex(servicePosition);
                    }
                }
                // The service's playback state is copied onto the new playlist before it replaces
                // the service's.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies service broadcasts to the controls and ignores all of them while the service plays
     * another playlist. A state change updates title, buttons, blinking and progress, then redraws
     * the list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // only handle broadcasts if the current playlist is the one played by the service
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String newPlayerState = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
                // valueOf maps the STATE extra to a PlaybackState by its exact name.
                switch (AudioService.PlaybackState.valueOf(newPlayerState)) {
                    // Preparing already shows pause, stops any blinking and resets progress to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped is the only state that looks up the seek bar.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.qualato.Heavy.Metal.Radio.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title unless it reads no_track.
                        if (statusText != null && !statusText.equals(getString(com.qualato.Heavy.Metal.Radio.R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and blinks the time until another state stops the
                    // blinking.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn on every state change so the rows can reflect it.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION goes to the seek bar and, formatted, to the time text; a
                    // missing extra gives 0.
                    int scaledSeekPosition = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(scaledSeekPosition);
                    setTimeText(TimeFormatter.format(scaledSeekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes no_track. Example: new text "Song" arriving while
                // stopped, with statusText also "Song", sets an empty title.
                if (newText == null || newText.length() == 0) {
                    newText = getString(com.qualato.Heavy.Metal.Radio.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // while stopped, blank out the text unless it already shows no_track
                    if (statusText != null && !statusText.equals(getString(com.qualato.Heavy.Metal.Radio.R.string.no_track)))
                        newText = "";
                }
                setTrackTitle(newText);
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
                // do nothing
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message changes nothing.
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

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist replaces ours and keeps our
     * repeat and shuffle modes. A load failure falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.Radio76314.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // update audio service to the new playlist if it is playing ours
                boolean mustLoad = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
                // mustLoad, the repeat mode and the shuffle mode are all read before playlist is
                // replaced, because they compare with or come from the old playlist. Example: an
                // old playlist on ALL_TRACKS leaves the loaded one on ALL_TRACKS.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylistObject = Radio76314_PlaylistManager.getCurrentPlaylist();
                if (newPlaylistObject != null) {
                    playlist = newPlaylistObject;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // syncServicePlaylist runs first; when mustLoad is true the playlist is then
                    // handed over again, even if the sync returned early.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A freshly loaded playlist is saved straight back through the manager.
                    savePlaylist();
                    if (mustLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying(); // refresh UI immediately
                    // if we're paused, start blinking
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()
                                && audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76314.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76314.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // update audio service to the new playlist if it is playing ours
                boolean mustLoad = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylistObject = Radio76314_PlaylistManager.getCurrentPlaylist();
                if (newPlaylistObject != null) {
                    playlist = newPlaylistObject;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (mustLoad) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when the manager had no playlist to give.
                stopRefreshAnimation();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76314.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76314.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf maps the STATUS extra by name; only ERROR_EXPANDING has an effect,
                    // which is to stop the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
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

    /**
     * Background pass that brings the cache service's per-track records in line with the network
     * and player state. It returns whether any record changed, so onPostExecute redraws the list
     * only in that case. The activity's fields are read through radio.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio76314 radio;

        @Override
        protected Object doInBackground(Object[] voidArray) {
            Playlist currentPlaylist = radio.playlist;
            boolean changed = false;
            if (currentPlaylist != null && radio.audioCacheService != null) {
                // Both network checks are taken once for the whole pass.
                boolean wifiActive = NetworkState.isWifi();
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean itsMine = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service plays another playlist, no row counts as its current track.
                    AudioItem currentDownload = itsMine ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    changed = false;
                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem entry = radio.playlist.getItem(i);
                        if (entry != null) {
                            String audioPath = entry.uri;
                            boolean isCurrentTrack = AudioItem.areSame(entry, currentDownload);
                            if (radio.audioCacheService.hasItem(audioPath)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(audioPath);
                                // A pinned entry stays pinned only on Wi-Fi with its cached file
                                // present. A downloaded, unpinned entry becomes pinned under those
                                // conditions and is reset to NONE otherwise.
                                if (cacheItem.pinned) {
                                    if (!(wifiActive && radio.isCachedFileAvailable(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemPinned(audioPath, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiActive && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemPinned(audioPath, true);
                                    } else {
                                        radio.audioCacheService.setItemState(audioPath, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads restart when downloading is allowed. Rows still
                                // marked PLAYING or STREAMING that are not the service's current
                                // track become STOPPED.
                                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                                    // restart queued downloads
                                    if (entry.isDownloadable() && !entry.type.isLiveStream()) {
                                        radio.audioCacheService.startDownload(entry.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!itsMine || !isCurrentTrack)) {
                                    // items left as playing that are not playing now
                                    radio.audioCacheService.setItemState(audioPath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track takes STREAMING, PLAYING or PAUSED from
                            // the player. In any other player state the row is skipped and is not
                            // counted as changed.
                            if (itsMine && isCurrentTrack) {
                                // set the state of the current track from the player
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setItemState(audioPath, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setItemState(audioPath, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemState(audioPath, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service only the pinning rules apply. Rows whose pin already
                    // matches, and rows that are neither pinned nor downloaded, are skipped.
                    int size = radio.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = radio.playlist.getItem(index);
                        if (audioItem != null) {
                            String audioPath = audioItem.uri;
                            if (radio.audioCacheService.hasItem(audioPath)) {
                                CacheItem currentCacheState = radio.audioCacheService.getItem(audioPath);
                                if (currentCacheState.pinned) {
                                    if (wifiActive && radio.isCachedFileAvailable(currentCacheState.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemPinned(audioPath, false);
                                } else {
                                    if (currentCacheState.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiActive && radio.isCachedFileAvailable(currentCacheState.fileName)) {
                                        radio.audioCacheService.setItemPinned(audioPath, true);
                                    } else {
                                        radio.audioCacheService.setItemState(audioPath, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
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
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object changed) {
            // changed is the Boolean returned by doInBackground; a cancelled task, or a missing
            // list, does nothing.
            if (!this.isCancelled() &&
                    (Boolean) changed &&
                    radio.recyclerView != null) {
                final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
