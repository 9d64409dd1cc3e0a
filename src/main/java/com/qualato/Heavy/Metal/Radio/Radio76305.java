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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Playlist screen for one radio station list. It binds to AudioService for playback and to
 * AudioCacheService for downloads. It listens for local broadcasts only between onStart and
 * onStop.
 */
public class Radio76305 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    /**
     * Each flag gates both the context-menu entry in onCreateTrackContextMenu and its handler in
     * onContextItemSelected. A group that arrives while its flag is false does nothing. With these
     * starting values the ringtone, notification and alarm entries stay hidden, and only share is
     * offered.
     */
    private boolean alarmEnabled = false, notificationEnabled = false, ringtoneEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Read in onCreateOptionsMenu. While true, the share item is kept and pinned to the toolbar
     * with its icon; while false, the item is removed from the menu.
     */
    private boolean showShareAction = true;
    /**
     * bindRequested stops onStart or playTrack from calling bindService a second time before the
     * connection callback has set serviceBound.
     */
    private boolean bindRequested = false, cacheServiceBound, serviceBound = false;
    /**
     * Holds the last text passed to setTrackTitle, even when no title view was found. It is saved
     * under "StatusText" and put back into the view in onCreate. The Stopped broadcast and the
     * now-playing text handler compare it with the no_track string to decide whether the title
     * should be blanked.
     */
    private String statusText;

    /**
     * Holds the visibility the blink runnable applies on its next tick, and is flipped after each
     * tick. stopBlinking forces the time view visible but does not reset this field, so the next
     * blink starts from whatever phase was left.
     */
    private boolean timeVisible = false;
    /**
     * The starting values are replaced by applyToolbarColors during onCreate. primaryColor tints
     * the play, pause and stop icons and colors the title and time text. toolbarSwatchColor
     * changes only when onToolbarSwatchReady receives a swatch other than -1.
     */
    private int primaryColor = -536870913, secondaryColor = -536870913, toolbarSwatchColor;
    /**
     * A no-argument Handler uses the looper of the thread that creates it. Activity fields are
     * initialised on the main thread, so runnables posted here from task listeners run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    private static boolean sEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen. isParentReachable asks it
     * with the theme name "material".
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();
    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy. Clicks and broadcasts
     * can arrive before the binding completes, so callers test it for null first. A null value
     * usually means the action does nothing.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection. The cache actions in onContextItemSelected call it directly when it
     * is set. When it is null they send an equivalent intent to AudioCacheService instead.
     */
    private AudioCacheService audioCacheService;
    /**
     * Each receiver field is non-null exactly while it is registered with broadcastManager.
     * onStart creates and registers it, and onStop unregisters it and sets the field back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Created in onCreate before any receiver is registered. onStart and onStop both use it, so it
     * must exist before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cleared when the cache service disconnects, so a task object is not kept after its service
     * has gone.
     */
    private CacheTask connectionTask;
    /**
     * Cancelled and cleared in onStop. Its doInBackground checks isCancelled between items, so a
     * cancel stops the loop partway through.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Refreshed from PodcastPreferences on every onStart. The intents sent from this screen still
     * pass player type 3 explicitly.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on the first showToast call and reused afterwards, so later messages replace the
     * text of the toast already on screen.
     */
    private Toast toast = null;

    // For track info dialog
    private View trackInfoView;
    /**
     * The track info fields hold what the info dialog shows. They are written to the instance
     * state so the dialog reappears with the same text after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Non-null from the moment track info is chosen until showTrackInfo runs or the fetch is
     * cancelled. It is saved as "GettingTrackInfo", so onCreate can tell that a fetch was cut
     * short and load the playlist with max age 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Holds the fetch that onPrepareDialog started for dialog 3. It is cancelled by the progress
     * dialog's cancel listener and by onDestroy, and cleared on asset open failure.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose info fetch failed. It is not fetched again while it stays
     * equal to this value.
     */
    volatile String lastBadHtml;
    /**
     * True from showTrackInfo until the user presses OK on dialog 2 or cancels it. onPrepareDialog
     * fills dialog 2 only while it is true. onSaveInstanceState reads the dialog's scroll offset
     * only while it is true.
     */
    boolean showingTrackInfo;

    // Widgets
    private MenuItem refreshMenuItem;
    /**
     * Used by saveListPosition to find the first fully visible row, and by restoreListPosition to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up once in onCreate. Other methods call getAdapter on it, so it must not be null once
     * onCreate has run.
     */
    protected RecyclerView recyclerView;
    /**
     * The list this screen shows and edits. After the connection callback adopts the service's
     * instance, this may be the very object the service plays from, so cursor moves here also move
     * the service's cursor.
     */
    private Playlist playlist;
    /**
     * Looked up lazily by findViewById wherever they are used. A null field therefore only means
     * the lookup has not happened yet.
     */
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Only resetProgress looks it up. onStop clears it again, so the progress code falls back to
     * updating the time text alone until it is found once more.
     */
    private SeekBar seekBar;
    /**
     * currentTimeView is looked up by setCurrentTimeText and stays set. trackTitleView is cleared
     * by playTrack and onStop to force a title refresh.
     */
    private TextView currentTimeView, trackTitleView;

    // Fields that are saved with the instance state
    private boolean needRefreshAction, playlistExpandable, startProgressWhenReady;

    // Temp fields
    int accentIndex = -1;
    /**
     * Reset to false in onCreate. When it is true, the connection callback or
     * refreshPlaylistAdapter plays track 0 and then clears it.
     */
    private boolean expandPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    /**
     * -1 means no ringtone request is waiting. Otherwise these hold the context-menu group (1
     * ringtone, 2 notification, 3 alarm) and the track position while a permission screen or
     * dialog is open.
     */
    private int pendingPermissionIndex = -1;
    private int pendingPermissionType = -1;
    /**
     * Track index taken from the "AutoPlayTrack" intent extra, or -1 for none. It is played once
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * The display rotation recorded in onCreate. It stays -1 if no default display was found.
     */
    private int rotation = -1;

    /**
     * Runs when the AudioService binding completes. It reconciles the activity's playlist with the
     * one the service already holds.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder must be a ServiceBinder. Any other binder makes this cast throw. The null
            // checks on audioService below cover serviceRef returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // This runs before the playlists are reconciled. It compares the service's list with
            // the activity's own list, and does nothing if they are not the same.
            updateNowPlayingUi();
            // A paused track of this playlist starts the time display blinking straight away, so
            // the paused state shows without waiting for a broadcast.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already plays this same playlist, so the activity adopts the
                    // service's instance. Current index and player state are then shared rather
                    // than copied.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 is the same value this screen sends as PLAYER_TYPE in
                        // every start and play intent. Auto-play is turned off whenever the
                        // activity takes control of the service's list.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter is given the shared instance, so its rows show the service's
                        // current index and playback state.
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist, or an empty one, so it takes the activity's
                    // list. Here the direction is reversed: the service adopts the activity's
                    // instance.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A pending auto-play track wins over expandPending, and the return skips the
                // play-from-zero step below.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    expandPending = false;
                    return;
                }
                if (expandPending) {
                    playTrack(0);
                    expandPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared here. audioService still holds its last reference, and
            // onServiceConnected runs again if the system reconnects.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The cache index and playlist cache file names are set on every bind, so they are in
            // place before any cache call this class makes through the service.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio76305_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheServiceBound = false;
            // The task tied to the lost cache service is dropped along with the binding.
            connectionTask = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The timer may tick before setCurrentTimeText has looked up the view. In that case
            // nothing happens, and timeVisible keeps its value.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time once a second. It reschedules itself only while the service
     * reports playing, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // The service position goes straight to the seek bar in the units the service
                    // reports. TimeFormatter turns the same value into the time text.
                    final int position = audioService.getPosition();
                    // A position of -1 means the service has no position, and the time text shows
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The next run is queued on whichever view exists, the seek bar or else the
                    // time view.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    // Returning here keeps the time-view branch below from also running and
                    // queueing a second update.
                    return;
                }
                // This path is reached only when no seek bar has been found. By the time the next
                // run is queued, setCurrentTimeText has already looked up currentTimeView.
                final int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * A negative position, such as RecyclerView's NO_POSITION (-1), is ignored.
     */
    @Override
    public final void onTrackClick(final int position) {
        if (position < 0) {
            return;
        }
        // playTrack sets the current index first, then sends the play intent if the adapter has an
        // item at that position and the service is bound.
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id carries the track position, and its group id names the action.
     * onContextItemSelected decodes both. Group 6 is track info; groups 1 to 4 are ringtone,
     * notification, alarm and share.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        // After a playlist swap the adapter can report a row that no longer exists. isValidIndex
        // keeps such positions from adding any entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is only added when an item exists, because the group 6 handler needs
                // that item to fill the dialog.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Setting a ringtone is only offered when the device reports a phone type; see
            // hasTelephony.
            if (ringtoneEnabled && hasTelephony()) {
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
        return getString(R.string.Radio76305_activity_title);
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
        // The check goes to the static checker shared by all instances, with this activity and the
        // theme name "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the share text for one item. For example, title "Song", artist "Band", no album and
     * year "1999" gives "Song (Band, 1999)". A remote item then gets a space and its uri appended.
     * An item without a title falls back to its uri. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        // s stays empty for a null item, or for an item with neither title nor uri. The result is
        // then listening_to with an empty argument.
        String s = "";
        if (item != null) {
            final String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String titleText = itemTitle;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // For example, artist "Band" and year "1999" with no album gives "Song (Band,
                // 1999)". The parentheses are added only when at least one detail is present.
                if (hasArtist || hasAlbum || hasYear) {
                    titleText += " (";
                    if (hasArtist) {
                        titleText += artist;
                        if (hasAlbum) {
                            titleText = titleText + ", " + album;
                        }
                        if (hasYear) {
                            titleText = titleText + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        // Without an artist the album leads. For example, album "Live" and year
                        // "1999" give "Song (Live, 1999)".
                        titleText += album;
                        if (hasYear) {
                            titleText = titleText + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        titleText += year;
                    }
                    titleText += ")";
                }
                if (item.isRemote()) {
                    if (titleText.length() > 0) {
                        titleText += " ";
                    }
                    titleText += item.uri;
                }
                s = titleText;
            }
            else {
                // An item without a title shares its uri alone. A remote item gets no second copy
                // of the uri on this path.
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // getString formats the listening_to resource with s as its only argument.
        return getString(R.string.listening_to, new Object[]{s});
    }

    /**
     * Stores the pending type and index first, because the permission result arrives later in
     * onRequestPermissionsResult. The type is passed as the request code so that method can map it
     * back.
     */
    private void requestStoragePermissionAndSet(final int pendingType, final int pendingIndex) {
        pendingPermissionType = pendingType;
        pendingPermissionIndex = pendingIndex;
        // Zero is PackageManager.PERMISSION_GRANTED. Any other value leads to asking for storage
        // access.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE.
                            // Only the positive button goes on to the system request. Every other
                            // outcome clears the pending request.
                            case -1: {
                                // The request code is the stored type. onRequestPermissionsResult
                                // receives it back and maps it to a RingtoneManager type.
                                ActivityCompat.requestPermissions(Radio76305.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;
                            }
                            case -2: {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt is shown straight away.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
        }
        else {
            // With the permission already held, the context-menu type maps to a RingtoneManager
            // type: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION (2), 3 to TYPE_ALARM (4).
            switch (pendingType) {
                case 1: {
                    startSetRingtoneService(pendingIndex, 1);
                    break;
                }
                case 2:  {
                    startSetRingtoneService(pendingIndex, 2);
                    break;
                }
                case 3: {
                    startSetRingtoneService(pendingIndex, 4);
                    break;
                }
            }
            // Cleared after the request is served, so a later permission result cannot repeat it.
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. maxAge is passed through
     * as the MAX_AGE_MILLISECS extra.
     */
    private void loadPlaylist(final long maxAge) {
        // The load runs in the manager service. Its result arrives later as a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, handled by playlistReceiver.
        final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76305.PlaylistManager.action.LOAD", null, this, Radio76305_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76305_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clearing trackInfoTask first makes every task listener that fires afterwards drop its
     * result.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            // Posted to the handler created with the activity, so the dialog calls run on the main
            // thread whatever thread calls this method.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before dialog 2 is shown, so only one of the
                    // two is on screen.
                    removeDialog(3);
                    final String shoutcastInfo;
                    // StreamInfo.empty() is compared by identity, as the "no info" marker.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a song, the title becomes the item title, two
                        // line separators, then the song title. For example "Station", blank line,
                        // "Artist - Song".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0
                                ? audioItem.title + lineSeparator + lineSeparator + streamInfo.getSongTitle()
                                : audioItem.title;
                        // status 0 reads as offline, and any other value as online. Current and
                        // unique listeners share one line, and peak, max and bitrate follow, each
                        // on its own line.
                        shoutcastInfo = getString((streamInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, new Object[]{streamInfo.currentListeners, streamInfo.uniqueListeners}) + lineSeparator + getString(R.string.metadata_peak_listeners, new Object[]{streamInfo.peakListeners}) + lineSeparator + getString(R.string.metadata_max_listeners, new Object[]{streamInfo.maxListeners}) + lineSeparator + getString(R.string.metadata_bitrate, new Object[]{streamInfo.bitrate});
                    }
                    else {
                        trackInfoTitle = audioItem.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // These fields are blanked here, so onPrepareDialog hides the artist, album
                    // and year sections and their headings.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // The scroll offset is reset so new info opens at the top, not at the offset
                    // left from an earlier dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which reads the fields set above. That is
                    // why every field is assigned before this call.
                    showDialog(2);
                    isHtmlChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on both the activity's playlist and the service's, because the two can
     * be separate instances. The mode is stored by enum name under "PLAYLIST_MODE".
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit() writes synchronously, so the value is stored before this method
                // returns.
                edit.commit();
            }
        }
        // Options-menu callers pass null to change the mode without a toast.
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * The repeat mode goes to the service through its setter and is stored by enum name under
     * "REPEAT_MODE".
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        // The service's repeat mode is changed through its setter. The activity's list gets the
        // same mode directly, so both agree even when they are separate instances.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null) {
            final SharedPreferences.Editor edit = audioPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // OK and Cancel share one listener, which tells them apart by the button code. Back or a
        // tap outside goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The pause button shows only when b is true and the service is playing this activity's
     * playlist. Otherwise the play button shows. Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean b) {
        // The caller's value counts only while the service plays this screen's playlist. Another
        // list's playback therefore always shows the play button here.
        if (b && this.isPlayingCurrentPlaylist()) {
            b = true;
        }
        else {
            b = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the uri is non-null and differs from the last stream whose info fetch failed. A
     * null uri returns false.
     */
    private boolean isHtmlChanged(final String s) {
        // While lastBadHtml is null, every non-null uri counts as changed, so each stream is
        // fetched at least once.
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * Explains the need, then opens the system write-settings screen for this package. Request
     * code 50 brings the result back to onActivityResult, which continues with the storage step.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingPermissionIndex) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionIndex = pendingPermissionIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        // The settings screen opens for this package. Its result comes back
                        // through onActivityResult with request code 50.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                        Radio76305.this.startActivityForResult(intent, 50);
                        break;
                    }
                    case -2: {
                        Radio76305.this.pendingPermissionType = -1;
                        Radio76305.this.pendingPermissionIndex = -1;
                        break;
                    }
                    default: {
                        Radio76305.this.pendingPermissionType = -1;
                        Radio76305.this.pendingPermissionIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio76305.this.pendingPermissionType = -1;
                Radio76305.this.pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * One Toast is reused, so a quick series of messages replaces the text shown instead of
     * queueing several toasts. Empty or null text shows nothing.
     */
    private void showToast(final String s) {
        // A blank message is dropped before the toast is created or shown.
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * The time view is looked up lazily, so it is found even after the field was cleared or was
     * never set.
     */
    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Back from the write-settings screen. If the permission is now held and a request is pending,
     * it continues with the storage permission; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            // The permission is checked again, because the user may leave the settings screen
            // without granting it.
            if (canWriteSettings()) {
                // Both fields must still be set. A dialog cancel in between leaves them at -1, and
                // then nothing continues.
                if (this.pendingPermissionType != -1 && this.pendingPermissionIndex != -1) {
                    this.requestStoragePermissionAndSet(this.pendingPermissionType, this.pendingPermissionIndex);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingPermissionIndex = -1;
            }
        }
        // The superclass sees every result, including request code 50, after this class has
        // handled it.
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons and the shuffle and repeat indicators. Transport actions
     * go to the service as startService intents built from the service's own action strings and
     * class.
     */
    @Override
    public void onClick(final View view) {
        // A null view is ignored. Ids not listed fall into the default case, which handles only
        // the shuffle and repeat indicators.
        if (view != null) {
            final int id = view.getId();
            switch (id) {
                default: {
                    if (id != R.id.indicator_shuffle) {
                        if (id != R.id.indicator_repeat) {
                            break;
                        }
                        // Taps cycle the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then
                        // OFF, with a toast at each step. A missing playlist or mode counts as
                        // OFF, so the first tap selects ONE_TRACK.
                        final Playlist.RepeatMode repeatMode = (this.playlist != null && this.playlist.repeatMode != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                        switch (repeatMode) {
                            default: {
                                break;
                            }
                            case ALL_TRACKS: {
                                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                                break;
                            }
                            case ONE_TRACK: {
                                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                                break;
                            }
                            case OFF: {
                                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                                break;
                            }
                        }
                        break;
                    }
                    // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE. It shows a
                    // toast because the user tapped it directly.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        // Stop does nothing until the service is bound, because the intent's
                        // action and class both come from the bound instance.
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        break;
                    }
                    break;
                }
                case R.id.play: {
                    if (audioService != null) {
                        // The playlist is handed to the service before the play intent, so
                        // TRACK_INDEX refers to this playlist. The index is 0 when there is no
                        // playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // The local cursor decides the start track. For example, pressing next
                        // twice without playback moves the cursor from 2 to 4, and play then
                        // starts at track 4.
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                        this.startService(intent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        break;
                    }
                    break;
                }
                case R.id.prev: {
                    // While the service plays this playlist, previous and next go to the service.
                    // Otherwise only the local cursor moves, and the list is redrawn to show the
                    // new current row.
                    if (isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    if (this.playlist != null) {
                        // Only the activity's cursor moves here. Playback starts from it when play
                        // is pressed later.
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                        break;
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    if (this.playlist != null) {
                        // MANUAL is passed as the advance reason, so Playlist can tell a user step
                        // from an automatic advance.
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                            break;
                        }
                        break;
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        break;
                    }
                }
            }
        }
    }

    /**
     * The menu item id is the track position. An id of -1 carries no position and goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // onCreateTrackContextMenu uses the row position as the item id, so itemId is the playlist
        // index used by every group below.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        // Group 6 (track info) is handled at the end. Other groups are ringtone and share actions
        // (1 to 4) or cache and playback actions (11 to 19).
        if (groupId != 6) {
            // The outer switch handles groups 1 to 4. Its default case holds an inner switch for
            // groups 11 to 19. Any other group, 5 or 7 to 10 for example, goes to the superclass.
            switch (groupId) {
                default: {
                    switch (groupId) {
                        default: {
                            return super.onContextItemSelected(menuItem);
                        }
                        // Group 19 removes the item from the audio cache. It goes straight to the
                        // bound cache service, or through an intent when that service is not
                        // bound.
                        case 19: {
                            if (this.playlist != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    if (this.audioCacheService != null) {
                                        // The bound service deletes by uri at once. When it is not
                                        // bound, the DELETE intent below carries the same uri as
                                        // FROM_URI.
                                        this.audioCacheService.deleteItem(item.uri);
                                        break;
                                    }
                                    final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item.uri);
                                    this.startService(intent);
                                    break;
                                }
                            }
                            break;
                        }
                        // Group 18 resets the cached size of the item to 0. If the item is the
                        // service's current track, playback is stopped first.
                        case 18: {
                            if (this.audioService != null && this.playlist != null) {
                                boolean changed = false;
                                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoPlay(false);
                                    this.audioService.stopPlayback();
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                                    }
                                    changed = true;
                                }
                                else if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
                                    changed = true;
                                }
                                // The list is redrawn only when a size was actually reset. If the
                                // item is not current and the cache service is not bound, nothing
                                // changes.
                                if (changed) {
                                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        break;
                                    }
                                }
                            }
                            break;
                        }
                        // Group 17 stops and group 16 pauses, but only when the item is the
                        // current track of the playlist the service is playing. Other rows are
                        // ignored.
                        case 17: {
                            if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                break;
                            }
                            break;
                        }
                        case 16: {
                            if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoPlay(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                break;
                            }
                            break;
                        }
                        // Groups 14 and 15 both start playback of the selected row.
                        case 14:
                        case 15: {
                            this.playTrack(itemId);
                            getEventName();
                            this.getActivityTitleForAnalytics();
                            break;
                        }
                        // Group 13 cancels a running download. It needs the bound cache service
                        // and does nothing without it.
                        case 13: {
                            if (this.playlist != null && this.audioCacheService != null) {
                                final AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    this.audioCacheService.cancelDownload(item.uri);
                                    break;
                                }
                                break;
                            }
                            break;
                        }
                        // Group 12 downloads without auto-play. Live streams and non-downloadable
                        // items are skipped.
                        case 12: {
                            if (this.playlist == null) {
                                break;
                            }
                            final AudioItem item = this.playlist.getItem(itemId);
                            // Live streams and items that are not downloadable are filtered out
                            // here, as in group 11, so neither download path is reached for them.
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                Intent intent2 = null;
                                // Without a bound cache service the request goes as a DOWNLOAD
                                // intent with AUTOPLAY false. With the service bound,
                                // startDownload is called instead and no intent is sent.
                                if (this.audioCacheService == null) {
                                    intent2 = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent2.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item.uri);
                                    intent2.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                                }
                                else {
                                    this.audioCacheService.startDownload(item.uri);
                                }
                                if (intent2 != null) {
                                    this.startService(intent2);
                                    break;
                                }
                                break;
                            }
                            else {
                                break;
                            }
                        }
                        // Group 11 downloads, then plays. The play request is wrapped in a
                        // PendingIntent that the cache service fires when the download completes.
                        case 11: {
                            if (this.playlist == null) {
                                break;
                            }
                            final AudioItem item = this.playlist.getItem(itemId);
                            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                // Two fresh request codes keep this PendingIntent and the
                                // playlist-load one distinct, so neither replaces an existing
                                // PendingIntent with a matching intent.
                                final int requestCode = RequestCodes.next();
                                // The playlist is read into a local here, so the id put on the
                                // intent comes from the list this row belongs to.
                                final Playlist playlist = this.playlist;
                                final String title = item.title;
                                final Intent intent3 = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
                                // The extras give the service everything it needs to play without
                                // this activity: the row index, player type 3, the playlist id,
                                // the manager prefix, and the title when it is not empty.
                                intent3.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", itemId);
                                intent3.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    intent3.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", playlist.id);
                                }
                                intent3.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76305_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    intent3.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
                                }
                                final Intent loadIntent = Radio76305_PlaylistManager.createLoadIntent(this, "Radio76305_playlist.json");
                                // The load intent lets the audio service reload this playlist from
                                // its JSON file when it starts from the PendingIntent without the
                                // activity.
                                intent3.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                // Flags 0 means the PendingIntent is created with no extra flags.
                                // The fresh request code computed above keeps it separate from any
                                // earlier one.
                                final PendingIntent service = PendingIntent.getService(this, requestCode, intent3, 0);
                                // PendingIntent.getService can return null. In that case no
                                // download starts and an error toast is shown.
                                if (service != null) {
                                    if (this.audioCacheService != null) {
                                        // The intent fallback below sends the same request as
                                        // extras: the uri, AUTOPLAY true, and the PendingIntent as
                                        // AUTOPLAY_INTENT.
                                        this.audioCacheService.download(item.uri, false, true, service);
                                    }
                                    else {
                                        final Intent intent4 = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        intent4.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item.uri);
                                        intent4.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                        intent4.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", service);
                                        this.startService(intent4);
                                    }
                                    getEventName();
                                    this.getActivityTitleForAnalytics();
                                    break;
                                }
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                break;
                            }
                            else {
                                break;
                            }
                        }
                    }
                    break;
                }
                // Share builds its text from the selected item and falls back to the station name
                // for the current accent index.
                case 4: {
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            // The item is looked up by position. A null result shows a toast, and
                            // no share chooser opens.
                            final AudioItem item = playlist.getItem(itemId);
                            if (item != null) {
                                String s = buildNowPlayingText(item);
                                if (s.length() == 0) {
                                    s = getString(R.string.listening_to, new Object[]{StationNames.getName(this, accentIndex)});
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", s);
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
                            break;
                        }
                        break;
                    }
                    break;
                }
                // Groups 3, 2 and 1 set the item as alarm, notification or ringtone. Each checks
                // write-settings access first, then storage access, and only when that sound type
                // is enabled.
                case 3: {
                    // With write-settings access already granted, this goes straight to the
                    // storage step. Otherwise the write-settings screen comes first, and
                    // onActivityResult continues from there.
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(3, itemId);
                        break;
                    }
                    break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(2, itemId);
                        break;
                    }
                    break;
                }
                case 1: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, itemId);
                            break;
                        }
                        requestWriteSettingsPermission(1, itemId);
                        break;
                    }
                    break;
                }
            }
        }
        else if (this.playlist != null) {
            // The item is stored before showDialog(3), because onPrepareDialog reads
            // pendingTrackInfoItem to start the fetch.
            final AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
                pendingTrackInfoItem = item;
                showDialog(3);
            }
        }
        // Every group that reaches this point reports the item as handled, even when its
        // conditions meant nothing was done.
        return true;
    }

    /**
     * Order matters here. The controls stub is inflated before the buttons are looked up. The
     * saved state is read before choosing the playlist load age.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The manager is created here, before onStart uses it to register the three receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio76305_activity_title);
        final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id set in their own layout.
            viewStub.setInflatedId(-1);
            // The play, pause and stop lookups below only find their buttons if this inflate
            // succeeded.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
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
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that adapter changes do not alter its own dimensions, so
        // it skips a relayout for them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // accentIndex is filled once from StationNames and then kept.
        if (accentIndex == -1) {
            // StationNames supplies the index. The share fallbacks then use it to name the
            // station.
            accentIndex = StationNames.getDefaultIndex(this);
        }
        boolean gettingTrackInfo = false;
        if (bundle != null) {
            // The restore steps below run only when the activity is recreated. A fresh start keeps
            // the field defaults.
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            // The item comes back as a Parcelable, so AudioItem must be Parcelable for the save in
            // onSaveInstanceState to work.
            pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            // An info fetch that was still running when the state was saved counts as showing
            // track info. The playlist is then loaded with max age 0 instead of a day.
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                // The title view gets its text back before the playlist is loaded, so the screen
                // does not go blank while loading.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null && bundle == null) {
            // The AutoPlayTrack extra is read only on a fresh start, so recreating the screen does
            // not start the same track again.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Set false on every create, so a pending play from track 0 does not survive recreation.
        this.expandPending = false;
        // A load already running in the playlist manager is not started again. That happens when
        // the activity is recreated during a load.
        if (!Radio76305_PlaylistManager.isLoading(this)) {
            // The track types and files arrays decide whether the list needs the manager. The
            // result is kept in playlistExpandable and saved with the state.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio76305_track_types, R.array.Radio76305_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 hours. This is the max age normally passed when the track
                // info dialog is neither showing nor being fetched.
                this.loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else {
                // A playlist that is not expandable is built directly from the resource arrays and
                // shown at once, without the playlist manager.
                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.folder = "Radio76305/radio_playlist";
                final Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this, R.array.Radio76305_track_files, R.array.Radio76305_track_titles, R.array.Radio76305_track_descriptions, R.array.Radio76305_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // This id is the class name, the same id expandPlaylist gives its playlist, so
                // both builds describe the same list.
                trackBuilder.id = this.getClass().getName();
                this.playlist = trackBuilder.build();
                // audioService is still null in onCreate. The auto-play branch in
                // refreshPlaylistAdapter therefore waits, and the connection callback plays
                // autoPlayTrack instead.
                this.refreshPlaylistAdapter();
            }
        }
        else {
            // With a saved bundle, expandability and the refresh action were already restored from
            // it. They are only recomputed on a fresh start.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio76305_track_types, R.array.Radio76305_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio76305_PlaylistManager.isExpanding(this)) {
                // startRefreshAnimation sets startProgressWhenReady if the menu does not exist
                // yet. onCreateOptionsMenu then starts the animation.
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control the music volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // "window" is the WINDOW_SERVICE name. The rotation read below is kept in the rotation
        // field.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // -1 selects colors from the toolbar theme instead of a swatch.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 3 is the indeterminate "getting track info" progress dialog. Dialog 2 is the track
     * info dialog that onPrepareDialog fills in.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 3: {
                // The dialog is indeterminate because the fetch reports no progress.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the task and clears
                        // trackInfoTask, so its listener drops any late result.
                        if (trackInfoTask != null) {
                            // cancel(true) lets the running task be interrupted. removeDialog
                            // discards the dialog, so the next showDialog(3) builds it again.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Clearing the flag stops the dialog from being refilled and the scroll
                        // offset from being saved once the user has closed it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        // The full menu is inflated first. Share and refresh are then kept or removed, depending
        // on the flags.
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A refresh animation requested
        // before the menu existed starts here.
        if (this.needRefreshAction) {
            // The item is kept in refreshMenuItem, so startRefreshAnimation and
            // stopRefreshAnimation can expand and collapse its action view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After a delayed load the ad is placed in the same container onCreate used.
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running fetch is cancelled, and its field cleared, so its listener drops the result
        // instead of showing a dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // Only the reference is dropped here. The unbind itself happens in onStop.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items. Anything else goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = false;
        switch (menuItem.getItemId()) {
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                b = true;
                break;
            }
            case R.id.share: {
                // Share prefers the service's now-playing text when the service has a current
                // track. The "no track" placeholder is not shared. A remote item's uri is
                // appended.
                String s = "";
                // hasTrack must be true for the service's now-playing text to be used. With no
                // track, the activity's own current item is used below.
                if (audioService != null && audioService.hasTrack()) {
                    final String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, new Object[] { nowPlaying });
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s += " ";
                        }
                        s += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // buildNowPlayingText wraps the item's details in listening_to, just as the
                    // service branch above does.
                    s = this.buildNowPlayingText(playlist.getCurrentItem());
                }
                // Empty text falls back to the station name.
                String s2;
                if ((s2 = s).length() == 0) {
                    s2 = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, accentIndex)});
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s2);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.goto_current_track: {
                // This item shows the no_current_track toast and does nothing else.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                b = true;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    // The options-menu repeat items pass null, so no toast is shown, unlike a tap
                    // on the repeat indicator.
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                // b stays false for both shuffle items, so super.onOptionsItemSelected also sees
                // them and its result is returned.
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            // The list position is saved before expanding, so restoreListPosition can return to it
            // when the new playlist arrives.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
        }
        // A handled item returns true without calling the superclass. Any other item returns
        // whatever the superclass returns.
        if (b || super.onOptionsItemSelected(menuItem)) {
            b = true;
        }
        return b;
    }

    /**
     * Saves the list scroll position and player state on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        // The list position and player state are saved on every pause, so restoreListPosition
        // returns to the same row even if the process is killed.
        saveListPosition();
        // Cleared here after onRetainCustomNonConfigurationInstance set it.
        this.retainingConfig = false;
    }

    /**
     * Dialog 3 starts the info fetch for pendingTrackInfoItem. Dialog 2 copies the stored info
     * fields into the dialog view.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id != 3) {
                return;
            }
            // The item comes from onContextItemSelected, or from the state restored in onCreate.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                // Live streams are queried for stream info. Other items are read for file
                // metadata.
                if (item.type.isLiveStream()) {
                    // A stream whose last fetch failed is not fetched again. Its dialog opens with
                    // the item's own details only.
                    if (this.isHtmlChanged(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        // The listener keeps this activity and the item, so the result can be
                        // shown against the item it was fetched for.
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio76305TrackListener(this, item));
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                    else {
                        this.showTrackInfo(item, StreamInfo.empty());
                    }
                    return;
                }
                this.pendingTrackInfoItem = item;
                // One callback serves both the asset task and the uri task below. Only the source
                // the metadata is read from differs.
                final TrackInfoCallback metadataListener = new Radio76305TrackInfoCallback(this, item);
                // Bundled assets are opened through the AssetManager. Everything else is read by
                // uri.
                if (item.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : "Radio76305/radio_playlist";
                        // The asset path is the playlist's audio folder plus the uri. For example,
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3". A null or empty
                        // folder uses the uri as it is.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        // openFd throws IOException when the path cannot be opened as a file
                        // descriptor, for example a missing asset. The catch below handles that.
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            // The task and pending item are cleared before posting, so no late
                            // result can compete with this runnable for the same item.
                            this.handler.post(new Radio76305TrackInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                // Items that are not assets are read through their uri string.
                final UrlInfoTask urlInfoTask = new UrlInfoTask(metadataListener);
                this.trackInfoTask = urlInfoTask;
                urlInfoTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed in a posted call, after the
            // current showDialog has finished, and a toast says the info could not be got.
            if (this.handler != null) {
                this.handler.post(new Radio76305ErrorRunnable(this));
            }
        }
        else if (this.showingTrackInfo && this.trackInfoView != null) {
            // Each section below (artist, album, year, shoutcast, description) is shown only when
            // its text is non-empty. Its heading and divider are hidden along with it.
            final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            // A null or empty title shows the track_has_no_title text instead.
            if (textView != null) {
                String s2;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    s2 = this.trackInfoTitle;
                }
                else {
                    s2 = this.getString(R.string.track_has_no_title);
                }
                textView.setText(s2);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // The scroll restore is posted so it runs after the description text has been
                    // laid out. Otherwise the saved offset could exceed the content height.
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                // Only the vertical offset is restored. The horizontal position
                                // stays at 0.
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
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
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the context-menu type passed to requestPermissions. Each type maps to
     * its RingtoneManager type, for example 3 to 4 (alarm).
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 3: {
                // grantResults is empty when the request was interrupted. 0 is PERMISSION_GRANTED.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.pendingPermissionIndex, 4);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.pendingPermissionIndex, 2);
                    break;
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.startSetRingtoneService(this.pendingPermissionIndex, 1);
                    break;
                }
                break;
            }
        }
        // The pending request is cleared whether or not permission was granted.
        this.pendingPermissionType = -1;
        this.pendingPermissionIndex = -1;
    }

    /**
     * On return to the screen, a playlist that was expanded is expanded again. A saved one is
     * reloaded with a one-day max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            // The ad manager resumes only for expandable playlists, and the status read comes from
            // the manager.
            AdManager.resume();
            // EXPANDED rebuilds the list through expandPlaylist. SAVED reloads it from the file if
            // it is at most a day old. Any other status does nothing here.
            final PlaylistStatus status = Radio76305_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change in progress. onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys here must match those read in onCreate, including "LastBad7Html" and
     * "GettingTrackInfo".
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is saved only while a fetch is pending, so onCreate can treat that as track
        // info in progress.
        if (pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, because the field is only updated
        // here.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the three local receivers. onStop undoes each step,
     * so they pair one for one.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read before binding, so it is current whenever this screen comes back
        // into view.
        playerType = PodcastPreferences.getPlayerType(this);
        // The START action with BIND_AUTO_CREATE creates the service if needed. The callback then
        // sets serviceBound.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running. The START action and
            // PLAYER_TYPE go to the binding with this intent.
            this.bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is created only when its field is null, so repeated onStart calls cannot
        // register it twice.
        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter2 = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter2);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter3 = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76305.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("com.qualato.Heavy.Metal.Radio.Radio76305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("com.qualato.Heavy.Metal.Radio.Radio76305.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("com.qualato.Heavy.Metal.Radio.Radio76305.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("com.qualato.Heavy.Metal.Radio.Radio76305.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter3);
            }
        }
        // This uses whatever audioService reference is held. On a fresh start it is null and the
        // call does nothing; the connection callback repeats it once bound.
        this.updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running. Then it unbinds and
     * unregisters everything registered in onStart.
     */
    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved when the screen leaves view, unless the manager is already
        // saving.
        if (playlistExpandable && !Radio76305_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            // cancel(true) stops the loop at its next isCancelled check. onPostExecute then skips
            // the redraw.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindRequested is reset along with serviceBound, so the next onStart binds again.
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
        if (currentTimeView != null) {
            // This stops a progress loop queued on the time view, so no update runs while the
            // screen is stopped.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Cleared so the next use looks the views up again. A null trackTitleView also makes
        // updateNowPlayingUi refresh the title.
        trackTitleView = null;
        seekBar = null;
        // The action view collapses, and startProgressWhenReady is cleared, so the next menu
        // creation does not restart the animation.
        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 means none was found, so the controls keep their background. Colors are
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            // The controls are looked up as a LinearLayout by the ViewStub's id. They get the
            // swatch color only when that lookup finds a view.
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        // The text color goes to applyToolbarColors. A value of -1 there falls back to the toolbar
        // theme's colors.
        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must contain the views onCreate looks up, among them the recycler and the
        // controls stub.
        this.setContentView(R.layout.audio_main);
    }

    /**
     * -1 takes the primary color from the toolbar theme's foreground. Any other value is used as
     * it is. The secondary color comes from the theme and falls back to the primary.
     */
    private void applyToolbarColors(final int color) {
        if (color == -1) {
            // A theme attribute id of 0 means the attribute did not resolve. primaryColor then
            // keeps its previous value.
            final int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));
            }
        }
        else {
            this.primaryColor = color;
        }
        // secondaryColor starts equal to primaryColor, and keeps that value when the theme cannot
        // be resolved.
        this.secondaryColor = this.primaryColor;
        final int theme2 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (theme2 != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme2), this.primaryColor);
        }
        // Only the play, pause and stop icons and the title and time texts are recolored. The seek
        // bar keeps its own colors.
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.primaryColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private SharedPreferences getAudioPreferences() {
        // This named file holds the shuffle and repeat modes. The list position goes to
        // getPreferences, which belongs to this activity only.
        return this.getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Before Android M the write-settings permission is granted at install. From M on,
     * Settings.System.canWrite tells whether the user has allowed it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE. A missing TelephonyManager is treated as a phone.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * This check gates most UI updates. It is true only when the bound service holds the same
     * playlist as the activity.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False for a null or empty file name, or when the cache service is not bound.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        // The cache service maps the file name to a full path, and the file must exist there. A
        // record without its file counts as unavailable.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            // The blink may have left the time hidden, so stopping it also forces the view visible
            // again.
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            // The seek bar is looked up here if needed. The progress code and the position
            // broadcast then update it too.
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Hands the new playlist to the service, keeping the service's current track position
    private void syncPlayer(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service playlist already matches the activity's, only the player state
                // is copied. The current index is kept as it is.
                if (!servicePlaylist.equals(playlist)) {
                    // The service is playing another playlist. The method returns before
                    // setPlaylist, so that playback keeps its own list.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // For example, if the service is at index 5 and its item X now sits at index 7
                    // of the new list, the new list's cursor is set to 7. If X is missing from the
                    // new list, the cursor stays where it is.
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service index no longer points at its current item, the item is found
                    // in the new playlist, first by item and then by uri. -1 leaves the new
                    // playlist's index as it is.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied into the new list, so its rows show the state the
                // service is in.
                newPlaylist.playbackState = audioService.getState();
            }
            // Any playlist that reaches this point replaces the service's, including when the
            // service had none.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            // The activity's playlist decides first, then the service's shuffle mode, and
            // SEQUENTIAL is used when neither exists.
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * phone support for ringtone type 1. Each failure shows its own toast.
     */
    private void startSetRingtoneService(final int index, final int ringtoneType) {
        // For example, a live-stream item requested as an alarm is refused with
        // unable_to_set_live_stream naming the alarm sound type, and no service starts.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
                    }
                    else if (this.hasTelephony() || ringtoneType != 1) {
                        // The item, the playlist's asset folder and the RingtoneManager type are
                        // passed. SetRingtoneService reports back with RINGTONE_SET or ERROR
                        // broadcasts.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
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
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.getRingtoneTypeName(ringtoneType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only RingtoneManager types 1, 2 and 4 are accepted. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int ringtoneType) {
        switch (ringtoneType) {
            default: {
                // Callers map the context-menu types 1, 2 and 3 to 1, 2 and 4 before calling, so
                // only those three values should arrive.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 1: {
                return this.getString(R.string.ringtone);
            }
        }
    }

    /**
     * The text is stored in statusText even when the view cannot be found, so it is saved with the
     * instance state.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the index before reading the adapter item. Nothing is sent to the service when the
     * adapter has no item at that index or the service is not bound.
     */
    private void playTrack(final int index) {
        if (playlist != null) {
            // The index is set even when no play intent follows. A bad index therefore still
            // reaches Playlist.setCurrentIndex.
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The adapter reads from the playlist that refreshPlaylistAdapter or the connection
        // callback gave it, which is expected to be this.playlist.
        final AudioItem item = (playlistAdapter != null) ? (AudioItem) playlistAdapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the title view forces updateNowPlayingUi to fetch the new now-playing text.
            trackTitleView = null;
            // The play intent itself is used for binding when not yet bound. The connection
            // callback then updates the UI.
            if (!serviceBound) {
                bindRequested = true;
                // 1 is BIND_AUTO_CREATE. bindRequested is set first, so onStart does not bind a
                // second time before the callback runs.
                bindService(intent, audioConnection, 1);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    private static String getEventName() {
        // The result is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The playlist manager reads the base playlist from a static slot, so it is set before the
     * service is started. The resource ids tell the manager what to expand, and the result is
     * saved to the JSON file afterwards.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76305.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio76305_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.folder = "Radio76305/radio_playlist";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();
        // The base playlist goes into the manager's static slot before startService, because the
        // manager reads it from there when it handles EXPAND.
        Radio76305_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76305_track_files);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76305_track_titles);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76305_track_descriptions);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76305_track_types);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76305_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the manager writes the expanded list to the JSON file
        // itself. The PLAYLIST_EXPANDED handler therefore does not call savePlaylist.
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The animation starts now, or is deferred to onCreateOptionsMenu, and stops on
        // PLAYLIST_EXPANDED or ERROR_EXPANDING.
        this.startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and swaps in the playlist afterwards, then restores the
     * scroll position.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // This activity is passed three times: as the context, as the click listener and as
            // the context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76305));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist. Playback already running in this playlist is never interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!expandPending) {
                    return;
                }
                final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.expandPending = false;
        }
    }

    /**
     * Scrolls to the stored first visible row, or 0 when nothing is stored.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Without a stored index the list scrolls to row 0.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * If no row is completely visible (-1), position 0 is stored. Player state and current track
     * are stored next to the list index.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItemPosition == -1) {
                firstVisibleItemPosition = 0;
            }
            // 0 is Context.MODE_PRIVATE, the same mode restoreListPosition reads with.
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItemPosition);
                    if (this.playlist != null) {
                        // The state is stored by enum name, and the current index may be -1 when
                        // no track is selected.
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * If the refresh menu item does not exist yet, startProgressWhenReady is set so
     * onCreateOptionsMenu starts the animation once the item is created.
     */
    private void startRefreshAnimation() {
        final boolean startWhenReady;
        if (refreshMenuItem != null) {
            // Expanding the refresh item's action view shows the progress indicator in place of
            // the icon.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        }
        else {
            startWhenReady = true;
        }
        this.startProgressWhenReady = startWhenReady;
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            // Only the action view is collapsed. The item stays in the menu.
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. The title is refreshed only when
     * trackTitleView is null, which playTrack and onStop arrange.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && this.isPlayingCurrentPlaylist()) {
            // With no track the time shows 0:00, and no progress loop is started.
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Any queued run is removed first, so repeated calls keep only one update loop
                    // going.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            // The buttons follow the service's playing state, and updatePlayPauseButtons checks
            // the playlist again.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager saves the playlist held in its static slot, so this playlist is put there first.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76305.PlaylistManager.action.SAVE", null, this, Radio76305_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76305_playlist.json");
        // The manager saves whatever is in its static slot, so the slot is filled before
        // startService.
        Radio76305_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * activity must be set before execute(). doInBackground reads the playlist and both
         * services through it.
         */
        Radio76305 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            // The activity's fields are read on the background thread without locking, so the
            // playlist or services can change while the loop runs.
            final Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // A downloaded flag is kept only while the network is available and the cached
                // file exists. Otherwise it is cleared.
                final boolean available = NetworkState.isWifi();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // If another list is playing, isCurrent is false for every item, so only the
                    // download and stale-state rules below apply.
                    final boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so no item of
                    // this list counts as current.
                    final AudioItem currentItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so a cancel from onStop stops the
                    // loop at the next item.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = AudioItem.areSame(item, currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned record stays pinned only while available is true and
                                // its file exists. Otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    if (!(available && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned record in DOWNLOADED state is pinned when its
                                    // file is there, or set back to NONE when it is not. Either
                                    // way the list needs redrawing.
                                    if (available && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when downloads are allowed,
                                // except live streams and non-downloadable items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
                                    // For example, an item still marked PLAYING after the service
                                    // moved to the next track becomes STOPPED, so its row no
                                    // longer shows it as playing.
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's cache state copies the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other player state
                            // leaves it unchanged.
                            if (playingThis && isCurrent) {
                                final AudioCacheService service;
                                final CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current item that is neither playing nor paused keeps
                                        // its cache state, and no change is recorded for it.
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the pin and downloaded checks run. Play
                    // states and queued downloads are left untouched.
                    final int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (available && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemPinned(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (available && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemPinned(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                final AudioCacheService service = activity.audioCacheService;
            }
            // True when any cache state changed. onPostExecute redraws the list only then, and
            // only if the task was not cancelled.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            // doInBackground returns the changed flag, so the result is always a Boolean here.
            final Boolean result = (Boolean) o;
            if (!this.isCancelled() && result && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this activity's playlist, so another
     * list's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // The check runs before the action is read. Even error and position broadcasts from
            // another list's playback are dropped.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name. Enum.valueOf throws for any other
                // string.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the new title and the pause button, and zeroes the progress
                    // before any position arrives.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // The pause button shows even before playback begins, so the user can stop
                        // a track that is still preparing.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // resetProgress looks up the seek bar if needed and sets both the bar and
                        // the time to zero.
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared, unless it is already the "no track" text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updateNowPlayingUi restarts the once-a-second progress loop, which
                        // stopped by itself when playback paused.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        // The play button comes back, and the time starts blinking. The progress
                        // loop ends by itself because the service no longer reports playing.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // The list is redrawn after every state change so the row states match the player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, which shows as the start of the
                    // track.
                    final int intExtra = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(intExtra);
                    setCurrentTimeText(TimeFormatter.format(intExtra));
                }
                else {
                    final int intExtra2 = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(intExtra2));
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the "no track" string. Text arriving while stopped is
                // blanked, unless the title already reads "no track".
                if (stringExtra2 != null && stringExtra2.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        stringExtra2 = "";
                    }
                }
                else {
                    stringExtra2 = getString(R.string.no_track);
                }
                setTrackTitle(stringExtra2);
            }
            else if (!"com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action) && "com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED matches no branch, so only ERROR reaches this body. A null message
                // leaves the title unchanged.
                final String stringExtra3 = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                if (stringExtra3 != null) {
                    setTrackTitle(stringExtra3);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist manager results. Loaded and expanded playlists replace the activity's own
     * with its repeat and shuffle modes, then go to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.Radio76305.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // expanding stays true when the service has no playlist or holds the same one.
                // Only then is the new playlist pushed to the service again.
                boolean expanding = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    expanding = false;
                }
                final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist currentPlaylist = Radio76305_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's playlist replaces the activity's. The repeat and shuffle modes
                    // read above are applied to it, so a reload keeps the user's choices.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlayer moves the new list's cursor to the service's track before the
                    // adapter is refreshed, so the list opens on the row being played.
                    syncPlayer(playlist);
                    refreshPlaylistAdapter();
                    // A loaded playlist is saved again right away. An expanded one is saved by the
                    // manager itself, through SAVE_AFTER_EXPANDING.
                    savePlaylist();
                    if (expanding) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    // A list loaded while the service is paused on it starts the time display
                    // blinking at once, without waiting for a state broadcast.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.Radio76305.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no saved playlist could be loaded, it is rebuilt by expanding the resource
                // lists.
                expandPlaylist();
            }
            else if ("com.qualato.Heavy.Metal.Radio.Radio76305.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean expanding = true;
                // The same rule as for PLAYLIST_LOADED decides whether the expanded list is pushed
                // to the service again.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    expanding = false;
                }
                final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode2 = getPlaylistMode();
                final Playlist currentPlaylist2 = Radio76305_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    playlist = currentPlaylist2;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode2;
                    syncPlayer(playlist);
                    refreshPlaylistAdapter();
                    if (expanding) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation stops once expansion finishes, even when the manager
                // returned no playlist.
                stopRefreshAnimation();
            }
            else if (!"com.qualato.Heavy.Metal.Radio.Radio76305.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.qualato.Heavy.Metal.Radio.Radio76305.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                    if (stringExtra != null) {
                        // Of the error statuses, only ERROR_EXPANDING stops the refresh animation.
                        final PlaylistStatus value = PlaylistStatus.valueOf(stringExtra);
                        switch (value) {
                            default: {
                                break;
                            }
                            case ERROR_EXPANDING: {
                                stopRefreshAnimation();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }
}
