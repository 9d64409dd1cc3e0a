/*
 * Runs the screen for one radio playlist: it builds or loads the track list, shows it in a
 * RecyclerView, and drives playback by sending intents to a bound AudioService. Playback,
 * playlist-manager and ringtone results come back as local broadcasts to three inner receivers,
 * which update the title, time, seek bar and play/pause buttons. The activity and the service
 * share the playlist object, and several handlers swap one for the other when their identities
 * match. onStart binds the service and registers the receivers, and onStop saves the playlist,
 * unbinds and unregisters, so service fields are only usable between those calls. Context-menu
 * actions cover track info dialogs, sharing, caching and setting a track as a ringtone,
 * notification or alarm sound behind permission prompts.
 */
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

public class Radio164677 extends AndromoActivity implements PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener, View.OnClickListener {

    /**
     * One theme checker shared by every instance of this screen; isParentReachable asks it whether
     * the "material" parent screen can be reached.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    /**
     * Colour picked from the toolbar swatch in onToolbarSwatchReady and painted behind the music
     * controls row.
     */
    private int toolbarColor;
    /**
     * -1 means unset; onCreate replaces it with StationNames.getDefaultIndex, and the share
     * actions pass it to StationNames.getName to build fallback text when nothing better is known.
     */
    int accentColor = -1;
    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission or settings screen,
     * with pendingTrackIndex holding the track; -1 in either means nothing is pending, and every
     * flow resets both to -1 when it ends or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences at each onStart.
     */
    private PlayerType sourceMode = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new shuffle or repeat message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and texts, recomputed by applyToolbarColor; secondaryColor is
     * derived from it there.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Last text passed to setTrackTitle; it is saved across recreation and compared with the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Set by audioConnection when the binding completes and cleared in onDestroy; most control
     * paths do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true once the connection is made; bindRequested stops onStart from
     * calling bindService again while a bind is already under way, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each receiver field is non-null only while registered, from onStart to onStop, which is how
     * onStart avoids registering twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Direct handle to the cache service, filled by cacheConnection; when it is null the cache
     * actions fall back to starting AudioCacheService with intents.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Background reconciliation task; onStop cancels it so it does not outlive the screen.
     */
    private CacheSyncTask cacheTask;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog(2) and read in
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Track info dialog state: the texts are filled by showTrackInfo and saved in
     * onSaveInstanceState, and the scroll offset lets a recreated dialog reopen at the same place.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is saved as a parcelable so that a recreated activity
     * knows a fetch was in progress and onPrepareDialog(3) can start it again.
     */
    AudioItem pendingItem;

    /**
     * Compared against a live stream URI by isNewHtml; a stream whose URI equals it is shown with
     * empty stream info instead of being queried.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays contain entries that must be expanded by the playlist manager;
     * this switches on the load, save, restart and refresh-menu behaviour.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList and the service connection start track 0 if the service is idle, then
     * clear it.
     */
    private boolean refreshPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null before the menu exists or when the refresh entry was removed;
     * startRefreshProgress expands its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can replay
     * it; it is also saved across recreation.
     */
    private boolean progressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * is expandable.
     */
    private boolean needRefreshAction;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * True while the track info dialog is open; its OK and cancel handlers clear it, and onCreate
     * uses it to skip the age limit when reloading the playlist.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private CacheTask cacheInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Gates for the context menu entries and the matching actions; the sound entries start off and
     * sharing starts on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true the share item is pinned to the toolbar as an action; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareAsAction = true;

