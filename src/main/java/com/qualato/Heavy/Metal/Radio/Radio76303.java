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
import android.text.format.DateUtils;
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
 * Acts as the click listener for the player buttons and as the row click and context menu listener
 * handed to each PlaylistAdapter it creates, so taps in the list arrive in onTrackClick and
 * onCreateTrackContextMenu.
 */
public class Radio76303 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean firstLaunch = true;
    /**
     * A single static ThemeChecker serves every instance; isParentReachable asks it about the
     * "material" theme.
     */
    private static AndromoActivity.ThemeChecker parentResolver = new AndromoActivity.ThemeChecker();
    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultIndex; it selects the station
     * name used in share text when no track text is available.
     */
    int themeIndex = -1;
    /**
     * Background cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    private LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private Playlist playlist;
    private CacheTask cacheHelper;
    /**
     * Request code of a set-as-sound action waiting on a permission: 1 ringtone, 2 notification, 3
     * alarm, -1 none. It and pendingTrackIndex are set and cleared together throughout this class.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row for the pending set-as-sound action, or -1 when none is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created lazily and reused by showToast, so a new message replaces the text of the toast
     * already on screen instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and for the title and time text; applyThemeColors
     * replaces it with a theme color or the toolbar swatch tint.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * True between onServiceConnected and onStop or a disconnection; playTrackAt checks it to
     * decide whether it must bind before updating the controls.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued, so onStart does not bind again before the connection
     * callback arrives; onStop resets it together with serviceBound.
     */
    private boolean bindRequested = false;
    private boolean cacheConnected;
    // context menu flags
    private boolean ringtoneMenuEnabled = false;
    /**
     * Each context menu switch gates both adding its entry in onCreateTrackContextMenu and acting
     * on it in onContextItemSelected; ringtone, notification and alarm start false, share starts
     * true.
     */
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true the share item stays in the options menu and is forced to show as an action with
     * its icon; when false the item is removed.
     */
    private boolean shareActionEnabled = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Flipped on each blinker tick, so the time text alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so results posted from task callbacks run
     * their UI work on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Set while the activity hands over state for a configuration change; onPause clears it again.
     */
    private boolean retainingConfig;
    private int displayRotation = -1;
    /**
     * Row requested by the launching intent's "AutoPlayTrack" extra, -1 for none; it is played at
     * most once, when both the playlist and the service are ready, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    private TextView trackTitleView;
    /**
     * Last text put in the title, kept even when the view is missing, so it can be saved and
     * restored and compared with R.string.no_track.
     */
    private String statusText;
    /**
     * Request to start row 0 once the service is ready; onCreate sets it false and each consumer
     * clears it after acting on it.
     */
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    /**
     * Remembers that the refresh animation was requested before the menu item existed;
     * onCreateOptionsMenu replays the request once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; it is set only for playlists that can be
     * expanded.
     */
    private boolean needRefreshAction;
    /**
     * Refresh item found in onCreateOptionsMenu, or null when it was removed or the menu is not
     * built yet, in which case the animation calls do nothing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Text for the track info dialog, filled by showTrackInfo or the tag callback, read by
     * onPrepareDialog for dialog 2, and kept across recreation through the saved instance state.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * True while the track info dialog should display its content; the dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched while dialog 3 is up; it is parcelled into the saved
     * state, so a recreated activity knows a fetch was pending.
     */
    AudioItem gettingTrackItem;
    /**
     * Running detail fetch; it is cancelled when dialog 3 is cancelled or the activity is
     * destroyed, and cleared when its result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Address compared by isNewHtml; it round-trips through the saved state under "LastBad7Html",
     * and volatile makes a write from any thread visible to the others.
     */
    volatile String lastBadHtml;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Vertical scroll of the description in the track info dialog; captured in
     * onSaveInstanceState, reapplied in onPrepareDialog, and reset to 0 for each newly fetched
     * track.
     */
    int trackInfoScrollY;
    /**
     * Set by cacheServiceConnection; while it is null, cache actions are sent as service intents
     * instead of direct calls.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * The three control buttons are looked up lazily and cached here.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * On connection it keeps the service reference, refreshes the now-playing controls, reconciles
     * the service's playlist with this one, and then consumes any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is a ServiceBinder whose serviceRef yields the service instance; the null
            // checks that follow cover a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // A paused service playing this playlist makes the time text blink, as a Paused
            // broadcast would.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs this one replaces the activity's
                // copy, so the list reflects the service's current index and state. A service with
                // no playlist or an empty one is given this one instead. A non-empty playlist of
                // another kind is left in place.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        // Each time this activity hands a playlist to the service it also sets
                        // playerType to 3, the same value it puts in PLAYER_TYPE extras.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(svcPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit row from the launching intent takes precedence over autoPlayPending;
                // both are cleared, so the track starts only once.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the last service reference stays in audioService until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService: on connect it keeps the instance, marks it connected and
     * has it switch to "audio_cache.dat" before asking it to load "Radio76303_cache.dat". On
     * disconnect both the flag and cacheHelper are cleared.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheConnected = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio76303_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            cacheHelper = null;
        }
    };

    // toggles the current time display while playback is paused
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the text when blinkVisible is set and hides it otherwise, then flips
            // the flag. It is started on Paused and stopped, with the text made visible again, on
            // Preparing, Playing and Stopped.
            if (currentTimeView != null) {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position in the seek bar and time text, and reposts itself after 1000 ms
     * while the service reports playing, so the chain ends by itself once playback stops.
     * updateNowPlaying starts it, and onStop removes it from the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 shows "0:00" rather than a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Radio76303.this.progressUpdater, 1000L);
                    return;
                }
                // Without a seek bar, only the time text is updated.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(Radio76303.this.progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds "now playing" text for sharing.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Intro", no album, artist "X", year "2001" gives "Intro (X, 2001)". For a
        // remote item, a space and item.uri follow. The parentheses appear only when album,
        // artist or year is non-empty. With no title, the path alone is used; with neither, an
        // empty string is formatted into R.string.listening_to.
        String nowPlaying = "";
        if (item != null) {
            String trackInfo = item.title;
            if (trackInfo != null && trackInfo.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Inside the parentheses, album, artist and year keep that order and are
                // comma-separated: album "A" and year "1999" with no artist give "Intro (A,
                // 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    String description = trackInfo + " (";
                    if (hasAlbum) {
                        description = description + album;
                        if (hasArtist) {
                            description = description + ", " + artist;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasArtist) {
                        description = description + artist;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                    trackInfo = description;
                }
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo += " ";
                    }
                    trackInfo += item.uri;
                }
                nowPlaying = trackInfo;
            } else {
                trackInfo = item.uri;
                if (trackInfo != null && trackInfo.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the request so the permission callbacks can resume it, then acts on the
     * WRITE_EXTERNAL_STORAGE state. When it is granted, SetRingtoneService starts at once and the
     * pending pair is cleared. When it is not, the user gets an explanation first if the platform
     * says a rationale should be shown, or is asked directly. The request code doubles as the
     * permission request code, so onRequestPermissionsResult can tell which sound type to set.
     */
    private void requestSetAsSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showPermissionDialog hands this listener to both buttons, so
                                // which tells them apart. OK asks for the permission, while Cancel
                                // and any other button drop the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field is used instead of the parameter because the
                                        // click arrives later; it holds the same code unless
                                        // another request replaced it in between.
                                        ActivityCompat.requestPermissions(Radio76303.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code starts
            // nothing but still clears the pending pair.
            switch (requestCode) {
                case 1:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Radio76303_PlaylistManager to read the saved "Radio76303_playlist.json" if it is no
     * older than maxAgeMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver expand the playlist instead.
     * onCreate passes 0 or one day, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76303.PlaylistManager.action.LOAD", null, this,
                Radio76303_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
                "Radio76303_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Clears the fetch fields first, so a later cancel of dialog 3 finds no task and does nothing.
     * It then posts to the handler to swap the progress dialog for the track info dialog. Stream
     * details fill the title and the metadata block, and artist, album and year are always reset
     * to empty here.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String metaData;
                    // StreamInfo.empty() is compared by reference, so only that exact instance
                    // means no stream data.
                    if (info != null && info != StreamInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // With a song title, the dialog title becomes the item title, a blank
                            // line and the song: item "Metal FM" and song "Song X" give "Metal
                            // FM", two separators, then "Song X".
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The metadata block holds five lines joined by the platform line
                        // separator: online or offline by whether status is non-zero, current and
                        // unique listeners, peak, maximum and bitrate.
                        metaData = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                sep +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                sep + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                sep + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                sep + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        metaData = "";
                    }
                    trackInfoShoutcast = metaData;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly fetched track starts with its description scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The mode goes to the activity's playlist and to the service's, since the two can be separate
     * objects, and is saved under "PLAYLIST_MODE" as the enum name. A null or empty toast message,
     * as the options menu passes, shows nothing.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null)
            svcPlaylist.shuffleMode = mode;
        // save shuffle mode to preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the value is stored when the method returns.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service receives the mode through setRepeatMode, while the activity's playlist field is
     * set directly. The mode is saved under "REPEAT_MODE" as the enum name, and the toast follows
     * the same empty-message rule as in applyShuffleMode.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // save repeat mode to preferences
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The click listener is registered for both OK and Cancel, so callers tell the buttons apart
     * by the which argument; the cancel listener covers dismissal by back or by a touch outside
     * the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener positiveListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveListener).setNegativeButton(android.R.string.cancel, positiveListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown and play hidden only when playback is reported and the service's playlist
     * isSameAs this one, so playback of another playlist leaves the play button shown. The buttons
     * are looked up lazily, and a missing one is skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * service's item path; CacheSyncTask calls it from its worker thread.
     */
    private boolean isCacheFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Whether the given address differs from the last one that returned bad HTML.
     */
    private boolean isNewHtml(String html) {
        // A null address is never new; while lastBadHtml is null, every non-null address is new.
        // Example: with lastBadHtml "x", "x" gives false and "y" gives true.
        boolean isNew = html != null && !html.equals(lastBadHtml);
        return isNew;
    }

    /**
     * Requests ability to edit settings.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stores the pending request and explains why permission to write system settings is
        // needed. OK opens the system screen that manages that permission for this package with
        // request code 50, and onActivityResult resumes the request from the stored pair. Cancel,
        // other buttons and dismissal drop it.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Same two-button listener pattern as in requestSetAsSound.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Hands newPlaylist to the service while keeping the service's track position. When the
     * service holds a different object that isSameAs newPlaylist, the current row comes from the
     * service's index if that row still holds the playing item; otherwise the playing item is
     * looked up, first as an item and then by its uri. A service playlist of another kind makes
     * the method return without touching the service, and with no service playlist newPlaylist is
     * handed over as is. Callers assign the playlist field beforehand, so the equals check
     * compares with newPlaylist itself.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.equals(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = svcPlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            // find by item first, then by path
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // Results that are not valid indexes, such as -1, leave newPlaylist's own
                    // current index in place.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the service's playback state lets the list show the playing row's state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored.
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
     * A color of -1 means no tint was supplied. The primary color is then read from the
     * toolbar_theme attribute, and it keeps its previous value when that attribute is unset. The
     * secondary color is derived from the same theme and the primary color. The primary color
     * tints the play, pause and stop icons with SRC_IN and colors the title and time text.
     * onCreate passes -1, and onToolbarSwatchReady passes the swatch title tint.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                primaryColor = color;
            }
        } else
            primaryColor = color;
        secondaryColor = primaryColor;
        int newTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (newTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, newTheme), primaryColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks external storage, the playlist, the row and the track kind in that order, and shows a
     * long toast for the first failure. It then starts SetRingtoneService with the item, the
     * playlist folder and the sound type, and the outcome arrives through SetRingtoneReceiver.
     * Callers here pass only the three RingtoneManager types that getSoundTypeName accepts.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            // A row that is not a valid index leaves audioItem null and ends in the
            // could-not-get-item toast.
            if (playlist.isValidIndex(trackIndex))
                audioItem = playlist.getItem(trackIndex);
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem != null) {
            // don't set ringtone to a live stream
            if (audioItem.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

            } else if (!(hasPhoneRadio()) && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                // Reached only for the ringtone type on a device without phone capability;
                // notification and alarm sounds are allowed there.
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

            } else {
                // start service
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(serviceIntent);
            }
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves this playlist's current row first, even when no service exists. Playback starts only
     * if the adapter has an item at that row and the service reference is set. The play intent
     * carries the row in TRACK_INDEX. When the service is not bound yet, the same intent is used
     * to bind, and onServiceConnected refreshes the controls.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updateNowPlaying look the view up again and
            // fetch the new track's text, since it sets the title only while the view is not
            // cached.
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text can still be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * Returns "radio_event": "Radio" lowercased, followed by "_event".
     */
    private static String getEventName() {
        String eventName = "Radio";
        return eventName.toLowerCase() + "_event";
    }

    /**
     * Asks Radio76303_PlaylistManager to build the playlist from the four track resource arrays
     * and save it afterwards. A playlist object carrying only the folder, modes and id is handed
     * over first through the static setLoadedPlaylist. The result arrives as PLAYLIST_EXPANDED or
     * as an ERROR broadcast with status ERROR_EXPANDING, and either one stops the refresh
     * animation started at the end.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76303.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio76303_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio76303/radio_playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle is carried over from the current playlist or service, while repeat starts OFF
        // here; PlaylistManagerReceiver then reapplies the current repeat mode to the delivered
        // result.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        Radio76303_PlaylistManager.setLoadedPlaylist(playlist);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio76303_track_files);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio76303_track_titles);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio76303_track_descriptions);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio76303_track_types);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
                "Radio76303_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * On the first call it creates the adapter, using this activity for both listeners and the
     * radio row layout; later calls only swap in the current playlist. The saved scroll position
     * is then reapplied. With a service present it also consumes autoplay: the row starts only
     * when the service is stopped, or paused on a playlist other than this one, so playback in
     * progress is not interrupted.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76303);
            recyclerView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean playModeMismatch = false;
            boolean isPlaylistMatch;

            // Example: autoPlayTrack 2 with the service paused on this same playlist plays
            // nothing, yet autoPlayTrack is still reset to -1.
            if (autoPlayTrack >= 0) {
                Playlist svcPlaylist = audioService.getPlaylist();
                isPlaylistMatch = playlist.isSameAs(svcPlaylist);
                if (audioService.isStopped()) {
                    playModeMismatch = true;
                } else if (audioService.isPaused()) {
                    if (!isPlaylistMatch)
                        playModeMismatch = true;
                }
                if (playModeMismatch)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist svcPlaylist = audioService.getPlaylist();
                isPlaylistMatch = playlist.isSameAs(svcPlaylist);
                if (audioService.isStopped()) {
                    playModeMismatch = true;
                } else if (audioService.isPaused()) {
                    if (!isPlaylistMatch)
                        playModeMismatch = true;
                }
                if (playModeMismatch)
                    playTrackAt(0);
            }
            // Reached whenever both playlist and service exist, so a pending request is dropped
            // even when nothing started; without a service, autoPlayTrack stays set for
            // onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Private preference file, named for the audio activity, that holds the saved shuffle and
     * repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Takes the mode from this playlist first, then from the service, and falls back to SEQUENTIAL
     * when neither exists.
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
     * The row index lives in this activity's own preferences under "listIndex", default 0, and is
     * applied only when the layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state name and current row; commit writes them at once.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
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
     * True when the service holds a playlist that isSameAs this one; play state is not checked, so
     * a paused or stopped service still counts.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            playing = playlist.isSameAs(svcPlaylist);
        }
        return playing;
    }

    /**
     * Below Android M the permission comes with installation, so true is returned without asking.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    /**
     * Whether the device has phone capability.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager phoneManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as a phone-capable device; otherwise any phone
        // type except NONE counts.
        boolean hasPhone = phoneManager == null ||
                phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * Do we have read/write access to external storage?
     */
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only or removed storage returns false.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * With the refresh item present, its action view is expanded at once; otherwise the request
     * waits in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Clears a deferred request too, so a menu built later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service's playlist is this one. With a track it shows the position
     * and restarts the one-second progress chain, removing any pending run first so only one chain
     * runs. Without a track it shows "0:00". In both cases the play and pause buttons follow the
     * service's playing flag.
     */
    private void updateNowPlaying() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ?
                        TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is passed to the manager through the static setLoadedPlaylist before the SAVE
     * intent starts; the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76303.PlaylistManager.action.SAVE", null,
                this, Radio76303_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
                "Radio76303_playlist.json");
        Radio76303_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onTrackClick(int row) {
        // Negative rows are ignored.
        if (row < 0)
            return;
        playTrackAt(row);
        Radio76303.getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry names its action by group id and carries the row as its item id;
     * onContextItemSelected reads both back. Only valid rows get a menu. Track info appears only
     * when the row has an item, and the ringtone entry also needs phone capability.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int row) {
        if (playlist != null && playlist.isValidIndex(row)) {
            AudioItem contextAudioItem = playlist.getItem(row);
            if (contextAudioItem != null) {
                AudioItem item = contextAudioItem;
                menu.setHeaderTitle(item.title);
                menu.add(6, row, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, row, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, row, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, row, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, row, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76303_activity_title);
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
        String[] values = getResources().getStringArray(R.array.activity_000_classes);
        return values;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen. If the permission is now held, the
     * pending request resumes through the storage permission step; otherwise it is dropped. Other
     * codes only reach the superclass, which is called for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        requestSetAsSound(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                // ignore
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist to the service and starts its current row, or row 0 without a
     * playlist. Previous and next go to the service when it is on this playlist; otherwise they
     * only move this playlist's current row and redraw the list. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int btnId = view.getId();
        if (btnId == R.id.play) {
            if (audioService != null) {
                Intent intent;

                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                Radio76303.getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (btnId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (btnId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

        } else if (btnId == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (btnId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else if (btnId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

        } else if (btnId == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF, so the next tap selects ONE_TRACK.
            switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches on group id, with the item id holding the row: 6 track info, 1 to 3 set as sound,
     * 4 share, 11 download and play, 12 download, 13 cancel download, 14 and 15 play, 16 pause, 17
     * stop, 18 reset the cached size, 19 delete. Handled groups return true, and unknown groups go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // an ID of -1 is a heading click, not a menu item click
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        } else {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            gettingTrackItem = audioItem;
                            // Dialog 3's onPrepareDialog starts the fetch for gettingTrackItem, so
                            // the field must be set before showDialog.
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Write-settings permission is checked before storage permission; the
                        // write-settings path later rejoins requestSetAsSound with the same code
                        // and row.
                        if (canWriteSettings()) {
                            requestSetAsSound(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsSound(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestSetAsSound(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        String message;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                // When the built text is empty, the station name chosen by
                                // themeIndex is shared instead.
                                if (nowPlaying.length() == 0) {
                                    message = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                                } else {
                                    message = nowPlaying;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        // Only downloadable items that are not live streams can be downloaded.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Distinct request codes from RequestCodes.next keep the play and load
                            // PendingIntents from being matched with each other or with earlier
                            // ones.
                            int pendingIntentId = RequestCodes.next();

                            Playlist audioPlaylist = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                            if (audioPlaylist != null)
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", audioPlaylist.id);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio76303_PlaylistManager.getKeyPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
                            }
                            // add an intent to send to PlaylistManager to load the playlist if needed
                            Intent load = Radio76303_PlaylistManager.createLoadIntent(this,
                                    "Radio76303_playlist.json");
                            int flags = 0;
                            PendingIntent pendingLoad = PendingIntent.getService(this,
                                    RequestCodes.next(), load, flags);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
                            PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, intent, flags);
                            if (pendingIntent != null) {
                                // With the cache service bound it is called directly; otherwise
                                // the same download with autoplay is requested through a DOWNLOAD
                                // intent that carries the play PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                Radio76303.getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Same bound-or-intent split as group 11, but with autoplay off and no
                            // play intent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                            audioCacheService.cancelDownload(audioItem.uri);
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(itemId);
                    Radio76303.getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        // Pause and stop act only when the service is on this playlist and the row
                        // is its current one, so the entry on any other row does nothing.
                        if (playlist.isSameAs(svcPlaylist) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist svcPlaylist = audioService.getPlaylist();
                        if (playlist.isSameAs(svcPlaylist) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean requeued = false;
                        Playlist svcPlaylist = audioService.getPlaylist();
                        // For the row the service is on, playback stops before the cached size is
                        // set to 0; for other rows only the size is set. The list is redrawn only
                        // when a size was set.
                        if (playlist.isSameAs(svcPlaylist) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }
                            requeued = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            requeued = true;
                        }
                        if (requeued) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // Without a bound cache service, deletion is requested by a DELETE
                            // intent; otherwise it is called directly.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
    }

    /**
     * Inflates the radio controls into their stub, wires the buttons, sets up the list and
     * restores saved state. It then obtains the playlist: if the playlist manager is already
     * loading or expanding, its broadcast will deliver the result; if the track list cannot be
     * expanded, the playlist is built from the resource arrays and shown; otherwise a saved
     * playlist is loaded. Finally it loads the ad, records the display rotation and applies theme
     * colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio76303_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null)
                stub.setVisibility(View.GONE);
        }
        // events
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes do not alter its own size, so it need not
        // lay itself out again for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = StationNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch interrupted by recreation counts as restoring track info, so the saved
            // playlist is then accepted regardless of age.
            if (gettingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                    savedInstanceState.getString("StatusText");
            // A restored title text is shown again at once.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // track to play automatically, if requested
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after a rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Radio76303_PlaylistManager.isLoadingOrExpanding(this)) {
            // check whether the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio76303_track_types,
                    R.array.Radio76303_track_files);
            // A list that cannot be expanded is built directly from resources and shown, and it
            // gets no refresh action.
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio76303/radio_playlist_2";
                builder = builder.fromResources(this,
                        R.array.Radio76303_track_files,
                        R.array.Radio76303_track_titles,
                        R.array.Radio76303_track_descriptions,
                        R.array.Radio76303_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            } else {
                // Expandable playlists get the refresh action, which rebuilds the list through
                // expandPlaylist.
                needRefreshAction = true;
                long maxAgeMilliseconds;
                if (showingTrackInfo || restoringTrackInfo) {
                    // accept any saved playlist
                    maxAgeMilliseconds = 0;
                } else {
                    // accept a saved playlist up to one day old
                    maxAgeMilliseconds = 86400000;
                }
                loadPlaylist(maxAgeMilliseconds);
            }
        } else {
            // On recreation, playlistExpandable and needRefreshAction were already restored from
            // the bundle, so they are computed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio76303_track_types,
                        R.array.Radio76303_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion restarts the refresh animation, deferred until the menu exists.
            if (Radio76303_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
        // The current display rotation is stored in displayRotation when a default display is
        // available.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 holds the track info view, which is kept in trackInfoView and filled each time in
     * onPrepareDialog; its OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate
     * progress dialog whose cancel stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog trackInfoDialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                return trackInfoDialog;
            case 3:
                ProgressDialog getTrackInfoDialog = new ProgressDialog(this);
                getTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                getTrackInfoDialog.setIndeterminate(true);
                getTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch runs; once a result has cleared trackInfoTask, a
                        // cancel changes nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return getTrackInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * When enabled, share is forced to show as an action with its icon; otherwise it is removed.
     * The refresh item is kept only when needRefreshAction is set, and a deferred animation starts
     * once the item is found. Otherwise refreshMenuItem is cleared, so later animation calls do
     * nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean show = super.onCreateOptionsMenu(inflater, menu, false);
        return show;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * Cancels a running fetch and drops the pending item and the service reference before the
     * superclass finishes destruction.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true. The shuffle items leave handled false, so their result comes from
     * the superclass after the mode is applied. The repeat items count as handled only when a
     * playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshPlaylistAdapter can restore it
                // once the expanded playlist arrives.
                saveScrollPosition();
                expandPlaylist();
                Radio76303.getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String message = "";
                // Share text prefers the service's now-playing text unless it is empty or equals
                // R.string.no_track, and appends the uri for a remote item. Failing that, the
                // playlist's current item is described, and last of all the station name is used.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying;
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (message.length() > 0)
                            message += " ";
                        message += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
            }
            handled = true;
            break;
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // tell the audio service to stop playback
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (handled)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Scroll position and playback state are saved each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * For dialog 2, each section for artist, album, year, stream details and description shows its
     * heading, separator line and text only when its string is non-empty, and hides all three
     * otherwise; the title falls back to R.string.track_has_no_title. For dialog 3 it starts the
     * fetch whose result replaces the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text;
                    View areaView;

                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        String trackTitle;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            trackTitle = trackInfoTitle;
                        else
                            trackTitle = getString(R.string.track_has_no_title);
                        text.setText(trackTitle);
                    }

                    areaView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (areaView != null)
                            areaView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (areaView != null)
                            areaView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    areaView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (areaView != null)
                            areaView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (areaView != null)
                            areaView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    areaView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (areaView != null)
                            areaView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (areaView != null)
                            areaView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    areaView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (areaView != null)
                            areaView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (areaView != null)
                            areaView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    areaView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (areaView != null)
                            areaView.setVisibility(View.VISIBLE);
                        if (lineView != null)
                            lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the text has been laid out,
                                // when the scroll view knows its content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (areaView != null)
                            areaView.setVisibility(View.GONE);
                        if (lineView != null)
                            lineView.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case 3: {
                // A live stream gets its details from StreamInfoTask unless its address equals
                // lastBadHtml; in that case the dialog opens with empty stream info and no fetch
                // runs.
                if (gettingTrackItem != null) {
                    final AudioItem item = gettingTrackItem;
                    if (item.type.isLiveStream()) {
                        final String fileName = item.uri;
                        if (isNewHtml(fileName)) {
                            gettingTrackItem = item;
                            StreamInfoTask.Listener infoListener = new StreamInfoTask.Listener() {
                                @Override
                                public void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(infoListener);
                            trackInfoTask = streamInfoTask;
                            // The task's listener calls showTrackInfo, which posts its UI work to
                            // the handler itself.
                            streamInfoTask.execute(new String[]{fileName});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        gettingTrackItem = item;
                        // Results from either the asset task or the URL task arrive here. The
                        // fetch fields are cleared at once, and the dialog work is posted to the
                        // main thread.
                        final TrackInfoCallback tagsListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo tags) {
                                trackInfoTask = null;
                                gettingTrackItem = null;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackInfoTitle = item.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        // Non-empty tag values replace the playlist title and fill
                                        // artist, album and year; a null tags object leaves the
                                        // playlist title and description in place.
                                        if (tags != null) {
                                            if (tags.title != null &&
                                                    tags.title.length() > 0) {
                                                trackInfoTitle = tags.title.toString();
                                            }
                                            if (tags.artist != null &&
                                                    tags.artist.length() > 0) {
                                                trackInfoArtist = tags.artist;
                                            }
                                            if (tags.album != null &&
                                                    tags.album.length() > 0) {
                                                trackInfoAlbum = tags.album;
                                            }
                                            if (tags.year != null &&
                                                    tags.year.length() > 0) {
                                                trackInfoYear = tags.year;
                                            }
                                            if (item.description != null &&
                                                    item.description.length() > 0) {
                                                trackInfoDescription = item.description;
                                            }
                                        }
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        };
                        // Assets are opened as file descriptors under the playlist folder; other
                        // items are read from their uri by UrlInfoTask.
                        if (item.isAsset()) {
                            AssetInfoTask tagTask = new AssetInfoTask(tagsListener);
                            trackInfoTask = tagTask;
                            try {
                                AssetFileDescriptor descriptor;
                                String fileName = item.uri;
                                // Example: folder "tracks" and path "a.mp3" give "tracks/a.mp3"; a
                                // null or empty folder uses the path alone.
                                String directory = playlist != null ? playlist.folder : "Radio76303/radio_playlist_2";
                                String filePath;
                                if (directory != null && !"".equals(directory))
                                    filePath = directory + "/" + fileName;
                                else
                                    filePath = fileName;
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a descriptor, and the catch below then shows the
                                // dialog with empty stream info.
                                descriptor = getAssets().openFd(filePath);
                                tagTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackItem = null;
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
                            UrlInfoTask tagTask = new UrlInfoTask(tagsListener);
                            trackInfoTask = tagTask;
                            tagTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    // With no pending item, the progress dialog is only removed, posted so that
                    // the removal runs after this preparation returns.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Codes 1 to 3 are the set-as-sound requests. A granted first result starts SetRingtoneService
     * for the stored row with the matching type, while a denial or an empty result does nothing.
     * The pending pair is cleared afterwards for every code, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Acts only for expandable playlists: ads resume, and the manager's status decides whether the
     * list is expanded again (EXPANDED) or reloaded from a save up to a day old (SAVED). Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio76303_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
     * Marks that state is being handed over for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the fields that onCreate reads back, under the same keys. The description scroll is
     * read from the live dialog view only while the track info dialog shows; otherwise no scroll
     * value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackItem != null)
            outState.putParcelable("GettingTrackInfo",
                    gettingTrackItem);
        // Written even when null, so a restore does not keep an older value.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle",
                trackInfoTitle);
        outState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        outState.putString("TrackInfoArtist",
                trackInfoArtist);
        outState.putString("TrackInfoYear",
                trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction",
                needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless it is bound or a bind is pending. It then registers the
     * service, ringtone and playlist receivers through LocalBroadcastManager, so only broadcasts
     * from this process arrive. Each receiver is registered once per start because onStop
     * unregisters and clears it. updateNowPlaying does nothing until the service is connected.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76303.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76303.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76303.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76303.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        updateNowPlaying();
    }

    /**
     * Undoes onStart: the progress chain and the service binding end, and the receivers are
     * unregistered. An expandable playlist is saved unless the manager is already saving or
     * expanding. The cached title view and seek bar are dropped so they are looked up again, and
     * the refresh animation stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (playlistExpandable) {
            boolean busy = Radio76303_PlaylistManager.isSavingOrExpanding(this);
            if (!busy) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch tint of -1 keeps the controls' background; the title tint always goes to
     * applyThemeColors, where -1 means taking the color from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTint, int titleTextTint) {
        if (swatchTint != -1) {
            toolbarColor = swatchTint;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleTextTint);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
     */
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
     * Mirrors service broadcasts in the controls, and ignores every broadcast while the service's
     * playlist is not this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateDescription = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState, because Enum.valueOf
                // throws for null or an unknown name.
                switch (AudioService.PlaybackState.valueOf(stateDescription)) {
                    // Preparing shows the pause button and a zeroed position before playback
                    // starts, and stops any blink so the time text stays visible.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updateNowPlaying also restarts the one-second progress chain.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                            titleBlinker.start();
                        break;
                    case Stopped: {
                        // The seek bar is looked up here if it is not cached yet, and the title is
                        // cleared unless it already shows the no-track text.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    default:
                        break;
                }
                // After any state broadcast the list is redrawn, so rows reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String intentText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                // Empty text shows R.string.no_track. With the service stopped, any other text is
                // blanked unless the title already shows the no-track text. Example: service
                // stopped, title "Song A", broadcast "Song B" gives an empty title.
                if (intentText == null || intentText.length() == 0) {
                    intentText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    intentText = "";
                }
                setTrackTitle(intentText);
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                String errorDescription = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                // A null error message leaves the title unchanged.
                if (errorDescription != null) {
                    setTrackTitle(errorDescription);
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
     * Handles the playlist manager's replies: a delivered playlist is adopted and pushed to the
     * service and the list, a missing save leads to expansion, and expansion results or errors end
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.Radio76303.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // whether the service is using our playlist
                boolean isPlaylistMatch = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // isPlaylistMatch above is computed before playlist is replaced, because
                // afterwards it would compare against the new list. A service without a playlist
                // counts as a match and receives the new one. Repeat is kept from the current
                // list, and shuffle is taken from getShuffleMode.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The playlist waiting in the manager's static slot is adopted with the kept
                // modes, synced to the service, shown in the list and saved again.
                Playlist intentPlaylist = Radio76303_PlaylistManager.getLoadedPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // Saving right after the load writes the playlist with the repeat and shuffle
                    // modes just applied.
                    savePlaylist();
                    if (isPlaylistMatch) {
                        // isPlaylistMatch can be true only with a service present, so audioService
                        // is non-null here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76303.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old save falls back to building the playlist by expansion.
                expandPlaylist();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76303.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // whether the service is using our playlist
                boolean isPlaylistMatch = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                // Same steps as after a load, but without saving, since the expand request already
                // asked the manager to save afterwards.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist intentPlaylist = Radio76303_PlaylistManager.getLoadedPlaylist();
                if (intentPlaylist != null) {
                    playlist = intentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (isPlaylistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The animation stops even when no playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76303.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76303.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusDescription = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (statusDescription != null) {
                    // The STATUS extra must name a PlaylistStatus; only ERROR_EXPANDING needs
                    // action here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusDescription);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            // ignore
                            break;
                    }
                }
            }
        }
    }

    // brings the cache state of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads its playlist and services from
         * the worker thread.
         */
        Radio76303 activity;

        /**
         * Returns a Boolean telling whether any cache entry changed. With a service, each cached
         * row of this playlist goes through the pin rules, queued downloads and stale play states,
         * and the row being played gets its state from the player. Without a service, only the pin
         * rules apply.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // The file checks also require NetworkState.isWifi(), and new downloads require
                // NetworkState.isDownloadAllowed().
                boolean storageAvailable = NetworkState.isWifi();
                boolean networkAvailable = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Play states come from the player only when its playlist matches this one;
                    // otherwise AudioItem.empty() is the current item.
                    boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = AudioItem.areSame(item, currentItem);
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                // A pinned entry loses its pin unless isWifi holds and its file
                                // exists. An unpinned DOWNLOADED entry is pinned under those same
                                // conditions and reset to NONE otherwise, and either outcome
                                // counts as a change.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(path, true);
                                    } else {
                                        activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from the entry fetched before the updates above, so
                                // a DOWNLOADED entry that was just reset matches neither branch
                                // below.
                                CacheItem.CacheState state = cacheItem.state;
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isCurrent)) {
                                    // A PLAYING or STREAMING entry that is not the row being
                                    // played is set to STOPPED.
                                    activity.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row is set to STREAMING or PLAYING while the player
                            // plays and to PAUSED while it is paused; when neither holds, continue
                            // leaves it as it is. This runs even for rows that had no cache entry.
                            if (isActive && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(path, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(path);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        // A pinned entry with its file present on wifi is left as
                                        // is and does not count as a change.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(path, true);
                                    } else {
                                        activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only after an uncancelled run that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
