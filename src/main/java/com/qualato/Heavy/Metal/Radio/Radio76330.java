/*
 * Shows a playlist of audio tracks and radio streams with play, pause, stop, previous and next
 * controls, and drives playback through a bound AudioService whose state comes back as local
 * broadcasts. onStart binds the audio service and registers three local-broadcast receivers;
 * onStop saves an expandable playlist, unbinds the service and unregisters the receivers, so the
 * service reference and the receivers are only live between those two calls. The playlist is
 * either built from resource arrays in onCreate or loaded and expanded by
 * Radio76330_PlaylistManager, whose broadcasts replace the playlist field and push it to the
 * service. Context-menu actions set ringtones through a chain of permission steps, share text,
 * manage cached downloads and open a track-info dialog. That dialog is filled by background tasks
 * whose results are posted back through the handler.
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
import android.support.v4.content.ContextCompat;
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

public class Radio76330 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" key.
	 */
	private static AndromoActivity.ThemeChecker navigationHelper = new AndromoActivity.ThemeChecker();
	/**
	 * Set by onToolbarSwatchReady when it gets a colour other than -1, and painted as the
	 * background of the music_controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved as "StatusText" and restored in onCreate. The
	 * broadcast handlers compare it with the no_track string to decide whether a stop should blank
	 * the title.
	 */
	private String statusText;
	/**
	 * Set in onServiceConnected from the binder's serviceRef and cleared in onDestroy. Every
	 * caller checks it for null, because it stays unset until the first bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set and cleared by cacheServiceConnection. While the cache service reference is null, the
	 * download and delete actions fall back to starting AudioCacheService with intents.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop so a sync pass doesn't outlive the visible activity.
	 */
	private Radio76330.CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for dialog 2 and filled in by onPrepareDialog;
	 * onSaveInstanceState reads the scroll position back from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the description in the track-info dialog. It is reset to 0 for
	 * each new result and captured from the live view when state is saved, so a rebuilt dialog
	 * reopens at the same spot.
	 */
	int trackInfoScrollY;
	/**
	 * These strings are the dialog's contents. They are written by showTrackInfo or the
	 * TrackInfoCallback, saved one by one in onSaveInstanceState and read back in onCreate, so
	 * dialog 2 can be refilled after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), read by onPrepareDialog
	 * for dialog 3 and cleared once a result arrives. It is saved as "GettingTrackInfo" so a fetch
	 * that was under way resumes after recreation.
	 */
	AudioItem pendingAudioItem;
	/**
	 * Background task for the current info fetch. It is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed, and nulled as soon as a result callback runs.
	 */
	TrackInfoTask infoTask;
	/**
	 * Compared by isNewHtml against a stream URI to choose between fetching stream info and
	 * showing empty info. It is persisted under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * True when the resource track types allow the playlist manager to expand the list. It enables
	 * loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first point at which both the playlist and the service exist plays track 0.
	 * onCreate resets it to false, and it is cleared again after any autoplay.
	 */
	private boolean startPlaybackPending;
	private boolean retainedForConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action, kept only while needRefreshAction holds. Expanding its action view shows
	 * refresh progress and collapsing it hides that progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh-progress request made before the options menu existed, so
	 * onCreateOptionsMenu can start the progress once the item is available. It is saved across
	 * recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item. It is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog should be open. The dialog's OK and cancel handlers clear
	 * it, and onCreate uses it to decide how fresh a reloaded playlist must be.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown by the adapter. It may be replaced by the service's own instance when both
	 * describe the same list, or by the playlist manager's loaded copy.
	 */
	private Playlist playlist;
	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheTask pendingInfo;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 until onCreate sets it to StationNames' default index. The share actions use it to name
	 * the station when there is no track text.
	 */
	int themeId = -1;
	/**
	 * Together with permissionTrackIndex, this holds a pending "set as sound" request across the
	 * permission dialogs and results: 1 ringtone, 2 notification and 3 alarm, for one track
	 * position. -1 means no request is pending, and each exit path resets both fields.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playbackMode;
	/**
	 * A single Toast is reused by showToast, so a new message replaces the text on screen instead
	 * of queueing behind the old one.
	 */
	private Toast toast;
	/**
	 * Both colours are replaced by applyToolbarColor, which onCreate calls and
	 * onToolbarSwatchReady calls again with the swatch colour.
	 */
	private int accentColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound follows the connection callbacks. bindRequested stops onStart from issuing a
	 * second bindService while one is already in flight. onStop resets both after unbinding.
	 */
	private boolean serviceBound;
	private boolean bindRequested;
	/**
	 * These flags gate the context-menu entries and their handlers. The three sound options start
	 * disabled and sharing starts enabled.
	 */
	private boolean ringtoneAllowed;
	private boolean notificationAllowed;
	private boolean alarmAllowed;
	private boolean shareAllowed;
	private boolean showShareAction;
	/**
	 * Flipped on every blink tick, so the time label alternates between visible and invisible
	 * while playback is paused.
	 */
	private boolean currentTimeVisible;
	/**
	 * Created with the activity. Task callbacks post their dialog work through it so the dialog
	 * calls run on the main thread.
	 */
	private final Handler handler;
	private int lastRotation = -1;
	/**
	 * Track position from the launching intent's "AutoPlayTrack" extra. It is played once a
	 * playlist and the service are both available and then reset to -1, so it plays at most once.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection audioServiceConnection;
	private ServiceConnection cacheServiceConnection;
	private BlinkTimer blinkHelper;
	private Runnable progressUpdater;

	/**
	 * Sets the starting flags and builds the service connections, the blink callback and the
	 * progress updater that the lifecycle methods later hand to bindService and to the views.
	 */
	public Radio76330() {
		this.playbackMode = PlayerType.STREAM;
		this.toast = null;
		this.serviceBound = false;
		this.bindRequested = false;
		this.ringtoneAllowed = false;
		this.notificationAllowed = false;
		this.alarmAllowed = false;
		this.shareAllowed = true;
		this.showShareAction = true;
		this.currentTimeVisible = false;
		this.handler = new Handler();
		this.audioServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				Radio76330.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				Radio76330.this.serviceBound = true;
				Radio76330.this.updateNowPlaying();
				// If the service is already paused on this playlist, the time label resumes
				// blinking to match the Paused broadcast that was missed while unbound.
				if (Radio76330.this.audioService != null && Radio76330.this.isPlayingThisPlaylist() && Radio76330.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio76330.this.blinkHelper != null) {
					Radio76330.this.blinkHelper.start();
				}
				if (Radio76330.this.playlist != null && Radio76330.this.audioService != null) {
					final Playlist playlist = Radio76330.this.audioService.getPlaylist();
					// The service has nothing queued, so it takes this screen's playlist with
					// autoplay turned off. Nothing starts until playTrack or the play button sends
					// an action.
					if (playlist == null || playlist.size() == 0) {
						Radio76330.this.audioService.setPlaylist(Radio76330.this.playlist);
						Radio76330.this.audioService.playerType = 3;
						Radio76330.this.audioService.setAutoPlay(false);
					} else if (Radio76330.this.playlist.isSameAs(playlist)) {
						Radio76330.this.playlist = playlist;
						Radio76330.this.audioService.playerType = 3;
						Radio76330.this.audioService.setAutoPlay(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio76330.this.recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(playlist);
						}
					}
					// A pending autoplay wins over startPlaybackPending, and both are cleared
					// after one play. For example, AutoPlayTrack = 2 calls playTrack(2) and sets
					// autoPlayTrack back to -1. When the playlist is still null here, refreshList
					// handles the pending autoplay after it loads.
					if (Radio76330.this.autoPlayTrack >= 0) {
						Radio76330.this.playTrack(Radio76330.this.autoPlayTrack);
						Radio76330.this.autoPlayTrack = -1;
						Radio76330.this.startPlaybackPending = false;
					} else if (Radio76330.this.startPlaybackPending) {
						Radio76330.this.playTrack(0);
						Radio76330.this.startPlaybackPending = false;
					}
				}
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentName) {
				Radio76330.this.serviceBound = false;
			}
		};
		this.cacheServiceConnection = new ServiceConnection() {
			@Override
			public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
				Radio76330.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				Radio76330.this.cacheServiceBound = true;
				// The cache service is pointed at "audio_cache.dat" before it is asked to load
				// "Radio76330_cache.dat", so the load request follows the file switch.
				Radio76330.this.audioCacheService.switchToFile("audio_cache.dat");
				Radio76330.this.audioCacheService.requestLoad("Radio76330_cache.dat");
			}

			@Override
			public final void onServiceDisconnected(ComponentName componentName) {
				Radio76330.this.cacheServiceBound = false;
				Radio76330.this.pendingInfo = null;
			}
		};
		// Blinks the current time while playback is paused
		this.blinkHelper = new BlinkTimer(new Runnable() {
			@Override
			public final void run() {
				if (Radio76330.this.currentTimeView != null) {
					final TextView currentTimeView = Radio76330.this.currentTimeView;
					final boolean currentTimeVisible = Radio76330.this.currentTimeVisible;
					// 4 is View.INVISIBLE and 0 is View.VISIBLE. INVISIBLE keeps the label's
					// space, so the controls don't shift while it blinks.
					int visibility = 4;
					if (currentTimeVisible) {
						visibility = 0;
					}
					currentTimeView.setVisibility(visibility);
					Radio76330.this.currentTimeVisible = !Radio76330.this.currentTimeVisible;
				}
			}
		});
		this.progressUpdater = new Runnable() {
			@Override
			public final void run() {
				if (Radio76330.this.audioService != null) {
					if (Radio76330.this.seekBar != null) {
						final int position = Radio76330.this.audioService.getPosition();
						if (position != -1) {
							Radio76330.this.seekBar.setProgress(position);
							Radio76330.this.setCurrentTime(TimeFormatter.format(position));
						} else {
							Radio76330.this.seekBar.setProgress(position);
							Radio76330.this.setCurrentTime("0:00");
						}
						if (Radio76330.this.audioService.isPlaying()) {
							Radio76330.this.seekBar.postDelayed(Radio76330.this.progressUpdater, 1000L);
						}
					} else {
						final int position = Radio76330.this.audioService.getPosition();
						if (position != -1) {
							Radio76330.this.setCurrentTime(TimeFormatter.format(position));
						} else {
							Radio76330.this.setCurrentTime("0:00");
						}
						if (Radio76330.this.audioService.isPlaying()) {
							Radio76330.this.currentTimeView.postDelayed(Radio76330.this.progressUpdater, 1000L);
						}
					}
				}
			}
		};
	}

	/**
	 * Builds share text from an item's tags. With title "Song", no album, artist "Band" and year
	 * "1990", the result is "Song (Band, 1990)". Remote items get a space and their uri appended,
	 * and an item without a title falls back to its uri or to "". The result is always wrapped in
	 * the listening_to string.
	 */
	private String buildNowPlayingText(final AudioItem audioItem) {
		String s = "";
		if (audioItem != null) {
			String s2 = audioItem.title;
			if (s2 != null && s2.length() > 0) {
				final String album = audioItem.album;
				final String artist = audioItem.artist;
				final String year = audioItem.year;
				final boolean b = album != null && album.length() > 0;
				final boolean b2 = artist != null && artist.length() > 0;
				final boolean b3 = year != null && year.length() > 0;
				if (b || b2 || b3) {
					String string = s2 + " (";
					// Album comes first when present, then artist, then year, each joined by ", ".
					// Artist and year are used alone only when the parts before them are empty.
					if (b) {
						string += album;
						if (b2) {
							string += ", " + artist;
						}
						if (b3) {
							string += ", " + year;
						}
					} else if (b2) {
						string += artist;
						if (b3) {
							string += ", " + year;
						}
					} else if (b3) {
						string += year;
					}
					s2 = string + ")";
				}
				if (audioItem.isRemote()) {
					String prefix = s2;
					if (prefix.length() > 0) {
						prefix += " ";
					}
					s2 = prefix + audioItem.uri;
				}
			} else {
				s2 = s;
				final String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					s2 = audioItem.uri;
				}
			}
			s = s2;
		}
		return this.getString(R.string.listening_to, new Object[] { s });
	}

	/**
	 * Final step before setAsSound. It records the request and, if storage write permission is
	 * already granted (0 is PERMISSION_GRANTED), runs it at once and clears it. Otherwise it asks
	 * for the permission with the request code itself, so onRequestPermissionsResult can finish
	 * the same request.
	 */
	private void requestSetSound(final int permissionRequestCode, final int permissionTrackIndex) {
		this.permissionRequestCode = permissionRequestCode;
		this.permissionTrackIndex = permissionTrackIndex;
		final int checkSelfPermission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (checkSelfPermission != 0) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				this.showPermissionRationale(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int n) {
						// -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE, since
						// showPermissionRationale gives this one listener to both buttons. Only OK
						// moves on to the system prompt; any other button drops the pending
						// request.
						switch (n) {
							case -2: {
								Radio76330.this.permissionRequestCode = -1;
								Radio76330.this.permissionTrackIndex = -1;
								break;
							}
							case -1: {
								ActivityCompat.requestPermissions(Radio76330.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio76330.this.permissionRequestCode);
								break;
							}
							default: {
								Radio76330.this.permissionRequestCode = -1;
								Radio76330.this.permissionTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Radio76330.this.permissionRequestCode = -1;
						Radio76330.this.permissionTrackIndex = -1;
					}
				});
				return;
			}
			// No rationale is needed here. The pending fields stay set, because
			// onRequestPermissionsResult reads the track index from them.
			ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
			return;
		}
		// Request codes 1, 2 and 3 become sound types 1, 2 and 4, the values getRingtoneTypeName
		// accepts.
		switch (permissionRequestCode) {
			case 1: {
				this.setAsSound(permissionTrackIndex, 1);
				break;
			}
			case 2: {
				this.setAsSound(permissionTrackIndex, 2);
				break;
			}
			case 3: {
				this.setAsSound(permissionTrackIndex, 4);
				break;
			}
		}
		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved "Radio76330_playlist.json" within a
	 * maximum age of n milliseconds. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast; PlaylistManagerReceiver handles the second by expanding the
	 * playlist from resources.
	 */
	private void loadPlaylistIfStale(final long n) {
		final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.action.LOAD", (Uri) null, (Context) this, (Class) Radio76330_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76330_playlist.json");
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
		this.startService(intent);
	}

	/**
	 * Result path for stream info, which may be called from the task's thread. The task and
	 * pending item are cleared at once, and the dialog changes are posted to the handler.
	 */
	private void showTrackInfo(final AudioItem pendingAudioItem, final StreamInfo streamInfo) {
		this.infoTask = null;
		this.pendingAudioItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed rather than dismissed, so showDialog(3)
					// builds a new one, and calls onPrepareDialog again, on the next request.
					Radio76330.this.removeDialog(3);
					String trackInfoShoutcast;
					// StreamInfo.empty() is compared by reference. Null or the empty instance
					// gives only the item title and a blank stream section, which onPrepareDialog
					// then hides.
					if (streamInfo != null && streamInfo != StreamInfo.empty()) {
						final String property = System.getProperty("line.separator");
						if (streamInfo.getSongTitle().length() > 0) {
							// The song title goes under the item title after a blank line. For
							// example, "Station" and "Band - Song" give "Station", an empty line,
							// then "Band - Song".
							Radio76330.this.trackInfoTitle = pendingAudioItem.title + property + property + streamInfo.getSongTitle();
						} else {
							Radio76330.this.trackInfoTitle = pendingAudioItem.title;
						}
						// Builds one line each for online or offline status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate, joined by the
						// platform line separator.
						trackInfoShoutcast = new StringBuilder().append(Radio76330.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(property).append(Radio76330.this.getString(R.string.metadata_current_listeners, new Object[] {
								streamInfo.currentListeners,
								streamInfo.uniqueListeners
						})).append(property).append(Radio76330.this.getString(R.string.metadata_peak_listeners, new Object[] {
								streamInfo.peakListeners
						})).append(property).append(Radio76330.this.getString(R.string.metadata_max_listeners, new Object[] {
								streamInfo.maxListeners
						})).append(property).append(Radio76330.this.getString(R.string.metadata_bitrate, new Object[] {
								streamInfo.bitrate
						})).toString();
					} else {
						Radio76330.this.trackInfoTitle = pendingAudioItem.title;
						trackInfoShoutcast = "";
					}
					Radio76330.this.trackInfoShoutcast = trackInfoShoutcast;
					// Stream items have no tag data, so these sections are emptied and hidden
					// instead of showing a previous track's values.
					Radio76330.this.trackInfoArtist = "";
					Radio76330.this.trackInfoAlbum = "";
					Radio76330.this.trackInfoYear = "";
					Radio76330.this.trackInfoDescription = pendingAudioItem.description;
					Radio76330.this.trackInfoScrollY = 0;
					Radio76330.this.showingTrackInfo = true;
					Radio76330.this.showDialog(2);
					Radio76330.this.isNewHtml(pendingAudioItem.uri);
				}
			});
		}
	}

	/**
	 * The mode is written to both the local playlist and the service's playlist because they can
	 * be separate objects. The mode name is then stored under "PLAYLIST_MODE" with a synchronous
	 * commit, and the message, if any, is shown as a toast.
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
		if (this.playlist != null) {
			this.playlist.shuffleMode = shuffleMode;
		}
		Playlist playlist = null;
		if (this.audioService != null) {
			playlist = this.audioService.getPlaylist();
		}
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}
		if (s != null && s.length() > 0) {
			this.showToast(s);
		}
	}

	/**
	 * Same pattern as setShuffleMode, except that the service gets the mode through setRepeatMode
	 * rather than by a field write. The name is stored under "REPEAT_MODE".
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = this.getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (s != null && s.length() > 0) {
			this.showToast(s);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by button code. The cancel
	 * listener covers dismissal by back or by touching outside the dialog.
	 */
	private void showPermissionRationale(final String message, final DialogInterface.OnClickListener positiveButtonListener, final DialogInterface.OnCancelListener onCancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveButtonListener).setNegativeButton(android.R.string.cancel, positiveButtonListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * Shows pause and hides play only when playing is reported and the service is on this screen's
	 * playlist; in every other case play is shown. 8 is View.GONE, so the two buttons swap in one
	 * slot. The views are looked up on first use.
	 */
	private void updatePlayPauseButtons(final boolean b) {
		final boolean b2 = b && this.isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (b2) {
				this.playButton.setVisibility(8);
			} else {
				this.playButton.setVisibility(0);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (b2) {
				this.pauseButton.setVisibility(0);
			} else {
				this.pauseButton.setVisibility(8);
			}
		}
	}

	/**
	 * False when the cache service isn't connected or the name is null or empty. Otherwise the
	 * result depends on whether the file at the cache service's item path exists on disk.
	 */
	private boolean isCachedFilePresent(final String fileName) {
		return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * True for any non-null URI that differs from lastBadHtml. onPrepareDialog calls it to decide
	 * whether a live stream gets a StreamInfoTask or goes straight to empty info.
	 */
	private boolean isNewHtml(final String s) {
		return s != null && !s.equals(this.lastBadHtml);
	}

	/**
	 * First step for sound requests when the app may not change system settings. OK opens the
	 * system write-settings screen for this package with request code 50, which onActivityResult
	 * matches. The pending fields stay set until that result arrives.
	 */
	private void requestWriteSettings(final int n, final int n2) {
		this.permissionRequestCode = n;
		this.permissionTrackIndex = n2;
		this.showPermissionRationale(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int n) {
				switch (n) {
					case -2: {
						Radio76330.this.permissionRequestCode = -1;
						Radio76330.this.permissionTrackIndex = -1;
						break;
					}
					case -1: {
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
						Radio76330.this.startActivityForResult(intent, 50);
						break;
					}
					default: {
						Radio76330.this.permissionRequestCode = -1;
						Radio76330.this.permissionTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialogInterface) {
				Radio76330.this.permissionRequestCode = -1;
				Radio76330.this.permissionTrackIndex = -1;
			}
		});
	}

	// Hands the new playlist to the audio service, keeping the current track if it is still present
	private void syncPlaylistObject(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// If the service already holds the local playlist object, no index mapping is
				// needed. Otherwise only a service playlist that isSameAs the new one has its
				// position carried across; a different list makes the method return without giving
				// the new playlist to the service.
				if (!servicePlaylist.equals((Object) this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// The service's stored index is trusted only if it points at the item the
					// service is actually playing. If not, the item is looked up in the new list
					// by identity and then by uri. For example, playing at index 4 and found at 2
					// in the new list gives setCurrentIndex(2).
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new object takes the service's playback state, so rows drawn from it show
				// the right play or pause state.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.playerType = 3;
		}
	}

	/**
	 * Empty or null text is ignored. 0 is Toast.LENGTH_SHORT, and setText on the reused toast
	 * replaces any message still on screen.
	 */
	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText((Context) this, (CharSequence) "", 0);
			}
			if (this.toast != null) {
				this.toast.setText((CharSequence) text);
				this.toast.show();
			}
		}
	}

	/**
	 * Passing -1 means "use the toolbar theme's primary colour". If the theme attribute can't be
	 * resolved, accentColor keeps its previous value. The secondary colour starts as the accent
	 * and is replaced by the theme's secondary when the attribute resolves. Only the accent tints
	 * the play, pause and stop icons and the title and time text.
	 */
	private void applyToolbarColor(int accentColor) {
		if (accentColor == -1) {
			final int e = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (e != 0) {
				accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, e));
				this.accentColor = accentColor;
			}
		} else {
			this.accentColor = accentColor;
		}
		this.secondaryColor = this.accentColor;
		final int e2 = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (e2 != 0) {
			this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, e2), this.accentColor);
		}
		final ImageView imageView = (ImageView) this.findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView imageView2 = (ImageView) this.findViewById(R.id.pause);
		if (imageView2 != null) {
			imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView = (TextView) this.findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.accentColor);
		}
		final TextView textView2 = (TextView) this.findViewById(R.id.time_current);
		if (textView2 != null) {
			textView2.setTextColor(this.accentColor);
		}
		final ImageView imageView3 = (ImageView) this.findViewById(R.id.stop);
		if (imageView3 != null) {
			imageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * n is a track position and n2 a sound type of 1, 2 or 4. Checks run in order: external
	 * storage mounted, playlist present, item found, not a live stream, and telephony present for
	 * ringtones. Only then is SetRingtoneService started with the item, the playlist folder and
	 * the type. Each failure shows a long toast (1 is LENGTH_LONG) and stops.
	 */
	private void setAsSound(final int n, final int n2) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem item = null;
				if (this.playlist.isValidIndex(n)) {
					item = this.playlist.getItem(n);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText((Context) this, (CharSequence) this.getString(R.string.unable_to_set_live_stream, new Object[] {
								getRingtoneTypeName(n2)
						}), 1).show();
						return;
					}
					if (!this.hasTelephony() && n2 == 1) {
						Toast.makeText((Context) this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
						return;
					}
					final Intent intent = new Intent((Context) this, (Class) SetRingtoneService.class);
					intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", n2);
					this.startService(intent);
					return;
				}
				Toast.makeText((Context) this, R.string.error_could_not_get_selected_item, 1).show();
				return;
			}
			Toast.makeText((Context) this, R.string.error_no_playlist, 1).show();
		} else {
			Toast.makeText((Context) this, (CharSequence) this.getString(R.string.unable_to_set_no_external_storage, new Object[] {
					getRingtoneTypeName(n2)
			}), 1).show();
		}
	}

	/**
	 * The time label is looked up lazily and stays cached until onStop drops nothing but the title
	 * and seek bar, so it persists across restarts.
	 */
	private void setCurrentTime(final String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText((CharSequence) text);
		}
	}

	/**
	 * Needs recyclerView, which onCreate sets. The item is read from the adapter, so nothing plays
	 * before an adapter exists. The service gets the playlist with autoplay off and a play action
	 * carrying TRACK_INDEX.
	 */
	private void playTrack(final int currentIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(currentIndex);
		}
		final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem;
		if (playlistAdapter != null) {
			audioItem = (AudioItem) playlistAdapter.getItem(currentIndex);
		} else {
			audioItem = null;
		}
		if (audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 3;
			this.audioService.setAutoPlay(false);
			final Intent serviceIntent = new Intent(this.audioService.getPlayAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass());
			serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", currentIndex);
			this.startService(serviceIntent);
			// Clearing the cached title view makes updateNowPlaying, which only writes the title
			// when the view is null, show the new track's now-playing text.
			this.trackTitleView = null;
			// When not bound, the play intent is also used to bind, and the connection callback
			// runs updateNowPlaying once the service is available.
			if (!this.serviceBound) {
				this.bindRequested = true;
				this.bindService(serviceIntent, this.audioServiceConnection, 1);
			} else {
				this.updateNowPlaying();
			}
		}
	}

	private void setTrackTitle(final String statusText) {
		// Stored before the view update so the text is saved even when the title view isn't found.
		this.statusText = statusText;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText((CharSequence) statusText);
		}
	}

	/**
	 * Maps sound types 1, 2 and 4 to their display names. Any other value throws
	 * IllegalArgumentException; setAsSound only receives these three values from requestSetSound
	 * and onRequestPermissionsResult.
	 */
	private String getRingtoneTypeName(final int n) {
		int n2;
		switch (n) {
			default: {
				throw new IllegalArgumentException("Invalid type: " + n);
			}
			case 1: {
				n2 = R.string.ringtone;
				break;
			}
			case 2: {
				n2 = R.string.notification_sound;
				break;
			}
			case 4: {
				n2 = R.string.alarm_sound;
				break;
			}
		}
		return this.getString(n2);
	}

	private static String getAnalyticsEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Registers an empty, freshly built playlist with the manager, then passes the resource array
	 * ids so the manager service fills it from resources and saves it to the JSON file. Refresh
	 * progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives. The repeat mode
	 * set here is replaced by the receiver with the screen's current mode.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.action.EXPAND", (Uri) null, this.getApplicationContext(), (Class) Radio76330_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio76330/radio_playlist_15";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = this.getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = this.getClass().getName();
		Radio76330_PlaylistManager.setLoadedPlaylist(builder.build());
		expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76330_track_files);
		expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76330_track_titles);
		expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76330_track_descriptions);
		expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76330_track_types);
		expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76330_playlist.json");
		expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(expandIntent);
		this.startRefreshProgress();
	}

	/**
	 * Creates the adapter the first time and afterwards just swaps its playlist, then restores the
	 * saved scroll position.
	 */
	private void refreshList() {
		if (this.recyclerView == null) {
			return;
		}
		if (this.recyclerView.getAdapter() == null) {
			this.recyclerView.setAdapter(new PlaylistAdapter((Context) this, (PlaylistAdapter.TrackClickListener) this, (PlaylistAdapter.TrackMenuListener) this, this.playlist, R.layout.audio_list_row_radio76330));
		} else {
			final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(this.playlist);
			}
		}
		this.restoreListScroll();
		if (this.playlist != null && this.audioService != null) {
			// A pending track plays only if the service is stopped, or paused on another playlist,
			// so a track already paused on this list isn't restarted. Either way the request is
			// used up. For example, autoPlayTrack = 1 with the service paused on this same list
			// plays nothing and resets it to -1.
			if (this.autoPlayTrack >= 0) {
				final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
					this.playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			} else {
				if (!this.startPlaybackPending) {
					return;
				}
				final boolean sameAs2 = this.playlist.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs2)) {
					this.playTrack(0);
				}
			}
			this.startPlaybackPending = false;
		}
	}

	/**
	 * Mode preferences are kept in a named preferences file, apart from the activity-private
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs() {
		return this.getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", 0);
	}

	/**
	 * Takes the shuffle mode from the local playlist first, then from the service, and falls back
	 * to SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads "listIndex" from the activity-private preferences, defaulting to 0, so the list
	 * reopens at the row saved by saveListState.
	 */
	private void restoreListScroll() {
		final SharedPreferences preferences = this.getPreferences(0);
		if (preferences != null) {
			final int int1 = preferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(int1);
			}
		}
	}

	private void saveListState() {
		if (this.layoutManager != null) {
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
			// example when one tall row fills the screen. That case is stored as 0.
			int i = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			if (i == -1) {
				i = 0;
			}
			final SharedPreferences preferences = this.getPreferences(0);
			if (preferences != null) {
				final SharedPreferences.Editor edit = preferences.edit();
				if (edit != null) {
					edit.putInt("listIndex", i);
					if (this.playlist != null) {
						// Also records the playlist's playback state name and current index under
						// "playerState" and "currentTrack".
						edit.putString("playerState", this.playlist.playbackState.name());
						edit.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * Gate used by most of the UI updates. Broadcasts and now-playing changes only apply while the
	 * service is playing a list that isSameAs this screen's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		// Below API 23 the write-settings permission is granted at install time, so the check only
		// runs on newer systems.
		return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite((Context) this);
	}

	private boolean hasTelephony() {
		// A null manager counts as telephony. PHONE_TYPE_NONE (0) marks a device without a phone
		// radio, where ringtone options are hidden and refused.
		final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
		return telephonyManager == null || telephonyManager.getPhoneType() != 0;
	}

	private static boolean isExternalStorageMounted() {
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * With the menu item available, progress shows at once. Without it, progressWhenReady defers
	 * the request until onCreateOptionsMenu runs.
	 */
	private void startRefreshProgress() {
		boolean progressWhenReady = true;
		if (this.refreshMenuItem != null) {
			MenuItemCompat.expandActionView(this.refreshMenuItem);
			progressWhenReady = false;
		}
		this.progressWhenReady = progressWhenReady;
	}

	private void stopRefreshProgress() {
		if (this.refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(this.refreshMenuItem);
		}
		this.progressWhenReady = false;
	}

	/**
	 * Does nothing unless the service is playing this playlist. When a track is loaded, the time
	 * label is updated and, during playback, the progress chain is restarted one second later.
	 * Removing earlier callbacks first keeps only one chain running.
	 */
	private void updateNowPlaying() {
		if (this.audioService != null && this.isPlayingThisPlaylist()) {
			if (this.audioService.hasTrack()) {
				// The title is only written when the cached view is null, that is the first time
				// or after playTrack or onStop reset it, so broadcast-driven titles aren't
				// overwritten on each call.
				if (this.trackTitleView == null) {
					this.setTrackTitle(this.audioService.getNowPlayingText());
				}
				final int position = this.audioService.getPosition();
				String a;
				if (position != -1) {
					a = TimeFormatter.format(position);
				} else {
					a = "0:00";
				}
				this.setCurrentTime(a);
				if (this.audioService.isPlaying() && this.currentTimeView != null) {
					this.currentTimeView.removeCallbacks(this.progressUpdater);
					this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				this.setCurrentTime("0:00");
			}
			this.updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * The playlist object is handed over through the manager's static slot before the SAVE intent
	 * starts, so the service saves this exact instance.
	 */
	private void savePlaylist() {
		final Intent savePlaylistIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.action.SAVE", (Uri) null, (Context) this, (Class) Radio76330_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76330_playlist.json");
		Radio76330_PlaylistManager.setLoadedPlaylist(this.playlist);
		this.startService(savePlaylistIntent);
	}

	@Override
	public final void onTrackClick(final int position) {
		// Negative positions are ignored, for example -1 when the adapter reports no position for
		// the click.
		if (position < 0) {
			return;
		}
		this.playTrack(position);
		getAnalyticsEventName();
		this.getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		// Each menu entry carries its action in the group id and the track position in the item
		// id; onContextItemSelected decodes both. Group 6 is track info, 1 ringtone (only with
		// telephony), 2 notification sound, 3 alarm sound and 4 share. Each entry appears only
		// when its flag allows.
		if (this.playlist != null && this.playlist.isValidIndex(position)) {
			final AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.ringtoneAllowed && this.hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Radio76330_activity_title);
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
		return Radio76330.navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(final int n, final int permissionRequestCode, final Intent intent) {
		if (n == 50) {
			if (this.canWriteSettings()) {
				if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
					this.requestSetSound(this.permissionRequestCode, this.permissionTrackIndex);
				}
			} else {
				this.permissionRequestCode = -1;
				this.permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(n, permissionRequestCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 3;
					final Intent serviceIntent = new Intent(this.audioService.getPlayAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass());
					serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
					this.startService(serviceIntent);
					getAnalyticsEventName();
					this.getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the service plays this list, previous and next go to the service.
				// Otherwise only the local cursor moves and the rows are redrawn, so no audio
				// starts.
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.previous();
					final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText((Context) this, R.string.error_no_playlist, 1).show();
				}
			} else if (id == R.id.next) {
				if (this.isPlayingThisPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass()));
				} else if (this.playlist != null) {
					this.playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
					if (adapter2 != null) {
						adapter2.notifyDataSetChanged();
					}
				} else {
					Toast.makeText((Context) this, R.string.error_no_playlist, 1).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, starting
				// from OFF when there is no playlist or mode.
				final Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
					case OFF: {
						this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
						break;
					}
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		if (itemId != -1) {
			final int groupId = menuItem.getGroupId();
			if (groupId != 6) {
				boolean b = false;
				switch (groupId) {
					default: {
						return super.onContextItemSelected(menuItem);
					}
					// For the three sound groups, write-settings access is checked first; if
					// granted, requestSetSound checks storage permission. The request code (1, 2
					// or 3) and the track position travel through both steps.
					case 1: {
						if (this.ringtoneAllowed) {
							if (this.canWriteSettings()) {
								this.requestSetSound(1, itemId);
							} else {
								this.requestWriteSettings(1, itemId);
							}
						}
						break;
					}
					case 2: {
						if (this.notificationAllowed) {
							if (this.canWriteSettings()) {
								this.requestSetSound(2, itemId);
							} else {
								this.requestWriteSettings(2, itemId);
							}
						}
						break;
					}
					case 3: {
						if (this.alarmAllowed) {
							if (this.canWriteSettings()) {
								this.requestSetSound(3, itemId);
							} else {
								this.requestWriteSettings(3, itemId);
							}
						}
						break;
					}
					// Share text comes from the item's tags. If that text is empty, the station
					// name from themeId is used instead. The send intent starts only when an item
					// was found.
					case 4: {
						if (this.shareAllowed) {
							Intent share_intent = null;
							if (this.playlist != null) {
								final AudioItem item = this.playlist.getItem(itemId);
								if (item != null) {
									String text = this.buildNowPlayingText(item);
									if (text.length() == 0) {
										text = this.getString(R.string.listening_to, new Object[] {
												StationNames.getName((Context) this, this.themeId)
										});
									}
									share_intent = new Intent("android.intent.action.SEND");
									share_intent.setType("text/plain");
									share_intent.putExtra("android.intent.extra.TEXT", text);
								} else {
									Toast.makeText((Context) this, R.string.error_could_not_get_selected_item, 1).show();
								}
							} else {
								Toast.makeText((Context) this, R.string.error_no_playlist, 1).show();
							}
							if (share_intent != null) {
								this.startActivity(share_intent);
							}
						}
						break;
					}
					// Downloads a track and then plays it. A PendingIntent for AudioService PLAY
					// carries the track index, playlist id, manager prefix, title and a nested
					// PendingIntent that reloads the playlist JSON. Each PendingIntent gets its
					// own request code from RequestCodes.next, because PendingIntents that match
					// on intent and request code are shared and would reuse earlier extras.
					case 11: {
						if (this.playlist != null) {
							final AudioItem item2 = this.playlist.getItem(itemId);
							if (item2 == null || !item2.isDownloadable() || item2.type.isLiveStream()) {
								break;
							}
							final int uniqueRequestCode = RequestCodes.next();
							final Playlist playlist = this.playlist;
							final String title = item2.title;
							final Intent playTrackIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", (Uri) null, (Context) this, (Class) AudioService.class);
							playTrackIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", itemId);
							playTrackIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								playTrackIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", playlist.id);
							}
							playTrackIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio76330_PlaylistManager.getPrefix());
							if (title != null && !title.isEmpty()) {
								playTrackIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
							}
							final Intent loadPlaylistIntent = Radio76330_PlaylistManager.newLoadIntent((Context) this, "Radio76330_playlist.json");
							playTrackIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService((Context) this, RequestCodes.next(), loadPlaylistIntent, 0));
							final PendingIntent service = PendingIntent.getService((Context) this, uniqueRequestCode, playTrackIntent, 0);
							if (service != null) {
								// The bound cache service is called directly. Without it, the same
								// download-with-autoplay request is sent as a DOWNLOAD intent to
								// the cache service.
								if (this.audioCacheService != null) {
									this.audioCacheService.download(item2.uri, false, true, service);
								} else {
									final Intent downloadIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), (Class) AudioCacheService.class);
									downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item2.uri);
									downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", service);
									this.startService(downloadIntent);
								}
								getAnalyticsEventName();
								this.getActivityTitleForAnalytics();
								break;
							}
							Toast.makeText((Context) this, R.string.error_unable_to_start_audio_service, 1).show();
						}
						break;
					}
					// Download only, with AUTOPLAY false. Items that aren't downloadable and live
					// streams are skipped.
					case 12: {
						if (this.playlist != null) {
							final AudioItem item3 = this.playlist.getItem(itemId);
							if (item3 == null || !item3.isDownloadable() || item3.type.isLiveStream()) {
								break;
							}
							if (this.audioCacheService == null) {
								final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), (Class) AudioCacheService.class);
								intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item3.uri);
								intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
								this.startService(intent);
							} else {
								this.audioCacheService.startDownload(item3.uri);
							}
						}
						break;
					}
					// Cancelling needs a bound cache service; without one the selection is
					// ignored.
					case 13: {
						if (this.playlist != null && this.audioCacheService != null) {
							final AudioItem item4 = this.playlist.getItem(itemId);
							if (item4 != null) {
								this.audioCacheService.cancelDownload(item4.uri);
							}
						}
						break;
					}
					case 14:
					case 15: {
						this.playTrack(itemId);
						getAnalyticsEventName();
						this.getActivityTitleForAnalytics();
						break;
					}
					// Pause and stop only act when the chosen row is the current item of the
					// playlist the service is playing.
					case 16: {
						if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass()));
						}
						break;
					}
					case 17: {
						if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass()));
						}
						break;
					}
					// If the row is the current item, playback stops before its cached size is
					// reset to 0. Otherwise only the size is reset, and only with a bound cache
					// service. The flag triggers a redraw only when something changed.
					case 18: {
						if (this.audioService == null || this.playlist == null) {
							break;
						}
						if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
							this.audioService.playerType = 3;
							this.audioService.setAutoPlay(false);
							this.audioService.stopPlayback();
							if (this.audioCacheService != null) {
								this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
							}
							b = true;
						} else if (this.audioCacheService != null) {
							this.audioCacheService.setItemSize(this.playlist.getUri(itemId), 0);
							b = true;
						}
						if (b) {
							final RecyclerView.Adapter adapter3 = this.recyclerView.getAdapter();
							if (adapter3 != null) {
								adapter3.notifyDataSetChanged();
							}
						}
						break;
					}
					case 19: {
						if (this.playlist != null) {
							final AudioItem item5 = this.playlist.getItem(itemId);
							if (item5 == null) {
								break;
							}
							if (this.audioCacheService == null) {
								final Intent intent2 = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), (Class) AudioCacheService.class);
								intent2.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item5.uri);
								this.startService(intent2);
							} else {
								this.audioCacheService.deleteItem(item5.uri);
							}
						}
						break;
					}
				}
			} else {
				// Group 6 stores the item and opens the progress dialog; onPrepareDialog for
				// dialog 3 starts the actual fetch.
				if (this.playlist != null) {
					final AudioItem item6 = this.playlist.getItem(itemId);
					if (item6 != null) {
						this.pendingAudioItem = item6;
						this.showDialog(3);
					}
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.localBroadcastManager = LocalBroadcastManager.getInstance((Context) this);
		this.setToolbarTitle(R.string.Radio76330_activity_title);
		final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// -1 is View.NO_ID, so the inflated control layout keeps its own root id instead of
			// taking one from the stub.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(8);
			}
		}
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener((View.OnClickListener) this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener((View.OnClickListener) this);
		}
		if (this.stopButton == null) {
			this.stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener((View.OnClickListener) this);
		}
		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if (this.themeId == -1) {
			this.themeId = StationNames.getDefaultIndex((Context) this);
		}
		boolean b;
		// b records that the track-info dialog was open or a fetch was under way before
		// recreation.
		if (savedInstanceState != null) {
			b = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = b;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingAudioItem != null) {
				b = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			b = false;
		}
		final Intent intent = this.getIntent();
		// Launch extras are read only on a fresh start, so recreating the activity doesn't replay
		// the autoplay request.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.startPlaybackPending = false;
		// When the manager isn't already loading, an expandable playlist is requested from it.
		// Otherwise the playlist is built directly from the resource arrays and shown at once.
		if (!Radio76330_PlaylistManager.isLoading(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio76330_track_types, R.array.Radio76330_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				long n;
				// The maximum age is 86,400,000 ms, which is 24 hours. It is 0 when the info
				// dialog was showing or pending.
				if (!this.showingTrackInfo && !b) {
					n = 86400000L;
				} else {
					n = 0L;
				}
				this.loadPlaylistIfStale(n);
			} else {
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder((Context) this);
				builder.folder = "Radio76330/radio_playlist_15";
				final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio76330_track_files, R.array.Radio76330_track_titles, R.array.Radio76330_track_descriptions, R.array.Radio76330_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = this.getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = this.getClass().getName();
				this.playlist = resourceBuilder.build();
				this.refreshList();
			}
		} else {
			// A load is already running, so no new request is sent; refresh progress only shows if
			// the manager is expanding.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio76330_track_types, R.array.Radio76330_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if (Radio76330_PlaylistManager.isExpanding(this)) {
				this.startRefreshProgress();
			}
		}
		// 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
		this.setVolumeControlStream(3);
		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
		if (defaultDisplay != null) {
			this.lastRotation = defaultDisplay.getRotation();
		}
		// Applies the theme's toolbar colour until onToolbarSwatchReady provides a swatch colour.
		this.applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int n) {
		Dialog dialog = null;
		switch (n) {
			default: {
				dialog = super.onCreateDialog(n);
				break;
			}
			case 2: {
				this.trackInfoView = LayoutInflater.from((Context) this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int n) {
						Radio76330.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						Radio76330.this.showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog((Context) this);
				progressDialog.setMessage((CharSequence) this.getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialogInterface) {
						if (Radio76330.this.infoTask != null) {
							Radio76330.this.infoTask.cancel(true);
							Radio76330.this.infoTask = null;
							Radio76330.this.pendingAudioItem = null;
							Radio76330.this.removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (this.showShareAction) {
			final MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(2);
			}
			if (item != null) {
				item.setShowAsAction(2);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressWhenReady) {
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

	@Override
	public void onDestroy() {
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		this.pendingAudioItem = null;
		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		boolean b;
		final int itemId = menuItem.getItemId();
		switch (itemId) {
			case R.id.goto_current_track: {
				Toast.makeText((Context) this, R.string.no_current_track, 1).show();
				b = true;
				break;
			}
			case R.id.refresh: {
				this.saveListState();
				this.expandPlaylist();
				getAnalyticsEventName();
				this.getActivityTitleForAnalytics();
				b = true;
				break;
			}
			case R.id.repeat_mode_all: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					b = true;
				} else {
					b = false;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					b = true;
				} else {
					b = false;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					b = true;
				} else {
					b = false;
				}
				break;
			}
			case R.id.share: {
				// Share text prefers the service's now-playing text, unless it is the no_track
				// string, with the uri added for remote items. Next comes the playlist's current
				// item, and last the station name.
				String song_text = "";
				if (this.audioService != null && this.audioService.hasTrack()) {
					final String trackTitle = this.audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(R.string.no_track))) {
						song_text = this.getString(R.string.listening_to, new Object[] {
								trackTitle
						});
					}
					final AudioItem currentItem = this.audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (song_text.length() > 0) {
							song_text += " ";
						}
						song_text += currentItem.uri;
					}
				} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					song_text = this.buildNowPlayingText(this.playlist.getCurrentItem());
				}
				if (song_text.length() == 0) {
					song_text = this.getString(R.string.listening_to, new Object[] {
							StationNames.getName((Context) this, this.themeId)
					});
				}
				final Intent share_intent = new Intent("android.intent.action.SEND");
				share_intent.setType("text/plain");
				share_intent.putExtra("android.intent.extra.TEXT", song_text);
				this.startActivity(share_intent);
				b = true;
				break;
			}
			// Both shuffle items leave b false, so super also sees these selections.
			case R.id.shuffle_mode_off: {
				this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				b = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				b = false;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, (Context) this, (Class) this.audioService.getClass()));
				}
				b = true;
				break;
			}
			default: {
				b = false;
				break;
			}
		}
		return b || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onPause() {
		super.onPause();
		this.saveListState();
		this.retainedForConfig = false;
	}

	@Override
	protected void onPrepareDialog(final int n, final Dialog dialog) {
		super.onPrepareDialog(n, dialog);
		if (n == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText((CharSequence) ((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title)));
				}
				final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
				final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (viewById != null) {
						viewById.setVisibility(0);
					}
					if (viewById2 != null) {
						viewById2.setVisibility(0);
					}
					if (textView2 != null) {
						textView2.setText((CharSequence) this.trackInfoArtist);
						textView2.setVisibility(0);
					}
				} else {
					if (viewById != null) {
						viewById.setVisibility(8);
					}
					if (viewById2 != null) {
						viewById2.setVisibility(8);
					}
					if (textView2 != null) {
						textView2.setVisibility(8);
					}
				}
				final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
				final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
				final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (viewById3 != null) {
						viewById3.setVisibility(0);
					}
					if (viewById4 != null) {
						viewById4.setVisibility(0);
					}
					if (textView3 != null) {
						textView3.setText((CharSequence) this.trackInfoAlbum);
						textView3.setVisibility(0);
					}
				} else {
					if (viewById3 != null) {
						viewById3.setVisibility(8);
					}
					if (viewById4 != null) {
						viewById4.setVisibility(8);
					}
					if (textView3 != null) {
						textView3.setVisibility(8);
					}
				}
				final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
				final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
				final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (viewById5 != null) {
						viewById5.setVisibility(0);
					}
					if (viewById6 != null) {
						viewById6.setVisibility(0);
					}
					if (textView4 != null) {
						textView4.setText((CharSequence) this.trackInfoYear);
						textView4.setVisibility(0);
					}
				} else {
					if (viewById5 != null) {
						viewById5.setVisibility(8);
					}
					if (viewById6 != null) {
						viewById6.setVisibility(8);
					}
					if (textView4 != null) {
						textView4.setVisibility(8);
					}
				}
				final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (viewById7 != null) {
						viewById7.setVisibility(0);
					}
					if (viewById8 != null) {
						viewById8.setVisibility(0);
					}
					if (textView5 != null) {
						textView5.setText((CharSequence) this.trackInfoShoutcast);
						textView5.setVisibility(0);
					}
				} else {
					if (viewById7 != null) {
						viewById7.setVisibility(8);
					}
					if (viewById8 != null) {
						viewById8.setVisibility(8);
					}
					if (textView5 != null) {
						textView5.setVisibility(8);
					}
				}
				final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
				final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
				final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (viewById9 != null) {
						viewById9.setVisibility(0);
					}
					if (viewById10 != null) {
						viewById10.setVisibility(0);
					}
					if (textView6 != null) {
						textView6.setText((CharSequence) this.trackInfoDescription);
						textView6.setVisibility(0);
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Scrolling is posted so it runs after the new text is laid out;
							// scrolling earlier would be limited by the old content height.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Radio76330.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (viewById9 != null) {
						viewById9.setVisibility(8);
					}
					if (viewById10 != null) {
						viewById10.setVisibility(8);
					}
					if (textView6 != null) {
						textView6.setVisibility(8);
					}
				}
			}
		} else if (n == 3) {
			// For dialog 3 there are four routes. A live stream accepted by isNewHtml gets a
			// StreamInfoTask. Any other live stream shows empty info at once. An asset gets an
			// AssetInfoTask, and anything else gets a UrlInfoTask.
			final AudioItem item = this.pendingAudioItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (this.isNewHtml(item.uri)) {
						this.pendingAudioItem = item;
						final StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
							@Override
							public final void onStreamInfo(final StreamInfo streamInfo) {
								Radio76330.this.showTrackInfo(item, streamInfo);
							}
						};
						final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						this.infoTask = streamInfoTask;
						streamInfoTask.execute(new String[] {
								item.uri
						});
						return;
					}
					this.showTrackInfo(item, StreamInfo.empty());
					return;
				}
				this.pendingAudioItem = item;
				// Non-live tasks report through this callback, which shows the file's tags (the
				// item title when the tag title is empty) and the dialog without stream lines.
				final TrackInfoCallback callback2 = new TrackInfoCallback() {
					@Override
					public final void onTrackInfo(final TrackInfo streamInfo) {
						Radio76330.this.infoTask = null;
						Radio76330.this.pendingAudioItem = null;
						if (Radio76330.this.handler != null) {
							Radio76330.this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Radio76330.this.removeDialog(3);
									Radio76330.this.trackInfoTitle = streamInfo != null && streamInfo.title != null && streamInfo.title.length() > 0 ? streamInfo.title : item.title;
									Radio76330.this.trackInfoArtist = streamInfo != null ? streamInfo.artist : "";
									Radio76330.this.trackInfoAlbum = streamInfo != null ? streamInfo.album : "";
									Radio76330.this.trackInfoYear = streamInfo != null ? streamInfo.year : "";
									Radio76330.this.trackInfoShoutcast = "";
									Radio76330.this.trackInfoDescription = item.description;
									Radio76330.this.trackInfoScrollY = 0;
									Radio76330.this.showingTrackInfo = true;
									Radio76330.this.showDialog(2);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					final AssetInfoTask assetInfoTask = new AssetInfoTask(callback2);
					this.infoTask = assetInfoTask;
					try {
						final String url = item.uri;
						final String folder = this.playlist != null ? this.playlist.folder : "Radio76330/radio_playlist_15";
						// Asset paths are relative to the playlist folder. For example, folder
						// "Radio76330/radio_playlist_15" and uri "a.mp3" give
						// "Radio76330/radio_playlist_15/a.mp3"; an empty folder leaves the uri as
						// it is.
						final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetInfoTask.execute(new AssetFileDescriptor[] {
								this.getAssets().openFd(path)
						});
						return;
					} catch (IOException e) {
						// When the asset can't be opened, the dialog still appears, with only the
						// item title, because showTrackInfo treats null info like empty info.
						e.printStackTrace();
						this.infoTask = null;
						this.pendingAudioItem = null;
						if (this.handler != null) {
							this.handler.post(new Runnable() {
								@Override
								public final void run() {
									Radio76330.this.showTrackInfo(item, null);
								}
							});
						}
						return;
					}
				}
				final UrlInfoTask urlInfoTask = new UrlInfoTask(callback2);
				this.infoTask = urlInfoTask;
				urlInfoTask.execute(new String[] {
						item.uri
				});
				return;
			}
			// With no pending item, for example after a restore with nothing to fetch, the
			// progress dialog is removed. This is posted because the dialog is still being
			// prepared.
			if (this.handler != null) {
				this.handler.post(new Runnable() {
					@Override
					public final void run() {
						Radio76330.this.removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
		switch (n) {
			default: {
				super.onRequestPermissionsResult(n, array, array2);
				break;
			}
			case 1: {
				if (array2.length > 0 && array2[0] == 0) {
					this.setAsSound(this.permissionTrackIndex, 1);
				}
				break;
			}
			case 2: {
				if (array2.length > 0 && array2[0] == 0) {
					this.setAsSound(this.permissionTrackIndex, 2);
				}
				break;
			}
			case 3: {
				if (array2.length > 0 && array2[0] == 0) {
					this.setAsSound(this.permissionTrackIndex, 4);
				}
				break;
			}
		}
		this.permissionRequestCode = -1;
		this.permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {
			AdManager.resume();
			final PlaylistStatus playlistStatus = Radio76330_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				this.expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				this.loadPlaylistIfStale(86400000L);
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
		this.retainedForConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (this.pendingAudioItem != null) {
			bundle.putParcelable("GettingTrackInfo", this.pendingAudioItem);
		}
		bundle.putString("LastBad7Html", this.lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if (this.showingTrackInfo && this.trackInfoView != null) {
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
		bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		bundle.putString("StatusText", this.statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		this.playbackMode = PodcastPreferences.getPlayerType((Context) this);
		if (!this.serviceBound && !this.bindRequested) {
			this.bindRequested = true;
			final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", (Uri) null, (Context) this, (Class) AudioService.class);
			intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
			this.bindService(intent, this.audioServiceConnection, 1);
		}
		if (this.audioServiceReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			final IntentFilter intentFilter3 = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
			intentFilter3.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
			intentFilter3.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter3);
			}
		}
		if (this.playlistManagerReceiver == null) {
			final IntentFilter intentFilter4 = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter4.addAction("com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter4.addAction("com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter4.addAction("com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter4.addAction("com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.broadcast.ERROR");
			intentFilter4.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter4);
			}
		}
		this.updateNowPlaying();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (this.playlistExpandable && !Radio76330_PlaylistManager.isSaving(this)) {
			this.savePlaylist();
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		if (this.serviceBound) {
			this.unbindService(this.audioServiceConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.setRingtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
			this.setRingtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.removeCallbacks(this.progressUpdater);
		}
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(final int n, final int n2) {
		if (n != -1) {
			this.toolbarColor = n;
			final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyToolbarColor(n2);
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
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// b is computed before the playlist is replaced. It is true when the service has no
			// playlist or holds one matching the old list, and in that case the service also gets
			// the new object.
			if ("com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				final boolean b = Radio76330.this.audioService != null && (Radio76330.this.audioService.getPlaylist() == null || Radio76330.this.audioService.getPlaylist().isSameAs(Radio76330.this.playlist));
				final Playlist.RepeatMode repeatMode = Radio76330.this.playlist != null && Radio76330.this.playlist.repeatMode != null ? Radio76330.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode = Radio76330.this.getPlaylistMode();
				final Playlist playlist = Radio76330_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					// A loaded playlist keeps the current playlist's repeat mode, and takes its
					// shuffle mode from getPlaylistMode, whatever was saved with it.
					Radio76330.this.playlist = playlist;
					Radio76330.this.playlist.repeatMode = repeatMode;
					Radio76330.this.playlist.shuffleMode = shuffleMode;
					// Syncing comes before the list refresh and the save, so the carried-over
					// current index is what gets shown and written to the JSON file.
					Radio76330.this.syncPlaylistObject(Radio76330.this.playlist);
					Radio76330.this.refreshList();
					Radio76330.this.savePlaylist();
					if (b) {
						Radio76330.this.audioService.setPlaylist(Radio76330.this.playlist);
						Radio76330.this.audioService.playerType = 3;
					}
					Radio76330.this.updateNowPlaying();
					// Restarts the paused blink, since the new playlist object may be the one the
					// service is paused on.
					if (Radio76330.this.audioService != null && Radio76330.this.isPlayingThisPlaylist() && Radio76330.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio76330.this.blinkHelper != null) {
						Radio76330.this.blinkHelper.start();
					}
				}
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				Radio76330.this.expandPlaylist();
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Handled like PLAYLIST_LOADED except that nothing is saved here, because
				// expandPlaylist already asked the manager to save after expanding. Refresh
				// progress stops even when no playlist came back.
				final boolean b2 = Radio76330.this.audioService != null && (Radio76330.this.audioService.getPlaylist() == null || Radio76330.this.audioService.getPlaylist().isSameAs(Radio76330.this.playlist));
				final Playlist.RepeatMode repeatMode2 = Radio76330.this.playlist != null && Radio76330.this.playlist.repeatMode != null ? Radio76330.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffleMode2 = Radio76330.this.getPlaylistMode();
				final Playlist playlist2 = Radio76330_PlaylistManager.getLoadedPlaylist();
				if (playlist2 != null) {
					Radio76330.this.playlist = playlist2;
					Radio76330.this.playlist.repeatMode = repeatMode2;
					Radio76330.this.playlist.shuffleMode = shuffleMode2;
					Radio76330.this.syncPlaylistObject(Radio76330.this.playlist);
					Radio76330.this.refreshList();
					if (b2) {
						Radio76330.this.audioService.setPlaylist(Radio76330.this.playlist);
						Radio76330.this.audioService.playerType = 3;
					}
				}
				Radio76330.this.stopRefreshProgress();
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must be a PlaylistStatus name, since valueOf is applied to it
				// directly. Only ERROR_EXPANDING has an effect: it ends refresh progress.
				final String stringExtra = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
				if (stringExtra != null) {
					final PlaylistStatus valueOf = PlaylistStatus.valueOf(stringExtra);
					switch (valueOf) {
						case ERROR_EXPANDING: {
							Radio76330.this.stopRefreshProgress();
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
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this screen's playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must be one of the PlaybackState names, since valueOf is applied
				// to it directly. After any state, the rows are redrawn so each row shows the new
				// state.
				String state = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
				intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title, switches to the pause button, stops blinking
					// with the label left visible, and resets progress to 0:00.
					case Preparing:
						if (Radio76330.this.audioService != null) {
							setTrackTitle(Radio76330.this.audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (Radio76330.this.blinkHelper != null && Radio76330.this.currentTimeView != null) {
							Radio76330.this.blinkHelper.stop();
							Radio76330.this.currentTimeView.setVisibility(0);
						}
						if (Radio76330.this.seekBar != null) {
							Radio76330.this.seekBar.setProgress(0);
						}
						Radio76330.this.setCurrentTime("0:00");
						break;
					// Stopped resets progress and swaps back to play. The title is cleared unless
					// it already reads no_track, so the placeholder stays.
					case Stopped:
						if (Radio76330.this.seekBar == null) {
							Radio76330.this.seekBar = (SeekBar) Radio76330.this.findViewById(R.id.seekbar);
						}
						if (Radio76330.this.seekBar != null) {
							Radio76330.this.seekBar.setProgress(0);
						}
						Radio76330.this.setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						if (Radio76330.this.blinkHelper != null && Radio76330.this.currentTimeView != null) {
							Radio76330.this.blinkHelper.stop();
							Radio76330.this.currentTimeView.setVisibility(0);
						}
						if (Radio76330.this.statusText != null && !Radio76330.this.statusText.equals(Radio76330.this.getString(R.string.no_track))) {
							Radio76330.this.setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (Radio76330.this.blinkHelper != null && Radio76330.this.currentTimeView != null) {
							Radio76330.this.blinkHelper.stop();
							Radio76330.this.currentTimeView.setVisibility(0);
						}
						break;
					// Paused keeps the time label but starts blinking it; Preparing, Stopped and
					// Playing stop the blink.
					case Paused:
						updatePlayPauseButtons(false);
						if (Radio76330.this.blinkHelper != null) {
							Radio76330.this.blinkHelper.start();
						}
						break;
					default:
						break;
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				// Moves the seek bar when there is one and always updates the time label from
				// SEEK_POSITION, defaulting to 0.
				if (Radio76330.this.seekBar != null) {
					int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					Radio76330.this.seekBar.setProgress(position);
					Radio76330.this.setCurrentTime(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
				Radio76330.this.setCurrentTime(TimeFormatter.format(position));
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes no_track. While stopped, new text is blanked unless the title
				// already shows no_track, which matches the blanking done for Stopped.
				String statusString = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
				if (statusString == null || statusString.length() == 0) {
					statusString = Radio76330.this.getString(R.string.no_track);
				} else if (Radio76330.this.audioService != null && Radio76330.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio76330.this.statusText != null && !Radio76330.this.statusText.equals(Radio76330.this.getString(R.string.no_track))) {
					statusString = "";
				}
				setTrackTitle(statusString);
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
				// A reported error replaces the title, so it stays visible until the next text
				// change.
				String errorMessage = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache state of every playlist item in line with the files on disk and the player state
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
		/**
		 * Must be set before execute. doInBackground reads the playlist and both service
		 * references from this activity on a worker thread.
		 */
		Radio76330 activity;

		@Override
		protected final Boolean doInBackground(final Void... params) {
			final Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Caching depends on a wifi connection and downloading on the download permission
				// flag; both are read once per pass.
				final boolean cachingEnabled = NetworkState.isWifi();
				final boolean downloadingEnabled = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					final boolean sameAs = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() stands as the current
					// item. Since every use of the match also requires sameAs, no row is treated
					// as current in that case.
					final AudioItem currentItem = sameAs ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int size = activity.playlist.size();
					changed = false;
					for (int n = 0; n < size && !this.isCancelled(); n++) {
						final AudioItem trackItem = activity.playlist.getItem(n);
						if (trackItem != null) {
							final String itemUrl = trackItem.uri;
							final boolean matchesCurrentItem = AudioItem.areSame(trackItem, currentItem);
							if (activity.audioCacheService.hasItem(itemUrl)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(itemUrl);
								// A pinned entry loses its pin when caching is off or its file
								// isn't on disk. An unpinned DOWNLOADED entry is pinned when wifi
								// is on and its file exists, and is otherwise reset to NONE.
								if (cacheItem.pinned) {
									if (!(cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
										activity.audioCacheService.setItemPinned(itemUrl, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cachingEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
										activity.audioCacheService.setItemPinned(itemUrl, true);
									} else {
										activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// The state is read from the entry fetched before any setter ran
								// in this pass. QUEUED items start downloading when allowed, and
								// PLAYING or STREAMING rows that aren't the service's current item
								// become STOPPED.
								final CacheItem.CacheState state = cacheItem.state;
								if (downloadingEnabled && state == CacheItem.CacheState.QUEUED) {
									if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
										activity.audioCacheService.startDownload(trackItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !matchesCurrentItem)) {
									activity.audioCacheService.setItemState(itemUrl, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row gets STREAMING or PLAYING while the service plays,
							// or PAUSED while paused. Any other service state skips the row
							// without marking a change.
							if (sameAs && matchesCurrentItem) {
								CacheItem.CacheState playState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										playState = CacheItem.CacheState.STREAMING;
									} else {
										playState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									playState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemState(itemUrl, playState);
								changed = true;
							}
						}
					}
				} else {
					// Without the audio service, only the pin and DOWNLOADED checks run. The
					// continue statements skip rows that need no change, so changed is set only
					// when a setter ran.
					final int size2 = activity.playlist.size();
					changed = false;
					for (int n2 = 0; n2 < size2 && !this.isCancelled(); n2++) {
						final AudioItem item = activity.playlist.getItem(n2);
						if (item != null) {
							final String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								final CacheItem cacheItem2 = activity.audioCacheService.getItem(url);
								if (cacheItem2.pinned) {
									if (cachingEnabled && activity.isCachedFilePresent(cacheItem2.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemPinned(url, false);
								} else {
									if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (cachingEnabled && activity.isCachedFilePresent(cacheItem2.fileName)) {
										activity.audioCacheService.setItemPinned(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Boolean changed) {
			// Rows are redrawn only for an uncancelled pass that changed at least one entry while
			// the list still exists.
			if (!this.isCancelled() && changed && activity.recyclerView != null) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