    /**
     * Phase of the paused-time blink, flipped on every titleBlinker tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; it defers dialog
     * removal and the track info display out of callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launch intent extra "AutoPlayTrack", -1 for none; it is consumed once,
     * by whichever of refreshList or audioConnection first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Running track metadata task, kept so cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;

    /**
     * Each tick flips the current-time text between visible and invisible, which makes it blink;
     * the Paused state starts the timer and the other states stop it and force the text visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Polls the service for the play position and writes it to the seek bar and time text, then
     * reposts itself after 1000 ms while the service reports playing, so the chain ends by itself
     * once playback stops; onStop removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar still receives -1 and the text
                    // shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the repost hangs off
                    // the time view instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Called by the list adapter when a row is tapped; a negative position such as -1 is ignored,
     * otherwise that track starts through playTrack.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // A ringtone is offered only on devices with a phone radio, because
                // isPhoneAvailable reports false for PHONE_TYPE_NONE.
                if (ringtoneAllowed && isPhoneAvailable()) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio164677_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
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
    public void onActivityResult(int requestCode, final int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setAsSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id =  view.getId();
        if (id == R.id.play) {
            Intent intent;
            if (audioService != null) {
                // Play hands the service this playlist and player type 3, then starts it at the
                // playlist's current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction());
                intent.setClass(this, audioService.getClass());
                int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction());
                intent.setClass(this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction());
                intent.setClass(this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist it moves to the previous track itself;
            // otherwise only the local cursor moves and the list is redrawn so the highlighted row
            // changes.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction());
                intent.setClass(this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction());
                intent.setClass(this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the mode resolvePlaylistMode
            // reports, and shows a toast naming the new state.
            if (resolvePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or a
            // null mode is treated as OFF, so the first tap turns on single-track repeat.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
            switch (mode) {
                case OFF: {
                    // Now repeat the current track
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK: {
                    // Now repeat all tracks
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        Intent intent;
        boolean playIndex = false;

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case 1: {
                // A sound can be set only when the system allows writing settings; otherwise the
                // user is sent to grant that first and the request resumes in onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setAsSound(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }

            case 4: {
                if (shareAllowed) {
                    // Starts null so that a missing playlist or item leaves nothing to launch
                    // after the error toast.
                    intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // Falls back to a "listening to" text naming the station chosen by
                            // accentColor when the built text is empty.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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
            }

            case 6: {
                // Show track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is parked in pendingItem and progress dialog 3 is shown;
                        // onPrepareDialog(3) reads it and starts the fetch, which ends in
                        // showTrackInfo.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 12: {
                // Select for caching
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Only downloadable items that are not live streams can be cached; others
                        // are silently skipped.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // With a bound cache service the download starts by direct call;
                            // otherwise a DOWNLOAD intent with AUTOPLAY false starts the service,
                            // so caching does not begin playback.
                            if (cacheService != null) {
                                // Simple start-caching
                                cacheService.startDownload(audioItem.uri);

                            } else {
                                intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }

                    }
                }
                break;
            }

            case 13: {
                // Cancel caching
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;
            }

            case 14:
            // Both groups just start the chosen track through playTrack after the switch.
            case 15: {
                // Start playback of the item now
                playIndex = true;
                break;
            }

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Play-after-download: a PendingIntent that starts AudioService with
                            // PLAY for this index, playlist id and title is handed to the cache,
                            // which can fire it once the file is ready. A second PendingIntent
                            // reloads the saved playlist file. Each gets its own
                            // RequestCodes.next() value so the two are not matched as the same
                            // PendingIntent.
                            int requestCode = RequestCodes.next();
                            Playlist thisPlaylist = playlist;
                            String title = audioItem.title;
                            intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                            if (thisPlaylist != null) {
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", thisPlaylist.id);
                            }
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio164677_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
                            }

                            Intent playlistIntent = Radio164677_PlaylistManager.createLoadIntent(this, "Radio164677_playlist.json");
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));
                            PendingIntent startIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            // If no PendingIntent could be made, the user gets an error toast and
                            // nothing is downloaded.
                            if (startIntent != null) {
                                if (cacheService != null) {
                                    // Simple play-it-now
                                    cacheService.download(audioItem.uri, false, true, startIntent);

                                } else {
                                    intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", startIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            case 16: {
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause is sent only when the service is playing this playlist and the chosen
                    // row is its current track; a pause on any other row does nothing.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17: {
                // Stop
                if (audioService != null && playlist != null) {
                    // Stop follows the same rule as pause: only the current track of this playlist
                    // can be stopped from its row.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 18: {
                // Stop and reset the position
                if (audioService != null && playlist != null) {
                    // Resetting sets the cached item size to 0 and redraws the list; for the
                    // current track playback is also stopped directly on the service, while
                    // another row is reset only when a cache service is bound.
                    boolean refreshList = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        refreshList = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                            refreshList = true;
                        }
                    }
                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: {
                // Remove from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deletion goes through the bound cache service when there is one,
                        // otherwise through a DELETE intent to AudioCacheService.
                        if (cacheService != null) {
                            // Simple remove-from-cache
                            cacheService.deleteItem(audioItem.uri);

                        } else {
                            intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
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

        // Deferred to after the switch so groups 14 and 15 share a single playTrack call.
        if (playIndex) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio164677_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The control stub is swapped for the radio control layout; setInflatedId(-1) keeps the
        // inflated root's own id, so later findViewById calls for the control views still work.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already held, then all three route taps to onClick.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station index is chosen only once; -1 is the unset marker.
        if (accentColor == -1) {
            accentColor = StationNames.getDefaultIndex(this);
        }

        // Set when the track info dialog was showing or its data was still being fetched
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a fetch was still running, which also counts as pending
            // track info.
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
            // Restores the last status line straight away so the title does not flash empty after
            // rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch; on recreation the bundle exists and the extra
        // is ignored, so rotating the screen does not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        Playlist builtList;
        // When the playlist manager is idle, an expandable list is loaded from its saved file and
        // a plain list is built from resources and shown at once; when the manager is busy its
        // broadcast will deliver the list later.
        if (!Radio164677_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio164677_track_types, R.array.Radio164677_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxPlaylistAge = 0;
                // The saved file may be at most 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) old;
                // while track info is open or pending, 0 is passed instead.
                if (!showingTrackInfo && !trackInfoPending) {
                    maxPlaylistAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylistFromFile(maxPlaylistAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio164677/radio_playlist_59";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio164677_track_files, R.array.Radio164677_track_titles, R.array.Radio164677_track_descriptions, R.array.Radio164677_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = resolvePlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                builtList = tracksBuilder.build();
                playlist = builtList;
                refreshList();
            }
        } else {
            // During a manager run the expandable flag is recomputed only on a fresh launch, since
            // otherwise it was restored from the bundle; a running expansion shows the refresh
            // progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio164677_track_types, R.array.Radio164677_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio164677_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout v = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, v);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the tint from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog d = null;

        switch (id) {
            case 2: {
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                d = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                // Both OK and cancel clear showingTrackInfo so the dialog is not
                                // reopened after recreation.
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
                // Getting track info
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes dialog 3, so the next
                        // showDialog(3) creates it fresh and onPrepareDialog starts a new fetch;
                        // when no task is running the cancel changes nothing here.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                d = progress;
                break;
            }

            default: {
                d = super.onCreateDialog(id);
                break;
            }
        }

        return d;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Keeps or removes the share and refresh items according to the flags, and replays a
        // progress request that came in before the menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAsAction) {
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
            // Holding the refresh item lets startRefreshProgress and stopRefreshProgress expand
            // and collapse its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the base class overload that takes the inflater, with false as its last
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout v = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, v);
    }

    @Override
    public void onDestroy() {
        // Stops any metadata fetch so its result is not delivered to a destroyed activity, and
        // drops the service reference.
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
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.refresh: {
                // Remembers the scroll position before asking the playlist manager to rebuild the
                // list.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share: {
                String nowPlayingText = "";
                // The share text prefers the service's now-playing text unless it is the no_track
                // placeholder, and adds the URI when the current item is remote. Without a loaded
                // service track it falls back to the playlist's current item, and with nothing at
                // all to the station name.
                if (audioService != null && audioService.hasTrack()) {
                    String status = audioService.getNowPlayingText();
                    if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, status);
                    }

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + item1.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());

                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction());
                    intent.setClass(this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat items count as handled only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);

        StreamInfoTask streamTask;
        AssetInfoTask assetTask;
        UrlInfoTask urlTask;

        TextView titleText;
        TextView albumText;
        TextView artistText;
        TextView yearText;
        TextView shoutcastText;
        TextView descriptionText;

        View albumHeading;
        View artistHeading;
        View yearHeading;
        View shoutcastHeading;
        View descriptionHeading;

        View albumLine;
        View artistLine;
        View yearLine;
        View shoutcastLine;
        View descriptionLine;

        String fileName;

        AudioItem item;

        switch (id) {
            case 2: {
                // Each optional field shows its heading, divider line and text together when the
                // value is non-empty, and hides all three otherwise, so no empty section is left
                // in the dialog.
                if (showingTrackInfo && trackInfoView != null) {
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String trackTitle = trackInfoTitle;
                        // A null or empty title shows the track_has_no_title text instead.
                        if (trackTitle == null || trackTitle.length() <= 0) {
                            trackTitle = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(trackTitle);
                    }

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
                    artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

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

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine = trackInfoView.findViewById(R.id.album_line);
                    albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine = trackInfoView.findViewById(R.id.year_line);
                    yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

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
                            // The scroll is posted so it runs after the description has been laid
                            // out; run at once, there would be nothing yet to scroll.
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
            }

            case 3: {
                item = pendingItem;
                if (item != null) {
                    // Live streams are queried only when their URI differs from lastBadHtml; a
                    // matching URI goes straight to showTrackInfo with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.Listener callback = new Radio164677$15(this, item);
                            streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }

                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new Radio164677$16(this, item);
                        // Bundled assets are read through a file descriptor from the asset
                        // manager, and other items by URL; both tasks report through the same
                        // callback.
                        if (item.isAsset()) {
                            assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;
                            try {
                                fileName = item.uri;
                                // Asset paths are prefixed with the playlist folder, or with the
                                // default folder when there is no playlist; an empty folder leaves
                                // the bare file name.
                                String pathName = (playlist != null ? playlist.folder : "Radio164677/radio_playlist_59");
                                if (pathName != null && !"".equals(pathName)) {
                                    fileName = pathName + "/" + fileName;
                                }
                                assetTask.execute(getAssets().openFd(fileName));

                            } catch (IOException e) {
                                // If the asset cannot be opened the fetch state is cleared and the
                                // removal of dialog 3 is posted, so it happens after the current
                                // show call returns, followed by an error toast.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Radio164677.this, R.string.error_track_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            urlTask = new UrlInfoTask(callback);
                            infoTask = urlTask;
                            urlTask.execute(item.uri);
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed through a posted runnable and an error is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio164677.this, R.string.error_track_info, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // An empty results array, which can happen when the request is interrupted, counts
                // as a refusal.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Radio164677_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromFile(86400000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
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
        super.onSaveInstanceState(state);
        // Written only when a fetch is pending, so its absence on restore means no fetch.
        if (pendingItem != null) {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        sourceMode = PodcastPreferences.getPlayerType(this);

        Intent intent;
        IntentFilter filter;

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                // BIND_AUTO_CREATE creates the service if it is not running; the reply arrives in
                // audioConnection.onServiceConnected.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Playback broadcasts: state, now-playing text, position, track change and error; all go
        // to AudioServiceReceiver.
        if (audioReceiver == null) {
            filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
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
            filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results (loaded, not loaded, saved, expanded, error) go to
            // PlaylistManagerReceiver.
            filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio164677.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio164677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio164677.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio164677.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio164677.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Radio164677_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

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

        // Dropping the cached views forces a fresh lookup, and a null title view makes
        // updatePlaybackUi rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int bodyTextRgb) {
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null) {
                v.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(bodyTextRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the share text for one item: the title followed by whichever of album, artist and
     * year are non-empty in parentheses, then the URI for remote items. Title "Song" with an empty
     * album, artist "Band" and year "1999" gives "Song (Band, 1999)". An item without a title uses
     * its URI, and the result is wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingTitle = "";
        if (item != null) {
            String base = item.title;
            if (base != null && base.length() > 0) {
                nowPlayingTitle = base;

                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean albumOK = (album != null && album.length() > 0);
                boolean artistOK = (artist != null && artist.length() > 0);
                boolean yearOK = (year != null && year.length() > 0);
                if (albumOK || artistOK || yearOK) {
                    nowPlayingTitle = nowPlayingTitle + " (";

                    if (albumOK) {
                        nowPlayingTitle = nowPlayingTitle + album;

                        if (artistOK) {
                            nowPlayingTitle = nowPlayingTitle + ", " + artist;
                        }
                        if (yearOK) {
                            nowPlayingTitle = nowPlayingTitle + ", " + year;
                        }
                    } else {
                        if (artistOK) {
                            nowPlayingTitle = nowPlayingTitle + artist;
                            if (yearOK) {
                                nowPlayingTitle = nowPlayingTitle + ", " + year;
                            }
                        } else {
                            if (yearOK) {
                                nowPlayingTitle = nowPlayingTitle + year;
                            }
                        }
                    }
                    nowPlayingTitle = nowPlayingTitle + ")";
                }

                if (item.isRemote()) {
                    if (nowPlayingTitle.length() > 0) {
                        nowPlayingTitle = nowPlayingTitle + " ";
                    }
                    nowPlayingTitle = nowPlayingTitle + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingTitle = item.uri;
                }
            }
        }

        nowPlayingTitle = getString(R.string.listening_to, nowPlayingTitle);

        return nowPlayingTitle;
    }

    /**
     * Before Android 6.0 there is no runtime write-settings check, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * True for a non-null URI that differs from lastBadHtml, so a null URI is never queried.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only when a cache service is bound, the name is non-empty and the file at the cache's
     * path for it exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * A missing telephony service counts as available, so only a device that reports
     * PHONE_TYPE_NONE loses the ringtone option.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return true;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Stores the pending sound request, then asks for confirmation; OK opens the system
     * write-settings page for this package with request code 50, whose result onActivityResult
     * handles, while cancel, dismissal or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            // Negative button was clicked
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }

                        case DialogInterface.BUTTON_POSITIVE: {
                            // Launch settings
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        default: {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }

            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Setting a sound needs the external storage write permission. Without it a runtime request is
     * made using the sound type as request code, after a rationale dialog when the platform asks
     * for one, and the method returns with the request left pending for
     * onRequestPermissionsResult. With it the type maps to a RingtoneManager type and the pending
     * state is cleared.
     */
    private void setAsSound(final int type, int index) {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        // Negative button was clicked
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }

                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Radio164677.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    }

                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }

                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission now.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
            return;
        }

        switch (type) {
            case 1: {
                setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case 2: {
                setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case 3: {
                setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks storage, playlist, index, stream type and phone support, then hands the item, its
     * folder and the RingtoneManager type to SetRingtoneService; its outcome comes back as
     * broadcasts to SetRingtoneReceiver.
     */
    private void setItemAsSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);
                if (item != null) {
                    // A live stream has no file to copy, so it cannot become a sound of any type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones are refused on devices without a phone radio, while notification
                    // and alarm sounds are still allowed.
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; a dismissal
     * without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Empty or null text shows nothing; otherwise the one stored Toast has its text replaced and
     * is shown again.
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
     * Applies the shuffle mode to the local playlist and to the service's playlist when they are
     * separate objects, then stores its name under PLAYLIST_MODE with commit, which writes
     * synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets repeat on the service, which keeps its own copy, and on the local playlist, then stores
     * the name under REPEAT_MODE and optionally shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Works out the tint for the controls: with -1 the primary colour comes from the toolbar theme
     * attribute, otherwise the given swatch text colour is used. The secondary colour is derived
     * from the theme when one exists. Play, pause, stop and both texts are then tinted with the
     * primary colour.
     */
    private void applyToolbarColor(int swatchTextRgb) {
        if (swatchTextRgb == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResId));
            }
        } else {
            primaryColor = swatchTextRgb;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResId), primaryColor);
        }
        ImageView v = (ImageView)findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        v = (ImageView)findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView)findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(primaryColor);
        }
        t = (TextView)findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(primaryColor);
        }
        v = (ImageView)findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON file, passing the maximum age
     * allowed; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio164677.PlaylistManager.action.LOAD", null, this, Radio164677_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio164677_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives a finished metadata fetch: it clears the fetch state at once, then on the main
     * thread removes the progress dialog, fills the track info fields and opens dialog 2. With
     * null or empty stream info only the item's title is used; otherwise the song title is added
     * after two line breaks and the server status lines fill the stream section.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String displayText = "";
                    if (info == null || info == StreamInfo.empty()) {
                        // Use the info we had first
                        trackInfoTitle = item.title;
                        displayText = "";
                    } else {
                        String newLine = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online; the listener and bitrate lines
                        // follow, each on its own line.
                        displayText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newLine + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newLine + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = displayText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String result;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = getString(R.string.ringtone);
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                result = getString(R.string.notification_sound);
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                result = getString(R.string.alarm_sound);
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return result;
    }

    /**
     * Gives "radio_event".
     */
    private static String getEventName() {
        return ("Radio" + "_").toLowerCase() + "event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays: a shell playlist
     * carrying folder, modes and id is stored as the manager's current playlist first, then the
     * EXPAND intent names the arrays and asks for a save afterwards. The result arrives as
     * PLAYLIST_EXPANDED or an ERROR broadcast, and the refresh progress runs until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio164677.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio164677_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio164677/radio_playlist_59";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = resolvePlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist thisPlaylist = builder.build();
        Radio164677_PlaylistManager.setCurrentPlaylist(thisPlaylist);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio164677_track_files);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio164677_track_titles);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio164677_track_descriptions);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio164677_track_types);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio164677_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Puts the current playlist into the list, creating the adapter on first use, and restores the
     * scroll. When a service is bound it also consumes a pending auto-play: autoPlayTrack takes
     * priority over refreshPending, and either one plays only if the service is stopped or paused
     * on a different playlist, so an ongoing track is not interrupted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio164677));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean thisList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !thisList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                refreshPending = false;

            } else {
                if (refreshPending) {
                    boolean thisList = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !thisList)) {
                        playTrack(0);
                    }
                    refreshPending = false;
                }
            }
        }
    }

    /**
     * Preferences file shared by the audio screens for shuffle and repeat; the list scroll
     * position is kept separately in this activity's own preferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Shuffle comes from the local playlist first, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode resolvePlaylistMode() {
        Playlist.ShuffleMode mode = null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Scrolls to the saved first visible row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        int listIndex;
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            listIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0, plus the
     * playlist's playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Makes the index current, then starts it on the service with this playlist attached. The item
     * is checked through the adapter, so an index the adapter cannot resolve starts nothing.
     * Nulling the title view makes the next update rewrite it. If the binding was lost, the play
     * intent is also used to bind again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        Intent intent;
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                intent = new Intent(audioService.getPlayAction());
                intent.setClass(this, audioService.getClass());
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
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
     * True when a service is bound and its playlist is the same list as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent starts,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio164677.PlaylistManager.action.SAVE", null, this, Radio164677_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio164677_playlist.json");
        Radio164677_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands a reloaded playlist to the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist refreshedPlaylist) {
        // If the service holds a different list object that is still the same logical list, the
        // refreshed list is given the service's current track: the service's own index when it
        // still points at the playing item, otherwise the item's position in the new list, falling
        // back to the first entry with the same URI. A list that is not the same is left
        // untouched. The playback state is copied before the swap.
        if (audioService != null && refreshedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(refreshedPlaylist)) {
                        return;
                    }
                    // Avoid unnecessarily changing the current index
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(servicePlaylistIndex),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            servicePlaylistIndex = refreshedPlaylist.indexOf(serviceItem);
                            if (servicePlaylistIndex == -1) {
                                // Try for another instance of the same track, if any
                                servicePlaylistIndex = refreshedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the refreshed list's own current
                    // index unchanged.
                    if (refreshedPlaylist.isValidIndex(servicePlaylistIndex)) {
                        refreshedPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                refreshedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(refreshedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Expands the refresh item's action view to show progress, or records the request in
     * progressWhenReady when the menu does not exist yet.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if there is one and drops any deferred request.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Brings the control row in line with the service, but only when the service is playing this
     * playlist: title if not yet shown, position text, a restarted once-per-second updater while
     * playing, and the play/pause buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String currentTime = "0:00";
                if (position != -1) {
                    currentTime = TimeFormatter.format(position);
                }
                setCurrentTimeText(currentTime);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Remembers the text in statusText even when the title view cannot be found, so it survives
     * recreation.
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
     * The pause button shows only while the service is playing this playlist; in every other case
     * play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean buttonsVisible = false;

        if (isPlaying) {
            if (isPlayingThisPlaylist()) {
                buttonsVisible = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (buttonsVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (buttonsVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Looks up the time view on first use; the lookup can fail before the control row is inflated,
     * in which case the text is dropped.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Registered nowhere in this class, and its onReceive has an empty body.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reflects service broadcasts on the screen, ignoring all of them unless the service is
     * playing this playlist. The state extra is parsed with Enum.valueOf, which throws for a name
     * that is not a PlaybackState.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // It's not for us
                return;
            }

            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // While preparing, the title is refreshed, pause is shown and the position is
                    // reset to zero before any progress arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // On stop the seek bar is looked up if needed and reset, and a real track
                    // title is blanked, while the no_track placeholder is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused starts the blinking time text, which the other states stop.
                    case Paused:
                        updatePlayPauseButtons(false);
                        titleBlinker.start();
                        break;

                    default: {
                        break;
                    }
                }
                // Every state change redraws the list so the rows can show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                int value;

                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    value = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(value);
                    setCurrentTimeText(TimeFormatter.format(value));
                } else {
                    value = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(value));
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no_track placeholder; while stopped, a text that would
                // replace a real title is blanked instead, matching the Stopped state handling.
                String value = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                if (value == null || value.length() == 0) {
                    value = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Blank the title while stopped
                            value = "";
                        }
                    }
                }
                setTrackTitle(value);
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                // Errors replace the track title with the service's message; a missing message
                // leaves the title as it was.
                String message = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the main thread and returns true when any
     * entry changed, so onPostExecute can redraw the list. The activity field must be set before
     * execute, because doInBackground reads its playlist, cache and service through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio164677 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean isPlayback;
            AudioItem current;
            int sz;
            String itemUri;
            CacheItem.CacheState state;
            boolean removeItem;
            boolean probablyNeedsUpdate = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // cacheMusic decides whether pinned or downloaded entries with existing files are
                // kept; wifiOnly decides whether QUEUED entries are started.
                boolean cacheMusic = NetworkState.isWifi();
                boolean wifiOnly = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // Playback flags are applied only when the service is playing this playlist;
                    // otherwise an empty item stands in as current, so no row matches it.
                    isPlayback = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    if (isPlayback) {
                        current = activity.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }
                    sz = activity.playlist.size();
                    for (int i = 0; i < sz && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            itemUri = item.uri;
                            boolean isCurrent = AudioItem.areSame(item, current);
                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                // A pinned entry loses its pin when caching is off or its file is
                                // gone.
                                if (cacheItem.pinned) {
                                    removeItem = !(cacheMusic && activity.cachedFileExists(cacheItem.fileName));
                                    if (removeItem) {
                                        activity.cacheService.setItemPinned(itemUri, false);
                                        probablyNeedsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    removeItem = !(cacheMusic && activity.cachedFileExists(cacheItem.fileName));
                                    if (!removeItem) {
                                        activity.cacheService.setItemPinned(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    probablyNeedsUpdate = true;
                                }
                                state = cacheItem.state;
                                // Queued downloadable, non-live items are started; otherwise stale
                                // PLAYING or STREAMING marks on rows that are not the current
                                // track are reset to STOPPED.
                                if (wifiOnly && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else {
                                    if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                        if (!isPlayback || !isCurrent) {
                                            activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STOPPED);
                                            probablyNeedsUpdate = true;
                                        }
                                    }
                                }
                            }
                            // The current track is marked STREAMING, PLAYING or PAUSED from the
                            // service; in any other service state it is skipped without setting
                            // the update flag.
                            if (isPlayback && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.PAUSED);
                                    } else {
                                        continue;
                                    }
                                }
                                probablyNeedsUpdate = true;
                            }
                        }
                    }
                } else {
                    // With no service only the pin and download reconciliation runs, as no row can
                    // be current.
                    sz = activity.playlist.size();
                    for (int i = 0; i < sz && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            itemUri = item.uri;
                            if (activity.cacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(itemUri);
                                if (cacheItem.pinned) {
                                    removeItem = !(cacheMusic && activity.cachedFileExists(cacheItem.fileName));
                                    if (removeItem) {
                                        activity.cacheService.setItemPinned(itemUri, false);
                                        probablyNeedsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    removeItem = !(cacheMusic && activity.cachedFileExists(cacheItem.fileName));
                                    if (!removeItem) {
                                        activity.cacheService.setItemPinned(itemUri, true);
                                    } else {
                                        activity.cacheService.setItemState(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    probablyNeedsUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            return probablyNeedsUpdate;
        }

        @Override
        protected void onPostExecute(Object o) {
            // The Boolean from doInBackground; a cancelled task redraws nothing.
            Boolean priority = (Boolean) o;

            if (!isCancelled()) {
                if (priority) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * On connection the cache service is taken from the binder's reference, switched to its data
     * file and asked to load this playlist's cache file; disconnection clears the bound flag and
     * the cache info.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) service;
            cacheService = binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchToFile("audio_cache.dat");
            cacheService.requestLoad("Radio164677_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheInfo = null;
        }

    };

    /**
     * On connection the controls are refreshed and a paused track starts the blink. If the service
     * already holds the same playlist, the activity adopts the service's object so both share one
     * list; if the service has none, it receives this one. A pending auto-play or refresh then
     * starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) service;
            audioService = binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    titleBlinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    // The service has no list yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else {
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its stale reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the local one while
     * keeping its repeat and shuffle modes and is synced to the service, a list that could not be
     * loaded triggers an expansion, and an expansion error ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist refreshedPlaylist;
            boolean thisList;
            Playlist.RepeatMode origRepeatMode;
            Playlist.ShuffleMode origShuffleMode;
            String statusText;
            PlaylistStatus status;

            if ("com.qualato.Heavy.Metal.Radio.Radio164677.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced: true when the service has no
                // playlist yet or holds the same list as the old local one, so the new list should
                // follow it into the service.
                thisList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                // A loaded list keeps the current repeat mode, and shuffle comes from
                // resolvePlaylistMode, whatever the saved file held.
                origRepeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                origShuffleMode = resolvePlaylistMode();
                refreshedPlaylist = Radio164677_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The loaded list is saved straight back through the manager.
                    savePlaylist();
                    if (thisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            titleBlinker.start();
                        }
                    }
                }

            } else if ("com.qualato.Heavy.Metal.Radio.Radio164677.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();

            } else if ("com.qualato.Heavy.Metal.Radio.Radio164677.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                thisList = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                origRepeatMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                origShuffleMode = resolvePlaylistMode();
                refreshedPlaylist = Radio164677_PlaylistManager.getCurrentPlaylist();
                if (refreshedPlaylist != null) {
                    playlist = refreshedPlaylist;
                    playlist.repeatMode = origRepeatMode;
                    playlist.shuffleMode = origShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (thisList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress stops even when no list came back, so the refresh indicator cannot stay
                // on.
                stopRefreshProgress();

            } else if ("com.qualato.Heavy.Metal.Radio.Radio164677.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.qualato.Heavy.Metal.Radio.Radio164677.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // The status extra is parsed as a PlaylistStatus, and only ERROR_EXPANDING is
                    // acted on.
                    status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone results, but both branches have empty bodies, so a
     * result changes nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
