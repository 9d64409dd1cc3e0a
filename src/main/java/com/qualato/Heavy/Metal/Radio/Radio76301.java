/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives a separately running AudioService. Commands go to the service as intents passed to
 * startService, while a bound connection lets the activity read the service's state and hand it a
 * playlist. The playlist is either built from resource arrays in onCreate or, when expandable,
 * loaded, expanded and saved by Radio76301_PlaylistManager, whose results come back as local
 * broadcasts that swap the list and sync it into the service. Receivers and the service binding
 * are set up in onStart and torn down in onStop. Context-menu actions, keyed by group id with the
 * track position as item id, set ringtones after permission round trips, share text, show a
 * track-info dialog or manage the audio cache.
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
 * The activity itself handles the control buttons' clicks and the list adapter's track-click and
 * context-menu callbacks, which is why it passes itself three times when refreshList creates the
 * PlaylistAdapter.
 */
public class Radio76301 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

    /**
     * Taken from the binder's service reference in playbackConnection and cleared in onDestroy; it
     * stays null until binding completes, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * When true, refreshList and onServiceConnected start track 0 if the service is free; both
     * clear it once it has been handled.
     */
    private boolean refreshPending;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheTask adHelper;
    /**
     * The list shown in the RecyclerView. It is replaced when the playlist manager reports a load
     * or expansion, and when the bound service already holds an equivalent list, by the service's
     * own instance.
     */
    private Playlist playlist;
    /**
     * Track chosen before a permission prompt, kept with pendingRequestCode so the asynchronous
     * result callbacks know which track to act on; -1 means nothing is pending.
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;


    /**
     * serviceBound is true only between onServiceConnected and unbinding; serviceBinding marks a
     * bindService call already in flight. Together they stop onStart and playTrack from binding
     * twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches: the context menu only offers ringtone, notification, alarm and share
     * entries whose switch is on, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by the blinkTimer runnable on every tick so the time label alternates between shown
     * and hidden while paused.
     */
    private boolean blinkVisible = false;
    /**
     * True when the track list must be expanded by the playlist manager rather than built
     * directly; saved with the instance state and decides whether onRestart reloads and onStop
     * saves the playlist.
     */
    private boolean playlistExpandable;
    private int displayRotation = -1;
    private int toolbarSwatchColor;

    /**
     * Used both to remember the first fully visible row in preferences and to scroll back to it
     * after the adapter gets a new playlist.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item; spinner requests made before that are
     * remembered in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;


    /**
     * Last text given to setTrackTitle, saved and restored with the instance state; several
     * branches compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * A live-stream URI for which isNewHtml returns false, so no new StreamInfoTask is started for
     * it; volatile because task callbacks may read it from another thread. Saved under the key
     * "LastBad7Html".
     */
    private volatile String lastBadHtml;


    /**
     * needRefreshAction keeps the refresh action in the options menu; startProgressWhenReady
     * records that the spinner was asked for before the menu item existed, so onCreateOptionsMenu
     * shows it later.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;

	private static boolean firstRun = true;
    /**
     * One Toast kept for shuffle and repeat messages, so quick repeated taps replace its text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh start;
     * -1 means none. It is consumed once by refreshList or onServiceConnected.
     */
    private int autoPlayTrack = -1;

    /**
     * Passed to StationNames.getName to name the station in share text when no track title is
     * available; -1 means unset and onCreate replaces it with StationNames.getDefaultIndex.
     */
    int accentColor = -1;
    /**
     * Starting values only; applyToolbarColor overwrites both from the theme or from the toolbar
     * swatch before any control is tinted.
     */
    private int tintColor = -536870913;
    private int tintColorAlt = -536870913;

    private boolean cacheBound;

    /**
     * Builds the share line for one item. Present parts are joined inside parentheses after the
     * title: title "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)". Remote
     * items also get their URI appended after a space. With no title the URI alone is used, and a
     * null item gives an empty part. The result is always wrapped in the listening_to format
     * string.
     */
    private String getListeningTitle(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String artistText = item.artist;
                String albumText = item.album;
                String yearText = item.year;
                boolean hasArtist = (artistText != null && artistText.length() > 0);
                boolean hasAlbum = (albumText != null && albumText.length() > 0);
                boolean hasYear = (yearText != null && yearText.length() > 0);
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title is never followed by "()".
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackTitle += " (";
                    if (hasArtist)
                    {
                        trackTitle += artistText;
                        if (hasAlbum)
                            trackTitle += ", " + albumText;
                        if (hasYear)
                            trackTitle += ", " + yearText;
                    }
                    else if (hasAlbum)
                    {
                        trackTitle += albumText;
                        if (hasYear)
                            trackTitle += ", " + yearText;
                    }
                    else if (hasYear)
                        trackTitle += yearText;
                    trackTitle += ")";
                }
                if (item.isRemote())
                {
                    if (trackTitle.length() > 0)
                        trackTitle += " ";
                    trackTitle += item.uri;
                }
                title = trackTitle;
            }
            else
            {
                // Only reached when the title is null or empty; an item with neither title nor URI
                // leaves the title part as "".
                String url = item.uri;
                if (url != null && url.length() > 0)
                    title = item.uri;
            }
        }
        return getString(R.string.listening_to, title);
    }

    /**
     * Obtained in onCreate; all three receivers are registered on it in onStart, so only
     * broadcasts sent locally inside the app reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private int pendingRequestCode = -1;
    /**
     * Codes 1 to 3 act both as runtime-permission request codes and as the key that chooses the
     * RingtoneManager type; 50 is the activity-result code for the system write-settings screen.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Set when cacheConnection connects. When it is null, the context-menu cache actions fall back
     * to sending intents to AudioCacheService with startService.
     */
    private AudioCacheService audioCacheService;

    /**
     * Second stage of setting a sound, reached once WRITE_SETTINGS is available. The request code
     * and track are stored first because the rationale dialog and onRequestPermissionsResult
     * finish asynchronously and read them back. If storage permission is already granted, the
     * matching setAsRingtone runs at once and the pending pair is cleared.
     */
    private void setAsSoundWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED)
        {
            // When Android says a rationale should be shown, a dialog explains the request first;
            // only its OK button goes on to the system prompt, using the stored
            // pendingRequestCode.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                            {
                                ActivityCompat.requestPermissions(Radio76301.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            }
                            // Also reached for the Cancel button, because showPermissionDialog
                            // wires the same listener to both buttons; declining drops the pending
                            // track.
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        requestCode);
            }
        }
        else
        {
            // Maps the request code to a RingtoneManager type: 1 is ringtone, 2 notification and 3
            // alarm; any other code does nothing.
            switch (requestCode)
            {
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after a direct run so a later onActivityResult cannot replay the same
            // request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Refreshes the time label and the play/pause buttons, but only when the service is bound and
     * is playing this activity's list. A position of -1 is shown as "0:00". While playing,
     * progressUpdater is removed and then reposted, so exactly one copy stays scheduled, one
     * second ahead.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlaylistActive())
        {
            if (audioService.hasTrack())
            {
                // trackTitleView is null only before setTrackTitle first finds the view, or after
                // playTrack or onStop clears it, so the now-playing text is reloaded once after
                // those events.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int p = audioService.getPosition();
                setCurrentTimeText(p != -1 ? TimeFormatter.format(p) : "0:00");
                if (audioService.isPlaying())
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
                setCurrentTimeText("0:00");
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Runs each second while audio plays: reads the service position into the seek bar, if there
     * is one, and the time label, then reposts itself only if still playing, so pausing or
     * stopping ends the loop without extra bookkeeping.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int p = audioService.getPosition();
                    // getPosition returns -1 when there is no position; the label then shows
                    // "0:00" instead of a formatted negative time.
                    if (p != -1)
                    {
                        seekBar.setProgress(p);
                        setCurrentTimeText(TimeFormatter.format(p));
                    }
                    else
                    {
                        seekBar.setProgress(p);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int p = audioService.getPosition();
                    if (p != -1)
                        setCurrentTimeText(TimeFormatter.format(p));
                    else
                        setCurrentTimeText("0:00");
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Looks up the time label lazily, since the controls come from a ViewStub and onStop can run
     * before any lookup; a missing view is ignored.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Uses the same click listener for OK and Cancel, which tell the buttons apart by the which
     * argument; the cancel listener covers back presses and taps outside the dialog.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener l, DialogInterface.OnCancelListener c)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, l).setNegativeButton(android.R.string.cancel, l).setOnCancelListener(c).create().show();
    }

    /**
     * On API 23 and later WRITE_SETTINGS needs the user's explicit grant, so
     * Settings.System.canWrite is asked; on older versions the permission is granted at install,
     * so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean rc;
        if (Build.VERSION.SDK_INT >= 23)
        {
            rc = android.provider.Settings.System.canWrite(this);
        }
        else
            rc = true;
        return rc;
    }

    /**
     * First stage of setting a sound when WRITE_SETTINGS is missing. It stores the pending pair,
     * explains the need, and on OK opens the system write-settings screen for this package with
     * startActivityForResult. onActivityResult then resumes the chain through
     * setAsSoundWithPermission, which still checks storage permission.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Returns true when no TelephonyManager is available and false only when the phone type is
     * PHONE_TYPE_NONE; it hides and refuses the ringtone option on devices without telephony.
     */
    private boolean isPhoneCapable()
    {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null)
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return result;
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator. If the menu has not
     * been created yet, the request is remembered so onCreateOptionsMenu can call this again.
     */
    private void setRefreshSpinnerVisible()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    /**
     * Clears the deferred flag too, so a menu rebuilt after this will not bring the spinner back.
     */
    private void hideRefreshSpinner()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * Only the write-settings result is handled here. The user may have left the screen without
     * granting, so canWriteSettings is checked again; on success and with both pending values set,
     * the storage-permission stage starts, otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setAsSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(final View v)
    {
        if (v == null)
            return;
        final int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent player = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                player.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", playlist != null
                        ? playlist.getCurrentIndex() : 0);
                player.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                startService(player);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent player = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(player);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent player = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(player);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service is playing another list, previous only moves this list's selection
            // and redraws the rows; nothing is played.
            if (isPlaylistActive())
            {
                Intent player = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(player);
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlaylistActive())
            {
                Intent player = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(player);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between the two modes: SEQUENTIAL becomes SHUFFLE, and any other mode
            // becomes SEQUENTIAL.
            Playlist.ShuffleMode mode = getShuffleMode();
            if(mode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing playlist
            // or null mode as OFF; each step is also sent to the service and persisted by
            // setRepeatMode.
            Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The running track-info lookup, whichever task type it is; cancelled in onDestroy and when
     * the progress dialog is cancelled, and cleared by the result callbacks.
     */
    private TrackInfoTask infoTask;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTrackClick(int position)
    {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio76301_activity_title);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Lowercases the fixed "Radio" and appends a suffix, so it always returns "radio_event".
     */
    private static String getEventName()
    {
        String eventName = "Radio";
        eventName = eventName.toLowerCase();
        return eventName + "_event";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The item id is the track position and the group id the action, both set by
     * onCreateTrackContextMenu. An id of -1 or an unknown group goes to super; every group handled
     * here returns true, even when its guard made it do nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id != -1)
        {
            int group = item.getGroupId();
            Intent intent;
            switch (group)
            {
                // Groups 1 to 3 each check their feature switch, then need WRITE_SETTINGS before
                // the storage permission; without the first, requestWriteSettingsPermission starts
                // the longer chain with the same request code.
                case 1:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            setAsSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                                    id);
                        else
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE,
                                    id);
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            setAsSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION,
                                    id);
                        else
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION,
                                    id);
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            setAsSoundWithPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM,
                                    id);
                        else
                            requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM,
                                    id);
                    }
                    break;
                // Shares the selected track as plain text through an ACTION_SEND chooser. The
                // station-name fallback applies only when the built text is empty; a missing
                // playlist or item shows an error toast and starts nothing.
                case 4:
                    if (shareEnabled)
                    {
                        intent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(id);
                            if (selectedItem != null)
                            {
                                String trackTitle = getListeningTitle(selectedItem);

                                if (trackTitle.length() == 0)
                                {
                                    trackTitle = getString(R.string.listening_to,
                                            StationNames.getName(this, accentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Stores the selected item and opens the progress dialog; the lookup itself starts
                // in onPrepareDialog for DIALOG_GETTING_INFO, which reads pendingItem.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null)
                        {
                            pendingItem = selected;
                            showDialog(DIALOG_GETTING_INFO);
                        }
                    }
                    break;
                // Downloads the track and plays it when the download finishes; only downloadable
                // items that are not live streams qualify. A PendingIntent for the service's PLAY
                // action carries the track index, player type 3, playlist id, manager prefix and
                // title, plus another PendingIntent that reloads the saved playlist file. Each
                // gets a fresh RequestCodes.next() code, so it is not merged with an earlier
                // PendingIntent built from an equal intent.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                        {
                            int operationId = RequestCodes.next();
                            Playlist q = playlist;
                            String t = selected.title;
                            Intent playerIntent = new Intent(
                                    "com.qualato.Heavy.Metal.Radio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playerIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", id);
                            playerIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                            if (q != null)
                                playerIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", q.id);
                            playerIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio76301_PlaylistManager.getActionPrefix());
                            if (t != null && !t.isEmpty())
                                playerIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", t);
                            Intent loadIntent = Radio76301_PlaylistManager.newLoadIntent(this,
                                    "Radio76301_playlist.json");
                            int loadRequestCode = RequestCodes.next();
                            PendingIntent pi =
                                    PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                            playerIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
                                    pi);

                            PendingIntent playerPendingIntent =
                                    PendingIntent.getService(this, operationId, playerIntent, 0);
                            if (playerPendingIntent != null)
                            {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY true hands it the same player
                                // PendingIntent.
                                if (audioCacheService != null)
                                    audioCacheService.download(selected.uri, false,
                                            true, playerPendingIntent);
                                else
                                {
                                    intent = new Intent(
                                            "com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", selected.uri);
                                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT",
                                            playerPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                                Toast.makeText(this,
                                        com.qualato.Heavy.Metal.Radio.R.string
                                                .error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Same eligibility as group 11 but without autoplay: either a DOWNLOAD intent with
                // AUTOPLAY false or a direct startDownload.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream())
                        {
                            if (audioCacheService == null )
                            {
                                intent = new Intent(
                                        "com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
                                        selected.uri);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                            else
                                audioCacheService.startDownload(selected.uri);
                        }
                    }
                    break;
                // Cancelling requires the bound cache service; unlike download and delete there is
                // no intent fallback, so nothing happens while it is unbound.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null)
                        {
                            audioCacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Groups 14 and 15 both just play the track at the item's position.
                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the service is playing this list and the chosen row
                // is its current track; autoplay is turned off first.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Resets the cached size of the track to 0. If the track is the one the service is
                // playing from this list, playback is stopped first; otherwise the size is reset
                // only when the cache service is bound. Rows are redrawn only when one of these
                // branches ran.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean audioServiceUpdated = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getUri(id), 0);
                            audioServiceUpdated = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(id), 0);
                            audioServiceUpdated = true;
                        }

                        if (audioServiceUpdated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached copy, directly through the bound service or by a DELETE
                // intent with the item's URI.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(id);
                        if (selected != null)
                        {
                            if (audioCacheService == null )
                            {
                                intent = new Intent(
                                        "com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
                                        selected.uri);
                                startService(intent);
                            }
                            else
                                audioCacheService.deleteItem(selected.uri);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else
            return super.onContextItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info lookup so its callback cannot show a dialog on a destroyed
     * activity, and drops the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Only one permission is ever requested, so the first grant result decides. The stored
     * pendingTrackIndex names the track, because the result callback only carries the request
     * code. The pending pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed here. The manager's saved status decides: EXPANDED
     * starts a new expansion, SAVED reloads the stored file if it is at most 24 hours old
     * (86,400,000 ms); any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Radio76301_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000); // 24 hours
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle b)
    {
        super.onRestoreInstanceState(b);
    }

    /**
     * Asks the playlist manager service to read the saved JSON list. A max age of 0 comes from
     * onCreate when track info was showing. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent loadIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.action.LOAD",
                null, this, Radio76301_PlaylistManager.class);
        loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
                "Radio76301_playlist.json");
        loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);
        startService(loadIntent);
    }

	
    /**
     * Result handler for live-stream lookups. The dialog work is posted to the Handler created
     * with the activity, so it runs on the main thread wherever the callback arrives. With real
     * stream info, the title becomes the item title plus two line separators plus the song title
     * when one exists, and the status, listener and bitrate lines are joined; otherwise only the
     * item title is set.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo result)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DIALOG_GETTING_INFO);
                    // Show stream metadata when it's available.
                    String trackInfo = "";
                    // StreamInfo.empty() is compared by reference; it marks the case where no
                    // lookup was run.
                    if (result != null && result != StreamInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        String online = getString(result.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        String currentListeners = getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        String peakListeners = getString(R.string.metadata_peak_listeners,
                                result.peakListeners);
                        String maxListeners = getString(R.string.metadata_max_listeners,
                                result.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate,
                                result.bitrate);
                        trackInfo = online + newLine + currentListeners + newLine + peakListeners +
                                newLine + maxListeners + newLine + bitrate;
                    }
                    else
                        trackInfoTitle = item.title;
                    trackInfoShoutcast = trackInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false, which the
     * caller treats as having no stream info to fetch.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Saves the list scroll position, playback state and current track on every pause so a later
     * start can scroll back.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * retainingInstance is true between a configuration-change retain and the next onPause, which
     * clears it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Fills the track-info dialog from the trackInfo fields each time it is shown. For artist,
     * album, year, stream status and description, the heading, divider line and text are all
     * VISIBLE when the text is non-empty and all GONE otherwise, so empty sections leave no gap.
     * The DIALOG_GETTING_INFO branch starts the background lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d)
    {
        super.onPrepareDialog(id, d);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView)trackInfoView.findViewById(
                            com.qualato.Heavy.Metal.Radio.R.id.title_text);
                    // An empty or null title is replaced by the track_has_no_title string rather
                    // than leaving the title blank.
                    if (tv != null)
                    {
                        tv.setText(
                                trackInfoTitle != null &&
                                        trackInfoTitle.length() > 0 ? trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }
                    View v = trackInfoView.findViewById(
                            com.qualato.Heavy.Metal.Radio.R.id.artist_heading);
                    View v2 = trackInfoView.findViewById(
                            com.qualato.Heavy.Metal.Radio.R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(
                            com.qualato.Heavy.Metal.Radio.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.album_heading);
                    v2 = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(
                            com.qualato.Heavy.Metal.Radio.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(
                            com.qualato.Heavy.Metal.Radio.R.id.year_heading);
                    v2 = trackInfoView.findViewById(
                            com.qualato.Heavy.Metal.Radio.R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(
                            com.qualato.Heavy.Metal.Radio.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(
                            com.qualato.Heavy.Metal.Radio.R.id.shoutcast_heading);
                    v2 = trackInfoView.findViewById(
                            com.qualato.Heavy.Metal.Radio.R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(
                            com.qualato.Heavy.Metal.Radio.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                    v = trackInfoView.findViewById(
                            com.qualato.Heavy.Metal.Radio.R.id.description_heading);
                    v2 = trackInfoView.findViewById(
                            com.qualato.Heavy.Metal.Radio.R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(
                            com.qualato.Heavy.Metal.Radio.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (v != null)
                            v.setVisibility(View.VISIBLE);
                        if (v2 != null)
                            v2.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(
                                            com.qualato.Heavy.Metal.Radio.R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Posted so scrollTo runs after layout has measured the new
                                // description; scrolling immediately would be clamped to the old
                                // content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (v != null)
                            v.setVisibility(View.GONE);
                        if (v2 != null)
                            v2.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }

                break;
            }
            // pendingItem was stored by the context-menu handler or restored from instance state.
            // Live streams use StreamInfoTask unless their URI equals lastBadHtml, which shows the
            // dialog at once with empty stream info. Other tracks use AssetInfoTask on a packaged
            // asset or UrlInfoTask on the URI, and both report to the shared callback.
            case DIALOG_GETTING_INFO:
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            StreamInfoTask.Listener streamCb = new StreamInfoTask.Listener()
                            {
                                @Override
                                public void onStreamInfo(StreamInfo result)
                                {
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamCb);
                            infoTask = streamTask;
                            streamTask.execute(item.uri);
                        }
                        else
                            showTrackInfo(item, StreamInfo.empty());
                    }
                    else
                    {
                        pendingItem = item;
                        TrackInfoCallback cb = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(
                                                    TrackInfo info)
                            {
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_INFO);
                                // The title falls back to the item's own title when the lookup
                                // returned nothing or an empty title; artist, album and year
                                // become "" when info is null.
                                trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : item.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(cb);
                            infoTask = assetTask;
                            try
                            {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : "Radio76301/radio_playlist_27";
                                // An empty folder means the URI is a path from the asset root;
                                // otherwise it is joined as folder + "/" + uri, for example
                                // "Radio76301/radio_playlist_27/track.mp3" for uri "track.mp3".
                                if (folder == null || "".equals(folder))
                                {
                                    assetTask.execute(getAssets().openFd(path));
                                }
                                else
                                {
                                    AssetFileDescriptor fd =
                                            getAssets().openFd(folder + "/" + path);
                                    assetTask.execute(fd);
                                }
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DIALOG_GETTING_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            UrlInfoTask urlTask = new UrlInfoTask(cb);
                            infoTask = urlTask;
                            urlTask.execute(item.uri);
                        }
                    }
                }
                else
                {
                    // we are not really getting any info
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_GETTING_INFO);
                            }
                        });
                    }
                }
                break;
            default:
                break;

        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The scroll offset is read from the live dialog view at save time, so a rotated track-info
     * dialog reopens at the same place. The keys match the ones onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle b)
    {
        super.onSaveInstanceState(b);
        if (pendingItem != null)
            b.putParcelable("GettingTrackInfo", pendingItem);
        b.putString("LastBad7Html", lastBadHtml);
        b.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.scrollview);
            if (sv != null)
            {
                trackInfoScrollY = sv.getScrollY();
                b.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        b.putString("TrackInfoTitle", trackInfoTitle);
        b.putString("TrackInfoAlbum", trackInfoAlbum);
        b.putString("TrackInfoArtist", trackInfoArtist);
        b.putString("TrackInfoYear", trackInfoYear);
        b.putString("TrackInfoShoutcast", trackInfoShoutcast);
        b.putString("TrackInfoDescription", trackInfoDescription);
        b.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        b.putBoolean("NeedRefreshAction", needRefreshAction);
        b.putBoolean("PlaylistIsExpandable", playlistExpandable);
        b.putString("StatusText", statusText);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setContentView()
    {
        setContentView(com.qualato.Heavy.Metal.Radio.R.layout.audio_main);
    }


    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * A background of -1 leaves the controls' background unchanged; the text colour is always
     * passed on, and applyToolbarColor treats -1 as "resolve from the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarSwatchColor = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarColor(textColor);
    }


    /**
     * Track-info state shared by the lookup callbacks, onPrepareDialog and instance saving;
     * trackInfoView is the inflated dialog content, set in onCreateDialog.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    AudioItem pendingItem;

    /**
     * Ids for the legacy showDialog and removeDialog calls; onCreateDialog and onPrepareDialog
     * switch on them.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_INFO = 3;


    /**
     * Exactly one of the two buttons is visible: pause only while the service plays this
     * activity's list, play in every other case, including when another list is playing.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlaylistActive();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton  = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sets up the controls from the ViewStub and the list. It restores saved state and reads the
     * autoplay extra only on a fresh start, then either waits on a manager already busy, asks it
     * to load an expandable list, or builds the list directly from resource arrays. The service
     * binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio76301_activity_title);
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps its own root id instead of being given one by
            // the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton  = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

            layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1)
            accentColor = StationNames.getDefaultIndex(this);
        boolean isShowingTrackInfo = false;
        // A restored pendingItem counts as showing track info, which makes an expandable playlist
        // load with a max age of 0 further down.
        if (savedInstanceState != null)
        {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                isShowingTrackInfo = true;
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
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so a rotation does not restart the
        // chosen track.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager is not already loading or expanding, an expandable list is loaded and
        // stays empty until PLAYLIST_LOADED arrives; otherwise the list is built directly from the
        // resource arrays, with shuffle from getShuffleMode, repeat OFF and the class name as id,
        // and shown at once.
        if (!Radio76301_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76301_track_types, R.array.Radio76301_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge;
                if (isShowingTrackInfo)
                    maxAge = 0;
                else
                    maxAge = 24 * 60 * 60 * 1000; // 24 hours
                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Radio76301/radio_playlist_27";
                builder = builder.fromResources(this, R.array.Radio76301_track_files,
                        R.array.Radio76301_track_titles,
                        R.array.Radio76301_track_descriptions,
                        R.array.Radio76301_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                Playlist.ShuffleMode mode = getShuffleMode();
                builder.shuffleMode = mode;
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                builder.repeatMode = repeat;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // The manager is busy, so the result will come as a broadcast. On a fresh start the
            // flags are recomputed; if an expansion is running, the spinner is shown, or deferred
            // until the menu exists.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio76301_track_types, R.array.Radio76301_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio76301_PlaylistManager.isExpanding(this))
            {
                setRefreshSpinnerVisible();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)
                getSystemService(android.content.Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        applyToolbarColor(-1);
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null)
        {
            int index = pref.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, stored as 0.
     * commit writes synchronously, so the values are on disk before a pause completes.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
            {
                index = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null)
            {
                SharedPreferences.Editor ed = pref.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Selects the index in the playlist first, then reads the item through the adapter; nothing
     * plays without an item or a service. Clearing trackTitleView makes the next updatePlaybackUi
     * reload the now-playing text. If the service is not bound yet, binding is started and
     * onServiceConnected refreshes the UI; otherwise the UI is refreshed now.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
            item = adapter.getItem(index);
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent player = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                player.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX",
                        index);

                startService(player);
                trackTitleView = null;
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(player, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updatePlaybackUi();
            }
        }
    }

    /**
     * True only when the service is bound and its playlist isSameAs this activity's list; most
     * playback UI updates and broadcasts are ignored otherwise.
     */
    private boolean isPlaylistActive()
    {
        if (audioService == null)
            return false;
        return playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Precedence is this playlist's mode, then the service's mode, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Sets the mode on this list and on the service's list (which may be the same object), then
     * persists it under "PLAYLIST_MODE". Menu items pass a null message, so only the shuffle
     * button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist q = null;
        if (audioService != null)
        {
            Playlist p = audioService.getPlaylist();
            q = p;
        }
        if (q != null)
            q.shuffleMode = mode;
        SharedPreferences pref = getAudioPreferences();
        if (pref != null)
        {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Repeat goes through the service's setter, onto this list, and into preferences under
     * "REPEAT_MODE"; as with shuffle, a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences pref = getAudioPreferences();
        if (pref != null)
        {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text is still saved
     * with the instance state.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }


    /**
     * A named preferences file separate from getPreferences, which holds the list scroll position
     * and playback snapshot.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean retainingInstance;

    /**
     * Builds an empty playlist with the same folder, expand mode, shuffle, repeat and id as
     * onCreate's and hands it to the manager through its static setter before starting EXPAND. The
     * intent carries the resource ids of files, titles, descriptions and types, and asks for a
     * save to the JSON file afterwards. The spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio76301_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Radio76301/radio_playlist_27";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode mode = getShuffleMode();
        builder.shuffleMode = mode;
        Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
        builder.repeatMode = repeat;
        builder.id = getClass().getName();
        Playlist declaredPlaylist = builder.build();
        Radio76301_PlaylistManager.setCurrentPlaylist(declaredPlaylist);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio76301_track_files);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio76301_track_titles);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio76301_track_descriptions);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio76301_track_types);
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
                "Radio76301_playlist.json");
        intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        setRefreshSpinnerVisible();
    }

    /**
     * The track-info dialog inflates its view once and stores it in trackInfoView, which
     * onPrepareDialog and onSaveInstanceState read; closing it either way clears showingTrackInfo.
     * Cancelling the progress dialog cancels the running lookup. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                Dialog dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case DIALOG_GETTING_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    }
                });
                return pd;
        }
        Dialog d = super.onCreateDialog(id);
        return d;
    }

    /**
     * The share item is forced into the action bar when sharing is enabled, and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, and a spinner request made
     * before the menu existed is carried out now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.qualato.Heavy.Metal.Radio.R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(com.qualato.Heavy.Metal.Radio.R.id.share);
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
            menu.removeItem(com.qualato.Heavy.Metal.Radio.R.id.share);
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(com.qualato.Heavy.Metal.Radio.R.id.refresh);
            if (startProgressWhenReady)
                setRefreshSpinnerVisible();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(com.qualato.Heavy.Metal.Radio.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Returns handled || super, so items that leave handled false, including both shuffle items,
     * are also passed to the superclass after acting.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case com.qualato.Heavy.Metal.Radio.R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case com.qualato.Heavy.Metal.Radio.R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case com.qualato.Heavy.Metal.Radio.R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case com.qualato.Heavy.Metal.Radio.R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case com.qualato.Heavy.Metal.Radio.R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case com.qualato.Heavy.Metal.Radio.R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            // Prefers the service's now-playing text, unless it is the no_track placeholder, and
            // appends the URI for remote items. Without a current service track, the playlist's
            // current item is used; if the text is still empty, the station name fills in.
            case com.qualato.Heavy.Metal.Radio.R.id.share:
            {
                String trackTitle = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        trackTitle = getString(R.string.listening_to, title);
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote())
                    {
                        if (trackTitle.length() > 0)
                            trackTitle += " ";
                        trackTitle += item1.uri;
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1)
                        {
                            AudioItem item1 = playlist.getCurrentItem();
                            trackTitle = getListeningTitle(item1);
                        }
                    }
                }
                if (trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.listening_to, StationNames.getName(this, accentColor));
                }
                android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
                startActivity(send);
                handled = true;
                break;
            }
            case com.qualato.Heavy.Metal.Radio.R.id.stop:
                if (audioService != null)
                {
                    Intent player = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(player);
                }
                handled = true;
                break;
            // The scroll position is saved first so refreshList can restore it when the expanded
            // list arrives.
            case com.qualato.Heavy.Metal.Radio.R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Binds to the service with a START intent unless it is already bound or binding, and
     * registers the three local receivers only if onStop has cleared them, so repeated starts
     * never register twice. updatePlaybackUi does nothing until a service is connected.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound)
        {
            if (!serviceBinding)
            {
                serviceBinding = true;
                Intent player = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this,
                        AudioService.class);
                player.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
                bindService(player, playbackConnection, Context.BIND_AUTO_CREATE);
            }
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updatePlaybackUi();
    }

    /**
     * Undoes onStart in reverse: stops the progress loop, saves an expandable playlist unless the
     * manager is already saving or expanding it, cancels the cache sync, unbinds, and unregisters
     * every receiver. Cached views are dropped so the next start looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);
        if (playlistExpandable)
        {
            if (!Radio76301_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }


    /**
     * The playlist is handed to the manager through its static setter before SAVE starts, because
     * the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.action.SAVE",
                null, this, Radio76301_PlaylistManager.class);
        saveIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
                "Radio76301_playlist.json");
        Radio76301_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Points the service's playlist at the new one, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.equals((Object)playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(current.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks that
     * the file exists at the path the cache service reports.
     */
    private boolean isCacheFilePresent(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context c, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results. readyToPlay is worked out before the list is
     * swapped: it is true when the service is bound and either holds no list or holds one that
     * isSameAs the old list. Loaded or expanded lists keep the old list's repeat and shuffle, are
     * synced into the service and shown.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent i)
        {
            String action = i.getAction();
            if ("com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean readyToPlay = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist));
                // Repeat and shuffle are taken from the current list and getShuffleMode,
                // overriding whatever the stored list carried.
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loaded = Radio76301_PlaylistManager.getCurrentPlaylist();
                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Saving right after a load stores the list again with the repeat and shuffle
                    // values just applied.
                    savePlaylist();
                    if (readyToPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // A paused service playing this list makes the time label blink, the same as
                    // after a Paused state broadcast.
                    if (audioService != null && isPlaylistActive())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // No usable saved list (missing or too old), so the list is rebuilt from the
                // resource arrays by an expansion.
                expandPlaylist();
            }
            else if ("com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same handling as a load, without a save here, since the expand request already
                // asked the manager to save. The spinner is hidden even when the manager returned
                // no list.
                boolean readyToPlay = !(audioService == null ||
                        audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist expanded = Radio76301_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (readyToPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            }
            else if ("com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.qualato.Heavy.Metal.Radio.Radio76301.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // The status name is parsed with valueOf, which throws IllegalArgumentException
                // for a name outside PlaylistStatus; only ERROR_EXPANDING changes the UI.
                String error = i.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
                if (error != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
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
     * Every broadcast is ignored unless the service is playing this activity's list. STATE_CHANGED
     * parses the state name with valueOf and updates the title, buttons, time and blinking for
     * that state, then redraws the rows so each row's playing indicator follows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistActive())
                return;
            if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
                intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // Pause is shown as soon as preparation starts, before audio is heard, and
                        // the position is reset for the new track.
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi also restarts the once-a-second progressUpdater, which
                        // ended itself when playback last stopped.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(com.qualato.Heavy.Metal.Radio.R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked on stop unless it already shows the no_track
                        // placeholder.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    // Paused leaves the position as it is and makes the time label blink; the
                    // other states stop the blinking and force the label visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;

                }
                RecyclerView.Adapter adpt = recyclerView.getAdapter();
                if (adpt != null)
                    adpt.notifyDataSetChanged();
            }
            else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text becomes the no_track placeholder. When the service is stopped and
                // the current title is not that placeholder, the new text is replaced by "" so a
                // stopped player shows no stale title.
                String text = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        if (audioService.getState() ==
                                AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted by
     * background lookups run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * A theme of -1 means "resolve the primary colour from the toolbar_theme attribute"; if that
     * attribute is missing, the previous tintColor is kept. tintColorAlt starts as tintColor and
     * takes the theme's secondary colour when one can be resolved. The play, pause and stop icons
     * are tinted with SRC_IN, which recolours them while keeping their shape, and the title and
     * time texts take the same colour.
     */
    private void applyToolbarColor(int theme)
    {
        if (theme == -1)
        {
            int t = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (t != 0)
            {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, t));
            }
        }
        else
            tintColor = theme;
        tintColorAlt = tintColor;
        int t = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (t != 0)
        {
            tintColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, t), tintColor);
        }
        ImageView iv = (ImageView)findViewById(com.qualato.Heavy.Metal.Radio.R.id.play);
        if (iv != null)
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        iv = (ImageView)findViewById(com.qualato.Heavy.Metal.Radio.R.id.pause);
        if (iv != null)
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView tv = (TextView)findViewById(com.qualato.Heavy.Metal.Radio.R.id.track_title);
        if (tv != null)
            tv.setTextColor(tintColor);
        tv = (TextView)findViewById(com.qualato.Heavy.Metal.Radio.R.id.time_current);
        if (tv != null)
            tv.setTextColor(tintColor);
        iv = (ImageView)findViewById(com.qualato.Heavy.Metal.Radio.R.id.stop);
        if (iv != null)
            iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * On connect it refreshes the UI and resumes blinking for a paused service. If the service has
     * no list or an empty one, it is given this activity's list. If it holds an equivalent list,
     * the activity adopts the service's instance, with its current index and state, and points the
     * adapter at it. A pending autoplay track, or else a pending refresh, is played and cleared.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder sb = (ServiceBinder)service;
            audioService = (AudioService)sb.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null)
            {
                if (isPlaylistActive())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist playbackPlaylist = audioService.getPlaylist();
                if (playbackPlaylist == null || playbackPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSameAs(playbackPlaylist))
                    {
                        playlist = playbackPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playbackPlaylist);
                    }
                }
                if (autoPlayTrack >= 0)
                {
                    int trackIndex = autoPlayTrack;
                    playTrack(trackIndex);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * The cache service is switched to its file and then asked to load this station's cache file,
     * in that order, as soon as it connects.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder sb = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)sb.serviceRef.get();
            cacheBound = true;
            audioCacheService.switchToFile("audio_cache.dat");
            audioCacheService.requestLoad("Radio76301_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            adHelper = null;
        }
    };

    private CacheSyncTask cacheTask;

    /**
     * Reconciles each playlist item's cache entry with the network and playback state. activity
     * must be assigned before execute, since doInBackground dereferences it immediately. Pinned
     * entries are unpinned unless on Wi-Fi with the file present; DOWNLOADED entries are pinned
     * under the same test or reset to NONE. Queued downloads start when downloading is allowed,
     * and the current item's entry follows the service's playing, streaming or paused state.
     */
    final class CacheSyncTask extends
            AsyncTask<Object, Object, Object>
    {
        Radio76301 activity;

        @Override
        protected Object doInBackground(Object... params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean canUseCache = NetworkState.isWifi();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null)
                {
                    boolean isActivePlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // An inactive list compares against AudioItem.empty(); isPlaybackItem is only
                    // ever used together with isActivePlaylist, so it has no effect there.
                    AudioItem playbackItem = isActivePlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every item so onStop's cancel ends a long scan
                    // promptly.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String itemUrl = item.uri;
                            boolean isPlaybackItem = AudioItem.areSame(item, playbackItem);
                            if (activity.audioCacheService.hasItem(itemUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.pinned)
                                {
                                    if (!(canUseCache && activity.isCacheFilePresent(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemPinned(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (canUseCache && activity.isCacheFilePresent(cacheItem.fileName))
                                        activity.audioCacheService.setItemPinned(itemUrl, true);
                                    else
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (canDownload && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    // A PLAYING or STREAMING mark is kept only for the item the
                                    // service is actually playing from this list; any other such
                                    // entry becomes STOPPED.
                                    if (!(isActivePlaylist && isPlaybackItem))
                                    {
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            if (isActivePlaylist && isPlaybackItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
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
                        if (item != null)
                        {
                            String itemUrl = item.uri;
                            if (activity.audioCacheService.hasItem(itemUrl))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
                                if (cacheItem.pinned)
                                {
                                    if (!(canUseCache && activity.isCacheFilePresent(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setItemPinned(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (canUseCache && activity.isCacheFilePresent(cacheItem.fileName))
                                        activity.audioCacheService.setItemPinned(itemUrl, true);
                                    else
                                        activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
                                    changed = true;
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
            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // doInBackground always returns an autoboxed boolean, so the cast cannot fail; rows
            // are redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position. With a bound service, a pending autoplay track plays only if the
     * service is stopped, or paused on a different list; the pending index is consumed either way.
     * A pending refresh plays track 0 under the same test, and refreshPending is cleared after
     * either branch.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;
        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76301);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist playbackPlaylist = audioService.getPlaylist();
                boolean serviceChanged = !playlist.isSameAs(playbackPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && serviceChanged))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (refreshPending)
            {
                Playlist playbackPlaylist = audioService.getPlaylist();
                boolean serviceChanged = !playlist.isSameAs(playbackPlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && serviceChanged))
                    playTrack(0);
            }
            else
                return;
            refreshPending = false;
        }
    }

    /**
     * Each tick applies the current blinkVisible value and then flips it, so the time label
     * alternates between shown and hidden. Paused states start the timer, and the other playback
     * states stop it and force the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer
            (new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                int prevVisibility;
                if (blinkVisible)
                    prevVisibility = View.VISIBLE;
                else
                    prevVisibility = View.INVISIBLE;
                currentTimeView.setVisibility(prevVisibility);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Checks, in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and telephony on the device for the ringtone type. Each failure shows its own toast.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type, and reports back by local broadcast.
     */
    private void setAsRingtone(int trackIndex, int type)
    {
        if (isExternalStorageMounted())
        {
            AudioItem item = null;
            if (playlist != null)
            {
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        // no point in setting the ringtone on a wi-fi-only device
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent ringtoneIntent = new Intent(this,
                                com.qualato.Heavy.Metal.Radio.SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(ringtoneIntent);
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Names a sound type for toast messages; any type other than ringtone, notification or alarm
     * throws IllegalArgumentException, and every caller here passes one of those three.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Adds entries only for a valid position, using the position as the item id and the group
     * numbers that onContextItemSelected switches on: 6 for info (only when the item exists), 1 to
     * 3 for the sound types (ringtone also needs telephony) and 4 for sharing.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (ringtoneEnabled && isPhoneCapable())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }
}
