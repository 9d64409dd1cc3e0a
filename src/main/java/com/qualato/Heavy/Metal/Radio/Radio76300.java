/*
 * Activity that lists a radio playlist in a RecyclerView and controls playback through a bound
 * AudioService. On create it either builds the playlist from resource arrays or asks
 * Radio76300_PlaylistManager to load or expand a saved one. The manager replies with local
 * broadcasts, which PlaylistManagerReceiver turns into the playlist field before handing it to the
 * service. AudioServiceReceiver and a one-second progressRunnable keep the title, time, seek bar
 * and play/pause buttons in step with the service. onStart binds the service and registers the
 * receivers, and onStop unbinds, unregisters and saves, so code that touches audioService must
 * allow it to be null. Context-menu actions cover track info dialogs, sharing, ringtone setting
 * behind permission prompts, and cache downloads.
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

public class Radio76300 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ThemeChecker parentResolver = new AndromoActivity.ThemeChecker();
    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultIndex; the share actions use
     * it to name the station when no track text is available.
     */
    int themeIndex = -1;
    private static boolean firstRun = true;

    /**
     * Lower-cases the literal before appending, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76300_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * True while the track info dialog (id 2) is open. Its OK button and its cancel listener clear
     * it, and it is saved and restored across recreation.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo* strings hold exactly what dialog 2 displays. setTrackInfo or the
     * TrackInfoCallback fills them, onSaveInstanceState and onCreate carry them across recreation,
     * and a null or empty value hides the matching row in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * URI of the last live stream whose lookup returned no info. isStatusChanged compares against
     * it so the same stream is not fetched again; it survives recreation under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Last text passed to setTitleText. It is kept even when no title view exists, so it can be
     * saved, and it is compared against R.string.no_track to decide whether a stopped player
     * blanks the title.
     */
    private String statusText;
    /**
     * Inflated anew each time dialog 2 is created; onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is reset to 0 for each new lookup and
     * restored by a post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info dialog 3 should fetch. Non-null means a lookup is pending or running, so it
     * is parcelled into the saved state and the lookup restarts after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The activity's own playlist. It may be swapped for the service's instance when both describe
     * the same list, so that indices and state are shared.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * True when the resource arrays describe a playlist the manager must expand. It gates saving
     * in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The running info lookup. It is kept so that onDestroy or cancelling the progress dialog can
     * cancel it, and cleared once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Refresh menu item whose action view serves as the spinner. It is null before the menu is
     * built and when needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the menu existed; onCreateOptionsMenu honours it once
     * refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * When true, track 0 starts once both the playlist and the service are available. Each
     * consumer clears it, so it fires at most once.
     */
    private boolean startPlaybackOnLoad;
    private boolean configChanging;

    /**
     * Both services come from ServiceBinder.serviceRef in their connection callbacks and are null
     * until those callbacks run.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound is set when the connection is delivered. bindPending is set when bindService is
     * issued and stops onStart from binding twice while a connection is still on its way.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheBound;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra. After the first attempt to play
     * it in onServiceConnected or refreshList, it is reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Local (in-process) broadcast manager used to register all three receivers in onStart and
     * unregister them in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private CacheSyncTask cacheTask;
    private CacheTask connectionHelper;

    /**
     * Cache service connection. On connect it takes the service from the binder, points it at the
     * "audio_cache.dat" file and requests a load of this activity's cache file. On disconnect it
     * clears the bound flag and the helper.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoad("Radio76300_cache.dat");
            usesAudioCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            connectionHelper = null;
            usesAudioCache();
        }
    };

    /**
     * Player service connection. It refreshes the UI, then reconciles the two playlists, then
     * plays any pending track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Both UI updates run before the playlists are reconciled. If the service holds
            // another playlist, isPlayingCurrentPlaylist is false and they change nothing.
            showsElapsedTime();
            updatePlaybackUi();
            // A paused player on this playlist resumes the blinking time display, which would
            // otherwise stay steady after recreation.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();

                // If the service already holds a non-empty playlist that isSameAs ours, the
                // activity adopts the service's instance so the current index and playback state
                // are shared. If the service holds nothing or an empty list, ours is handed over.
                // A different non-empty list is left alone on both sides.
                if (pl != null && pl.size() != 0) {
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(usesAudioCache());
                        usesAudioCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(pl);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(usesAudioCache());
                }
                usesAudioCache();
                // A pending autoPlayTrack takes priority over startPlaybackOnLoad. The return
                // stops track 0 from also being started after the requested row.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackOnLoad = false;
                    return;
                }
                if (startPlaybackOnLoad) {
                    playTrack(0);
                    startPlaybackOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the playlist manager's replies to the LOAD and EXPAND requests sent by loadPlaylist
     * and expandPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoPlay is computed before the playlist field changes. It is true when the
                // service has no playlist or one the same as ours, and it can be true only when
                // audioService is non-null, so the service calls below need no null check.
                boolean autoPlay = false;

                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    autoPlay = (pl == null || pl.isSameAs(playlist));
                }

                // The modes are read before the field is replaced, because both getters read the
                // current playlist. The new playlist then gets this instance's modes in place of
                // whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Load the playlist that was loaded by the playlist manager
                Playlist pl = Radio76300_PlaylistManager.getLastPlaylist();
                // The manager had nothing to offer, so the current playlist and UI stay as they
                // are.
                if (pl == null)
                    return;

                playlist = pl;
                // Retain per-instance settings of shuffle and repeat modes
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;

                // Syncing with the service before refreshList lets the adapter show the service's
                // current track in the new list.
                syncPlaylistWithService(playlist);

                refreshList();
                // Writes the loaded playlist, now carrying this instance's modes, back to
                // Radio76300_playlist.json.
                savePlaylist();

                // If the media is playing, set the audio service to use the loaded playlist
                if (autoPlay) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }

                showsTrackArtwork();
                showsElapsedTime();
                updatePlaybackUi();

                if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
                usesAudioCache();

            } else if ("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is rebuilt from the resource arrays by
                // expanding.
                expandPlaylist();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same order as the LOADED branch: decide autoPlay and capture the modes before
                // the field is overwritten.
                boolean autoPlay = false;

                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    autoPlay = (pl == null || pl.isSameAs(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Load the playlist that was expanded by the playlist manager
                Playlist pl = Radio76300_PlaylistManager.getLastPlaylist();
                // A missing expanded playlist leaves the current one in place, but the spinner is
                // still hidden below.
                if (pl != null) {
                    playlist = pl;
                    // Retain per-instance settings of shuffle and repeat modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    // If the media is playing, set the audio service to use the expanded playlist
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    usesAudioCache();
                }

                // Runs whether or not a playlist arrived, so the refresh spinner never outlives
                // the request.
                hideRefreshSpinner();
            } else if (!"com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here; PLAYLIST_SAVED needs no work. The status
                // extra names a PlaylistStatus constant, and valueOf throws for a name that is not
                // one of them.
                String status = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
            usesAudioCache();
        }
    }

    /**
     * Receives the audio service's state, position, now-playing text and error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this activity's playlist, so
            // playback started from another list cannot overwrite this screen.
            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);

                // The state extra must name an AudioService.PlaybackState constant; a null or
                // unknown name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(status);

                switch (state) {
                    // While preparing, the pause button shows and the time restarts from 0:00,
                    // ready for the position updates that follow.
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
                    // On stop, any title other than the no_track text is blanked, while a "no
                    // track" message stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        showsTrackArtwork();
                        showsElapsedTime();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Pause keeps the last position on screen and starts blinking the time view
                    // until Playing or Stopped calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn so that each row reflects the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {

                // Position updates set both the seek bar and the time text; without a seek bar
                // only the text changes.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setTimeText(formatTime(progress));
                } else {
                    showsElapsedTime();
                    int progress = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(progress));
                }

            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String nowPlayingText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // service is stopped and the title shows something else, so a late update cannot
                // bring back a stopped track's title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTitleText(nowPlayingText);
            } else if (!"com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here, and its message replaces the title;
                // TRACK_CHANGED does nothing in this receiver.
                String errorText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");

                if (errorText != null) {
                    setTitleText(errorText);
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

    /**
     * The view fields are looked up lazily by the setters. onStop nulls titleView and seekBar so
     * they are found again against the current layout.
     */
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    /**
     * Set in onToolbarSwatchReady and painted onto the music controls background.
     */
    private int toolbarColor;
    /**
     * Defaults that applyToolbarColor replaces with theme colours; tintColor tints the buttons and
     * the time and title text.
     */
    private int tintColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Blink phase flag. Each tick shows the time view when it is true, hides it when false, then
     * flips it.
     */
    private boolean titleVisible = false;
    private Toast toast = null;
    /**
     * Created when the activity object is constructed; it posts dialog work back onto the main
     * thread from lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, captured once in onCreate; -1 means it was never read.
     */
    private int displayRotation = -1;

    // Toggles the elapsed time view while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view's visibility alternates on every tick; the tick rate is set inside
            // BlinkTimer.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position and reschedules itself every 1000 ms while
     * isPlaying is true. Once playback pauses or stops it stops rescheduling, and updatePlaybackUi
     * starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int time = audioService.getPosition();
                    // A position of -1 means the service has none; the seek bar receives -1 and
                    // the text shows 0:00.
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setTimeText(formatTime(time));
                    } else {
                        seekBar.setProgress(time);
                        setTimeText("0:00");
                    }
                    // The next run is posted on whichever view exists. onStop removes posts only
                    // from currentTimeView.
                    if (audioService.isPlaying()) {
                        // Re-run after 1 second
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    showsElapsedTime();
                    int time = audioService.getPosition();
                    if (time != -1) {
                        setTimeText(formatTime(time));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Re-run after 1 second
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Fixed feature switch: always false, with no side effect at any call site.
     */
    private static boolean showsTrackArtwork() {
        return false;
    }

    /**
     * Fixed feature switch: always true.
     */
    private static boolean showsElapsedTime() {
        return true;
    }

    /**
     * Fixed feature switch: always true.
     */
    private static boolean showsNowPlayingText() {
        return true;
    }

    /**
     * Fixed feature switch: always false, so setAutoPlay(usesAudioCache()) always passes false.
     */
    private static boolean usesAudioCache() {
        return false;
    }

    /**
     * Falls back to OFF when there is no playlist or it has no repeat mode yet.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int time) {
        return TimeFormatter.format(time);
    }

    /**
     * False unless the cache service is bound and the name is non-empty; otherwise it checks the
     * file at the service's path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * The view is forced visible after stopping so it cannot stay hidden mid-blink. If
     * currentTimeView is null the timer is left running.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if onStop cleared it, then zeroes both the bar and the time text.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Copies the current track and playback state from the service's playlist to the new one
    private void syncPlaylistWithService(Playlist pl) {
        // Both the service and pl are required; without them the service's playlist is untouched.
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // Callers assign playlist = pl first, so this compares the service's list with pl
                // itself. An equal list skips the index copy and goes straight to copying state.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playlist from another list makes the method return before
                    // setPlaylist, so the service keeps playing its own list.
                    if (!servicePlaylist.isSameAs(pl))
                        return;

                    // The service list's index is trusted only while it still points at the item
                    // the service is playing. Otherwise the playing item is found in pl by
                    // identity, then by URI. Example: if the service is at index 4 but the new
                    // list holds that track at index 2, indexOf returns 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = pl.indexOf(currentTrack);
                            if (currentIndex == -1)
                                currentIndex = pl.indexOfUri(currentTrack.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves pl's own current index unchanged.
                    if (pl.isValidIndex(currentIndex))
                        pl.setCurrentIndex(currentIndex);
                }

                // The service's Playing/Paused/Stopped state is copied so the list and
                // saveListPosition report it.
                pl.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist, which makes pl the service's
            // playlist.
            audioService.setPlaylist(pl);
            audioService.playerType = 3;
        }
    }

    /**
     * Saves track info and refresh state for onCreate to restore. The keys must match the ones
     * read there.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending lookup item is saved so the lookup runs again after recreation.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is showing; otherwise the last stored
        // value is saved.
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called during a configuration change; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Precedence: the playlist's mode, then the service's, then SEQUENTIAL. If the playlist exists
     * but has no mode, the result is null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    playlistMode = audioService.getShuffleMode();
                } else {
                    playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return playlistMode;
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
     * position and starts any pending playback.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;

        // The adapter gets this activity as its context and as both the click and context-menu
        // listener, so row taps reach onTrackClick and onCreateTrackContextMenu.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76300));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll position is restored even when the playlist is null.
        restoreScrollPosition();

        // Pending autoplay needs both the playlist and the service; if either is missing, the
        // flags stay set for onServiceConnected.
        if (playlist == null || audioService == null)
            return;

        // The requested row plays if the service is stopped, or paused on a different list. A
        // playing service, or one paused on this same list, is left alone.
        if (autoPlayTrack >= 0) {
            Playlist pl = audioService.getPlaylist();

            boolean samePlaylist = playlist.isSameAs(pl);

            if (audioService.isStopped()) {
                playTrack(autoPlayTrack);
            } else if (audioService.isPaused()) {
                if (!samePlaylist)
                    playTrack(autoPlayTrack);
            }

            // Cleared whatever the outcome, so a launch request is tried at most once.
            autoPlayTrack = -1;
            startPlaybackOnLoad = false;

        } else if (startPlaybackOnLoad) {
            Playlist pl = audioService.getPlaylist();

            boolean samePlaylist = playlist.isSameAs(pl);

            if (audioService.isStopped()) {
                playTrack(0);
            } else if (audioService.isPaused()) {
                if (!samePlaylist)
                    playTrack(0);
            }

            startPlaybackOnLoad = false;

        }
    }

    /**
     * App-wide preferences file shared by name, unlike getPreferences, which is per activity and
     * holds the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The manager takes the playlist from the static setLastPlaylist slot, not from the intent, so
     * the slot must be filled before startService.
     */
    private void savePlaylist() {
        Intent pintent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.action.SAVE", null, this,
                Radio76300_PlaylistManager.class);
        pintent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76300_playlist.json");
        Radio76300_PlaylistManager.setLastPlaylist(playlist);
        startService(pintent);
    }

    /**
     * Saves the first completely visible row, or 0 when none is fully visible, together with the
     * playlist's state and current track.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1)
                currentIndex = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());

                        int track = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Restores the row saved by saveListPosition; the default is row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist isSameAs
     * it; most UI updates depend on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * From API 23 (M) the user must grant system-settings writes; earlier versions have them at
     * install.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE rules telephony out.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With these values the context menu offers only track info and share; the ringtone,
     * notification and alarm entries are never added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId = -1;

        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }

        return getString(resId);
    }

    /**
     * pendingRequestCode (1 ringtone, 2 notification, 3 alarm) and pendingItemIndex carry a sound
     * request across permission prompts; -1 means none is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Stores the request, then asks the user to open the system write-settings screen.
     * onActivityResult resumes on request code 50; declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        String s = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The data URI scopes the settings screen to this app's package.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;

                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(s, click, cancelListener);
    }

    /**
     * The same listener handles both buttons, and callers tell them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener click,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, click)
                .setNegativeButton(android.R.string.cancel, click)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Storage permission is checked first. Without it, a rationale dialog or a direct request is
     * shown and the method returns; onRequestPermissionsResult finishes the job.
     */
    private void setAsSound(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(Radio76300.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog's OK requests the permission using pendingRequestCode, so the
            // result arrives under the same 1/2/3 code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio76300.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio76300.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), click, cancelListener);
            } else {
                // The request code is the sound code itself, which lets onRequestPermissionsResult
                // choose the ringtone type.
                ActivityCompat.requestPermissions(Radio76300.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            return;
        }

        // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does nothing
        // but clear the pending state.
        switch (requestCode) {
            case 1:
                setAsAudio(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsAudio(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsAudio(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid row, not a live stream,
     * telephony for ringtones. Each failure shows a toast and returns.
     */
    private void setAsAudio(int itemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(itemIndex))
            audioItem = playlist.getItem(itemIndex);

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // A live stream has no file that could become a sound.
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Without telephony only the ringtone type is refused; notification and alarm sounds still
        // go ahead.
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService gets the item, the playlist's asset folder and the sound type.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Null or empty messages are dropped. A single Toast is reused so quick successive messages
     * replace each other instead of queueing.
     */
    private void showToast(String msg) {
        if (msg == null || msg.length() == 0)
            return;

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * Inflates the radio menu, keeps or removes share and refresh, and shows a deferred spinner
     * once refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh is kept only for expandable playlists; otherwise refreshItem is nulled so the
        // spinner helpers skip it.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass overload gets the inflater and menu, with false for its last flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles options items; anything not handled here falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            }
            // Both shuffle items change the mode but leave handled false, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sm, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode sm = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sm, null);
                handled = false;
                break;
            }
            // The scroll position is saved first so refreshList can return to it when the expanded
            // playlist arrives.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Builds share text from the service's current track, or from the playlist's current
            // item, falling back to the station name.
            case R.id.share: {
                String nowPlayingText = "";

                // Text from the service counts only when it is non-empty and not the no_track
                // string. Remote items also get their URI appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String playerText = audioService.getNowPlayingText();
                    if (playerText != null && playerText.length() > 0
                            && !playerText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, playerText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track, the playlist's current item goes through
                    // getNowPlayingText instead.
                    AudioItem currentItem = playlist.getCurrentItem();
                    nowPlayingText = getNowPlayingText(currentItem);
                }

                // When nothing else applies, the text is listening_to filled with the station name
                // for themeIndex.
                if (nowPlayingText.length() == 0) {
                    String description = StationNames.getName(this, themeIndex);
                    nowPlayingText = getString(R.string.listening_to, description);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                break;
            }
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                handled = false;
                break;
            }
        }

        // The superclass sees the item only when this switch left handled false.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Asks the manager to build the playlist from the resource arrays, save it and reply with
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent pintent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio76300_PlaylistManager.class);

        // Only an empty shell is built here: folder, modes and id. The manager reads it from the
        // static slot and fills in the tracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio76300/radio_playlist_26";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Playlist pl = builder.build();

        // Repeat mode OFF is only the shell's value; PlaylistManagerReceiver later applies this
        // instance's actual modes.
        Radio76300_PlaylistManager.setLastPlaylist(pl);

        pintent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76300_track_files);
        pintent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76300_track_titles);
        pintent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76300_track_descriptions);
        pintent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76300_track_types);
        pintent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76300_playlist.json");
        // Saving after expanding writes the result to Radio76300_playlist.json, the file
        // loadPlaylist reads.
        pintent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pintent);

        // Shows the spinner now, or defers it through startProgressWhenReady until the menu
        // exists.
        showRefreshSpinner();
    }

    /**
     * Asks the manager to load Radio76300_playlist.json; it replies with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent pintent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.action.LOAD", null, this,
                Radio76300_PlaylistManager.class);
        pintent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76300_playlist.json");
        // The manager interprets the maximum age; callers pass 86400000 ms (24 hours) or 0.
        pintent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(pintent);
    }

    /**
     * If the menu is not built yet, it records the request for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Always clears the deferred request, even when there is no item to collapse.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the controls and list, restores saved state, decides how the playlist is obtained,
     * then sets up volume, ads, rotation and colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76300_activity_title);

        // The controls layout is inflated into the stub with no id of its own; if nothing is
        // inflated, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // recyclerView is dereferenced right away, so the layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeIndex starts at -1, so on a fresh object this always takes the default station
        // index.
        if (themeIndex == -1)
            themeIndex = StationNames.getDefaultIndex(this);

        // True while track info is shown or still being fetched
        boolean restoringTrackInfo;

        // Restores the fields onSaveInstanceState wrote, including the title text and the refresh
        // flags.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup counts as restoring track info, which affects the maximum age
            // chosen for the playlist load below.
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTitleText(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        // Read only on a fresh launch, so recreation does not replay the launch track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Recreation never restores this flag; only onServiceConnected and refreshList consume it.
        startPlaybackOnLoad = false;

        // If the PlaylistManager service is not loading a playlist
        if (!Radio76300_PlaylistManager.isLoading(this)) {

            // isExpandable decides from the track type and file arrays whether the manager must
            // expand the list.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio76300_track_types,
                            R.array.Radio76300_track_files);
            // Expandable lists are loaded from the saved file with a maximum age of 86400000 ms
            // (24 hours), or 0 while track info is shown or pending. Others are built here
            // synchronously and shown at once.
            if (playlistExpandable) {
                // Arrange to refresh (expand) the playlist
                needRefreshAction = true;
                // Load the most recently saved playlist
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Create a playlist from the Radio76300 track resource files
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Builds the playlist directly from the four resource arrays, using the same
                // folder, modes and id that expandPlaylist gives its shell.
                builder.folder = "Radio76300/radio_playlist_26";
                builder = builder.fromResources(this,
                        R.array.Radio76300_track_files,
                        R.array.Radio76300_track_titles,
                        R.array.Radio76300_track_descriptions,
                        R.array.Radio76300_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // The manager is already busy, so no new request is sent. A fresh start only sets the
            // flags, and a running expansion gets the spinner.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio76300_track_types,
                                R.array.Radio76300_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio76300_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is read once here and not updated afterwards.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // 0xFFFFFFFF is the value that makes applyToolbarColor take its colour from the toolbar
        // theme.
        applyToolbarColor(0xFFFFFFFF);
    }

    /**
     * Chooses tintColor and accentColor, then tints the controls. 0xFFFFFFFF means "use the
     * toolbar theme's primary colour", kept at its default when the theme attribute is missing;
     * any other value is used as is.
     */
    private void applyToolbarColor(int result) {
        if (result == 0xFFFFFFFF) {

            int theme = ThemeUtils.getAttributeResourceId(this,
                    R.attr.toolbar_theme);
            if (theme != 0) {
                result = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));
                tintColor = result;
            }
        } else {
            tintColor = result;
        }

        // The accent starts equal to the tint and becomes the theme's secondary colour when a
        // toolbar theme resolves.
        accentColor = tintColor;

        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), tintColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(tintColor);
        }
        TextView playlistTime = (TextView) findViewById(R.id.time_current);
        if (playlistTime != null) {
            playlistTime.setTextColor(tintColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The 0xFFFFFFFF value leaves the controls background unchanged; any other colour is stored
     * and painted on it. The accent colour then goes through applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int result, int accentColor) {
        if (result != 0xFFFFFFFF) {
            toolbarColor = result;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(accentColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the pending item before the superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called from the stream lookup callback and the error path. The UI work is posted to the
     * main handler: it removes the progress dialog, fills the fields, resets the scroll and opens
     * dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Both fields are cleared at once, so a state save after this point does not restart the
        // lookup.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isStatusChanged(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from stream info. StreamInfo.empty() is compared by identity, so
     * only that shared instance or null counts as no info.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        // Example: title "Station" and song "Tune" give "Station", two line separators, then
        // "Tune". An empty song title leaves just "Station".
        if (info != null && info != StreamInfo.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + nl + nl + info.getSongTitle()
                    : item.title;
            // One line each for online status, current and unique listeners, peak, maximum and
            // bitrate, joined with the platform line separator.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(nl)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(nl)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(nl)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(nl)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Streams carry no artist, album or year, so those rows are hidden in onPrepareDialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null URI or the URI that last returned no info; true otherwise, which allows a
     * new lookup.
     */
    private boolean isStatusChanged(String html) {
        return !(html == null || html.equals(lastBadHtml));
    }

    /**
     * Managed dialogs: Android calls this once per id and caches the result until removeDialog,
     * while onPrepareDialog runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // Each creation of dialog 2 replaces trackInfoView, so later lookups find the
                // current view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }

                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                // Dismissing with OK or cancelling both clear showingTrackInfo, so the dialog is
                // not restored after recreation.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok, click).setOnCancelListener(cancelListener).create();
                break;
            // Dialog 3 is an indeterminate progress dialog shown while info is fetched.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the task and removes the dialog, so the next
                                // showDialog(3) builds a fresh one and starts a new lookup.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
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
     * For dialog 2 it fills each row from the fields; for dialog 3 it starts the lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Without data or a view there is nothing to fill, and the dialog keeps whatever it
            // showed before.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView textView = (TextView) trackInfoView
                    .findViewById(R.id.title_text);
            if (textView != null) {
                String title = trackInfoTitle != null
                        && trackInfoTitle.length() > 0 ? trackInfoTitle
                        : getString(R.string.track_has_no_title);
                textView.setText(title);
            }

            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView
                    .findViewById(R.id.artist_text);
            // Artist, album, year, stream details and description follow one rule: a non-empty
            // value shows heading, divider and text, and an empty one hides all three.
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
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView
                    .findViewById(R.id.album_text);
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
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView
                    .findViewById(R.id.year_text);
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
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView
                    .findViewById(R.id.shoutcast_text);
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
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView
                    .findViewById(R.id.description_text);
            if (trackInfoDescription != null
                    && trackInfoDescription.length() > 0) {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the text has been laid out;
                        // earlier, the offset could not be reached.
                        scrollView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                        );
                    }
                }
            } else {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 is the progress dialog, and preparing it starts the lookup for
            // trackInfoItem. Every path replaces dialog 3 with dialog 2: a file's tags in the
            // TrackInfoCallback, everything else in showTrackInfo.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A URI that last failed skips the network and opens the dialog at once with
                    // empty info.
                    if (isStatusChanged(item.uri)) {

                        trackInfoItem = item;

                        StreamInfoTask.Listener cb = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfo info) {
                                if (info == null || info == StreamInfo.empty()) {
                                    // An empty or null result records the URI, so reopening the
                                    // same stream skips the lookup.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(cb);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    // Files and assets go through a TrackInfoCallback, which closes the progress
                    // dialog itself and opens dialog 2 with the tags it read.
                    trackInfoItem = item;

                    final TrackInfoCallback cb = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;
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
                    };

                    // Example: with folder "Radio76300/radio_playlist_26", asset "song.mp3" opens
                    // as "Radio76300/radio_playlist_26/song.mp3". Without a playlist the same
                    // folder is used; an empty prefix keeps the bare name.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(cb);
                        trackInfoTask = task;
                        try {
                            String assetName = item.uri;
                            String prefix = playlist != null ? playlist.folder : "Radio76300/radio_playlist_26";
                            if (prefix != null && !"".equals(prefix))
                                assetName = prefix + "/" + assetName;
                            AssetFileDescriptor descriptor = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            // A missing asset still produces dialog 2, without tags, through
                            // showTrackInfo.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }

                        }
                    } else {
                        // Remote and file URIs are read by UrlInfoTask.
                        UrlInfoTask task = new UrlInfoTask(cb);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }

                }
            } else {
                // With no item, the progress dialog is removed in a post, which runs after this
                // prepare call has returned.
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
    }

    /**
     * Sets the mode on the local and service playlists, saves it under PLAYLIST_MODE, and shows
     * the optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode sm, String message) {
        if (playlist != null)
            playlist.shuffleMode = sm;

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist may be a different object from ours, so both are updated.
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = sm;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", sm.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sends the mode to the service, sets it on the local playlist, saves it under REPEAT_MODE,
     * and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Records the text before touching the view, so it is saved even when the title view is not
     * yet available.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
            titleView.setText(text);
    }

    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Exactly one of the two buttons is visible when both exist. Pause shows only when asked for
     * and the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean showPause) {
        boolean usePause = showPause && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (usePause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (usePause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds share text for an item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". Remote items get a space and the URI; with no title, the URI alone
     * is used.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The bracket opens only when at least one of artist, album or year is present,
                // and the parts are joined with ", ".
                if (haveArtist || haveAlbum || haveYear) {
                    t += " (";
                    if (haveArtist) {
                        t += artist;
                        if (haveAlbum)
                            t += ", " + album;
                        if (haveYear)
                            t += ", " + year;
                    } else if (haveAlbum) {
                        t += album;
                        if (haveYear)
                            t += ", " + year;
                    } else if (haveYear) {
                        t += year;
                    }
                    t += ")";
                }
                nowPlayingText = t;
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    nowPlayingText = item.uri;
            }
        }
        // Every path, including a null item, is wrapped in listening_to, so the result is never
        // empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Saves the list position and track on every pause so restoreScrollPosition can return to
     * them.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        configChanging = false;
    }

    /**
     * Returning from the background re-syncs expandable lists: EXPANDED expands again, SAVED
     * reloads with a 24-hour maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            // Reads the status the manager stored last.
            PlaylistStatus status = Radio76300_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the audio service and registers the three receivers, each only if not already done,
     * then refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Re-read on each start so preference changes made elsewhere take effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent carries the player type 3 that the rest of this activity also sets on
        // the service.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent service = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are null after onStop, so each start registers a fresh one.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Before the connection arrives audioService is null and this does nothing;
        // onServiceConnected repeats the update.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: stops the time polling, saves expandable playlists, unbinds, unregisters and
     * forgets views.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }

        // No save is sent while the manager is already saving.
        if (playlistExpandable && !Radio76300_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only after a connection was delivered; both flags are then reset so the next
        // onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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

        // These are looked up again after restart, which also lets updatePlaybackUi set the title.
        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Selects the row locally, hands the playlist to the service and sends the play action with
     * the row index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The track comes from the adapter; without an adapter, a valid row or a service, only the
        // local index changes.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;

        if (adapter != null)
            track = adapter.getItem(trackIndex);

        if (track == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        // Autoplay is turned off because the explicit play intent below chooses the track.
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        // updatePlaybackUi sets the title only while titleView is null, so clearing it makes the
        // new track's title appear.
        titleView = null;

        // When not yet bound, the play intent also binds; onServiceConnected then updates the UI.
        if (!serviceBound) {
            bindPending = true;
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlaybackUi();
        }
    }

    /**
     * Dispatches the control buttons and the shuffle and repeat indicators by view id.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        if (v.getId() == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // Plays the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (v.getId() == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (v.getId() == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (v.getId() == R.id.prev) {
            // When the service is on another list, previous and next only move this list's
            // selection and redraw it.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (v.getId() == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (v.getId() == R.id.indicator_shuffle) {
            // SEQUENTIAL switches to SHUFFLE; any other value, including null, switches to
            // SEQUENTIAL.
            Playlist.ShuffleMode shuffle = getPlaylistMode();

            Playlist.ShuffleMode sm = Playlist.ShuffleMode.SEQUENTIAL;

            if (shuffle == sm) {
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            } else {
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }

        } else if (v.getId() == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each step.
            Playlist.RepeatMode repeat = getRepeatMode();

            switch (repeat) {
                case OFF: {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    String message = getString(R.string.repeating_current_song);
                    setRepeatMode(repeatMode, message);
                    break;
                }
                case ONE_TRACK: {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    String message = getString(R.string.repeating_all_songs);
                    setRepeatMode(repeatMode, message);
                    break;
                }
                case ALL_TRACKS: {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    String message = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, message);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Negative positions, such as the adapter's no-position value, are ignored.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Context-menu entries use the row position as the item id and the action as the group id, and
     * onContextItemSelected decodes both.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);

                if (item != null) {

                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the row has an item.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                } else {

                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                }
                // Ringtones also need telephony, matching the refusal in setAsAudio.
                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Handles a context-menu entry: the item id is the row and the group id is the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemIndex = item.getItemId();

        // An id of -1 is not a row, so the superclass handles it.
        if (itemIndex == -1)
            return super.onContextItemSelected(item);

        boolean handled = true;
        int groupId = item.getGroupId();

        Intent intent = null;

        switch (groupId) {
            case 1:     // Ringtone
                if (ringtoneAllowed) {
                    // Write-settings permission is checked first; setAsSound then checks storage
                    // permission.
                    if (canWriteSettings()) {
                        setAsSound(1, itemIndex);
                    } else {
                        requestWriteSettingsPermission(1, itemIndex);
                    }
                }
                break;
            case 2:     // Notification
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(2, itemIndex);
                    } else {
                        requestWriteSettingsPermission(2, itemIndex);
                    }
                }
                break;
            case 3:     // Alarm
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(3, itemIndex);
                    } else {
                        requestWriteSettingsPermission(3, itemIndex);
                    }
                }
                break;
            // Shares the selected row's text via ACTION_SEND, with toasts when the playlist or
            // item is missing.
            case 4:     // Share
                if (shareAllowed) {
                    String description;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                description = StationNames.getName(this, themeIndex);
                                nowPlayingText = getString(R.string.listening_to, description);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            // Stores the item and shows the progress dialog; onPrepareDialog(3) starts the lookup.
            case 6:     // Track Info
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        trackInfoItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Download and play: builds a PendingIntent that starts AudioService on this row, then
            // asks the cache service to download the track and fire it.
            case 11:     // Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {

                        // Each PendingIntent gets its own code from RequestCodes.next(), so the
                        // play and reload intents do not replace each other.
                        final int requestCode = RequestCodes.next();
                        Playlist currentList = playlist;
                        String title = track.title;

                        Intent playIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                        if (currentList != null)
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", currentList.id);
                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio76300_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);

                        // The reload intent lets the service load the saved playlist file before
                        // playing.
                        Intent loadPlaylistIntent = Radio76300_PlaylistManager.newLoadIntent(this, "Radio76300_playlist.json");
                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                        PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a play PendingIntent the download is not started at all.
                        if (playPending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A bound cache service is called directly; otherwise a DOWNLOAD intent
                        // carrying the same PendingIntent starts the service.
                        if (cacheService != null) {
                            cacheService.download(track.uri, false, true, playPending);
                        } else {
                            intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", track.uri);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", playPending);

                            startService(intent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:     // Download
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Download only: the DOWNLOAD intent has autoplay false and no
                        // PendingIntent.
                        if (cacheService == null) {
                            intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", track.uri);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.startDownload(track.uri);
                        }
                    }
                }
                break;
            case 13:     // Stop download
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(itemIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 19:     // Delete cached file
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemIndex);

                    if (track != null) {
                        // Deletion goes through the bound service when there is one and through a
                        // DELETE intent otherwise.
                        if (cacheService != null) {
                            cacheService.deleteItem(track.uri);
                        } else {
                            intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", track.uri);

                            startService(intent);
                        }
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:    // Play
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:    // Pause player
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Pause and stop act only when the service is on this playlist and the row is
                    // its current track.
                    boolean haveCurrentPlaylist = playlist.isSameAs(servicePlaylist);
                    if (haveCurrentPlaylist) {
                        haveCurrentPlaylist = playlist.isCurrentIndex(itemIndex);
                    }

                    if (haveCurrentPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:     // Stop player
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean haveCurrentPlaylist = playlist.isSameAs(servicePlaylist);
                    if (haveCurrentPlaylist) {
                        haveCurrentPlaylist = playlist.isCurrentIndex(itemIndex);
                    }

                    if (haveCurrentPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets a cached item by setting its size to 0; a row that is currently playing is
            // stopped first.
            case 18:     // Reset cached item
                boolean update = false;
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean haveCurrentPlaylist = playlist.isSameAs(servicePlaylist);
                    if (haveCurrentPlaylist) {
                        haveCurrentPlaylist = playlist.isCurrentIndex(itemIndex);
                    }

                    if (haveCurrentPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // Playback stops even when no cache service is bound; rows are then
                        // redrawn.
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                        }
                        update = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                        update = true;
                    }

                    // Rows redraw only after a size was reset or playback stopped.
                    if (update) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Request codes 1 to 3 come from setAsSound; a grant sets the pending row as the matching
     * sound type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, do the operation
                    setAsAudio(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, do the operation
                    setAsAudio(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted, do the operation
                    setAsAudio(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every request code, granted or not.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Request code 50 is the return from the write-settings screen. If permission now exists, the
     * pending request restarts through setAsSound, which may still ask for storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must be set; a cleared request is not replayed.
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setAsSound(pendingRequestCode, pendingItemIndex);
                }
            } else {

                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refreshes title, time, polling and buttons, but only while the service is on this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only when titleView has not been looked up, which happens after
                // onStop or playTrack cleared it.
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                int time = audioService.getPosition();

                setTimeText((time != -1) ? TimeFormatter.format(time) : "0:00");

                // Any earlier post is removed before reposting, so only one polling chain runs.
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Re-run after 1 second
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {

                setTimeText("0:00");
            }

            // The pause button shows while playing and play shows otherwise.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Background task that reconciles cache entries with the playlist and the player state, then
     * redraws the list if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, String, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * through it.
         */
        Radio76300 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                // Pinned and downloaded files count as usable only on Wi-Fi, and queued downloads
                // start only when downloads are allowed.
                boolean cacheUsable = NetworkState.isWifi();
                boolean online = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean onCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Off the service's playlist, AudioItem.empty() stands in for the current
                    // track, so no row matches it.
                    AudioItem currentTrack = onCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrentTrack = AudioItem.areSame(item, currentTrack);

                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // A pinned item stays pinned only when usable and its file exists. A
                            // downloaded item becomes pinned under the same test; otherwise it
                            // drops back to NONE.
                            if (cacheItem.pinned) {
                                if (!(cacheUsable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemPinned(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheUsable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemPinned(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // Uses the state from the CacheItem fetched before the updates above.
                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items start downloading only for downloadable, non-live
                            // tracks.
                            if (online && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!onCurrentPlaylist || !isCurrentTrack)) {
                                // A PLAYING or STREAMING entry that is not the current track of
                                // the service's list is marked STOPPED.
                                activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track gets STREAMING, PLAYING or PAUSED from the service; a
                        // stopped current track keeps its entry unchanged.
                        if (onCurrentPlaylist && isCurrentTrack) {
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                state = CacheItem.CacheState.PAUSED;
                            }

                            activity.cacheService.setItemState(uri, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without a service only pinned and downloaded entries are reconciled, using
                    // the same rules.
                    int size = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.cacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A pinned, usable entry with its file present is skipped and does not
                            // count as a change.
                            if (cacheItem.pinned) {
                                if (cacheUsable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemPinned(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheUsable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemPinned(uri, true);
                                } else {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list redraws only when the task was not cancelled, something changed and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

}
