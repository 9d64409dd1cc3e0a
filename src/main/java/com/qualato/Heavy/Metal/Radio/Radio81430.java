/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * with play, pause, stop, previous, next, shuffle and repeat controls, a per-track context menu
 * and a share action. onCreate either builds the playlist from resource arrays or asks the
 * PlaylistManager service to load or expand it, and PlaylistManagerReceiver swaps in the result
 * and hands it to the audio service. onStart binds the audio service and registers three local
 * broadcast receivers, and onStop unbinds and unregisters them, so broadcast-driven updates of
 * title, seek bar and buttons happen only between those calls. Setting a ringtone passes through
 * write-settings and storage permission prompts, with the request carried across callbacks in
 * pendingRequestCode and pendingRequestType. Track info is fetched by a background task behind
 * progress dialog 3 and then shown in dialog 2, and its fields are kept across recreation in the
 * saved instance state.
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

/**
 * List of audio tracks for the radio playlist, with playback controls.
 */
public class Radio81430 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen is reachable, passing the "material" argument.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    /**
     * Station index used for the share text, or -1 if not loaded yet.
     */
    int themeIndex = -1;

    /**
     * Background color last received from onToolbarSwatchReady and painted onto the music_controls
     * layout; it is only written when the swatch gives a color other than -1.
     */
    private int controlsColor;

    /**
     * Request code of the pending ringtone request (1 = ringtone, 2 = notification, 3 = alarm), or -1.
     */
    private int pendingRequestCode = -1;

    /**
     * List position of the item the pending ringtone request is for, or -1.
     */
    private int pendingRequestType = -1;

    /**
     * Current playlist.
     */
    private Playlist playlist;

    /**
     * Current audio service
     */
    private AudioService audioService;

    /**
     * Cache service.
     */
    private AudioCacheService audioCacheService;

    /**
     * Player type from the podcast preferences.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Text view for track title.
     */
    private TextView trackTitleView;

    /**
     * Seek bar for the playback position.
     */
    private SeekBar seekBar;

    /**
     * Status text.
     */
    private String statusText;

    /**
     * Text view for current time shown at the left end of the seek bar.
     */
    private TextView currentTimeView;

    /**
     * Toast for notifying user.
     */
    private Toast toast = null;

    /**
     * Primary color, used for text and buttons, along with a secondary color.
     */
    private int primaryColor = -536870913;
    /**
     * Field initializers run in declaration order, so this starts as the value primaryColor was
     * just given; applyColorTheme later recomputes both, taking the secondary from the toolbar
     * theme when that attribute resolves.
     */
    private int secondaryColor = primaryColor;

    /**
     * RecyclerVew for track list.
     */
    protected RecyclerView recyclerView;

    /**
     * Layout manager for main list.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Indicates we are bound to the audio service.
     */
    private boolean serviceBound = false;

    /**
     * Indicates we have a bind request pending.
     */
    private boolean bindRequested = false;

    /**
     * Indicates we are bound to the cache service.
     */
    private boolean cacheBound;

    /**
     * Receivers to handle broadcasts from the services.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so a non-null field means it is currently
     * registered with broadcastManager.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set first thing in onCreate; onStart and onStop use it without a null check, which holds
     * because the lifecycle runs onCreate before either of them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Indicates we allow ringtone sets.
     */
    private boolean ringtoneAllowed = false;

    /**
     * Indicates we allow notification sets.
     */
    private boolean notificationAllowed = false;

    /**
     * Indicates we allow alarm sets.
     */
    private boolean alarmAllowed = false;

    /**
     * Indicated we allow sharing.
     */
    private boolean shareAllowed = true;

    /**
     * Indicates we can show the share action menu.
     */
    private boolean showShareAction = true;

    /**
     * Toggles the visibility of the current time while paused.
     */
    private boolean titleToggle = false;

    /**
     * Handler to post work to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Buttons
     */
    private ImageButton playButton;
    /**
     * Like playButton, these are looked up in onCreate and again lazily where used, so a null
     * field only means the view has not been found yet.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Display rotation when the activity was created.
     */
    private int displayRotation = -1;

    /**
     * Menu item for updating the playlist and current refresh state.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshAnimation runs before the options menu has supplied refreshMenuItem;
     * onCreateOptionsMenu sees it and starts the animation once the item exists. It is saved in
     * the instance state so a recreated activity still shows a running refresh.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item is kept or removed; onCreate sets it
     * only for expandable playlists, and it is carried across recreation in the saved state.
     */
    private boolean needRefreshAction;

    /**
     * Timer to flash the current time while paused.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                // Shows the time when titleToggle is true and hides it otherwise, then flips the
                // flag, so successive ticks alternate visible and invisible while paused; the
                // Preparing, Playing and Stopped branches of AudioServiceReceiver stop the timer
                // and force the view visible so it is not left hidden.
                currentTimeView.setVisibility(titleToggle ? View.VISIBLE : View.INVISIBLE);
                titleToggle = !titleToggle;
            }
        }
    });

    /**
     * Runnable for updating progress bar and text.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Returning without reposting ends the update chain; nothing restarts it until
            // updateNowPlaying posts it again.
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                int progress = audioService.getPosition();
                // The service reports -1 when it has no position; in that case the time text is
                // reset to "0:00" instead of being formatted.
                if (progress != -1)
                {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }

                // The runnable reposts itself once a second only while the service says it is
                // playing, so pausing or stopping ends the loop after at most one more tick.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                // Without a seek bar only the time label is updated; setCurrentTimeText has
                // already tried to look up currentTimeView, which is the view the next tick is
                // posted on.
                int progress = audioService.getPosition();
                if (progress != -1)
                {
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                else
                {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Cache task, released when the cache service disconnects.
     */
    private CacheTask cacheTask;

    /**
     * The cache synchronization task to run.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Create service connections.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // ok, get our service
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // serviceRef is read through get(), so audioService can end up null; the checks below
            // tolerate that while this flag still records the binding.
            serviceBound = true;

            // Refreshes the title, current time and play/pause buttons, but only when the
            // service's playlist matches ours.
            updateNowPlaying();

            // see if the service is paused
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                // Reconnecting to a service that is paused on our playlist restarts the blinking
                // time display, which the Paused broadcast would otherwise have started.
                if (titleBlinker != null)
                {
                    titleBlinker.start();
                }
            }

            // Reconciles the two playlists: if the service already holds a matching non-empty list
            // we adopt its instance; if it holds nothing we hand it ours; if it holds a different
            // non-empty list it keeps playing that one.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service's list passes isSameAs, its instance replaces ours, so the
                    // current index and playback state shown here are the service's.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        // replace the original, we're playing it
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        // The adapter must be pointed at the adopted instance too, otherwise the
                        // rows would be drawn from the replaced copy while the service advances
                        // the other.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // service is empty, use our version
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track requested by the launch intent takes priority over the generic
                // start-at-first-track request; both are cleared so the request fires once, and
                // the return skips the second check.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                    return;
                }

                // startPlaybackPending is honoured only when no explicit track was requested, and
                // starts at index 0.
                if (startPlaybackPending)
                {
                    playTrackAt(0);
                    startPlaybackPending = false;
                }
            }
        }


        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // Like the audio service, the cache service is reached through the binder's
            // serviceRef.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The cache service is first switched to the shared cache file and then asked to load
            // this activity's own cache file; the two calls are made in this order each time the
            // connection is established.
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio81430_cache.dat");
        }


        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            cacheBound = false;
            // Dropping cacheTask on disconnect means nothing keeps using it until a new connection
            // is made.
            cacheTask = null;
        }
    };

    /**
     * Construct a playing message from audio item details.
     *
     * @param audioItem Item to use as source for text.
     * @return Message showing title, album, artist and year. All items but title are optional, depending
     * on availability of details.
     */
    private String buildListeningText(AudioItem audioItem)
    {
        // Builds the share text from item details. For title "Song" with album "Live", artist
        // "Band" and year "1986" the inner text is "Song (Live, Band, 1986)"; with only a year it
        // is "Song (1986)"; with no extras it is just "Song".
        String listeningText = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                // An empty string counts as missing the same as null, so a blank album never
                // produces an empty slot such as "Song (, Band)".
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    // we can use this in the message
                    listeningText = title + " (";
                    // Album, artist and year are joined with ", " in that fixed order; whichever
                    // present field comes first opens the parentheses and the rest follow it.
                    if (hasAlbum)
                    {
                        listeningText += album;
                        listeningText = hasArtist ? listeningText + ", " + artist : listeningText;
                        listeningText = hasYear ? listeningText + ", " + year : listeningText;
                    }
                    else if (hasArtist)
                    {
                        listeningText += artist;
                        listeningText = hasYear ? listeningText + ", " + year : listeningText;
                    }
                    else if (hasYear)
                    {
                        listeningText += year;
                    }

                    listeningText += ")";
                }
                else
                {
                    listeningText = title;
                }

                // A remote item also gets its uri after a space; because the title is non-empty on
                // this path the separator is always added, giving e.g. "Song (Band) " followed by
                // the uri.
                if (audioItem.isRemote())
                {
                    listeningText = listeningText.length() > 0 ? listeningText + " " : listeningText;
                    listeningText += audioItem.uri;
                }
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0)
            {
                // With no title the uri alone is used and no parentheses are built; an item with
                // neither title nor uri gives an empty inner text.
                listeningText = audioItem.uri;
            }
        }

        // The inner text is always wrapped in the listening_to resource, so the returned string
        // carries that resource's wording even when the inner text is empty.
        return getString(R.string.listening_to, listeningText);
    }

    /**
     * Ask for storage permission if needed, then set the item as the ringtone type of the request.
     *
     * @param requestCode 1 = ringtone, 2 = notification sound, 3 = alarm sound.
     * @param position    Location of item in the list.
     */
    private void requestStorageAndSetRingtone(int requestCode, int position)
    {
        // The request is stored before any prompt because the permission answer arrives later in
        // onRequestPermissionsResult, which reads pendingRequestType as the list position; a
        // refusal or cancel resets both to -1.
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = position;
        // The storage permission is checked first; only when it is already granted is the sound
        // set at once in the else branch.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // When the system says a rationale should be shown, the user first sees the
                // explanation, and only the OK button goes on to the real permission request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestCode (1, 2 or 3) is used as the
                                        // permission request code, so onRequestPermissionsResult
                                        // can map it back to the ringtone, notification or alarm
                                        // type.
                                        ActivityCompat.requestPermissions(Radio81430.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, abandons the request so a
                                        // later callback cannot act on a stale position.
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                // Dismissing the dialog without a button, for example with the
                                // back key, is treated like Cancel.
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // permission granted, so set the ringtone now
            switch (requestCode)
            {
                // The numeric request codes map to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
                // TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other code sets nothing.
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // we're done
            pendingRequestCode = -1;
            // Cleared on the direct path too, so nothing is left pending once the ringtone request
            // has been sent.
            pendingRequestType = -1;
        }
    }

    /**
     * Send a command to the PlaylistManager to load the saved playlist.
     *
     * @param maxAge Maximum age, in ms of the playlist file.
     */
    private void loadPlaylist(long maxAge)
    {
        // PlaylistManagerReceiver handles the outcomes: on PLAYLIST_LOADED it adopts the manager's
        // current playlist, and on PLAYLIST_NOT_LOADED it expands a new one from the resources.
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio81430.PlaylistManager.action.LOAD", null, this,
                Radio81430_PlaylistManager.class);
        // The same file name is used by savePlaylist, expandPlaylist and the reload intent in the
        // context menu, so all of them refer to one stored playlist.
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio81430_playlist.json");
        // The age limit is in milliseconds; onCreate and onRestart pass 86400000, which is 24 × 60
        // × 60 × 1000, a full day, and onCreate passes 0 while track info is showing.
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Check whether the stream differs from the last one that failed to give metadata.
     *
     * @param metadataUri Url of the station whose info is being reported.
     * @return TRUE if the uri is not null and differs from the last bad one.
     */
    private boolean isDifferentFromLastBadHtml(String metadataUri)
    {
        // A null uri never counts as different, and while lastBadHtml is null any non-null uri
        // does; onPrepareDialog uses the result to skip fetching metadata for a stream already
        // recorded as failing.
        return metadataUri != null && !metadataUri.equals(lastBadHtml);
    }

    /**
     * Task that synchronizes the cache states of the playlist items with the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist is synchronized.
         */
        Radio81430 activity;

        @Override
        protected void onCancelled()
        {

        }


        @Override
        protected Object doInBackground(Object[] params)
        {
            // Records whether any cache entry was changed; onPostExecute redraws the list only
            // when this ends up true.
            boolean affectedAtLeastOne = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Wi-Fi state gates pinning: off Wi-Fi, autoCache is false, so every check that
                // needs it fails, pinned items get unpinned and downloaded unpinned ones are reset
                // to NONE.
                boolean autoCache = NetworkState.isWifi();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                // The full sync needs the audio service to know the current track; the else branch
                // below handles the case without it.
                if (activity.audioService != null)
                {
                    boolean playingCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, currentItem is AudioItem.empty(),
                    // so playingCurrent is false and the active-looking states below are cleared
                    // for every item.
                    AudioItem currentItem = playingCurrent ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each item so onStop's cancel(true) stops the
                    // walk between items instead of after the whole list.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String actualUrl = playlistItem.uri;
                            // A playlist entry is matched to the service's current track through
                            // AudioItem.areSame.
                            boolean sameAsCurrent = AudioItem.areSame(playlistItem, currentItem);

                            // Items the cache service has no record of skip these cache checks but
                            // still reach the current-item sync below.
                            if (activity.audioCacheService.hasItem(actualUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(actualUrl);
                                if (cacheItem.pinned)
                                {
                                    // pinned, so unpin if the cached file is not available
                                    boolean isOpenableAndNotTooOld = autoCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    // A pinned entry stays pinned only while on Wi-Fi and while
                                    // its file name is non-empty and the file exists at
                                    // getItemPath; otherwise it is unpinned and counted as a
                                    // change.
                                    if (!isOpenableAndNotTooOld)
                                    {
                                        activity.audioCacheService.setItemPinned(actualUrl, false);
                                        affectedAtLeastOne = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isOpenableAndNotTooOld = autoCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    // An unpinned downloaded entry is pinned when its file is
                                    // usable on Wi-Fi and reset to NONE when not; both outcomes
                                    // count as a change.
                                    if (isOpenableAndNotTooOld)
                                    {
                                        activity.audioCacheService.setItemPinned(actualUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(actualUrl, CacheItem.CacheState.NONE);
                                    }
                                    affectedAtLeastOne = true;
                                }

                                // start queued downloads if allowed
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when NetworkState allows downloading
                                // and the item is downloadable and not a live stream; a queued
                                // live stream is left as it is.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(playlistItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // adjust so it's only for the current item
                                    if (!playingCurrent || !sameAsCurrent)
                                    {
                                        // A PLAYING or STREAMING mark on anything other than the
                                        // service's current track of our playlist becomes STOPPED,
                                        // so only the row matching that track can keep an active
                                        // state.
                                        activity.audioCacheService.setItemState(actualUrl, CacheItem.CacheState.STOPPED);
                                        affectedAtLeastOne = true;
                                    }
                                }
                            }

                            // keep the current item synced with the service
                            if (playingCurrent && sameAsCurrent)
                            {
                                // The current track's cache state mirrors the service: STREAMING,
                                // PLAYING from file, or PAUSED; a stopped service leaves the state
                                // as it was.
                                if (activity.audioService.isPlaying())
                                {
                                    // playing or streaming
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemState(actualUrl, CacheItem.CacheState.STREAMING);
                                        affectedAtLeastOne = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(actualUrl, CacheItem.CacheState.PLAYING);
                                        affectedAtLeastOne = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(actualUrl, CacheItem.CacheState.PAUSED);
                                    affectedAtLeastOne = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // no service, so only check the cached files
                    int count = activity.playlist.size();
                    // Without the audio service there is no current track, so only the pinned and
                    // downloaded checks run, with the same rules as the branch above.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null)
                        {
                            String actualUrl = playlistItem.uri;

                            if (activity.audioCacheService.hasItem(actualUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(actualUrl);
                                if (cacheItem.pinned)
                                {
                                    // pinned, so unpin if the cached file is not available
                                    boolean isOpenableAndNotTooOld = autoCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!isOpenableAndNotTooOld)
                                    {
                                        activity.audioCacheService.setItemPinned(actualUrl, false);
                                        affectedAtLeastOne = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isOpenableAndNotTooOld = autoCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (isOpenableAndNotTooOld)
                                    {
                                        activity.audioCacheService.setItemPinned(actualUrl, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(actualUrl, CacheItem.CacheState.NONE);
                                    }
                                    affectedAtLeastOne = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // The result is boxed as a Boolean because the raw AsyncTask returns Object;
            // onPostExecute casts it back.
            return affectedAtLeastOne;
        }


        @Override
        protected void onPostExecute(Object o)
        {
            boolean affectedAtLeastOne = (Boolean) o;
            // A cancelled task does not touch the list even if it changed entries; onStop cancels
            // it when the activity leaves the screen.
            if (!isCancelled() && affectedAtLeastOne)
            {
                // update the list
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        // notifyDataSetChanged redraws every row, which is how the new cache
                        // states reach the list.
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * True if the playlist can be expanded and saved by the playlist manager.
     */
    private boolean playlistExpandable;

    /**
     * Shows dialog 2 for a stream item; onPrepareDialog calls it directly with StreamInfo.empty()
     * when the stream failed before. The dialog work is posted through handler so it runs on the
     * UI thread.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
    {
        // The task and pending item are dropped before posting, so a save of the instance state in
        // between no longer records a fetch in progress.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog discards the progress dialog, so the next showDialog(3) builds
                    // a fresh one and onPrepareDialog starts a fresh fetch.
                    removeDialog(3);
                    String shoutcast = "";
                    // The statistics block is built only for a non-null info that is not the
                    // object StreamInfo.empty() returns; otherwise only the item's title is shown.
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        String lineSep = System.getProperty("line.separator");
                        // A reported song title goes under the station title after two line
                        // separators, i.e. the station title, a blank line, then the song; an
                        // empty song title leaves just the station title.
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? audioItem.title + lineSep + lineSep +
                                streamInfo.getSongTitle() : audioItem.title;
                        // Five lines are produced: online or offline depending on whether status
                        // is non-zero, current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each from its own format resource.
                        shoutcast =
                                getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep +
                                        getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSep +
                                        getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSep +
                                        getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSep +
                                        getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections;
                    // a stream dialog shows only the title, the statistics and the description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Scroll is reset so the dialog opens at the top instead of at the offset
                    // saved for a previous track.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is the track info dialog; onPrepareDialog fills it from the
                    // trackInfo fields set just above, which is why they are assigned before this
                    // call.
                    showDialog(2);
                    isDifferentFromLastBadHtml(audioItem.uri);
                }
            });
        }
    }


    /**
     * Receiver for audio cache broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receiver to handle broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored whenever the service is playing another playlist, so playback
            // started elsewhere does not move this screen's controls.
            if (!isPlayingCurrentPlaylist())
            {
                // ignore. we don't care
                return;
            }

            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must be the exact name of a PlaybackState constant, because
                // Enum.valueOf throws for a null or unknown name.
                String stateName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing counts as playing for the buttons, so pause appears while the
                    // stream is still buffering, and the seek bar and time restart from zero.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // updatePlayPauseButtons rechecks isPlayingCurrentPlaylist, so passing
                        // true only shows pause when the service is on our playlist.
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped:
                    {
                        // onStop drops the cached seek bar, so it is looked up again here before
                        // being reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // blank the status unless it says "no track"
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // A stop blanks the title unless the title is the "no track" message,
                            // which is kept so the user still sees why nothing plays.
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing:
                    {
                        // updateNowPlaying restarts the once-a-second progress loop for a playing
                        // service.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                titleBlinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        break;
                    }

                    case Paused:
                        // Paused shows the play button and starts the blinking time; the progress
                        // loop ends by itself because it reposts only while playing.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // Redrawing every row after any state change lets the rows show which track is
                // playing, paused or stopped.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Position broadcasts move the bar and time at once without waiting for the
                    // next progressUpdater tick; a missing extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the "no track" message.
                if (trackTitle == null || trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                {
                    // not playing, so blank unless it was in use to signal "No tracks"
                    trackTitle = "";
                }

                // While the service is stopped, any other text is replaced by an empty title,
                // matching the Stopped branch above.
                setTrackTitle(trackTitle);
            }
            else if (!"com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action))
            {
                // show error message from player
                String errorMessage = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                // Only the ERROR action reaches this branch; the error text replaces the title,
                // and a missing text changes nothing. TRACK_CHANGED is registered but changes
                // nothing here.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receiver for broadcasts from SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver to respond to PlaylistManager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.Radio81430.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playlistIsCurrent is worked out before our field is replaced: false with no
                // service or when the service holds a non-null playlist that does not match ours,
                // and true when the service holds none.
                boolean playlistIsCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    playlistIsCurrent = false;
                }
                // A loaded playlist keeps the current repeat mode, and shuffle comes from
                // `getPlaylistMode`. Saved modes in the file are overwritten.
                Playlist.RepeatMode repeating = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // getPlaylistMode still reads the old playlist here, because playlist is only
                // replaced a few lines below.
                Playlist.ShuffleMode shuffling = getPlaylistMode();
                // The manager exposes its result through a static holder rather than the intent; a
                // null result leaves the current playlist and the list untouched.
                Playlist loaded = Radio81430_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeating;
                    playlist.shuffleMode = shuffling;
                    // syncServicePlaylist runs before the list is rebuilt, so the service's
                    // current track index is carried into the new list first.
                    syncServicePlaylist(playlist);

                    // refresh our list
                    refreshTrackList();

                    // save changes
                    savePlaylist();

                    // update the controls
                    if (playlistIsCurrent)
                    {
                        // This second hand-over happens only when the service was on our playlist
                        // before the load, and repeats the player type assignment made in
                        // syncServicePlaylist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap the title, time and buttons reflect the service, and a paused
                    // service restarts the blinking time as in onServiceConnected.
                    updateNowPlaying();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.Radio81430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // nothing saved, so ask to expand one
                expandPlaylist();
            }
            else if ("com.qualato.Heavy.Metal.Radio.Radio81430.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as PLAYLIST_LOADED, except that the list is not saved from here;
                // expandPlaylist already asks the manager to save after expanding.
                boolean playlistIsCurrent = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    playlistIsCurrent = false;
                }
                Playlist.RepeatMode repeating = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffling = getPlaylistMode();
                Playlist loaded = Radio81430_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeating;
                    playlist.shuffleMode = shuffling;
                    // As with a load, the service gets the list before the rows are rebuilt.
                    syncServicePlaylist(playlist);

                    // refresh our list
                    refreshTrackList();

                    // update the controls
                    if (playlistIsCurrent)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // hide the progress animation
                stopRefreshAnimation();
            }
            else if (!"com.qualato.Heavy.Metal.Radio.Radio81430.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.qualato.Heavy.Metal.Radio.Radio81430.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an ERROR_EXPANDING status stops the refresh animation; a missing status
                // does nothing, and an unknown status name makes valueOf throw.
                String statusFromExtra = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (statusFromExtra != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusFromExtra);
                    switch (status)
                    {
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
     * Give the new playlist to the service, keeping the service's current track where possible.
     *
     * @param newPlaylist Playlist that was loaded or expanded.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a freshly loaded or expanded playlist to the service while keeping the service's
        // current track where the two lists match; both callers have already assigned the new list
        // to playlist.
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                // If the service's list equals our playlist field, no index is carried over and
                // only its playback state is copied.
                if (!serviceList.equals(playlist))
                {
                    // If the service is playing a list that does not match the new one, the method
                    // returns before setPlaylist, so the service keeps playing that other list.
                    if (!serviceList.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // set the track that should be queued up
                    int index = serviceList.getCurrentIndex();
                    // The service's index is trusted only if it points at the track the service is
                    // actually on; otherwise that track is looked up in the new list, first as an
                    // item and then by uri, so an item not found as such can still be found by its
                    // address.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null)
                        {
                            index = newPlaylist.indexOf(serviceTrack);
                            if (index == -1)
                            {
                                // get by uri
                                index = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        }
                        else
                        {
                            // No current track in the service means no index to carry over; -1
                            // then fails isValidIndex below.
                            index = -1;
                        }
                    }
                    // An index that does not fit the new list, such as -1 or one past its end,
                    // leaves the new list's own current index in place.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so saveListPosition stores the service's state for
                // the new list.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no playlist, held one equal to our field, or held a
            // matching list; not reached when it held a different one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Save the current playlist so we can resume it later.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio81430.PlaylistManager.action.SAVE", null, this,
                Radio81430_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio81430_playlist.json");
        // The manager reads the playlist from this static holder, so it must be set before the
        // service is started.
        Radio81430_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Begin refresh animation
     */
    private void startRefreshAnimation()
    {
        // but have to wait until we can get the menu item
        if (refreshMenuItem != null)
        {
            // The animation is the refresh item's expanded action view, expanded through the
            // support-library compat helper.
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            // Without the menu item yet, the request is remembered and onCreateOptionsMenu starts
            // the animation once the item exists.
            startProgressWhenReady = true;
        }
    }

    /**
     * End refresh animation
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clearing the flag also cancels a remembered start, so a refresh that finished before the
        // menu was built does not begin animating later.
        startProgressWhenReady = false;
    }

    /**
     * Event name for analytics.
     *
     * @return Name of the event type.
     */
    private static String getEventName()
    {
        // Yields "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Expand the existing playlist.
     */
    private void expandPlaylist()
    {
        // Application context is used for the intent's target, so the request does not hold on to
        // this activity.
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio81430.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio81430_PlaylistManager.class);
        // The builder describes an empty playlist (folder, modes, id) that the manager fills from
        // the resource arrays passed as extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio81430/radio_playlist_53";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is this class's name, the same id onCreate gives a playlist built from resources,
        // so lists from either path carry one identity.
        builder.id = getClass().getName();
        // The template goes into the manager's static holder before the service starts, because
        // the intent itself carries only resource ids and the file name.
        Radio81430_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio81430_track_files);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio81430_track_titles);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio81430_track_descriptions);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio81430_track_types);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio81430_playlist.json");
        // Asks the manager to save the expanded list, which is why the PLAYLIST_EXPANDED handling
        // does not call savePlaylist.
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Started after the request; it is stopped by PLAYLIST_EXPANDED, an ERROR_EXPANDING error,
        // or onStop.
        startRefreshAnimation();
    }

    /**
     * Get the playlist mode.
     *
     * @return Current shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The local starts as null, so the chain below always runs: our playlist's mode first,
        // then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                // SEQUENTIAL is the fallback when neither a playlist nor a service is available,
                // as early in onCreate.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Get the preferences that store the playback modes.
     *
     * @return Shared preferences for the audio player.
     */
    private SharedPreferences getPlaybackPreferences()
    {
        // setRepeatMode and setPlaylistMode both write here, under REPEAT_MODE and PLAYLIST_MODE.
        return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Use the stored list position.
     */
    private void restoreListPosition()
    {
        // getPreferences returns preferences private to this activity, the same ones
        // saveListPosition writes; with no stored value the list scrolls to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Recreate the track list and update the adapter.
     */
    private void refreshTrackList()
    {
        // Called before the recycler exists it does nothing, including not starting any pending
        // playback.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The adapter is created once; later calls only give the existing adapter the current
            // playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_radio81430));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // The saved scroll position is applied after every refresh, so a reload does not jump the
        // list to the top.
        restoreListPosition();

        // start pending playback
        if (playlist != null && audioService != null)
        {
            // A launch-time track plays only when the service is stopped, or paused on a different
            // playlist; a service already playing is left alone. Either way the request is
            // dropped.
            if (autoPlayTrack >= 0)
            {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                // The expression groups as isStopped() || (isPaused() && !playlistMatches), so a
                // service paused on our own playlist stays paused.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches)
                {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else if (startPlaybackPending)
            {
                boolean playlistMatches = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatches)
                {
                    playTrackAt(0);
                }
            }
            else
            {
                // nothing pending
                return;
            }

            // Reached after either pending branch, so a start request is attempted at most once;
            // without a service both requests survive for onServiceConnected.
            startPlaybackPending = false;
        }
    }

    /**
     * Store the list position and the playlist state.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // store list position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, e.g. an empty list or a row
            // taller than the screen, and is stored as 0.
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null)
                {
                    prefsEditor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        // The playback state and current index are saved next to the scroll
                        // position.
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Play the track in the current playlist.
     *
     * @param position Zero-index position for the item to play.
     */
    private void playTrackAt(int position)
    {
        if (playlist != null)
        {
            // The index is set on our playlist before the service gets it, so the service starts
            // from the chosen track.
            playlist.setCurrentIndex(position);
        }

        // get the item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter is asked for the item to confirm the position exists; a position outside the
        // list plays nothing, though our current index was already changed above.
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null)
        {
            // sync playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play action name comes from the service itself, and TRACK_INDEX tells it which
            // track to start.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateNowPlaying write the new track's
            // title, since that method sets the title only while trackTitleView is null.
            trackTitleView = null;

            // With no binding yet, the play intent also binds, and onServiceConnected then
            // refreshes the controls; bindRequested keeps onStart from issuing a second bind in
            // the meantime.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlaying();
            }
        }
    }

    /**
     * Set the play or pause buttons based on the state of the playback service
     * and the current playlist.
     *
     * @param isPlaying TRUE if playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The caller's flag is combined with the playlist check, so a service playing another
        // playlist leaves the play button showing here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        // update the play button
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // Exactly one of play and pause is visible: one is GONE while the other is VISIBLE, so the
        // two buttons share one slot in the controls.
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // update the pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Helper function to ask user to confirm an action.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        // The same listener serves both buttons and tells them apart by the button constant passed
        // to onClick; dismissing without a button goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Set value of the track title label.
     *
     * @param songTitle Title of the track in the playlist.
     */
    private void setTrackTitle(String songTitle)
    {
        // statusText is kept even if the view is missing, because it is saved in the instance
        // state and compared against the "no track" message elsewhere.
        statusText = songTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(songTitle);
        }
    }

    /**
     * Set the contents of the current time view
     *
     * @param currentTime Formatted playback time.
     */
    private void setCurrentTimeText(String currentTime)
    {
        // The view is cached after the first lookup; onStop does not clear this cache.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Send a ringtone change request to SetRingtoneService.
     *
     * @param position     Zero-based position in the list.
     * @param ringtoneType One of RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION and
     *                     RingtoneManager.TYPE_ALARM.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        // Checks run in order: storage mounted, a playlist exists, the index is valid, the item is
        // not a live stream, and a ringtone needs telephony; each failure shows a long toast and
        // sends nothing.
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null)
                {
                    // A live stream has no file to hand over, so it cannot become a ringtone,
                    // notification or alarm sound.
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        // this needs a phone
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // SetRingtoneService receives the item, the playlist's folder and the
                        // RingtoneManager type; a notification sound on a device without telephony
                        // still goes through, since only TYPE_RINGTONE is blocked there.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist
                                .folder);
                        intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Get the name of the ringtone type.
     *
     * @param ringtoneType Value from RingtoneManager.TYPE_* to translate.
     * @return Localized string for ringtoneType.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameResource;
        // Maps each RingtoneManager type to its display name for the toasts in setRingtone.
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                nameResource = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                nameResource = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                nameResource = R.string.alarm_sound;
                break;

            default:
                // The callers in this class pass only the three constants above; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameResource);
    }

    /**
     * Update the UI controls when the service plays the current playlist.
     */
    private void updateNowPlaying()
    {
        // Does nothing unless the service is bound and playing our playlist, so a service busy
        // with another list leaves these controls as they are.
        if (audioService != null && isPlayingCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                // The title is written only when no title view is cached yet, i.e. after
                // playTrackAt or onStop cleared it; otherwise broadcasts keep the title current.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int progress = audioService.getPosition();
                // A position of -1 means none yet and shows "0:00"; any other value goes through
                // TimeFormatter.
                setCurrentTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing before posting keeps a single update chain, so repeated calls do
                    // not start several once-a-second loops on the same view.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            // Buttons here follow the service's isPlaying, not the Preparing state that the
            // broadcast receiver treats as playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Apply the text color to primary controls.
     *
     * @param textColor Primary color to apply, or -1 to take it from the toolbar theme.
     */
    private void applyColorTheme(int textColor)
    {
        // -1 is the sentinel for "no color given"; if the toolbar theme attribute is not set
        // either, primaryColor keeps its previous value.
        if (textColor == -1)
        {
            // no color given, so use the toolbar theme's color if there is one
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                // The primary color is read from the resolved toolbar theme so the controls match
                // the toolbar.
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, themeId));
                primaryColor = textColor;
            }
        }
        else
        {
            primaryColor = textColor;
        }

        // set the secondary, as either the primary color or one from the theme
        secondaryColor = primaryColor;
        // The secondary color defaults to the primary and is replaced by the theme's secondary
        // when the attribute resolves, with the primary passed to that lookup as its fallback.
        int secondaryId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (secondaryId != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, secondaryId),
                    primaryColor);
        }

        // buttons
        ImageView play = (ImageView) findViewById(R.id.play);
        // PorterDuff SRC_IN keeps each icon's shape from its alpha but replaces its colours with
        // primaryColor, so the play, pause and stop icons are tinted flat.
        if (play != null)
        {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // labels
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
        {
            timeCurrent.setTextColor(primaryColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Check whether the service is playing this activity's playlist.
     *
     * @return TRUE if the service's playlist matches ours.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // False when either side is missing; otherwise the answer is Playlist.isSameAs against the
        // service's list, a check most of the screen's controls depend on.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * See if we have a phone. Used to warn about setting a ringtone on tablets.
     *
     * @return TRUE if this device is a phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so only a device reporting PHONE_TYPE_NONE
        // is treated as having no telephony.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Determines if there is an external storage medium.
     *
     * @return TRUE if external storage is mounted.
     */
    private static boolean isExternalStorageMounted()
    {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; storage mounted read-only reports a
        // different state and fails this test.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Analytics reports use the localized activity title.
        return getString(R.string.Radio81430_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onStart()
    {
        // The player type is reread from the podcast preferences on every start, so changes made
        // elsewhere take effect on return.
        super.onStart();

        // get preferences
        playerMode = PodcastPreferences.getPlayerType(this);

        // bindRequested guards against a second bind while one is pending; onStop clears both
        // flags after unbinding so the next start binds again.
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent bindIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null,
                    this, AudioService.class);
            // The bind intent carries action START and a PLAYER_TYPE of 3, the same value this
            // class assigns to audioService.playerType throughout.
            bindIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            // The filter lists every action AudioServiceReceiver handles; an action left out here
            // would never reach it.
            IntentFilter serviceFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
            // Adding CATEGORY_DEFAULT lets the filter match broadcasts whose intents carry that
            // category.
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }

        // Listens for the two results of SetRingtoneService.
        if (setRingtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Listens for every PlaylistManager result, including PLAYLIST_SAVED, which the receiver
        // accepts without acting on.
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio81430.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio81430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio81430.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio81430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio81430.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Refreshes the controls when a service is already known; on the first start bindService
        // has not connected yet, and onServiceConnected does the refresh.
        updateNowPlaying();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on every stop, skipped only while the manager reports it
        // is saving or expanding.
        if (playlistExpandable && !Radio81430_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        // release resources
        if (cacheSyncTask != null)
        {
            // cancel(true) interrupts the sync task; its onPostExecute also checks isCancelled, so
            // no redraw follows.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // Unbinds only when bound; the audioService reference itself is kept until onDestroy.
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (currentTimeView != null)
        {
            // The progress loop posted on currentTimeView is removed so it does not keep ticking
            // while the activity is stopped.
            currentTimeView.removeCallbacks(progressUpdater);
        }

        // Cached views are dropped so they are looked up again after a restart, and so
        // updateNowPlaying rewrites the title next time.
        trackTitleView = null;
        seekBar = null;
        // Any refresh animation is collapsed and a remembered start is cleared.
        stopRefreshAnimation();
    }

    /**
     * Play the clicked track.
     */
    @Override
    public void onTrackClick(int index)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (index < 0)
        {
            return;
        }

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Add a menu header and the menu items for a track.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        // An invalid index produces no items at all, not even the header.
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }

        final AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null)
        {
            // Each item uses the list index as its item id and an action number as its group id,
            // which onContextItemSelected decodes: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
            // share.
            menu.setHeaderTitle(audioItem.title);
            // group 6: track info
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both its flag and a phone; the notification and alarm entries
        // need only their flags.
        if (ringtoneAllowed && hasTelephony())
        {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean processed = true;
        // The item id carries the list index set when the menu was built; -1 goes to the
        // superclass.
        int listIndex = menuItem.getItemId();
        if (listIndex != -1)
        {
            switch (menuItem.getGroupId())
            {
                // track info
                case 6:
                    // showDialog(3) shows the progress dialog, whose onPrepareDialog reads
                    // pendingTrackInfoItem to start the fetch, so the item must be stored first.
                    if (playlist != null)
                    {
                        final AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null)
                        {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // ringtone
                case 1:
                    if (ringtoneAllowed)
                    {
                        // The ringtone chain has two steps: write-settings access first, then
                        // storage permission; without the former, requestWriteSettingsAndSet opens
                        // the system screen and onActivityResult resumes from there.
                        if (canWriteSettings())
                        {
                            requestStorageAndSetRingtone(1, listIndex);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(1, listIndex);
                        }
                    }
                    break;

                // notification sound
                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSetRingtone(2, listIndex);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(2, listIndex);
                        }
                    }
                    break;

                // alarm sound
                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStorageAndSetRingtone(3, listIndex);
                        }
                        else
                        {
                            requestWriteSettingsAndSet(3, listIndex);
                        }
                    }
                    break;

                // share
                case 4:
                    if (shareAllowed)
                    {
                        // intent stays null when there is no playlist or item, so only the error
                        // toast appears and no chooser opens.
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(listIndex);
                            if (audioItem != null)
                            {
                                String listeningText = buildListeningText(audioItem);
                                // An empty text falls back to the station name picked by
                                // themeIndex in onCreate.
                                if (listeningText.length() == 0)
                                {
                                    listeningText = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                                }
                                // ACTION_SEND with text/plain lets the system offer any app that
                                // accepts shared text.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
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

                        // let them pick the app to share it with
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // download and play when done
                case 11:
                    // Download-then-play: the play request is packed into a PendingIntent that
                    // goes to the cache service with the download.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        // Live streams and non-downloadable items are skipped without a message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so pending plays whose intents differ only in
                            // extras are not merged into one by the system.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackName = audioItem.title;
                            // The play intent targets AudioService directly and names the track,
                            // player type, playlist id and manager prefix, so it can start
                            // playback without this activity.
                            Intent playIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", listIndex);
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio81430_PlaylistManager.getActionPrefix());
                            if (trackName != null && !trackName.isEmpty())
                            {
                                playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", trackName);
                            }
                            // add the load intent for if the service is reloaded
                            Intent loadIntent = Radio81430_PlaylistManager.createLoadIntent(this, "Radio81430_playlist.json");
                            // The load intent is wrapped as a PendingIntent under
                            // PLAYLIST_LOAD_INTENT, so whoever receives the play request can have
                            // the PlaylistManager reload this playlist file.
                            playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null)
                            {
                                // A bound cache service takes the download directly; otherwise a
                                // DOWNLOAD intent starts it with AUTOPLAY set and the same
                                // PendingIntent.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                }
                                else
                                {
                                    // start the service and queue the download
                                    Intent cacheIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // download
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        // A plain download uses the same item checks as download-then-play but
                        // never autoplays.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            // If the cache service is not bound, the request is sent as a
                            // started-service intent so the download is still requested.
                            if (audioCacheService == null)
                            {
                                // start the service and queue the download
                                Intent cacheIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            else
                            {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                    break;

                // cancel download
                case 13:
                    // Cancelling needs a bound cache service; without one the choice does nothing.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // play
                case 14:
                // Groups 14 and 15 both play the chosen track.
                case 15:
                    playTrackAt(listIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // pause
                case 16:
                    // Pause acts only when the chosen row is the service's current track on our
                    // playlist; choosing it on any other row does nothing.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(listIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;

                // stop
                case 17:
                    // Stop follows the same rule as pause.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(listIndex))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;

                // clear the cached size, releasing the track if it's the current one
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        // For the current track, playback is stopped before its cached size is
                        // zeroed; for any other track only the size is zeroed, and that needs the
                        // cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemSize(playlist.getUri(listIndex), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(listIndex), 0);
                            changed = true;
                        }

                        // The list is redrawn only when a size was actually reset.
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // delete the downloaded file
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(listIndex);
                        if (audioItem != null)
                        {
                            // Deletion, like download, falls back to a started-service DELETE
                            // intent when the cache service is not bound.
                            if (audioCacheService == null)
                            {
                                Intent cacheIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                            else
                            {
                                audioCacheService.deleteItem(audioItem.uri);
                            }
                        }
                    }
                    break;

                default:
                    // Groups not handled here go to the superclass, as does any item without a
                    // list index.
                    processed = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else
        {
            processed = super.onContextItemSelected(menuItem);
        }

        return processed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come first: onStart registers receivers with it and assumes it is set.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio81430_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            // The stub is given the radio controls layout before inflation;
            // setInflatedId(View.NO_ID) lets the inflated root keep the id from its own layout.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View v = viewStub.inflate();
            // A failed inflation hides the stub so no empty space is left for the controls.
            if (v == null)
            {
                // failed
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play, pause and stop all route their clicks to this activity's onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the recycler that content changes do not change its own size,
        // saving a layout pass on each update.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station index is filled once from StationNames' default and is used as the share
        // fallback text.
        if (themeIndex == -1)
        {
            themeIndex = StationNames.getDefaultIndex(this);
        }

        boolean showingTrackInfoBundled;
        if (savedInstanceState != null)
        {
            // Restores the track info dialog state and the target of an interrupted fetch after
            // recreation.
            showingTrackInfoBundled = showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            // A saved pending item means a fetch was running; it counts as showing track info,
            // which changes the age limit passed to loadPlaylist below.
            if (pendingTrackInfoItem != null)
            {
                showingTrackInfoBundled = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // Restoring the status text puts the last title back before the service reconnects.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            // playlistExpandable is only read from the bundle here; the branch below may recompute
            // it.
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            showingTrackInfoBundled = false;
        }

        // see if we're supposed to auto-play a track
        Intent launchIntent = getIntent();
        // Auto-play is read from the launch intent only on a fresh start, so recreation after
        // rotation does not restart the requested track; -1 means none.
        if (launchIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // While the manager is still loading or expanding, no new request is sent; its broadcast
        // will deliver the result.
        if (Radio81430_PlaylistManager.isLoadingOrExpanding(this))
        {
            // the playlist manager is still busy
            if (savedInstanceState == null)
            {
                // Expandability is recomputed here only on a fresh start; after recreation the
                // bundled values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio81430_track_types,
                        R.array.Radio81430_track_files);
            }

            // The animation reflects an expansion in progress, not a plain load.
            if (Radio81430_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }
        else
        {
            // An expandable playlist goes through the PlaylistManager; otherwise it is built in
            // place from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio81430_track_types,
                    R.array.Radio81430_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // load the saved playlist; accept any age if track info is being shown
                long maxAge = !showingTrackInfo && !showingTrackInfoBundled ? 86400000L : 0L;
                // A saved playlist older than one day is refused when no track info is showing; if
                // the manager then answers PLAYLIST_NOT_LOADED, the receiver expands one instead.
                loadPlaylist(maxAge);
            }
            else
            {
                // can't expand, so build the playlist from the resources
                Playlist.PlaylistBuilder day7DayBuilder = new Playlist.PlaylistBuilder(this);
                day7DayBuilder.folder = "Radio81430/radio_playlist_53";
                // Files, titles, descriptions and types come from four parallel resource arrays.
                Playlist.PlaylistBuilder builder = day7DayBuilder.fromResources(this,
                        R.array.Radio81430_track_files,
                        R.array.Radio81430_track_titles,
                        R.array.Radio81430_track_descriptions,
                        R.array.Radio81430_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                // Same id and folder as expandPlaylist uses, so both paths yield playlists with
                // one identity.
                builder.id = getClass().getName();
                playlist = builder.build();
                // Without a manager round trip the list is shown right away, and any pending
                // playback starts once the service connects.
                refreshTrackList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            // The rotation at creation time is stored in displayRotation.
            displayRotation = display.getRotation();
        }

        // -1 takes colors from the toolbar theme; onToolbarSwatchReady may apply a swatch color
        // later.
        applyColorTheme(-1);
    }

    /**
     * Apply the toolbar swatch colors to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        // -1 means the swatch has no background color and the controls keep theirs.
        if (backgroundColor != -1)
        {
            controlsColor = backgroundColor;
            LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
            if (view != null)
            {
                view.setBackgroundColor(controlsColor);
            }
        }
        // The foreground color is passed on unchanged, so a -1 there falls back to the theme
        // color.
        applyColorTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {

    }

    @Override
    protected void setContentView()
    {
        // audio_main is the layout onCreate searches for the controls stub and the recycler.
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // set up the menu
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                // The share item is pinned to the toolbar and given the share icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; otherwise it is removed and
        // its reference cleared so the animation methods skip it.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays an animation requested before the menu existed.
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
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed;

        Playlist.RepeatMode repeating;
        Playlist.ShuffleMode shuffling;
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // The scroll position is saved before expanding so the rebuilt list returns to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }

            // Always answers with the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                processed = true;
                break;

            case R.id.share:
            {
                String listeningRack = "";
                // The service's text wins when it has a track, even one from another playlist; an
                // empty text or the "no track" message is not used.
                if (audioService != null && audioService.hasTrack())
                {
                    // use the current playing track for the message
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track)))
                    {
                        listeningRack = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        // A remote current item adds its uri, after the text when there is one, or
                        // alone otherwise.
                        listeningRack = listeningRack.length() > 0 ? listeningRack + " " + audioItem.uri :
                                audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a service track, the playlist's current item is described by
                    // buildListeningText.
                    listeningRack = buildListeningText(playlist.getCurrentItem());
                }
                if (listeningRack.length() == 0)
                {
                    // The station name is the last fallback, e.g. when no track has been chosen
                    // yet.
                    listeningRack = getString(R.string.listening_to, StationNames.getName(this, themeIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningRack);
                startActivity(intent);
                processed = true;
                break;
            }

            // Repeat choices need a playlist; without one the item is left for the superclass.
            // setRepeatMode gets no toast text here, so menu changes are silent.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeating = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeating, null);
                    processed = true;
                }
                else
                {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeating = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeating, null);
                    processed = true;
                }
                else
                {
                    processed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeating = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeating, null);
                    processed = true;
                }
                else
                {
                    processed = false;
                }
                break;

            case R.id.shuffle_mode_off:
                shuffling = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffling, null);
                // processed stays false after the shuffle mode is set, so the item also reaches
                // super.onOptionsItemSelected.
                processed = false;
                break;

            case R.id.shuffle_mode_on:
                shuffling = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffling, null);
                processed = false;
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;

            default:
                processed = false;
                break;
        }

        // Items not handled above fall through to the superclass.
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Save the scrolling position for the track list.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // Scroll position and playback state are saved on every pause.
        saveListPosition();

        // Cleared on pause; onRetainCustomNonConfigurationInstance sets it again when a
        // configuration change retains the instance.
        retainingInstance = false;
    }

    /**
     * Reload or expand the playlist when the activity returns.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Returning to the screen re-syncs only expandable playlists, based on the manager's last
        // status.
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Radio81430_PlaylistManager.loadStatus(this);
            // EXPANDED status re-runs the expansion and skips the load; SAVED loads the file with
            // a one-day age limit; any other status does nothing.
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is going through a retained configuration change; the flag stays
        // set until the next onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save the track info state.
     *
     * @param savedInstanceState Bundle to save into.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is written only while a fetch is running, so its presence in onCreate
        // means a fetch was interrupted.
        if (pendingTrackInfoItem != null)
        {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        savedInstanceState.putString(KEY_LAST_BAD_7HTML, lastBadHtml);
        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no key
        // is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        // statusText is saved so onCreate can put the last title back.
        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Create the track info dialog (2) or the progress dialog shown while getting track info (3).
     *
     * @param id Dialog id.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
            // trackInfoView is kept in a field because onPrepareDialog and onSaveInstanceState
            // read its children.
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                // Both OK and cancel clear showingTrackInfo, so the saved state no
                                // longer reports the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // Dialog 3 is the indeterminate progress dialog shown while track info is fetched.
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling stops the running fetch and removes the dialog, so the next
                        // showDialog(3) rebuilds it and starts a fresh fetch through
                        // onPrepareDialog.
                        if (trackInfoTask != null)
                        {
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
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2)
        {
            // Dialog 2 is filled only while showingTrackInfo is set and the view exists.
            if (!showingTrackInfo || trackInfoView == null)
            {
                return;
            }

            // title
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null)
            {
                // An empty or missing title shows the track_has_no_title text.
                title.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
            }

            // artist
            View artistTag = trackInfoView.findViewById(R.id.artist_heading),
                    artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section shows its heading, divider and text only when its field is non-empty,
            // and hides all three otherwise; the same pattern repeats for album, year, the stream
            // statistics and the description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (artistTag != null)
                {
                    artistTag.setVisibility(View.VISIBLE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artist != null)
                {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // hide if no artist
                if (artistTag != null)
                {
                    artistTag.setVisibility(View.GONE);
                }
                if (artistLine != null)
                {
                    artistLine.setVisibility(View.GONE);
                }
                if (artist != null)
                {
                    artist.setVisibility(View.GONE);
                }
            }

            // album
            View albumTag = trackInfoView.findViewById(R.id.album_heading),
                    albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (albumTag != null)
                {
                    albumTag.setVisibility(View.VISIBLE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null)
                {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // hide if no album
                if (albumTag != null)
                {
                    albumTag.setVisibility(View.GONE);
                }
                if (albumLine != null)
                {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null)
                {
                    album.setVisibility(View.GONE);
                }
            }

            // year
            View yearTag = trackInfoView.findViewById(R.id.year_heading),
                    yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (yearTag != null)
                {
                    yearTag.setVisibility(View.VISIBLE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null)
                {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // hide if no year
                if (yearTag != null)
                {
                    yearTag.setVisibility(View.GONE);
                }
                if (yearLine != null)
                {
                    yearLine.setVisibility(View.GONE);
                }
                if (year != null)
                {
                    year.setVisibility(View.GONE);
                }
            }

            // shoutcast
            View scroCastTag = trackInfoView.findViewById(R.id.shoutcast_heading),
                    scroCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView scroCast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (scroCastTag != null)
                {
                    scroCastTag.setVisibility(View.VISIBLE);
                }
                if (scroCastLine != null)
                {
                    scroCastLine.setVisibility(View.VISIBLE);
                }
                if (scroCast != null)
                {
                    scroCast.setText(trackInfoShoutcast);
                    scroCast.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                // hide if no shoutcast info
                if (scroCastTag != null)
                {
                    scroCastTag.setVisibility(View.GONE);
                }
                if (scroCastLine != null)
                {
                    scroCastLine.setVisibility(View.GONE);
                }
                if (scroCast != null)
                {
                    scroCast.setVisibility(View.GONE);
                }
            }

            // description
            View descriptionTag = trackInfoView.findViewById(R.id.description_heading),
                    descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (descriptionTag != null)
                {
                    descriptionTag.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (description != null)
                {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);

                    // restore the scroll position once the layout is done
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (sv != null)
                    {
                        // The scroll restore is posted so it runs after the dialog is laid out;
                        // scrolling before layout would find no content to scroll.
                        sv.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                // hide if no description
                if (descriptionTag != null)
                {
                    descriptionTag.setVisibility(View.GONE);
                }
                if (descriptionLine != null)
                {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (description != null)
                {
                    description.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == 3)
        {
            // Preparing dialog 3 starts the fetch, so each time the progress dialog is prepared a
            // new task is launched.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null)
            {
                // Live streams read stream metadata instead of file tags; a stream whose metadata
                // failed before goes straight to the info dialog without statistics.
                if (item.type.isLiveStream())
                {
                    // live stream, so read the stream metadata unless it failed before
                    if (isDifferentFromLastBadHtml(item.uri))
                    {
                        pendingTrackInfoItem = item;
                        StreamInfoTask.Listener observer = new Radio81430$15(Radio81430.this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(observer);
                        // The running task is kept in trackInfoTask so cancelling dialog 3 or
                        // onDestroy can cancel it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                    return;
                }

                pendingTrackInfoItem = item;
                // The callback is bound to this activity and the item and is handed to whichever
                // info task runs.
                TrackInfoCallback observer = new Radio81430$16(Radio81430.this, item);
                // Asset tracks are opened from the app's assets, under the playlist folder.
                if (item.isAsset())
                {
                    // read the file from the assets
                    AssetInfoTask assetInfoTask = new AssetInfoTask(observer);
                    trackInfoTask = assetInfoTask;
                    try
                    {
                        String pathname = item.uri;
                        // Without a playlist the default folder is used; e.g. folder
                        // "Radio81430/radio_playlist_53" and uri "song.mp3" open
                        // "Radio81430/radio_playlist_53/song.mp3", while an empty folder leaves
                        // the uri as the path.
                        String sourceFolder = playlist != null ? playlist.folder : "Radio81430/radio_playlist_53";
                        if (sourceFolder != null && !"".equals(sourceFolder))
                        {
                            pathname = sourceFolder + "/" + pathname;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(pathname);
                        assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                    }
                    catch (IOException x)
                    {
                        // If the asset cannot be opened, the info dialog still appears with the
                        // fields the item itself holds and no stream statistics.
                        x.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null)
                        {
                            // show what the item itself knows
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoAlbum = item.album;
                                    trackInfoArtist = item.artist;
                                    trackInfoYear = item.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                    return;
                }

                // not a local file, so read it from the URL
                UrlInfoTask urlInfoTask = new UrlInfoTask(observer);
                trackInfoTask = urlInfoTask;
                // Neither a live stream nor an asset: the tags are read from the item's URL.
                urlInfoTask.execute(new String[] { item.uri });
            }
            else if (handler != null)
            {
                // nothing to get info for, so hide the progress dialog
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // With no item there is nothing to fetch, so the progress dialog is
                        // removed; posting lets showDialog finish before the removal runs.
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // A running fetch is cancelled so it does not report to a destroyed activity.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        // The service reference is dropped here rather than in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * These fields hold the track info dialog's content and are saved in and restored from the
     * instance state, so the dialog's content survives recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * volatile makes a write from any thread visible to the UI thread's isDifferentFromLastBadHtml
     * check.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; non-null only while a fetch is pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The one fetch in progress, cancelled by dialog 3's cancel listener and by onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Applies a repeat mode to the service, our playlist and the stored preferences, then shows
     * the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                // Stored under REPEAT_MODE as the enum name, e.g. "ALL_TRACKS".
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the shuffle mode to our playlist and to the service's playlist, which may be the
     * same object, then stores it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // modes
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                // Stored under PLAYLIST_MODE as the enum name.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        // toast
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Show a message to the user.
     *
     * @param message String that is not displayed if it is NULL or empty.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // One Toast is reused, so rapid taps replace the text on screen instead of queueing
            // several toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Handle clicks in the button bar.
     *
     * @param view View that was clicked.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int buttonId = view.getId();
            if (buttonId == R.id.play)
            {
                if (audioService != null)
                {
                    // Play hands our playlist to the service first, so play starts our list even
                    // if the service was on another.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // The current index of our playlist is sent, or 0 with no playlist.
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (buttonId == R.id.pause)
            {
                // Pause and stop use the service's own actions; both do nothing until the service
                // is bound.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (buttonId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (buttonId == R.id.prev)
            {
                // When the service is not playing our list, previous only moves our playlist's
                // current track and redraws, without starting playback.
                if (!isPlayingCurrentPlaylist())
                {
                    if (playlist != null)
                    {
                        // change the current track of our playlist
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // use the service to go back and trigger callbacks
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    // When the service is playing our list, it moves the track itself, and its
                    // broadcasts update the controls.
                    startService(intent);
                }
            }
            else if (buttonId == R.id.next)
            {
                // Next mirrors previous, using a MANUAL advance for the local list.
                if (!isPlayingCurrentPlaylist())
                {
                    if (playlist != null)
                    {
                        // change the current track of our playlist
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    // use the service to advance and trigger callbacks
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (buttonId == R.id.indicator_shuffle)
            {
                Playlist.ShuffleMode current = getPlaylistMode();
                // Toggles between the two shuffle modes and confirms with a toast.
                if (current == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (buttonId == R.id.indicator_repeat)
            {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; no playlist or a null mode counts as
                // OFF.
                Playlist.RepeatMode current = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (current)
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

                    default:
                        break;
                }
            }
        }
    }

    // saveInstanceState constants
    private static final String KEY_LAST_BAD_7HTML = "LastBad7Html";
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; renaming one breaks restoration
     * unless both sides use the new key.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    private static boolean enabled = true;

    /**
     * Set while a non-configuration instance is being retained.
     */
    private boolean retainingInstance;

    /**
     * Start playback of the first track once the playlist and service are ready.
     */
    private boolean startPlaybackPending;

    /**
     * Check whether the app may write system settings.
     */
    private boolean canWriteSettings()
    {
        boolean able;
        // From API level 23 writing system settings needs a grant checked with
        // Settings.System.canWrite; below that level the code treats it as granted.
        if (Build.VERSION.SDK_INT >= 23)
        {
            able = Settings.System.canWrite(this);
        }
        else
        {
            able = true;
        }
        return able;
    }

    /**
     * Resume the pending ringtone request after returning from the write settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used when opening the write-settings screen in
        // requestWriteSettingsAndSet.
        if (requestCode == 50)
        {
            // The result code is not consulted; canWriteSettings decides whether to go on.
            if (canWriteSettings())
            {
                // A stored request resumes with the storage permission step; without write access
                // the request is dropped.
                if (pendingRequestCode != -1 && pendingRequestType != -1)
                {
                    requestStorageAndSetRingtone(pendingRequestCode, pendingRequestType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        // The superclass still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Ask the user to allow writing system settings, then continue the ringtone request.
     *
     * @param requestCode 1 = ringtone, 2 = notification sound, 3 = alarm sound.
     * @param position    Location of item in the list.
     */
    private void requestWriteSettingsAndSet(int requestCode, int position)
    {
        // The request is stored because the answer comes back in onActivityResult after the system
        // screen closes.
        this.pendingRequestCode = requestCode;
        this.pendingRequestType = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // request permission from the settings activity
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the system write-settings screen for this
                                // app.
                                settingsIntent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                                startActivityForResult(settingsIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    /**
     * Set the ringtone once the storage permission has been granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] results)
    {
        // Request codes 1 to 3 come from requestStorageAndSetRingtone and map to the ringtone
        // types; the list position comes from pendingRequestType.
        switch (requestCode)
        {
            case 1:
            {
                // An empty results array means the request was interrupted, which, like a denial,
                // sets nothing.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
            }
        }

        // Pending state is cleared after every result, including codes passed to the superclass.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none; it is reset to
     * -1 once the request has been handled.
     */
    private int autoPlayTrack = -1;
}
