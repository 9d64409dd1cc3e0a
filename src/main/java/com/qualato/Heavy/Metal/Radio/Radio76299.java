/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * using play, pause and stop buttons plus a long-press context menu on each track. The playlist is
 * either built straight from resource arrays or obtained from Radio76299_PlaylistManager, which
 * loads, expands and saves a JSON file and reports back by local broadcast to
 * PlaylistManagerReceiver. onStart binds the audio service and registers three local receivers,
 * and onStop undoes both, so code that talks to the service first checks that audioService is set.
 * Track actions lead to track-info dialogs (a progress dialog whose preparation starts the
 * metadata fetch), cache downloads, and setting ringtone, notification or alarm sounds after the
 * write-settings and storage permissions are obtained. The sound request in progress is kept in
 * pendingRequestType and pendingTrackIndex while those permission screens are open.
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

/**
 * Activity that receives its own button clicks and the playlist adapter's track click and
 * context-menu callbacks.
 */
public class Radio76299 extends AndromoActivity
        implements View.OnClickListener,
                PlaylistAdapter.TrackClickListener,
                PlaylistAdapter.TrackMenuListener {

    /**
     * Starts as STREAM and is replaced on each onStart with the value PodcastPreferences returns
     * for this context.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    private int controlsColor;
    /**
     * -1 means no station has been picked yet; onCreate then asks StationNames for the default.
     * The index supplies the station name in share texts when no track text can be built.
     */
    int stationIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton, pauseButton, stopButton;
    private TextView currentTimeView, trackTitleView;
    private View trackInfoView;
    private SeekBar seekBar;

    private CacheSyncTask cacheSyncTask;
    private CacheTask cacheTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * audioServiceBinding is set when bindService is called and stays set until onStop unbinds, so
     * onStart does not bind a second time while a connection is already pending; audioServiceBound
     * follows the connection callbacks.
     */
    private boolean audioServiceBound = false, audioServiceBinding = false, cacheBound;
    /**
     * Created with the activity, so it posts to the thread that built the activity; dialog work
     * coming from task callbacks is posted through it.
     */
    private final Handler handler = new Handler();
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * startProgressWhenReady records a spinner request made before the options menu existed;
     * needsRefresh, when true at service connection or in refreshPlaylistView, plays track 0;
     * needRefreshAction decides whether the refresh menu item is kept.
     */
    private boolean startProgressWhenReady, needsRefresh, playlistExpandable, needRefreshAction, retainedInstance;
    private Playlist playlist;

    /**
     * Last text passed to setTrackTitle; it is written to the saved instance state so the title
     * can be put back after the activity is recreated.
     */
    private String statusText;
    /**
     * Compared against a live stream's URI in isDifferentFromLastHtml: when they match, the
     * stream-info fetch is skipped and the dialog opens without server metadata. It is saved under
     * the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Properties for track info dialog
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids for showDialog and onCreateDialog. The progress dialog appears first; preparing
     * it starts the metadata fetch, and the result replaces it with the track info dialog.
     */
    static final int TRACK_INFO_PROGRESS = 3;
    /**
     * Track info state; every field here is written to the saved instance state so an open dialog
     * can be rebuilt with the same text and scroll offset after rotation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;

    /**
     * -1 in either field means no sound request is waiting for a permission result.
     */
    private int pendingRequestType = -1, pendingTrackIndex = -1;

    /**
     * One Toast is reused and only its text is replaced, so quick successive messages replace each
     * other instead of queuing.
     */
    private Toast toast = null;

    /**
     * Initial colors; applyToolbarColors overwrites both once it runs from onCreate.
     */
    private int toolbarColor = -536870913, toolbarBlendedColor = -536870913;

    /**
     * Starting value for the two share flags below.
     */
    private static boolean defaultEnabled = true;

    /**
     * With these false, onCreateTrackContextMenu adds no ringtone, notification or alarm entries
     * and onContextItemSelected ignores groups 1 to 3.
     */
    private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false;
    private boolean shareEnabled = defaultEnabled, shareMenuEnabled = defaultEnabled;
    /**
     * Shared by every instance; isParentReachable asks it about the "material" theme.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();

    private boolean blinkVisible = false;
    /**
     * Each run of this runnable flips the time label between visible and invisible, so repeated
     * runs by BlinkTimer make the elapsed time blink while paused. Nothing happens before the
     * label has been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * displayRotation is read from the default display in onCreate. autoPlayTrack holds the
     * "AutoPlayTrack" launch extra; -1 means no track should start on its own.
     */
    private int displayRotation = -1, autoPlayTrack = -1;

    /**
     * Builds the share text for one track and wraps it in the listening_to string. Example: title
     * "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; a remote item then gets "
     * " plus its URI. A null item passes an empty string to the format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title, artist = audioItem.artist, album = audioItem.album, year = audioItem.year;

            // A track without a title falls to the else branch, which uses the URI alone, or the
            // empty string when the URI is missing too.
            if (title != null && title.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                nowPlayingText = title;

                // The parenthesis is only opened when at least one detail exists; whichever detail
                // comes first is written bare and each later one gets ", " in front. Example:
                // album "X" and year "2001" with no artist gives "Song (X, 2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    String separator = ", ";
                    nowPlayingText += " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) nowPlayingText += separator + album;
                        if (hasYear) nowPlayingText += separator + year;
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) nowPlayingText += separator + year;
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                // Remote items also carry their address so the receiver of the share can open the
                // stream.
                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) nowPlayingText += " ";
                    nowPlayingText += audioItem.uri;
                }
            } else {
                // No title, show URL instead
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * These codes serve three roles: pendingRequestType values, requestCode for the storage
     * permission request, and the switch cases in onRequestPermissionsResult.
     */
    private static final int RINGTONE_REQUEST = 1, NOTIFICATION_SOUND_REQUEST = 2, ALARM_SOUND_REQUEST = 3;

    /**
     * Result code for the system write-settings screen; it differs from 1 to 3 so onActivityResult
     * cannot confuse it with a sound request.
     */
    private static final int REQUEST_SETTINGS_WRITE = 50;

    /**
     * On connection the activity reaches the service through the reference held by the
     * ServiceBinder, refreshes the controls, and lines up the two playlists before handling any
     * playback requested earlier.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast assumes the binder returned by AudioService is a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioServiceBound = true;

            // Update UI to reflect current state
            updatePlaybackUi();

            // A paused track of this playlist makes the elapsed time blink straight away, as the
            // Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this activity's playlist. If the service already holds
                // the same playlist, the activity adopts the service's object instead, so list
                // highlighting and the service's current index come from one object, and the
                // adapter is pointed at it.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Check if service playlist matches the one we loaded
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }

                // A track requested by the launch intent wins over needsRefresh; both are cleared
                // so reconnecting does not start playback again.
                if (autoPlayTrack >= 0) {
                    // Track playback was requested before the service was connected, play it now
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsRefresh = false;
                } else if (needsRefresh) {
                    playTrack(0);
                    needsRefresh = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared here; the audioService field keeps its reference.
            audioServiceBound = false;
        }
    };

    /**
     * Connection used when binding AudioCacheService: it keeps the service reference, then tells
     * the service which cache file to use and which file to load.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Switches the service to the shared cache file before asking it to load this
            // activity's own cache file.
            audioCacheService.switchToFile("audio_cache.dat");

            audioCacheService.requestLoad("Radio76299_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping cacheTask with the connection leaves no task tied to the lost service.
            cacheTask = null;
        }
    };

    /**
     * Polls the service once a second while it plays, writing the position to the seek bar if one
     * has been found and to the time label; the runnable reposts itself only while isPlaying is
     * true, so the chain ends when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service shows "0:00" instead of a formatted time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The repost goes through seekBar here but through currentTimeView in the
                    // branch below; onStop removes callbacks from currentTimeView.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing how old the file may be
     * in milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76299.PlaylistManager.action.LOAD", null, this,
                Radio76299_PlaylistManager.class);
        loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76299_playlist.json");
        loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Final step for items handled through StreamInfo: it clears the fetch bookkeeping, then on
     * the handler's thread swaps the progress dialog for the info dialog built from the item and
     * any server metadata.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            // The dialog work is posted because this method can be reached from a task callback as
            // well as from onPrepareDialog while a dialog is still being prepared.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS);

                    String shoutcastText = "";
                    // Reference comparison: only the very object returned by StreamInfo.empty()
                    // counts as having no metadata.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // A non-empty song title from the server goes under the station title
                        // after a blank line.
                        if (streamInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSep + lineSep + streamInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Status text reads online when status is any nonzero value. The following
                        // lines add current and unique listeners, peak, maximum and bitrate, one
                        // per line.
                        shoutcastText = getString(
                                streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline
                        ) + lineSep;

                        shoutcastText += getString(R.string.metadata_current_listeners,
                                streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSep;
                        shoutcastText += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSep;
                        shoutcastText += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSep;
                        shoutcastText += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked for these items so onPrepareDialog hides
                    // their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be a different object, then stores the mode name under PLAYLIST_MODE. Callers from the
     * options menu pass a null message, so no toast appears there.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) playlist.shuffleMode = shuffleMode;

        // Without a bound service the mode only reaches the local playlist and the preferences.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so the stored mode is on disk before the toast
                // shows.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Same pattern as setPlaylistMode but for repeat: the service is told through setRepeatMode
     * and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) showToast(message);
    }

    /**
     * Builds an OK/Cancel dialog that sends both buttons to the same click listener, so the
     * listener must switch on the button id; dismissing with back or outside touch goes to the
     * cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                     DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Play and pause swap visibility. The controls show the playing state only when the service is
     * playing this activity's playlist; any other case shows the play button.
     */
    private void updateControls(boolean isPlaying) {
        // Example: the service is playing another activity's playlist, so isPlaying is true but
        // the play button stays visible here.
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE); else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE); else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for a null URI and for the URI stored in lastBadHtml, true otherwise.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First step for sound requests when the app may not change system settings: it stores the
     * request, asks the user, and on OK opens the system screen for this package. onActivityResult
     * takes over when that screen returns.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // Cancel and any other button clear the pending request so a later
                        // settings result does nothing.
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The data URI names this app's package so the system screen opens
                                // on its own entry.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                                startActivityForResult(intent, REQUEST_SETTINGS_WRITE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * The switch has only a default branch; it checks for the write-settings result and hands
     * every result to super at the end.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            default:
                // The result code from the settings screen is not used; canWriteSettings is asked
                // again to learn the user's choice.
                if (requestCode == REQUEST_SETTINGS_WRITE) {
                    if (canWriteSettings()) {
                        // Both pending values must be set; with permission granted the request
                        // continues into the storage permission step.
                        if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                            setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                        }
                    } else {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // The toast is created once with empty text and reused afterwards.
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A swatch of -1 means no palette color: the primary color of the toolbar theme is used when
     * that attribute exists, otherwise the previous toolbarColor stays. The chosen color then
     * tints the play, pause and stop icons and the title and time text.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeResource = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                swatchColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeResource));
                toolbarColor = swatchColor;
            }
        } else {
            toolbarColor = swatchColor;
        }

        // The blended color equals toolbarColor unless the toolbar theme attribute resolves, in
        // which case the theme's secondary color is derived from toolbarColor.
        toolbarBlendedColor = toolbarColor;
        int themeResource = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            toolbarBlendedColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeResource), toolbarColor);
        }

        // Play button
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        // Pause button
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) trackTitle.setTextColor(toolbarColor);

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) timeCurrent.setTextColor(toolbarColor);

        // Stop button
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76299_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Second step for sound requests. The request is stored first because the permission dialog
     * answers later. Without WRITE_EXTERNAL_STORAGE it requests the permission, after a
     * confirmation dialog if the system advises a rationale; with it, it maps the request to a
     * RingtoneManager type and sets the sound at once.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        // The storage permission is checked even when write-settings access was just granted; both
        // are needed before SetRingtoneService is started.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale path needs an extra OK from the user before the system permission
            // prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestType doubles as the request code, so
                                        // onRequestPermissionsResult knows which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Radio76299.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Example: ALARM_SOUND_REQUEST becomes RingtoneManager.TYPE_ALARM for the stored
            // track. An unknown type does nothing.
            switch (requestType) {
                case RINGTONE_REQUEST:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case NOTIFICATION_SOUND_REQUEST:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case ALARM_SOUND_REQUEST:
                    setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM); break;
                default:
            }

            // Cleared here because this path finished without waiting for the permission prompt.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Receives the result of the storage permission request. requestType is one of the three sound
     * codes; the track comes from pendingTrackIndex because the result carries no position.
     */
    @Override
    public void onRequestPermissionsResult(int requestType, String[] permissions, int[] grantResults) {
        switch (requestType) {
            case RINGTONE_REQUEST:
                // One permission was requested, so only the first grant result is checked; a
                // denial or an empty result array does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestType, permissions, grantResults);
        }

        // Pending values are cleared after every result, granted or not, including ones passed to
        // super.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability is decided by the shared ThemeChecker for the "material" theme.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The empty body means the parent's onUserLeaveHint does not run for this activity.
     */
    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * Button handler. Play, pause and stop send action intents to the service class and do nothing
     * without a bound service. Previous and next use the service when it plays this playlist and
     * otherwise only move the playlist's cursor. Shuffle and repeat toggle persisted modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service before starting it, with the playlist's
            // current index as the track, or 0 without a playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // The service is told to skip only when it is playing this playlist; otherwise the
                // local cursor moves and the list is redrawn, so the highlighted track changes
                // without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // MANUAL is the advance reason for a user step.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL,
                // null included, switches to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. A missing playlist or mode counts
                // as OFF, so the first tap sets ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
     * Plays the tapped row; negative positions, such as RecyclerView's NO_POSITION of -1, are
     * ignored.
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
     * Context menu items carry the action in their group id and the track position in their item
     * id, as added in onCreateTrackContextMenu. Handled groups return true even when their feature
     * flag is off.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 means no track position and goes to the parent handler.
        int position = item.getItemId();

        if (position != -1) {
            // Groups 11 to 19 appear here; onCreateTrackContextMenu only adds groups 1, 2, 3, 4
            // and 6.
            switch (item.getGroupId()) {
                case 1: // Set ringtone
                    if (ringtoneEnabled) {
                        // When the app may already change system settings, the request goes
                        // straight to the storage permission step; otherwise the write-settings
                        // screen comes first.
                        if (canWriteSettings()) {
                            setSoundWithPermission(RINGTONE_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(RINGTONE_REQUEST, position);
                        }
                    }
                    break;
                case 2: // Set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(NOTIFICATION_SOUND_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(NOTIFICATION_SOUND_REQUEST, position);
                        }
                    }
                    break;
                case 3: // Set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(ALARM_SOUND_REQUEST, position);
                        } else {
                            requestWriteSettingsPermission(ALARM_SOUND_REQUEST, position);
                        }
                    }
                    break;
                case 4: // Share
                    // Shares the selected track's text as plain text; a missing playlist or item
                    // shows an error toast and nothing is sent.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String nowPlayingText = buildNowPlayingText(shareItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6: // Show track info
                    // Only the item is recorded here; onPrepareDialog for the progress dialog
                    // starts the fetch.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                // Download and play: builds a PendingIntent that starts the PLAY action on
                // AudioService with the track index, player type 3, playlist id, manager prefix
                // and title, plus a nested PendingIntent that reloads the playlist file. The cache
                // service fires it once the download lets playback start.
                case 11: // Download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next();
                            // PendingIntents whose intents differ only in extras and share a code
                            // would otherwise match the same entry.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio76299_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
                            }
                            // The nested load intent lets the playlist be read from its file
                            // again, independent of this activity.
                            Intent loadIntent = Radio76299_PlaylistManager.createLoadIntent(this, "Radio76299_playlist.json");
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // getService can return null, which the toast branch below handles.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true starts the service, carrying the same
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download: AUTOPLAY false in the intent path, startDownload when the
                // service is bound. Live streams and non-downloadable items are skipped.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs the bound cache service; no intent path exists for it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both play the selected track.
                case 14:
                case 15: // Play
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    // Pause and stop act only when the service holds this playlist and the
                    // selected row is its current track.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18: // Rewind
                    // Rewind for the current track stops playback, then sets the cached item's
                    // size to 0; for another track it only sets the size, and only with a bound
                    // cache service. The list is redrawn when anything changed.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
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
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19: // Delete from cache
                    // Delete uses the bound cache service when present, otherwise a DELETE intent
                    // to AudioCacheService.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Unknown groups go to the parent handler and skip the true return below.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        // Reached only for an item id of -1.
        return super.onContextItemSelected(item);
    }

    /**
     * Called before either dialog is shown. For the info dialog it fills the inflated view from
     * the trackInfo fields; for the progress dialog it starts the fetch of track details.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Nothing is filled in unless the info dialog is flagged as showing and its view was
        // inflated in onCreateDialog.
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                // An empty or missing title shows the track_has_no_title text.
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0
                                    ? trackInfoTitle
                                    : getString(R.string.track_has_no_title)
                    );
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, server status, description) shows its
                // heading, divider and text only when its text is non-empty; otherwise all three
                // are hidden. Example: a stream item has an empty artist, so its artist rows are
                // GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scroll description text view to previous position if any
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // trackInfoScrollY holds the offset saved before rotation, or 0 for a
                            // fresh dialog.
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
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == TRACK_INFO_PROGRESS) {
            // The item comes from pendingTrackItem, set by the context menu or restored from the
            // saved state.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams ask the stream's server for metadata through StreamInfoTask unless
                // the URI matches lastBadHtml, in which case the dialog opens at once without it.
                if (item.type.isLiveStream()) {
                    String shoutcastUrl = item.uri;
                    if (isDifferentFromLastHtml(shoutcastUrl))
                    {
                        this.pendingTrackItem = item;
                        StreamInfoTask.Listener callback =
                                new StreamInfoTask.Listener() {

                                    @Override
                                    public void onStreamInfo(StreamInfo streamInfo) {
                                        showTrackInfo(item, streamInfo);
                                    }
                                };
                        StreamInfoTask trackInfoStreamTask = new StreamInfoTask(callback);
                        trackInfoTask = trackInfoStreamTask;
                        trackInfoStreamTask.execute(shoutcastUrl);
                    } else {
                        // Passing the StreamInfo.empty() object makes showTrackInfo skip the
                        // server metadata section.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    TrackInfoCallback callback =
                            new TrackInfoCallback() {

                                @Override
                                public void onTrackInfo(TrackInfo info) {
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(TRACK_INFO_PROGRESS);
                                    // Results from the asset or URL task: the fetched title wins
                                    // when non-empty, otherwise the playlist title is used; a null
                                    // info leaves artist, album and year empty.
                                    trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                    // A non-null info hands over its own field values, null
                                    // included, and onPrepareDialog hides null fields the same way
                                    // as empty ones.
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            };
                    // Bundled assets are opened as file descriptors for AssetInfoTask; other items
                    // go to UrlInfoTask by URI.
                    if (item.isAsset()) {
                        AssetInfoTask trackInfoAssetTask = new AssetInfoTask(callback);
                        trackInfoTask = trackInfoAssetTask;
                        try {
                            String fileName = item.uri;
                            // Without a playlist the folder falls back to the same folder name the
                            // resource-built playlist uses.
                            String folder = playlist != null ? playlist.folder : "Radio76299/radio_playlist_23";
                            // Example: folder "Radio76299/radio_playlist_23" and uri "a.mp3" give
                            // "Radio76299/radio_playlist_23/a.mp3"; a null or empty folder leaves
                            // the uri alone.
                            final String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            AssetFileDescriptor afd = getAssets().openFd(filePath);
                            trackInfoAssetTask.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch is abandoned and the dialog
                            // is shown with the playlist's own title and description only.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_INFO_PROGRESS);
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        // The task object is kept in trackInfoTask so cancelling the progress
                        // dialog or destroying the activity can cancel it.
                        UrlInfoTask trackInfoUrlTask = new UrlInfoTask(callback);
                        trackInfoTask = trackInfoUrlTask;
                        trackInfoUrlTask.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, the progress dialog removes itself; the removal is
                // posted instead of running inside this preparation callback.
                if (handler != null) {
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_INFO_PROGRESS);
                            }
                        }
                    );
                }
            }
        }
    }

    /**
     * Last step for sound requests. Checks run in order: external storage mounted, playlist
     * present, index valid, item not a live stream, and for ringtones a phone radio. Passing all,
     * it starts SetRingtoneService with the item, the playlist folder and the type; each failed
     * check shows its own toast.
     */
    private void setSoundFromItem(final int position, int ringtoneType) {
        // Every failure message names the sound type through getRingtoneTypeName, which accepts
        // only the three RingtoneManager types used here.
        if (isExternalStorageMounted()) {
            final AudioItem item;
            if (playlist != null) {
                item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // A device without a phone radio cannot take a ringtone; notification and
                    // alarm sounds are still allowed.
                    if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The item is placed in the intent whole, next to the folder its file lives
                    // in.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the screen and decides where the playlist comes from. Order matters: controls are
     * inflated before the buttons are looked up, saved state is restored before the playlist load
     * chooses its max age, and the launch extra is read only on a fresh start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts are used for all three receivers registered in onStart.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.qualato.Heavy.Metal.Radio.R.string.Radio76299_activity_title);

        // The stub is replaced by the radio_controls layout; with NO_ID as the inflated id the
        // inflated root keeps the id defined in its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.qualato.Heavy.Metal.Radio.R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play button
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        // Pause button
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        // Stop button
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // recyclerView is assumed present in the layout; later code calls getAdapter on it without
        // a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // stationIndex starts at -1, so on creation the default station index is fetched.
        if (stationIndex == -1) stationIndex = StationNames.getDefaultIndex(this);

        boolean gettingTrackInfo = false;

        // Restores the track info dialog state, the pending metadata request, the title text and
        // the refresh-spinner flags written by onSaveInstanceState.
        if (savedInstanceState != null) {
            // Restore saved instance state
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a metadata fetch was running when the activity was
            // recreated.
            if (pendingTrackItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title comes back immediately so the header does not flash empty before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");
            // Restore title
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch reads AutoPlayTrack, so a recreated activity does not start the
        // track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // needsRefresh is cleared on every creation; no other shown code sets it to true.
        needsRefresh = false;

        // When the playlist manager is not already loading, an expandable playlist is loaded from
        // its saved file and the refresh action is enabled; otherwise the playlist is built right
        // here from the four resource arrays and shown at once.
        if (!Radio76299_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76299_track_types, R.array.Radio76299_track_files);
            if (playlistExpandable) {
                // The load that follows passes a max age of 0 when the info dialog is showing or a
                // fetch was pending, and otherwise 24 * 60 * 60_000 = 86,400,000 ms, one day.
                needRefreshAction = true;

                // Load playlist
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 24 * 60 * 60_000);
            } else {
                // Create the playlist from resources rather than file
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Folder, modes and id match those in expandPlaylist; the id is the class name.
                builder.folder = "Radio76299/radio_playlist_23";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio76299_track_files,
                        R.array.Radio76299_track_titles, R.array.Radio76299_track_descriptions,
                        R.array.Radio76299_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The shuffle mode comes from getPlaylistMode, which falls back to SEQUENTIAL when
                // neither a playlist nor a service exists yet.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // Show playlist without waiting for playlist manager
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, the flags are only recomputed on a fresh start; after
            // recreation they came from the saved bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio76299_track_types, R.array.Radio76299_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show progress for expanding playlist if applicable
            if (Radio76299_PlaylistManager.isExpanding(this)) showRefreshItem();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load audio player ads
        LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, bannerLayout);

        // The current rotation of the default display is recorded.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 selects the toolbar theme's primary color until onToolbarSwatchReady supplies
        // another.
        applyToolbarColors(-1);
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String typeName = "";
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone); break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound); break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Returns "radio_event"; callers discard the value.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * playlist with this activity's folder, modes and id is published as the manager's current
     * playlist first, then EXPAND is sent with the array ids, file name and save flag. The result
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76299.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio76299_PlaylistManager.class);

        // Create new empty track list
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio76299/radio_playlist_23";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // The empty playlist is set before startService so the manager has a current playlist
        // carrying this id and these modes to work with.
        Radio76299_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76299_track_files);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76299_track_titles);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio76299_track_descriptions);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio76299_track_types);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76299_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner starts now, or as soon as the menu exists, and stops on PLAYLIST_EXPANDED or
        // ERROR_EXPANDING.
        showRefreshItem();
    }

    /**
     * Ads requested late are loaded into the same banner layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout bannerLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, bannerLayout);
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, and restores the
     * saved scroll position. With a playlist and a bound service it then starts any track
     * requested by the launch intent, or track 0 when needsRefresh is set.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        // Set adapter to show radio track listing
        if (recyclerView.getAdapter() == null) {
            // The activity acts as the adapter's context, click listener and menu listener.
            recyclerView.setAdapter(
                new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76299)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }

        // Restore saved list position
        restoreListPosition();

        // Check if undefined playlist
        if (playlist == null) return;

        // Check if no audio service is available
        if (audioService == null) return;

        // Check if we got here from a notification
        if (autoPlayTrack >= 0) {
            // A requested track plays only when the service is stopped, or paused on a different
            // playlist; && binds tighter than ||. Example: paused on this same playlist, nothing
            // plays but the request is still cleared.
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // Without needsRefresh the method ends here.
            if (!needsRefresh) return;
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
        }
        // Reached after the track-0 check too, so playback is attempted once per refresh request.
        needsRefresh = false;
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // Inflated without a parent because the dialog builder attaches it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog either way clears showingTrackInfo, so a
                                // later recreation does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
                break;

            case TRACK_INFO_PROGRESS:
                // Indeterminate spinner shown while track details are fetched; cancelling it stops
                // the running fetch.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // The dialog is removed, not just dismissed, so the next showDialog
                            // creates it anew and onPrepareDialog starts a new fetch.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(TRACK_INFO_PROGRESS);
                            }
                        }
                    }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Cancels a running metadata fetch and drops the service reference before the activity goes
     * away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Holds the shuffle and repeat modes in an app-wide preferences file, apart from the
     * activity-private file used for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shuffle mode priority: the activity's playlist, then the bound service, then SEQUENTIAL. A
     * playlist whose mode is null returns null.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode theStartMode = null;
        if (theStartMode == null) {
            if (playlist != null) {
                theStartMode = playlist.shuffleMode;
            } else if (audioService != null) {
                theStartMode = audioService.getShuffleMode();
            } else {
                theStartMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return theStartMode;
    }

    /**
     * Scrolls back to the first row recorded by saveListPosition, or row 0 when none is stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // The index is read from the activity-private preferences file returned by
            // getPreferences.
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current track
     * index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) is returned when no row is fully visible, and it is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) position = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the radio options menu; share becomes an always-visible action when enabled, and
     * refresh is kept only when the playlist can be expanded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // shareMenuEnabled is true unless defaultEnabled changes, so the share icon normally stays
        // in the action bar.
        if (shareMenuEnabled) {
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

        // Check if spinning progress should be shown for expanding of station list
        if (needRefreshAction) {
            // Keeps the refresh item for showRefreshItem and hideRefreshItem; a spinner asked for
            // before the menu existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Skip inflating default menu items
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Shuffle items leave handled false, so the parent also sees them after the mode changes.
     * Repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Each case decides whether handled stays false; unmatched ids fall through to the parent.
        switch (item.getItemId()) {
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The toast text is fixed for this item; no track lookup happens.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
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
            // Share builds its text from the service when it has a track, from the playlist's
            // current item otherwise, and falls back to the station name.
            case R.id.share:
                String nowPlayingText = "";
                // The service's now-playing text is wrapped in listening_to unless it is empty or
                // equals the no_track string, in which case it becomes empty.
                if (audioService != null && audioService.hasTrack()) {
                    nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    } else {
                        nowPlayingText = "";
                    }
                    // A remote current item adds its URI, after a space when text is already
                    // there.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) nowPlayingText += " ";
                        nowPlayingText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // A current index of -1 means no current track, so this branch is skipped.
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Example: no service track and no current index leaves the text empty, so the
                // station name from StationNames is shared.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        // Unhandled items, including the shuffle ones, also go to the parent handler.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    /**
     * On return from the stopped state, an expandable playlist resumes ads and follows the
     * manager's status: EXPANDED starts a new expansion, SAVED reloads the file with a one-day
     * (86,400,000 ms) max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            // The manager reports its status for this context.
            PlaylistStatus status = Radio76299_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) expandPlaylist();
            else if (status == PlaylistStatus.SAVED) loadPlaylist(86400000L);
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
     * Marks that a configuration change is keeping this instance's retained object; onPause clears
     * the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate restores, so a recreated activity can reopen the info dialog or
     * restart a pending fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only when a fetch is in progress, which is how onCreate
        // tells the cases apart.
        if (pendingTrackItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is showing; otherwise the key is
        // left out and onCreate falls back to 0.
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService and registers the three local receivers. Each step is guarded so a
     * second onStart before onStop does not repeat it, and onStop clears the guards.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read again on each start so changed preferences apply after returning.
        playerMode = PodcastPreferences.getPlayerType(this);

        // Bind to audio service
        if (!audioServiceBound && !audioServiceBinding) {
            // The START action carries player type 3; BIND_AUTO_CREATE creates the service if it
            // is not running.
            audioServiceBinding = true;
            Intent audioIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The service receiver listens for state, now-playing text, position, track change and
        // error broadcasts.
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Registration uses the local broadcast manager, so only broadcasts sent through it in
            // this app reach the receiver.
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter plFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76299.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76299.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76299.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76299.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, plFilter);
        }

        // Refreshes the controls from the service; it does nothing while audioService is null.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: stops the progress polling, saves an expandable playlist unless the manager
     * is already saving, cancels the cache sync, unbinds the service and unregisters all
     * receivers.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Callbacks are removed from currentTimeView, the view updatePlaybackUi posts the updater
        // to.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Check if we're saving the track list
        if (playlistExpandable && !Radio76299_PlaylistManager.isSaving(this)) savePlaylist();

        // Stop cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both binding flags so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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

        // Dropping trackTitleView makes the next updatePlaybackUi look the view up and write the
        // title again; seekBar is looked up again by resetProgress.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears any pending spinner request.
        hideRefreshItem();
    }

    /**
     * Sets the shared audio_main layout as the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A real swatch color also fills the controls bar; the status bar color is passed on as the
     * tint color, where -1 means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int statusBarColor) {
        if (swatchColor != -1) {
            controlsColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(controlsColor);
        }

        // The tint comes from statusBarColor, not from the swatch.
        applyToolbarColors(statusBarColor);
    }

    /**
     * Context menu for one row: the group id encodes the action and the item id is the row
     * position, matching the switch in onContextItemSelected. Invalid positions add nothing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The track info entry is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices with a phone radio, the same check
            // setSoundFromItem applies.
            if (ringtoneEnabled && isPhoneAvailable()) {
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

    /**
     * From Android 6.0 (API 23) changing system settings needs the user's grant through
     * Settings.System.canWrite; earlier versions return true here.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Reports whether the device has a phone radio; when no TelephonyManager is returned it
     * assumes one is present.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager theTelephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean theStatus = true;
        // PHONE_TYPE_NONE means a device without telephony, such as a Wi-Fi-only tablet.
        if (theTelephonyManager != null) {
            int thePhoneType = theTelephonyManager.getPhoneType();
            theStatus = thePhoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return theStatus;
    }

    /**
     * True only when external storage is mounted for reading and writing.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? true : false;
    }

    /**
     * Shows progress by expanding the refresh item's action view. Before the menu exists the
     * request is remembered in startProgressWhenReady, which onCreateOptionsMenu replays and
     * onSaveInstanceState keeps.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view when present and always clears a pending spinner request.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    // Paused playback: blink the current time
    private void startTimeBlink() {
        if (blinkTask != null) blinkTask.start();
    }

    // Stop blinking and leave the current time visible
    private void stopTimeBlink() {
        // The label is forced visible because the blink may have stopped in its hidden phase.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar on first use, then sets it and the time label to zero.
     */
    private void resetProgress() {
        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    // Carries the service's current track and playback state over to a newly loaded playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Callers assign the new playlist to the playlist field before calling, so playlist and
        // newPlaylist are the same object here.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is a different object and not the same playlist as
                // the new one, the method returns without handing the new playlist over.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only when it points at the item the service
                    // is playing; otherwise the item is searched in the new playlist, first as an
                    // item and then by URI.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 4 but its current item has moved to 6 in the
                    // new list, so indexOf finds 6.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 from a failed search leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state so its rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service receives the new playlist even when it had none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Updates title, elapsed time and buttons from the service, but only while it plays this
     * activity's playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is written only when the view reference was cleared, such as after
                // playTrack or onStop, so broadcast titles are not overwritten on each call.
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                // Get current position and update progress
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // Pending updater runs are removed before one is posted, so repeated calls keep a
                // single once-a-second chain.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * False without a service or playlist; otherwise whatever Playlist.isSameAs reports for the
     * service's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Publishes the current playlist to the manager and sends SAVE with the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76299.PlaylistManager.action.SAVE", null, this,
                Radio76299_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76299_playlist.json");
        // The playlist is set before startService, so it is in place before the SAVE intent is
        // sent.
        Radio76299_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the playlist's current index, then starts the service's play action for that position
     * when both the adapter item and a service exist; otherwise only the index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        final AudioItem audioItem;
        // The item comes from the adapter, so the adapter must already hold this playlist.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        audioItem = adapter != null ? adapter.getItem(position) : null;
        // Without a service nothing starts; audioServiceConnection code later plays autoPlayTrack
        // or track 0 only when asked.
        if (audioItem != null && audioService != null) {
            // Play the audio item
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", position);
            startService(playIntent);
            // Cleared so updatePlaybackUi fetches the new now-playing title.
            trackTitleView = null;

            // If the connection was lost, the play intent is also used to bind, and the connection
            // callback updates the controls.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state still carries the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Finds the time label on first use and caches it for later calls.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored unless the service
     * is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The action string selects one of the branches below; TRACK_CHANGED has an empty
            // branch.
            String action = intent.getAction();

            // Make sure current playlist is the one loaded in service
            if (isPlayingCurrentPlaylist()) {
                if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                    intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);

                    // The STATE extra must hold a PlaybackState constant name; valueOf throws for
                    // any other string, null included.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {

                        // Preparing shows the new track's title, switches to the pause button,
                        // stops blinking and zeroes the progress.
                        case Preparing:
                            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                            updateControls(true);
                            stopTimeBlink();
                            if (seekBar != null) seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped zeroes progress, shows play, stops blinking and blanks the title
                        // unless it already reads no_track.
                        case Stopped:
                            // Reset UI
                            resetProgress();
                            updateControls(false);
                            stopTimeBlink();

                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updatePlaybackUi();
                            updateControls(true);
                            stopTimeBlink();
                            break;

                        // Paused shows the play button and starts the blinking time.
                        case Paused:
                            updateControls(false);
                            startTimeBlink();
                            break;

                        default:
                            break;
                    }

                    // Update title of current track in playlist
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update playback position
                    if (seekBar != null) {
                        // The position extra defaults to 0 and goes to the seek bar when it exists
                        // and to the time label in both cases.
                        int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no_track string; text arriving while stopped blanks
                    // the title unless no_track is already showing.
                    String titleText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // Playback is stopped, blank out the previous track title
                            titleText = "";
                        }
                    }
                    setTrackTitle(titleText);
                } else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                    // An error message replaces the track title; a missing message leaves it
                    // unchanged.
                    String errorMessage = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                    if (errorMessage != null) setTrackTitle(errorMessage);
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
     * Receives the SetRingtoneService broadcasts registered in onStart; both branches have empty
     * bodies.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to playlist manager broadcasts: loaded or expanded playlists replace the current one,
     * a missing file triggers expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.Radio76299.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares against the old
                // playlist: true when the service has no playlist or holds the same one.
                boolean playingPlaylistMatches = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Current modes are read before the swap and written onto the loaded playlist, so
                // loading from file does not change the user's repeat or shuffle choice.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands the loaded playlist over through its static current-playlist
                // slot; null leaves everything as it was.
                Playlist newPlaylist = Radio76299_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Every loaded playlist keeps the current repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    // Refresh view with track names
                    refreshPlaylistView();

                    // Save merged playlist
                    savePlaylist();

                    // Set playlist for playback if playback has not started yet
                    if (playingPlaylistMatches) {
                        // The service gets the new playlist only if it was free or already on this
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // A paused track of this playlist makes the elapsed time blink.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76299.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76299.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, minus the save and the blink check; the spinner
                // is hidden whether or not a playlist arrived.
                boolean playingPlaylistMatches = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist newPlaylist = Radio76299_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    // Refresh view with track names
                    refreshPlaylistView();

                    // Update audio service with playlist
                    if (playingPlaylistMatches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshItem();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76299.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76299.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant; valueOf throws for other
                // strings.
                String statusCode = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // Only ERROR_EXPANDING needs action: the spinner started by expandPlaylist is
                    // hidden.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the playlist and the
     * current playback. doInBackground returns whether any record changed, and onPostExecute
     * redraws the list in that case.
     */
    @SuppressWarnings("unchecked")
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the pass reads.
         */
        Radio76299 activity;

        @Override
        protected final Object doInBackground(Object[] parameters) {

            boolean modified = false;

            // With no playlist or no cache service there is nothing to reconcile, and the result
            // is false.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return modified;
            }

            // Both network checks are taken once at the start, so the whole pass uses the same
            // network state.
            boolean wifiState = NetworkState.isWifi();
            boolean hasNetwork = NetworkState.isDownloadAllowed();

            if (activity.audioService != null) {
                boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                // When another playlist is playing, AudioItem.empty() is what each row is compared
                // against.
                AudioItem playingItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                int trackCount = activity.playlist.size();
                // The loop checks isCancelled before each track, so a cancel from onStop ends it
                // at the next row.
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem theListedItem = activity.playlist.getItem(i);
                    if (theListedItem != null) {
                        String url = theListedItem.uri;
                        boolean isPlayingItem = AudioItem.areSame(theListedItem, playingItem);

                        // Sync each track with audio cache

                        if (activity.audioCacheService.hasItem(url)) {
                            // Pinned records stay pinned only on Wi-Fi with a non-empty file name
                            // whose file exists in the cache; otherwise they are unpinned.
                            // Example: off Wi-Fi, a pinned track is unpinned.
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.pinned) {
                                boolean theStatus = wifiState && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!theStatus) {
                                    activity.audioCacheService.setItemPinned(url, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Downloaded, unpinned records are pinned when the same Wi-Fi and
                                // file test passes, and reset to NONE otherwise; either way the
                                // record changed.
                                boolean theStatus = wifiState && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (theStatus) {
                                    activity.audioCacheService.setItemPinned(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            // Restart download if we have network

                            CacheItem.CacheState itemState = cacheItem.state;
                            // Queued records restart their download when downloads are allowed,
                            // and only for downloadable items that are not live streams.
                            if (hasNetwork && itemState == CacheItem.CacheState.QUEUED) {
                                if (theListedItem.isDownloadable() && !theListedItem.type.isLiveStream()) activity.audioCacheService.startDownload(theListedItem.uri);
                            } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                // Fix invalid states of items that are not being played
                                if (!playlistPlaying || !isPlayingItem) {
                                    // A record marked playing or streaming for a row that is not
                                    // the one playing goes back to STOPPED.
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED); modified = true;
                                }
                            }
                        }

                        // Update state of item being played

                        if (playlistPlaying && isPlayingItem) {
                            // Item is being played
                            if (activity.audioService.isPlaying()) {
                                // The row being played is marked STREAMING or PLAYING from the
                                // service, or PAUSED while paused.
                                activity.audioCacheService.setItemState(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                modified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                modified = true;
                            }
                        }
                    }
                }
            } else {

                // Without an audio service only the pinned and downloaded checks run; no downloads
                // restart and no playback states change.
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem theListedItem = activity.playlist.getItem(i);
                    if (theListedItem == null) continue;
                    String url = theListedItem.uri;

                    // Sync each track with audio cache

                    if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        if (cacheItem.pinned) {
                            boolean theStatus = wifiState && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                            if (!theStatus) {
                                activity.audioCacheService.setItemPinned(url, false);
                                modified = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean theStatus = wifiState && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                            if (theStatus) {
                                activity.audioCacheService.setItemPinned(url, true);
                            } else {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                            modified = true;
                        }
                    }
                }
            }

            // Boxed to Boolean for onPostExecute.
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is always the Boolean returned by doInBackground.
            Boolean modified = (Boolean)result;
            // A cancelled pass, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }
}
