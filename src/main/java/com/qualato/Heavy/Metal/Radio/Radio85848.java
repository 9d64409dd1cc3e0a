/*
 * Drives a radio playlist screen: it builds or loads a playlist of audio items, shows it in a
 * RecyclerView through PlaylistAdapter, and hands playback to a bound AudioService by starting
 * intents that carry action strings taken from the service. onCreate either builds the playlist
 * from resource arrays or asks Radio85848_PlaylistManager to load or expand it, and the result
 * comes back through PlaylistManagerReceiver. onStart binds the audio service and registers local
 * broadcast receivers; onStop saves the playlist, unbinds and unregisters them. The service
 * connection and the receivers keep the activity's playlist and the service's playlist in step,
 * and the buttons, seek position and title follow service broadcasts only while both refer to the
 * same playlist. Context menu entries carry the action in the menu group id and the track position
 * in the item id, covering sound settings with permission steps, sharing, track info dialogs
 * filled by background info tasks, and cache downloads.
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

public class Radio85848 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    /**
     * Index of the station name used as a share fallback; -1 means not chosen yet, and onCreate
     * replaces it with StationNames.getDefaultIndex before anything reads it.
     */
    int themeIndex = -1;
    /**
     * Set only by cacheServiceConnection and null until that connection reports in; the cache
     * actions in onContextItemSelected fall back to starting AudioCacheService with an intent
     * while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheTask cacheHelper;
    /**
     * The playlist this screen shows and edits. It can be replaced by the service's own instance
     * on connection, or by the PlaylistManager's current playlist when a load or expand broadcast
     * arrives, so other objects may end up holding the same instance.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated messages replace the shown text instead of
     * queueing behind each other.
     */
    private Toast toast = null;
    /**
     * Background colour for the music controls, taken from onToolbarSwatchReady when it reports a
     * colour other than -1.
     */
    private int toolbarSwatchColor;
    /**
     * Colour applyToolbarColor falls back to when called with -1 and the toolbar_theme attribute
     * does not resolve; it is overwritten whenever a real colour is applied.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBound and bindPending together stop onStart from binding twice: bindPending turns
     * true as soon as bindService is called, serviceBound when the connection reports in, and
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate the context menu entries and are checked again in onContextItemSelected, so
     * an entry can only act if the flag allowed it to be added; the three sound flags start false
     * and the share flags start true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareInMenu = true;
    /**
     * Toggled by blinkTimer on each tick to alternate the time text between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Created with the activity on the main thread; info-task callbacks post their dialog and
     * toast work here so it runs on that thread.
     */
    private final Handler handler = new Handler();
    private CacheSyncTask cacheSyncTask;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists, restored
     * from saved state.
     */
    private boolean needRefreshAction;
    /**
     * Records that a refresh animation was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can start it once the menu is built; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, or -1 for none; it is
     * consumed once, either on service connection or in refreshPlaylistView, and reset to -1.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayOnLoad;
    /**
     * True when the playlist comes from Radio85848_PlaylistManager rather than being built
     * straight from resources; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistIsExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private String statusText;
    /**
     * permissionRequestCode holds the pending sound type (1 ringtone, 2 notification, 3 alarm) and
     * pendingItemId the track position while permission dialogs and the settings screen are open;
     * -1 in either means nothing pending.
     */
    private int permissionRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Shared by every instance of this activity, since it is static.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    /**
     * The trackInfo fields hold the text of the track info dialog; they are written to the saved
     * state bundle and read back in onCreate so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched while the progress dialog is up; it is saved as a
     * parcelable, and a non-null value after recreation makes onCreate treat the info dialog as
     * active.
     */
    AudioItem pendingTrackInfoItem;
    int trackInfoScrollY;
    private static boolean firstLaunch = true;
    /**
     * The running info fetch, if any; the progress dialog's cancel listener and onDestroy cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against a stream's URI by differsFromLastHtml; it is only read back from the
     * "LastBad7Html" state key here, and volatile because info callbacks can read it off the main
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * On connection, reconciles the two playlists before any autoplay: if the service already
     * holds a non-empty playlist that isSameAs this one, the activity adopts the service's
     * instance so both share current index and state; if the service holds nothing, this playlist
     * is handed over; a different non-empty service playlist is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries a reference whose get() can yield null, which is why every use
            // below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation; it only changes the UI when
            // isPlaybackActive is already true.
            updateNowPlayingUi();

            if (audioService != null)
            {
                // Reconnecting to a service that is paused on this playlist restarts the blinking
                // time text, matching the Paused case in AudioServiceReceiver.
                if (isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Entered only for a non-empty service playlist; the else branch below handles a
                // null or empty one.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // Swapping in the service's object means later index changes here and in
                        // the service act on the same playlist.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // The cast relies on refreshPlaylistView being the only place that sets an
                        // adapter on recyclerView.
                        PlaylistAdapter plAdapt = (PlaylistAdapter)recyclerView.getAdapter();
                        if (plAdapt != null)
                        {
                            plAdapt.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // The value 3 written to playerType is the same one sent as the PLAYER_TYPE
                    // extra throughout this class.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track index wins over autoPlayOnLoad; both are cleared after use so
                // a later reconnection does not start playback again.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayOnLoad = false;
                }
                else if (autoPlayOnLoad)
                {
                    playTrack(0);
                    autoPlayOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService: on connect it points the service at its cache file first
     * and then asks it to load this screen's cache data, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio85848_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            // Also drops cacheHelper so nothing keeps using the disconnected service through it.
            cacheHelper = null;
        }
    };

    /**
     * Called from info-task listeners, possibly off the main thread. It clears the pending fetch
     * state at once and posts the dialog work to the handler; a null info or the
     * StreamInfo.empty() instance (compared by reference) both give a dialog with only the item
     * title and description.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown, so the two never overlap.
                    removeDialog(3);

                    String shoutcast;
                    if (info != null && info != StreamInfo.empty())
                    {
                        String newline = System.getProperty("line.separator");

                        // With item title "Station A" and a song title "Song B", the title becomes
                        // "Station A", two line separators, then "Song B"; an empty song title
                        // leaves just "Station A".
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newline + newline + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Five lines joined by the platform line separator: online or offline
                        // depending on whether status is non-zero, current and unique listeners,
                        // peak listeners, maximum listeners and bitrate, each formatted through
                        // its string resource.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + getString(R.string.metadata_max_listeners, info.maxListeners) + newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }

                    trackInfoShoutcast = shoutcast;
                    // A stream has no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content always opens scrolled to the top; only a saved scroll offset
                    // from recreation moves it.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog creates dialog 2 through onCreateDialog on first use, then
                    // onPrepareDialog fills its views from the fields set above.
                    showDialog(2);

                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share text for an item. With title "Song", artist "Band" and year "1999" but no
     * album it yields "Song (Band, 1999)", plus a space and the URI for a remote item; an item
     * without a title yields just its URI, and a null item yields an empty string. The result is
     * always passed through the listening_to format string.
     */
    private String buildListeningText(final AudioItem item)
    {
        String listeningTo = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                boolean haveArtist;
                boolean haveAlbum;
                boolean haveYear;

                String artist = item.artist;
                haveArtist = artist != null && artist.length() > 0;

                String album = item.album;
                haveAlbum = album != null && album.length() > 0;

                String year = item.year;
                haveYear = year != null && year.length() > 0;

                listeningTo = title;

                // Parentheses appear only when at least one of artist, album and year is
                // non-empty, and the present ones are joined with ", " in that order.
                if (haveArtist || haveAlbum || haveYear)
                {
                    listeningTo += " (";

                    if (haveArtist)
                    {
                        listeningTo += artist;

                        if (haveAlbum)
                        {
                            listeningTo += ", " + album;
                        }

                        if (haveYear)
                        {
                            listeningTo += ", " + year;
                        }
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            listeningTo += album;

                            if (haveYear)
                            {
                                listeningTo += ", " + year;
                            }
                        }
                        else
                        {
                            if (haveYear)
                            {
                                listeningTo += year;
                            }
                        }
                    }

                    listeningTo += ")";
                }

                // Remote items also carry their URI so the receiver of the shared text can open
                // the stream.
                if (item.isRemote())
                {
                    if (listeningTo.length() > 0)
                    {
                        listeningTo += " ";
                    }

                    listeningTo += item.uri;
                }
            }
            else
            {
                // Without a title the URI is used bare, with no parentheses and no remote check;
                // if the URI is empty too, the text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    listeningTo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    /**
     * True only for a non-null html that is not equal to lastBadHtml, so a null URI counts as not
     * different. In onPrepareDialog a live stream whose URI equals lastBadHtml skips the network
     * fetch and gets an empty info dialog.
     */
    private boolean differsFromLastHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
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

    /**
     * Delegates to the shared static checker with the "material" theme name.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from a resource array, so the list can change without
     * touching this class.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Fixed category string for analytics; getEventName lowercases the same word.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio85848_activity_title);
    }

    /**
     * Used when the app may not write system settings. It stores the sound type and track
     * position, then asks for confirmation; OK opens the system's write-settings screen for this
     * package with request code 50, and onActivityResult picks the flow up again. Cancel, any
     * other button, or dismissing the dialog clears the pending values.
     */
    private void requestWriteSettingsPermission(final int type, final int itemId)
    {
        permissionRequestCode = type;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE: //user clicked ok
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open directly on this
                            // app's entry.
                            intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                            startActivityForResult(intent, 50);
                            break;
                        }

                        case DialogInterface.BUTTON_NEGATIVE: //user clicked cancel
                        // Any button other than OK, including the negative one, drops the pending
                        // request.
                        default:
                        {
                            permissionRequestCode = -1;
                            pendingItemId = -1;
                            break;
                        }
                    }
                }
        }, new DialogInterface.OnCancelListener() //user canceled
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    pendingItemId = -1;
                }
            });
    }

    /**
     * Second step of setting a sound, run once writing settings is allowed. Without storage
     * permission it either explains first (rationale) or asks straight away, using the sound type
     * as the permission request code so onRequestPermissionsResult can map it back; with
     * permission granted it starts the sound change at once.
     */
    private void setSoundWithStoragePermission(final int type, final int itemId)
    {
        permissionRequestCode = type;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE: //user clicked ok
                                {
                                    // The request code is permissionRequestCode, which equals the
                                    // type passed in, so cases 1 to 3 in
                                    // onRequestPermissionsResult line up with ringtone,
                                    // notification and alarm.
                                    ActivityCompat.requestPermissions(Radio85848.this,
                                            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                }

                                case DialogInterface.BUTTON_NEGATIVE: //user clicked cancel
                                default:
                                {
                                    permissionRequestCode = -1;
                                    pendingItemId = -1;
                                    break;
                                }
                            }
                        }
                    }, new DialogInterface.OnCancelListener() //user canceled
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            pendingItemId = -1;
                        }
                    });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Types 1, 2 and 3 map to the ringtone, notification and alarm types; any other value
            // does nothing. The pending values are cleared here because no callback will follow on
            // this path.
            switch (type) //permission is granted
            {
                case 1:
                {
                    startSetRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    startSetRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    startSetRingtone(itemId, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Maps a RingtoneManager type to a readable name for error toasts; any other value throws
     * IllegalArgumentException, and the callers here only pass the three RingtoneManager
     * constants.
     */
    private String getRingtoneTypeName(final int type)
    {
        int resourceId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resourceId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resourceId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                resourceId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(resourceId);
    }

    /**
     * Validates in order (mounted external storage, a playlist, a valid position, not a live
     * stream, a phone radio for ringtones) and shows a specific toast for the first failure;
     * otherwise it starts SetRingtoneService with the item, the playlist folder and the type. The
     * outcome is broadcast back to SetRingtoneReceiver.
     */
    private void startSetRingtone(final int itemId, final int type)
    {
        if (hasExternalStorage())
        {
            if (playlist != null)
            {
                AudioItem item = null;
                // An out-of-range position leaves item null and leads to the "could not get
                // selected item" toast rather than an exception.
                if (playlist.isValidIndex(itemId))
                {
                    item = playlist.getItem(itemId);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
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
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public final void onTrackClick(final int position)
    {
        // Negative positions are ignored, so a click on a row without a valid adapter position
        // does nothing.
        if (position >= 0)
        {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry uses its group id to name the action and its item id to carry the playlist
     * position; onContextItemSelected decodes both. The track info entry is added only when the
     * item exists, the ringtone entry also needs telephony, and the other entries depend on their
     * can-flags.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The same hasTelephony test is applied in startSetRingtone, so hiding the entry
                // here and refusing there agree.
                if (canSetRingtone)
                {

                    if (hasTelephony())
                    {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (canSetNotificationSound)
                {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (canSetAlarmSound)
                {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (canShare)
                {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Group id selects the action and item id is the track position set in
     * onCreateTrackContextMenu. An item id of -1 cannot be one of those positions, so it goes to
     * the base class; any group not listed also does. Every listed group returns true even when
     * its checks prevent any action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == -1)
        {
            return super.onContextItemSelected(item);
        }

        Intent cacheServiceIntent;
        boolean haveSomethingSelected = false;
        int group = item.getGroupId();
        switch (group)
        {
            case 1: //ringtone
            {
                if (canSetRingtone)
                {
                    // Write-settings access is checked first because the system sound can only be
                    // changed with it on newer platforms; storage permission is handled afterwards
                    // in setSoundWithStoragePermission.
                    if (canWriteSettings())
                    {
                        setSoundWithStoragePermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }

            case 2: //notification sound
            {
                if (canSetNotificationSound)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithStoragePermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }

            case 3: //alarm sound
            {
                if (canSetAlarmSound)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithStoragePermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }

            case 4: //share
            {
                if (canShare)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        // getItem is used without an isValidIndex check; a null result leads to
                        // the toast below.
                        AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null)
                        {
                            String listeningTo = buildListeningText(shareItem);
                            // Falls back to the station name chosen by themeIndex when the built
                            // text is empty.
                            if (listeningTo.length() == 0)
                            {
                                listeningTo = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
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

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            }

            case 6: //track info
            {
                if (playlist != null)
                {
                    // Stores the item and shows the progress dialog; the fetch itself starts in
                    // onPrepareDialog for id 3, so it also restarts there after recreation.
                    AudioItem infoItem = playlist.getItem(itemId);
                    if (infoItem != null)
                    {
                        pendingTrackInfoItem = infoItem;
                        showDialog(3);
                    }
                }
                break;
            }

            // Play offline: downloads the track through the cache service and gives it a
            // PendingIntent that starts AudioService on this track once the download is done. Only
            // downloadable items that are not live streams qualify.
            case 11: //play offline
            {
                if (playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(itemId);
                    if (cacheItem != null && cacheItem.isDownloadable())
                    {
                        if (!cacheItem.type.isLiveStream())
                        {
                            // Fresh request codes from RequestCodes.next() keep each PendingIntent
                            // distinct; Android treats PendingIntents with the same request code
                            // and equal intents as one, so reused codes would let a later request
                            // take over an earlier one.
                            int offlineId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = cacheItem.title;

                            Intent playIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio85848_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
                            }

                            // A second PendingIntent that runs the playlist manager's load of the
                            // same JSON file is passed along with the play intent, so the service
                            // can obtain the playlist by itself.
                            Intent loadIntent = Radio85848_PlaylistManager.createLoadIntent(this, "Radio85848_playlist.json");
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, offlineId, playIntent, 0);
                            if (autoplayIntent != null)
                            {
                                // A bound cache service is called directly; otherwise the same
                                // request, including the autoplay intent, is sent as a DOWNLOAD
                                // intent that starts the service.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(cacheItem.uri, false, true, autoplayIntent);
                                }
                                else
                                {
                                    cacheServiceIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null,
                                                                   getApplicationContext(),
                                                                   AudioCacheService.class);
                                    cacheServiceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
                                                   cacheItem.uri);
                                    cacheServiceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                    cacheServiceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheServiceIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            case 12: //save track
            {
                if (playlist != null)
                {
                    AudioItem cacheItem = playlist.getItem(itemId);
                    if (cacheItem != null && cacheItem.isDownloadable())
                    {
                        if (!cacheItem.type.isLiveStream())
                        {
                            // Same split as play offline, but with AUTOPLAY false and no autoplay
                            // intent, so the track is only stored.
                            if (audioCacheService == null)
                            {
                                cacheServiceIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null,
                                                               getApplicationContext(),
                                                               AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
                                               cacheItem.uri);
                                cacheServiceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                                startService(cacheServiceIntent);
                            }
                            else
                            {
                                audioCacheService.startDownload(cacheItem.uri);
                            }
                        }
                    }
                }
                break;
            }

            case 13: //cancel save track
            {
                // Cancelling needs the bound service; with no binding this does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem cacheItem = playlist.getItem(itemId);
                    if (cacheItem != null)
                    {
                        audioCacheService.cancelDownload(cacheItem.uri);
                    }
                }
                break;
            }

            // Groups 14 and 15 share the same play path.
            case 14: //play
            case 15:
            {
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: //pause
            {
                if (audioService != null && playlist != null)
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    // Pause acts only when the service holds this playlist and the chosen row is
                    // its current track; otherwise it would pause a different track.
                    final boolean currentPlaylistIsActive = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(itemId);
                    if (currentPlaylistIsActive)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        cacheServiceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(cacheServiceIntent);
                    }
                }
                break;
            }

            case 17: //stop
            {
                if (audioService != null && playlist != null)
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    final boolean currentPlaylistIsActive = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(itemId);
                    if (currentPlaylistIsActive)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        cacheServiceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(cacheServiceIntent);
                    }
                }
                break;
            }

            // Clear: if the row is the playing track it stops playback first, then sets its cached
            // size to 0 through the cache service; the list is redrawn only if one of those steps
            // ran.
            case 18: //clear
            {
                if (audioService != null && playlist != null)
                {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    final boolean currentPlaylistIsActive = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(itemId);
                    if (currentPlaylistIsActive)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            // The size is reset only when the cache service is bound; playback is
                            // stopped either way.
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        haveSomethingSelected = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        haveSomethingSelected = true;
                    }

                    if (haveSomethingSelected)
                    {
                        RecyclerView.Adapter plAdapt = recyclerView.getAdapter();
                        if (plAdapt != null)
                        {
                            plAdapt.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            case 19: //delete
            {
                if (playlist != null)
                {
                    // Without a bound cache service the delete goes out as a DELETE intent that
                    // starts the service; otherwise it is called directly.
                    AudioItem cacheItem = playlist.getItem(itemId);
                    if (cacheItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            cacheServiceIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null,
                                                           getApplicationContext(),
                                                           AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
                                           cacheItem.uri);
                            startService(cacheServiceIntent);
                        }
                        else
                        {
                            audioCacheService.deleteItem(cacheItem.uri);
                        }
                    }
                }
                break;
            }

            default: //not ours, so pass it along to the base class implementation
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing the
     * dialog goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the one used when opening the write-settings screen. That screen's
        // result code is not checked; canWriteSettings is asked again instead, and if access is
        // now granted the storage permission step runs with the saved type and position.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingItemId != -1)
                {
                    setSoundWithStoragePermission(permissionRequestCode, pendingItemId);
                }
            }
            else
            {
                permissionRequestCode = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type, and pendingItemId supplies the track position. An empty
     * result array means the request was cancelled and nothing happens; the pending values are
     * cleared afterwards on every path, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Sets up the music controls, list and buttons, restores dialog and menu state, then gets the
     * playlist in one of three ways: wait for a load or expand already in progress, ask the
     * manager to load an expandable playlist, or build a fixed one from resources. Ads, rotation
     * and toolbar colour are applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio85848_activity_title);

        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            // NO_ID as the inflated id leaves the inflated root with the id from its own layout
            // instead of giving it a new one.
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not cached yet; updatePlayPauseButtons uses the same
        // lazy lookup.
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
        // recyclerView is used without a null check here and in later methods, so the layout must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeIndex == -1)
        {
            themeIndex = StationNames.getDefaultIndex(this);
        }

        boolean showTrackInfo = false;
        if (savedInstanceState != null)
        {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A pending track info item means the progress dialog was up during recreation; it
            // also counts as showing track info for the playlist load below.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Restores the last title text onto the view; setTrackTitle stores it again in
                // statusText.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only on a fresh start, so an autoplay request is not replayed after rotation.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnLoad = false;

        // If the manager is already loading or expanding, no new load is started; the result
        // arrives through PlaylistManagerReceiver. On a fresh start the expandable flag is still
        // recomputed so the refresh action appears.
        if (Radio85848_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistIsExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio85848_track_types, R.array.Radio85848_track_files);
            }

            if (Radio85848_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio85848_track_types, R.array.Radio85848_track_files);
            if (playlistIsExpandable) //refreshable
            {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, passed as the maximum age of the
                // stored playlist; while the track info dialog is shown or being fetched, 0 is
                // passed instead.
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 1000 * 60 * 60 * 24 : 0);
            }
            else
            {
                // Fixed playlist built from the file, title, description and type resource arrays
                // under the asset folder used elsewhere in this class, with the current shuffle
                // mode, no repeat and the class name as its id.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio85848/radio_playlist_7";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio85848_track_files, R.array.Radio85848_track_titles, R.array.Radio85848_track_descriptions, R.array.Radio85848_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlayOrderMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();

                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to derive the colour from the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the scroll position and playback state on every pause so restoreListPosition can
        // return to the same row.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is the track info dialog; its inflated view is kept in trackInfoView so
     * onPrepareDialog can fill it and onSaveInstanceState can read its scroll offset. Dialog 3 is
     * an indeterminate progress dialog shown while an info task runs; other ids go to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;
        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // reopened after recreation once the user closes it.
                                showingTrackInfo = false;
                            }
                        }
                    ).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }
                    ).create();
                break;
            }

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the task and forgets the item so its later result is
                        // not shown; with no running task, cancel leaves the state as it is.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2 it fills each section (heading, separator line and text) and shows it only when
     * its value is non-empty, so a stream shows title, status and description while a file can
     * show artist, album and year. For dialog 3 it starts the info fetch that matches the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView tv;

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    // An empty or null title shows the "no title" string instead of a blank line.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View separator = trackInfoView.findViewById(R.id.artist_heading);
                View separatorLine = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (separatorLine != null)
                    {
                        separatorLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (separatorLine != null)
                    {
                        separatorLine.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                separator = trackInfoView.findViewById(R.id.album_heading);
                separatorLine = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (separatorLine != null)
                    {
                        separatorLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (separatorLine != null)
                    {
                        separatorLine.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                separator = trackInfoView.findViewById(R.id.year_heading);
                separatorLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (separatorLine != null)
                    {
                        separatorLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (separatorLine != null)
                    {
                        separatorLine.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                separator = trackInfoView.findViewById(R.id.shoutcast_heading);
                separatorLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (separatorLine != null)
                    {
                        separatorLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (separatorLine != null)
                    {
                        separatorLine.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }

                separator = trackInfoView.findViewById(R.id.description_heading);
                separatorLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (separator != null)
                    {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (separatorLine != null)
                    {
                        separatorLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // scrolling before layout would have no content height to move into.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (separator != null)
                    {
                        separator.setVisibility(View.GONE);
                    }
                    if (separatorLine != null)
                    {
                        separatorLine.setVisibility(View.GONE);
                    }

                    if (tv != null)
                    {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // Live streams use StreamInfoTask on the URI unless it equals lastBadHtml, assets use
            // AssetInfoTask on an asset file descriptor, and other items use UrlInfoTask on the
            // URI. Each result ends in the info dialog, or in a toast when no information comes
            // back.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (differsFromLastHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        // The listener may run off the main thread: success goes through
                        // showTrackInfo, which posts its work, and failure posts its own dialog
                        // removal and toast.
                        final StreamInfoTask.Listener listener = new StreamInfoTask.Listener()
                        {
                            @Override
                            public final void onStreamInfo(StreamInfo streamInfo)
                            {
                                //check result
                                if (streamInfo != null)
                                {
                                    showTrackInfo(item, streamInfo);
                                }
                                else
                                {
                                    if (handler != null)
                                    {
                                        handler.post(new Runnable()
                                            {
                                                @Override
                                                public final void run()
                                                {
                                                    removeDialog(3);
                                                    Toast.makeText(Radio85848.this, R.string.track_has_no_info, Toast.LENGTH_LONG).show();
                                                }
                                            });

                                    }
                                }
                            }
                        };

                        StreamInfoTask infoTask = new StreamInfoTask(listener);
                        this.infoTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                    else
                    {
                        // A stream whose URI matches lastBadHtml gets an info dialog with only
                        // title and description, without a network request.
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = item;
                    final TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public final void onTrackInfo(TrackInfo audioInfo)
                        {
                            //check result
                            if (audioInfo != null)
                            {
                                infoTask = null;
                                pendingTrackInfoItem = null;
                                removeDialog(3);
                                // A missing or empty title in the fetched info falls back to the
                                // playlist item's title.
                                trackInfoTitle = audioInfo.title != null && audioInfo.title.length() > 0 ? audioInfo.title : item.title;
                                trackInfoArtist = audioInfo.artist;
                                trackInfoAlbum = audioInfo.album;
                                trackInfoYear = audioInfo.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                            else
                            {
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                        {
                                            @Override
                                            public final void run()
                                            {
                                                removeDialog(3);
                                                Toast.makeText(Radio85848.this, R.string.track_has_no_info, Toast.LENGTH_LONG).show();
                                            }
                                        });

                                }
                            }
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        this.infoTask = infoTask;
                        try
                        {
                            String uri = item.uri;
                            // Asset paths are relative to the playlist folder: folder
                            // "Radio85848/radio_playlist_7" and URI "track.mp3" give
                            // "Radio85848/radio_playlist_7/track.mp3"; a null or empty folder
                            // leaves the URI unchanged.
                            String path = playlist != null ? playlist.folder : "Radio85848/radio_playlist_7";
                            if (path != null && !"".equals(path))
                            {
                                uri = path + "/" + uri;
                            }
                            infoTask.execute(getAssets().openFd(uri));
                        }
                        catch (IOException e)
                        {
                            // openFd throws IOException when the asset does not exist; the pending
                            // state is cleared and the progress dialog is replaced by the "no
                            // info" toast.
                            e.printStackTrace();

                            this.infoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            Toast.makeText(Radio85848.this, R.string.track_has_no_info, Toast.LENGTH_LONG).show();
                                        }
                                    });
                            }
                        }
                    }
                    else
                    {
                        UrlInfoTask infoTask = new UrlInfoTask(listener);
                        this.infoTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // No item to look up, for example when the pending item was cleared before the
                // dialog was prepared; the progress dialog is closed with the "no info" toast.
                if (handler != null)
                {
                    handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                Toast.makeText(Radio85848.this, R.string.track_has_no_info, Toast.LENGTH_LONG).show();
                            }
                        });
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set before calling the base class, which builds the object that survives the
        // configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, title and menu state under the keys onCreate reads back. The pending item
     * is written only when non-null, and the scroll offset only while the info dialog is showing
     * with its view inflated; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service unless already bound or a bind is in flight, and registers the three
     * local receivers if they are not registered; onStop sets them back to null, so each start
     * registers fresh ones.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent audioServiceIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the result arrives in
            // audioServiceConnection.
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio85848.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio85848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio85848.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio85848.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio85848.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the controls in line with a service that was already connected before this start.
        updateNowPlayingUi();
    }

    /**
     * App-wide preferences file shared by the audio screens, holding the shuffle and repeat modes;
     * list position uses this activity's own preferences from getPreferences.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible, where the layout manager
     * returns -1) plus, with a playlist, the playback state name and current index; commit writes
     * synchronously before onPause returns.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
            {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", position);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition()
    {
        int position = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Precedence is the activity's playlist, then the service's shuffle mode, then SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlayOrderMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only or removed volume returns false.
     */
    private static boolean hasExternalStorage()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Assumes a phone radio when TelephonyManager is unavailable and reports none only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Before Android M there is no separate write-settings permission, so the answer is true; from
     * M on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= Build.VERSION_CODES.M)
        {
            if (!Settings.System.canWrite(this))
            {
                canWriteSettings = false;
            }
        }

        return canWriteSettings;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is not older than
     * maxAgeMillis; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio85848.PlaylistManager.action.LOAD", null, this, Radio85848_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio85848_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the playlist from resources in the manager service. The template playlist is handed
     * over through the manager's static current playlist before the service starts, the resource
     * array ids travel as extras, and the manager saves the result and broadcasts
     * PLAYLIST_EXPANDED; the refresh animation runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio85848.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio85848_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio85848/radio_playlist_7";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlayOrderMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        Radio85848_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio85848_track_files);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio85848_track_titles);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio85848_track_descriptions);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio85848_track_types);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio85848_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * True only when the service is present and its playlist isSameAs this one; broadcasts and
     * button states are ignored otherwise.
     */
    private boolean isPlaybackActive()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The playlist is published to the manager's static slot before the SAVE intent is sent, so
     * the service finds it when it runs.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio85848.PlaylistManager.action.SAVE", null, this, Radio85848_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio85848_playlist.json");
        Radio85848_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private View trackInfoView;

    /**
     * Creates the adapter on first use or gives the new playlist to the existing one, then
     * restores the scroll position. A pending autoplay starts only if the service is stopped, or
     * paused on another playlist, so a track of this playlist that is already playing is not
     * restarted; the pending index is consumed either way.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio85848);
            recyclerView.setAdapter(playlistAdapter);
        }
        else
        {
            PlaylistAdapter plAdapt = (PlaylistAdapter)recyclerView.getAdapter();
            if (plAdapt != null)
            {
                plAdapt.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrackIndex >= 0)
            {
                boolean currentPlaylistIsActive = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistIsActive))
                {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            }
            else if (autoPlayOnLoad)
            {
                boolean currentPlaylistIsActive = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylistIsActive))
                {
                    playTrack(0);
                }
            }
            else
            {
                // Nothing pending: return early, leaving autoPlayOnLoad as it is.
                return;
            }

            autoPlayOnLoad = false;
        }
    }

    /**
     * Sets the playlist's current index, then reads the item back through the adapter; playback
     * starts only when that item exists and the service is connected, by giving the service this
     * playlist and sending its play action with the position.
     */
    private void playTrack(final int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;

        final PlaylistAdapter plAdapt = (PlaylistAdapter)recyclerView.getAdapter();
        if (plAdapt != null)
        {
            item = (AudioItem)plAdapt.getItem(position);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioServiceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", position);
                startService(audioServiceIntent);

                // Clearing the cached title view makes updateNowPlayingUi write the new track
                // title, since it only sets the title when trackTitleView is null.
                trackTitleView = null;
                if (!serviceBound)
                {
                    // Binds again if the connection was lost; the UI update then happens in
                    // audioServiceConnection.
                    bindPending = true;
                    bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Shows the playback position and reposts itself every 1000 ms while the service is playing,
     * so it stops on its own after pause or stop. A position of -1 shows "0:00"; it runs on the
     * seek bar when there is one, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable()
        {
            @Override
            public final void run()
            {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int pos = audioService.getPosition();
                        if (pos != -1)
                        {
                            seekBar.setProgress(pos);
                            setTimeText(TimeFormatter.format(pos));
                        }
                        else
                        {
                            seekBar.setProgress(pos);
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                    else
                    {
                        int pos = audioService.getPosition();
                        if (pos != -1)
                        {
                            setTimeText(TimeFormatter.format(pos));
                        }
                        else
                        {
                            setTimeText("0:00");
                        }

                        if (audioService.isPlaying())
                        {
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };

    private void setTrackTitle(String text)
    {
        // Kept in statusText so the text survives recreation through the saved state.
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String text)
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
     * Pause is visible only when the service is playing this playlist; in every other case play is
     * visible, so exactly one of the two shows.
     */
    private void updatePlayPauseButtons(final boolean isPlaying)
    {
        boolean shouldHidePlay = isPlaying && isPlaybackActive();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (shouldHidePlay)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (shouldHidePlay)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Cancels an info fetch that is still running so its callback does not touch this
        // destroyed activity.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Alternates the time text between visible and invisible on each tick. It is started when
     * playback pauses and stopped on playing, preparing and stopped, each time also making the
     * text visible again.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * With -1 it takes the primary colour of the resolved toolbar theme and stores it, or reuses
     * the stored toolbarColor when the theme attribute is absent; any other value is stored and
     * used as given. The accent comes from the theme's secondary colour with the main colour as
     * default, and the main colour tints the play, pause and stop icons and the title and time
     * text.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
                toolbarColor = color;
            } else {
                color = toolbarColor;
            }
        } else {
            toolbarColor = color;
        }

        toolbarAccentColor = color;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), color);
        }

        ImageView imgView = (ImageView)findViewById(R.id.play);
        if (imgView != null)
        {
            imgView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        imgView = (ImageView)findViewById(R.id.pause);
        if (imgView != null)
        {
            imgView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

        TextView txtView = (TextView)findViewById(R.id.track_title);
        if (txtView != null)
        {
            txtView.setTextColor(color);
        }

        txtView = (TextView)findViewById(R.id.time_current);
        if (txtView != null)
        {
            txtView.setTextColor(color);
        }

        imgView = (ImageView)findViewById(R.id.stop);
        if (imgView != null)
        {
            imgView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int color, final int vibrantColor)
    {
        // Only a real swatch colour changes the controls' background; vibrantColor is still passed
        // on, and -1 there selects the theme colours.
        if (color != -1)
        {
            toolbarSwatchColor = color;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(vibrantColor);
    }

    /**
     * With the refresh item present, expands its action view as the progress indicator; otherwise
     * it records the request so onCreateOptionsMenu starts it once the menu exists.
     */
    private void startRefreshAnimation()
    {
        boolean startWhenReady = false;
        if (refreshMenuItem != null)
        {
            startWhenReady = true;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }

        startProgressWhenReady = !startWhenReady;
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced into the toolbar as an always-visible icon; otherwise it is
        // removed from the menu.
        if (showShareInMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keeps a reference to the refresh item for the refresh animation, and replays an
        // animation that was requested before the menu existed; without a refresh action the item
        // is removed and the reference cleared.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu items that act return true; the shuffle items change the mode but leave handled false,
     * so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This item only shows a toast and does not move the list.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }

            case R.id.refresh:
            {
                // The scroll position is saved before expanding so the list can return to it when
                // the expanded playlist is shown.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.share:
            {

                // Prefers the service's now-playing text (unless it is the "no track" placeholder)
                // plus the URI of a remote stream, then the playlist's current item, then the
                // station name.
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null && streamItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }

                        nowPlaying += streamItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = buildListeningText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.stop:
            {
                // Stops whatever the service is playing, whether or not it is this playlist.
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache syncing, unbinds, unregisters and nulls the receivers so onStart registers fresh ones,
     * stops progress ticks and the refresh animation, and forgets cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistIsExpandable && !Radio85848_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Dropping the cached title view makes the next updateNowPlayingUi set the title again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private void showToast(final String text)
    {
        // Null or empty text shows nothing.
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
     * Play sends the service this playlist and its current index; pause and stop go to the service
     * whatever it plays. Previous and next go to the service only when it plays this playlist;
     * otherwise they move the playlist's own cursor and redraw the list. Shuffle toggles between
     * sequential and shuffle, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked to play index 0.
                    final int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioServiceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", playIndex);
                    audioServiceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                    startService(audioServiceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (id == R.id.prev)
            {
                if (isPlaybackActive())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter plAdapt = recyclerView.getAdapter();
                        if (plAdapt != null)
                        {
                            plAdapt.notifyDataSetChanged();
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
                if (isPlaybackActive())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter plAdapt = recyclerView.getAdapter();
                        if (plAdapt != null)
                        {
                            plAdapt.notifyDataSetChanged();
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
                Playlist.ShuffleMode playOrder = getPlayOrderMode();
                if (playOrder == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // A missing playlist or repeat mode counts as OFF, so the first tap turns on
                // single-track repeat.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist (possibly the same
     * object), stores its name under PLAYLIST_MODE in the audio preferences, and shows the
     * optional text.
     */
    private void setPlayOrder(final Playlist.ShuffleMode playOrder, final String text)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playOrder;
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = playOrder;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    /**
     * Sets the mode on the service and on the activity's playlist, stores its name under
     * REPEAT_MODE, and shows the optional text.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String text)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0)
        {
            showToast(text);
        }
    }

    //hands a newly loaded playlist to the service, keeping the service's current track and state
    //when the service is already playing the same playlist
    private void syncPlaylistWithService(final Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service already holds this activity's playlist, no index mapping is
                // needed; an unrelated service playlist makes the method return without touching
                // the service.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Keeps the service's current index if its item is still the service's current
                    // item; otherwise looks the current item up in the new playlist, first as an
                    // item and then by URI, giving -1 when there is no current item or no match.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state so rows show the correct
                // state straight away.
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist, which hands it the new one directly.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the
     * activity's one while keeping its repeat and shuffle modes, a playlist that did not load
     * triggers expansion from resources, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.qualato.Heavy.Metal.Radio.Radio85848.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean currentPlaylistIsActive = false;
                if (audioService != null)
                {
                    // The old playlist counts as active when the service has none or holds the
                    // same playlist, and then the service is given the replacement below.
                    currentPlaylistIsActive = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }

                // Repeat and shuffle are read from the old playlist before it is replaced, so the
                // loaded one keeps the user's choices.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrderMode();

                Playlist thisPlaylist = Radio85848_PlaylistManager.getCurrentPlaylist();
                if (thisPlaylist != null)
                {
                    playlist = thisPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();
                    // Writes the loaded playlist back with the carried-over modes.
                    savePlaylist();

                    if (currentPlaylistIsActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    if (audioService != null)
                    {
                        if (isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                            {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.Radio85848.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Loading failed, for example because the stored file is too old or absent, so the
                // playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.qualato.Heavy.Metal.Radio.Radio85848.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean currentPlaylistIsActive = false;
                if (audioService != null)
                {
                    currentPlaylistIsActive = audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist);
                }

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayOrderMode();

                Playlist thisPlaylist = Radio85848_PlaylistManager.getCurrentPlaylist();
                if (thisPlaylist != null)
                {
                    playlist = thisPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    refreshPlaylistView();

                    if (currentPlaylistIsActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the manager has no playlist, so the animation never stays on
                // after an expansion ends.
                stopRefreshAnimation();
            }
            else if (!"com.qualato.Heavy.Metal.Radio.Radio85848.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.qualato.Heavy.Metal.Radio.Radio85848.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The condition matches only the ERROR action; SAVED broadcasts need no work. The
                // status extra is parsed with valueOf, which throws IllegalArgumentException for a
                // name PlaylistStatus does not have.
                String statusText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and error broadcasts from SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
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
     * Applies audio service broadcasts to the controls, but only while the service plays this
     * playlist; every broadcast is dropped otherwise.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlaybackActive())
            {
                return;
            }

            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);

                // valueOf throws on a missing or unknown state name, so the service must always
                // send the STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                    case Paused:
                    {
                        // Paused shows the play button and starts the blinking time text.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    }

                    case Stopped:
                    {
                        // Stopped resets the seek bar and time to zero, shows play and ends the
                        // blinking with the time visible.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows the "no track" placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                    {
                        // Playing refreshes title and position, which also restarts progress
                        // ticks, and ends any blinking.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    case Preparing:
                    {
                        // Preparing shows the new title and the pause button at once and resets
                        // the position to zero before audio starts.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null)
                        {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Every state change redraws the list so row indicators match the service.
                RecyclerView.Adapter plAdapt = recyclerView.getAdapter();
                if (plAdapt != null)
                {
                    plAdapt.notifyDataSetChanged();
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position comes from the SEEK_POSITION extra, 0 if absent, and is shown on
                    // the seek bar when one exists.
                    int seekPos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(TimeFormatter.format(seekPos));
                }
                else
                {
                    int seekPos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                boolean chooseNoTrack = false;

                // An empty text becomes the "no track" placeholder. While stopped, a non-empty
                // text is turned into an empty title unless the current title is the placeholder,
                // so a stopped player does not show a stale track name.
                if (text == null || text.length() == 0)
                {
                    chooseNoTrack = true;
                }
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }
                }

                if (chooseNoTrack)
                {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if (!"com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Only acts while the service plays this playlist. It sets the title if the cached view was
     * dropped, shows the position (or "0:00" without a track), restarts progress ticks while
     * playing, and updates the play and pause buttons.
     */
    private void updateNowPlayingUi()
    {
        if (audioService != null && isPlaybackActive())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                // Starts the once-a-second progress ticks. Calling this again while playing
                // replaces the pending one.
                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    @Override
    protected void onRestart()
    {
        // For expandable playlists it resumes ads and reads the manager's stored status: EXPANDED
        // leads to expanding again, SAVED to loading the saved file with a one-day maximum age,
        // and any other status does nothing.
        super.onRestart();

        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio85848_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Background pass that brings the cache service's per-track records in line with the playlist
     * and the player; doInBackground returns whether anything changed, and onPostExecute redraws
     * the list only then. The activity field must be set before execute, since doInBackground
     * reads it without a check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio85848 activity;

        @Override
        protected final Object doInBackground(final Object[] params)
        {
            boolean changedPlaylist = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Cached files count as usable only on Wi-Fi; queued downloads start only when
                // NetworkState allows downloading.
                boolean cacheViable = NetworkState.isWifi();
                boolean shouldStartDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean playlistIsActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // When the service plays another playlist, the empty item is the comparison
                    // target, so no row counts as current.
                    AudioItem current = playlistIsActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop also checks isCancelled so a cancel from onStop ends the pass
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrent = AudioItem.areSame(item, current);

                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A pinned item is unpinned when caching is not usable or its file is
                            // gone.
                            if (cacheItem.pinned)
                            {
                                if (!cacheViable
                                        || activity.audioCacheService == null
                                        || cacheItem.fileName == null
                                        || cacheItem.fileName.length() == 0
                                        || !(new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()))
                                {
                                    activity.audioCacheService.setItemPinned(uri, false);
                                    changedPlaylist = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (!cacheViable
                                        || activity.audioCacheService == null
                                        || cacheItem.fileName == null
                                        || cacheItem.fileName.length() == 0
                                        || !(new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()))
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemPinned(uri, true);
                                }
                                changedPlaylist = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A queued item is started only when downloads are allowed and it is a
                            // downloadable, non-live track.
                            if (shouldStartDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    activity.audioCacheService.startDownload(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING
                                     || state == CacheItem.CacheState.STREAMING)
                            {
                                if (!playlistIsActive)
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changedPlaylist = true;
                                }
                                else
                                {
                                    if (!isCurrent)
                                    {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changedPlaylist = true;
                                    }
                                }
                            }
                        }

                        // The current row takes the live player state: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and unchanged when stopped.
                        if (playlistIsActive && isCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    changedPlaylist = true;
                                }
                                else
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    changedPlaylist = true;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                changedPlaylist = true;
                            }
                        }
                    }
                }
                else
                {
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
                                if (!cacheViable
                                        || activity.audioCacheService == null
                                        || cacheItem.fileName == null
                                        || cacheItem.fileName.length() == 0
                                        || !(new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()))
                                {
                                    activity.audioCacheService.setItemPinned(uri, false);
                                    changedPlaylist = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (!cacheViable
                                        || activity.audioCacheService == null
                                        || cacheItem.fileName == null
                                        || cacheItem.fileName.length() == 0
                                        || !(new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()))
                                {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemPinned(uri, true);
                                }
                                changedPlaylist = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            return changedPlaylist;
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            // The result is the Boolean returned by doInBackground; a cancelled task leaves the
            // list as it is.
            boolean changed = (boolean)result;
            if (!isCancelled())
            {
                if (changed && activity.recyclerView != null)
                {
                    RecyclerView.Adapter plAdapter = activity.recyclerView.getAdapter();
                    if (plAdapter != null)
                    {
                        plAdapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
