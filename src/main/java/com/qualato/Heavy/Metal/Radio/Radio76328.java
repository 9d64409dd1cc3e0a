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
 * The activity is its own click listener for the header buttons and its own track-click and
 * track-menu listener; refreshAdapter passes this three times to the PlaylistAdapter, so the row
 * callbacks arrive at onTrackClick and onCreateTrackContextMenu.
 */
public class Radio76328 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Managed dialog ids passed to showDialog and removeDialog and switched on in onCreateDialog
     * and onPrepareDialog; they must stay distinct from each other and from ids the base activity
     * handles in its own onCreateDialog.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG_ID = 3;
    /**
     * Request code for the system write-settings screen started by requestWriteSettingsPermission;
     * onActivityResult only resumes a pending ringtone request when this code comes back.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;
    /**
     * One checker shared by every instance of this activity, consulted by isParentReachable.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    /**
     * Station index used for the fallback share text; -1 means not chosen yet, and onCreate
     * replaces it with StationNames.getDefaultIndex before any share can run.
     */
    int themeId = -1;
    /**
     * Remembers the context menu group (1 ringtone, 2 notification, 3 alarm) while a permission
     * dialog or the settings screen is open; -1 means nothing is pending, and every refusal or
     * completion path puts it back to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist position of the track the pending sound request is for; kept in step with
     * pendingPermissionRequest and reset together with it.
     */
    private int pendingPermissionItem = -1;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so a new message replaces the text of
     * the one on screen instead of queuing behind it.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tint for the play, pause and stop icons and the title and time text; these start values only
     * last until applyToolbarTheme runs at the end of onCreate.
     */
    private int accentColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; playTrack uses it
     * to decide between binding and a direct UI update.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is requested, so onStart does not issue a second bind while the
     * first connection is still on its way; onStop clears it after unbinding.
     */
    private boolean bindPending = false;
    /**
     * These flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
     * checks them again before running a command, so a command is refused even if its entry
     * somehow arrives.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Flipped by each run of the blinker callback, so the time text alternates between visible and
     * invisible while paused.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as dialog
     * updates from lookup callbacks, run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra of a fresh start, -1 for none; it is used once,
     * either in onServiceConnected or in refreshAdapter, whichever first sees both a playlist and
     * the service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Receives the AudioService binding requested in onStart or playTrack and reconciles the
     * service's playlist with the local one as soon as the service is reachable.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; get() may yield null, which is why
            // the steps below check audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes the header first so title, time and buttons match whatever the service was
            // already doing before this activity bound to it.
            updatePlaybackUi();

            // If the service is paused, restart the blinker
            if (audioService != null && isQueueActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null) {
                    titleBlinker.start();
                }
            }

            // The playlist may still be null here when it is loaded asynchronously by the playlist
            // manager; in that case PlaylistManagerReceiver does the hand-over later.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service with no tracks is given the local playlist without starting
                // playback, so the play button and track clicks have a queue to act on.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already runs an equivalent playlist, its instance is
                    // adopted locally and in the adapter, so the current index and playback state
                    // shown come from the service; a different playlist is left playing untouched.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Possibly autostart music after binding if we were waiting to bind
                if (autoPlayTrack >= 0) {
                    // An explicit track from the start intent takes priority over the general
                    // auto-start flag; both are cleared so a later reconnection does not restart
                    // playback.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays in place until onDestroy
            // drops it.
            serviceBound = false;
        }
    };

    /**
     * Request to start playing track 0 once both playlist and service are available; onCreate sets
     * it to false, and refreshAdapter and onServiceConnected clear it after acting on it.
     */
    private boolean autoStartPending;

    /**
     * Connection to AudioCacheService; when connected it stores the service reference, selects the
     * shared cache data file and asks for this activity's own cache file to be loaded.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio76328_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache loader is dropped with the connection so no work continues against a
            // service that is gone.
            cacheLoader = null;
        }
    };

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    private AudioService audioService;
    /**
     * Local copy of the track list; null until built from resources in onCreate or delivered by
     * PlaylistManagerReceiver, so every user of it checks for null first.
     */
    private Playlist playlist;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Vertical scroll of the track info dialog's text, captured in onSaveInstanceState and applied
     * again by onPrepareDialog after a recreate; reset to 0 for each new lookup.
     */
    int trackInfoScrollY;
    /**
     * True when Playlist.isExpandable reports that the track list must be expanded by the playlist
     * manager; it selects the load, expand and save paths in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    // Header item UI
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    // Audio cache
    private CacheTask cacheLoader;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    // Refresh action state
    private boolean progressActive;
    /**
     * Decides whether the refresh menu item stays in the options menu; it is set when the playlist
     * is expandable.
     */
    private boolean refreshNeeded;
    /**
     * The refresh item found in the last onCreateOptionsMenu, or null when it was removed; the
     * animation methods only touch it when it is set.
     */
    private MenuItem refreshMenuItem;

    // Show track info elements
    boolean showingTrackInfo = false;
    private View trackInfoView;
    /**
     * Track whose details are being fetched; set before showDialog so onPrepareDialog can find it,
     * cleared when a result is shown, and saved in the bundle so a recreate repeats the lookup.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task, kept so onDestroy and the progress dialog's cancel handler can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last error string reported by a stream lookup; isNewHtml compares against it so a stream
     * whose uri equals it is not queried again. Declared volatile so a write from the listener is
     * visible to the thread that reads it next.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Text last passed to setTrackTitle, kept even when no title view exists so
     * onSaveInstanceState can store it and the Stopped handling can compare it with the no_track
     * string.
     */
    private String statusText;
    /**
     * Runnable driven by BlinkTimer; each run makes the time text visible or invisible according
     * to titleVisible and then flips the flag, which produces the blink shown while playback is
     * paused.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                int mode;
                if (titleVisible) {
                    mode = View.VISIBLE;
                } else {
                    mode = View.INVISIBLE;
                }
                timeCurrentView.setVisibility(mode);

                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Cancelled and released in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds the share text for a track: the title followed by any of album, artist and year in
     * parentheses, comma separated, then the uri for remote items; without a title the uri alone
     * is used. Example: title "Song", album "A", artist "B", empty year gives "Song (A, B)", plus
     * " " and the uri if remote. A null item gives an empty label inside the listening_to format.
     */
    private String formatTrackLabel(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = trackTitle;
                // Parentheses are only added when at least one of album, artist or year is
                // non-empty, so a bare title never ends in "()".
                if (hasAlbum || hasArtist || hasYear) {
                    text = trackTitle + " (";

                    if (hasAlbum) {
                        text += album;

                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;

                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }

                // The title is non-empty on this path, so a space is always inserted before the
                // uri of a remote item.
                if (item.isRemote()) {
                    text = text.length() > 0 ? text + " " : text;
                    text += item.uri;
                }
            } else {
                // With no title the uri stands alone, and a remote uri is not appended a second
                // time.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        // The label is wrapped in the listening_to format resource, so even an empty label returns
        // that format's fixed text.
        return Radio76328.this.getString(R.string.listening_to, text);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int typeNameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeNameId);
    }

    // The request code is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound
    private void setSoundWithPermission(int requestCode, int position) {
        // The request is stored before asking, because the answer arrives later in
        // onRequestPermissionsResult, which only has the request code and reads the position from
        // pendingPermissionItem.
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = position;

        int permissionCheck = ContextCompat.checkSelfPermission(Radio76328.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission the request code doubles as the permission request code, so
        // onRequestPermissionsResult maps codes 1 to 3 back to ringtone, notification and alarm.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android wants a rationale shown, a confirmation dialog explains the need first
            // and only its OK button actually requests the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field rather than the parameter because the
                                // dialog answer comes back after this method has returned; both
                                // hold the same value here.
                                ActivityCompat.requestPermissions(Radio76328.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // The user didn't say it was OK to use external storage
                                pendingPermissionRequest = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // User cancelled dialog, so no permission
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                // No rationale needed, so the system permission prompt is shown directly.
                ActivityCompat.requestPermissions(Radio76328.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // Permission already granted: the group number is turned into the matching
            // RingtoneManager type and the sound is set at once; an unknown code sets nothing.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Nothing stays pending once the request has been carried out.
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAge milliseconds; the outcome comes back as a broadcast handled by
     * PlaylistManagerReceiver, which expands the playlist when nothing was loaded.
     */
    private void loadPlaylistFromCache(long maxAge) {
        Intent loadIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.action.LOAD", null, this, Radio76328_PlaylistManager.class);

        loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76328_playlist.json");
        loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Shows the info dialog for a stream lookup result. Task and pending item are cleared first so
     * a saved state no longer asks for the lookup; the dialog work is posted to the handler so it
     * runs on the main thread whatever thread delivered the result.
     */
    private void showTrackInfo(AudioItem item, StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed so the next showDialog
                    // builds it fresh.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                    // The shared empty StreamInfo is compared by reference and treated like a
                    // failed lookup, giving a dialog with only the item's title and description.
                    if (info != null && info != StreamInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // The current song, when the stream reports one, goes below the station
                        // title after a blank line; for title "Station" and song "Track" the
                        // dialog title reads Station, an empty line, then Track.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;

                        // Status text joins five lines with the platform line separator: online or
                        // offline (any non-zero status counts as online), current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                                                                        : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // A stream lookup gives no tag data, so these sections are emptied and
                    // onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog triggers onPrepareDialog, which copies the fields set above into
                    // the dialog's views.
                    showDialog(TRACK_INFO_DIALOG_ID);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Shows an OK/Cancel prompt; the same click listener receives both buttons and must switch on
     * the button id, while the cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Writes the playback time into the header, looking the view up on first use; nothing happens
     * when the layout has no such view.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * A playing service only counts when it plays this activity's queue; exactly one of play and
     * pause is visible afterwards, pause while playing and play otherwise.
     */
    private void updatePlayButtons(boolean trackIsPlaying) {
        boolean isPlaying = false;
        if (trackIsPlaying && isQueueActive()) {
            isPlaying = true;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * statusText is recorded before the view check, so the text survives in saved state even while
     * the header view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True for a non-null string different from lastBadHtml; a null string is never treated as
     * new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * A cache entry counts as present only with a bound cache service, a non-empty file name and
     * an existing file at the path the service reports for it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Hand the playlist to the audio service, keeping the service's current track selected when possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is handed over without both a service and a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds exactly the local playlist, the current index needs no
                // carrying over and only the playback state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // A service playing some other playlist is left alone: the method returns
                    // without giving it the new one.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's own index is trusted only if it still points at the
                    // item the service reports as current; otherwise the current item is searched
                    // in the new playlist, first as an item and then by uri. Example: service at
                    // index 4 but its item now sits at 2 in the new list, so index becomes 2.
                    int index = servicePlaylist.getCurrentIndex();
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
                    // An index of -1 or one outside the new list leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so list rows show
                // playing or paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the one reused toast gets the new text.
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
     * Sets accentColor from the play swatch, or from the primary colour of the toolbar theme when
     * the swatch is -1, then tints the play, pause and stop icons and the title and time text with
     * it. If the theme attribute is missing, the previous accent colour stays in effect.
     */
    private void applyToolbarTheme(int playToolbarSwatch) {
        if (playToolbarSwatch == -1) {
            // Use the toolbar theme as fallback
            int toolbarTextThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTextThemeRes != 0) {
                playToolbarSwatch = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTextThemeRes));
                accentColor = playToolbarSwatch;
            }
        } else {
            accentColor = playToolbarSwatch;
        }

        // The secondary colour starts as the accent and is replaced by the theme's secondary
        // colour, with the accent as fallback, when the toolbar theme resolves.
        secondaryColor = accentColor;
        int toolbarTextThemeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTextThemeRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTextThemeRes), accentColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the shuffle mode to both the local playlist and the service's playlist, which may be
     * different objects, then stores the mode's name under PLAYLIST_MODE; commit writes
     * synchronously before the toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist activePlaylist = null;
        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
        }

        // Remember the setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            Radio76328.this.showToast(toastText);
        }
    }

    /**
     * Sends the repeat mode to the service, sets it on the local playlist and stores its name
     * under REPEAT_MODE; a null or empty toast text shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Remember the setting
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid item, not a live stream,
     * and telephony support when the target is the ringtone; the first failing check shows a long
     * toast and stops. When all pass, SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    // A live stream has no fixed file, so it cannot become a ringtone,
                    // notification or alarm sound.
                    if (selectedItem.type.isLiveStream()) {
                        String errorMessage = Radio76328.this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(Radio76328.this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // We cannot set the ringtone for a call if the phone doesn't support that function
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(Radio76328.this, errorMessage, Toast.LENGTH_LONG).show();
                        return;
                    }

                    final Intent makeSoundIntent = new Intent(Radio76328.this, SetRingtoneService.class);
                    makeSoundIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    makeSoundIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    makeSoundIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(makeSoundIntent);
                } else {
                    Toast.makeText(Radio76328.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio76328.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(Radio76328.this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Makes the tapped track current, hands the playlist to the service and starts it with the
     * track index. The current index is set before setPlaylist so the service sees the right
     * track. Without a bound service or an adapter item nothing is sent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", position);
            startService(intent);

            // Clearing the cached title view makes the next updatePlaybackUi rewrite the title,
            // since that method only sets the title while the view reference is null.
            trackTitleView = null;

            // Update the service UI if we've already bound
            if (!serviceBound) {
                // If no binding exists yet, the same play intent is used to bind, and
                // onServiceConnected refreshes the header when the binding completes.
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Returns the lower-cased activity type followed by "_event", which is "radio_event".
     */
    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Requests a fresh expansion of the track list: a template playlist with the folder, current
     * shuffle order, repeat off and the class name as id is placed in the manager's shared slot,
     * then the manager is started with the resource arrays and told to save the result. The
     * refresh animation runs until PLAYLIST_EXPANDED or an expansion ERROR arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio76328_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio76328/radio_playlist_48";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio76328_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76328_track_files);
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76328_track_titles);
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76328_track_descriptions);
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76328_track_types);
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76328_playlist.json");
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Puts the local playlist into the list, creating the adapter only on the first call, then
     * restores the saved scroll row and may auto-start playback.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        // Create the adapter the first time, otherwise hand it the current playlist
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76328));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        // Scroll is restored after the adapter has the playlist, so the saved row index refers to
        // the rows just supplied.
        restoreScroll();

        // Auto-start only proceeds while the service is stopped, or paused on a different
        // playlist; a service paused on this same playlist is left paused. Example: autoPlayTrack
        // 3 with a stopped service plays track 3; with the service paused on this playlist,
        // nothing plays and the request is dropped.
        if (playlist != null && audioService != null) {
            boolean autoStart = false;

            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);

                autoStart = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoStart) {
                    playTrack(autoPlayTrack);
                }
                // The request is consumed either way, so a later refresh never replays it.
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(servicePlaylist);

                autoStart = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoStart) {
                    playTrack(0);
                }
            } else {
                // Neither an explicit track nor a pending auto-start: nothing to consume.
                return;
            }

            autoStartPending = false;
        }
    }

    /**
     * Named preference file holding the shuffle and repeat choices; scroll position and player
     * state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * The shuffle mode comes from the local playlist first, then from the service, and defaults to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode playlistMode = null;

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // If we have a recorded pending request type (ringtone, notification, alarm) and a position in the playlist,
                    // then perform the pending operation.
                    if (pendingPermissionRequest != -1 && pendingPermissionItem != -1) {
                        setSoundWithPermission(pendingPermissionRequest, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancel any pending track info lookup
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Stores the first fully visible row, with NO_POSITION (for example an empty list) stored as
     * 0, plus the playlist's playback state and current index; restoreScroll reads back only the
     * row.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            // Save the position of the current row
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Scrolls back to the stored row, or to the top when none was stored.
     */
    private void restoreScroll() {
        // Restore the top row position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // This screen has no current-track jump; the entry only reports that there is none.
            case R.id.goto_current_track:
                Toast.makeText(Radio76328.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll row is saved before the playlist is rebuilt so refreshAdapter can
                // return to it when the expanded playlist arrives.
                saveScrollState();
                expandPlaylist();

                getEventKey();
                Radio76328.this.getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat entries only count as handled when a playlist exists; without one they
                // fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                // The shared text prefers the service's now-playing text unless it is the no_track
                // placeholder, appending the current item's uri when that item is remote; without
                // a service track it uses the local current item's label, and with neither it
                // names the station. Example: text "Band - Song" for a remote item becomes the
                // listening_to text, a space and the uri.
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            // Do not add the status to the shared text if it doesn't make sense
                            !trackTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = formatTrackLabel(playlist.getCurrentItem());
                }

                String shareText = message.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, themeId)) : message;

                // Send the text
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                // The shuffle entries change the mode without a toast, since the toast text is
                // null.
                Radio76328.this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                Radio76328.this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop is sent only to a service that is known; without one the item is still
                // consumed.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio76328.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Before API 23 there is no runtime write-settings check, so the permission counts as held.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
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

        // Used to start the progress animation
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshAnimation();
            }
        } else {
            // With the item removed, startRefreshAnimation only records the request instead of
            // touching a menu item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * A missing TelephonyManager counts as telephony being present; only PHONE_TYPE_NONE, as on a
     * device without a phone radio, reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // Check if external storage is mounted
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * in progressActive for onCreateOptionsMenu to carry out later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the recorded request, so a later menu
     * rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the local playlist to the service and asks it to play the local current
            // index, or index 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Radio76328.this, audioService.getClass());
                    int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventKey();
                    Radio76328.this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Radio76328.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio76328.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // With the service playing this queue the request goes to the service; otherwise
                // only the local selection moves and the list is redrawn to show it.
                if (isQueueActive()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio76328.this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();

                    // We need to notify the adapter that the data has changed so the view will be refreshed on screen
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio76328.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isQueueActive()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio76328.this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    // We need to notify the adapter that the data has changed so the view will be refreshed on screen
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio76328.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The mode is toggled: a sequential order turns shuffle on, any other order turns
                // it off, each with its own toast.
                boolean shuffleOn = getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL;

                if (shuffleOn) {
                    String toastText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastText);
                } else {
                    String toastText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastText);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
                // step; a missing playlist or mode counts as OFF, so the first tap repeats the
                // current song.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    // Get permission to set a ringtone
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Brings the header in line with the service, but only while it plays this activity's queue;
     * other queues leave the header as it is.
     */
    private void updatePlaybackUi() {
        // If the playing track is from this activity, then set the title to the currently playing track
        if (audioService != null && isQueueActive()) {
            if (audioService.hasTrack()) {
                // The title is taken from the service only while no title view is cached;
                // playTrack and onStop clear the cache to force a rewrite, and otherwise the title
                // follows the state broadcasts.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                // A position of -1 shows as "0:00".
                String time = pos != -1 ? TimeFormatter.format(pos) : "0:00";
                setTimeText(time);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Earlier callbacks are removed first, so only one one-second update chain
                        // runs however often this is called.
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                String time = "0:00";
                setTimeText(time);
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The service queue counts as ours only when an equivalent playlist is playing there; with
     * either side missing it is false.
     */
    private boolean isQueueActive() {
        // See if the service playlist is our local playlist
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Updates the seek bar and time once and reschedules itself a second later for as long as the
     * service reports playing; after playback ends the chain stops on its own.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();

        saveScrollState();
        retainingInstance = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Only a running lookup is cancelled; the progress dialog is removed
                        // rather than kept so the next request builds and prepares a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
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

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                // Only fill in the dialog while the track info is being shown
                if (!showingTrackInfo) {
                    return;
                }

                if (trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or missing title is replaced by the track_has_no_title text, so
                        // the title row is never blank.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Each optional section shows its heading, divider and text only when its text
                    // is non-empty and hides all three otherwise; after a stream lookup the
                    // artist, album and year sections are therefore hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    // The stream status section is only filled by stream lookups; tag lookups set
                    // it to an empty string so it stays hidden.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling earlier would be limited by the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case TRACK_INFO_PROGRESS_DIALOG_ID:
                // The lookup path depends on the item: a live stream is queried for stream details
                // unless its uri equals the last error string; an asset is read through a file
                // descriptor; anything else is read from its uri. Each path records its task so it
                // can be cancelled.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            // The item stays pending while the task runs, so a recreate in the
                            // meantime restarts the lookup.
                            pendingTrackItem = item;
                            final StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                                @Override
                                public final void onStreamInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public final void onError(String s, int code) {
                                    // The error string is remembered so isNewHtml can skip a later
                                    // query whose uri equals it; a null string changes nothing.
                                    if (s != null && isNewHtml(s)) {
                                        lastBadHtml = s;
                                    }
                                    showTrackInfo(item, null);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                            return;
                        }
                        // A stream whose uri equals the last error string skips the network and
                        // shows the dialog with the empty stream info, that is, title and
                        // description only.
                        showTrackInfo(item, StreamInfo.empty());
                        return;
                    }

                    pendingTrackItem = item;
                    final TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(TrackInfo info) {
                            // A null tag result shows the item's own title and description only.
                            if (info == null) { showTrackInfo(item, null); return; }
                            String title = info.title, album = info.album, artist = info.artist, year = info.year;
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);

                            // Tags with an empty or missing title fall back to the playlist title;
                            // album, artist and year are shown only when the tags supply them.
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG_ID);
                        }
                    };

                    if (item.isAsset()) {
                        // Read the tags of an audio file bundled in the assets
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try {
                            String assetName = item.uri;
                            // Asset name example: folder "Radio76328/radio_playlist_48" and uri
                            // "a.mp3" give "Radio76328/radio_playlist_48/a.mp3"; a null or empty
                            // folder leaves the uri as it is.
                            String folder = playlist != null ? playlist.folder : "Radio76328/radio_playlist_48";
                            assetName = folder != null && !"".equals(folder) ? folder + "/" + assetName : assetName;

                            // openFd throws IOException when the asset cannot be opened, which the
                            // catch below turns into a dialog without tag data.
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
                            return;
                        } catch (final IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            // The failure result is posted rather than shown directly, so it runs
                            // after this prepare call has returned.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Read the tags of a remote audio file
                    final UrlInfoTask infoTask = new UrlInfoTask(listener);
                    trackInfoTask = infoTask;
                    infoTask.execute(new String[] { item.uri });
                    return;
                }

                // Nothing pending, for example when the dialog is restored after its lookup
                // already ended, so the progress dialog is closed again.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    });
                }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            // See what status the playlist manager has
            PlaylistStatus status = Radio76328_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstances) {
        super.onRestoreInstanceState(savedInstances);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending) {
            // Marked before binding so a second onStart before the connection arrives does not
            // bind twice.
            bindPending = true;

            Intent startIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, Radio76328.this, AudioService.class);
            // The start intent carries PLAYER_TYPE 3, the same value this activity writes into the
            // service's playerType everywhere.
            startIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so registrations stay one per start.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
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

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio76328_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again on the next start, and the time
        // update chain is stopped.
        trackTitleView = null;
        seekBar = null;
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Turn off the refresh animation
        stopRefreshAnimation();
    }

    /**
     * The manager reads the playlist from its shared slot, so setCurrentPlaylist must be called
     * before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.action.SAVE", null, this, Radio76328_PlaylistManager.class);
        saveIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76328_playlist.json");
        Radio76328_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76328_activity_title);

        // The stub is replaced by the radio control layout; with an inflated id of -1, the value
        // of View.NO_ID, the inflated view keeps the id its own layout gives it.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View mediaControlsView = viewStub.inflate();
            if (mediaControlsView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Hook up the play, pause and stop buttons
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

        // Set up the track list
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip measuring itself again when items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = StationNames.getDefaultIndex(this);
        }

        boolean gettingInfo = false;

        // Restore the state saved before a configuration change
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Resume a track info lookup that was in progress
            AudioItem item = savedInstanceState.getParcelable("GettingTrackInfo");
            pendingTrackItem = item;

            // A lookup that was in progress before the recreate will be restarted, and it also
            // affects the age accepted when loading the saved playlist below.
            if (item != null) {
                gettingInfo = true;
            }

            // Retain the track info that we were showing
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

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check whether a track should be played automatically
        Intent startIntent = getIntent();
        // The AutoPlayTrack extra is only read on a fresh start, so a recreated activity does not
        // replay the track.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;

        // Load or build the playlist unless the playlist manager is already busy with it
        if (!Radio76328_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76328_track_types, R.array.Radio76328_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // Load the saved playlist; while track info is shown or being fetched accept it at any age
                long maxAge = showingTrackInfo || gettingInfo ? 0L : 86400000L;
                // Expandable playlists always come from the manager; its broadcast then either
                // delivers a playlist or triggers expansion.
                loadPlaylistFromCache(maxAge);
            } else {
                // Create the initial playlist from the track list
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio76328/radio_playlist_48";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio76328_track_files, R.array.Radio76328_track_titles,
                        R.array.Radio76328_track_descriptions, R.array.Radio76328_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // Refresh the list view from our local playlist
                refreshAdapter();
            }
        } else {
            // While the manager is already loading, a recreated activity keeps the restored flags,
            // and a fresh start computes them; the playlist then arrives through the receiver that
            // onStart registers.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio76328_track_types, R.array.Radio76328_track_files);
            }

            // Activate the progress indicator
            if (Radio76328_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Let the volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies the theme fallback colours immediately; onToolbarSwatchReady applies the real
        // swatch later.
        applyToolbarTheme(-1);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Display the set ringtone option if it is allowed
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // getItemId() holds the track index and getGroupId() the command of the selected context menu item
        int index = item.getItemId();
        // An item id of -1 carries no track, so the base class handles it.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Track info
            case 6:
                // The item is stored before showDialog because onPrepareDialog of the progress
                // dialog reads pendingTrackItem to start the lookup.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                    }
                }
                break;
            // Set as ringtone
            case 1:
                // Setting a sound takes two steps: the write-settings permission first, through
                // the system screen when missing, then the storage permission inside
                // setSoundWithPermission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            // Set as notification sound
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            // Set as alarm sound
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Share
            case 4:
                // Shares the selected track's label, or the station name when the label is empty;
                // a missing playlist or item shows an error toast instead.
                if (shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem selectedItem = this.playlist.getItem(index);
                        if (selectedItem != null) {
                            String trackLabel = formatTrackLabel(selectedItem);
                            String shareText = trackLabel.length() == 0
                                    ? getString(R.string.listening_to, StationNames.getName(this, themeId)) : trackLabel;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(Radio76328.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio76328.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download the track and play it when done
            case 11:
                // Download-then-play: a PLAY intent for this track is wrapped in a PendingIntent
                // that the cache service fires when the download finishes. Each PendingIntent gets
                // its own request code from RequestCodes.next(), because PendingIntents differing
                // only in extras would otherwise be treated as the same one.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int pendingIntentId = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;

                        Intent playIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76328_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", trackTitle);
                        }

                        // Lets the service reload this playlist if it no longer has it
                        Intent loadIntent = Radio76328_PlaylistManager.loadPlaylist(this, "Radio76328_playlist.json");
                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the download is
                            // queued through a DOWNLOAD intent carrying the uri and the autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent queueIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                queueIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                queueIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(queueIntent);
                            }
                            getEventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download the track
            case 12:
                // Plain download without autoplay, through the bound cache service or a DOWNLOAD
                // intent; live streams and items that are not downloadable are skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; otherwise the command does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Play the track
            case 14:
            case 15:
                playTrack(index);
                getEventKey();
                getActivityTitleForAnalytics();
                break;
            // Pause
            case 16:
                // Pause and stop only act when the chosen row is the current track of the queue
                // the service is playing.
                if (audioService != null && playlist != null) {
                    boolean isActiveTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isActiveTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio76328.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            // Stop
            case 17:
                if (audioService != null && playlist != null) {
                    boolean isActiveTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isActiveTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio76328.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            case 18:
                // Stops the active track directly, and for any track resets its cached size to 0
                // when the cache service is bound; the list is redrawn only when something
                // changed.
                if (audioService != null && playlist != null) {
                    boolean updateCell = false;
                    boolean isActiveTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);

                    if (isActiveTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        updateCell = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        updateCell = true;
                    }

                    if (updateCell) {
                        // We need to notify the adapter that the data has changed so the view will be refreshed on screen
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete the cached file
            case 19:
                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent when none is bound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every recognised group counts as handled, even when its checks let nothing happen.
        return true;
    }

    @Override
    public final void onTrackClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Records the pending sound request, then asks to open the system screen for modifying system
     * settings for this package; onActivityResult continues the request, and declining or
     * cancelling clears it.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionItem = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                        Radio76328.this.startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the checker shared by all instances with the "material" key.
        return Radio76328.parentChecker.isReachable(this, "material");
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int playToolbarSwatch) {
        if (toolbarSwatch != -1) {
            toolbarColor = toolbarSwatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(playToolbarSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76328_activity_title);
    }

    // Receives the playlist manager's results
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean samePlaylist = false;
            String action = intent.getAction();

            if ("com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the loaded playlist to the service if it is playing ours (or nothing)
                samePlaylist = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false;

                // The repeat and shuffle modes are captured from the outgoing playlist so the
                // user's current choices override what the loaded file holds.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                Playlist loadedPlaylist = Radio76328_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Each load keeps the current repeat mode and sets shuffle to getPlayOrder,
                    // whatever the saved playlist held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is reconciled first so its current track and state carry into
                    // the new playlist before the list is redrawn.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Update the saved playlist
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Force a refresh of the local UI if we have a service
                    updatePlaybackUi();

                    // Restart the blinker if we have a paused queue
                    if (audioService != null && isQueueActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, so build it
                expandPlaylist();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = audioService != null ? (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) : false;

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrder();

                // Retrieve the playlist and restore the presentation modes
                Playlist expandedPlaylist = Radio76328_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Update the service only if we are playing the current playlist
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Turn off the progress indicator if we are showing it
                stopRefreshAnimation();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // The playlist was saved
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the manager must send exact constant names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            // Turn off the progress indicator if we are showing it
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Updates the player controls from the audio service's broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore the service while it is not playing our playlist
            if (!isQueueActive()) {
                return;
            }

            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // While preparing, the pause button already shows, the blinking stops with the
                    // time visible, and position and time reset to zero.
                    case Preparing:
                        if (audioService != null) {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitle(nowPlayingText);
                        }

                        updatePlayButtons(true);

                        // Stop the blinker during setup
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopping resets position and time, shows the play button and ends blinking,
                    // then blanks the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");

                        updatePlayButtons(false);

                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Clear the track name unless it already shows that there is no track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();

                        updatePlayButtons(true);

                        // Stop the blinker while the track is playing
                        if (titleBlinker != null && timeCurrentView != null) {
                            titleBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the time; the Playing and
                    // Stopped cases stop the blink again.
                    case Paused:
                        updatePlayButtons(false);

                        // Blink the time while paused
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so row icons match the service's state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0, shown as the zero time.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty now-playing text becomes the no_track text; a text that arrives while
                // the service is stopped is blanked, unless the title already shows no_track.
                String nowPlayingText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a broadcast without one leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    // Brings the cache states of the playlist items in line with the files on disk and the audio service
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the playlist and both services
         * through this reference.
         */
        Radio76328 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean refreshList = false;

            // Without a bound cache service nothing is reconciled and the result is false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // storageReady is read from NetworkState.isWifi() and canDownload from
                // NetworkState.isDownloadAllowed(), once per run.
                boolean storageReady = NetworkState.isWifi();
                boolean canDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playingCurrentQueue = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another queue, the empty item stands in as current so
                    // no row is treated as the active track.
                    AudioItem currentItem = playingCurrentQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    refreshList = false;

                    // The loop checks cancellation before each item, so onStop's cancel ends the
                    // work early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;
                            boolean isCurrentItem = AudioItem.areSame(item, currentItem);

                            if (activity.audioCacheService.hasItem(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);

                                // A pinned entry is unpinned when its file is missing or
                                // storageReady is false; an unpinned DOWNLOADED entry is pinned
                                // when its file exists and otherwise reset to NONE.
                                if (cacheItem.pinned) {
                                    // Unlock items that have lost their files
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(id, false);
                                        refreshList = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(id, true);
                                    } else {
                                        activity.audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when downloads are allowed
                                // and the item is a downloadable, non-live track; a PLAYING or
                                // STREAMING entry that is not the active track is marked STOPPED.
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingCurrentQueue || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(id, CacheItem.CacheState.STOPPED);
                                    refreshList = true;
                                }
                            }

                            // Mirror the audio service's state on the current item
                            if (playingCurrentQueue && isCurrentItem) {
                                CacheItem.CacheState cacheState;
                                // The active track's entry gets STREAMING or PLAYING while playing
                                // and PAUSED while paused; in any other state it is left as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(id, cacheState);
                                refreshList = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only pin and download state are reconciled, by the
                    // same rules as above; playback states are not touched.
                    int count = activity.playlist.size();
                    refreshList = false;

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String id = item.uri;

                            if (activity.audioCacheService.hasItem(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(id);

                                if (cacheItem.pinned) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(id, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(id, true);
                                    } else {
                                        activity.audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshList = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // The flag tells onPostExecute whether any entry changed.
            return refreshList;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean refreshList = (Boolean) result;
            if (!isCancelled() && refreshList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
