/*
 * Shows one radio playlist in a RecyclerView and drives its playback through a bound AudioService.
 * The playlist is built from resource arrays or, when those arrays make it expandable, is loaded,
 * expanded and saved by Radio81428_PlaylistManager, which passes it back through a static slot and
 * local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver turns service
 * broadcasts into play, pause, time and title updates while the service plays a playlist that
 * isSameAs this one. Context-menu actions set sound types after a permission round trip, share a
 * track, show its details through dialogs 3 then 2, or manage cached downloads.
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
 * The activity passes itself three times to the PlaylistAdapter it creates in bindPlaylist, as
 * click, track-click and track-menu listener, so row taps arrive in onTrackClick and row context
 * menus in onCreateTrackContextMenu.
 */
public class Radio81428 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about "material".
     */
    private static AndromoActivity.ThemeChecker sharedHelper = new AndromoActivity.ThemeChecker();
    private int toolbarSwatch;
    /**
     * Last text handed to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText", shown again in onCreate, and compared with the no_track string before
     * the title is blanked.
     */
    private String statusText;
    /**
     * Set from the binder's serviceRef in playerConnection and cleared in onDestroy; it can be
     * null, so nearly every playback path checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCache;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a running reconciliation never outlives the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, read from its ScrollView when state is saved and
     * reapplied by onPrepareDialog; new lookups reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; fillTrackInfo or the TrackInfoCallback
     * fills them, and onSaveInstanceState stores them so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched; non-null means a lookup is in flight, and it is saved
     * as "GettingTrackInfo" so onCreate knows a dialog was pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup, whichever of StreamInfoTask, AssetInfoTask or UrlInfoTask was started;
     * the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose lookup returned no info, so the next request for it skips
     * the network; volatile makes a write from any thread visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable accepts the resource arrays; it decides whether the playlist
     * goes through the manager, is saved in onStop and is reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track is played as soon as both playlist and service are ready;
     * bindPlaylist and playerConnection reset it to false once they act on it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView set_rv;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action found in onCreateOptionsMenu; null before the menu exists or when the item
     * was removed, which is why startRefreshProgress has to defer.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested while no menu item existed; onCreateOptionsMenu
     * starts it then, and it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the options menu keeps the refresh item; set true whenever the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be on screen; its OK and cancel handlers clear it, and
     * onCreate uses it to force a fresh playlist load.
     */
    boolean trackInfoShowing;
    /**
     * This screen's own playlist; load and expansion results replace it, and the service may hold
     * a different instance, so the code compares the two with isSameAs.
     */
    private Playlist playlist;
    private CacheTask cacheObserver;
    private SeekBar pb;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not chosen yet; onCreate fills it from StationNames.getDefaultIndex, and the share
     * actions use its name as fallback text.
     */
    int stationIndex = -1;
    // request code of the pending permission (1 ringtone, 2 notification, 3 alarm) and the list position it is for
    private int pendingPermissionType = -1;
    /**
     * Both pending fields return to -1 whenever a request ends, whether by grant, denial, cancel
     * or the negative button.
     */
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so successive messages update the same toast object instead
     * of creating new ones.
     */
    private Toast toast = null;
    /**
     * Initial values only; applyToolbarColors, first called from onCreate, overwrites both.
     */
    private int toolbarColor = -536870913;
    private int textColor = -536870913;
    /**
     * True between onServiceConnected and the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop, so onStart and playTrackAt do not
     * issue a second bind while one is outstanding.
     */
    private boolean bindRequested = false;
    /**
     * These flags gate both the entries added in onCreateTrackContextMenu and the matching
     * handlers in onContextItemSelected, so a disabled action is refused even if its id arrives.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the toolbar.
     */
    private boolean shareActionEnabled = true;
    /**
     * Flipped on each blink tick; its value before the flip decides whether the time view is shown
     * or hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that built
     * the activity; track-info results are posted through it.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Rotation read from the default display in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track requested by the launching intent's "AutoPlayTrack" extra, -1 for none;
     * playerConnection or bindPlaylist, whichever has both playlist and service first, consumes it
     * and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService once bound, reconciles its playlist with this screen's one, and
     * carries out any auto-play that was waiting for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and its serviceRef dereferenced; the result can
            // be null, which the later checks allow for.
            Radio81428.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio81428.this.serviceBound = true;
            // The controls are refreshed first so they show what the service is already doing
            // before any auto-play changes it.
            Radio81428.this.updatePlaybackUi();
            // A paused service on this screen's playlist makes the time blink, the same cue the
            // Paused broadcast gives.
            if (Radio81428.this.audioService != null && Radio81428.this.isOwnPlaylistActive()
                    && Radio81428.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio81428.this.startBlinking();
            }
            if (Radio81428.this.playlist != null && Radio81428.this.audioService != null) {
                Playlist servicePlaylist = Radio81428.this.audioService.getPlaylist();
                // A non-empty service playlist that isSameAs ours replaces our instance so index
                // and state match what is playing; a null or empty one receives ours; a different
                // non-empty one is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio81428.this.playlist.isSameAs(servicePlaylist)) {
                        Radio81428.this.playlist = servicePlaylist;
                        // Every hand-over of a playlist to the service in this class also sets
                        // playerType to 3.
                        Radio81428.this.audioService.playerType = 3;
                        Radio81428.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio81428.this.set_rv.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio81428.this.audioService.setPlaylist(Radio81428.this.playlist);
                    Radio81428.this.audioService.playerType = 3;
                    Radio81428.this.audioService.setAutoPlay(false);
                }
                // An explicit track takes priority over autoPlayPending; the early return skips
                // the pending check, whose flag is cleared here as well.
                if (Radio81428.this.autoPlayTrack >= 0) {
                    Radio81428.this.playTrackAt(Radio81428.this.autoPlayTrack);
                    Radio81428.this.autoPlayTrack = -1;
                    Radio81428.this.autoPlayPending = false;
                    return;
                }
                if (Radio81428.this.autoPlayPending) {
                    Radio81428.this.playTrackAt(0);
                    Radio81428.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio81428.this.serviceBound = false;
        }
    };

    /**
     * Connects to AudioCacheService; on connection it selects the cache files, and on
     * disconnection it drops the cache state tied to the binding.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio81428.this.audioCache = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio81428.this.cacheServiceBound = true;
            // The shared cache file is selected before the activity's own cache file is requested
            // to load.
            Radio81428.this.audioCache.switchToFile("audio_cache.dat");
            Radio81428.this.audioCache.requestLoad("Radio81428_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio81428.this.cacheServiceBound = false;
            Radio81428.this.cacheObserver = null;
        }
    };

    /**
     * Each tick toggles the time view, making it blink while playback is paused; startBlinking and
     * stopBlinking drive it, and stopBlinking leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio81428.this.timeView != null) {
                // Starting from blinkVisible false, the first tick hides the view and the second
                // shows it again.
                if (Radio81428.this.blinkVisible) {
                    Radio81428.this.timeView.setVisibility(View.VISIBLE);
                } else {
                    Radio81428.this.timeView.setVisibility(View.INVISIBLE);
                }
                Radio81428.this.blinkVisible = !Radio81428.this.blinkVisible;
            }
        }
    });

    /**
     * Updates the time display once and, while the service is playing, reposts itself one second
     * later; the chain ends on the first run after playback stops, and onStop removes it from the
     * time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio81428.this.audioService != null) {
                if (Radio81428.this.pb != null) {
                    int position = Radio81428.this.audioService.getPosition();
                    // A position of -1 means the service has none, so the text falls back to
                    // "0:00".
                    if (position != -1) {
                        Radio81428.this.pb.setProgress(position);
                        Radio81428.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio81428.this.pb.setProgress(position);
                        Radio81428.this.setTimeText("0:00");
                    }
                    if (Radio81428.this.audioService.isPlaying()) {
                        Radio81428.this.pb.postDelayed(Radio81428.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without the seek bar only the time text is updated, and the next run is posted
                // on the time view instead.
                int position = Radio81428.this.audioService.getPosition();
                if (position != -1) {
                    Radio81428.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio81428.this.setTimeText("0:00");
                }
                if (Radio81428.this.audioService.isPlaying()) {
                    Radio81428.this.timeView.postDelayed(Radio81428.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: its title, details in parentheses when any exist, the
     * uri after it for remote items, or the bare uri when there is no title, all placed into the
     * listening_to string.
     */
    private String buildNowPlayingLabel(final AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only if at least one detail is present; empty strings count
                // as absent.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    // With artist "A", no album and year "1999", details become "Song (A, 1999)";
                    // the album is inserted between them when present.
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get a space and their uri after the title, so the shared text
                // carries the stream address.
                label = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                // An untitled item falls back to its uri; if that is also empty the label stays
                // "".
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    label = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, label);
    }

    /**
     * Asks for storage write access before setting track n2 as sound type n (1 ringtone, 2
     * notification, 3 alarm). When granted, the type is applied at once; otherwise the system
     * request, with n as request code, finishes in onRequestPermissionsResult, after an
     * explanation dialog when the system says one is due.
     */
    private void requestAudioTypePermission(final int n, final int n2) {
        this.pendingPermissionType = n;
        this.pendingItemIndex = n2;
        final String s = "android.permission.WRITE_EXTERNAL_STORAGE";
        // checkSelfPermission returns 0 for PERMISSION_GRANTED, so any other value means access is
        // missing.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, s) != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, s)) {
                final String s2 = this.getString(R.string.file_save_permission_request);
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        // -2 and -1 are the negative and positive button codes; only the positive
                        // button goes on to the system request, everything else abandons the
                        // pending action.
                        switch (which) {
                            case -2: {
                                Radio81428.this.pendingPermissionType = -1;
                                Radio81428.this.pendingItemIndex = -1;
                                return;
                            }
                            case -1: {
                                // The request code is the stored pending type, which still equals
                                // n here, so onRequestPermissionsResult can tell the three sound
                                // types apart.
                                ActivityCompat.requestPermissions(Radio81428.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio81428.this.pendingPermissionType);
                                return;
                            }
                            default: {
                                Radio81428.this.pendingPermissionType = -1;
                                Radio81428.this.pendingItemIndex = -1;
                                return;
                            }
                        }
                    }
                };
                final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Radio81428.this.pendingPermissionType = -1;
                        Radio81428.this.pendingItemIndex = -1;
                    }
                };
                this.showPermissionDialog(s2, listener, onCancelListener);
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, n);
        } else {
            // Menu type 3 maps to setAsAudioType type 4, the value getAudioTypeName knows as alarm
            // sound; other values apply nothing but still clear the pending fields.
            switch (n) {
                default:
                    break;
                case 3:
                    this.setAsAudioType(n2, 4);
                    break;
                case 2:
                    this.setAsAudioType(n2, 2);
                    break;
                case 1:
                    this.setAsAudioType(n2, 1);
                    break;
            }
            this.pendingPermissionType = -1;
            this.pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, giving n as the maximum age in
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(final long n) {
        final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio81428.PlaylistManager.action.LOAD", (Uri) null, (Context) this, Radio81428_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio81428_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * Finishes a live-stream lookup: the task and item are cleared at once so a state save no
     * longer reports a lookup in progress, then the main thread swaps progress dialog 3 for
     * details dialog 2.
     */
    private void onTrackInfoReady(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is removed rather than dismissed so the next lookup builds a new
                    // one through onCreateDialog.
                    Radio81428.this.removeDialog(3);
                    Radio81428.this.fillTrackInfo(item, info);
                    Radio81428.this.trackInfoScrollY = 0;
                    Radio81428.this.trackInfoShowing = true;
                    Radio81428.this.showDialog(2);
                    Radio81428.this.differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to our playlist and to the service's, persists it under
     * "PLAYLIST_MODE" with a synchronous commit, and toasts the message when one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        final SharedPreferences settingsPrefs = this.getSettingsPrefs();
        if (settingsPrefs != null) {
            final SharedPreferences.Editor edit = settingsPrefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Sets the repeat mode through the service's setter and directly on our playlist, persists it
     * under "REPEAT_MODE", and toasts the message when given.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        final SharedPreferences settingsPrefs = this.getSettingsPrefs();
        if (settingsPrefs != null) {
            final SharedPreferences.Editor edit = settingsPrefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Fills the dialog fields for a live stream. With real info the song title follows the item
     * title after a blank line, and a status block lists online state, listeners, peak, maximum
     * and bitrate on separate lines. Artist, album and year are cleared so the dialog hides those
     * sections.
     */
    private void fillTrackInfo(final AudioItem item, final StreamInfo info) {
        String trackInfoShoutcastValue;
        // StreamInfo.empty() is compared by reference, so only that exact object takes the
        // fallback branch along with null.
        if (info != null && info != StreamInfo.empty()) {
            final String systemProperty = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.title + systemProperty + systemProperty + info.getSongTitle();
            } else {
                this.trackInfoTitle = item.title;
            }
            trackInfoShoutcastValue = new StringBuilder()
                    .append(this.getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(systemProperty)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(systemProperty)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(systemProperty)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(systemProperty)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            this.trackInfoTitle = item.title;
            trackInfoShoutcastValue = "";
        }
        this.trackInfoShoutcast = trackInfoShoutcastValue;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which code; a cancel
     * goes to the separate cancel listener.
     */
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only when b is true and the service plays this screen's playlist; otherwise
     * play is shown. The buttons are looked up lazily because onStop and the layout can leave the
     * fields empty.
     */
    private void updatePlayPauseButtons(final boolean b) {
        final boolean b2 = b && this.isOwnPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks that the cache service is bound and that the file it maps fileName to exists on disk.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCache != null && fileName != null && fileName.length() > 0
                && new File(this.audioCache.getItemPath(fileName)).exists();
    }

    /**
     * True for a non-null uri that is not the last stream known to return no info; it lets
     * onPrepareDialog skip repeat lookups of that stream.
     */
    private boolean differsFromLastBadHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Records the pending sound type and track, then explains the need and opens the system
     * write-settings screen for this package; the return arrives in onActivityResult with request
     * code 50.
     */
    private void requestWriteSettingsPermission(final int n, final int n2) {
        this.pendingPermissionType = n;
        this.pendingItemIndex = n2;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -2: {
                        Radio81428.this.pendingPermissionType = -1;
                        Radio81428.this.pendingItemIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                        Radio81428.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Radio81428.this.pendingPermissionType = -1;
                        Radio81428.this.pendingItemIndex = -1;
                        return;
                    }
                }
            }
        };
        final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                Radio81428.this.pendingPermissionType = -1;
                Radio81428.this.pendingItemIndex = -1;
            }
        };
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), listener, onCancelListener);
    }

    /**
     * Hands newPlaylist to the service while keeping its place. If the service holds a playlist
     * that is not ours but isSameAs the new one, the current index moves over; if the service
     * holds an unrelated playlist nothing is handed over. The service's playback state is copied
     * before the hand-over.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.equals(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    // The service's own index is trusted only if the item there is the one it
                    // reports as current; otherwise the current item is searched in the new list,
                    // first as an item and then by uri.
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem item = this.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup that failed leaves index at -1, which isValidIndex is expected to
                    // reject, so the new list keeps its own position.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored; the shared Toast is created on first use with empty text and
     * then retargeted.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Resolves the toolbar colour, from the toolbar_theme attribute when n is -1 or from n
     * otherwise, derives textColor from the theme's secondary colour, and tints the playback
     * controls and texts. If the attribute is missing while n is -1, the previous toolbarColor is
     * kept.
     */
    private void applyToolbarColors(int n) {
        if (n == -1) {
            final int styleRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (styleRes != 0) {
                n = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, styleRes));
                toolbarColor = n;
            }
        } else {
            toolbarColor = n;
        }
        textColor = toolbarColor;
        final int toolbarStyleRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarStyleRes != 0) {
            textColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarStyleRes), toolbarColor);
        }

        final ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView) findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarColor);
        }
        final TextView textView2 = (TextView) findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.toolbarColor);
        }

        final ImageView imageView3 = (ImageView) findViewById(R.id.stop);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts SetRingtoneService for the track at index with the given type after checks run in
     * order: external storage mounted, playlist present, item found, item not a live stream, and
     * phone support for ringtones. Each failed check ends in a long toast; the service's answer
     * comes back as a local broadcast.
     */
    private void setAsAudioType(final int index, final int type) {
        if (!isExternalStorageReady()) {
            Toast.makeText((Context) this, this.getString(R.string.unable_to_set_no_external_storage, this.getAudioTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem audioItem = null;
            if (this.playlist.isValidIndex(index)) {
                audioItem = this.playlist.getItem(index);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getAudioTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only type 1 needs telephony; notification and alarm sounds pass this check on
                // devices without a phone.
                if (!this.isPhoneAvailable() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent((Context) this, SetRingtoneService.class);
                intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
                return;
            } else {
                Toast.makeText((Context) this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Toast.makeText((Context) this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view on first use, so calls made before the controls exist simply do
     * nothing.
     */
    private void setTimeText(final String text) {
        if (this.timeView == null) {
            this.timeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeView != null) {
            this.timeView.setText(text);
        }
    }

    /**
     * Plays track n of this screen's playlist: moves the playlist cursor, hands the list to the
     * service, and sends the play action with the index. The item comes from the adapter, so
     * nothing happens before bindPlaylist has created one.
     */
    private void playTrackAt(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) this.set_rv.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(n) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            // The play action goes through startService, keeping the service started independently
            // of the binding that onStop releases.
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, (Context) this, this.audioService.getClass());
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Dropping the cached title view makes updatePlaybackUi fetch the now-playing text
            // again, since it sets the title only while this field is null.
            this.trackTitleView = null;
            // When not yet bound, the bind is started and the connection callback refreshes the
            // controls later.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * Stores the text before touching the view, so it is saved and restored even if the title view
     * is not there.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText((CharSequence) text);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display strings; any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getAudioTypeName(final int n) {
        int string = 0;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 2: {
                string = R.string.notification_sound;
                break;
            }
            case 1: {
                string = R.string.ringtone;
                break;
            }
            case 4: {
                string = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(string);
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Requests a fresh expansion: a playlist template with folder, modes and this class name as id
     * is put into the manager's loaded-playlist slot, then EXPAND is sent with the resource array
     * ids and file name. The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, which end
     * the refresh progress started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio81428.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio81428_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio81428/radio_playlist_17";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio81428_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81428_track_files);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81428_track_titles);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81428_track_descriptions);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81428_track_types);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio81428_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED handler does not
        // call savePlaylistFile itself.
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Shows the current playlist, creating the adapter once and then only swapping its playlist,
     * restores the saved scroll position, and then carries out any auto-play request.
     */
    private void bindPlaylist() {
        if (this.set_rv == null) {
            return;
        }
        if (this.set_rv.getAdapter() == null) {
            this.set_rv.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio81428));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) this.set_rv.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        setListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on a different
                // playlist; with autoPlayTrack 2 and the service paused on this same list, nothing
                // restarts but the request is still cleared.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns here and leaves the flag as it is.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean same = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !same)) {
                    this.playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Mode 0 is MODE_PRIVATE; the file name is shared, so modes written here are read by anything
     * using the same name.
     */
    private SharedPreferences getSettingsPrefs() {
        return this.getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", 0);
    }

    /**
     * Shuffle mode by precedence: our playlist, then the service, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Scrolls to the index saved by saveListPosition in this activity's own preferences, or to 0
     * if none was saved.
     */
    private void setListPosition() {
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (-1), plus the
     * playlist's playback state and current track, committed synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            final int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            int listIndex = firstPos;
            if (firstPos == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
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
     * Also forces the time view visible, so stopping mid-cycle never leaves it hidden.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeView != null) {
            this.blinkTimer.stop();
            this.timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service is bound and holds a playlist that isSameAs ours; the UI updates
     * and AudioServiceReceiver act only in that case.
     */
    private boolean isOwnPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 no special grant exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (this.pb == null) {
            this.pb = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.pb != null) {
            this.pb.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * getPhoneType 0 is PHONE_TYPE_NONE; a missing TelephonyManager is treated as a phone being
     * present.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * "mounted" is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageReady() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh action view at once when the menu item exists; otherwise it records the
     * request so onCreateOptionsMenu can start it later.
     */
    private void startRefreshProgress() {
        boolean startWhenReady;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.refreshInProgress = startWhenReady;
    }

    /**
     * Collapses the refresh action if present and drops any deferred start.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Refreshes title, time and play/pause controls from the service, but only while it plays our
     * playlist. The title is refetched only when trackTitleView is null, which playTrackAt and
     * onStop arrange.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isOwnPlaylistActive()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                this.setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeView != null) {
                    // Pending progress posts are removed first, so repeated refreshes keep one
                    // update chain instead of stacking several.
                    this.timeView.removeCallbacks(this.progressUpdater);
                    this.timeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static slot, so it is set before the SAVE intent is
     * sent.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio81428.PlaylistManager.action.SAVE", (Uri) null, (Context) this, Radio81428_PlaylistManager.class);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio81428_playlist.json");
        Radio81428_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative positions are ignored; any other row plays through playTrackAt.
     */
    @Override
    public void onTrackClick(int n) {
        if (n < 0) {
            return;
        }

        playTrackAt(n);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds context entries for the row at position; every entry uses the position as item id so
     * onContextItemSelected knows the track. Group 6 is info, 1 to 3 are the sound types, 4 is
     * share, each subject to its enable flag.
     */
    @Override
    public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check setAsAudioType makes for
            // type 1.
            if (this.ringtoneMenuEnabled && this.isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio81428_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Radio81428.sharedHelper.isReachable((Context) this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 returns from the write-settings screen: if writing is still not allowed the
     * pending action is dropped, otherwise the storage permission step runs with the saved type
     * and index.
     */
    @Override
    public void onActivityResult(final int n, int resultCode, final Intent intent) {
        if (n == 50) {
            if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite((Context) this)) {
                this.pendingPermissionType = -1;
                this.pendingItemIndex = -1;
            } else if (this.pendingPermissionType != -1 && this.pendingItemIndex != -1) {
                this.requestAudioTypePermission(this.pendingPermissionType, this.pendingItemIndex);
            }
        }
        super.onActivityResult(n, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play hands the playlist and its current index to the service;
     * previous and next go through the service when it plays our list, otherwise they only move
     * our playlist's cursor and redraw the rows.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, (Context) this, this.audioService.getClass());
                    int c;
                    if (this.playlist != null) {
                        c = this.playlist.getCurrentIndex();
                    } else {
                        // Without a playlist the play request names track 0.
                        c = 0;
                    }
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", c);
                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                    this.startService(intent);

                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, (Context) this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, (Context) this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isOwnPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), (Uri) null, (Context) this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.set_rv.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText((Context) this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isOwnPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, (Context) this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.set_rv.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText((Context) this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE with a confirming
                // toast.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // check repeat mode and set to next state and toast
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // A null repeat mode counts as OFF, so the first tap then selects ONE_TRACK; the
                // cycle continues to ALL_TRACKS and back to OFF.
                switch (repeatMode) {
                    default: {
                        break;
                    }
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Dispatches row context actions by group id, with the item id holding the track position.
     * Handled groups return true; id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        final int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    // Write-settings access is checked first and storage access second; when the
                    // former is missing, the system screen's result re-enters
                    // requestAudioTypePermission via onActivityResult.
                    if (this.canWriteSettings()) {
                        this.requestAudioTypePermission(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestAudioTypePermission(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestAudioTypePermission(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                break;
            }
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem selected = this.playlist.getItem(itemId);
                        if (selected != null) {
                            // The share text is built from the selected row's item, with the
                            // station name as fallback for an empty label.
                            String s = this.buildNowPlayingLabel(selected);
                            if (s.length() == 0) {
                                s = this.getString(R.string.listening_to, StationNames.getName(this, this.stationIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", s);
                        } else {
                            Toast.makeText((Context) this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText((Context) this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            }
            case 6: {
                if (this.playlist != null) {
                    final AudioItem selected = this.playlist.getItem(itemId);
                    if (selected != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog for
                        // that dialog reads it to start the lookup.
                        this.trackInfoItem = selected;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Downloads the track and plays it afterwards: the play action is wrapped in a
            // PendingIntent that the cache fires when the download finishes, along with a second
            // PendingIntent that reloads the playlist file.
            case 11: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem selected = this.playlist.getItem(itemId);
                // Items that cannot be downloaded and live streams are ignored silently.
                if (selected == null || !selected.isDownloadable() || selected.type.isLiveStream()) {
                    break;
                }
                // Each PendingIntent gets its own code from RequestCodes.next(), so the play and
                // reload intents do not match and replace each other.
                final int requestCode = RequestCodes.next();
                final Playlist currentPlaylist = this.playlist;
                final String title = selected.title;
                final Intent playIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", (Uri) null, (Context) this, AudioService.class);
                playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", itemId);
                playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81428_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
                }
                final Intent loadIntent = Radio81428_PlaylistManager.createLoadIntent((Context) this, "Radio81428_playlist.json");
                playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService((Context) this, RequestCodes.next(), loadIntent, 0));
                final PendingIntent service = PendingIntent.getService((Context) this, requestCode, playIntent, 0);
                if (service != null) {
                    // A bound cache is called directly; otherwise the same request goes as a
                    // DOWNLOAD intent with AUTOPLAY true and the play intent attached.
                    if (this.audioCache != null) {
                        this.audioCache.download(selected.uri, false, true, service);
                    } else {
                        final Intent downloadIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", selected.uri);
                        downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", service);
                        this.startService(downloadIntent);
                    }
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                } else {
                    Toast.makeText((Context) this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case 12: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem selected = this.playlist.getItem(itemId);
                if (selected == null || !selected.isDownloadable() || selected.type.isLiveStream()) {
                    break;
                }
                // Plain download without playback; the intent route sets AUTOPLAY false.
                if (this.audioCache == null) {
                    final Intent downloadIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", selected.uri);
                    downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
                    this.startService(downloadIntent);
                    break;
                }
                this.audioCache.startDownload(selected.uri);
                break;
            }
            // Cancelling needs the bound cache; without it the action does nothing.
            case 13: {
                if (this.playlist == null || this.audioCache == null) {
                    break;
                }
                final AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.audioCache.cancelDownload(selected.uri);
                }
                break;
            }
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the current track of the service's playlist
            // and that playlist isSameAs ours.
            case 16: {
                if (this.audioService != null && this.playlist != null) {
                    final boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, (Context) this, this.audioService.getClass()));
                    }
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null) {
                    final boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, (Context) this, this.audioService.getClass()));
                    }
                }
                break;
            }
            // Resets the cached size of the row's uri to 0, stopping playback first if that row is
            // the one playing; without a bound cache only the current-track case changes anything.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    final boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                    boolean changed = false;
                    if (isCurrent) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.audioCache != null) {
                            this.audioCache.setItemSize(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.audioCache != null) {
                        this.audioCache.setItemSize(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.set_rv.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached copy, directly through the bound cache or through a DELETE intent
            // when unbound.
            case 19: {
                if (this.playlist == null) {
                    break;
                }
                final AudioItem selected = this.playlist.getItem(itemId);
                if (selected == null) {
                    break;
                }
                if (this.audioCache == null) {
                    final Intent deleteIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", selected.uri);
                    this.startService(deleteIntent);
                    break;
                }
                this.audioCache.deleteItem(selected.uri);
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Builds the screen in order: controls inflated and wired, list set up, saved state restored,
     * the launch intent read on a fresh start, the playlist obtained, then volume stream, ad,
     * rotation and colours.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio81428_activity_title);

        ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            viewStub.setInflatedId(-1);
            final View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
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

        set_rv = (RecyclerView) findViewById(R.id.recycler);
        set_rv.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        set_rv.setLayoutManager(layoutManager);

        // Only set if still unset, so a value already present is not overwritten.
        if (this.stationIndex == -1) {
            this.stationIndex = StationNames.getDefaultIndex(this);
        }

        // This local is true when dialog 2 was showing or a lookup was in flight; either way the
        // playlist is loaded with maximum age 0.
        boolean trackInfoShowing = false;
        if (bundle != null) {
            trackInfoShowing = bundle.getBoolean("ShowingTrackInfo");
            this.trackInfoShowing = trackInfoShowing;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                trackInfoShowing = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // replay the requested track.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // If the manager is already loading or expanding, no second request is sent; the pending
        // result reaches the receiver registered in onStart.
        if (!Radio81428_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable((Context) this, R.array.Radio81428_track_types, R.array.Radio81428_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours, so a saved playlist up to a day old is reused; 0 when a
                // dialog was open.
                this.loadPlaylist((this.trackInfoShowing || trackInfoShowing) ? 0L : 86400000L);
            } else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio81428/radio_playlist_17";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources((Context) this, R.array.Radio81428_track_files, R.array.Radio81428_track_titles, R.array.Radio81428_track_descriptions, R.array.Radio81428_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once.
                this.playlist = resourceBuilder.build();

                this.bindPlaylist();
            }
        } else {
            if (bundle == null) {
                // On a fresh start the flags are recomputed here; after recreation the bundle
                // already supplied them.
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable((Context) this, R.array.Radio81428_track_types, R.array.Radio81428_track_files);
            }
            if (Radio81428_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);

        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        applyToolbarColors(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress shown during a lookup; dialog 2 shows the track
     * details and keeps its view in trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog((Context) this);
                progressDialog.setMessage((CharSequence) this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup and removes the
                        // dialog, so a late result does not open the details.
                        if (Radio81428.this.trackInfoTask != null) {
                            Radio81428.this.trackInfoTask.cancel(true);
                            Radio81428.this.trackInfoTask = null;
                            Radio81428.this.trackInfoItem = null;
                            Radio81428.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            case 2: {
                final View inflate = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                this.trackInfoView = inflate;
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(inflate).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio81428.this.trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Radio81428.this.trackInfoShowing = false;
                    }
                }).create();
            }
            default: {
                return super.onCreateDialog(n);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS, keeping the share action on the toolbar.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // A refresh requested before this menu existed is started now that the item can be
        // expanded.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Any running lookup is cancelled and the service reference dropped before the superclass
     * tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * b records whether the item was handled; false passes the item on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b = true;
        switch (menuItem.getItemId()) {
            default: {
                b = false;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText((Context) this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                b = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                b = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                b = false;
                break;
            case R.id.refresh:
                // The scroll position is saved first because bindPlaylist restores it when the
                // expanded playlist arrives.
                this.saveListPosition();
                // get playlist from server
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                String nowPlaying = "";
                // Share text comes from the service's now-playing text, except the no_track
                // placeholder, plus the uri for remote items; otherwise from our playlist's
                // current item; otherwise from the station name.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String text = this.audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    final AudioItem current = this.audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + current.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.buildNowPlayingLabel(this.playlist.getCurrentItem());
                }
                final String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, this.stationIndex)) : nowPlaying;
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                break;
            }
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, (Context) this, this.audioService.getClass()));
                    break;
                }
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
        }
        return b || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saving here keeps the scroll position and player state even if the activity is killed while
     * in the background.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each details section is shown or hidden according to its field. For dialog 3,
     * the lookup for trackInfoItem starts: stream info for live streams, asset metadata for
     * bundled files, URL metadata otherwise.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (this.trackInfoShowing && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String s;
                    // An empty or missing title shows the track_has_no_title string.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        s = this.trackInfoTitle;
                    } else {
                        s = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText((CharSequence) s);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText((CharSequence) this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText((CharSequence) this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText((CharSequence) this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText((CharSequence) this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText((CharSequence) this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView view = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (view != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling at once would be limited by the old content height.
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    view.scrollTo(0, Radio81428.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                        return;
                    }
                }
            }
        } else if (n == 3) {
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                // Live streams are queried only if their uri is not the last one that returned no
                // info; that one goes straight to the dialog with empty info.
                if (item.type.isLiveStream()) {
                    if (this.differsFromLastBadHtml(item.uri)) {
                        this.trackInfoItem = item;
                        final StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStreamInfo(final StreamInfo info) {
                                if (info == null) {
                                    // A null answer records the uri, so the next info request for
                                    // this stream opens the dialog without querying.
                                    Radio81428.this.lastBadHtml = item.uri;
                                }
                                Radio81428.this.onTrackInfoReady(item, info);
                            }
                        };
                        final StreamInfoTask streamTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    this.onTrackInfoReady(item, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = item;
                final TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        Radio81428.this.trackInfoTask = null;
                        Radio81428.this.trackInfoItem = null;
                        Radio81428.this.removeDialog(3);
                        // The item title is used when the metadata has no title; with no metadata
                        // at all, artist, album and year are blank and those sections are hidden.
                        Radio81428.this.trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                        Radio81428.this.trackInfoAlbum = info != null ? info.album : "";
                        Radio81428.this.trackInfoArtist = info != null ? info.artist : "";
                        Radio81428.this.trackInfoYear = info != null ? info.year : "";
                        Radio81428.this.trackInfoShoutcast = "";
                        Radio81428.this.trackInfoDescription = item.description;
                        Radio81428.this.trackInfoScrollY = 0;
                        Radio81428.this.trackInfoShowing = true;
                        Radio81428.this.showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(listener);
                    this.trackInfoTask = assetTask;
                    try {
                        final String uri = item.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : "Radio81428/radio_playlist_17";
                        // With folder "Radio81428/radio_playlist_17" and uri "a.mp3" the asset
                        // path is "Radio81428/radio_playlist_17/a.mp3"; a null or empty folder
                        // leaves the uri alone.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Radio81428.this.onTrackInfoReady(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                final UrlInfoTask urlTask = new UrlInfoTask(listener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to look up, the progress dialog is removed instead of staying open.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Radio81428.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu sound types; index 0 of the results equal to 0 means granted, and
     * type 3 maps to sound type 4. Pending fields are cleared on every path, including denial.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsAudioType(this.pendingItemIndex, 1);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsAudioType(this.pendingItemIndex, 4);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setAsAudioType(this.pendingItemIndex, 2);
                }
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For expandable playlists, a manager status of EXPANDED starts a new expansion and SAVED
     * reloads the file if it is at most a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            final PlaylistStatus playlistManagerStatus = Radio81428_PlaylistManager.readStatus(this);
            if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistManagerStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the keys onCreate reads back; the dialog scroll is taken from the live view only
     * while dialog 2 is showing, otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
        if (this.trackInfoShowing && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds to AudioService unless bound or binding, then registers the three local receivers,
     * each only if not already registered, and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio81428.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio81428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio81428.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio81428.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio81428.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache reconciliation, unbinds, unregisters the receivers, and stops the progress chain and
     * refresh indicator.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio81428_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            // The service reference stays set after unbinding; serviceBound and bindRequested
            // reset so the next onStart binds again.
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.timeView != null) {
            this.timeView.removeCallbacks(this.progressUpdater);
        }
        // Cached views are cleared so they are looked up again, and the title refetched, after the
        // next start.
        this.trackTitleView = null;
        this.pb = null;
        this.stopRefreshProgress();
    }

    /**
     * A swatch colour of -1 leaves the controls' background alone; the control colour goes to
     * applyToolbarColors, where -1 means take the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int swatchControlColor) {
        if (swatchColor != -1) {
            this.toolbarSwatch = swatchColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarSwatch);
            }
        }
        applyToolbarColors(swatchControlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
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
     * Applies manager results: a loaded or expanded playlist replaces ours while keeping the
     * user's repeat and shuffle modes, a missing file triggers expansion, and an expansion error
     * ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.qualato.Heavy.Metal.Radio.Radio81428.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it checks whether the service held the
                // old playlist or none and should therefore receive the new one.
                boolean shouldStartNewPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loaded = Radio81428_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    bindPlaylist();
                    // The loaded playlist is saved back so the file matches the modes just
                    // applied.
                    savePlaylistFile();
                    if (shouldStartNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isOwnPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.qualato.Heavy.Metal.Radio.Radio81428.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt by expansion instead.
                Radio81428.this.expandPlaylist();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio81428.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean shouldStartNewPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist expanded = Radio81428_PlaylistManager.getLoadedPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    bindPlaylist();
                    if (shouldStartNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("com.qualato.Heavy.Metal.Radio.Radio81428.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist has been saved
            } else if ("com.qualato.Heavy.Metal.Radio.Radio81428.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // valueOf throws if the status string names no PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_EXPANDING: {
                            stopRefreshProgress();
                            break;
                        }
                        default:
                            break;
                    }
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
     * Mirrors service broadcasts onto the controls, ignoring all of them while the service plays
     * another playlist. State changes set buttons, blinking and progress; position changes move
     * the time; text changes set the title; errors show their message there.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio81428.this.isOwnPlaylistActive()) {
                return;
            }
            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    case Preparing: {
                        if (Radio81428.this.audioService != null) {
                            Radio81428.this.setTrackTitle(Radio81428.this.audioService.getNowPlayingText());
                        }
                        Radio81428.this.updatePlayPauseButtons(true);
                        Radio81428.this.stopBlinking();
                        if (Radio81428.this.pb != null) {
                            Radio81428.this.pb.setProgress(0);
                        }
                        Radio81428.this.setTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Radio81428.this.resetProgress();
                        Radio81428.this.updatePlayPauseButtons(false);
                        Radio81428.this.stopBlinking();
                        // Stopping blanks the title unless it already shows the no_track
                        // placeholder.
                        if (Radio81428.this.statusText != null && !Radio81428.this.statusText.equals(Radio81428.this.getString(R.string.no_track))) {
                            Radio81428.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi restarts the one-second progress chain, which ends on
                        // its own when playback stops.
                        Radio81428.this.updatePlaybackUi();
                        Radio81428.this.updatePlayPauseButtons(true);
                        Radio81428.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Radio81428.this.updatePlayPauseButtons(false);
                        Radio81428.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after any state change so their playing markers follow the
                // service.
                final RecyclerView.Adapter adapter = Radio81428.this.set_rv.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio81428.this.pb != null) {
                    // The position defaults to 0 when the extra is missing.
                    final int intExtra = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    Radio81428.this.pb.setProgress(intExtra);
                    Radio81428.this.setTimeText(TimeFormatter.format(intExtra));
                    return;
                }
                final int intExtra2 = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                Radio81428.this.setTimeText(TimeFormatter.format(intExtra2));
            } else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String stringExtra2 = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track placeholder; non-empty text is blanked while the
                // service is stopped and the title is not the placeholder, matching the Stopped
                // handling.
                if (stringExtra2 != null && stringExtra2.length() != 0) {
                    if (Radio81428.this.audioService != null && Radio81428.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio81428.this.statusText != null && !Radio81428.this.statusText.equals(Radio81428.this.getString(R.string.no_track))) {
                        stringExtra2 = "";
                    }
                } else {
                    stringExtra2 = Radio81428.this.getString(R.string.no_track);
                }
                Radio81428.this.setTrackTitle(stringExtra2);
            } else if (!"com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action) && "com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                if (stringExtra3 != null) {
                    Radio81428.this.setTrackTitle(stringExtra3);
                }
            }
        }
    }

    /**
     * Reconciles the cache state of every playlist item in the background; activity must be set
     * before execution. It returns true when it changed anything, and onPostExecute then redraws
     * the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio81428 activity;

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = activity.playlist;
            boolean b = false;
            if (playlist != null && activity.audioCache != null) {
                // The flag gates pinning: cached files are pinned or kept pinned only while
                // NetworkState.isWifi() is true and the file exists.
                final boolean storageReady = NetworkState.isWifi();
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    final boolean ownPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so no row here counts as current.
                    final AudioItem current = ownPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    b = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        final AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            final String uri = track.uri;
                            final boolean isCurrent = AudioItem.areSame(track, current);
                            if (activity.audioCache.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCache.getItem(uri);
                                // A pinned item loses its pin when the flag is false or the file
                                // is gone; an unpinned downloaded item is pinned in the opposite
                                // case, or else reset to NONE.
                                if (cacheItem.pinned) {
                                    if (!(storageReady && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCache.setItemPinned(uri, false);
                                        b = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCache.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCache.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    b = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is downloadable and not live; a row marked playing
                                // or streaming but not current is set to STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCache.startDownload(track.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!ownPlaylist || !isCurrent)) {
                                    activity.audioCache.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            // The current item's cache state follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other state leaves
                            // it untouched and does not count as a change.
                            if (ownPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCache.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCache.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCache.setItemState(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                b = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the pin reconciliation runs; playback states
                    // are not touched.
                    final int count = activity.playlist.size();
                    b = false;
                    for (int j = 0; j < count && !this.isCancelled(); ++j) {
                        final AudioItem track = activity.playlist.getItem(j);
                        if (track != null) {
                            final String uri = track.uri;
                            if (activity.audioCache.hasItem(uri)) {
                                final CacheItem cacheItem = activity.audioCache.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCache.setItemPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCache.setItemPinned(uri, true);
                                    } else {
                                        activity.audioCache.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                b = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService audioCache = activity.audioCache;
            }
            return b;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            // Rows are redrawn only if the task was not cancelled and reported a change.
            final Boolean b = (Boolean) o;
            if (!this.isCancelled() && b && activity.set_rv != null) {
                final RecyclerView.Adapter adapter = activity.set_rv.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
