/*
 * Drives one radio station screen: it builds or loads the station playlist, shows it in a
 * RecyclerView, and sends play, pause, stop, skip, shuffle and repeat requests to a bound
 * AudioService by starting it with action intents. A separate playlist manager service loads,
 * expands and saves the playlist and reports back through local broadcasts;
 * PlaylistManagerReceiver turns these into a new playlist and hands it to the player service. The
 * player reports state, position and now-playing text through other local broadcasts, and
 * AudioServiceReceiver uses them to update the title, time text, play/pause buttons and the paused
 * blink. Track context menus open track info dialogs, share, drive cache downloads, and set a
 * track as ringtone, notification or alarm sound behind write-settings and storage permission
 * prompts. The binding and receivers are set up in onStart and released in onStop, so code that
 * reads audioService must cope with null.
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

public class Radio164681 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	private static boolean defaultEnabled = true;
	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

	/**
	 * Background colour from the toolbar swatch, also painted onto the music_controls bar in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTitleText. It is saved in instance state so the title survives
	 * recreation, and the receivers compare it with the no_track string.
	 */
	private String statusText;
	/**
	 * Set when playerConnection connects and cleared only in onDestroy, so it stays null until the
	 * first bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Non-null only after cacheConnection connects. Each caller checks for null and falls back to
	 * starting AudioCacheService with an action intent.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background pass that syncs cache states; onStop cancels it so it does not outlive the
	 * visible screen.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;

	/**
	 * The trackInfo fields hold the text for the track info dialog (id 2). fillTrackInfo or
	 * showItemTrackInfo fill them, onPrepareDialog reads them, and they are saved in instance
	 * state so an open dialog survives rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Item whose info is being fetched while the progress dialog (id 3) shows. It is saved as a
	 * parcelable, and a non-null value after restore makes onCreate load the playlist with a
	 * maximum age of 0.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Volatile because it is read when task callbacks arrive. It is saved under the key
	 * "LastBad7Html" and compared by isNewBadHtml.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist comes from the playlist manager rather than straight from resource
	 * arrays. This decides whether onStop saves it and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, refreshList or the service connection starts track 0 once and then clears the
	 * flag.
	 */
	private boolean needsReload;
	/**
	 * Set when the framework asks for a retained instance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh action item. It is null before the menu exists or when the refresh action was
	 * removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
	 * start it later. It is kept across recreation.
	 */
	private boolean progressStartPending;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is meant to be visible. It is cleared by the dialog's OK
	 * and cancel handlers.
	 */
	boolean showingTrackInfo;
	/**
	 * This screen's own playlist. The player service may hold a different one, so code checks
	 * isPlayingCurrentPlaylist before treating player state as ours.
	 */
	private Playlist playlist;
	private CacheTask pendingTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Starts at -1 for unset. onCreate replaces it with StationNames.getDefaultIndex, and the
	 * share actions pass it to StationNames.getName for their fallback text.
	 */
	int accentColor = -1;
	/**
	 * Request code (1 ringtone, 2 notification, 3 alarm) and track index kept across the
	 * permission prompts. -1 means nothing is pending, and both are reset together after every
	 * outcome.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Defaults that applyToolbarColors replaces with the theme or swatch colours.
	 */
	private int textColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Together these two flags keep onStart from binding twice. bindingInProgress stays true after
	 * connecting, and onStop resets both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	/**
	 * Feature switches that decide which context menu entries exist and whether their handlers
	 * act.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareInMenu = true;
	/**
	 * Visibility to apply on the next blink tick, flipped after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread. Task callbacks post dialog work to it so views
	 * are only touched on that thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is used
	 * once by the service connection or by refreshList and then reset.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Handles the player service binding; the binder's serviceRef supplies the AudioService
	 * instance.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			// Refreshes the title, time and buttons first, using whatever playlist the service
			// already holds.
			updateNowPlaying();
			// A service that is paused on this playlist restarts the blinking time display after
			// recreation.
			if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// Keeps this screen and the service on one playlist object. If the service holds a
			// non-empty playlist that isSameAs ours, ours is replaced by the service's instance so
			// both share the same index and state. If the service has none or an empty one, ours
			// is given to it. A service playing a different playlist is left alone.
			if((playlist != null) && (audioService != null)) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
					if(playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// A pending auto-play track wins over needsReload. playTrackAt hands our playlist
				// to the service, and both markers are cleared so the request runs only once.
				if(autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					needsReload = false;
					return;
				}
				// Only reached when no auto-play track is pending; it starts from the first track.
				if(needsReload) {
					playTrackAt(0);
					needsReload = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// audioService keeps its last reference; only the bound flag changes.
			serviceBound = false;
		}
	};

	/**
	 * Handles the cache service binding. Until it connects, cache actions go through action
	 * intents instead of direct calls.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			// The service is switched to the shared cache file before this screen's own cache data
			// file is requested.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio164681_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// A queued cache task cannot run once the service is gone, so it is dropped.
			pendingTask = null;
		}
	};

	// Toggles the current time view while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Each tick applies blinkVisible and then inverts it, so the time text alternates
			// between shown and hidden.
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service position into the seek bar and time text. It reschedules itself one
	 * second later only while playing, so pausing or stopping ends the loop. It posts on the seek
	 * bar when one exists, otherwise on the time view, and onStop removes it from both.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					// A position of -1 means the service has no position, and the time is shown as
					// 0:00.
					int seekPos = audioService.getPosition();
					if(seekPos != -1) {
						seekBar.setProgress(seekPos);
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						seekBar.setProgress(seekPos);
						setTimeText("0:00");
					}
					// If playback has stopped, nothing is scheduled and the loop ends here.
					if(audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int seekPos = audioService.getPosition();
					if(seekPos != -1) {
						setTimeText(TimeFormatter.format(seekPos));
					} else {
						setTimeText("0:00");
					}
					if(audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the "listening to" share text for one item. Example: title "Song", artist "A", no
	 * album, year "1990" gives "Song (A, 1990)"; title "Song" with only album "B" gives "Song
	 * (B)". A null item, or one with no title and no URI, puts an empty string into the
	 * listening_to format.
	 */
	private String createTrackDescription(AudioItem item) {
		String trackTitle = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Only non-empty fields go into the parentheses, and ", " is placed only between
				// fields that are present.
				if(hasArtist || hasAlbum || hasYear) {
					String details = title + " (";
					if(hasArtist) {
						details += artist;
						if(hasAlbum) {
							details += ", " + album;
						}
						if(hasYear) {
							details += ", " + year;
						}
					} else if(hasAlbum) {
						details += album;
						if(hasYear) {
							details += ", " + year;
						}
					} else if(hasYear) {
						details += year;
					}
					title = details + ")";
				}
				// Remote items also get their URI appended after a space, so the shared text
				// carries a link.
				if(item.isRemote()) {
					trackTitle = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					trackTitle = title;
				}
			} else {
				// An item without a title falls back to its URI.
				String uri = item.uri;
				if(uri != null && uri.length() > 0) {
					trackTitle = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Second step of setting a sound: it makes sure WRITE_EXTERNAL_STORAGE is granted, then calls
	 * setAsRingtone. The code and index are stored first because a permission prompt answers later
	 * in onRequestPermissionsResult, which reads pendingTrackIndex. Request codes 1, 2 and 3 map
	 * to ringtone, notification and alarm in both places.
	 */
	private void handleSetAsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		// If the user has already refused once, a confirm dialog explains the request before
		// asking again. Otherwise the system prompt is shown directly.
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// OK and Cancel share one listener, so the switch on which tells them apart.
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch(which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored request code, because this runs after the method
								// has returned.
								ActivityCompat.requestPermissions(Radio164681.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			// With the permission already granted, the sound is set at once and the pending pair
			// is cleared.
			switch(requestCode) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, with maxAgeMillis as the maximum
	 * age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
	 * receiver expand from resources instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.action.LOAD", null, this, Radio164681_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio164681_playlist.json");
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Callback target of the stream info fetch, which may not run on the main thread. The task
	 * references are cleared at once, and the UI work is posted: close the progress dialog, fill
	 * the fields, reset the scroll and show the info dialog.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
		metadataTask = null;
		pendingItem = null;
		// removeDialog(3) discards the managed progress dialog so the next fetch builds a fresh
		// one.
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					fillTrackInfo(item, streamInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// Shows the track info dialog with the tags of the given item
	private void showItemTrackInfo(AudioItem item) {
		removeDialog(3);
		trackInfoTitle = item.title;
		trackInfoArtist = item.artist;
		trackInfoAlbum = item.album;
		trackInfoYear = item.year;
		// Stream statistics do not apply to items shown this way. An empty string makes
		// onPrepareDialog hide that section.
		trackInfoShoutcast = "";
		trackInfoDescription = item.description;
		trackInfoScrollY = 0;
		showingTrackInfo = true;
		showDialog(2);
	}

	/**
	 * Applies the shuffle mode to both our playlist and the service's, whichever exist. The mode
	 * is saved under PLAYLIST_MODE as the enum name.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if(audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		// commit() writes synchronously, so the mode is on disk before the toast shows.
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		// The options menu passes null, so only the toolbar indicator shows a toast.
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Like setShuffleMode, but the service gets the mode through its own setter and it is saved
	 * under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if(playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if(message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Fills the dialog fields for a live stream. With real stream info, the title becomes the item
	 * title, a blank line and the current song, for example "Station\n\nSong X", and the
	 * statistics become five lines: online/offline status (online when status is non-zero),
	 * current/unique listeners, peak, max and bitrate. Artist, album and year are cleared because
	 * a stream has none.
	 */
	private void fillTrackInfo(AudioItem item, StreamInfo streamInfo) {
		String shoutcast;
		// Compared by reference with StreamInfo.empty(), the placeholder onPrepareDialog passes
		// when it skips the fetch.
		if(streamInfo != null && streamInfo != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if(streamInfo.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Each statistic comes from a format string resource, with the lines joined by the
			// platform line separator.
			shoutcast = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
					getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners)) + lineSeparator +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) + lineSeparator +
					getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) + lineSeparator +
					getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * One listener serves both OK and Cancel, so callers must switch on which. A back-press or
	 * outside tap goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows exactly one of play and pause. Pause appears only when showState is true and the
	 * service is on this playlist. The buttons are looked up lazily because the controls stub may
	 * be inflated after the fields are first read.
	 */
	private void updatePlayPauseButtons(boolean showState) {
		boolean isPlaying = showState && isPlayingCurrentPlaylist();
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			if(isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			if(isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when the cache service is bound, the path is non-empty and the cache file it maps
	 * to exists on disk. CacheSyncTask calls it from its background thread.
	 */
	private boolean isCachedFile(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
	}

	/**
	 * True when message is non-null and differs from lastBadHtml. While lastBadHtml is null, any
	 * non-null message counts as new. onPrepareDialog uses it to decide whether to fetch stream
	 * info.
	 */
	private boolean isNewBadHtml(String message) {
		if(message != null) {
			if(!message.equals(lastBadHtml)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * First step of setting a sound on devices where Settings.System.canWrite is false. A confirm
	 * dialog leads to the system write-settings screen for this package. Its result comes back to
	 * onActivityResult with code 50, which continues with the stored code and index.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch(which) {
					case DialogInterface.BUTTON_POSITIVE:
						// ACTION_MANAGE_WRITE_SETTINGS opens the system page where the user grants
						// the permission; the result is checked again with canWriteSettings
						// afterwards.
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Hands a freshly loaded playlist to the service while keeping the service on the track it was
	 * playing. Example: the service is playing item X at index 4, and in the new list X is at
	 * index 6. The index is looked up as 6 and set on the new playlist before the service receives
	 * it.
	 */
	private void applyLoadedPlaylist(Playlist newPlaylist) {
		if(audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			// A service with no playlist simply receives the new one, with no index mapping.
			if(servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist equals our playlist field, the index mapping is
				// skipped and only the playback state is copied.
				if(!servicePlaylist.equals((Object)playlist)) {
					// A service that is playing a different playlist keeps it, and the new one is
					// not handed over.
					if(!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's own index is trusted only if the item at it is still the
					// service's current item. Otherwise the current item is searched in the new
					// list, first as an item and then by URI.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if(currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if(trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if(newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Copies the state so list rows show playing or paused correctly for the new
				// object.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached both after a mapped index and when the service had no playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Reuses one Toast instance and only changes its text for each message. Null or empty messages
	 * are ignored.
	 */
	private void showToast(String message) {
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Colours the music controls to match the toolbar. A swatchTextColor of -1 means no swatch
	 * colour is known, so the primary colour of the toolbar_theme attribute is used if the theme
	 * defines one; otherwise textColor keeps its previous value.
	 */
	private void applyToolbarColors(int swatchTextColor) {
		if(swatchTextColor == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(theme != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));
			}
		} else {
			textColor = swatchTextColor;
		}
		// The secondary colour starts as the text colour and is derived from the theme when one is
		// set.
		secondaryColor = textColor;
		int themeSecondary = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if(themeSecondary != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, themeSecondary), textColor);
		}
		ImageView iv = (ImageView)findViewById(R.id.play);
		if(iv != null) {
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if(iv != null) {
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if(tv != null) {
			tv.setTextColor(textColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if(tv != null) {
			tv.setTextColor(textColor);
		}
		iv = (ImageView)findViewById(R.id.stop);
		if(iv != null) {
			iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream, and a phone radio when the type is ringtone. The first failed check shows a long
	 * toast. Otherwise SetRingtoneService gets the item, the playlist folder and the type, and
	 * reports back through the broadcasts handled by SetRingtoneReceiver.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if(isExternalStorageMounted()) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if(item != null) {
					if(!item.type.isLiveStream()) {
						// Notification and alarm sounds are allowed without telephony; only
						// ringtones need a phone.
						if(hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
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

	private void setTimeText(final String text) {
		if(currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if(currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Plays a track of this playlist. The item is looked up through the list adapter, so nothing
	 * happens before the adapter exists or before the service has connected. The service receives
	 * our playlist and a play action carrying the track index.
	 */
	private void playTrackAt(int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// recyclerView is assigned in onCreate, so this method must not run before then.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if(item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Clearing the cached title view makes the next updateNowPlaying fetch the now-playing
			// text again.
			trackTitleView = null;
			// If not yet bound, the same intent is used to bind. The connection callback then
			// updates the display, so the early return skips a call that would have nothing to
			// show yet.
			if(!serviceBound) {
				bindingInProgress = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	/**
	 * Records the text in statusText as well as showing it, so it can be saved and compared.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The parameter is reused to hold the matching string resource id. Any type other than alarm,
	 * notification or ringtone throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch(ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				ringtoneType = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneType = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneType = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return getString(ringtoneType);
	}

	/**
	 * Gives "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the resource arrays. The playlist set
	 * as the manager's current one carries the folder, modes and id. The manager saves the result
	 * to the JSON file and broadcasts PLAYLIST_EXPANDED, which stops the refresh animation started
	 * here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio164681_PlaylistManager.class);
		// Repeat mode is set to OFF here; the receiver carries the previous repeat and shuffle
		// modes over to the expanded playlist.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio164681/radio_playlist_60";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaybackMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio164681_PlaylistManager.setCurrentPlaylist(builder.build());
		// The four arrays are passed as resource ids, and the manager reads them itself.
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio164681_track_files);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio164681_track_titles);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio164681_track_descriptions);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio164681_track_types);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio164681_playlist.json");
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Shows the current playlist, creating the adapter on first use and swapping the playlist
	 * later, and then restores the saved scroll position.
	 */
	private void refreshList() {
		if(recyclerView == null) {
			return;
		}
		// The adapter is created with this activity as its click, track and menu listener.
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio164681));
		} else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreScroll();
		// A pending auto-play or reload starts playback only if the service is stopped, or is
		// paused on another playlist. Example: if the service is paused on this same playlist, the
		// pause is kept and nothing starts.
		if(playlist != null && audioService != null) {
			boolean switchPlaylist;
			if(autoPlayTrack >= 0) {
				switchPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// switchPlaylist is true when the service is already on a playlist that isSameAs
				// ours.
				if(audioService.isStopped() || (audioService.isPaused() && !switchPlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if(needsReload) {
				switchPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !switchPlaylist)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			// Reached by both branches. Without a playlist or service the flags stay set for the
			// connection callback to handle.
			needsReload = false;
		}
	}

	/**
	 * Preference file shared under an AudioActivity name, holding shuffle and repeat modes.
	 * restoreScroll and saveListState use getPreferences, which is private to this activity.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Takes the shuffle mode from our playlist if there is one, else from the service, else
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaybackMode() {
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

	/**
	 * Scrolls to the list position saved by saveListState, or 0 if none was saved.
	 */
	private void restoreScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row (0 when none is fully visible), and for a loaded playlist
	 * its playback state and current index. It runs in onPause and before a refresh.
	 */
	private void saveListState() {
		if(layoutManager == null) {
			return;
		}
		int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(visiblePosition == RecyclerView.NO_POSITION) {
			visiblePosition = 0;
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putInt("listIndex", visiblePosition);
				if(playlist != null) {
					prefsEditor.putString("playerState", playlist.playbackState.name());
					prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Also forces the time text visible, so a stop does not leave it hidden mid-blink.
	 */
	private void stopBlinking() {
		if((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Uses isSameAs rather than identity, so a reloaded copy of the same playlist still counts as
	 * playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android M the write-settings permission is granted at install, so the check always
	 * passes.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void resetProgress() {
		if(seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if(seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; only an explicit PHONE_TYPE_NONE
	 * counts as no phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view if the menu exists. Otherwise progressStartPending is set so
	 * onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		boolean startPending;
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startPending = false;
		} else {
			startPending = true;
		}
		progressStartPending = startPending;
	}

	private void stopRefreshAnimation() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressStartPending = false;
	}

	private void startBlinking() {
		if(blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Syncs the title, time and buttons with the service, but only while the service is on this
	 * playlist.
	 */
	private void updateNowPlaying() {
		if(audioService != null && isPlayingCurrentPlaylist()) {
			if(audioService.hasTrack()) {
				// setTitleText stores the looked-up view, so the title comes from the service only
				// after playTrackAt or onStop has cleared that reference.
				if(trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				int seekPos = audioService.getPosition();
				setTimeText(seekPos != -1 ? TimeFormatter.format(seekPos) : "0:00");
				// Removing first makes sure only one progressUpdater loop runs, however often this
				// is called.
				if(audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist goes to the manager through its static current playlist, which must be set
	 * before the SAVE intent is processed.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.action.SAVE", null, this, Radio164681_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio164681_playlist.json");
		Radio164681_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onTrackClick(int trackIndex) {
		// Negative indexes from the adapter are ignored.
		if(trackIndex < 0) {
			return;
		}
		playTrackAt(trackIndex);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds a track's context menu. The track index is used as each item id, and the group id
	 * selects the action, which onContextItemSelected reads back: 6 info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		if((playlist != null) && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if(item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Ringtone needs both the feature switch and a phone radio.
			if(ringtoneEnabled && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if(notificationEnabled) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if(alarmEnabled) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if(shareEnabled) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.qualato.Heavy.Metal.Radio.R.string.Radio164681_activity_title);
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

	/**
	 * Delegates to the shared checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 is the return from the write-settings screen. If the permission is now granted and a
	 * request is still pending, the storage permission step runs next; otherwise the pending pair
	 * is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 50:
				if(canWriteSettings()) {
					if(pendingRequestCode != -1 && pendingTrackIndex != -1) {
						handleSetAsPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the music control buttons and the shuffle and repeat indicators.
	 */
	@Override
	public void onClick(View v) {
		if(v == null) {
			return;
		}
		int buttonId = v.getId();
		// Play hands our playlist to the service and starts its current index, or track 0 when
		// there is no playlist.
		if((buttonId == com.qualato.Heavy.Metal.Radio.R.id.play)) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int currentTrack = 0;
				if(playlist != null) {
					currentTrack = playlist.getCurrentIndex();
				}
				intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", currentTrack);
				intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if((buttonId == com.qualato.Heavy.Metal.Radio.R.id.pause)) {
			if(audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if((buttonId == com.qualato.Heavy.Metal.Radio.R.id.stop)) {
			if(audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if((buttonId == com.qualato.Heavy.Metal.Radio.R.id.prev)) {
			// When the service is on this playlist, previous and next go to the service. Otherwise
			// only our playlist's cursor moves, and the list is redrawn to show it.
			if(isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if(playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if((buttonId == com.qualato.Heavy.Metal.Radio.R.id.next)) {
			if(isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if(playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if((buttonId == com.qualato.Heavy.Metal.Radio.R.id.indicator_shuffle)) {
			// Toggles between SEQUENTIAL and SHUFFLE.
			if(getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if((buttonId == com.qualato.Heavy.Metal.Radio.R.id.indicator_repeat)) {
			// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, treating a missing playlist or mode as
			// OFF.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeatMode) {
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

	/**
	 * The item id is the track index and the group id is the action. Groups 11–19 are cache and
	 * playback actions on one row, and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		// An id of -1 does not refer to a track, so the superclass handles it.
		if(trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int menuGroup = item.getGroupId();
		switch(menuGroup) {
			// Only stores the item and opens the progress dialog; onPrepareDialog starts the
			// actual fetch.
			case 6:
				// track info
				if(playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if(track != null) {
						pendingItem = track;
						showDialog(3);
					}
				}
				break;
			// Groups 1–3 go through the write-settings step first and then the storage step; both
			// store the code and index while waiting for the user.
			case 1:
				if(ringtoneEnabled) {
					if(canWriteSettings()) {
						handleSetAsPermission(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if(notificationEnabled) {
					if(canWriteSettings()) {
						handleSetAsPermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if(alarmEnabled) {
					if(canWriteSettings()) {
						handleSetAsPermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			// Shares the track's description as plain text through the system chooser flow.
			case 4:
				if(shareEnabled) {
					Intent intent = null;
					if(playlist != null) {
						AudioItem track = playlist.getItem(trackIndex);
						if(track != null) {
							String trackTitle = createTrackDescription(track);
							// Falls back to the station name if the description is empty.
							if(trackTitle.length() == 0) {
								trackTitle = getString(R.string.listening_to, com.qualato.Heavy.Metal.Radio.StationNames.getName(this, accentColor));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if(intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Download and play: the cache service fires a prepared play intent once the download
			// ends.
			case 11:
				// download and play
				if(playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from RequestCodes.next, so
						// the play and reload intents are not merged with earlier ones.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = track.title;
						Intent audioIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
						audioIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);
						audioIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
						if(currentPlaylist != null) {
							audioIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						audioIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio164681_PlaylistManager.getActionPrefix());
						if(title != null && !title.isEmpty()) {
							audioIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
						}
						// The play intent carries a second PendingIntent that reloads this
						// playlist's JSON file, so the player can rebuild the playlist without
						// this activity.
						Intent loadIntent = Radio164681_PlaylistManager.createLoadIntent(this, "Radio164681_playlist.json");
						audioIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
						// Uses the bound cache service directly if there is one. Otherwise the
						// cache service is started with a DOWNLOAD intent carrying the same
						// autoplay PendingIntent.
						if(pendingIntent != null) {
							if(audioCacheService != null) {
								audioCacheService.download(track.uri, false, true, pendingIntent);
							} else {
								Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", track.uri);
								intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
								intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Download only: the same route as group 11 but with AUTOPLAY false and no play
			// intent.
			case 12:
				// download
				if(playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
						if(audioCacheService == null) {
							Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", track.uri);
							intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.startDownload(track.uri);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; without it the selection is ignored.
			case 13:
				if((playlist != null) && (audioCacheService != null)) {
					AudioItem track = playlist.getItem(trackIndex);
					if(track != null) {
						audioCacheService.cancelDownload(track.uri);
					}
				}
				break;
			// Both groups simply play the selected track.
			case 14:
			case 15:
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only if the service is on this playlist and the row is its
			// current track.
			case 16:
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Resets the item's recorded cache size to 0. If the row is the service's current
			// track, playback is stopped first. The list is redrawn only when something changed.
			case 18:
				if(audioService != null && playlist != null) {
					boolean updated = false;
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if(audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
						}
						updated = true;
					} else if(audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
						updated = true;
					}
					if(updated) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached file, directly through the bound service or by starting it with a
			// DELETE intent.
			case 19:
				// delete cached file
				if(playlist != null) {
					AudioItem track = playlist.getItem(trackIndex);
					if(track != null) {
						if(audioCacheService == null) {
							Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", track.uri);
							startService(intent);
						} else {
							audioCacheService.deleteItem(track.uri);
						}
					}
				}
				break;
			// Handled groups fall through to return true; only unknown groups reach the
			// superclass.
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the views, restores the track info and refresh state, and then either starts a
	 * playlist manager load or builds the playlist from resource arrays. The service binding and
	 * receivers wait until onStart.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio164681_activity_title);

		// The music controls are inflated from a stub. Setting NO_ID keeps the inflated layout's
		// own ids, so findViewById finds the buttons below.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if(stubView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if(playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null) {
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The RecyclerView must exist here; later code such as playTrackAt calls it without a null
		// check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(accentColor == -1) {
			accentColor = com.qualato.Heavy.Metal.Radio.StationNames.getDefaultIndex(this);
		}

		// Set when a track info fetch was under way before recreation. The load then uses a
		// maximum age of 0 instead of one day.
		boolean trackInfoReloadRequired = false;
		if(savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingItem != null) {
				trackInfoReloadRequired = true;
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
				setTitleText(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// The auto-play extra is read only on a fresh start, so a rotation does not start the
		// track again.
		Intent intent = getIntent();
		if(intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		needsReload = false;
		// If the manager is already loading or expanding, its broadcast will deliver the playlist
		// and no new request is made.
		if(!Radio164681_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio164681_track_types, R.array.Radio164681_track_files);
			if(playlistExpandable) {
				needRefreshAction = true;
				// 86400000 ms is 24 hours, the maximum age when no track info reload is needed.
				loadPlaylist(!trackInfoReloadRequired && !showingTrackInfo ? 86400000L : 0L);
			} else {
				// A playlist that is not expandable is built synchronously from the resource
				// arrays and shown at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio164681/radio_playlist_60";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio164681_track_files, R.array.Radio164681_track_titles, R.array.Radio164681_track_descriptions, R.array.Radio164681_track_types);
				tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getPlaybackMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			// On a fresh start with the manager busy, the flags are worked out again because there
			// is no saved state to supply them.
			if(savedInstanceState == null) {
				playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio164681_track_types, R.array.Radio164681_track_files);
			}
			if(Radio164681_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// Makes the hardware volume keys adjust media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// The rotation is recorded at creation.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if(display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarColors(-1);
	}

	/**
	 * Creates the managed dialogs: id 2 is the track info dialog, and id 3 is the indeterminate
	 * progress shown while info loads. Their content is set in onPrepareDialog, which runs on
	 * every show, while this runs only once per id until removeDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
			case 2:
				// track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can reach
				// its fields and scroll position.
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			// Cancelling the progress dialog aborts the fetch and removes the dialog so a later
			// request builds a new one.
			case 3: {
				// loading track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						if(metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * The share item is always shown as an action with its icon, or removed when showShareInMenu
	 * is false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if(showShareInMenu) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if(shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only for expandable playlists. An animation requested before
		// the menu existed starts now.
		if(needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(progressStartPending) {
				startRefreshAnimation();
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
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata fetch and drops the service reference; the unbind already happened in
	 * onStop.
	 */
	@Override
	public void onDestroy() {
		if(metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Returns true for handled items and otherwise defers to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, com.qualato.Heavy.Metal.Radio.R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			// Saves the scroll position first so refreshList can restore it after the expanded
			// playlist arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				break;
			// The repeat items count as handled only when a playlist exists.
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			// Builds share text from what is playing. The service's now-playing text is preferred
			// unless it is the no_track text, with the URI appended for remote items. Otherwise
			// our current playlist item is used, and the station name is the last fallback.
			case R.id.share: {
				String shareTrack = "";
				if(audioService != null && audioService.hasTrack()) {
					String trackName = audioService.getNowPlayingText();
					// Comparing with no_track keeps the placeholder text out of the shared
					// message.
					if(trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
						shareTrack = getString(R.string.listening_to, trackName);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isRemote()) {
						if(shareTrack.length() > 0) {
							shareTrack += " ";
						}
						shareTrack += currentItem.uri;
					}
				} else if(playlist != null && playlist.getCurrentIndex() != -1) {
					// createTrackDescription returns text even for an empty item, so the length
					// check below only matters for the service branch.
					shareTrack = createTrackDescription(playlist.getCurrentItem());
				}
				// Example: the service has a track whose text is no_track and it is not remote, so
				// shareTrack stays empty and the station name is used.
				if(shareTrack.length() == 0) {
					shareTrack = getString(R.string.listening_to, com.qualato.Heavy.Metal.Radio.StationNames.getName(this, accentColor));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareTrack);
				startActivity(intent);
				break;
			}
			// These two set the mode without a toast and return false, so the superclass also sees
			// the selection.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.stop:
				if(audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	/**
	 * Fills the managed dialogs each time they are shown. For id 2 it copies the saved fields into
	 * the view. For id 3 it starts the metadata fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case 2:
				// Only runs while the dialog should be visible and its view has been inflated.
				if(showingTrackInfo && trackInfoView != null) {
					TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
					if(tv != null) {
						// An empty or missing title shows the track_has_no_title text.
						tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					// Each of the artist, album, year, statistics and description sections has a
					// heading, a line and a text view. The whole group is shown only when its
					// value is non-empty.
					View v = trackInfoView.findViewById(R.id.artist_heading);
					View v2 = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if(v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if(v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if(v != null) {
							v.setVisibility(View.GONE);
						}
						if(v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					v = trackInfoView.findViewById(R.id.album_heading);
					v2 = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView)trackInfoView.findViewById(R.id.album_text);
					if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if(v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if(v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if(v != null) {
							v.setVisibility(View.GONE);
						}
						if(v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					v = trackInfoView.findViewById(R.id.year_heading);
					v2 = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView)trackInfoView.findViewById(R.id.year_text);
					if(trackInfoYear != null && trackInfoYear.length() > 0) {
						if(v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if(v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if(v != null) {
							v.setVisibility(View.GONE);
						}
						if(v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					v = trackInfoView.findViewById(R.id.shoutcast_heading);
					v2 = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if(v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if(v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if(v != null) {
							v.setVisibility(View.GONE);
						}
						if(v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
					v = trackInfoView.findViewById(R.id.description_heading);
					v2 = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if(v != null) {
							v.setVisibility(View.VISIBLE);
						}
						if(v2 != null) {
							v2.setVisibility(View.VISIBLE);
						}
						if(tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after layout, when the description's
							// height is known. It restores trackInfoScrollY from before rotation,
							// or 0 for a new dialog.
							final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if(scrollview != null) {
								scrollview.post(new Runnable() {
									@Override
									public final void run() {
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if(v != null) {
							v.setVisibility(View.GONE);
						}
						if(v2 != null) {
							v2.setVisibility(View.GONE);
						}
						if(tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			// Chooses a fetch by item type. Every path ends by showing the info dialog through the
			// handler, or by removing the progress dialog with an error toast.
			case 3:
				final AudioItem item = pendingItem;
				if(item != null) {
					// Live streams use StreamInfoTask, but only when isNewBadHtml accepts the URI.
					if(item.type.isLiveStream()) {
						if(isNewBadHtml(item.uri)) {
							pendingItem = item;
							StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Listener() {
								@Override
								public void onStreamInfo(StreamInfo streamInfo) {
									showTrackInfo(item, streamInfo);
								}
							});
							metadataTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.uri});
						} else {
							// Without a fetch, the dialog is shown with the empty placeholder,
							// which hides the statistics.
							showTrackInfo(item, StreamInfo.empty());
						}
					} else {
						pendingItem = item;
						// Shared by the asset and URL fetches. It clears the task references and
						// then shows the dialog on the main thread.
						TrackInfoCallback listener = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(final TrackInfo info) {
								metadataTask = null;
								pendingItem = null;
								if(handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											// Fetched artist, album and year are written onto the
											// item before the dialog shows it. A null result shows
											// the tags the item already had.
											if(info != null) { item.artist = info.artist; item.album = info.album; item.year = info.year; } showItemTrackInfo(item);
										}
									});
								}
							}
						};
						// Bundled assets are read through an AssetFileDescriptor; other items are
						// fetched by URI.
						if(item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							metadataTask = assetInfoTask;
							try {
								String fileName = item.uri;
								String audioFolder = playlist != null ? playlist.folder : "Radio164681/radio_playlist_60";
								// Example: folder "Radio164681/radio_playlist_60" and uri "a.mp3"
								// give "Radio164681/radio_playlist_60/a.mp3". An empty folder
								// leaves just "a.mp3".
								String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							} catch(IOException ex) {
								ex.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if(handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											showItemTrackInfo(item);
										}
									});
								}
							}
						} else {
							UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
							metadataTask = urlInfoTask;
							urlInfoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no pending item, the progress dialog is removed and an error toast
					// shown, posted so this runs after the current dialog preparation.
					if(handler != null) {
						handler.post(new Runnable() {
							@Override
							public final void run() {
								removeDialog(3);
								Toast.makeText(Radio164681.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1–3 come from handleSetAsPermission and map to the sound type. The track comes from
	 * pendingTrackIndex because the callback carries only the code. A denied or empty result does
	 * nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch(requestCode) {
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared in every case, including codes passed to the superclass, so no stale request
		// survives.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * For expandable playlists, re-syncs with the manager's saved status on return. EXPANDED means
	 * it expands again, and SAVED means it reloads with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.resume();
			// The status is read from what the manager stored.
			PlaylistStatus status = Radio164681_PlaylistManager.readStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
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
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info fields, the pending fetch item and the refresh flags so onCreate can
	 * restore the dialogs and the refresh action.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if(pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll position is read from the dialog view before saving, so the restored
		// dialog reopens at the same spot.
		if(showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(com.qualato.Heavy.Metal.Radio.R.id.scrollview);
			if(v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds to AudioService and registers the three local receivers. The null checks on each
	 * receiver and the bound flags keep a repeated onStart from registering or binding twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The player type preference is re-read each time, in case it changed while the screen was
		// hidden.
		streamMode = PodcastPreferences.getPlayerType(this);
		// The bind uses a START action with player type 3; playback itself begins only through
		// later play intents.
		if(!serviceBound && !bindingInProgress) {
			bindingInProgress = true;
			Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}
		// Registered with LocalBroadcastManager, so only broadcasts sent inside this app arrive.
		if(audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if(ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if(playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// May run before the binding completes; with no service yet it does nothing, and the
		// connection callback repeats it.
		updateNowPlaying();
	}

	/**
	 * Undoes onStart: saves an expandable playlist if the manager is idle, cancels the cache sync,
	 * unbinds, unregisters the receivers and stops the progress loop.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Skipped while the manager is saving or expanding, since that run will write the file
		// itself.
		if(playlistExpandable && !Radio164681_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Both flags are reset so the next onStart binds again.
		if(serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingInProgress = false;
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
		// The updater may be posted on either view, so it is removed from both.
		if(currentTimeView != null) currentTimeView.removeCallbacks(progressUpdater);
		if(seekBar != null) seekBar.removeCallbacks(progressUpdater);
		// Dropping the view references makes updateNowPlaying look them up again, and refresh the
		// title, after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A background colour of -1 means the swatch has none, and the controls bar keeps its colour.
	 * The text colour is applied in either case.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchBgColor, int swatchTextColor) {
		if(swatchBgColor != -1) {
			toolbarColor = swatchBgColor;
			LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
			if(linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(swatchTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Listens for the ringtone service's success and error broadcasts; neither branch changes the
	 * screen.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/**
	 * Turns playlist manager broadcasts into screen updates. A loaded or expanded playlist
	 * replaces ours, keeps the old repeat and shuffle modes, and is handed to the service when the
	 * service was on our old playlist or had none.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				// Decided before the playlist is replaced. Example: the service playlist is null,
				// so switchPlaylist stays true; a service on another station's list gives false.
				boolean switchPlaylist = true;
				if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					switchPlaylist = false;
				}
				// The modes are read from the old playlist first, because the new one arrives with
				// the values from the file or the expand template.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist newPlaylist = Radio164681_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The new playlist is handed to the service with its index mapped, then shown,
					// then saved so the file holds the restored modes.
					applyLoadedPlaylist(playlist);
					refreshList();
					savePlaylist();
					// Only a service that was following our old playlist is switched to the new
					// one.
					if(switchPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				// When no usable saved file exists, the playlist is rebuilt from resources
				// instead.
				expandPlaylist();
			} else if("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				// Same steps as PLAYLIST_LOADED without the save, because the manager saves after
				// expanding.
				boolean switchPlaylist = true;
				if(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
					switchPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlaybackMode();
				Playlist newPlaylist = Radio164681_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					refreshList();
					if(switchPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Ends the animation started by expandPlaylist whether or not a playlist came
				// back.
				stopRefreshAnimation();
			} else if("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String statusStr = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
				if(statusStr != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING needs handling, to stop the
					// animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch(status) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reflects player broadcasts in the controls, but only while the service is on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// Broadcasts about another playlist's playback are ignored, so this screen's controls
			// stay idle.
			if(!isPlayingCurrentPlaylist()) {
				return;
			}
			if("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(intentAction)) {
				String stateStr = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
				intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
				// The STATE extra holds a PlaybackState constant name.
				switch(AudioService.PlaybackState.valueOf(stateStr)) {
					// Preparing shows the new title and the pause button, stops any blink and
					// resets the time to 0:00.
					case Preparing:
						if(audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if(seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// Stopping resets progress and clears the title, unless the title already
					// shows no_track.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if((statusText != null) && !statusText.equals(getString(com.qualato.Heavy.Metal.Radio.R.string.no_track))) {
							setTitleText("");
						}
						break;
					// Playing restarts the progress loop through updateNowPlaying and ends the
					// blink.
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows play and blinks the time until playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so row indicators follow the
				// player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if(seekBar != null) {
					// A missing position extra counts as 0.
					int seekPos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(TimeFormatter.format(seekPos));
				} else {
					int seekPos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPos));
				}
			} else if("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				String text = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
				// An empty text becomes no_track. A new text that arrives while the service is
				// stopped is blanked, unless the title already shows no_track.
				if(text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTitleText(text);
			} else if("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(intentAction)) {
				// Player errors replace the title text; a null message is ignored.
				String error = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
				if(error != null) {
					setTitleText(error);
				}
			}
		}
	}

	// Brings the cache states of the playlist items in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set by whoever creates the task. doInBackground reads the activity's playlist and
		 * services from a background thread.
		 */
		Radio164681 activity;

		/**
		 * Goes through every track and returns whether any cache state changed. Without the player
		 * service, only the pinned and downloaded states are reconciled. The loop checks for
		 * cancellation on each track.
		 */
		@Override
		protected final Boolean doInBackground(Void ... params) {
			boolean updateList = false;
			if(this.activity.playlist != null && this.activity.audioCacheService != null) {
				// cacheExists below can be true only when isWifi() holds and the file exists.
				// isDownloadAllowed decides whether queued items start.
				boolean enabled = NetworkState.isWifi();
				boolean paidNetwork = NetworkState.isDownloadAllowed();
				if(this.activity.audioService != null) {
					// cached is the service's current item only when the service is on this
					// playlist; otherwise it is the empty item, which matches no track.
					boolean playing = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					AudioItem cached = (playing ? this.activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = this.activity.playlist.size();
					for(int trackIndex = 0; trackIndex < count; trackIndex++) {
						if(this.isCancelled()) {
							break;
						}
						AudioItem track = this.activity.playlist.getItem(trackIndex);
						if(track != null) {
							String fileName = track.uri;
							// fileActive marks the track the service is on, used below to keep or
							// set its playing state.
							boolean fileActive = AudioItem.areSame(track, cached);
							if(this.activity.audioCacheService.hasItem(fileName)) {
								CacheItem item = this.activity.audioCacheService.getItem(fileName);
								// A pinned item loses its pin when cacheExists is false.
								if(item.pinned) {
									boolean cacheExists = false;
									if(enabled && this.activity.isCachedFile(item.fileName)) {
										cacheExists = true;
									}
									if(!cacheExists) {
										this.activity.audioCacheService.setItemPinned(fileName, false);
										updateList = true;
									}
								} else if(item.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded item is pinned when cacheExists is true, and
									// otherwise reset to NONE. The list is redrawn in both cases.
									boolean cacheExists = false;
									if(enabled && this.activity.isCachedFile(item.fileName)) {
										cacheExists = true;
									}
									if(cacheExists) {
										this.activity.audioCacheService.setItemPinned(fileName, true);
									} else {
										this.activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
									}
									updateList = true;
								}
								CacheItem.CacheState state = item.state;
								// Queued downloads start when the network allows it, and only for
								// downloadable, non-live tracks.
								if(paidNetwork && (state == CacheItem.CacheState.QUEUED)) {
									if(track.isDownloadable() && !track.type.isLiveStream()) {
										this.activity.audioCacheService.startDownload(track.uri);
									}
								} else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A playing or streaming mark left on a track that is not the
									// service's current one becomes STOPPED.
									if(!playing || !fileActive) {
										this.activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.STOPPED);
										updateList = true;
									}
								}
							}
							// The current track gets STREAMING or PLAYING while playing, or
							// PAUSED, so its row matches the player.
							if(playing && fileActive) {
								if(this.activity.audioService.isPlaying()) {
									if(this.activity.audioService.isStreaming()) {
										this.activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.STREAMING);
									} else {
										this.activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.PLAYING);
									}
									updateList = true;
								} else if(this.activity.audioService.isPaused()) {
									this.activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.PAUSED);
									updateList = true;
								}
							}
						}
					}
				} else {
					// Without the player service only the pin and downloaded checks are done; play
					// states are left as they are.
					int count = this.activity.playlist.size();
					for(int trackIndex = 0; trackIndex < count; trackIndex++) {
						if(this.isCancelled()) {
							break;
						}
						AudioItem track = this.activity.playlist.getItem(trackIndex);
						if(track != null) {
							String fileName = track.uri;
							if(this.activity.audioCacheService.hasItem(fileName)) {
								CacheItem item = this.activity.audioCacheService.getItem(fileName);
								if(item.pinned) {
									boolean cacheExists = false;
									if(enabled && this.activity.isCachedFile(item.fileName)) {
										cacheExists = true;
									}
									if(!cacheExists) {
										this.activity.audioCacheService.setItemPinned(fileName, false);
										updateList = true;
									}
								} else if(item.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheExists = false;
									if(enabled && this.activity.isCachedFile(item.fileName)) {
										cacheExists = true;
									}
									if(cacheExists) {
										this.activity.audioCacheService.setItemPinned(fileName, true);
									} else {
										this.activity.audioCacheService.setItemState(fileName, CacheItem.CacheState.NONE);
									}
									updateList = true;
								}
							}
						}
					}
				}
			} else if(this.activity.playlist != null) {
				// no audio cache service
			}
			return updateList;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when the pass finished uncancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(Boolean updateNeeded) {
			if(!this.isCancelled() && updateNeeded) {
				if(activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if(adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
