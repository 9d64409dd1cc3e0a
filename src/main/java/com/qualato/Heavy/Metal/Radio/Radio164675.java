/*
 * Runs a radio station screen: a RecyclerView of playlist tracks with play, pause and stop
 * controls, driven by a bound AudioService and by local broadcasts from that service, from the
 * playlist manager service and from the ringtone service. onStart binds the audio service and
 * registers the receivers, and onStop undoes both and saves an expandable playlist, so the
 * playlist object passes between the activity, the manager's static holder and the service. Track
 * context actions set system sounds after a settings and storage permission round trip held in the
 * pending fields, share text, download through AudioCacheService, or fetch track details in
 * background tasks shown in managed dialogs.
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
import android.content.res.AssetFileDescriptor;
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

/**
 * The activity is its own click listener for the control buttons and its own track click and track
 * menu listener; refreshList passes it in all three roles to the PlaylistAdapter it creates, so
 * row taps reach onTrackClick and row menus reach onCreateTrackContextMenu.
 */
public class Radio164675 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean initialFlag = true;

    /**
     * Static, so every instance of the activity shares the one helper; here it is only queried by
     * isParentReachable.
     */
    private static AndromoActivity.ThemeChecker sharedAnalyticsHelper = new AndromoActivity.ThemeChecker();

    /**
     * Station index used for the fallback share text; it is -1 until onCreate replaces it with the
     * default index from StationNames.
     */
    int themeIndex = -1;

    private LocalBroadcastManager localBroadcastManager;

    private int toolbarColor;
    /**
     * Pending sound action (1 ringtone, 2 notification, 3 alarm) and list position, carried across
     * the asynchronous write-settings and storage permission round trips. A value of -1 in either
     * field means nothing is pending, and each outcome of the flow resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Icon and text colour for the player controls, and the tint derived from the toolbar theme;
     * applyToolbarColor overwrites both from onCreate and again when the toolbar swatch is ready.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarTintColor = -536870913;
    /**
     * Gates for the track context menu entries and for their handlers in onContextItemSelected;
     * with these initial values only the share entry is offered, and the ringtone entry would also
     * need a phone radio.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false
     * the item is removed from the menu.
     */
    private boolean shareInToolbar = true;
    /**
     * Current phase of the blink cycle; the blinker runnable reads it to pick the visibility and
     * then flips it on each tick.
     */
    private boolean blinkState = false;
    /**
     * Binding guards for the audio service: serviceBinding is set when bindService is requested
     * and serviceBound once onServiceConnected runs, so onStart does not bind a second time while
     * a bind is pending or established. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private final Handler handler = new Handler();

    /**
     * True when the track resource arrays need expanding by the playlist manager; the playlist
     * then comes from and goes back to a JSON file, the refresh menu item stays, and onRestart and
     * onStop talk to the manager.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the service and the playlist are both available; onCreate
     * clears it, and onServiceConnected or refreshList consumes it.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    /**
     * needRefreshAction keeps the refresh item in the options menu. progressWhenReady records that
     * refresh progress was requested before the menu existed, so onCreateOptionsMenu can show it
     * then; both survive recreation through the saved state.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    /**
     * Last text given to setTrackTitle; saved in onSaveInstanceState, put back into the title view
     * by onCreate, and compared with the no-track string to decide when a stopped player's title
     * is blanked.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton stopButton;
    private ImageButton pauseButton;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Cleared together with the cache service connection.
     */
    private CacheTask playbackInfo;
    private Playlist playlist;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. It takes priority over autoPlayPending and is reset to -1 after its single
     * attempt.
     */
    private int autoPlayTrack = -1;
    private View trackInfoView;
    /**
     * Driven by startBlinker and stopBlinker: a Paused broadcast, a connect while paused or a
     * loaded playlist that is paused starts it, and Stopped, Playing and Preparing broadcasts stop
     * it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time text between visible and invisible. stopBlinker leaves
            // the time text visible.
            if(currentTimeView != null) {
                if(blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Vertical scroll offset of the track info dialog's description; captured in
     * onSaveInstanceState while the dialog shows, reset to 0 for freshly fetched info, and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    private int rotation = -1;
    /**
     * Field values for the track info dialog, filled by showTrackInfo for streams or by the
     * TrackInfoCallback for files and assets. onPrepareDialog hides each row whose value is null
     * or empty, and all six values are saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, so after recreation onCreate sees that a lookup was in flight and loads the
     * playlist with a zero max age.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task; cancelled and cleared when the progress dialog is cancelled or the
     * activity is destroyed, and cleared by the task callbacks when they report.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Payload from the last failed stream lookup, saved under LastBad7Html. isDifferentFromLast
     * compares a stream uri against it, and a match skips the network lookup and shows empty
     * stream info. Declared volatile so a write from the lookup callback is seen by other threads.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be showing; both dismiss paths of dialog 2 clear it,
     * and onPrepareDialog fills that dialog only when it is set.
     */
    boolean showingTrackInfo;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // The binder is cast to ServiceBinder and the service read from its serviceRef;
            // audioService is null-checked below before it is used.
            audioService = (AudioService)((ServiceBinder)serviceBinder).serviceRef.get();
            serviceBound = true;
            // Updates title, time and buttons at connect time, so the controls reflect the service
            // state without waiting for its next broadcast.
            syncPlayerState();
            // A paused service playing this playlist starts the blinker, so the time text
            // toggles while playback is held.
            if(audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            // Reconciles playlists: a service with no or an empty playlist takes ours with
            // auto-play off; a service already holding the same list by isSameAs is kept, and the
            // activity and adapter adopt the service's instance so current index and state agree.
            // A service holding a different list is left untouched.
            if(playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                boolean isSame;
                if(serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    isSame = playlist.isSameAs(serviceList);
                    if(isSame) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // Auto-play requested in onCreate runs here, because playTrack only starts
                // playback once audioService is set. An explicit track wins over autoPlayPending,
                // and both flags are consumed so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder) {
            // Stores the cache service from the binder and then names its two data files,
            // switchToFile before requestLoad; this runs on every connect.
            audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio164675_cache.dat");
        }
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackInfo = null;
        }
    };

    /**
     * Builds the event name by lower-casing the type and adding a suffix, so "Radio" becomes
     * "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public final void onTrackClick(int index) {
        // A negative index, such as RecyclerView's -1 for a row without a position, is ignored
        // instead of being passed to playTrack.
        if (index < 0) {
            return;
        }

        playTrack(index);
        String eventName = getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position and its group id the action (1 ringtone, 2
        // notification sound, 3 alarm, 4 share, 6 track info), which is how onContextItemSelected
        // recovers both. Nothing is added for an invalid position, and a null item gets the
        // generic header and no track info entry.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry additionally needs a device with a phone radio, as judged by
            // isPhoneCapable.
            if (ringtoneAllowed && isPhoneCapable()) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio164675_activity_title);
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
        // Parent screens are read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return sharedAnalyticsHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean isDifferentFromLast(String newStack) {
        // A null value is never treated as new; any other string unequal to lastBadHtml is. With
        // lastBadHtml null, every non-null uri gives true, and a uri equal to the stored value
        // gives false.
        return newStack != null && !newStack.equals(lastBadHtml);
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved JSON playlist; the outcome comes
        // back later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
        // PlaylistManagerReceiver. maxAge is in milliseconds: callers pass one day, 24*60*60*1000
        // = 86,400,000, or 0 from onCreate while track info is shown or pending.
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio164675.PlaylistManager.action.LOAD", (Uri)null, this, Radio164675_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio164675_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the return from the system write-settings screen opened by
        // requestWriteSettings. If writing is now allowed and an action is pending, the flow
        // continues into the storage permission step; otherwise the pending action is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionItem != -1) {
                        requestPermissionThen(pendingPermissionType, pendingPermissionItem);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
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

        int id = view.getId();
        // Play hands the activity's playlist to the service and asks it to play the playlist's
        // current index, or index 0 without a playlist; nothing happens before the service is
        // bound.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), (android.net.Uri)null, (android.content.Context)this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                startService(intent);

                String eventName = getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), (android.net.Uri)null, (android.content.Context)this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), (android.net.Uri)null, (android.content.Context)this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist it moves to the previous track itself;
            // otherwise only the local current index moves and the rows are redrawn so the
            // highlight follows, with no playback started.
            if(isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), (android.net.Uri)null, (android.content.Context)this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as for previous: the service advances during its own playback, otherwise
            // the local playlist advances with the MANUAL reason and the rows are redrawn.
            if(isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), (android.net.Uri)null, (android.content.Context)this, audioService.getClass()));
            } else if(playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles shuffle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
            // each with a toast naming the new state.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or a null mode
            // counts as OFF, so the tap then selects ONE_TRACK.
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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position set by onCreateTrackContextMenu; -1 marks an item
        // without one and goes to the superclass. The group id selects the action.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Sound actions first need permission to change system settings, then storage
            // permission, and both round trips carry the action number and position in the pending
            // fields. Without write access the user is sent to the settings screen and
            // onActivityResult resumes the flow.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionThen(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionThen(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionThen(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String textToShare = getListeningText(audioItem);
                            // Empty item text falls back to the listening-to text with the station
                            // name.
                            if (textToShare.length() == 0) {
                                textToShare = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", textToShare);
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
            case 6:
                // Only stores the item and shows progress dialog 3; the lookup itself starts in
                // onPrepareDialog, which runs each time that dialog is shown.
                if (playlist != null) {
                    AudioItem audioItem = null;
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download then play: only downloadable, non-live items qualify. A play intent
                    // for AudioService is wrapped in a PendingIntent and handed over with the
                    // download so playback can be started later; the intent also carries a
                    // PendingIntent that reloads this playlist from its JSON file.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // because PendingIntents that differ only in their extras would otherwise
                        // match and share one entry.
                        int eventId = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", position);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio164675_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio164675_PlaylistManager.createLoadIntent(this, "Radio164675_playlist.json");
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent eventPendingIntent = PendingIntent.getService(this, eventId, intent, 0);
                        if (eventPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download is sent as a DOWNLOAD intent with autoplay on, which also
                            // starts that service.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, eventPendingIntent);
                            } else {
                                Intent playIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", eventPendingIntent);
                                startService(playIntent);
                            }
                            String eventName = getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Download only: the same item checks as above, with autoplay off and no play
                    // intent.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one the request is ignored.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                String eventName = getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop from the row menu act only on the row that is the current track
                // of the playlist the service holds; for any other row nothing is sent.
                if (audioService != null && playlist != null) {
                    boolean allowAction = true;
                    if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) {
                        allowAction = false;
                    }
                    if (allowAction) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean allowAction = true;
                    if (!playlist.isSameAs(audioService.getPlaylist()) || !playlist.isCurrentIndex(position)) {
                        allowAction = false;
                    }
                    if (allowAction) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // Clearing a track: if it is the service's current track of this playlist,
                // playback is stopped first. In both cases the cache size entry for its uri is
                // reset to 0 when the cache service is bound, and the rows are redrawn only when
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean allowAction = false;

                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            allowAction = true;
                        }
                    }

                    if (allowAction) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                        }
                    } else {
                        allowAction = false;
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);
                            allowAction = true;
                        }
                    }
                    if (allowAction) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes the cached copy, directly through a bound cache service or otherwise
                // through a DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the selection, including groups whose checks made them do
        // nothing.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio164675_activity_title);

        // The player controls live in a separate layout inflated into the ViewStub, so this has to
        // happen before the buttons are looked up below. NO_ID as the inflated id keeps the id set
        // on the inflated layout's root.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if(view == null) {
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

        // The layout has to contain the recycler view, since recyclerView is used here and later
        // without null checks.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeIndex == -1) {
            themeIndex = StationNames.getDefaultIndex(this);
        }

        boolean needSaveProgressShowing = false;
        // Restores what onSaveInstanceState wrote, so the keys must match, including
        // "LastBad7Html". A saved pending track info item means a lookup was interrupted, which
        // forces a zero max age for the playlist load below.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null) {
                needSaveProgressShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if(startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its JSON file with a
        // one-day max age, or 0 while track info is shown or pending, and arrives by broadcast; a
        // fixed playlist is built from the resource arrays here and shown at once. When the
        // manager is busy, only the flags are set and refresh progress is shown if it is
        // expanding.
        if(!Radio164675_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio164675_track_types, R.array.Radio164675_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 24 * 60 * 60 * 1000;
                if(showingTrackInfo || needSaveProgressShowing) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio164675/radio_playlist_58";
                builder = builder.fromResources(this, R.array.Radio164675_track_files, R.array.Radio164675_track_titles, R.array.Radio164675_track_descriptions, R.array.Radio164675_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                builder.shuffleMode = shuffleMode;

                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if(savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio164675_track_types, R.array.Radio164675_track_files);
            }
            if(Radio164675_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            // Display rotation at creation, as a Surface rotation constant.
            rotation = display.getRotation();
        }

        // -1 means no swatch yet, so the controls take the colours of the toolbar theme.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch(id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
                // its fields and its scroll view.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = alertBuilder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(shareInToolbar) {
            MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                int menuIcon = R.drawable.ic_share_black_24dp;
                if(item != null) {
                    item.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(menuIcon);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancels an unfinished lookup and drops the pending item and the service reference before
        // the activity goes away.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean actionHandled = true;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Saves the scroll position before the reload so refreshList can restore it once
                // the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                // The go-to-current-track item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(),(android.net.Uri)null, (android.content.Context)this, audioService.getClass()));
                }
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    actionHandled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    actionHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    actionHandled = false;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                actionHandled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                actionHandled = false;
                break;
            case R.id.share:
                // Share text precedence: the service's now-playing text, skipping the no-track
                // placeholder, plus the item uri when it is remote; otherwise the local current
                // item through getListeningText; otherwise the station name.
                String messageToShare = "";
                if(audioService != null && audioService.hasTrack()) {
                    String shareTitle = audioService.getNowPlayingText();
                    if(shareTitle != null && shareTitle.length() > 0 && !shareTitle.equals(getString(R.string.no_track))) {
                        messageToShare = getString(R.string.listening_to, shareTitle);
                    }

                    AudioItem shareItem = audioService.getCurrentItem();
                    if(shareItem != null && shareItem.isRemote()) {
                        if(messageToShare.length() > 0) {
                            messageToShare = messageToShare + " ";
                        }
                        messageToShare = messageToShare + String.valueOf(shareItem.uri);
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    messageToShare = getListeningText(playlist.getCurrentItem());
                }
                if(messageToShare.length() == 0) {
                    messageToShare = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", messageToShare);
                startActivity(shareIntent);

                break;
            default:
                actionHandled = false;
        }

        return actionHandled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves list position and playlist state whenever the screen leaves the foreground, and
        // clears the configuration-change flag set by onRetainCustomNonConfigurationInstance.
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog call. For dialog 2 each field row (heading, divider, text) is
        // shown with its value or hidden when the value is null or empty, and the title falls back
        // to a no-title string. For dialog 3 it starts the lookup for pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView headingView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(headingView != null) {
                        headingView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    int visibility;
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        visibility = View.VISIBLE;
                        if(labelView != null) {
                            labelView.setVisibility(visibility);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if (labelView != null) {
                            labelView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        visibility = View.VISIBLE;
                        if(labelView != null) {
                            labelView.setVisibility(visibility);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if(labelView != null) {
                            labelView.setVisibility(visibility);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if(textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        visibility = View.VISIBLE;
                        if(labelView != null) {
                            labelView.setVisibility(visibility);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if(textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if(labelView != null) {
                            labelView.setVisibility(visibility);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if(textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        visibility = View.VISIBLE;
                        if (labelView != null) {
                            labelView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(visibility);
                        }
                    } else {
                        visibility = View.GONE;
                        if(labelView != null) {
                            labelView.setVisibility(visibility);
                        }
                        if(lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if(textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        visibility = View.VISIBLE;
                        if (labelView != null) {
                            labelView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(visibility);
                            // Restore the saved scroll position once the dialog has been laid out
                            final ScrollView scrollView = (ScrollView)trackInfoView
                                    .findViewById(R.id.scrollview);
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
                        visibility = View.GONE;
                        if(labelView != null) {
                            labelView.setVisibility(visibility);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(visibility);
                        }
                        if(textView != null) {
                            textView.setVisibility(visibility);
                        }
                    }
                    return;
                }
                break;
            case 3:
                // Lookup choice: a live stream uses StreamInfoTask unless its uri matches
                // lastBadHtml, in which case empty info is shown without a request; an asset is
                // read from the app's assets; anything else is fetched by UrlInfoTask. Without a
                // pending item the progress dialog is removed and a failure toast shown.
                if(pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    if(item.type.isLiveStream()) {
                        if(!isDifferentFromLast(item.uri)) {
                            showTrackInfo(item, StreamInfo.empty());
                        } else {
                            pendingTrackInfoItem = item;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                                @Override
                                public final void onError(String html, int code) {
                                    lastBadHtml = html;

                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    if(handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public final void run() {
                                                removeDialog(3);
                                                showToast(getString(R.string.could_not_get_track_info));
                                            }
                                        });
                                    }
                                }
                                @Override
                                public final void onStreamInfo(StreamInfo info) {
                                    trackInfoTask = null;
                                    showTrackInfo(item, (StreamInfo)info);
                                }
                            });
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            public final void onFail(String message, String html) {
                                removeDialog(3);
                                showToast(getString(R.string.could_not_get_track_info));
                            }
                            @Override
                            public final void onTrackInfo(TrackInfo info) {
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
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
                        if(item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetPath = item.uri;
                                // Asset uris are relative to the playlist folder: with folder
                                // "Radio164675/radio_playlist_58" and uri "a.mp3" the path becomes
                                // "Radio164675/radio_playlist_58/a.mp3". A null or empty folder
                                // leaves the uri unchanged.
                                String assetFolder = playlist != null ? playlist.folder : "Radio164675/radio_playlist_58";
                                if(assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch(IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showToast(getString(R.string.could_not_get_track_info));
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask task = new UrlInfoTask(listener);
                            this.trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                showToast(getString(R.string.could_not_get_track_info));
                            }
                        });
                    }
                }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending action number; a grant (PERMISSION_GRANTED is 0) sets
        // the matching sound type, with action 3 mapping to type 4 for alarms. The pending fields
        // are cleared for every result, granted or not.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingPermissionItem, 1);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingPermissionItem, 2);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtone(pendingPermissionItem, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if(playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio164675_PlaylistManager.readStatus(Radio164675.this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // Stores what onCreate reads back. The dialog scroll offset is written only while the
        // track info dialog is showing; otherwise onCreate reads its default of 0.
        super.onSaveInstanceState(out);
        if(pendingTrackInfoItem != null) {
            out.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        out.putString("LastBad7Html", lastBadHtml);
        out.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                out.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        out.putString("TrackInfoTitle", trackInfoTitle);
        out.putString("TrackInfoAlbum", trackInfoAlbum);
        out.putString("TrackInfoArtist", trackInfoArtist);
        out.putString("TrackInfoYear", trackInfoYear);
        out.putString("TrackInfoShoutcast", trackInfoShoutcast);
        out.putString("TrackInfoDescription", trackInfoDescription);
        out.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        out.putBoolean("NeedRefreshAction", needRefreshAction);
        out.putBoolean("PlaylistIsExpandable", playlistExpandable);
        out.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read on each start so a changed player preference applies on return to the screen.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the guards stop a second
        // bind while one is pending or established.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, which keeps one registration per receiver across start and stop pairs.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio164675.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio164675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio164675.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio164675.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio164675.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Updates the controls if the service is already bound; before binding this does nothing
        // and onServiceConnected performs the same update.
        syncPlayerState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is written back to its file, skipped while the manager is busy.
        if(playlistExpandable) {
            if (!Radio164675_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds again.
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // progressUpdater may be queued on either view, so both are cleared.
        if(currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
        if(seekBar != null) seekBar.removeCallbacks(progressUpdater);

        // The cached views are dropped and are looked up again on the next update.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int darkColor) {
        // -1 means the swatch has no primary colour; the dark colour is still passed on.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout liin = (LinearLayout) findViewById(R.id.music_controls);
            if (liin != null) {
                liin.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(darkColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarColor(int bgDarkColor) {
        // A dark colour of -1 means none: the toolbar theme's primary colour is used, and if no
        // theme attribute resolves the previous icon colour stays. The tint starts as the icon
        // colour and becomes the theme's secondary colour when a theme is found.
        if (bgDarkColor == -1) {
            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                bgDarkColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeRes));
                toolbarIconColor = bgDarkColor;
            }
        } else {
            toolbarIconColor = bgDarkColor;
        }

        toolbarTintColor = toolbarIconColor;
        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            toolbarTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeRes), toolbarIconColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarIconColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void expandPlaylist() {
        // Starts a full expand: a template playlist with the same folder, modes and id as in
        // onCreate is placed in the manager's static holder, the four resource array ids tell the
        // manager what to expand, and SAVE_AFTER_EXPANDING asks it to write the result to the JSON
        // file. Progress shows until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio164675.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio164675_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio164675/radio_playlist_58";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;

        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        builder.shuffleMode = shuffleMode;

        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist holderPlaylist = builder.build();
        Radio164675_PlaylistManager.setCurrentPlaylist(holderPlaylist);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio164675_track_files);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio164675_track_titles);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio164675_track_descriptions);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio164675_track_types);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio164675_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private String getListeningText(AudioItem item) {
        // Builds share text from the title plus any of artist, album and year in parentheses,
        // comma separated and in that order, and the uri for remote items. For title "Song",
        // artist "A", no album and year "1999" the text is "Song (A, 1999)". Without a title the
        // uri alone is used; the result is passed through the listening_to string.
        String listeningText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";

                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + String.valueOf(item.uri);
                }
                listeningText = title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    listeningText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningText);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Shuffle mode sources in order: the local playlist, whose mode may itself be null, then
        // the service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;

        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private boolean isPhoneCapable() {
        // A null TelephonyManager counts as capable; otherwise phone type 0, PHONE_TYPE_NONE,
        // marks a device without a voice radio.
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != 0;
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service's playlist matches ours by isSameAs, whatever the playback state;
        // false without a service or a playlist.
        boolean result = false;
        if (audioService != null && playlist != null) {
            result = playlist.isSameAs(audioService.getPlaylist());
        }
        return result;
    }

    private void playTrack(int position) {
        // The local current index moves even without a service, so the row highlight follows. The
        // item is taken from the adapter, and playback starts only when both the item and the
        // service exist.
        if(playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(position) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", position);
            startService(intent);
            // Nulling the cached title view makes syncPlayerState look it up and set the
            // now-playing text again.
            trackTitleView = null;

            // If the service is not yet bound, the play intent is also used to bind, and
            // onServiceConnected then syncs the controls.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                syncPlayerState();
            }
        }
    }

    private void refreshList() {
        // The adapter is created on the first call and only given the new playlist afterwards; the
        // saved scroll position is then restored.
        if(recyclerView == null) {
            return;
        }

        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio164675));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Pending auto-play starts the track when the service is stopped, or when it is paused on
        // a different playlist; a playing service, or one paused on this playlist, is left alone.
        // The flags are consumed either way, and without a service they wait for
        // onServiceConnected.
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if(!audioService.isStopped()) {
                    if (audioService.isPaused()) {
                        if (!isSame) {
                            playTrack(autoPlayTrack);
                        }
                    }
                } else {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if(autoPlayPending) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if(!audioService.isStopped()) {
                    if (audioService.isPaused()) {
                        if (!isSame) {
                            playTrack(0);
                        }
                    }
                } else {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private void requestPermissionThen(int permissionRequestCode, int position) {
        // Stores the action so the permission callback can finish it. Without storage permission
        // the user sees a rationale dialog first or gets the system request at once, with the
        // action number as request code. With permission the sound is set now, action 3 mapping to
        // alarm type 4.
        pendingPermissionType = permissionRequestCode;
        pendingPermissionItem = position;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // which is DialogInterface.BUTTON_NEGATIVE (-2) or BUTTON_POSITIVE (-1);
                        // only the positive button continues to the system permission request.
                        switch(which) {
                            case -2:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio164675.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
            }
        } else {
            switch (permissionRequestCode) {
                case 1:
                    setRingtone(position, 1);
                    break;
                case 2:
                    setRingtone(position, 2);
                    break;
                case 3:
                    setRingtone(position, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    private void requestWriteSettings(int permissionRequestCode, int position) {
        // Asks the user, then opens the system screen that lets this package modify system
        // settings; its result comes back to onActivityResult as request 50, which resumes the
        // pending action.
        pendingPermissionType = permissionRequestCode;
        pendingPermissionItem = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                return;
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package URI points the settings screen at this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                }
        );
    }

    private void restoreScrollPosition() {
        // Scrolls to the first fully visible row stored by saveScrollPosition, or to the top when
        // nothing was stored.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if(settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void savePlaylist() {
        // The manager reads the playlist from its static holder rather than from the intent, so
        // setCurrentPlaylist runs before startService.
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio164675.PlaylistManager.action.SAVE", (Uri)null, this, Radio164675_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio164675_playlist.json");
        Radio164675_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void saveScrollPosition() {
        // Stores the first fully visible row, with -1 (no such row) stored as 0, plus the
        // playlist's playback state and current track; commit writes synchronously.
        if(layoutManager != null) {
            int firstComp = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstComp == -1) {
                firstComp = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if(settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstComp);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // From API 23, writing system settings needs the user-granted permission checked by
        // Settings.System.canWrite; earlier versions are treated as allowed.
        if(Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Applies the mode to the service and the local playlist and saves its name under
        // REPEAT_MODE; callers pass a null message to skip the toast.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRingtone(int position, int ringtoneType) {
        // Checks run in order: external storage mounted, a playlist, a valid position, not a live
        // stream, and a phone radio only when the type is 1 (ringtone). For example type 2 on a
        // device without a phone radio still starts SetRingtoneService; each failed check shows
        // its own toast.
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if(item != null) {
                    if(!item.type.isLiveStream()) {
                        if(isPhoneCapable() || ringtoneType != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        // Maps the sound type to its label: 1 ringtone, 2 notification sound, 4 alarm sound; any
        // other value throws IllegalArgumentException.
        int idRes = 0;
        switch(ringtoneType) {
            case 1:
                idRes = R.string.ringtone;
                break;
            case 2:
                idRes = R.string.notification_sound;
                break;
            case 4:
                idRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(idRes);
    }

    private SharedPreferences getAudioPreferences() {
        // Audio settings stored under a fixed name, unlike getPreferences, whose file belongs to
        // this activity class and holds the scroll position.
        return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", MODE_PRIVATE);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // The mode is applied to both the local playlist and the service's playlist, which may be
        // different objects, then saved under PLAYLIST_MODE.
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setTimeText(String timeText) {
        // The time view is found lazily and the cached reference reused; without the view the text
        // is dropped.
        if(currentTimeView == null) {
            currentTimeView = (TextView)Radio164675.this.findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) Radio164675.this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancel) {
        // One listener serves both OK and Cancel and tells them apart by its which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancel).create().show();
    }

    private void showRefreshAction() {
        // Before the options menu exists the request is only remembered in progressWhenReady,
        // which onCreateOptionsMenu replays.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // Counterpart of the blinking time display: stops the blinker and shows the time text.
    private void stopBlinker() {
        // The blinker stops only once the time view has been looked up, and the text is made
        // visible at once so it never stays hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void resetProgress() {
        // Puts the seek bar and time text back to the start.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    // Hands the given playlist to the audio service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With a service playlist present that is a different object from ours but the same list,
        // the new playlist's current index is aligned with what the service is playing: the
        // service's own index is used if its item is the service's current item, otherwise the new
        // playlist is searched by item and then by uri. An unmatched item leaves the index
        // unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = newPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state and then replaces the
                // service's playlist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showTrackInfo(final AudioItem item, final StreamInfo result) {
        // Clears the lookup state and posts the dialog work through the handler, since this is
        // also reached from the stream task callback.
        this.trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // Empty info shows only the item title. Otherwise the station's song title,
                    // when non-empty, follows after two line breaks, and the statistics text lists
                    // online status (status 0 is offline), listeners, peak, maximum and bitrate,
                    // one per line.
                    if (result == null || result == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        String titleTmp = item.title;
                        String friendlyName = result.getSongTitle();
                        if (friendlyName.length() > 0) {
                            titleTmp = titleTmp + nl + nl + friendlyName;
                        }
                        trackInfoTitle = titleTmp;
                        titleTmp = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listeners = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + nl + getString(R.string.metadata_peak_listeners, result.peakListeners) + nl + getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, result.bitrate);
                        String shoutcast = (titleTmp + nl + listeners) + nl + bitrate;
                        trackInfoShoutcast = shoutcast;
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    private void showToast(String toastText) {
        // Null or empty text shows nothing; one Toast is kept and its text replaced, so a new
        // message updates that toast instead of adding another.
        if (toastText != null) {
            if (toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    private void syncPlayerState() {
        // Updates the controls only while the service holds this playlist. A position of -1 shows
        // 0:00. When playing, any queued progressUpdater is removed before one is posted a second
        // later, keeping a single update chain.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (!audioService.hasTrack()) {
                setTimeText("0:00");
            } else {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = "0:00";
                if (position != -1) {
                    timeText = TimeFormatter.format(position);
                }
                setTimeText(timeText);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while playing this playlist and play shows otherwise, so one of the two
        // buttons is visible at a time.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        // Reads the service position and, while playing, reposts itself a second later on the seek
        // bar, or on the time view when there is no seek bar; once playback stops it is not
        // reposted. A position of -1 shows 0:00 and goes to the seek bar as is.
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass over the playlist that brings cache entries in line with files on disk and
     * with the service's playback, returning true when entries changed so onPostExecute redraws
     * the list. It reads everything through the activity field, which has to be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio164675 activity;

        @Override
        protected final Boolean doInBackground(Object[] args) {
            boolean needRefresh = false;

            if(activity.playlist == null || activity.audioCacheService == null) {
                if(activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
            } else {
                boolean networkConnected = NetworkState.isWifi();
                boolean allowDownloadOverMobile = NetworkState.isDownloadAllowed();

                // Without a service: a pinned entry loses its pin when hasFile is false, and a
                // downloaded entry is pinned when hasFile is true or reset to NONE when it is
                // false.
                if(activity.audioService == null) {
                    int itemCount = activity.playlist.size();
                    for(int index = 0; index < itemCount && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);

                        if(item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                CacheItem.CacheState state = cacheItem.state;
                                boolean hasFile = networkConnected && activity.audioCacheService != null && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                if (cacheItem.pinned) {
                                    if (!hasFile) {
                                        activity.audioCacheService.setItemPinned(url, false);
                                        needRefresh = true;
                                    }
                                } else if (state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasFile) {
                                        activity.audioCacheService.setItemPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                    return needRefresh;
                }

                // With a service, the current item is taken only when the service holds this
                // playlist; otherwise an empty item is used, which matches no row.
                boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int itemCount = activity.playlist.size();
                for (int index = 0; index < itemCount && !isCancelled(); ++index) {
                    AudioItem item = activity.playlist.getItem(index);
                    if (item == null) {
                        continue;
                    }

                    String url = item.uri;
                    boolean currentItemMatches = AudioItem.areSame(item, currentItem);
                    if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(url);
                        boolean hasFile = networkConnected && activity.audioCacheService != null && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                        if (cacheItem.pinned) {
                            if (!hasFile) {
                                activity.audioCacheService.setItemPinned(url, false);
                                needRefresh = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            if (hasFile) {
                                activity.audioCacheService.setItemPinned(url, true);
                            } else {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }
                            needRefresh = true;
                        }
                        CacheItem.CacheState state = cacheItem.state;
                        // Queued entries start downloading when downloads are allowed; entries
                        // still marked PLAYING or STREAMING that are not the service's current
                        // item become STOPPED.
                        if (allowDownloadOverMobile && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.type.isLiveStream()) {
                                activity.audioCacheService.startDownload(item.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (!samePlaylist || !currentItemMatches) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                needRefresh = true;
                            }
                        }
                    }
                    // The current item's entry mirrors the service: STREAMING or PLAYING while
                    // playing, PAUSED while paused.
                    if (samePlaylist && currentItemMatches) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                needRefresh = true;
                            } else {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                needRefresh = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                            needRefresh = true;
                        }
                    }
                }
                return needRefresh;
            }
            return needRefresh;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean dataRefreshNeeded) {
            // Redraws only when the task ran to the end, reported a change and the list still
            // exists.
            if (!isCancelled() && dataRefreshNeeded && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither branch takes any
     * action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.qualato.Heavy.Metal.Radio.Radio164675.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistWasPlaying is computed before the playlist is replaced: true when the
                // service has no playlist or holds the same one as the old local playlist.
                boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist holderPlaylist = null;
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands its result through the static holder. The loaded list is
                // synced to the service, shown, saved back, re-attached to the service when the
                // old list was its playlist, and the controls are refreshed, restarting the
                // blinker when paused.
                holderPlaylist = Radio164675_PlaylistManager.getCurrentPlaylist();
                if(holderPlaylist != null) {
                    playlist = holderPlaylist;
                    // A loaded playlist keeps the current repeat mode and the shuffle mode from
                    // getPlaylistMode, whatever was stored in the file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerState();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if("com.qualato.Heavy.Metal.Radio.Radio164675.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be used, so the playlist is expanded from resources, which
                // ends in a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            } else if("com.qualato.Heavy.Metal.Radio.Radio164675.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a loaded list but without saving, since expandPlaylist
                // already asked the manager to save; the refresh progress is hidden whether or not
                // a playlist arrived.
                boolean playlistWasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist holderPlaylist = null;
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                holderPlaylist = Radio164675_PlaylistManager.getCurrentPlaylist();
                if(holderPlaylist != null) {
                    playlist = holderPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if("com.qualato.Heavy.Metal.Radio.Radio164675.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.qualato.Heavy.Metal.Radio.Radio164675.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if(statusText != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus; only ERROR_EXPANDING has handling.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this playlist, so playback from
            // another screen does not change these controls.
            if(isPlayingThisPlaylist()) {
                if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                    int type = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    // Stopped resets progress, shows play and stops blinking; Playing resyncs and
                    // shows pause; Paused shows play and starts blinking; Preparing shows the
                    // now-playing text, shows pause and resets progress. The rows are redrawn
                    // after each state change.
                    switch (state) {
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);

                            stopBlinker();
                            // A stopped player clears the title unless it already shows the
                            // no-track text.
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            syncPlayerState();
                            updatePlayPauseButtons(true);

                            stopBlinker();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);

                            startBlinker();
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);

                            stopBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Without a seek bar only the time text is updated from the new position.
                        int seekPos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPos);
                        setTimeText(TimeFormatter.format(seekPos));
                    } else {
                        int seekPos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPos));
                    }
                } else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no-track string; real text arriving while the service
                    // is stopped is blanked when the title shows something other than the no-track
                    // text.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                    // The service's error message replaces the track title; a null message changes
                    // nothing.
                    String statusText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                    if (statusText != null) {
                        setTrackTitle(statusText);
                    }
                }
            }
        }
    }
}
