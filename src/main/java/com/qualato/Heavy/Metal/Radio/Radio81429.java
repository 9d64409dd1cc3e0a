/*
 * Runs a radio playlist screen. It builds the playlist from resource arrays, or asks
 * Radio81429_PlaylistManager to load or expand a saved one, and shows it in a RecyclerView through
 * PlaylistAdapter. Playback is driven by sending action intents to the bound AudioService, and the
 * UI follows the service through local broadcasts. onCreate prepares views and the playlist,
 * onStart binds the service and registers three receivers, and onStop saves, unbinds and
 * unregisters. The playlist field, the audioService reference and the track-info fields are shared
 * by the click handlers, the receivers and the dialog callbacks, and the track-info fields are
 * carried across recreation in the saved instance state.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

public class Radio81429 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabled = true;

    /**
     * Created lazily and reused by showToast, so a quick series of messages replaces the text on
     * screen instead of queueing one toast per message.
     */
    private Toast toast = null;

    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    /**
     * Reads the activity_000_classes string array on every call, so the base activity gets the
     * resource contents each time and nothing is cached here.
     */
    @Override
    public String[] getParentClassNamesArray() { return (getResources().getStringArray(R.array.activity_000_classes)); }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio81429_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * -1 means no station index has been picked yet. onCreate replaces it with
     * StationNames.getDefaultIndex, and it picks the station name used when share text would
     * otherwise be empty.
     */
    int themeId = -1;

    /**
     * Lowercases "Radio" and appends "_event", so the result is always "radio_event". It is called
     * next to getActivityTitleForAnalytics wherever playback starts or a refresh is requested.
     */
    private static String getEventName() {
        String s = "Radio" .toLowerCase();
        return (s + "_" + "event") ;
    }

    /**
     * Written to audioService.playerType and sent as the PLAYER_TYPE extra, so the service can
     * tell that play requests come from this screen.
     */
    private static final int Player_Type_Radio = 3;
    /**
     * 86400000 ms is 24 hours. It is the maximum age passed to the playlist manager on normal
     * loads, while onCreate passes 0 instead when track info was showing or being fetched.
     */
    private static final long Cache_Expiration_Millisecs = 86400000L;

    /**
     * Codes 1 to 3 are used both as runtime permission request codes and as the kind of sound to
     * set, so onRequestPermissionsResult can map a result back to the ringtone type. 50 is the
     * startActivityForResult code for the write-settings screen and stays apart from 1 to 3.
     */
    private static final int Request_Ringtone = 1;
    private static final int Request_Notification = 2;
    private static final int Request_Alarm = 3;
    private static final int Request_Write_Settings = 50;

    /**
     * Sent to SetRingtoneService as the RINGTONE_TYPE extra. The values 1, 2 and 4 match
     * RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and getRingtoneTypeName
     * rejects any other value.
     */
    private static final int Ringtone_Type_Ringtone = 1;
    private static final int Ringtone_Type_Notification = 2;
    private static final int Ringtone_Type_Alarm = 4;

    /**
     * Used as the group id of context menu items, while the item id carries the track index.
     * onContextItemSelected switches on the group and reads the index from the item id.
     */
    private static final int SubmenuId_Ringtone = 1;
    private static final int SubmenuId_Notification = 2;
    private static final int SubmenuId_Alarm = 3;
    private static final int SubmenuId_Share = 4;
    private static final int SubmenuId_Track_Info = 6;
    private static final int SubmenuId_Download = 11;
    private static final int SubmenuId_Queue_Download = 12;
    private static final int SubmenuId_Cancel_Download = 13;
    private static final int SubmenuId_Open_Track = 14;
    private static final int SubmenuId_Play = 15;
    private static final int SubmenuId_Pause = 16;
    private static final int SubmenuId_Stop = 17;
    private static final int SubmenuId_Clear_Cache = 18;
    private static final int SubmenuId_Delete = 19;

    private int swatchColor;
    /**
     * permissionRequestCode and pendingTrackIndex remember a ringtone request across a permission
     * dialog or a trip to the settings screen. -1 in either means nothing is pending, and every
     * path that ends the request resets both to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText", and compared against the no_track string before the title is blanked.
     */
    private String statusText;

    private LinearLayoutManager layoutManager;
    private Playlist playlist;
    private PlayerType playbackMode = PlayerType.STREAM;
    private CacheTask cacheLoader;
    private LocalBroadcastManager broadcastManager;
    /**
     * Default colours until applyThemeColor replaces them. accentColor is applied to the play,
     * pause and stop icons and to the title and time text.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * bindPending stops onStart from issuing a second bindService while one is outstanding. onStop
     * resets both flags, but only when serviceBound is true.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * When true and no autoPlayTrack is set, the next service connection or refreshAdapter starts
     * track 0. onCreate clears it, and both consumers clear it once acted on.
     */
    private boolean refreshPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * These flags decide which context menu entries onCreateTrackContextMenu adds.
     * onContextItemSelected checks them again, so a disabled action does nothing even if its item
     * arrives.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private boolean blinkVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so a background cache scan does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper. Info-task
     * callbacks use it to run dialog changes there.
     */
    private final Handler handler = new Handler();

    /**
     * Inflated once in onCreateDialog for the track-info dialog. onPrepareDialog fills its
     * sections, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog. It is saved only while the dialog is showing,
     * restored with a default of 0, reset to 0 before each new info dialog, and applied after the
     * description is set.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. onSaveInstanceState parcels it when non-null, and
     * onCreate treats a restored value as a fetch still in progress.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Holds the uri of the last asset whose file descriptor could not be opened. isNewStatus
     * compares against it, and it is saved under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    private MenuItem refreshItem;
    private int displayRotation = -1;
    /**
     * Records a refresh animation requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the menu is built. It is also saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. It is read only on a fresh
     * launch and reset to -1 once a service connection or refreshAdapter acts on it.
     */
    private int autoPlayTrack = -1;
    boolean showingTrackInfo;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager. It decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshAction;

    protected RecyclerView recyclerView;

    /**
     * A color of -1 means derive the accent from the primary color of the toolbar_theme attribute.
     * If that attribute is missing, accentColor keeps its previous value. onCreate calls this with
     * -1, and onToolbarSwatchReady passes the swatch's title text color.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            final int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, resId));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }

        tintColor = accentColor;
        // tintColor starts equal to the accent and is replaced by the theme's secondary color when
        // toolbar_theme resolves, with the accent as the fallback argument.
        final int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            tintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, resId), accentColor);
        }

        // Each control is looked up and skipped when absent, so a controls layout without one of
        // these views still works.
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor , PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor , PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }

        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }

        final ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(accentColor , PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles this screen with the audio service when the bind completes. The UI is refreshed
     * first, then the blinker restarts if the service is paused on this list. After that the
     * playlists are matched, and last a pending autoplay or refresh is started, which needs the
     * service's playlist to be settled first.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceRef.get(), which can yield null. The
            // later audioService null checks cover that case.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // If the service has no tracks it takes this screen's playlist without
                    // starting playback. If it already holds a list that passes isSameAs, the
                    // screen adopts the service's instance so both share one index and state, and
                    // the adapter is rebound to it. A different list in the service is left alone.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = Player_Type_Radio;
                        audioService.setAutoPlay(false);
                    }
                    else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = Player_Type_Radio;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // An explicit autoplay index wins over a pending refresh. Both are cleared so
                    // a later reconnect does not replay them.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    }
                    else if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service is pointed at "audio_cache.dat" and then asked to load
     * "Radio81429_cache.dat". On disconnect the bound flag and cacheLoader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio81429_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible, which makes the time
     * flash while playback is paused. The Paused state starts it, and Preparing, Stopped and
     * Playing stop it and force the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = ! blinkVisible;
            }
        }
    });

    /**
     * Copies the service position to the seek bar and time text, then reposts itself after 1000 ms
     * for as long as the service reports playing. Once playback stops the chain ends until
     * updatePlaybackUi posts it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                 }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Play sends the service this playlist and its current index. Prev and next go through the
     * service only when it is playing this list. Otherwise they just move the local playlist index
     * and redraw, so the highlighted row changes without sound.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
        case R.id.play:
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = Player_Type_Radio;
                // Each intent targets the service's own class with the action string the service
                // reports, so the request reaches the running instance through onStartCommand.
                final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // With no playlist, index 0 is sent.
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                i.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", Player_Type_Radio);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case R.id.prev:
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.next:
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;

        case R.id.indicator_shuffle:
            // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL goes back to
            // SEQUENTIAL, and the toast text reports the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            break;

        case R.id.indicator_repeat:
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing playlist or a
            // null mode counts as OFF, so the first tap turns on single-track repeat.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            }
            break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
        case Dialog_Track_Info:
            final LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case Dialog_Getting_Track_Info:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingItem = null;
                        // removeDialog discards the managed instance, so a later showDialog calls
                        // onCreateDialog and onPrepareDialog again. This happens only when a task
                        // was running.
                        removeDialog(Dialog_Getting_Track_Info);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return (dialog);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        case Dialog_Track_Info:
            if (showingTrackInfo && trackInfoView != null) {
                TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (t != null) {
                    // An empty or missing title is shown as the track_has_no_title string.
                    t.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section shows its heading, divider and text only when the value is
                // non-empty. Otherwise all three are GONE. Album, year, trackInfoShoutcast and
                // description below follow the same pattern.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (divider != null) divider.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved scroll offset is applied through post, after the current pass,
                        // so the description text is already set when the scroll happens.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (divider != null) divider.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
            break;

        case Dialog_Getting_Track_Info:
            // Copied into a final local so the info callbacks below use the item captured here
            // even if pendingItem changes later.
            final AudioItem item = pendingItem;
            if (item != null){
                // For live streams the stream info is fetched only when the uri differs from
                // lastBadHtml. Otherwise the dialog opens straight away with StreamInfo.empty(),
                // which leaves the stream section blank.
                if (item.type.isLiveStream()) {
                    if (isNewStatus(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask.Listener infoListener = new StreamInfoTask.Listener() {
                            @Override
                            public final void onStreamInfo(final StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(infoListener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else {
                    pendingItem = item;
                    // The callback clears the task and pending item at once, then posts the dialog
                    // swap through the handler. Missing artist, album or year become empty strings
                    // so onPrepareDialog hides those sections, and a null info hides all three.
                    TrackInfoCallback infoListener = new TrackInfoCallback() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(Dialog_Getting_Track_Info);

                                        trackInfoTitle = item.title;

                                        if (info != null) {
                                            if (info.artist != null && info.artist.length() > 0) {
                                                trackInfoArtist = info.artist;
                                            }
                                            else {
                                                trackInfoArtist = "";
                                            }

                                            if (info.album != null && info.album.length() > 0) {
                                                trackInfoAlbum = info.album;
                                            }
                                            else {
                                                trackInfoAlbum = "";
                                            }

                                            if (info.year != null && info.year.length() > 0) {
                                                trackInfoYear = info.year;
                                            }
                                            else {
                                                trackInfoYear = "";
                                            }
                                        }
                                        else {
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                        }

                                        // Non-stream items never have stream details, so that
                                        // section is always emptied here.
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(Dialog_Track_Info);
                                        isNewStatus(item.uri);
                                    }
                                });
                            }
                        }
                    };

                    // Local items are read from the APK assets, with the playlist folder prefixed
                    // when it is set. For example, folder "music" and url "a.mp3" open
                    // "music/a.mp3". Without a playlist yet, this screen's folder is used.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoListener);
                        trackInfoTask = task;
                        String filepath = item.uri;
                        String folder = playlist != null ? playlist.folder : "Radio81429/radio_playlist_52";
                        if (folder != null && !"".equals(folder)) {
                            filepath = folder + '/' +  filepath;
                        }
                        // If the asset cannot be opened, its uri is stored in lastBadHtml, and the
                        // info dialog is shown with the metadata_error text as its description and
                        // all other sections empty.
                        try {
                            task.execute(getAssets().openFd(filepath));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(Dialog_Getting_Track_Info);

                                        lastBadHtml = item.uri;
                                        trackInfoTitle = item.title;

                                        final StringBuilder description = new StringBuilder();
                                        description.append(getString(R.string.metadata_error));
                                        trackInfoDescription = description.toString();

                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";

                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(Dialog_Track_Info);
                                        isNewStatus(item.uri);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Items that are not assets are fetched by uri with UrlInfoTask, which
                        // reports through the same callback.
                        UrlInfoTask task = new UrlInfoTask(infoListener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(Dialog_Getting_Track_Info);
                    }
                });
            }

            break;
        }
    }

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
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return (super.onPrepareOptionsMenu(menu));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {

        case R.id.share:
            String shareText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                // Now-playing text equal to the no_track string is left out, so a stopped player
                // does not share a placeholder.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }

                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }

                    shareText += item2.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // buildNowPlayingText already wraps its result in listening_to.
                shareText = buildNowPlayingText(playlist.getCurrentItem());
            }

            if (shareText.length() == 0) {
                String stationName = StationNames.getName(this, themeId);
                shareText = getString(R.string.listening_to, stationName);
            }

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            processed = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before expanding, so the rebuilt list can return to the
            // same row through restoreListScroll.
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            processed = true;
            break;

        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            processed = true;
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            processed = true;
            break;

        case R.id.shuffle_mode_off:
            // The shuffle items do not set processed, so the base class's onOptionsItemSelected
            // also sees them.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            // Each repeat item acts only with a playlist. Without one, processed stays false and
            // the base class handles the item.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
            break;
        }

        return (processed || super.onOptionsItemSelected(item));
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(SubmenuId_Track_Info, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(SubmenuId_Ringtone, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(SubmenuId_Notification, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(SubmenuId_Alarm, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(SubmenuId_Share, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int submenuId = item.getGroupId();
            Intent shareIntent;
            switch (submenuId) {
            case SubmenuId_Track_Info:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Setting pendingItem before showDialog is required, because
                        // onPrepareDialog reads it to decide what to fetch.
                        pendingItem = audioItem;
                        showDialog(Dialog_Getting_Track_Info);
                    }
                }
                break;

            case SubmenuId_Ringtone:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(Request_Ringtone, index);
                    }
                    else {
                        requestWriteSettings(Request_Ringtone, index);
                    }
                }
                break;

            case SubmenuId_Notification:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(Request_Notification, index);
                    }
                    else {
                        requestWriteSettings(Request_Notification, index);
                    }
                }
                break;

            case SubmenuId_Alarm:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(Request_Alarm, index);
                    }
                    else {
                        requestWriteSettings(Request_Alarm, index);
                    }
                }
                break;

            case SubmenuId_Share:
                if (shareMenuEnabled) {
                    shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            if (shareText.length() == 0) {
                                String stationName = StationNames.getName(this, themeId);
                                shareText = getString(R.string.listening_to, stationName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case SubmenuId_Download:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    // Downloads only downloadable items that are not live streams. A PLAY intent
                    // wrapped in a PendingIntent is passed along so the cache service can start
                    // playback of this track when the download ends. Distinct request codes from
                    // RequestCodes.next keep the PendingIntents separate.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Intent startIntent = null;
                        Playlist refreshList = playlist;
                        String trackTitle = audioItem.title;
                        int trackIndex = index;

                        Intent playIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", Player_Type_Radio);
                        if (refreshList != null) {
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", refreshList.id);
                        }
                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81429_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", trackTitle);
                        }

                        Intent loadIntent = Radio81429_PlaylistManager.createLoadIntent(this, "Radio81429_playlist.json");
                        // A second PendingIntent, for the manager's load of
                        // "Radio81429_playlist.json", travels inside the play intent, so the
                        // playlist can be reloaded before playback if needed.
                        playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With a bound cache service the download is requested directly.
                            // Otherwise the service is started with a DOWNLOAD intent carrying the
                            // uri and the autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                startIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                startIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                startIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(startIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,  R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case SubmenuId_Queue_Download:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A queued download carries no autoplay intent, and the fallback intent
                        // sets AUTOPLAY to false.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                        else {
                            Intent startIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                            startIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                            startService(startIntent);
                        }
                    }
                }
                break;

            case SubmenuId_Cancel_Download:
                // Cancelling needs the bound cache service. No intent fallback exists here.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case SubmenuId_Delete:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case SubmenuId_Open_Track:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case SubmenuId_Play:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case SubmenuId_Pause:
                // Pause and stop act only when the service is playing this playlist and the chosen
                // row is its current track, so a menu on another row does not halt unrelated
                // playback.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = Player_Type_Radio;
                    audioService.setAutoPlay(false);

                    final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;

            case SubmenuId_Stop:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = Player_Type_Radio;
                    audioService.setAutoPlay(false);

                    final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass()) ;
                    startService(i);
                }
                break;

            case SubmenuId_Clear_Cache:
                // For the current track, playback stops before its cached size is set to 0. For
                // other rows the size is reset only when the cache service is bound. The list is
                // redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean updateAdapter = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = Player_Type_Radio;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }

                        updateAdapter = true;
                    }
                     else if (audioCacheService != null) {
                        String url = playlist.getUri(index);
                        audioCacheService.setItemSize(url, 0);
                        updateAdapter = true;
                    }

                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                     }
                }
        	    break;

            default:
                return(super.onContextItemSelected(item));
            }
        }
        else {
            return(super.onContextItemSelected(item));
        }

        return(true);
    }

    /**
     * Returns the listening_to string wrapped around the title, then any of artist, album and year
     * joined by commas in parentheses, then a remote uri. For example, title "Song", artist "A",
     * no album, year "1999" and remote uri U give "Song (A, 1999) U". Without a title the uri
     * alone is used, and a null item wraps an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = nowPlaying + " (";

                    if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }

                    nowPlaying = nowPlaying + ")";
                }

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }

                    nowPlaying += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return (getString(R.string.listening_to, nowPlaying));
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so this returns true.
     * From API 23 it asks Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return (canWrite);
    }

    /**
     * Stores the request, then asks the user to confirm. OK opens the system write-settings screen
     * for this package with code 50, and onActivityResult resumes from there. Cancel, any other
     * button, or dismissing the dialog clears the pending request.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                        startActivityForResult(intent, Request_Write_Settings);
                        break;

                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Returns true when no TelephonyManager is available. Otherwise it returns false only for
     * PHONE_TYPE_NONE, which marks devices without a phone radio.
     */
    private boolean hasTelephony() {
        boolean result = true;
        final TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null) {
            result = (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return (result);
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE before the sound can be set. If it is missing, a rationale
     * dialog is shown when the platform asks for one, otherwise the permission is requested
     * directly, and onRequestPermissionsResult continues. If granted, the sound is set at once and
     * the pending request cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored permissionRequestCode, which equals the
                                // requestCode set on entry, so the result maps back to the right
                                // ringtone type.
                                ActivityCompat.requestPermissions(Radio81429.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(Radio81429.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            switch (requestCode) {
            case Request_Ringtone:
                setAsRingtone(trackIndex, Ringtone_Type_Ringtone);
                break;

            case Request_Notification:
                setAsRingtone(trackIndex, Ringtone_Type_Notification);
                break;

            case Request_Alarm:
                setAsRingtone(trackIndex, Ringtone_Type_Alarm);
                break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Maps the three ringtone types to their display strings. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
        case Ringtone_Type_Ringtone:
            resId = R.string.ringtone;
            break;

        case Ringtone_Type_Notification:
            resId = R.string.notification_sound;
            break;

        case Ringtone_Type_Alarm:
            resId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return (getString(resId));
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index gives an
     * item, the item is not a live stream, and a ringtone target has telephony. Each failure shows
     * its own toast. On success SetRingtoneService gets the item, the playlist folder and the
     * type, and reports back through SetRingtoneReceiver's actions.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem track = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    track = playlist.getItem(trackIndex);
                }

                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == Ringtone_Type_Ringtone) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", track);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the MEDIA_MOUNTED state counts, so read-only or removed storage makes ringtone setting
     * fail with a toast.
     */
    private static boolean isExternalStorageMounted() {
        return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
    }

    /**
     * The same listener handles OK and Cancel, and callers tell them apart by the which argument.
     * Back or a touch outside the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okClickListener)
            .setNegativeButton(android.R.string.cancel, okClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case Request_Ringtone:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, Ringtone_Type_Ringtone);
            }
            break;

        case Request_Notification:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, Ringtone_Type_Notification);
            }
            break;

        case Request_Alarm:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, Ringtone_Type_Alarm);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio81429_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Cache_Expiration_Millisecs);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && !bindPending) {
            bindPending = true;
            final Intent audioIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, Radio81429.this, AudioService.class);
            audioIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", Player_Type_Radio);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The live scroll offset is read only while the info dialog is showing. Otherwise no
        // offset is written and onCreate falls back to 0.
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio81429_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingConfig = false;
    }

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

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != -1) {
            swatchColor = color;
            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColor(titleTextColor);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == Request_Write_Settings) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio81429_activity_title);

        // The controls layout is inflated into the music_controls stub. With the inflated id set
        // to NO_ID, the inflated root keeps the id from its own layout.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        // Set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = StationNames.getDefaultIndex(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the track-info strings and flags written by onSaveInstanceState. A restored
        // statusText is shown at once as the track title.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity does not
        // trigger autoplay a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean launchFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // While the manager is still loading, no second load is sent. The expandable flag is
        // computed only on a fresh start, since it is restored otherwise, and the refresh
        // animation resumes if an expansion is in progress.
        boolean isLoading = Radio81429_PlaylistManager.isLoading(this);
        if (! isLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio81429_track_types, R.array.Radio81429_track_files);
            if (playlistExpandable) {
                refreshAction = true;
                // Passes 0 instead of the 24-hour maximum age when track info was showing or being
                // fetched.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : Cache_Expiration_Millisecs);
            }
            else {
                // A non-expandable list is built here from the files, titles, descriptions and
                // types arrays under folder "Radio81429/radio_playlist_52". The class name is its
                // id, and repeat starts OFF.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio81429/radio_playlist_52";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio81429_track_files, R.array.Radio81429_track_titles, R.array.Radio81429_track_descriptions, R.array.Radio81429_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshAdapter();
            }
        }
        else {
            if (savedInstanceState == null) {
                refreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio81429_track_types, R.array.Radio81429_track_files);
            }

            if (Radio81429_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        applyThemeColor(-1);
    }

    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        playTrack(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /* Private methods */

    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.action.LOAD", null, this, Radio81429_PlaylistManager.class);
        loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio81429_playlist.json");
        loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.action.SAVE", null, this, Radio81429_PlaylistManager.class);
        saveIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio81429_playlist.json");

        // The playlist is handed over through setCurrentPlaylist before the SAVE intent is sent,
        // so the manager reads the list given here.
        Radio81429_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands the manager an empty playlist holding the folder, modes and id, plus the resource ids
     * to fill it from. The manager expands it, saves it, and announces PLAYLIST_EXPANDED or ERROR,
     * each of which stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81429_PlaylistManager.class);

        Playlist.PlaylistBuilder expandableList = new Playlist.PlaylistBuilder(this);
        expandableList.folder = "Radio81429/radio_playlist_52";
        expandableList.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expandableList.shuffleMode = getPlaylistMode();
        expandableList.repeatMode = Playlist.RepeatMode.OFF;
        expandableList.id = getClass().getName();
        Radio81429_PlaylistManager.setCurrentPlaylist(expandableList.build());

        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81429_track_files);
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81429_track_titles);
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81429_track_descriptions);
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81429_track_types);
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio81429_playlist.json");
        expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Stores the first fully visible row, or 0 when none is, along with the playback state name
     * and current index, in this activity's preferences. commit writes synchronously, so the
     * values exist before a later restoreListScroll reads them.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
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
     * With the refresh item available, its action view is expanded and progressWhenReady becomes
     * false. Without it, progressWhenReady becomes true so onCreateOptionsMenu starts the
     * animation later.
     */
    private void startRefreshAnimation() {
        boolean started = false;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            started = true;
        }

        progressWhenReady = started;
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * Acts only when the service is playing this playlist. The title is written only when
     * trackTitleView is null, which happens after onStop or playTrack. The progress updater is
     * rescheduled only while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String currentPosition = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(currentPosition);

                if (audioService.isPlaying() && currentTimeView != null) {
                    // Removing before posting keeps at most one updater in the queue. Otherwise
                    // repeated calls would start parallel one-second chains.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves the local index first, then takes the track from the adapter. Both the adapter and the
     * service are needed for anything to play. The play intent carries the index, and
     * trackTitleView is cleared so updatePlaybackUi rewrites the title.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        }

        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = Player_Type_Radio;
                audioService.setAutoPlay(false);
                Context context = this;

                final Intent sintent = new Intent(audioService.getPlayAction(), null, context, audioService.getClass());
                sintent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);

                startService(sintent);
                trackTitleView = null;

                if (! serviceBound) {
                    bindPending =  true;
                    // The flag value 1 equals Context.BIND_AUTO_CREATE.
                    bindService(sintent, audioConnection, 1);               // updatePlaybackUi() and then autoplay is done in onServiceConnected()
                }
                else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Sets the mode on the local list and on the service's list, so the next track follows it even
     * when the service holds another instance. The mode is stored under "PLAYLIST_MODE". A null
     * toast, as sent from the options menu, changes the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String toast) {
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

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Updates the service, then the local list, then stores the mode under "REPEAT_MODE" in the
     * same preferences file as the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, final String toast) {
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

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * A named preferences file, apart from the per-activity preferences that saveListState writes.
     */
    private SharedPreferences getPrefs() {
        return (getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", Context.MODE_PRIVATE));
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Shows the info dialog for a live stream. When info is not the StreamInfo.empty() object
     * (compared by reference), the song title goes under the item title with a blank line between,
     * and the online status, listener counts and bitrate fill the trackInfoShoutcast section.
     * Artist, album and year are always blank for streams.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(Dialog_Getting_Track_Info);

                    if (info != null && info != StreamInfo.empty()) {
                        final StringBuilder description = new StringBuilder();
                        final String nl = System.getProperty("line.separator");

                        String title = info.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + nl + nl + title;
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status shows the online string, and zero shows offline.
                        final String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        final String listeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        final String listenersPeak = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        final String listenersMax = getString(R.string.metadata_max_listeners, info.maxListeners);
                        final String bitRate = getString(R.string.metadata_bitrate, info.bitrate);

                        description.append(status).append(nl)
                            .append(listeners).append(nl)
                            .append(listenersPeak).append(nl)
                            .append(listenersMax).append(nl)
                            .append(bitRate);

                        trackInfoShoutcast = description.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(Dialog_Track_Info);
                    isNewStatus(item.uri);
                }
            });
        }
    }

    /**
     * True when url is non-null and differs from lastBadHtml. While lastBadHtml is null, every
     * non-null url counts as new.
     */
    private boolean isNewStatus(String url) {
        return (url != null && ! url.equals(lastBadHtml));
    }

    /**
     * Ids for the managed dialogs that onCreateDialog and onPrepareDialog switch on.
     */
    private static final int Dialog_Track_Info = 2;
    private static final int Dialog_Getting_Track_Info = 3;

    /**
     * These view references are looked up lazily by their setters. onStop nulls the title view and
     * the seek bar, so they are looked up again later.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;

    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * Adopts playlists produced by the manager. LOADED and EXPANDED both take the manager's list,
     * keep the current repeat mode, sync it with the service and rebind the adapter. Only LOADED
     * also saves it and refreshes playback UI, while EXPANDED stops the refresh animation.
     * NOT_LOADED starts an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            final String action = intent.getAction();

            if ("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is also true when the service
                // has no playlist, so the new list is handed to an idle service.
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) ? true : false;

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio81429_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // A freshly loaded list keeps the current repeat mode, and its shuffle mode is
                    // taken from getPlaylistMode().
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = Player_Type_Radio;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) ? true : false;

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio81429_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = Player_Type_Radio;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.qualato.Heavy.Metal.Radio.Radio81429.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusId = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (statusId != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus. Only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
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
     * Mirrors the service's broadcasts into the controls. Every state change ends with a list
     * redraw so row indicators follow the state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Ignore state changes when not playing *this* list
                return;
            }

            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                int playerType = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
                // name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);

                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;
                case Stopped:
                    // The seek bar is looked up again here because onStop nulls it.
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);

                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }

                    // Clears the title after a stop unless it already shows the no_track
                    // placeholder.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);

                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0. The time text updates even when the seek bar is
                    // missing.
                    int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
                ;
            }

            else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                // Empty text is shown as no_track. While the service is stopped and the title
                // holds real text, incoming text is blanked so a stopped player does not show a
                // stale track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            }

            else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title, and a null message leaves it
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
        public void onReceive(Context c, Intent intent) {
            final String action = intent.getAction();

            if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache entries with the playlist off the main thread. The radio field must be set
     * before execute. Pinned entries stay pinned only on Wi-Fi with the file present, and
     * downloaded entries become pinned or reset to NONE. The result is true when any entry
     * changed, so onPostExecute redraws.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio81429 radio;

        @Override
        protected final Boolean doInBackground(Void... args) {
            Playlist list = this.radio.playlist;
            boolean result = false;

            if (list != null && this.radio.audioCacheService != null) {
                boolean wifiConnected = NetworkState.isWifi();
                boolean networkAvailable = NetworkState.isDownloadAllowed();

                if (this.radio.audioService != null) {
                    boolean playingCurrent = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item, so no row matches it.
                    AudioItem current = (playingCurrent) ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.radio.playlist.size();
                    String currentUrl;
                    AudioItem item;
                    boolean isCurrent;
                    // Cancellation is checked before each item, so onStop's cancel ends the scan
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            currentUrl = item.uri;
                            isCurrent = AudioItem.areSame(item, current);

                            if (this.radio.audioCacheService.hasItem(currentUrl)) {
                                CacheItem c = this.radio.audioCacheService.getItem(currentUrl);

                                if (c.pinned) {
                                    if (! (wifiConnected && isFilePresent(this.radio, c.fileName))) {
                                        this.radio.audioCacheService.setItemPinned(currentUrl, false);
                                        result = true;
                                    }
                                }
                                else if (c.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && isFilePresent(this.radio, c.fileName)) {
                                        this.radio.audioCacheService.setItemPinned(currentUrl, true);
                                    }
                                    else {
                                        this.radio.audioCacheService.setItemState(currentUrl, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = c.state;

                                // Queued items start downloading only when downloads are allowed,
                                // and only if downloadable and not live.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.radio.audioCacheService.startDownload(item.uri);
                                    }
                                }

                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (! playingCurrent || ! isCurrent)) {
                                    this.radio.audioCacheService.setItemState(currentUrl, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            // The current item's entry is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused, and left alone otherwise.
                            if (playingCurrent && isCurrent) {
                                if (this.radio.audioService.isPlaying()) {
                                    if (this.radio.audioService.isStreaming()) {
                                        this.radio.audioCacheService.setItemState(currentUrl, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    }
                                    else {
                                        this.radio.audioCacheService.setItemState(currentUrl, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (this.radio.audioService.isPaused()) {
                                    this.radio.audioCacheService.setItemState(currentUrl, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    int count = this.radio.playlist.size();
                    String currentUrl;
                    AudioItem item;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        item = this.radio.playlist.getItem(i);
                        if (item != null) {
                            currentUrl = item.uri;

                            if (this.radio.audioCacheService.hasItem(currentUrl)) {
                                CacheItem c = this.radio.audioCacheService.getItem(currentUrl);

                                if (c.pinned) {
                                    if (wifiConnected && isFilePresent(this.radio, c.fileName)) {
                                        continue;
                                    }
                                    this.radio.audioCacheService.setItemPinned(currentUrl, false);
                                }
                                else {
                                    if (c.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && isFilePresent(this.radio, c.fileName)) {
                                        this.radio.audioCacheService.setItemPinned(currentUrl, true);
                                    }
                                    else {
                                        this.radio.audioCacheService.setItemState(currentUrl, CacheItem.CacheState.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            }

            return result;
        }

        /**
         * Redraws only when the scan finished uncancelled and changed at least one entry.
         */
        @Override
        protected final void onPostExecute(Boolean result) {
            if (! isCancelled()) {
                if (result.booleanValue()) {
                    if (this.radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
        }
    }

    /**
     * statusText is recorded even when no title view exists, so the text is still saved and
     * compared later.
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

    private void setCurrentTimeText(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Playing counts only when the service is playing this list. The play button is shown when
        // not playing and the pause button when playing, never both.
        playing = (playing && isPlayingCurrentPlaylist());

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Prefers the local list's shuffle mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return (mode);
    }

    /**
     * Requires both the service and the playlist. isSameAs decides whether the service's current
     * list is this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    // Moves the new playlist to the service's current track and playback state, then hands it to the service.
    private void syncWithServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds another instance that passes isSameAs with newList, the
                // index is synced. The service's index is kept if it still points at the item
                // playing. Otherwise the playing item is looked up in newList first by item and
                // then by uri. An index of -1 leaves newList's index unchanged. A non-matching
                // service list ends the method without handing newList over.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newList)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newList.indexOf(current);
                            if (index == -1) {
                                index = newList.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied even when the index sync is skipped.
                newList.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newList);
            audioService.playerType = Player_Type_Radio;
        }
    }

    /**
     * Returns false without a cache service or with an empty file name. Otherwise it checks that
     * the cache service's path for the name exists on disk.
     */
    static boolean isFilePresent(Radio81429 radio, String fileName) {
        return (radio.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(radio.audioCacheService.getItemPath(fileName)).exists());
    }

    /**
     * Scrolls to the row saved under "listIndex", or to the top when nothing was saved.
     */
    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Creates the adapter the first time, with this activity as context and as both listeners.
     * Later calls only swap in the new playlist. A pending autoplay index, or track 0 for a
     * pending refresh, plays only when the service is stopped, or paused on another list, so a
     * paused track of this list is not restarted.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_radio81429
            ));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist()) ? true : false;
                if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
                    playTrack(autoPlayTrack);
                }

                // The autoplay index is consumed even when playback is not started, so it fires at
                // most once.
                autoPlayTrack = -1;
            }

            else {
                if (!refreshPending) {
                    return;
                }

                boolean sameList = playlist.isSameAs(audioService.getPlaylist()) ? true : false;
                if (audioService.isStopped() || (audioService.isPaused() && ! sameList)) {
                    playTrack(0);
                }
            }

            refreshPending = false;
        }
    }
}
