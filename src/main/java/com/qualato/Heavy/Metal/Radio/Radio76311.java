/*
 * Shows a radio playlist in a RecyclerView and drives playback by binding to AudioService and
 * sending it play, pause, stop, previous and next intents. Playback state comes back through local
 * broadcasts: AudioServiceReceiver updates the title, elapsed time and transport buttons, and
 * PlaylistManagerReceiver swaps in playlists that Radio76311_PlaylistManager loads or expands.
 * Track details come from background tasks whose callbacks post to the handler, fill the trackInfo
 * fields and open dialog 2 after progress dialog 3. Receivers and the audio binding live from
 * onStart to onStop, so most code checks audioService and cached views for null.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Radio76311 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Context-menu switches. onCreateTrackContextMenu adds the ringtone, notification, alarm and
     * share entries only while the matching flag is true, and onContextItemSelected checks the
     * flag again before acting. With these initial values the menu offers track info and share,
     * but none of the sound entries.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Read in onCreateOptionsMenu: true pins the share item to the action bar with its icon, and
     * false removes it from the menu.
     */
    private boolean shareActionVisible = true;

    /**
     * Visibility the elapsed-time view gets on the next blink tick. Each tick flips it, so the
     * view alternates between visible and invisible while playback is paused.
     */
    private boolean flashVisible = false;

    /**
     * True from audioConnection.onServiceConnected until onStop unbinds or the service
     * disconnects; playTrackAt and onStop branch on it.
     */
    private boolean serviceBound = false;

    /**
     * Set when bindService is called, so onStart does not bind a second time while a bind is still
     * pending. onStop resets it only after it has actually unbound.
     */
    private boolean bindRequested = false;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * StatusText, reapplied in onCreate, and compared with the no_track string before a stop
     * blanks the title.
     */
    private String statusText;

    /**
     * Restored from instance state. playlistExpandable means the playlist goes through
     * Radio76311_PlaylistManager instead of being built in place, needRefreshAction keeps the
     * refresh menu item, and startProgressWhenReady remembers a refresh spinner requested before
     * that item existed.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Looked up lazily by setTrackTitle, setTimeText and the receivers. onStop drops
     * trackTitleView and seekBar, and playTrackAt drops trackTitleView, so the next
     * updateNowPlaying writes the title again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled by onPrepareDialog;
     * onSaveInstanceState reads its scroll position from here.
     */
    private View trackInfoView;

    /**
     * Contents of the track-info dialog. The info callbacks and showTrackInfo write them before
     * showDialog(2); onSaveInstanceState saves each and onCreate reads them back under the same
     * keys, so a recreated dialog shows the same text at the same scroll offset.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched. It is set before showDialog(3), whose onPrepareDialog
     * starts the fetch, and cleared when the fetch ends or the progress dialog is cancelled. Saved
     * as GettingTrackInfo so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingItem;

    /**
     * Running info fetch, if any; cancelled when progress dialog 3 is cancelled and again in
     * onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * URI of the last stream whose details came back null or empty, saved as LastBad7Html.
     * StreamInfoCallback writes it and onPrepareDialog reads it through isNewBadHtml; volatile
     * makes the write visible to that read whatever thread performs it.
     */
    volatile String lastBadHtml;

    /**
     * Refresh menu item whose action view is expanded to show progress; null before
     * onCreateOptionsMenu runs or when the item has been removed.
     */
    private MenuItem refreshItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set by audioConnection and set to null in onDestroy. Callers check it for null because the
     * binding completes asynchronously after bindService.
     */
    private AudioService audioService;

    /**
     * Each is registered with broadcastManager in onStart only while null, and unregistered and
     * set back to null in onStop, so null means not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Playlist this screen shows. onCreate builds it, PlaylistManagerReceiver replaces it, and
     * audioConnection swaps in the service's own instance when isSameAs matches, so both sides
     * then share one object with one index and state.
     */
    private Playlist playlist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Created with the no-argument constructor while the activity is constructed, so it posts to
     * the main thread's looper; the info callbacks use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * syncTask is cancelled and dropped in onStop; activeLoader is cleared when the cache service
     * disconnects.
     */
    private Radio76311.PlaybackCacheSyncTask syncTask;
    private CacheTask activeLoader;

    /**
     * Both set by cacheConnection. audioCacheService stays null until that connection is made, and
     * the delete and download actions then fall back to intents that start AudioCacheService.
     */
    private boolean cacheBound;

    private AudioCacheService audioCacheService;

    /**
     * Rotation of the default display, read once in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack launch extra, read only on a fresh launch; -1 means none.
     * audioConnection or refreshPlaylistView plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * When true and no autoPlayTrack is set, the first track, index 0, is played once both the
     * service and the playlist are ready; onCreate starts it at false.
     */
    private boolean autoPlayPending;

    /**
     * Toolbar swatch colour from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;

    /**
     * Tint for the transport icons and the title and time text; applyToolbarColor overwrites both
     * before they are applied to any view.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * -1 means unset. onCreate fills it from StationNames.getDefaultIndex, and both share paths
     * pass it to StationNames.getName for their fallback text.
     */
    int accentColor = -1;

    /**
     * Sound request held across the write-settings screen and the permission prompts: type 1, 2 or
     * 3 for ringtone, notification or alarm, plus the track position. Both go back to -1 once the
     * request is carried out, refused or dismissed.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Created on first use by showToast, so every mode message after that goes through the same
     * Toast object.
     */
    private Toast toast = null;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private static boolean firstLaunch = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ThemeChecker parentNavigator = new AndromoActivity.ThemeChecker();

    /**
     * Builds the share text for one item. The title gets a bracketed list of the non-empty artist,
     * album and year, a remote item adds its URI, and an item without a title uses its URI alone;
     * the result is wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem item)
    {
        String msg = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title Song, empty artist, album Live and year 1999 give Song (Live,
                // 1999); with all three empty the title stays bare and no brackets are added.
                if(hasArtist || hasAlbum || hasYear)
                {
                    title = title + " (";
                    if(hasArtist)
                    {
                        title = title + artist;
                        if(hasAlbum)
                            title = title + ", " + album;
                        if(hasYear)
                            title = title + ", " + year;
                    } else
                    if(hasAlbum)
                    {
                        title = title + album;
                        if(hasYear)
                            title = title + ", " + year;
                    } else
                    if(hasYear)
                        title = title + year;
                    title = title + ")";
                }
                msg = title;
                // A remote item's URI follows the title after one space, so the shared text
                // carries a link the receiver can open.
                if(item.isRemote())
                {
                    if(msg.length() > 0)
                        msg = msg + " ";
                    msg = msg + item.uri;
                }
            } else
            {
                // An item without a title falls back to its URI; with neither, msg stays empty and
                // listening_to is formatted with an empty string.
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                    msg = item.uri;
            }
        }
        String listeningTo = getString(R.string.listening_to, new Object[] {
                msg
        });
        return listeningTo;
    }    

    /**
     * Receives the outcome of an asset or URL info fetch. It holds the activity strongly.
     * onTrackInfo shows the file's tags, or just the item's title when info is null; error ends
     * in showTrackInfo with no stream details.
     */
    private static class AssetInfoCallback implements TrackInfoCallback
    {

        AssetInfoCallback(Radio76311 a, AudioItem i)
        {
            activity = a;
            item = i;
        }

        public final void onTrackInfo(final TrackInfo info)
        {
            if(activity != null && item != null)
            {
                // Cleared at once, before the post, so the progress dialog's cancel listener no
                // longer finds a task to cancel and a new request can start.
                activity.infoTask = null;
                activity.pendingItem = null;
                if(activity.handler != null)
                    activity.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Closes progress dialog 3 before the info dialog opens, so the two
                            // are never shown together.
                            activity.removeDialog(3);
                            // A non-empty tag title wins; otherwise, and whenever info is null,
                            // the playlist title is used. Null info also empties artist, album and
                            // year, which hides those sections in onPrepareDialog.
                            activity.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                            activity.trackInfoArtist = info != null ? info.artist : "";
                            activity.trackInfoAlbum = info != null ? info.album : "";
                            activity.trackInfoYear = info != null ? info.year : "";
                            // File tags carry no stream details, so the listener section is
                            // emptied and stays hidden.
                            activity.trackInfoShoutcast = "";
                            activity.trackInfoDescription = item.description;
                            activity.trackInfoScrollY = 0;
                            activity.showingTrackInfo = true;
                            activity.showDialog(2);
                        }
                    });
            }
        }

        public final void error(String message)
        {
            if(activity != null && item != null)
            {
                activity.infoTask = null;
                activity.pendingItem = null;
                activity.handler.post(new AssetLoadFailedRunnable(activity, item));
            }
        }

        final AudioItem item;
        final Radio76311 activity;
    }

    /**
     * Posted when an info fetch fails. It opens dialog 2 with only the item's title and
     * description by passing StreamInfo.empty() to showTrackInfo.
     */
    private static class AssetLoadFailedRunnable implements Runnable
    {

        AssetLoadFailedRunnable(Radio76311 a, AudioItem i)
        {
            activity = a;
            item = i;
        }

        public final void run()
        {
            if(activity != null && item != null)
                activity.showTrackInfo(item, StreamInfo.empty());
        }

        final AudioItem item;
        final Radio76311 activity;
    }

    /**
     * Posted when dialog 3 is prepared with no pendingItem, so the progress dialog is closed
     * instead of spinning with nothing to fetch.
     */
    private static class NoTrackRunnable implements Runnable
    {

        NoTrackRunnable(Radio76311 a)
        {
            activity = a;
        }

        public final void run()
        {
            if(activity != null)
                activity.removeDialog(3);
        }

        final Radio76311 activity;
    }

    /**
     * True only for a non-null URI that differs from the last stream URI whose fetch failed.
     */
    private boolean isNewBadHtml(String factSheetUriString)
    {
        boolean isNew = false;
        if(factSheetUriString != null && !factSheetUriString.equals(lastBadHtml))
            isNew = true;
        return isNew;
    }

    // A cached file counts only while it still exists on disk.
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Background pass that brings each playlist item's cache entry in line with the files on disk,
     * the two network flags and the service's playback state, then redraws the list when anything
     * changed.
     */
    final class PlaybackCacheSyncTask extends AsyncTask
    {

        protected final Object doInBackground(Object params[])
        {
            boolean madeChanges;
            madeChanges = false;
            if (playlist != null && audioCacheService != null) {
                // NetworkState.isWifi gates the pin checks below, and
                // NetworkState.isDownloadAllowed gates starting queued downloads.
                boolean isOnline = NetworkState.isWifi();
                boolean isWifi = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    // The service's current item is compared only when the service plays this
                    // playlist; otherwise AudioItem.empty() makes isCurrent false for every row.
                    boolean isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem audioItem = isPlaying ? audioService
                            .getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // pass between items.
                    for (int position = 0; position < size && !isCancelled(); position++) {
                        AudioItem item = playlist.getItem(position);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        boolean isCurrent = AudioItem.areSame(item, audioItem);
                        if (audioCacheService.hasItem(url)) {
                            CacheItem info = audioCacheService.getItem(url);
                            // A pinned entry loses its pin unless isOnline holds and its file
                            // still exists. Example: a pinned entry whose file was deleted is
                            // unpinned and madeChanges becomes true.
                            if (info.pinned) {
                                if (!(isOnline && isCachedFileAvailable(info.fileName))) {
                                    audioCacheService.setItemPinned(url, false);
                                    madeChanges = true;
                                }
                            } else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isOnline && isCachedFileAvailable(info.fileName)) {
                                    audioCacheService.setItemPinned(url, true);
                                } else {
                                    // cached file is gone or we are offline
                                    audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                
                                madeChanges = true;
                            }
                            
                            // state is read from info as it was fetched at the top of this
                            // iteration.
                            CacheItem.CacheState state = info.state;
                            // A queued item starts downloading only when isWifi is true, the item
                            // is downloadable and it is not a live stream.
                            if (isWifi && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.type.isLiveStream()) {
                                        audioCacheService.startDownload(item.uri);
                                    }
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                
                                // A PLAYING or STREAMING mark on any item that is not the
                                // service's current one becomes STOPPED.
                                if (!isPlaying || !isCurrent) {
                                    audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    madeChanges = true;
                                }
                            }
                        }

                        // The service's current item is then marked STREAMING or PLAYING while it
                        // plays, or PAUSED while paused; any other service state leaves the entry
                        // as set above.
                        if (isPlaying && isCurrent)
                            if (audioService.isPlaying()) {
                                CacheItem.CacheState newState;
                                if (audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                                audioCacheService.setItemState(url, newState);
                                madeChanges = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                madeChanges = true;
                            }
                    }
                } else {
                    int size = playlist.size();
                    for (int position = 0; position < size && !isCancelled(); position++) {
                        AudioItem item = playlist.getItem(position);
                        if (item == null)
                            continue;
                        String url = item.uri;
                        if (audioCacheService.hasItem(url)) {
                            CacheItem info = audioCacheService.getItem(url);
                            if (info.pinned) {
                                // An entry with a reachable file keeps its pin and is not counted
                                // as a change.
                                if (isOnline && isCachedFileAvailable(info.fileName))
                                    continue;
                                audioCacheService.setItemPinned(url, false);
                            } else {
                                if (info.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (isOnline && isCachedFileAvailable(info.fileName)) {
                                    audioCacheService.setItemPinned(url, true);
                                } else {
                                    // cached file is gone or we are offline
                                    audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            madeChanges = true;
                        }
                    }
                }
            }
            // Boxed as the task result so onPostExecute can tell whether the adapter needs a
            // refresh.
            return Boolean.valueOf(madeChanges);
        }

        protected final void onCancelled()
        {
        }

        protected final void onPostExecute(Object result)
        {
            Boolean madeChanges = (Boolean)result;
            // A cancelled pass, or one with no changes, leaves the list untouched.
            if(!isCancelled() && madeChanges.booleanValue() && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Applies a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
     * granted. Without it, a rationale dialog or the system prompt asks, using the type as request
     * code so onRequestPermissionsResult maps 1, 2 and 3 back to the sound. Example: type 3 for
     * position 5 with the permission granted calls setTrackAsSound(5, RingtoneManager.TYPE_ALARM)
     * and clears the pending fields.
     */
    private void requestAndSetSound(int type, int pos)
    {
        // Recorded first, so the dialog buttons and the permission result can still find the
        // request after this method returns.
        pendingType = type;
        pendingIndex = pos;
        int permissionCheck = ContextCompat
                .checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE");
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                
                String permissionRequest = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener requestPermissionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is passed as the request code, matching the cases of
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Radio76311.this,
                                        new String[] {
                                            "android.permission.WRITE_EXTERNAL_STORAGE"
                                        },
                                        pendingType);
                                break;
                                
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining drops the pending request, so no later result can
                                // apply it.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                showPermissionDialog(permissionRequest, requestPermissionListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        }, type);
            }
        } else {
            // Types 1 to 3 map onto RingtoneManager constants; any other type does nothing but
            // still clears the pending request.
            switch (type) {
                case 1:
                    setTrackAsSound(pos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(pos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Connection for AudioCacheService. The binder is a ServiceBinder whose serviceRef yields the
     * service; after connecting it switches the service to audio_cache.dat and then asks it to
     * load this screen's cache file, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio76311_cache.dat");
        }

        public final void onServiceDisconnected(ComponentName name)
        {
            // The loader reference is dropped together with the connection.
            cacheBound = false;
            activeLoader = null;
        }

    };

    /**
     * Connection for AudioService. On connect it refreshes the now-playing views, reconciles this
     * screen's playlist with the service's, and finally runs any pending auto-play, which needs
     * both the service and a playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // Resumes the blink if the service is already paused on this playlist, as after a
            // rotation mid-pause.
            if(audioService != null && isPlayingOurPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused && blinkController != null)
                blinkController.start();
            if(playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A non-empty service playlist is adopted only when isSameAs matches, so this
                // screen and the service share one object; a different one is left playing. A null
                // or empty one is replaced with this screen's playlist.
                if(audioPlaylist != null && audioPlaylist.size() != 0)
                {
                    if(playlist.isSameAs(audioPlaylist))
                    {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
                        if(a != null)
                            a.setPlaylist(audioPlaylist);
                    }
                } else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // autoPlayTrack wins over autoPlayPending, and each is consumed once. Example:
                // AutoPlayTrack 2 plays index 2, then the field goes back to -1 and the pending
                // flag is cleared.
                if(autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else
                if(autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }

    };

    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (flashVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                // Flipped after each tick, so the next tick applies the opposite visibility.
                flashVisible = !flashVisible;
            }
        }
    });

    /**
     * Ticks once a second while the service plays: copies the position into the seek bar, when
     * there is one, and the elapsed-time text, then posts itself again. It stops rescheduling as
     * soon as isPlaying is false; updateNowPlaying starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {

        public final void run()
        {
            if(audioService != null)
                if(seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service has no position, shown as 0:00.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        String text = TimeFormatter.format(position);
                        setTimeText(text);
                    } else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on currentTimeView instead.
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        String text = TimeFormatter.format(position);
                        setTimeText(text);
                    } else
                    {
                        setTimeText("0:00");
                    }
                    if(audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                }
        }

    };

    /**
     * Receives the outcome of a stream info fetch. Results go through showTrackInfo, which posts
     * to the handler itself; failures post AssetLoadFailedRunnable, and an empty result records
     * the URI in lastBadHtml.
     */
    private static class StreamInfoCallback implements StreamInfoTask.Listener
    {

        StreamInfoCallback(Radio76311 a, AudioItem i)
        {
            activity = a;
            item = i;
        }

        /**
         * Completion without parsed info still opens the dialog, only without listener details.
         */
        public final void complete(String streamUriString)
        {
            if(activity != null && item != null)
                activity.showTrackInfo(item, StreamInfo.empty());
        }

        public final void onStreamInfo(StreamInfo info)
        {
            if(activity != null && item != null)
            {
                // A null or empty result records this URI, so onPrepareDialog skips the fetch the
                // next time the same stream is asked for and shows the dialog straight away.
                if((info == null || info == StreamInfo.empty()) && item.uri != null && item.uri.length() > 0)
                    activity.lastBadHtml = item.uri;
                activity.showTrackInfo(item, info);
            }
        }

        public void error(String message)
        {
            if(activity != null)
            {
                activity.infoTask = null;
                activity.pendingItem = null;
                activity.handler.post(new AssetLoadFailedRunnable(activity, item));
            }
        }

        final AudioItem item;
        final Radio76311 activity;
    }

    /**
     * Opens dialog 2 for a stream. The fetch state is cleared at once; the title and listener text
     * are built and the dialog shown on the handler's thread.
     */
    private void showTrackInfo(AudioItem item, StreamInfo info)
    {
        // Cleared before the post, so cancelling dialog 3 in the meantime finds no task to cancel.
        infoTask = null;
        pendingItem = null;
        if(handler != null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String listeners;
                    // Listener details are built only for real stream info. StreamInfo.empty()
                    // leaves the title alone and the listener section empty, which hides that
                    // section in onPrepareDialog.
                    if (info != null && info != StreamInfo.empty()) {
                        // Example with a song title: item title Radio X and song Track Y give
                        // Radio X, a blank line, then Track Y; an empty song title leaves the item
                        // title alone.
                        String sep = System.getProperty("line.separator");
                        String stationName = info.getSongTitle();
                        if (stationName.length() > 0)
                            trackInfoTitle = item.title + sep + sep + stationName;
                        else
                            trackInfoTitle = item.title;
                        // A non-zero status picks the online string. Each later part is appended
                        // after the platform line separator, giving status, current and unique
                        // listeners, peak, maximum and bitrate on separate lines.
                        String listenerInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        listenerInfo = listenerInfo + sep + getString(R.string.metadata_current_listeners,
                                new Object[] {
                                        info.currentListeners, info.uniqueListeners
                                });
                        listenerInfo = listenerInfo + sep + getString(R.string.metadata_peak_listeners, new Object[] {
                                info.peakListeners
                        });
                        listenerInfo = listenerInfo + sep + getString(R.string.metadata_max_listeners, new Object[] {
                                info.maxListeners
                        });
                        listenerInfo = listenerInfo + sep + getString(R.string.metadata_bitrate, new Object[] {
                                info.bitrate
                        });
                        listeners = listenerInfo;
                    } else {
                        trackInfoTitle = item.title;
                        listeners = "";
                    }
                    trackInfoShoutcast = listeners;
                    // Tag fields are emptied so values from an earlier file-info dialog do not
                    // show for a stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog because onPrepareDialog fills the views
                    // only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's, which may be separate
     * objects, then stores its name under PLAYLIST_MODE. The options menu passes a null message,
     * so only the indicator button shows a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if(playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the value is stored by the time this method
                // returns.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern for repeat mode: the service gets it through setRepeatMode, the local playlist
     * through its field, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences prefs = getPrefs();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    // Hands the new playlist to the audio service, keeping the current track selected where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist audioPlaylist = audioService.getPlaylist();
            // With no service playlist the new one is handed over directly, without any index
            // mapping.
            if(audioPlaylist != null)
            {
                Playlist.prepare();
                // When the service holds a different object: a playlist that is not isSameAs the
                // new one belongs elsewhere and is left alone; otherwise the playing item's
                // position is found in the new list.
                if(!audioPlaylist.equals(playlist))
                {
                    if(!audioPlaylist.isSameAs(newPlaylist))
                        return;
                    int pos = audioPlaylist.getCurrentIndex();
                    // The service's index is kept while it still points at the service's current
                    // item; otherwise the item is searched by identity, then by URI. Example:
                    // index 4 now holds another track and the playing one sits at 7, so pos
                    // becomes 7.
                    if(pos == -1 || !AudioItem.areSame(audioPlaylist.getItem(pos), audioService.getCurrentItem()))
                    {
                        AudioItem currentStation = audioService.getCurrentItem();
                        if(currentStation != null)
                        {
                            pos = newPlaylist.indexOf(currentStation);
                            if(pos == -1)
                                pos = newPlaylist.indexOfUri(currentStation.uri);
                        } else
                        {
                            pos = -1;
                        }
                    }
                    // A position of -1 or out of range leaves the new list's current index as it
                    // was.
                    if(newPlaylist.isValidIndex(pos))
                        newPlaylist.setCurrentIndex(pos);
                }
                // The new list takes over the service's playback state so its rows show it at
                // once.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    
    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back goes to cancelListener.
     */
    private void showPermissionDialog(String permissionRequest, DialogInterface.OnClickListener requestPermissionListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(permissionRequest)
                .setPositiveButton(android.R.string.ok, requestPermissionListener)
                .setNegativeButton(android.R.string.cancel, requestPermissionListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService; its
     * onReceive only compares the action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Hands one track to SetRingtoneService after checks in this order: external storage mounted,
     * playlist present, index valid, not a live stream, and for ringtones a device with a phone.
     * Each failure shows a long toast instead. type is a RingtoneManager value: 1, 2 or 4.
     */
    private void setTrackAsSound(int pos, int type)
    {
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem item = null;
                if(playlist.isValidIndex(pos))
                    item = playlist.getItem(pos);
                if(item != null)
                {
                    // getSoundTypeName names the type inside the message and throws for any value
                    // other than 1, 2 or 4, so callers must pass one of those.
                    if(item.type.isLiveStream())
                    {
                        String soundText = getSoundTypeName(type);
                        String text = getString(R.string.unable_to_set_live_stream, new Object[] {
                                soundText
                        });
                        Toast.makeText(this, text, 1).show();
                    } else
                    if(!hasPhone() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                    } else
                    {
                        // The service receives the item, the playlist's folder and the sound type
                        // as extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else
        {
            String soundText = getSoundTypeName(type);
            String text = getString(R.string.unable_to_set_no_external_storage, new Object[] {
                    soundText
            });
            Toast.makeText(this, text, 1).show();
        }
    }

    /**
     * Starts playback of one row. The local index moves first and the item comes from the adapter;
     * with no item or no service nothing else happens.
     */
    private void playTrackAt(int pos)
    {
        if(playlist != null)
            playlist.setCurrentIndex(pos);
        PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if(a != null)
            item = (AudioItem)a.getItem(pos);
        if(item != null && audioService != null)
        {
            // The service gets this playlist before the play intent, so TRACK_INDEX refers to it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", pos);
            // Starting the service as well as binding to it keeps it running after onStop unbinds.
            startService(intent);
            // Dropping the view reference makes updateNowPlaying set the title again from the
            // service.
            trackTitleView = null;
            if(!serviceBound)
            {
                bindRequested = true;
                // The play intent doubles as the bind intent; updateNowPlaying then runs from
                // onServiceConnected.
                bindService(intent, audioConnection, 1);
            } else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A loaded or expanded list replaces the current
     * one and keeps its repeat and shuffle modes; a missing list triggers an expand from
     * resources; save results are ignored; an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.Radio76311.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the swap: true when the service has no playlist or plays the old
                // one, so the new list should replace it there.
                boolean same = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist()
                                .isSameAs(playlist));
                // Modes are carried over from the old list, with repeat falling back to OFF.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio76311_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded list is written back to the playlist file; the expanded branch
                    // below skips this because the expand request already asks the manager to
                    // save.
                    savePlaylistToFile();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    
                    updateNowPlaying();
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null)
                            blinkController.start();
                    }
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                reloadPlaylist();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76311.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean same = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist()
                                .isSameAs(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist loadedPlaylist = Radio76311_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (same) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76311.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.qualato.Heavy.Metal.Radio.Radio76311.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent
                        .getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a name outside PlaylistStatus;
                    // of the known values only ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                            
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Applies AudioService broadcasts to the controls, but only while the service plays this
     * screen's playlist; broadcasts during another playlist's playback are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingOurPlaylist())
                return;
            if("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant for valueOf to
                // succeed.
                switch(AudioService.PlaybackState.valueOf(stateName))
                {
                // Playing: refresh title and time, show pause, and stop any blink with the time
                // left visible (0 is View.VISIBLE).
                case Playing:
                    updateNowPlaying();
                    updateTransportButtons(true);
                    if(blinkController != null && currentTimeView != null)
                    {
                        blinkController.stop();
                        currentTimeView.setVisibility(0);
                    }
                    break;

                // Paused: show play and start blinking the elapsed time.
                case Paused:
                {
                    updateTransportButtons(false);
                    if(blinkController != null)
                        blinkController.start();
                    break;
                }

                // Preparing: show the service's now-playing text, show pause and reset the
                // progress to 0:00.
                case Preparing:
                {
                    if(audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updateTransportButtons(true);
                    if(blinkController != null && currentTimeView != null)
                    {
                        blinkController.stop();
                        currentTimeView.setVisibility(0);
                    }
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    break;
                }

                // Stopped: reset the progress, show play, and blank the title unless it already
                // reads no_track.
                case Stopped:
                {
                    if(seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    if(seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
                    updateTransportButtons(false);
                    if(blinkController != null && currentTimeView != null)
                    {
                        blinkController.stop();
                        currentTimeView.setVisibility(0);
                    }
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        String empty = "";
                        setTrackTitle(empty);
                    }
                    break;
                }

                default: break;
                }
                // The rows are redrawn after each state change so every row reflects the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            if("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int currentPosition = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String text = TimeFormatter.format(currentPosition);
                    setTimeText(text);
                } else
                {
                    int currentPosition = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(currentPosition);
                    setTimeText(text);
                }
            } else
            if("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                if(nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    String text = nowPlayingText;
                    // While stopped, new text blanks the title unless the title already reads
                    // no_track; null or empty text shows no_track.
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        String empty = "";
                        text = empty;
                    }
                    setTrackTitle(text);
                } else
                {
                    String text = getString(R.string.no_track);
                    setTrackTitle(text);
                }
            } else
            if("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent
                    .getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                // The service's error message replaces the title; a null message changes nothing.
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio76311_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Request code 50 returns from the system write-settings screen opened by
     * requestWriteSettings. If the permission is now granted, the saved request resumes through
     * requestAndSetSound, which still checks storage; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        boolean allowed;
        switch (requestCode) {
            case 50:
                allowed = canWriteSettings();
                if (allowed) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestAndSetSound(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
    
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    public void onClick(View v)
    {
        if(v == null)
            return;
        int id = v.getId();
        if(id == R.id.play)
        {
            // Play hands this playlist to the service and starts its current index; without a
            // playlist index 0 is sent.
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int pos = 0;
                if(playlist != null)
                    pos = playlist.getCurrentIndex();
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", pos);
                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else
        if(id == R.id.pause)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else
        if(id == R.id.stop)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else
        if(id == R.id.prev)
        {
            // Previous and next go to the service only when it plays this playlist; otherwise they
            // move the local index and redraw the list without starting playback.
            if(isPlayingOurPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
                if(playlist != null)
                {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                } else
                {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
        } else
        if(id == R.id.next)
        {
            if(isPlayingOurPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
                if(playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
                } else
                {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
        } else
        if(id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from getPlaybackMode.
            if(getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else
        if(id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if(playlist != null && playlist.repeatMode != null)
                repeatMode = playlist.repeatMode;
            switch(repeatMode)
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
            }
        }
    }

    /**
     * Dispatches a track context-menu choice: the item id is the track position and the group id
     * the action, as set in onCreateTrackContextMenu. Every handled group ends in true; id -1 and
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int pos = item.getItemId();
        if(pos == -1)
            return super.onContextItemSelected(item);
        int group = item.getGroupId();
        boolean logEvent = false;
        switch(group)
        {
        default:
            return super.onContextItemSelected(item);

        // Groups 1 to 3 set a sound. The write-settings permission comes first; without it
        // requestWriteSettings asks and onActivityResult resumes the request.
        case 1:
            if(ringtoneAllowed)
            {
                if(canWriteSettings())
                    requestAndSetSound(1, pos);
                else
                    requestWriteSettings(1, pos);
            }
            break;

        case 2:
            if(notificationAllowed)
            {
                if(canWriteSettings())
                    requestAndSetSound(2, pos);
                else
                    requestWriteSettings(2, pos);
            }
            break;

        case 3:
            if(alarmAllowed)
            {
                if(canWriteSettings())
                    requestAndSetSound(3, pos);
                else
                    requestWriteSettings(3, pos);
            }
            break;

        // Share: describeTrack's text for the chosen row goes out as a plain-text ACTION_SEND, and
        // the station-name fallback is used only when that text is empty. A missing item or
        // playlist shows a toast instead.
        case 4:
        {
            if(shareAllowed)
            {
                Intent intent = null;
                if(playlist != null)
                {
                    AudioItem itemToShare = playlist.getItem(pos);
                    if(itemToShare != null)
                    {
                        String listeningTo = describeTrack(itemToShare);
                        if(listeningTo.length() == 0)
                            listeningTo = getString(R.string.listening_to, new Object[] {
                                    StationNames.getName(this, accentColor)
                            });
                        String msg = listeningTo;
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", msg);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                if(intent != null)
                    startActivity(intent);
            }
            break;
        }

        // Info: pendingItem is set before showDialog(3) because onPrepareDialog starts the fetch
        // from it.
        case 6:
            if(playlist != null)
            {
                AudioItem infoItem = playlist.getItem(pos);
                if(infoItem != null)
                {
                    pendingItem = infoItem;
                    showDialog(3);
                }
            }
            break;

        // Delete from cache: done through the bound cache service, or else by a DELETE intent that
        // starts AudioCacheService with the item's URI.
        case 19:
        {
            if(playlist != null)
            {
                AudioItem itemToUndownload = playlist.getItem(pos);
                if(itemToUndownload != null)
                {
                    if(audioCacheService == null)
                    {
                        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
                                itemToUndownload.uri);
                        startService(intent);
                    } else
                    {
                        audioCacheService.deleteItem(itemToUndownload.uri);
                    }
                }
            }
            break;
        }

        // Download without autoplay, only for downloadable items that are not live streams.
        case 12:
        {
            if(playlist != null)
            {
                AudioItem itemToDownload = playlist.getItem(pos);
                if(itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream())
                    if(audioCacheService == null)
                    {
                        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
                                itemToDownload.uri);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY",
                                false);
                        startService(intent);
                    } else
                    {
                        audioCacheService.startDownload(itemToDownload.uri);
                    }
            }
            break;
        }

        // Cancel works only while the cache service is bound.
        case 13:
        {
            if(playlist != null && audioCacheService != null)
            {
                AudioItem itemToCancel = playlist.getItem(pos);
                if(itemToCancel != null)
                    audioCacheService.cancelDownload(itemToCancel.uri);
            }
            break;
        }

        // Download then play: a PLAY intent for AudioService carrying position, playlist id,
        // manager prefix, title and a reload PendingIntent is wrapped in a PendingIntent and given
        // to the cache service, directly or through a DOWNLOAD intent with AUTOPLAY true.
        case 11:
            if(playlist != null)
            {
                AudioItem itemToDownload = playlist.getItem(pos);
                if(itemToDownload != null && itemToDownload.isDownloadable() && !itemToDownload.type.isLiveStream())
                {
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String itemTitle = itemToDownload.title;
                    Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", pos);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                    if(currentPlaylist != null)
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76311_PlaylistManager.getActionPrefix());
                    if(itemTitle != null && !itemTitle.isEmpty())
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", itemTitle);
                    Intent loadIntent = Radio76311_PlaylistManager.createLoadIntent(this, "Radio76311_playlist.json");
                    // The load intent and the play intent each take a request code from
                    // RequestCodes.next.
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                    if(pendingIntent != null)
                    {
                        if(audioCacheService != null)
                            audioCacheService.download(itemToDownload.uri, false, true, pendingIntent);
                        else
                        {
                            Intent cacheIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
                                    itemToDownload.uri);
                            cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY",
                                    true);
                            cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(cacheIntent);
                        }
                        logEvent = true;
                    } else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                    }
                }
            }
            break;

        // Groups 14 and 15 both play the row and log the event.
        case 14:
        case 15:
            playTrackAt(pos);
            logEvent = true;
            break;

        // Pause and stop act only when this playlist is the service's and the row is its current
        // index.
        case 16:
            if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case 17:
            if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        // Remove download: stops playback first when the row is playing, sets the cache size to 0
        // and redraws the list; without a cache service a row that is not playing is left as it
        // is.
        case 18:
        {
            if(audioService != null && playlist != null)
            {
                boolean needRemoval = false;
                if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if(audioCacheService != null)
                    {
                        String uri = playlist.getUri(pos);
                        audioCacheService.setItemSize(uri, 0);
                    }
                    needRemoval = true;
                } else
                if(audioCacheService != null)
                {
                    String uri = playlist.getUri(pos);
                    audioCacheService.setItemSize(uri, 0);
                    needRemoval = true;
                }
                if(needRemoval)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        }
        }
        if(logEvent)
        {
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        return true;
    }

    /**
     * Builds the screen: inflates the controls into their stub, sets up the list, restores dialog
     * and status state, and starts or continues playlist loading. The audio binding waits for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76311_activity_title);
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own id; if inflation returns null
            // the stub is hidden (8 is View.GONE).
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if(view == null)
                stub.setVisibility(8);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(accentColor == -1)
            accentColor = StationNames.getDefaultIndex(this);
        // showingTrackInfo1 also becomes true when a fetch was under way, while showingTrackInfo
        // keeps the saved value.
        boolean showingTrackInfo1 = false;
        if(savedInstanceState != null)
        {
            showingTrackInfo1 = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfo1;
            // Keys match onSaveInstanceState exactly, including the LastBad7Html spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                showingTrackInfo1 = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Auto-play is read only on a fresh start, so a rotation does not play the track again.
        if(intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is not already loading, an expandable list is loaded from its file and a
        // fixed list is built from the resource arrays right away.
        if(!Radio76311_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76311_track_types, R.array.Radio76311_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // 0x5265c00 is 86,400,000 ms, one day, passed as the maximum file age; 0 is passed
                // instead while track info is shown or being fetched at restore.
                long maxAge = 0x5265c00L;
                if(showingTrackInfo || showingTrackInfo1)
                    maxAge = 0L;
                loadPlaylist(maxAge);
            } else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio76311/radio_playlist_20";
                builder = builder.fromResources(this, R.array.Radio76311_track_files, R.array.Radio76311_track_titles, R.array.Radio76311_track_descriptions, R.array.Radio76311_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else
        {
            // A load is already running; the flags are recomputed only on a fresh start, and the
            // spinner resumes if the manager is expanding.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio76311_track_types, R.array.Radio76311_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Radio76311_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // -1 makes applyToolbarColor use the theme's colours until onToolbarSwatchReady supplies a
        // swatch.
        applyToolbarColor(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track-info dialog, 3 the indeterminate progress
     * dialog. The activity keeps each until removeDialog, and onPrepareDialog runs before every
     * showing.
     */
    protected Dialog onCreateDialog(int id)
    {
        Object dialog;
        switch(id)
        {
        default:
            dialog = super.onCreateDialog(id);
            break;

        case 2:
        {
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Closing the info dialog clears the flag so it is not restored after
                    // recreation.
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            }).create();
            break;
        }

        case 3:
        {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the fetch and drops the pending item,
                    // so no info dialog follows.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;
        }
        }
        return ((Dialog) (dialog));
    }

    /**
     * Inflates the options menu, keeping or removing the share and refresh items according to the
     * flags; 2 is SHOW_AS_ACTION_ALWAYS.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareActionVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(2);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            // A refresh started before the menu existed shows its spinner now.
            if(startProgressWhenReady)
                startRefreshProgress();
        } else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }    

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference before
     * the activity goes away.
     */
    public void onDestroy()
    {
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat items act only with a playlist; the shuffle items leave
     * matched false, so super.onOptionsItemSelected also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean matched;
        matched = false;
        switch (item.getItemId()) {

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    matched = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    matched = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    matched = true;
                }
                break;
            
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                break;
    
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                break;
            
            // goto_current_track only shows the no_current_track toast.
            case R.id.goto_current_track:
            	Toast.makeText(this, 
        				       R.string.no_current_track, 
        				       Toast.LENGTH_LONG).show(); 
            	matched = true;
            	break;
                
            // Refresh saves the scroll position first, then re-expands the playlist from
            // resources.
            case R.id.refresh:
                saveListScroll();
                reloadPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                matched = true;
                break;
    
            case R.id.stop:
                AudioService tmpAudioService = audioService;
                if (tmpAudioService != null) {
                    Intent intent = new Intent(tmpAudioService.getStopAction(), null, this,
                            tmpAudioService.getClass());
                    startService(intent);
                }
                matched = true;
                break;
    
            // Share prefers the service's now-playing text plus a remote item's URI; without a
            // service track it describes the playlist's current item; empty text falls back to
            // listening_to with the station name. Example: now playing X on a remote item gives
            // listening_to(X), a space and the URI.
            case R.id.share:
                String listeningTo;
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to,
                                new Object[] {
                                    nowPlaying
                                });
                    } else {
                        listeningTo = "";
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (listeningTo.length() > 0) {
                                listeningTo = listeningTo + " ";
                            }
                            listeningTo = listeningTo + item1.uri;
                        }
                    }
                    text = listeningTo;
                } else {
                    if (playlist != null) {
                        int pos = playlist.getCurrentIndex();
                        if (pos != -1) {
                            AudioItem itemToShare = playlist.getCurrentItem();
                            listeningTo = describeTrack(itemToShare);
                            text = listeningTo;
                        }
                    }
                }
                
                if (text.length() == 0) {
                    String sub = StationNames.getName(this, accentColor);
                    listeningTo = getString(R.string.listening_to, new Object[] {
                        sub
                    });
                } else {
                    listeningTo = text;
                }
                String msg = listeningTo;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(intent);
                matched = true;
                break;
            
            default:
                break;
        }

        return matched || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list scroll on every pause and clears retainingConfig.
     */
    public void onPause()
    {
        super.onPause();
        saveListScroll();
        retainingConfig = false;
    }

    /**
     * Runs before each showing of a managed dialog. For 2 it fills the info view from the
     * trackInfo fields; for 3 it starts the fetch for pendingItem.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText;
                View artistHeading;
                View artistLine;
                TextView artistText;
                View albumHeading;
                View albumLine;
                TextView albumText;
                View yearHeading;
                View yearLine;
                TextView yearText;
                View shoutcastHeading;
                View shoutcastLine;
                TextView shoutcastText;
                View descHeading;
                View descLine;
                TextView descText;

                titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title;
                    // An empty or null title shows the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(title);
                }
                
                // Each optional section has a heading, a line and a text view toggled together:
                // all VISIBLE with non-empty text, all GONE otherwise. Album, year, listener
                // details and description below follow the same pattern.
                artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                
                albumHeading = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                
                yearHeading = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                
                shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                
                descHeading = trackInfoView.findViewById(R.id.description_heading);
                descLine = trackInfoView.findViewById(R.id.description_line);
                descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descHeading != null)
                        descHeading.setVisibility(View.VISIBLE);
                    if (descLine != null)
                        descLine.setVisibility(View.VISIBLE);
                    if (descText != null) {
                        descText.setText(trackInfoDescription);
                        descText.setVisibility(View.VISIBLE);
                        // scrollTo is posted so it runs after the new text is laid out;
                        // trackInfoScrollY is 0 for fresh info and the saved offset after
                        // recreation.
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (descHeading != null)
                        descHeading.setVisibility(View.GONE);
                    if (descLine != null)
                        descLine.setVisibility(View.GONE);
                    if (descText != null)
                        descText.setVisibility(View.GONE);
                }
            }
        } else
        if(id == 3)
            if(pendingItem != null)
            {
                AudioItem item = pendingItem;
                // Live streams query the stream's status; other items read tags from an app asset
                // or from their URL.
                if(item.type.isLiveStream())
                {
                    // A stream's details are fetched only when its URI differs from lastBadHtml.
                    // That field holds the URI of the last stream whose fetch failed, so asking
                    // again for that same stream shows the dialog without stream details.
                    if(isNewBadHtml(item.uri))
                    {
                        pendingItem = item;
                        StreamInfoCallback callback = new StreamInfoCallback(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        String uri = item.uri;
                        String streamUriString = uri;
                        task.execute(new String[] {
                                streamUriString
                            });
                    } else
                    {
                        StreamInfo none = StreamInfo.empty();
                        showTrackInfo(item, none);
                    }
                } else
                {
                    pendingItem = item;
                    AssetInfoCallback callback = new AssetInfoCallback(this, item);
                    // Assets are opened inside the playlist folder. Example: folder
                    // Radio76311/radio_playlist_20 and URI a.mp3 give
                    // Radio76311/radio_playlist_20/a.mp3; an empty folder leaves the URI
                    // unchanged.
                    if(item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try
                        {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : "Radio76311/radio_playlist_20";
                            if(folder != null && !"".equals(folder))
                                filename = folder + "/" + filename;
                            task.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(filename)
                                });
                        }
                        catch(IOException e1)
                        {
                            // If the asset cannot be opened, the fetch is abandoned and the dialog
                            // shows the title and description only.
                            e1.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if(handler != null)
                                handler.post(new AssetLoadFailedRunnable(this, item));
                        }
                    } else
                    {
                        UrlInfoTask task = new UrlInfoTask(callback);
                        infoTask = task;
                        String uri = item.uri;
                        String filename = uri;
                        task.execute(new String[] {
                                filename
                            });
                    }
                }
            } else
            if(handler != null)
                handler.post(new NoTrackRunnable(this));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the sound types from requestAndSetSound. A grant, 0 being
     * PERMISSION_GRANTED, applies the sound, with codes 1, 2 and 3 mapped to RingtoneManager types
     * 1, 2 and 4. The pending request is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch(requestCode)
        {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setTrackAsSound(pendingIndex, 1);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setTrackAsSound(pendingIndex, 2);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == 0)
                setTrackAsSound(pendingIndex, 4);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * For an expandable list the manager's saved status decides: EXPANDED re-expands from
     * resources, SAVED reloads the file with a one-day maximum age, and any other status changes
     * nothing.
     */
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.resume();    
            PlaylistStatus status = Radio76311_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                reloadPlaylist();
            else
                if(status == PlaylistStatus.SAVED)
                    loadPlaylist(0x5265c00L);
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that a configuration change is retaining state; onPause clears the mark.
     */
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info and status fields under the keys onCreate reads. The dialog's scroll
     * offset is read from the live view only while the dialog is showing; otherwise
     * TrackInfoScrollY is not written.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with a START intent unless bound or already binding, and registers the
     * three receivers; onStop reverses each step. updateNowPlaying here acts only when
     * audioService is already set.
     */
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, 1);
        }
        if(audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if(playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76311.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76311.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76311.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76311.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76311.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }
        updateNowPlaying();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is already saving, cancels the
     * cache sync, unbinds, unregisters the receivers, stops the progress ticks and the refresh
     * spinner and drops view references. audioService stays set until onDestroy.
     */
    public void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Radio76311_PlaylistManager.isSaving(this))
            savePlaylistToFile();
        if(syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }
        if(serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if(currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Preferences for the play modes; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", 0);
    }

    /**
     * -1 means no swatch colour, so the controls keep their background; the text colour is applied
     * either way, with -1 meaning the theme's.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor){
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
            if(mediaControls != null)
                mediaControls.setBackgroundColor(toolbarColor);
          }
        applyToolbarColor(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Tints the play, pause and stop icons and colours the title and time with textColor, taken
     * from bodyTextColor or, for -1, from the toolbar theme's primary colour. secondaryColor
     * follows textColor unless the theme supplies one.
     */
    private void applyToolbarColor(int bodyTextColor) {
        if (bodyTextColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if(themeId != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this,
                                                themeId));
            }
        } else {
            textColor = bodyTextColor;
        }
        secondaryColor = textColor;
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeId),
                                                    textColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if(iv != null)
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView) findViewById(R.id.pause);
        if(iv != null)
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView) findViewById(R.id.track_title);
        if(tv != null)
            tv.setTextColor(textColor);
        tv = (TextView) findViewById(R.id.time_current);
        if(tv != null)
            tv.setTextColor(textColor);
        iv = (ImageView) findViewById(R.id.stop);
        if(iv != null)
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions return true.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if(Build.VERSION.SDK_INT >= 23) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhone() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // mounted is the value of Environment.MEDIA_MOUNTED.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * The manager saves the list held as its static current playlist, so that is set before the
     * SAVE intent starts it.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76311.PlaylistManager.action.SAVE", null, this,
                Radio76311_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76311_playlist.json");
        Radio76311_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the playlist file with mAge as the maximum age in milliseconds; the
     * answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long mAge)
    {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76311.PlaylistManager.action.LOAD", null,
                this, Radio76311_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76311_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", mAge);
        startService(intent);
    }

    /**
     * Rebuilds the playlist: an empty list with this screen's folder and modes becomes the
     * manager's current playlist, and the EXPAND intent passes the resource arrays and asks for a
     * save afterwards. The spinner runs until PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void reloadPlaylist()
    {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76311.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio76311_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio76311/radio_playlist_20";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist playlistNetwork = builder.build();
        Radio76311_PlaylistManager.setCurrentPlaylist(playlistNetwork);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76311_track_files);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76311_track_titles);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76311_track_descriptions);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76311_track_types);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76311_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll and runs any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        PlaylistAdapter a;
        boolean needPlayRefresh;
        boolean samePlaylist;
        boolean audioActive;
        boolean audioPaused;
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76311));
        else
        {
            a = (PlaylistAdapter)recyclerView.getAdapter();
            if(a != null)
                a.setPlaylist(playlist);
        }
        restoreListScroll();
        if(playlist != null && audioService != null)
        {
            needPlayRefresh = false;
            if(autoPlayTrack >= 0)
            {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                audioActive = audioService.isStopped();
                audioPaused = audioService.isPaused();
                // && binds tighter than ||: play when the service is stopped, or paused on another
                // playlist. Example: paused on this playlist skips the play but still consumes
                // autoPlayTrack.
                if(audioActive || audioPaused && !samePlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                needPlayRefresh = true;
            } else
            if(autoPlayPending)
            {
                samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                audioActive = audioService.isStopped();
                audioPaused = audioService.isPaused();
                if(audioActive || audioPaused && !samePlaylist)
                    playTrackAt(0);
                needPlayRefresh = true;
            }
            if(needPlayRefresh)
                autoPlayPending = false;
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    /**
     * Negative positions are ignored; any other row is played.
     */
    @Override
    public void onTrackClick(int position) {
        boolean ok = (position >= 0);
        if(!ok)
            return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries whose group is the action and whose id is the row position, the pair
     * onContextItemSelected decodes. An invalid position adds nothing; the ringtone entry also
     * needs hasPhone.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else { 
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneAllowed && hasPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Asks for WRITE_SETTINGS: OK opens the system screen for this package with request code 50,
     * and onActivityResult resumes the saved request; Cancel or back drops it.
     */
    private void requestWriteSettings(int type, int pos) {
        pendingType = type;
        pendingIndex = pos;
        String permissionRequest = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener requestPermissionListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                        startActivityForResult(intent, 50);
                        break;
                        
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showPermissionDialog(permissionRequest, requestPermissionListener, cancelListener);
    }

    /**
     * Empty or null text shows nothing; otherwise the one Toast object is given the new text and
     * shown.
     */
    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * The local playlist's mode wins, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if(shuffleMode == null)
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }

    private void setTimeText(String text) {
        if(currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * The flag stays true while the menu is not built yet, so onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshProgress() {
        startProgressWhenReady = true;
        if(refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Refreshes the controls from the service, only while it plays this playlist. The title is set
     * only when the view reference was dropped, and progress ticks start while playing.
     */
    private void updateNowPlaying() {
        if(audioService != null && isPlayingOurPlaylist())
        {
            if(audioService.hasTrack())
            {
                if(trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int pos = audioService.getPosition();
                if(pos != -1)
                {
                    String text = TimeFormatter.format(pos);
                    setTimeText(text);
                } else
                {
                    setTimeText("0:00");
                }
                if(audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing first keeps a single pending tick, so repeated calls do not stack
                    // ticks.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else
            {
                setTimeText("0:00");
            }
            updateTransportButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows pause and hides play (8 is View.GONE) only when playEnabled is true and the service
     * plays this playlist; otherwise the reverse.
     */
    private void updateTransportButtons(boolean playEnabled) {
        boolean play = false;
        if(playEnabled && isPlayingOurPlaylist())
            play = true;
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            int vis = play ? 8 : 0;
            playButton.setVisibility(vis);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            int vis = play ? 0 : 8;
            pauseButton.setVisibility(vis);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so it can be saved and reapplied in
     * onCreate.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    private void stopRefreshProgress() {
        if(refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);  
        startProgressWhenReady = false;
    }

    /**
     * Names a RingtoneManager type: 1 ringtone, 2 notification, 4 alarm. Any other value, such as
     * 3, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
        case 1: 
            name = getString(R.string.ringtone);
            break;
        case 2: 
            name = getString(R.string.notification_sound);
            break;
        case 4: 
            name = getString(R.string.alarm_sound);
            break;
        }
        if (name == null) {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Always returns radio_event.
     */
    private static String getAnalyticsEventName() {
        String activityTypeForAnalytics = "Radio";
        String lower = activityTypeForAnalytics.toLowerCase();
        return lower + "_event";
    }

    /**
     * True only when both objects exist and the service's playlist isSameAs this screen's.
     */
    private boolean isPlayingOurPlaylist() {
        boolean result = false;
        if(audioService != null && playlist != null)
            if(playlist.isSameAs(audioService.getPlaylist()))
                result = true;
        return result;
    }

    /**
     * Scrolls to the index saved by saveListScroll, or to 0 when none is saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(0);
        if(prefs != null)
        {
            int n = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(n);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, plus the
     * playlist's playback state name and current index, in this activity's own preferences.
     */
    private void saveListScroll() {
        if(layoutManager != null)
        {
            int lastVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(lastVisible == -1)
                lastVisible = 0;
            SharedPreferences prefs = getPreferences(0);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", lastVisible);
                    if(playlist != null)
                    {
                        AudioService.PlaybackState state = playlist.playbackState;
                        editor.putString("playerState", state.name());
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

}
