/*
 * Runs a radio playlist screen. It builds the track list straight from resource arrays, or loads
 * and expands it through Radio76307_PlaylistManager, and shows it in a RecyclerView through
 * PlaylistAdapter. Playback is controlled by sending action intents to a bound AudioService. Local
 * broadcasts flow back: AudioServiceReceiver updates the title, elapsed time, seek bar and
 * play/pause buttons, and PlaylistManagerReceiver swaps in loaded or expanded playlists and hands
 * them to the service. isPlaybackActive gates most UI updates on the service holding the same
 * playlist as the activity. onStart binds and registers the receivers; onStop saves the playlist,
 * unbinds and unregisters them.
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
 * Activity for one station list. It is the click listener for the control buttons and the track
 * click and context-menu listener for PlaylistAdapter rows. Each context menu item carries the
 * track position as its item id and the action as its group id, and onContextItemSelected
 * dispatches on that pair.
 */
public class Radio76307 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * One static ThemeChecker serves every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    private static boolean firstLaunch = true;
    /**
     * Set true in onServiceConnected and false on disconnect or in onStop; playTrackAt binds again
     * when this is false.
     */
    private boolean serviceBound = false;
    /**
     * Set when onStart or playTrackAt calls bindService, and cleared only in onStop after
     * unbinding, so onStart does not issue a second bind while one is pending.
     */
    private boolean serviceBinding = false;
    /**
     * Taken from the binder's serviceRef when the service connects and set to null in onDestroy;
     * every use first tests it for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound = false;
    /**
     * Filled by cacheConnection; when it is null, the cache actions in onContextItemSelected fall
     * back to starting AudioCacheService with DOWNLOAD or DELETE intents.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * These three flags gate both the menu entries added in onCreateTrackContextMenu and the
     * matching branches in onContextItemSelected, so a sound type appears and works only when its
     * flag is true.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private int toolbarColor;
    /**
     * Starting colour, kept until applyThemeColors either gets an explicit theme colour or finds a
     * toolbar theme to read a primary colour from.
     */
    private int accentColor = -1 ^ (1 << 29);
    private int tintColor = -1 ^ (1 << 29);
    /**
     * Flipped on every blinker tick, so elapsed time alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkOn = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Created with the activity, so runnables posted from info-task callbacks run on the UI
     * thread, where dialogs and views can be touched.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated when dialog 2 is created, filled in onPrepareDialog, and read in
     * onSaveInstanceState for the description scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields are the contents of the track info dialog. They are written to the instance
     * state and read back in onCreate, so the dialog can be rebuilt with the same text and scroll
     * position after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog 3 is fetching. A non-null value means a fetch is
     * pending; it is saved as "GettingTrackInfo" and makes onCreate treat track info as pending.
     */
    AudioItem pendingItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared when its result is shown.
     */
    TrackInfoTask infoTask;
    /**
     * Stream uri compared by isNewHtml; a live stream whose uri equals it is shown with empty
     * stream info instead of being fetched.
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved as
     * "StatusText", and tested against the no_track string when playback stops.
     */
    private String statusText;
    /**
     * True when the playlist comes through the playlist manager (load, expand, save) instead of
     * being built directly from resources; onStop and onRestart act on it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the service and the playlist are ready. onCreate resets
     * it to false, and it is cleared as soon as it is acted on.
     */
    private boolean pendingAutoPlay;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none.
     * onServiceConnected or refreshTrackList consumes it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, kept only while refreshNeeded is true; null while the menu has not been
     * created yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu starts it once the item is available.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheTask loadTask;

    /**
     * The control views are looked up lazily with findViewById. titleText and seekBar are set to
     * null in onStop and playTrackAt so they are looked up again later.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView elapsedText;
    private TextView titleText;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen.
     */
    private Toast toast = null;
    /**
     * -1 until onCreate picks the default station from StationNames; used for the fallback share
     * text.
     */
    int stationId = -1;
    /**
     * Pending ringtone (1), notification (2) or alarm (3) request and its track position, held
     * across the permission dialogs and results; -1 means none. The sound type doubles as the
     * storage permission request code.
     */
    private int pendingSoundType = -1;
    private int pendingPosition = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The binder is cast to ServiceBinder and its serviceRef is dereferenced; the
            // following steps still test audioService for null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Refreshes title, elapsed time and buttons from the service's state as soon as it is
            // reachable.
            updatePlaybackUi();
            // If the service is paused on this playlist, the blinker restarts so the elapsed time
            // blinks, as it does after a Paused broadcast.
            if (audioService != null && isPlaybackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Playlist handoff. If the service has no playlist or an empty one, it takes this one
            // without autoplay. If it holds an equivalent playlist, the activity adopts the
            // service's object so both share one instance and the adapter shows the service's
            // current index. If it holds a different playlist, it is left alone.
            if (playlist != null && audioService != null) {
                Playlist plist = audioService.getPlaylist();
                if (plist == null || plist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(plist)) {
                    playlist = plist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(plist);
                    }
                }

                // Start playing immediately, if so requested.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };
    /**
     * On connect, the shared "audio_cache.dat" file is selected before this activity's
     * "Radio76307_cache.dat" load is requested.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoad("Radio76307_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache load task reference is dropped along with the connection.
            loadTask = null;
        }

    };

    public Radio76307() {
    }

    /**
     * True only when the service holds a playlist that isSameAs the activity's. Broadcasts and
     * button states are ignored or shown as idle when the service is busy with another playlist.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Brings title, elapsed time and play/pause buttons in line with the service, and restarts the
     * one-second progress loop while playing. It does nothing unless isPlaybackActive.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                // The title is set only when the title view reference was cleared, as playTrackAt
                // and onStop do; setTrackTitle then looks the view up and caches it again.
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // getPosition returns -1 when there is no position, shown as "0:00".
                int seekPos = audioService.getPosition();
                if (seekPos != -1) {
                    setElapsedText(TimeFormatter.format(seekPos));
                } else {
                    setElapsedText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (elapsedText != null) {
                        // Removing before posting keeps a single progressUpdater chain alive even
                        // if this method runs several times in a row.
                        elapsedText.removeCallbacks(progressUpdater);
                        elapsedText.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setElapsedText("0:00");
            }
            // The buttons use the service's isPlaying, but updatePlayPauseButtons additionally
            // requires isPlaybackActive.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Ticks once per second. It sets the seek bar (when present) and the elapsed text from the
     * service position, and reposts itself only while the service is playing, so the loop ends
     * when playback stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setElapsedText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes to whichever view is present; updatePlaybackUi and
                        // onStop remove the callback from elapsedText.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setElapsedText(TimeFormatter.format(pos));
                    } else {
                        setElapsedText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        elapsedText.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    /**
     * Each tick toggles the elapsed-time visibility. It is started on Paused and stopped on
     * Preparing, Playing and Stopped, where the text is forced visible again so it is never left
     * hidden.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (elapsedText != null) {
                if (blinkOn) {
                    elapsedText.setVisibility(View.VISIBLE);
                } else {
                    elapsedText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }

    });

    /**
     * Play and pause share one slot, and exactly one of them is shown. Example: isPlaying is true
     * but the service plays another playlist, so playing is false and the play button appears.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaybackActive();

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
     * Builds the lower-cased event name, "radio_event".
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
        return getString(R.string.Radio76307_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static ThemeChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is pending, the flow
     * continues with the storage permission step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings() == true) {
                if (pendingSoundType != -1 && pendingPosition != -1) {
                    handleSoundPermission(pendingSoundType, pendingPosition);
                }
            } else {
                pendingSoundType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a track as a sound, after write-settings access. Without
     * WRITE_EXTERNAL_STORAGE, it shows a rationale dialog when Android asks for one, or requests
     * the permission directly. With the permission, it calls setAsSound at once and clears the
     * pending state.
     */
    private void handleSoundPermission(int soundType, int position) {
        pendingSoundType = soundType;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored sound type, 1 to 3, so
                                // onRequestPermissionsResult can map the answer back to a
                                // RingtoneManager type.
                                ActivityCompat.requestPermissions(Radio76307.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Negative button and any other choice drop the pending request,
                                // so a later permission result does nothing with it.
                                pendingSoundType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingPosition = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        } else {
            // Maps 1 to ringtone, 2 to notification and 3 to alarm. Any other value sets nothing,
            // but still clears the pending state.
            switch (soundType) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingSoundType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound types used in handleSoundPermission, and the track comes
     * from pendingPosition. An empty grantResults array, as for an interrupted request, sets
     * nothing. The pending state is cleared on every path, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingPosition = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop go to the service as
     * intents, prev and next move either the service or the local cursor, and the shuffle and
     * repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the current playlist to the service every time, then starts it at
                    // the playlist's current index, or 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause and stop are sent only when the service reference is set; they go through
                // startService so the service receives the action as a command.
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
                // When the service is playing this playlist it moves the track itself. Otherwise
                // only the local cursor moves, and the rows are redrawn so the selection marker
                // follows it.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles SEQUENTIAL to SHUFFLE; any other mode goes back to SEQUENTIAL.
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist or
                // mode counts as OFF, and the ALL_TRACKS case falls through into the empty
                // default.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so the result is true; from
     * M on it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        canWrite = (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * First step when write-settings access is missing. It stores the request, asks for
     * confirmation, and on OK opens the system screen for this package with request code 50, which
     * onActivityResult picks up. Cancel or back drops the request.
     */
    private void requestWriteSettingsPermission(int soundType, int position) {
        pendingSoundType = soundType;
        pendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package, so the system screen opens on its
                        // own entry.
                        intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingPosition = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * touching outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * The item id is the track position set in onCreateTrackContextMenu, and the group id is the
     * action: 1 to 3 sound types, 4 share, 6 track info, 11 to 19 cache and playback actions.
     * Every handled group returns true even when a check stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Setting a sound needs write-settings access first; when that is already
                    // allowed, the flow goes straight to the storage permission step.
                    if (ringtoneAllowed) {
                        if (canWriteSettings() == true) {
                            handleSoundPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings() == true) {
                            handleSoundPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings() == true) {
                            handleSoundPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        // Share menu option starts a share activity.
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemId);
                            if (selectedItem != null) {
                                // describeTrack builds the "listening to" text; an empty result
                                // falls back to naming the station.
                                String shareText = describeTrack(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            StationNames.getName(this, stationId));
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                // For groups 11 to 19, cacheIntent collects a service intent to start after the
                // inner switch. Branches that call the bound services directly leave it null.
                case 19: {
                    Intent cacheIntent = null;
                    switch (item.getGroupId()) {
                        // Download, then play: only for downloadable items that are not live
                        // streams. A PLAY intent with track index, player type, playlist id,
                        // manager prefix and title is wrapped in a PendingIntent that the cache
                        // download receives for starting playback.
                        case 11:
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    if (selectedItem.isDownloadable() == true
                                            && selectedItem.type.isLiveStream() != true) {
                                        // Each PendingIntent built here takes its own code from
                                        // RequestCodes.next().
                                        int requestCode = RequestCodes.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = selectedItem.title;
                                        Intent playIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY",
                                                null,
                                                this,
                                                AudioService.class);
                                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX",
                                                itemId);
                                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE",
                                                3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio76307_PlaylistManager.getActionPrefix());

                                        // Include the track's title so it can be accessed directly.
                                        if (title != null && title.isEmpty() == false) {
                                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
                                        }

                                        // The play intent also carries a PendingIntent that starts
                                        // the playlist manager's load of Radio76307_playlist.json.
                                        Intent loadIntent = Radio76307_PlaylistManager.createLoadIntent(this,
                                                "Radio76307_playlist.json");
                                        PendingIntent loader = PendingIntent.getService(this,
                                                RequestCodes.next(),
                                                loadIntent,
                                                0);
                                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
                                                loader);

                                        PendingIntent intent = PendingIntent.getService(this,
                                                requestCode,
                                                playIntent,
                                                0);
                                        if (intent != null) {
                                            // With a bound cache service the download is requested
                                            // directly. Otherwise a DOWNLOAD intent with AUTOPLAY
                                            // true and the same PendingIntent starts the service.
                                            if (cacheService != null) {
                                                cacheService.download(selectedItem.uri,
                                                        false,
                                                        true,
                                                        intent);
                                            } else {
                                                Intent downloadIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        getApplicationContext(),
                                                        AudioCacheService.class);
                                                downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
                                                        selectedItem.uri);
                                                downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY",
                                                        true);
                                                downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT",
                                                        intent);
                                                startService(downloadIntent);
                                            }
                                            getEventName();
                                            getActivityTitleForAnalytics();
                                        } else {
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                            break;
                        case 12:
                            // Download only: the bound service starts it directly. The fallback
                            // intent sets AUTOPLAY false and is started after the switch.
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    if (selectedItem.isDownloadable() == true
                                            && selectedItem.type.isLiveStream() != true) {
                                        if (cacheService != null) {
                                            cacheService.startDownload(selectedItem.uri);
                                        } else {
                                            cacheIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    getApplicationContext(),
                                                    AudioCacheService.class);
                                            cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
                                                    selectedItem.uri);
                                            cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY",
                                                    false);
                                        }
                                    }
                                }
                            }
                            break;
                        case 13:
                            // Cancelling needs the bound cache service; no fallback intent is
                            // built.
                            if (playlist != null && cacheService != null) {
                                AudioItem selectedItem = playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    cacheService.cancelDownload(selectedItem.uri);
                                }
                            }
                            break;
                        case 14:
                        // Both play groups start the track at the chosen position.
                        case 15:
                            playTrackAt(itemId);
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        case 16:
                            // Pause and stop act only when the chosen row is the current track of
                            // the playlist the service holds. Autoplay is switched off and the
                            // matching service action is queued in cacheIntent.
                            if (audioService != null && playlist != null) {
                                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                        ? playlist.isCurrentIndex(itemId) : false;
                                if (isCurrent) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    cacheIntent = new Intent(audioService.getPauseAction(), null,
                                            this,
                                            audioService.getClass());
                                }
                            }
                            break;
                        case 17:
                            if (audioService != null && playlist != null) {
                                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                        ? playlist.isCurrentIndex(itemId) : false;
                                if (isCurrent) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    cacheIntent = new Intent(audioService.getStopAction(), null,
                                            this,
                                            audioService.getClass());
                                }
                            }
                            break;
                        case 18:
                            // If the row is the service's current track, playback stops and the
                            // cached size resets to 0. Otherwise only the size resets, which needs
                            // the cache service. Rows are redrawn only when something changed.
                            if (audioService != null && playlist != null) {
                                boolean changed = false;
                                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                                        ? playlist.isCurrentIndex(itemId) : false;
                                if (isCurrent) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);
                                    audioService.stopPlayback();
                                    if (cacheService != null) {
                                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                                    }
                                    changed = true;
                                } else if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUri(itemId), 0);
                                    changed = true;
                                }
                                if (changed) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            break;
                        case 19:
                            // Deletes the cached copy through the bound service, or with a DELETE
                            // intent started after the switch.
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(itemId);
                                if (selectedItem != null) {
                                    if (cacheService != null) {
                                        cacheService.deleteItem(selectedItem.uri);
                                    } else {
                                        cacheIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                        cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
                                                selectedItem.uri);
                                    }
                                }
                            }
                            break;
                    }
                    if (cacheIntent != null) {
                        startService(cacheIntent);
                    }
                    break;
                }
                case 6:
                    // Keeps the item in pendingItem and shows progress dialog 3; its
                    // onPrepareDialog starts the info fetch for that item.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; otherwise any phone type except NONE
     * does. Ringtones are refused on devices without a phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares the storage state with the literal "mounted".
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid position, not a live stream, and
     * telephony for ringtones only. Each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position) == true) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream() == true) {
                        String name = getSoundTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, name);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds skip the telephony check; only ringtones
                        // need a phone.
                        if (hasTelephony() == true || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
                            serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(serviceIntent);
                        } else {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String name = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display string, and throws IllegalArgumentException for
     * any other type. setAsSound passes only the three TYPE constants from the sound handlers.
     */
    private String getSoundTypeName(int type) {
        int resId = 0;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * A theme of -1 means the accent colour is the primary colour of the toolbar theme, if there
     * is one; any other value is used as the accent colour itself. tintColor is the toolbar
     * theme's secondary colour, defaulting to the accent. The accent then tints play, pause and
     * stop and colours the title and time text.
     */
    private void applyThemeColors(int theme) {
        if (theme == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
            }
        } else {
            accentColor = theme;
        }
        tintColor = accentColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), accentColor);
        }

        ImageView buttonImage = (ImageView) findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView leftTimeText = (TextView) findViewById(R.id.time_current);
        if (leftTimeText != null) {
            leftTimeText.setTextColor(accentColor);
        }

        buttonImage = (ImageView) findViewById(R.id.stop);
        if (buttonImage != null) {
            buttonImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Builds menu entries only for a valid position, with group ids matching onContextItemSelected
     * and the position as item id. Track info is offered only when the item exists, and the
     * ringtone entry also requires telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu m, int position) {
        if (playlist != null && playlist.isValidIndex(position) == true) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                m.setHeaderTitle(selectedItem.title);
                m.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                m.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed == true && hasTelephony() == true) {
                m.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed == true) {
                m.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed == true) {
                m.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed == true) {
                m.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76307_activity_title);

        // The controls layout is inflated into the ViewStub. An inflated id of NO_ID lets the
        // inflated layout keep its own id; if nothing is inflated, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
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

        // The layout must contain R.id.recycler, since the view is used without a null check;
        // fixed size lets RecyclerView skip re-measuring when items change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoPending = false;
        // trackInfoPending becomes true when the info dialog was showing or a fetch was still
        // pending. The saved track-info fields and the saved status text restore the dialog and
        // the title line.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The autoplay track is read only on a fresh launch, not on recreation, so a rotation does
        // not restart playback.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // When the manager is idle, the playlist is either loaded through it or built here.
        // Loading uses a maximum age of 24*60*60*1000 = 86,400,000 ms, or 0 while track info is
        // being restored.
        if (Radio76307_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76307_track_types, R.array.Radio76307_track_files);
            if (playlistExpandable == true) {
                // Load the saved playlist; it is refreshed when older than a day unless track info is being restored.
                refreshNeeded = true;
                loadPlaylistWithMaxAge((!showingTrackInfo && !trackInfoPending) ? 24 * 60 * 60 * 1000L
                        : 0L);
            } else {
                // Build the playlist from the track resources.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // Built straight from the four resource arrays, with the same folder, modes and id
                // that expandPlaylist uses; the id is the activity's class name.
                playlistBuilder.folder = "Radio76307/radio_playlist_5";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this,
                        R.array.Radio76307_track_files,
                        R.array.Radio76307_track_titles,
                        R.array.Radio76307_track_descriptions,
                        R.array.Radio76307_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();

                playlist = trackBuilder.build();

                // Creates or updates the adapter and handles any pending autoplay.
                refreshTrackList();
            }
        } else {
            // While the manager is busy, no new request is sent; its result arrives through
            // PlaylistManagerReceiver. A fresh launch still works out whether the playlist is
            // expandable, and an expansion in progress shows the refresh spinner.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable
                        = Playlist.isExpandable(this, R.array.Radio76307_track_types, R.array.Radio76307_track_files);
            }
            if (Radio76307_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial colours derived from the toolbar theme, applied before any toolbar swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {

            // Dialog 2 shows track info. OK and cancel both clear showingTrackInfo, so the dialog
            // is not rebuilt after a recreation.
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            // Dialog 3 is the indeterminate progress shown while info is fetched.
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch, forgets the item and removes the dialog so
                        // the next request builds it afresh; nothing happens if no task is
                        // running.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon, or removed when sharing is
        // hidden.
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

        // The refresh item stays only for expandable playlists. A spinner requested before the
        // menu existed starts here, since the item is only now available.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any info fetch and drops the item and the service reference.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether super also sees the item. The shuffle items leave it false, and
        // the repeat items set it only when a playlist exists.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                handled = true;
                // Saves the scroll position, then asks the manager to expand the playlist again.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }


            case R.id.share: {
                Intent intent = null;

                // The Share action menu item starts a share activity.

                String share = "";
                // Sharing prefers the service's now-playing text, plus the stream uri for remote
                // items. Without a track it describes the playlist's current item, and as a last
                // resort it names the station.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    String source = "";
                    // An empty now-playing text or the no_track string leaves source empty, so
                    // only a remote uri or the station fallback is shared.
                    if (title == null || title.length() == 0
                            || title.equals(getString(R.string.no_track))) {
                    } else {
                        source = getString(R.string.listening_to, title);
                    }
                    AudioItem mp3Item = audioService.getCurrentItem();
                    if (mp3Item != null) {
                        if (mp3Item.isRemote()) {
                            if (source.length() > 0) {
                                source += ' ';
                            }
                            source += mp3Item.uri;
                        }
                    }
                    share = source;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    share = describeTrack(playlist.getCurrentItem());
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to,
                            StationNames.getName(this, stationId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, share);

                if (intent != null) {
                    startActivity(intent);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                handled = true;
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            }

        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its enum name under
     * "REPEAT_MODE"; the toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the mode in the shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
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
     * Sets the mode on the local playlist and on the service's playlist, then stores it under
     * "PLAYLIST_MODE".
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        // Save the mode in the shared preferences.
        SharedPreferences prefs = getPrefs();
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
     * The manager takes the playlist from setCurrentPlaylist, so that call has to come before
     * startService for the intended playlist to be saved.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.action.SAVE", null,
                this,
                Radio76307_PlaylistManager.class);
        saveIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
                "Radio76307_playlist.json");

        Radio76307_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Sends the four resource array ids to the playlist manager for expansion and a save
     * afterwards. The playlist set as current is built only from folder, modes and id; the result
     * arrives as a PlaylistManagerReceiver broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(),
                Radio76307_PlaylistManager.class);

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio76307/radio_playlist_5";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();

        // Set the current playlist so the request can use it.
        Radio76307_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio76307_track_files);
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio76307_track_titles);
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio76307_track_descriptions);
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio76307_track_types);
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
                "Radio76307_playlist.json");
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * Moves the local cursor, then looks the item up through the adapter. Playback starts only
     * when that item and the service both exist. titleText is cleared so the next UI update sets
     * the title again. If the service is not bound yet, binding with the same intent follows;
     * otherwise the UI refreshes at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null,
                    this,
                    audioService.getClass());
            startIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
            startService(startIntent);

            titleText = null;
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and the playback state. It runs in the
     * background over each playlist track until cancelled, and reports whether any entry changed
     * so onPostExecute can redraw the list.
     */
    private class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Radio76307 radio;

        @Override
        protected final Boolean doInBackground(Void[] args0) {
            boolean changed = false;
            if (radio.playlist != null && radio.cacheService != null) {
                // When isWifi is false, no file counts as present, so pinned entries are unpinned
                // and downloaded ones reset to NONE.
                boolean deviceCacheAllowed = NetworkState.isWifi();
                boolean allowDownload = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean isPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // AudioItem.empty() stands in as the current item when the service plays
                    // another playlist.
                    AudioItem mp3Item = isPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.playlist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); track++) {
                        AudioItem item = radio.playlist.getItem(track);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = AudioItem.areSame(item, mp3Item);
                            if (radio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                // A pinned entry whose file is gone is unpinned. A DOWNLOADED
                                // entry becomes pinned if its file exists, or goes back to NONE
                                // otherwise.
                                if (cacheItem.pinned) {
                                    boolean stillCached = deviceCacheAllowed ? isDownloaded(radio, cacheItem.fileName) : false;
                                    if (!stillCached) {
                                        radio.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedOnDevice = deviceCacheAllowed ? isDownloaded(radio, cacheItem.fileName) : false;
                                    if (cachedOnDevice) {
                                        radio.cacheService.setItemPinned(uri, true);
                                    } else {
                                        radio.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading when downloads are allowed and
                                // the item is downloadable and not live. PLAYING or STREAMING
                                // entries that are not the service's current track become STOPPED.
                                if (allowDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && item.type.isLiveStream() != true) {
                                        radio.cacheService.startDownload(item.uri);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isPlaying || !isCurrent) {
                                            radio.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current track mirrors the live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (isPlaying && isCurrent) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the pin and file checks run.
                    int trackCount = radio.playlist.size();
                    for (int track = 0; track < trackCount && !isCancelled(); track++) {
                        AudioItem item = radio.playlist.getItem(track);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    boolean stillCached = deviceCacheAllowed && isDownloaded(radio, cacheItem.fileName);
                                    if (!stillCached) {
                                        radio.cacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedOnDevice = deviceCacheAllowed && isDownloaded(radio, cacheItem.fileName);
                                    if (cachedOnDevice) {
                                        radio.cacheService.setItemPinned(uri, true);
                                    } else {
                                        radio.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cache = radio.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // A cancelled task or an unchanged cache leaves the list as it is.
            if (!isCancelled()) {
                if (changed == true) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position and the player state whenever the activity leaves the
        // foreground.
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Fills dialog 2 from the track-info fields. Each section's heading, divider and
                // text are shown only when its value is non-empty, and an empty title shows the
                // track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackTitleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            trackTitleView.setText(trackInfoTitle);
                        } else {
                            trackTitleView.setText(getString(R.string.track_has_no_title));
                        }

                    }
                    View artistAlbumLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistAlbumLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView albumArtistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistAlbumLabel != null) {
                            artistAlbumLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistAlbumLine != null) {
                            artistAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumArtistText != null) {
                            albumArtistText.setText(trackInfoArtist);
                            albumArtistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistAlbumLabel != null) {
                            artistAlbumLabel.setVisibility(View.GONE);
                        }
                        if (artistAlbumLine != null) {
                            artistAlbumLine.setVisibility(View.GONE);
                        }
                        if (albumArtistText != null) {
                            albumArtistText.setVisibility(View.GONE);
                        }
                    }


                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }


                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }


                    View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView finalScrollView = scrollView;
                                // Posting the scroll lets it apply after the new description has
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        finalScrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            // Starts the info fetch for pendingItem. Live streams use StreamInfoTask unless their
            // uri equals lastBadHtml, in which case empty info is shown. Other items use
            // AssetInfoTask for assets and UrlInfoTask for the rest. Every result is posted to the
            // handler, which closes the progress dialog and opens dialog 2.
            case 3: {
                final AudioItem selectedItem = pendingItem;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        boolean isNewHtml = isNewHtml(selectedItem.uri);
                        if (isNewHtml) {
                            pendingItem = selectedItem;
                            StreamInfoTask.Listener infoListener = new StreamInfoTask.Listener() {

                                @Override
                                public final void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(selectedItem, info);
                                }

                            };
                            StreamInfoTask task = new StreamInfoTask(infoListener);
                            infoTask = task;
                            task.execute(new String[]{selectedItem.uri});
                        } else {
                            showTrackInfo(selectedItem, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = selectedItem;
                        TrackInfoCallback infoListener = new TrackInfoCallback() {

                            @Override
                            public final void onTrackInfo(final TrackInfo info) {
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            // The fetched title wins when non-empty, else the
                                            // item's title. Artist, album and year become "" when
                                            // no info came back, and the description always comes
                                            // from the item.
                                            trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : selectedItem.title;
                                            trackInfoArtist = info != null ? info.artist : "";
                                            trackInfoAlbum = info != null ? info.album : "";
                                            trackInfoYear = info != null ? info.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = selectedItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                        };
                        if (selectedItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(infoListener);
                            infoTask = task;
                            try {
                                String wholepath = selectedItem.uri;
                                // The asset path is the playlist folder joined with the uri.
                                // Example: folder "Radio76307/radio_playlist_5" and uri "a.mp3"
                                // give "Radio76307/radio_playlist_5/a.mp3"; an empty folder leaves
                                // the uri alone.
                                String folder = playlist != null ? playlist.folder : "Radio76307/radio_playlist_5";
                                if (folder != null && !"".equals(folder)) {
                                    wholepath = folder + "/" + wholepath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(wholepath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showToast(getString(R.string.error_unable_to_start_audio_service));
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask task = new UrlInfoTask(infoListener);
                            infoTask = task;
                            task.execute(new String[]{selectedItem.uri});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed in a posted runnable,
                    // after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
            }
            break;
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && ((html.equals(lastBadHtml) == false));
    }

    /**
     * Builds the share text. Album, artist and year are appended in parentheses when present, and
     * remote items get their uri appended. Example: title "Song", album "", artist "B", year
     * "1990" gives "Song (B, 1990)". An item with no title uses its uri, and the result is wrapped
     * in the listening_to format.
     */
    private String describeTrack(AudioItem selectedItem) {
        String title = "";
        if (selectedItem != null) {
            if (selectedItem.title != null && selectedItem.title.length() > 0) {
                title = selectedItem.title;
                boolean showingAlbum = selectedItem.album != null && selectedItem.album.length() > 0;
                boolean showingArtist = selectedItem.artist != null && selectedItem.artist.length() > 0;
                boolean showingYear = selectedItem.year != null && selectedItem.year.length() > 0;
                if (showingAlbum || showingArtist || showingYear) {
                    title += " (";
                    if (showingAlbum) {
                        title += selectedItem.album;
                        if (showingArtist) {
                            title += ", " + selectedItem.artist;
                        }
                        if (showingYear) {
                            title += ", " + selectedItem.year;
                        }
                    } else {
                        if (showingArtist) {
                            title += selectedItem.artist;
                            if (showingYear) {
                                title += ", " + selectedItem.year;
                            }
                        } else if (showingYear) {
                            title += selectedItem.year;
                        }
                    }
                    title += ")";
                }
                if (selectedItem.isRemote() == true) {
                    if (title.length() > 0) {
                        title += ' ';
                    }
                    title += selectedItem.uri;
                }
            } else if (selectedItem.uri != null && selectedItem.uri.length() > 0) {
                title = selectedItem.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * The work is posted to the handler, since the stream listener may call from elsewhere. It
     * clears the fetch state, closes progress dialog 3, fills the fields for dialog 2 and shows
     * it.
     */
    private void showTrackInfo(final AudioItem selectedItem, final StreamInfo mediaInfo) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // StreamInfo.empty() is compared by identity; for real info, the title gets
                    // the stream's song title after a blank line, when there is one.
                    if (mediaInfo != null && mediaInfo != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = mediaInfo.getSongTitle().length() > 0
                                ? selectedItem.title + newLine + newLine + mediaInfo.getSongTitle()
                                : selectedItem.title;
                        // A non-zero status reads as online. The listener counts (current with
                        // unique, peak, maximum) and the bitrate follow on separate lines.
                        if (mediaInfo.status != 0) {
                            shoutcast += getString(R.string.metadata_status_online);
                        } else {
                            shoutcast += getString(R.string.metadata_status_offline);
                        }
                        shoutcast += newLine
                                + getString(R.string.metadata_current_listeners,
                                        mediaInfo.currentListeners, mediaInfo.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, mediaInfo.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, mediaInfo.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, mediaInfo.bitrate);
                    } else {
                        trackInfoTitle = selectedItem.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = selectedItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(selectedItem.uri);
                }
            });
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react. An EXPANDED status triggers a new expansion, and SAVED
        // reloads the file with the one-day maximum age.
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Radio76307_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(24 * 60 * 60 * 1000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        // Keys must match those read in onCreate. The scroll offset is taken from the live dialog
        // view and stored only while the info dialog is showing.
        super.onSaveInstanceState(state);

        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is read again on each start, in case it changed elsewhere.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Bind to the service if it isn't yet bound.
        if (serviceBound == false && serviceBinding == false) {
            serviceBinding = true;
            // The START action and player type 3 go with the bind, and BIND_AUTO_CREATE creates
            // the service if needed.
            Intent serviceIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for broadcasts from AudioService.
        if (audioReceiver == null) {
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

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }


        // Refreshes from any service state already bound; a service that is still connecting
        // triggers the same refresh in onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if (playlistExpandable && !Radio76307_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound == true) {
            unbindService(audioConnection);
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
        if (elapsedText != null) {
            elapsedText.removeCallbacks(progressUpdater);
        }
        // Cleared view references are looked up again after restart, and the spinner is stopped so
        // it does not keep spinning in the background.
        titleText = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int theme) {
        // A swatch of -1 leaves the controls background unchanged; the theme is still applied to
        // the buttons and text.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(theme);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void showToast(String message) {
        // Empty or null messages show nothing.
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

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * An entry counts as downloaded only with a bound cache service, a non-empty file name and an
     * existing file at the path the service reports.
     */
    private static boolean isDownloaded(Radio76307 activity, String fileName) {
        return activity.cacheService != null && fileName != null && fileName.length() > 0
                && new File(activity.cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service's playlist is a different object, it is replaced only when it isSameAs
        // the new one. The service's track is located in the new playlist by identity, then by
        // uri, and selected there when the index is valid. The service's playback state is then
        // copied and the new playlist handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (servicePlaylist.equals(playlist) == false) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // The service index is kept only when it still points at the item the service
                    // is playing; otherwise the lookup falls back to a search, and -1 when there
                    // is no current item.
                    if (serviceIndex == -1
                            || AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()) == false) {
                        AudioItem mp3Item = audioService.getCurrentItem();
                        if (mp3Item != null) {
                            serviceIndex = newPlaylist.indexOf(mp3Item);
                            if (serviceIndex == -1) {
                                serviceIndex = newPlaylist.indexOfUri(mp3Item.uri);
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(serviceIndex) == true) {
                        newPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. STATE_CHANGED updates
     * buttons, blinking and progress per state, POSITION_CHANGED moves the seek bar and time,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message in the title line.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name, since valueOf throws on null or
                // unknown names.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    case Preparing:
                        // Preparing shows the pause button early, stops blinking and resets
                        // progress to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (elapsedText != null) {
                                blinker.stop();
                                elapsedText.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        break;
                    case Playing:
                        // Playing goes through updatePlaybackUi, which also restarts the
                        // one-second progress loop.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null) {
                            if (elapsedText != null) {
                                blinker.stop();
                                elapsedText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets progress and shows play. The title is cleared unless it
                        // already shows the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setElapsedText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            if (elapsedText != null) {
                                blinker.stop();
                                elapsedText.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            if (statusText.equals(getString(R.string.no_track)) == false) {
                                setTrackTitle("");
                            }
                        }
                        break;
                }
                // Rows are redrawn after every state change so each row's playing marker matches
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int seekPos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setElapsedText(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    setElapsedText(TimeFormatter.format(seekPos));
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While stopped, non-empty text is replaced by ""
                // unless the title currently shows no_track or nothing has been set.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (statusText.equals(getString(R.string.no_track)) == false) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {

                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for the broadcasts the playlist manager sends when a playlist is loaded, saved or expanded.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isReloading is worked out before the playlist is replaced. It is true when the
                // service has no playlist or one that isSameAs the old one, and it can be true
                // only when the service reference is set.
                boolean isReloading = false;
                if (audioService != null) {
                    isReloading = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                // The old playlist's repeat mode and the current shuffle mode carry over to the
                // newly loaded playlist.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio76307_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    // The loaded playlist is saved again and, when reloading, handed back to the
                    // service; the blinker restarts if the service sits paused on it.
                    savePlaylist();
                    if (isReloading) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaybackActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, without a save, since the expand request already asked the
                // manager to save. The spinner stops even when no playlist arrived.
                boolean isReloading = false;
                if (audioService != null) {
                    isReloading = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio76307_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (isReloading) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING stops the
                // spinner.
                String statusStr = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for AudioCacheService broadcasts; they are currently ignored.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * The first call creates the adapter, with this activity as context, click listener and menu
     * listener; later calls only swap its playlist. The scroll position is restored afterwards.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        // Create the adapter for the recycler view to display the items.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio76307);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            // Start playing automatically, if requested.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean isPlaylistCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent)) {
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Asks the manager to load Radio76307_playlist.json if it is not older than maxAge
     * milliseconds; 0 is passed while track info is being restored. The answer is handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent loadIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76307.PlaylistManager.action.LOAD", null,
                this,
                Radio76307_PlaylistManager.class);
        loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
                "Radio76307_playlist.json");
        loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(loadIntent);
    }

    @Override
    public final void onTrackClick(int position) {
        // Play the selected item, if an item is selected.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Looks the time view up lazily and does nothing if the layout has no such view.
     */
    private void setElapsedText(String elapsed) {
        if (elapsedText == null) {
            elapsedText = (TextView) findViewById(R.id.time_current);
        }
        if (elapsedText != null) {
            elapsedText.setText(elapsed);
        }
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Takes the local playlist's shuffle mode first, then the service's, and SEQUENTIAL when
     * neither exists; the stored PLAYLIST_MODE is not read here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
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
     * Reads "listIndex" from the activity's own preferences, which saveScrollPosition writes.
     */
    private void restoreScrollPosition() {
        // Restore the last listIndex from the preferences.
        // If not present, use zero (the beginning of the list).
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        // Save the list position and the player's state to the preferences.
        if (layoutManager != null) {
            // Uses the first fully visible row. When none is fully visible the result is -1, which
            // is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playlist.playbackState must not be null here, since name() is called on
                        // it.
                        AudioService.PlaybackState playerState = playlist.playbackState;
                        // The player state is stored by enum name next to the current track index.
                        editor.putString("playerState", playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * With the menu item present, its action view is expanded and no deferred start is recorded.
     * Without it, refreshSpinning stays true so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshSpinner() {
        boolean needSpinner = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needSpinner = false;
        }
        refreshSpinning = needSpinner;
    }

    /**
     * Collapses the action view if the item exists and always clears the deferred flag.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * statusText is stored before the view lookup, so the text survives in saved state even when
     * the title view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }
}
