/*
 * Runs the screen for one radio station's track list: it builds or loads the station's playlist,
 * shows it in a RecyclerView, and drives playback through a bound AudioService by sending it play,
 * pause, stop, next and previous intents. Loading and expansion run in Radio85850_PlaylistManager,
 * whose results come back as local broadcasts that PlaylistManagerReceiver uses to swap in the new
 * Playlist and link it to the service. Playback changes arrive through audioServiceConnection and
 * AudioServiceReceiver, which update the title, time label, play/pause buttons and blink timer.
 * Context-menu actions lead to a track info dialog, a permission chain for setting sounds,
 * sharing, and cache downloads. onStart binds and registers receivers and onStop undoes both, so
 * service-dependent code checks audioService for null.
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

public class Radio85850 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    // local broadcast manager
    private LocalBroadcastManager localBroadcastManager;
    // station index
    int themeIndex = -1;
    // saved state constants
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each key must match
     * between the two methods, or the restored value quietly falls back to false or null.
     */
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    private static boolean autoResume = true;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to long. It is
     * passed to loadPlaylist as the MAX_AGE_MILLISECS extra on a normal start and in onRestart;
     * onCreate passes 0 instead when track info was showing or loading.
     */
    private static final long ONE_DAY_MILLISECONDS = 24 * 60 * 60 * 1000;
    // checks whether the parent activity is reachable
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    // pending permission request and the track it applies to
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType (1 ringtone, 2 notification, 3 alarm) this remembers which
     * track a set-as-sound request is for while the write-settings screen and the storage
     * permission prompt are in progress. Both go back to -1 when the request runs, is declined or
     * is cancelled.
     */
    private int pendingTrackIndex = -1;
    // player type
    private PlayerType playerType = PlayerType.STREAM;
    // shared toast so we don't pile up a bunch of toasts when the user is swiping the display a lot
    private Toast toast = null;
    // colors from toolbar
    private int toolbarColor;
    /**
     * These defaults hold until applyToolbarColors replaces them from the toolbar swatch text
     * color or the toolbar theme.
     */
    private int accentColor = -536870913;
    private int dimmedColor = -536870913;
    // now playing text display
    private String statusText;
    // broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, then
     * unregistered and nulled in onStop, so a non-null field means the receiver is registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private Radio85850.PlaylistManagerReceiver playlistManagerReceiver;
    // service connections
    private boolean serviceBound = false;
    /**
     * serviceBinding is raised before bindService so onStart does not bind a second time while a
     * connection is pending; serviceBound turns true only in onServiceConnected. onStop clears
     * both after unbinding.
     */
    private boolean serviceBinding = false;
    /**
     * Set and cleared by cacheServiceConnection's callbacks.
     */
    private boolean audioCacheBound;
    // service interfaces
    private AudioService audioService;
    /**
     * Null unless cacheServiceConnection has connected; the download, queue and delete menu
     * actions fall back to starting AudioCacheService with intents when it is null, while cancel
     * and size reset need it bound.
     */
    private AudioCacheService audioCacheService;
    // audio cache sync task
    private CacheSyncTask cacheSyncTask;
    // track info
    private View trackInfoView;
    /**
     * Track info dialog contents. showTrackInfo or the TrackInfoCallback fills them,
     * onPrepareDialog copies them into the dialog view, and onSaveInstanceState and onCreate carry
     * them across recreation so dialog 2 comes back with the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null while the progress dialog (id 3) is up,
     * and it is saved as GettingTrackInfo so onCreate can tell that a lookup was interrupted.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by isDifferentHtml; saved and restored under the LastBad7Html
     * key.
     */
    volatile String lastTrackInfoHtml;
    private CacheTask infoAd;
    // automatically determine expandability
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    // context menu and share options
    private boolean ringtoneEnabled = false;
    /**
     * Feature switches for the track context menu, read both when the menu is built and when an
     * item is picked; the ringtone, notification and alarm entries stay out of the menu while
     * their flag is false.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the action bar with its icon; when
     * false, the share item is removed from the menu.
     */
    private boolean actionBarShare = true;
    // list auto-scroll position
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so saveListScroll can read the first fully visible row and restoreListScroll
     * can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    // menu refresh item
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshSpinner runs before refreshMenuItem exists; onCreateOptionsMenu checks
     * it to start the spinner once the menu is built. It is saved across recreation.
     */
    private boolean progressPending;
    /**
     * True when the playlist can be expanded; onCreateOptionsMenu keeps the refresh item only in
     * that case and removes it otherwise.
     */
    private boolean needRefreshAction;
    // track info dialog and service state
    boolean showingTrackInfo;
    // the current playlist
    private Playlist playlist;
    // track to play automatically once the service is bound
    private int autoPlayTrack = -1;
    // controls
    private ImageButton playButton;
    /**
     * Control views are looked up lazily where they are used; onStop nulls trackTitleView and
     * seekBar so the next calls look them up again.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    // handler for posting to the UI thread
    private final Handler uiHandler = new Handler();
    // display rotation
    private int displayRotation = -1;
    // service connections
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef read for the AudioService;
            // the null checks that follow cover a serviceRef that yields null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // A paused session of this same playlist restarts the blinking time label, as
            // AudioServiceReceiver does on a Paused broadcast.
            if ((audioService != null) &&
                    isPlaylistPlaying() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }
            // initialize our playlist from the service playlist (or vice versa)
            if ((playlist != null) &&
                    (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases: the service holds no tracks, so it adopts our playlist; it holds
                // the same list, so we adopt its instance and share its current index and state;
                // or it holds a different list, which is left untouched and our own playlist stays
                // in place.
                if ((servicePlaylist == null) ||
                        (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // use the playlist in the audio service
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The adapter is pointed at the service's instance so the rows show that
                    // object's current track and state.
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // start up the requested track
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is lowered here; audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the service is switched to the shared cache file and then asked to
            // load this station's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            // switch to our cache file
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio85850_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioCacheBound = false;
            infoAd = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible, giving a blinking
     * display while paused. AudioServiceReceiver starts it on Paused and stops it, forcing the
     * label visible, on Preparing, Stopped and Playing.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ?
                        View.VISIBLE :
                        View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility applied on the next blink tick; each tick inverts it.
     */
    private boolean blinkVisible = false;
    // track seek bar and progress update
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Polls the service position and reposts itself one second later only while the
            // service reports playing, so the chain ends by itself after a pause or stop. A
            // position of -1 means no position and shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setTimeCurrentText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setTimeCurrentText("0:00");
                    }
                    // The one-second repost runs the runnable again on the UI thread through the
                    // view's handler.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the repost goes
                    // through timeCurrentView instead of the seek bar.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        setTimeCurrentText(TimeFormatter.format(progress));
                    } else {
                        setTimeCurrentText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the listening-to share text from an item. Example: title Song, artist Band, no album,
     * year 1999, remote uri U gives Song (Band, 1999) U, which is then formatted into
     * R.string.listening_to. With no title the uri alone is used; with neither, the format string
     * gets an empty argument.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) &&
                    (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Only the fields that are present go inside the parentheses, comma separated, in
                // artist, album, year order; an album with no artist starts the list.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // append the url if the track is shareable
                boolean isShareable = item.isRemote();
                // Remote items get their uri appended after a space, so the shared text carries
                // the stream address; other items do not.
                if (isShareable) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                // Fallback when the title is missing or empty: the uri is used if it has text.
                String url = item.uri;
                if ((url != null) &&
                        (url.length() > 0)) {
                    // use the url if there's no title
                    text = item.uri;
                }
            }
        }
        // The text is wrapped in the listening_to resource string, so the returned value is the
        // formatted string rather than the bare description.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second stage of set-as-sound. It records the request, then either asks for
     * WRITE_EXTERNAL_STORAGE (after a rationale dialog when the system asks for one) or, if
     * already granted, calls setAsSound at once and clears the pending state. The permission
     * request code equals the request type, so onRequestPermissionsResult can map 1, 2, 3 back to
     * ringtone, notification and alarm.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        // flag the request
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        String writeExternalStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int checkVal = ContextCompat.checkSelfPermission(this, writeExternalStoragePermission);
        // The granted branch below continues straight to setAsSound; the other branch waits for
        // onRequestPermissionsResult.
        if (checkVal != PackageManager.PERMISSION_GRANTED) {
            // we do not have this permission, should we show a rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternalStoragePermission)) {
                // tell the user why we need the permission before requesting it
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // clear the pending request
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request permission
                                        String writeExternalStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                        // Reads pendingRequestType rather than the method argument
                                        // because this runs later from the dialog; the field holds
                                        // the same value unless another request has replaced it.
                                        ActivityCompat.requestPermissions(Radio85850.this,
                                                new String[]{writeExternalStoragePermission},
                                                pendingRequestType);
                                        break;

                                    default:
                                        // clear the pending request
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // clear the pending request
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // no explanation necessary, just request permission
                ActivityCompat.requestPermissions(this,
                        new String[]{writeExternalStoragePermission},
                        requestType);
            }
        } else {
            // we already have permission, request the set
            switch (pendingRequestType) {
                // 1, 2 and 3 match the context-menu group ids for ringtone, notification and alarm
                // sounds.
                case 1:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // clear the pending request
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old a saved
     * copy may be. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast; the second leads PlaylistManagerReceiver to call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio85850.PlaylistManager.action.LOAD", null, this, Radio85850_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio85850_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Last step of the live-stream info path. It clears the task bookkeeping, then on the UI
     * thread closes the progress dialog, fills the dialog fields from the stream metadata and
     * shows dialog 2. Posting through uiHandler lets a background task's listener call it. With
     * null or empty metadata only the item title and description are shown.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        // reset the task objects
        trackInfoTask = null;
        pendingTrackItem = null;
        // update the display on the UI thread
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // stop the progress dialog first
                    removeDialog(3);
                    // display the results if there are any
                    if ((streamInfo != null) &&
                            (streamInfo != StreamInfo.empty())) {
                        String lineDelimiter = System.getProperty("line.separator");
                        // If the stream reports a song title, the dialog title becomes the item
                        // title, a blank line, then the song title, for example Station, blank
                        // line, Song; with an empty song title it is just the item title.
                        trackInfoTitle = (streamInfo.getSongTitle().length() > 0) ?
                                (item.title + lineDelimiter + lineDelimiter + streamInfo.getSongTitle()) :
                                item.title;
                        // assemble the message
                        String streamStatus;
                        // A non-zero status selects the online text; the listener counts, peak,
                        // maximum and bitrate follow on separate lines.
                        if (streamInfo.status != 0) {
                            streamStatus = getString(R.string.metadata_status_online);
                        } else {
                            streamStatus = getString(R.string.metadata_status_offline);
                        }
                        streamStatus += lineDelimiter +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineDelimiter +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineDelimiter +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineDelimiter +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                        trackInfoShoutcast = streamStatus;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked so values from a previous track do not
                    // appear in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // move the scroll view back to zero
                    trackInfoScrollY = 0;
                    // set the flag
                    showingTrackInfo = true;
                    // show the dialog
                    showDialog(2);
                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * One click listener serves both buttons, and callers switch on the button id. The cancel
     * listener covers dismissal by back press or outside touch, which fires neither button, so
     * callers clear their pending state there too.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Shows pause only when the service is playing this activity's playlist; if the service is
     * playing another playlist, or nothing, the play button shows. When both views exist, exactly
     * one of the two is visible after the call.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean correctPlaylist = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (correctPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (correctPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and differs from lastTrackInfoHtml; a null uri gives false.
     * onPrepareDialog uses it to choose between fetching stream metadata and showing empty
     * metadata.
     */
    private boolean isDifferentHtml(String html) {
        return ((html != null) &&
                (!html.equals(lastTrackInfoHtml)));
    }

    /**
     * First stage of set-as-sound when the app may not write system settings. It records the
     * request and explains the need; OK opens the system's manage-write-settings screen for this
     * package with request code 50. onActivityResult then continues to requestStoragePermission
     * with the remembered type and index, or clears them if writing is still not allowed.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        // flag the request
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        // show an explanation to the user
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // clear the pending request
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // request this permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                // clear the pending request
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // clear the pending request
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Reuses one Toast, so rapid messages replace the shown text instead of queuing one toast
     * after another. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) &&
                (message.length() > 0)) {
            // create it if necessary
            if (toast == null) {
                // Created with empty text; the real message is set just below, which also serves
                // later calls.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            // need to check again in case this fails as well
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatch text color of -1 means none; the accent then comes from the toolbar theme's primary
     * color, and if the theme attribute is missing too, the previous accent stays.
     */
    private void applyToolbarColors(int swatchTextColor) {
        if (swatchTextColor != -1) {
            accentColor = swatchTextColor;
        } else {
            int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));
            }
        }
        // set our dimmed color
        dimmedColor = accentColor;
        // The dimmed color starts equal to the accent and is replaced by the theme's secondary
        // color (with the accent as fallback argument) when the toolbar theme exists.
        int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            dimmedColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), accentColor);
        }
        // the control color
        ImageView playImage = (ImageView)findViewById(R.id.play);
        // The accent is tinted onto the play, pause and stop images and used as the text color of
        // the title and time labels; missing views are skipped.
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // the title color
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        // the time color
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        // the stop image color
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and, for ringtones only, a phone service. Each failed check shows a long toast and
     * stops. On success the item, the playlist folder and the type go to SetRingtoneService, which
     * reports back through broadcasts.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        // make sure external storage is mounted
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                // get our item
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // is this a live stream?
                    if (item.type.isLiveStream()) {
                        // Live stream items are refused with a message naming the sound type from
                        // getRingtoneTypeName.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // does this device have a phone service?
                    if (hasPhoneService() ||
                            (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
                        // start up the SetRingtoneService
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // Notification and alarm sounds skip the phone check; only the ringtone
                        // type needs hasPhoneService, which also counts a missing TelephonyManager
                        // as having a phone.
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the label up on first use and caches it; nothing happens if the layout has no time
     * view.
     */
    private void setTimeCurrentText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Moves the playlist's current index, then, if the adapter has an item there and audioService
     * is set, hands the service this playlist and starts its play action with that index. If not
     * bound it also binds with the same intent and onServiceConnected refreshes the display;
     * otherwise updateNowPlaying runs now. With audioService null only the index changes.
     */
    private void playTrackAt(int index) {
        // set the current playlist item
        if (playlist != null) {
            // The index is set before the service is given the playlist, so the service sees the
            // chosen track as current.
            playlist.setCurrentIndex(index);
        }
        // get the item at this index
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
                // start up the media service
                Intent timerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                timerIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
                startService(timerIntent);
                // look up the title view again on the next update
                trackTitleView = null;
                // trackTitleView was nulled just above; updateNowPlaying writes the now-playing
                // text only when that view is null, so this makes the new track's title appear.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(timerIntent, audioServiceConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing, so it can be saved in
     * onSaveInstanceState and compared with the no-track text by AudioServiceReceiver.
     */
    private void setTrackTitle(String title) {
        // save this as our status text
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types used here to display names; any other value throws
     * IllegalArgumentException, so callers must pass TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * Evaluates to radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds an empty playlist shell with this station's folder, automatic expansion, the current
     * shuffle mode and repeat off, and publishes it as the manager's current playlist. It then
     * asks the manager to expand it from the track resource arrays and save the result to the JSON
     * file. A PLAYLIST_EXPANDED broadcast, or ERROR with status ERROR_EXPANDING, stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio85850.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio85850_PlaylistManager.class);
        // the playlist that the expanded tracks are added to
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same folder as the resource-built playlist in onCreate and the asset fallback in
        // onPrepareDialog; asset paths are resolved under it.
        builder.folder = "Radio85850/radio_playlist_13";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the activity class name, the same id onCreate gives its resource-built
        // playlist.
        builder.id = getClass().getName();
        Radio85850_PlaylistManager.setCurrentPlaylist(builder.build());
        // Each extra carries a resource array id rather than data; the manager reads the files,
        // titles, descriptions and types from those arrays.
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio85850_track_files);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio85850_track_titles);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio85850_track_descriptions);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio85850_track_types);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio85850_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // start up the spinner
        startRefreshSpinner();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll row. Once both a playlist and the service exist it consumes a pending
     * autoPlayTrack request.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter gets this activity as context and as its click and menu listener, with the
        // station's row layout.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio85850));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if ((playlist != null) &&
                (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist. Example: paused on this same list gives matches true and no restart;
                // paused on another station's list starts the requested track.
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared even when playback did not start, so the request acts at most once.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean matches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrackAt(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, which may be separate
     * objects, then stores it under PLAYLIST_MODE and toasts the message if one is given. The
     * options-menu callers pass null and change the mode without a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's copy may be null when the service is unbound or holds no list; then only
        // our playlist changes.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // remember the mode
        SharedPreferences prefs = getSettingsPreferences();
        // commit writes synchronously on the calling thread and returns only after the write.
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if ((message != null) &&
                (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its setRepeatMode method, and our playlist through its
     * field; the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // remember the mode
        SharedPreferences prefs = getSettingsPreferences();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if ((message != null) &&
                (message.length() > 0)) {
            showToast(message);
        }
    }

    // PlaylistAdapter.TrackClickListener implementation
    @Override
    public final void onTrackClick(int position) {
        // don't try to play a track at an invalid position
        if (position < 0) {
            // Negative positions such as RecyclerView.NO_POSITION stop here before reaching
            // playTrackAt.
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and item
     * ids carry the track position; onContextItemSelected decodes both. Invalid positions produce
     * no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // get the audio item we need a menu for
        boolean showMenu = false;
        if ((playlist != null) &&
                (playlist.isValidIndex(position))) {
            showMenu = true;
        }
        if (showMenu) {
            AudioItem item = null;
            if (playlist != null) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists; otherwise the header falls back
                // to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its flag and a phone service; notification, alarm and
            // share need only their flags.
            if (ringtoneEnabled &&
                    hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio85850_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    // AndromoActivity implementation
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

    /**
     * Request code 50 is the return from the manage-write-settings screen opened by
     * requestWriteSettingsPermission. If writing is now allowed and a request is still pending,
     * the chain moves on to the storage permission stage; otherwise the pending request is
     * dropped. The superclass receives every result afterwards.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // we have permission, request the set
                    if ((pendingRequestType != -1) &&
                            (pendingTrackIndex != -1)) {
                        requestStoragePermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    // clear the pending request
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons. Play, pause and stop go to the service as intents through
     * startService. Play also hands the service this playlist and starts from its current index,
     * or 0 without a playlist. Previous and next reach the service only when it holds this
     * playlist; otherwise they only move our playlist's current index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        int id;
        Intent intent;
        if (view != null) {
            id = view.getId();
            // check audio shortcuts
            if (id == R.id.play) {
                // Play, pause and stop do nothing while audioService is null.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", (playlist != null)
                            ? playlist.getCurrentIndex()
                            : 0);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds another list, previous only steps our playlist and
                // redraws the rows, with no playback change.
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service's next action when it holds this list,
                // otherwise advance with a MANUAL reason and redraw.
                if (isPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
                // missing playlist or mode treated as OFF.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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

    /**
     * The item id is the track position and the group id the action. Groups 11 to 19 are not added
     * by onCreateTrackContextMenu. An item id of -1 or an unknown group falls through to the
     * superclass. onCommand marks the actions that start playback or a download.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        int position = item.getItemId();
        // handled starts true and only the default branch resets it.
        if (position != -1) {
            handled = true;
            boolean onCommand = false;
            switch (item.getGroupId()) {
                // Info stores the item and shows the progress dialog; onPrepareDialog for id 3
                // starts the lookup from pendingTrackItem.
                case 6:
                    // we need to retrieve the track at this position
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // assign the pending track item and display the progress dialog
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Set-as-sound runs in up to three stages: the write-settings screen if needed,
                // the storage permission, then setAsSound. The group id doubles as the request
                // type.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // Share builds plain text from describeTrack and hands it to the system chooser
                // through ACTION_SEND; missing items or playlist show a toast instead.
                case 4:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String title = describeTrack(audioItem);
                                // make sure we have a message
                                if (title.length() == 0) {
                                    // Falls back to the station name when the description came out
                                    // empty.
                                    title = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                                }
                                // share it
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen position.
                case 14:
                case 15:
                    // play the selected track
                    playTrackAt(position);
                    onCommand = true;
                    break;

                // Pause and stop act only when the service holds this list and the position is its
                // current track; otherwise the command is ignored.
                case 16:
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.isSameAs(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(position))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if ((audioService != null) &&
                            (playlist != null) &&
                            (playlist.isSameAs(audioService.getPlaylist())) &&
                            (playlist.isCurrentIndex(position))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Resets the cached size of that track to 0. If it is the current track of this
                // list, playback is stopped first and changed is set even without a cache service;
                // otherwise the reset needs the cache service. The list redraws only when changed
                // is true.
                case 18:
                    if ((audioService != null) &&
                            (playlist != null)) {
                        boolean changed = false;
                        // The size reset uses playlist.getUri(position) as the cache key, the same
                        // kind of key as item.uri elsewhere.
                        if ((playlist.isSameAs(audioService.getPlaylist())) &&
                                (playlist.isCurrentIndex(position))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            // force an update
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Download then play: builds a PendingIntent for the service's PLAY action
                // carrying the index, player type, playlist id, manager prefix, title, and a
                // second PendingIntent that reloads the saved playlist. It is handed to the cache
                // download as its autoplay intent. Live streams and non-downloadable items are
                // skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) &&
                                (audioItem.isDownloadable()) &&
                                (!audioItem.type.isLiveStream())) {
                            // Each PendingIntent gets its own code from RequestCodes.next(), so it
                            // does not replace an earlier PendingIntent built from a matching
                            // intent with the same code.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String itemTitle = audioItem.title;
                            // build an intent to start the audio player
                            Intent playIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
                            // The title is added only when non-empty.
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio85850_PlaylistManager.getActionPrefix());
                            if ((itemTitle != null) &&
                                    (!itemTitle.isEmpty())) {
                                playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", itemTitle);
                            }
                            // load the downloaded playlist
                            Intent loadIntent = Radio85850_PlaylistManager.buildLoadIntent(this, "Radio85850_playlist.json");
                            // This load PendingIntent travels inside the play intent, so the saved
                            // playlist can be reloaded by whoever fires the play intent.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            // The play PendingIntent is built last, after every extra has been
                            // set, since the intent is captured when it is created.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // start the download
                            if (playPendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise an intent starts the service with the same uri and the
                                // autoplay data.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    // start up the cache download service
                                    Intent downloadIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                onCommand = true;
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Queues a download without autoplay, under the same downloadable and not-live
                // conditions as group 11.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if ((audioItem != null) &&
                                (audioItem.isDownloadable()) &&
                                (!audioItem.type.isLiveStream())) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri);
                            } else {
                                // build an intent to start the download queue
                                intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancel needs the cache service bound; there is no intent fallback.
                case 13:
                    if ((playlist != null) &&
                            (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Delete uses the bound service when present, otherwise a DELETE intent with the
                // uri.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Unknown groups leave handled false so the superclass sees the item.
                default:
                    handled = false;
                    break;
            }
            if (onCommand) {
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    // Activity lifecycle methods
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // call base class behavior first
        super.onCreate(savedInstanceState);
        // get our local broadcast manager instance
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // set the toolbar title
        setToolbarTitle(R.string.Radio85850_activity_title);
        // inflate the music controls
        ViewStub contentsStub = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub before the button lookups below; without
        // it findViewById would return null for play, pause and stop.
        if (contentsStub != null) {
            contentsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id instead of taking the stub's
            // id.
            contentsStub.setInflatedId(ViewStub.NO_ID);
            View contentsView = contentsStub.inflate();
            if (contentsView == null) {
                contentsStub.setVisibility(View.GONE);
            }
        }
        // control buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // get our recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // The layout manager is kept as a field for saving and restoring the scroll row.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // default the station index if necessary
        if ((themeIndex == -1)) {
            // Uses the default station only while themeIndex still holds its -1 initial value.
            themeIndex = StationNames.getDefaultIndex(this);
        }
        // load/init the state
        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState wrote. gettingTrackInfo records that a lookup was
        // under way when the activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A present GettingTrackInfo parcel means the progress dialog was up; its lookup
            // restarts when that dialog is prepared again.
            gettingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // setTrackTitle puts the restored now-playing text back on screen before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        // see if we need to play a specific track
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh launch; after recreation the same intent still
        // carries it, and reading it again would start the track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the playlist manager is idle, this picks the playlist source: an expandable
        // playlist is loaded from the saved JSON and arrives later by broadcast, while a fixed one
        // is built from the resource arrays and shown now. When the manager is busy, its result
        // arrives through PlaylistManagerReceiver, so only the expandable flag and the spinner are
        // set up.
        if (!Radio85850_PlaylistManager.isLoadingOrExpanding(this)) {
            // automatically determine whether the playlist is expandable
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio85850_track_types,
                    R.array.Radio85850_track_files);
            // The max age is 0 when track info was showing or loading before recreation, forcing a
            // fresh load; otherwise a saved copy up to 86,400,000 ms old is acceptable.
            if (playlistExpandable) {
                // need to refresh list for automatic loads
                needRefreshAction = true;
                // reload it right away after a configuration change, otherwise only if it is old
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : ONE_DAY_MILLISECONDS);
            } else {
                // we don't have to expand it, just load the tracks from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same folder, modes and id as the shell in expandPlaylist, so both paths produce
                // comparable playlists.
                builder.folder = "Radio85850/radio_playlist_13";
                Playlist.PlaylistBuilder playlistBuilder = builder.fromResources(this,
                        R.array.Radio85850_track_files,
                        R.array.Radio85850_track_titles,
                        R.array.Radio85850_track_descriptions,
                        R.array.Radio85850_track_types);
                playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = getClass().getName();
                playlist = playlistBuilder.build();
                // show the playlist
                refreshPlaylistView();
            }
        } else {
            // After recreation the expandable flags come from the saved state instead of being
            // recomputed.
            if (savedInstanceState == null) {
                // automatically determine whether the playlist is expandable
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio85850_track_types,
                        R.array.Radio85850_track_files);
                needRefreshAction = playlistExpandable;
            }
            // if it is expanding show the progress
            if (Radio85850_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // set the volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // initialize the ad
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // get the current orientation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // apply the toolbar colors
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: id 2 is the track info dialog whose view is kept in trackInfoView for
     * onPrepareDialog to fill, and id 3 is an indeterminate progress dialog shown while info
     * loads. Both OK and cancel on dialog 2 clear showingTrackInfo, so the saved state records it
     * as closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The view is inflated once per dialog creation and kept, because onPrepareDialog
                // and onSaveInstanceState look up its children later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // create the dialog
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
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

            case 3:
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task, clears the
                        // pending item and removes the managed dialog, so the next showDialog(3)
                        // creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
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

    /**
     * refreshMenuItem is kept only when the refresh action is needed, and a spinner request made
     * before the menu existed (progressPending) is honored here. Without the refresh action the
     * item is removed and the field nulled, so the spinner methods do nothing.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // find the share item to set the show-as flag
        if (actionBarShare) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Spinner requests that arrive after this point reach refreshMenuItem directly.
        if (needRefreshAction) {
            // find the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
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
        // do the super behavior
        super.onDelayedAdLoad();
        // load the ad
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info lookup task and drops the pending item and the service reference before the
     * base teardown.
     */
    @Override
    public void onDestroy() {
        // reset the task objects
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // release the service object
        audioService = null;
        // do the base behavior
        super.onDestroy();
    }

    /**
     * Share text comes from, in order: the service's now-playing text plus the remote uri when the
     * service has a track, whatever playlist it holds; else describeTrack on our playlist's
     * current item; else the station name. The shuffle items leave handled false, so they also
     * reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // share the current media item
                String titleText = "";
                // hasTrack is checked before reading now-playing text and the current item.
                if ((audioService != null) &&
                        (audioService.hasTrack())) {
                    // add the name
                    String trackTitle = audioService.getNowPlayingText();
                    // The no-track placeholder is not shared; only a real title becomes
                    // listening-to text.
                    if ((trackTitle != null) &&
                            (trackTitle.length() > 0) &&
                            (!trackTitle.equals(getString(R.string.no_track)))) {
                        titleText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) &&
                            (currentItem.isRemote())) {
                        if (titleText.length() > 0) {
                            titleText += " ";
                        }
                        titleText += currentItem.uri;
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    // Used only when our playlist has a current index, that is when it is not -1.
                    titleText = describeTrack(playlist.getCurrentItem());
                }
                // make sure we have a message
                if (titleText.length() == 0) {
                    titleText = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                }
                // share it
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, titleText);
                startActivity(intent);
                handled = true;
                break;

            // The scroll row is saved before expanding, so restoreListScroll in
            // refreshPlaylistView returns to the same row when the expanded list arrives.
            case R.id.refresh:
                // remember the list position
                saveListScroll();
                // expand the playlist
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The shuffle items do not set handled, so the superclass is also consulted for them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat items act and report handled only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stop reports handled even when audioService is null and nothing is sent.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row so restoreListScroll can return to it when the list is rebuilt.
     */
    @Override
    public void onPause() {
        // do the base behavior
        super.onPause();
        // remember the list position
        saveListScroll();
        retainingInstance = false;
    }

    /**
     * Runs on each showDialog. For id 2 it copies the stored track info strings into the dialog
     * view, hiding each section's heading, divider and text when its value is empty. For id 3 it
     * starts the lookup for pendingTrackItem: stream metadata for live streams, an asset task for
     * bundled files, or a URL task otherwise. Each path ends by showing dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // do the base behavior
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is true and the view exists.
        if (id == 2) {
            if ((showingTrackInfo) &&
                    (trackInfoView != null)) {
                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }
                // show/hide any artist labels
                View artistHeadingLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream status and description sections all follow this
                // same pattern: VISIBLE with the text when non-empty, GONE otherwise.
                if ((trackInfoArtist != null) &&
                        (trackInfoArtist.length() > 0)) {
                    if (artistHeadingLabel != null) {
                        artistHeadingLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingLabel != null) {
                        artistHeadingLabel.setVisibility(View.GONE);
                    }
                    if (artistHeadingLine != null) {
                        artistHeadingLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) &&
                        (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingLabel != null) {
                        albumHeadingLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingLabel != null) {
                        albumHeadingLabel.setVisibility(View.GONE);
                    }
                    if (albumHeadingLine != null) {
                        albumHeadingLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) &&
                        (trackInfoYear.length() > 0)) {
                    if (yearHeadingLabel != null) {
                        yearHeadingLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearHeadingLine != null) {
                        yearHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingLabel != null) {
                        yearHeadingLabel.setVisibility(View.GONE);
                    }
                    if (yearHeadingLine != null) {
                        yearHeadingLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) &&
                        (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingLabel != null) {
                        shoutcastHeadingLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingLabel != null) {
                        shoutcastHeadingLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastHeadingLine != null) {
                        shoutcastHeadingLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) &&
                        (trackInfoDescription.length() > 0)) {
                    if (descriptionHeadingLabel != null) {
                        descriptionHeadingLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionHeadingLine != null) {
                        descriptionHeadingLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // restore the scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, once the description text
                        // has a height to scroll within.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingLabel != null) {
                        descriptionHeadingLabel.setVisibility(View.GONE);
                    }
                    if (descriptionHeadingLine != null) {
                        descriptionHeadingLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Local copy so the anonymous listeners below keep the item even after the field is
            // cleared.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams use StreamInfoTask and showTrackInfo; the other items use the
                // TrackInfoCallback below.
                if (item.type.isLiveStream()) {
                    // Metadata is fetched only when the uri differs from lastTrackInfoHtml; a
                    // matching uri shows the dialog with empty metadata at once.
                    if (isDifferentHtml(item.uri)) {
                        pendingTrackItem = item;
                        // read the stream metadata in the background
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(StreamInfo streamInfo) {
                                showTrackInfo(item, streamInfo);
                            }
                        });
                        // The task is stored before it starts so a cancel of the progress dialog
                        // can reach it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // show the results
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }
                pendingTrackItem = item;
                // Shared by the asset and URL tasks: it clears the task state, closes the progress
                // dialog and fills the fields. Stream status is blank for these items.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                        // Falls back to the playlist title when the lookup has none; a null info
                        // leaves artist, album and year empty.
                        trackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0)) ? info.title : item.title;
                        trackInfoArtist = (info != null) ? info.artist : "";
                        trackInfoAlbum = (info != null) ? info.album : "";
                        trackInfoYear = (info != null) ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // assets are loaded from a special path
                if (item.isAsset()) {
                    // Example: folder Radio85850/radio_playlist_13 and uri track.mp3 open
                    // Radio85850/radio_playlist_13/track.mp3 from the APK assets; a null or empty
                    // folder uses the uri alone.
                    AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                    trackInfoTask = assetInfoTask;
                    try {
                        // get the path of the asset
                        String itemUrl = item.uri;
                        String itemPath = (playlist != null) ? playlist.folder : "Radio85850/radio_playlist_13";
                        if ((itemPath != null) &&
                                (!"".equals(itemPath))) {
                            itemPath += "/" + itemUrl;
                        } else {
                            itemPath = itemUrl;
                        }
                        // openFd throws IOException when the asset is missing or stored compressed
                        // in the APK, which sends control to the catch below.
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(itemPath)});
                        return;
                    } catch (IOException error) {
                        error.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        // show what we know about the item instead
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any non-asset, non-stream item is looked up by its uri.
                UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                trackInfoTask = urlInfoTask;
                urlInfoTask.execute(new String[]{item.uri});
                return;
            }
            // remove the progress dialog on the UI thread
            if (uiHandler != null) {
                // With no pending item only the progress dialog is removed, posted so it runs
                // after this prepare call returns.
                uiHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the set-as-sound types passed by requestStoragePermission; on a
     * grant the stored track index is set as that sound type. The pending state is cleared
     * afterwards for every code, including denials and codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // clear the pending request
        pendingRequestType = -1;
        // A denied request also ends here, so a later grant from system settings does not set a
        // sound.
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the background with an expandable playlist, an EXPANDED status triggers a
     * fresh expansion and a SAVED status reloads the file with a one-day max age; other statuses
     * change nothing.
     */
    @Override
    protected void onRestart() {
        // do the base behavior
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            // see if we can automatically refresh the list
            PlaylistStatus status = Radio85850_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECONDS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        // do the base behavior
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * pendingTrackItem is saved only when non-null, since onCreate treats its presence as an
     * interrupted lookup. The dialog's scroll offset is read only while it is showing; otherwise
     * no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // allow the base class activity to stash the state
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is taken from the dialog view so the restored dialog opens at the
        // same place.
        if ((showingTrackInfo) &&
                (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // stash the track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // stash the now-playing text
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds to AudioService, creating it if needed, unless a bind is done or pending, then
     * registers the three local receivers and refreshes the display from whatever service state is
     * already known.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The bind intent carries the START action and player type 3; the connection callback
        // finishes setting up the playlist.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        // LocalBroadcastManager delivers only broadcasts sent within this app process, on the main
        // thread.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio85850.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio85850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio85850.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio85850.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio85850.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Runs before the bind completes, so it does nothing until audioService is set;
        // onServiceConnected calls it again.
        updateNowPlaying();
    }

    /**
     * Mirror of onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters the receivers, stops the progress
     * poller and the spinner, and drops cached views so they are looked up again on return.
     */
    @Override
    public void onStop() {
        // always call base class behavior first
        super.onStop();
        // save the playlist if we're done with it
        if (playlistExpandable &&
                !Radio85850_PlaylistManager.isSavingOrExpanding(this)) {
            // savePlaylist hands the manager our current playlist before starting the save.
            savePlaylist();
        }
        // cancel the sync task if it's running
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding happens only once the connection completed; both flags are then lowered so
        // onStart binds again.
        if (serviceBound) {
            // unbind from the audio service
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // stop the progress updates
        if (timeCurrentView != null) {
            // Removes the pending one-second poll so it stops while the activity is not visible.
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        // reset the status text view
        trackTitleView = null;
        // reset the seek bar
        seekBar = null;
        // reset the spinner
        stopRefreshSpinner();
    }

    /**
     * A swatch color of -1 means none; the background is then left as it is, but the text color
     * still goes through applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int toolbarSwatchTextColor) {
        // the controls are in a LinearLayout whose id is music_controls
        if (toolbarSwatchColor != -1) {
            // The color is kept in toolbarColor as well as painted on the controls.
            toolbarColor = toolbarSwatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarSwatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // inflate the desired view
        setContentView(R.layout.audio_main);
    }

    /**
     * Reads the row saved by saveListScroll from this activity's private preferences, defaulting
     * to row 0.
     */
    private void restoreListScroll() {
        // retrieve the list index from the preferences
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state and current index. Of these, only listIndex is read back in this class.
     */
    private void saveListScroll() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully on
            // screen, which is mapped to 0 below.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // save the list position and play status
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    // always stash the player state
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * setShuffleMode and setRepeatMode write PLAYLIST_MODE and REPEAT_MODE into this named
     * preferences file.
     */
    private SharedPreferences getSettingsPreferences() {
        return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The shuffle mode comes from our playlist first, then from the service, else SEQUENTIAL.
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
     * True whenever the service holds a playlist isSameAs ours, whether it is playing, paused or
     * stopped; it does not check the playback state.
     */
    private boolean isPlaylistPlaying() {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Settings.System.canWrite exists from API 23; below that the WRITE_SETTINGS permission is
     * granted at install, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean can;
        if (Build.VERSION.SDK_INT >= 23) {
            can = Settings.System.canWrite(this);
        } else {
            can = true;
        }
        return can;
    }

    /**
     * True for any phone type other than NONE, and also when no TelephonyManager is available.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = false;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
            hasPhoneService = true;
        }
        return hasPhoneService;
    }

    /**
     * Compares the external storage state string with MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows the spinner; if the menu is not built yet,
     * progressPending defers the start to onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        // remember to start the spinner once the menu item exists
        boolean resurrect = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            resurrect = false;
        }
        progressPending = resurrect;
    }

    /**
     * progressPending is lowered even when the menu item is missing, so a later menu build does
     * not start the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Does nothing unless the service holds this playlist. It sets the title only when the cached
     * title view is null (the first update after onStop or playTrackAt), shows the position or
     * 0:00, restarts the one-second poller while playing, and syncs the play and pause buttons.
     */
    private void updateNowPlaying() {
        if ((audioService != null) &&
                isPlaylistPlaying()) {
            if (audioService.hasTrack()) {
                if (playlist != null) {
                    // update the text if it is not already set
                    if (trackTitleView == null) {
                        // setTrackTitle also caches the title view, so later updates skip this
                        // until something nulls it again.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                }
                int position = audioService.getPosition();
                setTimeCurrentText((position != -1) ?
                        TimeFormatter.format(position) :
                        "0:00");
                // if it's playing schedule an update in the near future
                if (audioService.isPlaying()) {
                    // removeCallbacks before postDelayed leaves a single poller chain instead of
                    // stacking one per update.
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeCurrentText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Publishes our playlist as the manager's current playlist, then starts the SAVE action that
     * writes it to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio85850.PlaylistManager.action.SAVE", null, this, Radio85850_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio85850_playlist.json");
        // The current playlist is set before the service is started, so the save has it to write.
        Radio85850_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // hands a newly loaded playlist to the audio service, keeping the current track if it is the same list
    private void linkServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different object than ours but the same list, the current track
        // carries over to the new object: the service list's index is kept if its item still
        // matches the service's current item, otherwise the new list is searched by item, then by
        // uri. A service list for another playlist returns early, leaving the service untouched.
        if ((audioService != null) &&
                (newPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // If the service already uses our old object, the index search is skipped and only
                // the state copy and replacement below run.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // don't assume that since the index is the same that the playlist hasn't changed order
                    int playlistIndex = serviceList.getCurrentIndex();
                    // Example: the service list's index is 4, but item 4 is no longer the playing
                    // track after a reload reordered the list; indexOf or indexOfUri finds the
                    // track at 7 in the new list, and 7 becomes current.
                    if ((playlistIndex == -1) ||
                            (!AudioItem.areSame(serviceList.getItem(playlistIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    // set the active item
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        // An index of -1 or one out of range leaves the new list's current index
                        // as loaded.
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // always copy over the playback state
                newPlaylist.playbackState = audioService.getState();
            }
            // always use the new object
            audioService.setPlaylist(newPlaylist);
            // The new object replaces the service's list whenever the early return did not happen,
            // including when the service had no list.
            audioService.playerType = 3;
        }
    }

    /**
     * Background reconciliation between the playlist and the audio cache. For each cached track it
     * unpins entries whose file is gone, pins DOWNLOADED entries with a file (or resets them to
     * NONE), starts queued downloads when allowed, and moves stale PLAYING or STREAMING marks to
     * STOPPED. The current track of this playlist gets its state from the live service. It returns
     * whether anything changed and checks isCancelled on each step.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio85850 radio;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean cacheChanged = false;
            // make sure we have a playlist and a cache service
            if ((radio.playlist != null) &&
                    (radio.audioCacheService != null)) {
                // The pinned and downloaded checks below require wifiAvailable as well as a
                // non-empty file name whose file exists; without wifi they come out false.
                boolean wifiAvailable = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // get the current item if available
                if (radio.audioService != null) {
                    boolean isPlaylistPlaying = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    // When the service holds another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = isPlaylistPlaying ?
                            radio.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = AudioItem.areSame(item, currentItem);
                            // Only tracks that already have a cache entry are reconciled; others
                            // are skipped apart from the current-track override below.
                            if (radio.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(path);
                                // A pinned entry is unpinned when its local file is no longer
                                // found; a pinned entry that passes stays as it is.
                                if (cacheItem.pinned) {
                                    // unpin it if the local file is gone
                                    boolean pinned = ((wifiAvailable) &&
                                            (radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists()));
                                    if (!pinned) {
                                        radio.audioCacheService.setItemPinned(path, pinned);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // it has finished downloading
                                    boolean downloaded = ((wifiAvailable) &&
                                            (radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists()));
                                    // check for local file
                                    if (downloaded) {
                                        // A finished download with its file present becomes
                                        // pinned; otherwise its state returns to NONE. Either way
                                        // the cache counts as changed.
                                        radio.audioCacheService.setItemPinned(path, true);
                                    } else {
                                        radio.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                // The state is read from the entry fetched before the updates
                                // above, so a change made in this pass is not reflected here.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if ((downloadAllowed) &&
                                        (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) &&
                                            (!item.type.isLiveStream())) {
                                        // start the download
                                        radio.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING) ||
                                        (cacheState == CacheItem.CacheState.STREAMING)) &&
                                        ((!isPlaylistPlaying) ||
                                                (!isCurrent))) {
                                    // A PLAYING or STREAMING mark left on a track that the service
                                    // is not currently playing from this list is changed to
                                    // STOPPED.
                                    radio.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // if this is the current item and it's playing/paused override the saved state of the item
                            if ((isPlaylistPlaying) &&
                                    (isCurrent)) {
                                // The live service state overrides the stored one for the current
                                // track: STREAMING or PLAYING while playing, PAUSED while paused,
                                // and no change otherwise.
                                if (radio.audioService.isPlaying()) {
                                    radio.audioCacheService.setItemState(path,
                                            (radio.audioService.isStreaming()) ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING);
                                    cacheChanged = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemState(path, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the file and download-state checks run; queued
                    // downloads and playback states are left as stored.
                    int count = radio.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (radio.audioCacheService.hasItem(path)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(path);
                                if (cacheItem.pinned) {
                                    // unpin it if the local file is gone
                                    boolean pinned = ((wifiAvailable) &&
                                            (radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists()));
                                    if (!pinned) {
                                        radio.audioCacheService.setItemPinned(path, pinned);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // it has finished downloading
                                    boolean downloaded = ((wifiAvailable) &&
                                            (radio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(radio.audioCacheService.getItemPath(cacheItem.fileName)).exists()));
                                    // check for local file
                                    if (downloaded) {
                                        radio.audioCacheService.setItemPinned(path, true);
                                    } else {
                                        radio.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
            return cacheChanged;
        }

        @Override
        protected final void onPostExecute(Object cacheChanged) {
            // The result is a Boolean; the list redraws only when the task was not cancelled and
            // something changed.
            if ((!isCancelled()) &&
                    (((Boolean)cacheChanged).booleanValue())) {
                // update the list adapter
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    // receiver for play state changes from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Acts on audio service broadcasts only while the service holds this playlist; everything
         * else is ignored, so playback of a different list does not change this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // ignore updates from other playlists
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateText);
                switch (playbackState) {
                    // Preparing resets the position display to 0:00 and shows the pause button
                    // before playback begins.
                    case Preparing:
                        // update the text
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null) {
                            if (timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        break;

                    // The title is cleared unless it already shows the no-track text, so a stop
                    // leaves a blank title rather than the last track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrentText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            if (timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // reset the text if it is not no-track
                        if ((statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    // updateNowPlaying refreshes the title and time and restarts the one-second
                    // poller.
                    case Playing:
                        // update the text
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null) {
                            if (timeCurrentView != null) {
                                blinkHelper.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Only a pause starts the blink; preparing, stopping and playing all stop it.
                    case Paused:
                        // The play button returns while the time label blinks.
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    default:
                        break;
                }
                // force an update to display the new state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the rows so the current track's state is shown.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is formatted the same way as the poller; 0 is used when the extra
                // is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrentText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    setTimeCurrentText(TimeFormatter.format(position));
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text arriving while the
                // service is stopped is blanked unless the title already shows no-track, matching
                // the Stopped case above.
                if ((text == null) ||
                        (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (
                        (audioService != null) &&
                                (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                                (statusText != null) &&
                                (!statusText.equals(getString(R.string.no_track)))
                        ) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do, the state change broadcast updates the display
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String message = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Applies results from the playlist manager. LOADED and EXPANDED both replace our playlist
     * with the manager's current one while keeping our repeat and shuffle modes, link it to the
     * service and redraw; LOADED also saves it back and refreshes the now-playing display.
     * NOT_LOADED falls back to expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.Radio85850.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap. It is not a playback check: it is true when the
                // service has no playlist or holds one the same as our old list, and then the new
                // object is also pushed to the service.
                boolean wasPlaying = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist))));
                // copy over the global settings that the playlist manager does not track
                Playlist.RepeatMode currentRepeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat defaults to OFF and shuffle comes from getPlaylistMode, both read from
                // the old list before it is replaced.
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio85850_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // A null result from the manager leaves the existing playlist and display
                    // unchanged.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // link up with the audio service
                    linkServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writes the loaded list, now carrying the kept modes, back to the JSON file.
                    savePlaylist();
                    // connect the loaded playlist to the audio service if it was already active
                    if ((wasPlaying) &&
                            (audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // set the now playing info
                    updateNowPlaying();
                    // A paused session of this list restarts the blinking time label, as in
                    // onServiceConnected.
                    if ((audioService != null) &&
                            (isPlaylistPlaying()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio85850.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is rebuilt from the resource arrays, which
                // also starts the spinner.
                expandPlaylist();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio85850.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as LOADED except for the save and the now-playing refresh; the
                // spinner stops whether or not a playlist came back.
                boolean wasPlaying = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSameAs(playlist))));
                // copy over the global settings that the playlist manager does not track
                Playlist.RepeatMode currentRepeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio85850_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // update the playlist in the service
                    linkServicePlaylist(playlist);
                    refreshPlaylistView();
                    // connect the expanded playlist to the audio service if it was already active
                    if ((wasPlaying) &&
                            (audioService != null)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio85850.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.qualato.Heavy.Metal.Radio.Radio85850.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatusText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (playlistStatusText != null) {
                    // valueOf throws IllegalArgumentException for an unknown status name; only
                    // ERROR_EXPANDING acts, stopping the spinner, and other error statuses change
                    // nothing.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusText);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // hide the spinner
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
