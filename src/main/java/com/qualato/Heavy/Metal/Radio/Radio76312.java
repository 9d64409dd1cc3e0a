/*
 * Shows a radio playlist in a RecyclerView with play, pause, stop, previous and next controls, and
 * mirrors the state of a bound AudioService. The playlist either comes straight from resource
 * arrays or is loaded and expanded by the Radio76312_PlaylistManager service, whose results arrive
 * by local broadcast and replace the playlist field. onStart binds the audio service and registers
 * three local receivers, and onStop unbinds and unregisters them, so the service reference and
 * receivers exist only while the activity is started. Track rows open a context menu for track
 * details, sharing, caching and setting a ringtone, notification or alarm sound, the last after
 * write-settings and storage permission round trips that carry the request in pendingRequestCode
 * and pendingTrackIndex.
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

public class Radio76312 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Receiver type for audio cache broadcasts; its onReceive returns without acting on any
     * intent.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
            super();
        }


        @Override
        public void onReceive(Context context, Intent intent)
        {
        }


    }


    /**
     * Registered in onStart for the five audio service actions; it turns service broadcasts into
     * title, elapsed time, seek bar and button changes on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
            super();
        }


        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // The service broadcasts about whatever it is playing, so when another playlist is
            // active this screen must not change its controls or title.
            if (!isPlaylistActive())
            {
                return;
            }

            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action))
            {
                final String statename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                final int type = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant and NullPointerException when the STATE extra is missing, so the sender
                // must always include a valid name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statename);
                switch (state)
                {
                    case Playing:
                        // Playing refreshes the time and title, shows the pause button in place of
                        // play, and ends any pause blinking of the elapsed time.
                        updateNowPlayingUi();

                        updateControlButtons(true);

                        if (blinkTask != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTask.stop();
                                // The blink runnable may have last hidden the time view, so it is
                                // made visible again once blinking stops.
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Stopped:
                        // onStop drops the seekBar reference, so it is looked up again before use
                        // and may still be null if the layout has no seek bar.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updateControlButtons(false);

                        if (blinkTask != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        // The title is blanked on stop unless it already shows the no-track text;
                        // the NOW_PLAYING_TEXT_CHANGED branch later keeps it blank while playback
                        // stays stopped.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the elapsed time so the
                        // paused position flashes.
                        updateControlButtons(false);

                        if (blinkTask != null)
                        {
                            blinkTask.start();
                        }
                        break;

                    case Preparing:
                        // While preparing, the title comes straight from the service and the time
                        // resets to 0:00 until POSITION_CHANGED or the progress updater reports a
                        // position.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControlButtons(true);

                        if (blinkTask != null)
                        {
                            if (timeCurrentView != null)
                            {
                                blinkTask.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter;
                // Every state change redraws all rows so the per-track play indicators follow the
                // new state.
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action))
            {
                // POSITION_CHANGED carries the position in the same unit TimeFormatter.format
                // takes; without a seek bar only the time text changes.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = null;
                nowPlaying = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text falls back to the no-track string. If the service is
                // stopped and the title shows something other than that string, the new text is
                // replaced by an empty one, so a stop keeps the title blank until playback starts
                // again.
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        // Keep the cleared title while playback is stopped
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                // An error message replaces the title; a broadcast without a message leaves the
                // title unchanged.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }


    /**
     * Handles the playlist manager's results; LOADED and EXPANDED both adopt the manager's static
     * current playlist while keeping the previous repeat mode and the current shuffle mode.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
            super();
        }


        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.qualato.Heavy.Metal.Radio.Radio76312.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the playlist field is replaced: the service gets the new playlist
                // only if it has none or plays one that isSameAs the old field, so a different
                // playlist the service is playing is left alone.
                boolean updateAudioService = false;

                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                    {
                        updateAudioService = true;
                    }
                    else
                    {
                        updateAudioService = false;
                    }
                }

                Playlist.RepeatMode repeatMode;
                // Read from the outgoing playlist before the replacement; a missing playlist or
                // mode counts as OFF.
                repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode;
                // getPlaylistMode still sees the old playlist here, so its shuffle mode carries
                // over to the loaded one.
                shuffleMode = Radio76312.this.getPlaylistMode();

                // The manager exposes its playlist through a static getter; null means nothing was
                // produced and the current playlist stays as it is.
                Playlist p = Radio76312_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;

                    // Repeat is kept from the previous playlist, and shuffle is taken from
                    // getPlaylistMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Copies the service's current track index and playback state into the new
                    // playlist before the list is redrawn, so the row being played stays selected.
                    Radio76312.this.syncServicePlaylist(playlist);

                    Radio76312.this.refreshPlaylistView();
                    // Writes the adopted playlist back through the manager's SAVE action.
                    Radio76312.this.savePlaylist();

                    if (updateAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    Radio76312.this.updateNowPlayingUi();

                    // A paused service gets the blinking time again, because the now-playing
                    // refresh above does not start blinking.
                    if (audioService != null)
                    {
                        if (isPlaylistActive())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                if (blinkTask != null)
                                {
                                    blinkTask.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.Radio76312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When no saved playlist could be loaded, the playlist is rebuilt from the
                // resource arrays through an EXPAND request.
                Radio76312.this.expandPlaylist();
            }
            else if ("com.qualato.Heavy.Metal.Radio.Radio76312.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same adoption as LOADED, except that nothing is saved here, since expandPlaylist
                // asks the manager to save after expanding, and the refresh spinner is stopped
                // even when the manager returned no playlist.
                boolean updateAudioService = false;

                if (audioService != null)
                {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                    {
                        updateAudioService = true;
                    }
                    else
                    {
                        updateAudioService = false;
                    }
                }

                Playlist.RepeatMode repeatMode;
                repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode;
                shuffleMode = Radio76312.this.getPlaylistMode();

                Playlist p = Radio76312_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    Radio76312.this.syncServicePlaylist(playlist);

                    Radio76312.this.refreshPlaylistView();

                    if (updateAudioService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                Radio76312.this.stopRefreshAnimation();
            }
            else if ("com.qualato.Heavy.Metal.Radio.Radio76312.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.qualato.Heavy.Metal.Radio.Radio76312.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String extra = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (extra != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // ERROR_EXPANDING needs a response, which ends the spinner started by
                    // expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            Radio76312.this.stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result actions; both actions arrive here
     * and change nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
            super();
        }


        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist off the UI thread and redraws the
     * list when any entry changed. The activity field must be assigned before execute, because the
     * constructor leaves it null and doInBackground dereferences it.
     */
    final class PlaylistCacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        Radio76312 activity;

        PlaylistCacheSyncTask()
        {
        }


        @Override
        protected Boolean doInBackground(Void... voids)
        {
            boolean updateNeeded = false;

            Playlist p = activity.playlist;
            if (p != null && activity.audioCacheService != null)
            {
                // Cached files only count on Wi-Fi: elsewhere fileExists stays false, so pinned
                // items are unpinned and downloaded items drop back to NONE.
                boolean mayUseCachedFiles = NetworkState.isWifi();
                boolean mayDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // The current item is only taken from the service when the service plays this
                    // playlist; otherwise AudioItem.empty() is what every row is compared against.
                    boolean containsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = containsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on every pass so the cancel(true) in onStop ends the
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;

                        boolean isPlaying = AudioItem.areSame(item, playingItem);

                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A pinned entry whose file is missing, or cannot be checked because
                            // Wi-Fi is off, loses its pin.
                            if (cacheItem.pinned)
                            {
                                boolean fileExists = false;

                                if (mayUseCachedFiles && activity.audioCacheService != null)
                                {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String file = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                        fileExists = new File(file).exists();
                                    }
                                }

                                if (!fileExists)
                                {
                                    activity.audioCacheService.setItemPinned(uri, false);
                                    updateNeeded = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = false;

                                if (mayUseCachedFiles && activity.audioCacheService != null)
                                {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String file = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                        fileExists = new File(file).exists();
                                    }
                                }

                                if (fileExists)
                                {
                                    activity.audioCacheService.setItemPinned(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }

                                updateNeeded = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued entries start downloading only when downloads are allowed and
                            // the item is a downloadable file rather than a live stream.
                            if (mayDownload && cacheState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            }
                            else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING entry for a row the service is not on is
                                // reset to STOPPED so only one row shows as active.
                                if (!containsPlaying || !isPlaying)
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                        }

                        // The row the service is on takes its state from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and no change otherwise.
                        // This step runs even when the cache had no entry for the URI.
                        if (containsPlaying && isPlaying)
                        {
                            CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    cacheState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                continue;
                            }

                            activity.audioCacheService.setItemState(uri, cacheState);
                            updateNeeded = true;
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the pinned and downloaded checks run,
                    // because no row can be matched to a playing item.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;

                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.pinned)
                            {
                                boolean fileExists = false;

                                if (mayUseCachedFiles && activity.audioCacheService != null)
                                {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String file = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                        fileExists = new File(file).exists();
                                    }
                                }

                                if (!fileExists)
                                {
                                    activity.audioCacheService.setItemPinned(uri, false);
                                    updateNeeded = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = false;

                                if (mayUseCachedFiles && activity.audioCacheService != null)
                                {
                                    if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                    {
                                        String file = activity.audioCacheService.getItemPath(cacheItem.fileName);
                                        fileExists = new File(file).exists();
                                    }
                                }

                                if (fileExists)
                                {
                                    activity.audioCacheService.setItemPinned(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }

                                updateNeeded = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                if (activity.audioCacheService != null)
                {
                }
            }

            return updateNeeded;
        }


        @Override
        protected void onCancelled()
        {
        }


        @Override
        protected void onPostExecute(Boolean result)
        {
            // Runs on the UI thread; a cancelled task or an unchanged cache leaves the list as it
            // is.
            if (!isCancelled() && result)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread, so
     * background callbacks post their dialog work through it.
     */
    final private Handler handler = new Handler();
    private View trackInfoView;
    /**
     * -1 until onCreate picks StationNames' default index; the share fallbacks pass it to
     * StationNames.getName.
     */
    int themeId = -1;
    private int toolbarColor;
    private Radio76312.AudioServiceReceiver audioReceiver;
    private Radio76312.SetRingtoneReceiver ringtoneReceiver;
    private Radio76312.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheTask pendingCacheRequest;
    private Radio76312.PlaylistCacheSyncTask cacheSyncTask;
    /**
     * Whether the resource playlist needs the manager service to expand it; saved and restored
     * with the instance state, and it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Sound type 1, 2 or 3 awaiting a permission answer, or -1 when no request is pending; kept
     * alongside pendingTrackIndex.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Asks the first track to start once both the playlist and the service are ready; onCreate
     * resets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1; it is consumed once,
     * either on service connection or in refreshPlaylistView.
     */
    private int autoPlayTrack;
    private boolean retainingInstance;
    private int displayRotation;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner is requested before the menu item exists; onCreateOptionsMenu
     * starts the spinner once it does.
     */
    private boolean progressOnReady;
    /**
     * Whether the refresh menu item is kept; onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean refreshNeeded;
    private Playlist playlist;
    private int controlColor;
    private int controlColorDark;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private boolean audioBound;
    private AudioService audioService;
    private ServiceConnection audioConnection;
    /**
     * Stops onStart from binding a second time while a bind is in flight; onStop clears it after
     * unbinding.
     */
    private boolean bindPending;
    private BlinkTimer blinkTask;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean showShareInMenu;
    private Runnable progressUpdater;
    private Toast toast;
    /**
     * Phase of the blinking elapsed time; each tick shows the view when true, hides it when false,
     * and then flips the value.
     */
    private boolean blinkOn;
    private PlayerType playerMode;
    /**
     * Last text given to setTrackTitle, saved across recreation and compared against the no-track
     * string by the audio receiver.
     */
    private String statusText;
    /**
     * Item whose details are being fetched for the progress dialog; saved as a parcelable so a
     * fetch interrupted by recreation starts again.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * URI compared by isNewBadHtml; restored from and saved to instance state under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private static boolean firstLaunch = true;


    /**
     * Sets defaults and builds the service connections, blink runnable and progress runnable, all
     * of which capture this activity and read its fields when they run.
     */
    public Radio76312()
    {
        super();

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        playlist = null;
        controlColor = -536870913;
        controlColorDark = -536870913;

        audioBound = false;

        bindPending = false;

        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;

        shareAllowed = true;
        showShareInMenu = true;

        playerMode = PlayerType.STREAM;

        showingTrackInfo = false;
        trackInfoItem = null;
        trackInfoTask = null;

        toast = null;
        autoPlayFirst = false;
        autoPlayTrack = -1;
        retainingInstance = false;
        recyclerView = null;
        layoutManager = null;

        refreshItem = null;
        progressOnReady = false;
        refreshNeeded = false;
        playlistExpandable = false;

        seekBar = null;
        timeCurrentView = null;

        trackTitleView = null;
        playButton = null;
        pauseButton = null;
        stopButton = null;

        audioService = null;
        blinkOn = false;

        displayRotation = -1;

        cacheBound = false;
        audioCacheService = null;
        pendingCacheRequest = null;
        cacheSyncTask = null;

        audioConnection = new ServiceConnection()
        {
            // Runs on the main thread after bindService succeeds; the service comes from the
            // binder's reference, and the null checks below allow for that reference being empty.
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                audioBound = true;

                updateNowPlayingUi();

                if (audioService != null)
                {
                    if (isPlaylistActive())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTask != null)
                            {
                                blinkTask.start();
                            }
                        }
                    }
                }

                if (playlist != null && audioService != null)
                {
                    Playlist playing = audioService.getPlaylist();
                    // A service with no tracks receives this playlist without starting playback; a
                    // service already playing an equivalent playlist donates its instance, so the
                    // activity, adapter and service share one current index and state.
                    if (playing == null || playing.size() == 0)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        audioService.setAutoPlay(false);
                    }
                    else
                    {
                        if (playlist.isSameAs(playing))
                        {
                            playlist = playing;

                            audioService.playerType = 3;

                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(playing);
                            }
                        }
                    }

                    // An explicit track from the launching intent wins over autoPlayFirst, and
                    // both are cleared so auto-play happens at most once per launch.
                    if (autoPlayTrack >= 0)
                    {
                        Radio76312.this.playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;

                        autoPlayFirst = false;
                    }
                    else if (autoPlayFirst)
                    {
                        Radio76312.this.playTrackAt(0);
                        autoPlayFirst = false;
                    }
                }
            }


            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                audioBound = false;
            }
        };

        cacheConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                cacheBound = true;

                // Both calls run on every connection, switchToFile first and then requestLoad with
                // this activity's cache file name.
                audioCacheService.switchToFile("audio_cache.dat");
                audioCacheService.requestLoad("Radio76312_cache.dat");
            }


            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Clearing the pending request on disconnect keeps it from being sent to a service
                // that is gone.
                cacheBound = false;
                pendingCacheRequest = null;
            }
        };

        blinkTask = new BlinkTimer(new Runnable()
        {
            @Override
            public void run()
            {
                // Each BlinkTimer tick flips the elapsed-time visibility; the timer's interval is
                // set inside BlinkTimer.
                if (timeCurrentView != null)
                {
                    timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                    blinkOn = !blinkOn;
                }
            }
        });

        progressUpdater = new Runnable()
        {
            // Polls the service once per second while it plays and re-posts itself only when
            // isPlaying is true, so it stops on its own after a pause or stop. A position of -1
            // shows 0:00.
            public void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int position = audioService.getPosition();
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                    else
                    {
                        int position = audioService.getPosition();
                        if (position != -1)
                        {
                            setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                            setCurrentTimeText("0:00");
                        }

                        if (audioService.isPlaying())
                        {
                            // Without a seek bar the time view carries the repeating post;
                            // updateNowPlayingUi removes pending posts from this view before
                            // adding one.
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

        broadcastManager = null;
        audioReceiver = null;
        ringtoneReceiver = null;
        playlistReceiver = null;
    }


    /**
     * Builds the share text "listening to" around title (artist, album, year), with absent parts
     * and commas left out, and the URI appended for remote items. For example, title Song, artist
     * A and year 1999 with no album gives Song (A, 1999); a remote item adds a space and its URI.
     * A missing title uses the URI alone, and a null item gives an empty name inside the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlaying += " (";

                    if (hasArtist)
                    {
                        nowPlaying += artist;
                        if (hasAlbum)
                        {
                            nowPlaying += ", " + album;
                            if (hasYear)
                            {
                                nowPlaying += ", " + year;
                            }
                        }
                        else if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (item.isRemote())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            }
            else
            {
                nowPlaying = item.uri;
                if (nowPlaying == null || nowPlaying.length() <= 0)
                {
                    nowPlaying = "";
                }
            }
        }

        String message = getString(R.string.listening_to, nowPlaying);
        return message;
    }


    /**
     * Runs the sound change once WRITE_EXTERNAL_STORAGE is granted. Types 1, 2 and 3 map to
     * ringtone, notification and alarm and double as the permission request code, so
     * onRequestPermissionsResult can finish the job with pendingTrackIndex.
     */
    private void setSoundWithPermission(int type, int index)
    {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When the system says an explanation is due, the request waits for the user's answer
            // in the dialog; the positive button asks for the permission with pendingRequestCode
            // as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio76312.this, new String[]{Manifest.permission
                                        .WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing forgets the pending request so a later
                                // permission result cannot apply it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }

            // No explanation needed: ask directly, and the result arrives in
            // onRequestPermissionsResult with type as the request code.
            ActivityCompat.requestPermissions(Radio76312.this, new String[]{Manifest.permission
                    .WRITE_EXTERNAL_STORAGE}, type);
            return;
        }

        // Reached only with the permission already held; the pending pair is cleared afterwards
        // because nothing is left waiting.
        switch (type)
        {
            case 1:
                setSoundFromTrack(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setSoundFromTrack(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setSoundFromTrack(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    /**
     * Asks the playlist manager to load the saved JSON playlist, accepting it only if it is no
     * older than maxAgeMillisecs; the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        String fileName = "Radio76312_playlist.json";

        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76312.PlaylistManager.action.LOAD", null, this,
                Radio76312_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);

        startService(intent);
    }


    @Override
    public void onTrackClick(int position)
    {
        // Negative positions are ignored, so a tap with no valid row does nothing.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        String eventName = buildEventName();
        String eventLabel = getActivityTitleForAnalytics();
    }


    /**
     * Called from the stream info callback, so UI work is posted to the main-thread handler. It
     * closes the progress dialog, fills the trackInfo fields and shows dialog 2, which
     * onPrepareDialog fills in.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    String extraInfo = "";
                    // With server data the title becomes the item title, a blank line and the
                    // stream's song title, for example Metal FM, a blank line, then Band - Song.
                    // The extra block lists online status (status non-zero means online),
                    // listeners, peaks, maximum and bitrate.
                    if (info != null && info != StreamInfo.empty())
                    {
                        String newline = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                        extraInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = extraInfo;

                    // Stream details carry no tags, so the artist, album and year sections are
                    // emptied and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }


    /**
     * Applies the shuffle mode to both this playlist and the service's playlist, which may be the
     * same object, and stores its name under PLAYLIST_MODE; getPlaylistMode reads the mode back
     * from the playlist or the service, not from this preference.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist p = null;
        if (audioService != null)
        {
            p = audioService.getPlaylist();
        }

        if (p != null)
        {
            p.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String modeName = mode.name();
                editor.putString("PLAYLIST_MODE", modeName);
                // commit writes synchronously, so the value is on disk before the toast appears.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }


    /**
     * Pushes the repeat mode to the service first, then to this playlist, and stores its name
     * under REPEAT_MODE; an empty or null message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String modeName = mode.name();
                editor.putString("REPEAT_MODE", modeName);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }


    /**
     * True only when the service is bound and plays a playlist that isSameAs this one; every
     * control and receiver update is gated on it.
     */
    private boolean isPlaylistActive()
    {
        boolean active = false;

        if (audioService != null && playlist != null)
        {
            if (playlist.isSameAs(audioService.getPlaylist()))
            {
                active = true;
            }
        }

        return active;
    }


    @Override
    public void onDelayedAdLoad()
    {
        // The ad is placed in the contentAdLayout container after the base class's delayed-load
        // step.
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio76312_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }


    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    protected boolean isParentReachable()
    {
        // Parent reachability is left to the shared static ThemeChecker for the material theme.
        return Radio76312.themeChecker.isReachable(this, "material");
    }


    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // 50 is the request code requestWriteSettings uses for the system write-settings
            // screen. If access was granted the pending sound change resumes, which may still ask
            // for storage permission; otherwise the pending pair is dropped.
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        // super runs for every request code so the base class sees results it started itself.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }


    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        final int id = v.getId();
        // Play hands the service this playlist and starts it at the playlist's current index, or 0
        // without a playlist; nothing happens until the service is bound.
        if (id == R.id.play)
        {
            Intent intent;
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null)
                {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                startService(intent);

                String eventName = buildEventName();
                String eventLabel = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            Intent intent;
            if (audioService != null)
            {
                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            Intent intent;
            if (audioService != null)
            {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // With this playlist active the service moves and plays; otherwise only the local
            // current index moves and the rows redraw, without starting playback.
            if (isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistActive())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
            // switches back to SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode;
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF, so the first tap gives ONE_TRACK.
            mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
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


    /**
     * Each menu item's id is the track index and its group id picks the action: 6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share; onContextItemSelected decodes the same pairs.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the flag and a device with phone capability.
            if (ringtoneAllowed && canUseTelephony())
            {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The track index travels as the item id; -1 marks an item that did not come from the
        // track menu and goes to the base class.
        int index = item.getItemId();

        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int gId = item.getGroupId();

        switch (gId)
        {
            // Info stores the item and shows progress dialog 3, whose onPrepareDialog starts the
            // fetch for that item.
            case 6:
                if (playlist != null)
                {
                    AudioItem tItem = playlist.getItem(index);
                    if (tItem != null)
                    {
                        trackInfoItem = tItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                if (ringtoneAllowed)
                {
                    // Sound types need system write access first; without it requestWriteSettings
                    // opens the settings screen and onActivityResult resumes with code 50.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettings(1, index);
                    }
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettings(3, index);
                    }
                }
                break;

            case 4:
                Intent intent = null;
                if (shareAllowed)
                {
                    String message = null;

                    if (playlist != null)
                    {
                        AudioItem shareItem = playlist.getItem(index);
                        if (shareItem != null)
                        {
                            // The share text builder never returns null; the station-name fallback
                            // covers an empty result.
                            message = buildNowPlayingText(shareItem);
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, StationNames.getName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");

                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            // Group 11 downloads a file and plays it afterwards. A PLAY intent for the audio
            // service, carrying the index, playlist id, manager prefix, title and a reload
            // PendingIntent, is wrapped in a PendingIntent the cache service fires once the
            // download completes.
            case 11:
                if (playlist != null)
                {
                    AudioItem pItem = null;
                    pItem = playlist.getItem(index);

                    if (pItem != null)
                    {
                        if (pItem.isDownloadable())
                        {
                            if (!pItem.type.isLiveStream())
                            {
                                // Separate request codes from RequestCodes.next keep the reload
                                // and auto-play PendingIntents from being matched to each other or
                                // to earlier ones with equal intents.
                                int requestCode = RequestCodes.next();

                                Playlist playlist = this.playlist;
                                String trackTitle = pItem.title;

                                Intent serviceIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
                                serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
                                serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);

                                if (playlist != null)
                                {
                                    serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", playlist.id);
                                }

                                serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76312_PlaylistManager.getActionPrefix());

                                if (trackTitle != null && !trackTitle.isEmpty())
                                {
                                    serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", trackTitle);
                                }

                                Intent loadIntent = Radio76312_PlaylistManager.createLoadIntent(this, "Radio76312_playlist.json");

                                PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                                serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                                PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);

                                if (autoPlayPendingIntent != null)
                                {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent starts the service with the same URI and
                                    // auto-play intent.
                                    if (audioCacheService != null)
                                    {
                                        audioCacheService.download(pItem.uri, false, true, autoPlayPendingIntent);
                                    }
                                    else
                                    {
                                        Intent cacheIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", pItem.uri);
                                        cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                        startService(cacheIntent);
                                    }

                                    String eventName = buildEventName();
                                    String eventLabel = getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;

            // Group 12 caches a downloadable, non-live item without playing it, through the bound
            // service when present or a DOWNLOAD intent otherwise.
            case 12:
                if (playlist != null)
                {
                    AudioItem cacheMeItem = null;
                    cacheMeItem = playlist.getItem(index);

                    if (cacheMeItem != null && cacheMeItem.isDownloadable() && !cacheMeItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent cacheIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", cacheMeItem.uri);
                            cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else
                        {
                            audioCacheService.startDownload(cacheMeItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; without one the selection does nothing.
            case 13:
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem sItem = null;
                    sItem = playlist.getItem(index);

                    if (sItem != null)
                    {
                        audioCacheService.cancelDownload(sItem.uri);
                    }
                }
                break;

            // Group 19 removes the cached copy, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem dItem = null;
                    dItem = playlist.getItem(index);

                    if (dItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", dItem.uri);

                            startService(deleteIntent);
                        }
                        else
                        {
                            audioCacheService.deleteItem(dItem.uri);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(index);

                String playEventName = buildEventName();
                String playEventLabel = getActivityTitleForAnalytics();
                break;

            // Pause and stop from a row apply only when that row is the service's current track in
            // this playlist; other rows are ignored.
            case 16:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;

            // Group 18 resets the cached size of the row to 0, first stopping playback when the
            // row is the one playing; the rows redraw only when something changed.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }

                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);

                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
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
     * Builds the screen in order: control buttons, list, restored dialog and title state, the
     * auto-play extra, then the playlist. The playlist is either built synchronously from resource
     * arrays or requested from the manager, whose broadcast fills it in later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76312_activity_title);

        ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicStub != null)
        {
            musicStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID keeps the inflated layout's own root id instead of the stub's id.
            musicStub.setInflatedId(View.NO_ID);

            if (musicStub.inflate() == null)
            {
                musicStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Row changes never change the list's size, so RecyclerView can skip relayout of the list
        // itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1)
        {
            themeId = StationNames.getDefaultIndex(this);
        }

        boolean currentlyShowingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // A pending fetch (a saved trackInfoItem) also counts as showing track info, which
            // later forces a fresh playlist load.
            showingTrackInfo = currentlyShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                currentlyShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // The restored title goes back on screen immediately, before the service reconnects.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null)
        {
            // Read only on a fresh launch so a rotation does not replay the auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // While the manager is busy with an earlier request, no new load starts; its broadcast
        // will deliver the playlist.
        if (!Radio76312_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76312_track_types, R.array.Radio76312_track_files);

            if (playlistExpandable)
            {
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before
                // widening to long; a track info dialog forces 0, so any saved copy is treated as
                // too old.
                long maximumAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || currentlyShowingTrackInfo)
                {
                    maximumAge = 0;
                }

                refreshNeeded = true;
                loadPlaylist(maximumAge);
            }
            else
            {
                Playlist.PlaylistBuilder builder = null;

                builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio76312/radio_playlist_35";
                builder = builder.fromResources(this, R.array.Radio76312_track_files, R.array.Radio76312_track_titles, R.array.Radio76312_track_descriptions, R.array.Radio76312_track_types);

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // The class name serves as the playlist id, the same id expandPlaylist uses.
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio76312_track_types, R.array.Radio76312_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio76312_PlaylistManager.isExpanding(this))
            {
                // A restart during expansion shows the spinner again, or defers it through
                // progressOnReady until the menu exists.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to resolve the control color from the toolbar theme.
        applyToolbarColor(-1);
    }


    /**
     * Managed dialogs: 2 is the track info sheet and 3 the indeterminate progress shown while info
     * is fetched; onPrepareDialog runs on each showDialog and fills or starts them.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState look up its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog cancels the running fetch and forgets its
                        // item, so a recreation does not restart it.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the toolbar with its icon, or removed when showShareInMenu is
        // false.
        if (showShareInMenu)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be refreshed; a spinner requested
        // before the menu existed starts now.
        if (refreshNeeded)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressOnReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public void onDestroy()
    {
        // The fetch is cancelled so its callback cannot post a dialog to a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            // Share text prefers the service's now-playing text unless it equals the no-track
            // string, plus the URI of a remote item; without a service track it comes from the
            // playlist's current item, and an empty result falls back to the station name.
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        message += getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem playing = audioService.getCurrentItem();
                    if (playing != null && playing.isRemote())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }

                        message += playing.uri;
                    }
                }
                else
                {
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem nowPlaying = playlist.getCurrentItem();
                        message = buildNowPlayingText(nowPlaying);
                    }
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, StationNames.getName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);

                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list can return to it.
                saveListState();

                expandPlaylist();

                String eventName = buildEventName();
                String eventLabel = getActivityTitleForAnalytics();

                handled = true;
                break;


            // Shuffle menu choices leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;


            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;

            // This entry always answers with the no-current-track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }


    @Override
    public void onPause()
    {
        super.onPause();

        // Every pause records the first visible row, playback state and current index in the
        // activity's preferences.
        saveListState();
        retainingInstance = false;
    }


    /**
     * Dialog 2 fills each section from the trackInfo fields, showing heading, rule and text only
     * when the value is non-empty. Dialog 3 starts the fetch that will later show dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // An empty title shows the track-has-no-title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleTextView.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the layout is done
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the saved scroll offset is applied after the description
                            // has been laid out; otherwise the scroll view has no height to scroll
                            // within.
                            scrollView.post(new Runnable()
                            {
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The description is the last section, so returning here skips nothing.
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else
        {
            if (id == 3)
            {
                final AudioItem currentTrackInfoItem = trackInfoItem;
                // Without an item there is nothing to fetch, so the dialog's removal is posted to
                // run after the current show finishes.
                if (currentTrackInfoItem == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }

                    return;
                }

                // Live streams query the server for listener data unless the URI equals
                // lastBadHtml, in which case the dialog shows with empty stream info.
                if (currentTrackInfoItem.type.isLiveStream())
                {
                    if (isNewBadHtml(currentTrackInfoItem.uri))
                    {
                        trackInfoItem = currentTrackInfoItem;

                        StreamInfoTask.Listener callbacks;
                        callbacks = new StreamInfoTask.Listener()
                        {
                            @Override
                            public void onStreamInfo(StreamInfo info)
                            {
                                showTrackInfo(currentTrackInfoItem, info);
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(callbacks);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{currentTrackInfoItem.uri});
                    }
                    else
                    {
                        showTrackInfo(currentTrackInfoItem, StreamInfo.empty());
                    }
                }
                else
                {
                    trackInfoItem = currentTrackInfoItem;

                    // For files and assets the callback shows the file's tags: the tag title, or
                    // the item title when the tag is empty, with artist, album and year.
                    TrackInfoCallback callbacks = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(final TrackInfo info)
                        {
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(3);
                                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : currentTrackInfoItem.title;
                                        trackInfoArtist = info != null ? info.artist : "";
                                        trackInfoAlbum = info != null ? info.album : "";
                                        trackInfoYear = info != null ? info.year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = currentTrackInfoItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    // Asset paths are relative to the playlist folder, for example track.mp3
                    // becomes Radio76312/radio_playlist_35/track.mp3 with the default folder.
                    if (currentTrackInfoItem.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callbacks);
                        trackInfoTask = assetInfoTask;

                        try
                        {
                            String assetPath = currentTrackInfoItem.uri;
                            String folder = playlist != null ? playlist.folder : "Radio76312/radio_playlist_35";
                            if (folder != null && !"".equals(folder))
                            {
                                String sourceFileName = assetPath;
                                assetPath = folder + "/" + sourceFileName;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // progress dialog removed, so no info sheet appears.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        // Any non-asset item is read from its URI by UrlInfoTask.
                        UrlInfoTask urlInfoTask = new UrlInfoTask(callbacks);
                        trackInfoTask = urlInfoTask;
                        urlInfoTask.execute(new String[]{currentTrackInfoItem.uri});
                    }
                }
            }
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissionList, int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types that setSoundWithPermission passed when asking;
        // a grant applies the change to pendingTrackIndex.
        int soundType = -1;
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setSoundFromTrack(pendingTrackIndex, soundType);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setSoundFromTrack(pendingTrackIndex, soundType);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    soundType = RingtoneManager.TYPE_ALARM;
                    setSoundFromTrack(pendingTrackIndex, soundType);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissionList, grantResults);
                break;
        }

        // The pending pair is cleared after every result, granted or not, including codes the base
        // class handled.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status from the manager triggers a
        // fresh expansion, a SAVED status reloads with a one-day maximum age.
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Radio76312_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public void onResume()
    {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marked during configuration changes; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        // A fetch in progress is saved so onCreate and onPrepareDialog can restart it.
        if (trackInfoItem != null)
        {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        state.putString("LastBad7Html", lastBadHtml);

        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            // The description scroll offset is read from the live view only while the sheet is
            // showing; otherwise the field keeps its last value.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // These keys must match the ones onCreate reads back.
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", progressOnReady);
        state.putBoolean("NeedRefreshAction", refreshNeeded);

        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }


    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is reread from preferences on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; audioConnection receives
        // it, and bindPending blocks a duplicate bind until onStop.
        if (!audioBound && !bindPending)
        {
            bindPending = true;

            Intent streamIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
            streamIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            bindService(streamIntent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, and onStop unregisters and
        // nulls it, so repeated starts never register twice.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");

            audioFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");

            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");

            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76312.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76312.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76312.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76312.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76312.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Brings the title and controls up to date with the service reference held from the last
        // connection.
        updateNowPlayingUi();
    }


    @Override
    public void onStop()
    {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so two
        // writes do not overlap.
        if (playlistExpandable && !Radio76312_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound)
        {
            // Unbinding ends the connection; audioBound and bindPending are reset so the next
            // onStart binds again.
            unbindService(audioConnection);
            audioBound = false;
            bindPending = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeCurrentView != null)
        {
            // Stops the once-per-second position polling posted on the time view while nothing is
            // visible.
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Dropping these views makes the next title and seek updates look them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    @Override
    protected void onToolbarSwatchReady(int theme, int darkTheme)
    {
        // A theme of -1 leaves the control strip's background alone; darkTheme still goes to
        // applyToolbarColor, where -1 means resolve from the theme.
        if (theme != -1)
        {
            toolbarColor = theme;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(darkTheme);
    }


    @Override
    protected void onUserLeaveHint()
    {
    }


    @Override
    protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }


    /**
     * Resolves the control color, derives the dark variant from the toolbar theme, then tints
     * play, pause and stop with SRC_IN and colors the title and time text.
     */
    private void applyToolbarColor(int color)
    {
        // -1 resolves the toolbar theme's primary color; if the attribute is absent, controlColor
        // keeps its previous value.
        if (color == -1)
        {
            int tvTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (tvTheme != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, tvTheme));
                controlColor = color;
            }
        }
        else
        {
            controlColor = color;
        }

        // The dark variant falls back to the plain color when the toolbar theme attribute is
        // missing.
        controlColorDark = controlColor;

        int tvTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (tvTheme != 0)
        {
            controlColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, tvTheme), controlColor);
        }

        ImageView imgView = (ImageView)findViewById(R.id.play);
        if (imgView != null)
        {
            imgView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imgView = (ImageView)findViewById(R.id.pause);
        if (imgView != null)
        {
            imgView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(controlColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(controlColor);
        }

        imgView = (ImageView)findViewById(R.id.stop);
        if (imgView != null)
        {
            imgView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }


    private static boolean isExternalStorageMounted()
    {
        String mediaStorage = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(mediaStorage);
    }


    /**
     * True for a non-null URI that differs from lastBadHtml; null is never new.
     */
    private boolean isNewBadHtml(String uriString)
    {
        if (uriString != null)
        {
            if (!uriString.equals(lastBadHtml))
            {
                return true;
            }
        }

        return false;
    }


    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }


    /**
     * From API 23 system-settings writes need explicit user approval; earlier versions grant it at
     * install, so true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }


    /**
     * Remembers the request, then sends the user to this package's write-settings screen;
     * onActivityResult picks up request code 50 on return.
     */
    private void requestWriteSettings(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                        startActivityForResult(intent, 50);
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
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(message, okListener, cancelListener);
    }


    /**
     * False only when a telephony manager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as capable.
     */
    private boolean canUseTelephony()
    {
        TelephonyManager telephonyManager = null;
        telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                return false;
            }
        }

        return true;
    }


    /**
     * One Toast is reused, so quick toggles replace its text instead of queuing several messages.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }


    /**
     * Moves the playlist's current index even when playback cannot start, then starts the service
     * at that position. Without a row item or a bound service it returns after changing the index.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter;
        adapter = (PlaylistAdapter)recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(position);
        }

        if (item == null || audioService == null)
        {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", position);

        startService(intent);

        // Clearing the view reference makes updateNowPlayingUi set the title again, since it only
        // writes the title when the reference is null.
        trackTitleView = null;

        // When unbound, binding with the play intent lets onServiceConnected refresh the screen
        // once the service arrives.
        if (!audioBound)
        {
            bindPending = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else
        {
            updateNowPlayingUi();
        }
    }


    /**
     * Stores the text in statusText before the view lookup, so it is saved even when the view is
     * missing.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }


    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }


    /**
     * Rejects the change without mounted external storage or for live streams. A ringtone also
     * needs phone capability, while notification and alarm sounds do not. Otherwise it hands the
     * item, folder and type to SetRingtoneService, which reports back through SetRingtoneReceiver.
     */
    private void setSoundFromTrack(int index, int type)
    {
        if (!isExternalStorageMounted())
        {
            String text = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = null;
            if (playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);
            }

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    String text = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    return;
                }
                else
                {
                    if (canUseTelephony() || type != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent intent = new Intent(Radio76312.this, SetRingtoneService.class);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);

                        startService(intent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Names only the three RingtoneManager types the sound paths use; any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type)
    {
        int stringId = 0;
        switch (type)
        {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }


    private static String buildEventName()
    {
        // Always yields radio_event.
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }


    /**
     * Installs a fresh playlist with the same folder, modes and id as onCreate's, without
     * fromResources, as the manager's current playlist. It then asks the manager to expand the
     * resource arrays into it and save the result; PLAYLIST_EXPANDED or ERROR ends the spinner
     * started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76312.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio76312_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio76312/radio_playlist_35";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio76312_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76312_track_files);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76312_track_titles);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76312_track_descriptions);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76312_track_types);

        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76312_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }


    /**
     * Attaches the adapter on first use and re-points it afterwards, restores the scroll position,
     * then applies any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed as context, click listener and menu listener, so row taps
            // reach onTrackClick and onCreateTrackContextMenu.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76312));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        Radio76312.this.restoreListScroll();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean containsPlaying = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped or paused on another playlist,
                // so a track already playing is not interrupted; the request is consumed either
                // way.
                if (audioService.isStopped() || (audioService.isPaused() && !containsPlaying))
                {
                    Radio76312.this.playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                if (!autoPlayFirst)
                {
                    return;
                }

                boolean containsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !containsPlaying))
                {
                    Radio76312.this.playTrackAt(0);
                }
            }

            autoPlayFirst = false;
        }
    }


    private SharedPreferences getPrefs()
    {
        // A fixed preference file name, unlike the per-activity getPreferences used for list
        // state.
        String name = "com.qualato.Heavy.Metal.Radio.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(name, 0);
        return prefs;
    }


    /**
     * Shuffle mode comes from this playlist, else from the bound service, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
        }

        return mode;
    }


    private void restoreListScroll()
    {
        int listIndex = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            // Returns the list to the row saveListState recorded, defaulting to the top.
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    private void saveListState()
    {
        if (layoutManager == null)
        {
            return;
        }
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
        // stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1)
        {
            listIndex = 0;
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);

                if (playlist != null)
                {
                    AudioService.PlaybackState playerState;
                    // Playback state and current index are stored by name and number beside the
                    // scroll position.
                    playerState = playlist.playbackState;

                    editor.putString("playerState", playerState.name());

                    int trackIndex;
                    trackIndex = playlist.getCurrentIndex();

                    editor.putInt("currentTrack", trackIndex);
                }

                editor.commit();
            }
        }
    }


    private void startRefreshAnimation()
    {
        // Without a menu item yet, remember to start once the menu is created
        if (refreshItem != null)
        {
            // Expanding the refresh item's action view shows the spinner; progressOnReady is
            // cleared because the request has been served.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressOnReady = false;
        }
        else
        {
            progressOnReady = true;
        }
    }


    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        // Cleared even without a menu item, so a deferred start is cancelled.
        progressOnReady = false;
    }


    /**
     * Does nothing unless this playlist is the service's. It sets the title only when the view
     * reference was dropped, shows the position or 0:00, restarts once-per-second polling while
     * playing and updates the buttons.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null)
        {
            if (isPlaylistActive())
            {
                if (audioService.hasTrack())
                {
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        if (timeCurrentView != null)
                        {
                            // Removing before posting keeps at most one pending updater from this
                            // view.
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                updateControlButtons(audioService.isPlaying());
            }
        }
    }


    /**
     * Pause shows only when playing and this playlist is active; every other case shows play.
     */
    private void updateControlButtons(boolean isPlaying)
    {
        boolean playVisible = true;
        boolean pauseVisible = false;

        if (isPlaying)
        {
            if (isPlaylistActive())
            {
                playVisible = false;
                pauseVisible = true;
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playVisible)
            {
                playButton.setVisibility(View.VISIBLE);
            }
            else
            {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (pauseVisible)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    private void savePlaylist()
    {
        String playlistFileName = "Radio76312_playlist.json";
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76312.PlaylistManager.action.SAVE", null, this,
                Radio76312_PlaylistManager.class);

        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", playlistFileName);

        // The manager reads its static current playlist when it saves, so it is set before the
        // SAVE service request goes out.
        Radio76312_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }


    // Hands the newly loaded playlist to the audio service, keeping the track it is on selected
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist playing = audioService.getPlaylist();
            if (playing != null)
            {
                Playlist.prepare();
                // When the service already holds the activity's playlist object, index matching is
                // skipped. A service on an unrelated playlist leaves the new one untouched and
                // keeps its own.
                if (!playing.equals(playlist))
                {
                    if (!playing.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    int playingIndex = playing.getCurrentIndex();
                    // The service playlist's index is trusted only if it still points at the
                    // service's current item; otherwise the item is looked up in the new playlist,
                    // first as an item and then by URI. For example, an index of 4 that matches is
                    // carried over as 4.
                    if (playingIndex == -1 || !AudioItem.areSame(playing.getItem(playingIndex), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            playingIndex = newPlaylist.indexOf(currentItem);
                            if (playingIndex == -1)
                            {
                                playingIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            playingIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(playingIndex))
                    {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }

                // The new playlist takes the service's playback state so rows show the right play
                // indicator.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached with or without an old service playlist; the service always ends up holding
            // the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
}
