/*
 * Shows a radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with AudioCacheService and Radio76323_PlaylistManager doing work in the
 * background. onStart binds the audio service and registers three local broadcast receivers, and
 * onStop undoes both; onStop also saves the playlist when it is expandable. The playlist is either
 * built at once from resource arrays or loaded and expanded by the playlist manager, whose LOADED
 * and EXPANDED broadcasts replace the playlist field and reconcile it with the service's copy. The
 * context and options menus drive sharing, the two managed track-info dialogs (ids 2 and 3) and
 * setting a track as a ringtone, notification or alarm sound after permission checks. The
 * pendingRequestCode and pendingTrackIndex fields carry a sound request across those permission
 * dialogs.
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
 * Also serves as the click listener for the control buttons and as both PlaylistAdapter callbacks,
 * which is why refreshTrackList passes this three times to the adapter constructor.
 */
public class Radio76323 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
	/**
	 * A single static helper shared by every instance; isParentReachable passes it this activity
	 * and the "material" key.
	 */
	private static AndromoActivity.ThemeChecker activityHelper =
			new AndromoActivity.ThemeChecker();

	private static boolean enabledFlag = true;
	private String statusText;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * -1 means no station has been chosen yet; onCreate replaces it with StationNames' default
	 * index, and the share actions use it for the fallback text.
	 */
	int stationIndex = -1;
	private int toolbarColor;
	/**
	 * Default tint for the control icons and labels until applyToolbarColors resolves one from the
	 * toolbar theme or a palette swatch.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private NetworkState connectionHandle;
	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private MenuItem refreshItem;
	/**
	 * Set when a refresh spinner is requested before the refresh menu item exists, so that
	 * onCreateOptionsMenu can start it later; it is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from whether
	 * the playlist is expandable.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;
	private Toast toast = null;
	/**
	 * When true, the next service connection or list refresh plays track 0 and then clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean refreshPending;
	/**
	 * -1 means no pending request. Together with pendingRequestCode it remembers which track and
	 * which sound type (1 ringtone, 2 notification, 3 alarm) to set once a permission dialog or
	 * the system settings screen returns.
	 */
	private int pendingTrackIndex = -1;
	private int pendingRequestCode = -1;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra on a fresh start. It is
	 * played once, either when the service connects or when the list refreshes, and then reset to
	 * -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * serviceBound and serviceBinding together keep onStart from calling bindService a second
	 * time; onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	/**
	 * True while track-info dialog 2 should be visible. Its OK and cancel handlers clear it, and
	 * it is saved and restored across recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Content for dialog 2. It is filled by showTrackInfo or by the TrackInfoCallback, read by
	 * onPrepareDialog, and saved in onSaveInstanceState so a recreated dialog shows the same text
	 * and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
	 * Parcelable, so onPrepareDialog can start the fetch again after recreation.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * The running info fetch; it is cancelled when progress dialog 3 is cancelled and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * isNewBadHtml compares this value with a live stream's uri, and when they are equal no stream
	 * info is fetched; it is saved under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Feature switches. The first four decide which context-menu entries onCreateTrackContextMenu
	 * adds and whether onContextItemSelected acts on them; shareInMenu keeps the share action
	 * pinned in the toolbar or removes it.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInMenu = true;
	/**
	 * Flipped by each tick of progressBlinker to alternate the time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * A Handler built with no arguments uses the looper of the thread that constructs the
	 * activity, the main thread, so the runnables posted to it can touch dialogs and views.
	 */
	private final Handler handler = new Handler();
	/**
	 * The display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Builds the text "Title (Artist, Album, Year)" and leaves out empty parts, then wraps it in
	 * the listening_to string. For example, title "Song", no artist, album "A" and year "1999"
	 * give "Song (A, 1999)". A remote item also gets its uri appended after a space. With no title
	 * the uri is used on its own, and a null item, or one with neither title nor uri, formats
	 * listening_to with an empty string.
	 */
	private String describeTrack(AudioItem trackInfo) {
		String trackInfoText = "";
		if (trackInfo != null) {
			String trackTitle = trackInfo.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackArtist = trackInfo.artist;
				String trackAlbum = trackInfo.album;
				String trackYear = trackInfo.year;

				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				// The parentheses are added only when at least one of artist, album or year is
				// present, so a bare title passes through unchanged.
				if (hasArtist || hasAlbum || hasYear) {
					trackInfoText = trackTitle + " (";

					if (hasArtist) {
						trackInfoText += trackArtist;

						if (hasAlbum) {
							trackInfoText += ", " + trackAlbum;
						}

						if (hasYear) {
							trackInfoText += ", " + trackYear;
						}
					} else if (hasAlbum) {
						trackInfoText += trackAlbum;

						if (hasYear) {
							trackInfoText += ", " + trackYear;
						}
					} else if (hasYear) {
						trackInfoText += trackYear;
					}

					trackTitle = trackInfoText + ")";
				}

				// Remote items append their uri after a space. The title is known to be non-empty
				// here, so the space is always added.
				if (trackInfo.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += trackInfo.uri;
				}

				trackInfoText = trackTitle;
			} else {
				// With no title the uri becomes the whole text; when the uri is empty too, the
				// text stays empty.
				String trackLocation = trackInfo.uri;
				if (trackLocation != null && trackLocation.length() > 0) {
					trackInfoText = trackInfo.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackInfoText);
	}

	/**
	 * Records the request code and track first, so the rationale dialog and
	 * onRequestPermissionsResult can read them back. If storage permission is already granted, the
	 * sound is set at once and the pending values are cleared. The request code doubles as the
	 * permission request code, which is how onRequestPermissionsResult tells ringtone (1),
	 * notification (2) and alarm (3) apart.
	 */
	private void requestStorageAndSetSound(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale should be shown, the dialog's OK button asks for the permission
			// using the stored request code, while the cancel button, any other button or
			// dismissing the dialog clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Radio76323.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showRationaleDialog(
						getString(R.string.file_save_permission_request),
						clickListener,
						cancelListener);
			} else {
				// No rationale is needed, so the permission is requested directly; the outcome
				// arrives in onRequestPermissionsResult under the same request code.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission is already held, so the sound type is chosen from the request code; any
			// other code sets nothing.
			switch (requestCode) {
			case 1:
				setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the file name and
	 * a maximum age in milliseconds (callers pass 86400000, one day, or 0). The outcome comes back
	 * to playlistReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
	 * expand.
	 */
	private void loadPlaylist(long playlistExpirationMillis) {
		Intent loadIntent = new Intent(
				"com.qualato.Heavy.Metal.Radio.Radio76323.PlaylistManager.action.LOAD", null, this,
				Radio76323_PlaylistManager.class);
		loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
				"Radio76323_playlist.json");
		loadIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				playlistExpirationMillis);
		startService(loadIntent);
	}

	/**
	 * Clears the task fields straight away, then posts the dialog work to the main-thread handler,
	 * because the info tasks call back here. The posted code closes progress dialog 3, fills the
	 * dialog 2 fields and shows it. Artist, album and year are blanked, so onPrepareDialog hides
	 * those rows for streams.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo result) {
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String extraInfo;

					// A null result or the StreamInfo.empty() instance shows only the item title,
					// with no listener statistics.
					if (result != null && result != StreamInfo.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// A non-empty song title from the stream is added under the item title
						// after a blank line; otherwise the item title is shown alone.
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + lineSeparator + lineSeparator +
									result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status counts as online; the lines that follow show listener
						// counts and bitrate, separated by the platform line separator.
						extraInfo = getString(result.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline)
								+ lineSeparator
								+ getString(R.string.metadata_current_listeners,
										result.currentListeners,
										result.uniqueListeners)
								+ lineSeparator
								+ getString(R.string.metadata_peak_listeners,
										result.peakListeners)
								+ lineSeparator
								+ getString(R.string.metadata_max_listeners,
										result.maxListeners)
								+ lineSeparator
								+ getString(R.string.metadata_bitrate,
										result.bitrate);
					} else {
						trackInfoTitle = item.title;
						extraInfo = "";
					}

					trackInfoShoutcast = extraInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					// The description always comes from the playlist item, not from the stream
					// response.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * False for a null url, so a live item without a uri is never fetched; otherwise it is true
	 * unless the url equals lastBadHtml.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Writes the shuffle mode to both the local playlist and the service's playlist, which may be
	 * different objects, then saves it under PLAYLIST_MODE with a synchronous commit. A null or
	 * empty message shows no toast, which is how the options-menu paths stay silent.
	 */
	private void setPlayMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = audioService != null ? audioService
				.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Same pattern as setPlayMode: the service gets the mode through setRepeatMode, the local
	 * playlist gets it directly, and it is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Takes the service instance from the ServiceBinder's reference, marks it bound and refreshes
	 * the controls before reconciling playlists.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();

			// A service that is already paused on this playlist resumes the blinking time label.
			if (audioService != null && isCurrentPlaylistPlaying()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (progressBlinker != null) {
						progressBlinker.start();
					}
				}
			}

			// If the service holds no tracks, it receives this playlist. If it holds the same
			// playlist according to isSameAs, this activity adopts the service's instance, so that
			// both share one current index and state, and points the adapter at it. A different
			// playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A pending auto-play track takes priority over refreshPending, and both are
				// consumed here so they fire only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			// The cache service is first switched to the shared cache file and then asked to load
			// this station's cache data.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio76323_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Also drops connectionHandle.
			cacheBound = false;
			connectionHandle = null;
		}
	};

	/**
	 * While playback is paused, each tick toggles the time label's visibility. The Preparing,
	 * Stopped and Playing states stop it and make the label visible again.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position, updates the seek bar and time label, and posts itself again
	 * after 1000 ms only while the service reports playing, so the chain ends on pause or stop.
	 * onStop removes it from timeCurrentView.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPos = audioService.getPosition();
					// A position of -1 shows "0:00".
					if (currentPos != -1) {
						seekBar.setProgress(currentPos);
						setTimeText(TimeFormatter.format(currentPos));
					} else {
						seekBar.setProgress(currentPos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					int currentPos = audioService.getPosition();

					if (currentPos != -1) {
						setTimeText(TimeFormatter.format(currentPos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * From API 23 (M) changing system sounds needs the user-granted write-settings permission; on
	 * earlier versions it is treated as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		} else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
	 * manager counts as having telephony. The result hides the ringtone menu entry and blocks
	 * setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		boolean hasTelephony = true;
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				hasTelephony = false;
			}
		}
		return hasTelephony;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Lower-cases the prefix, giving "radio_event".
	 */
	private static String getEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio76323_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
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
	 * Delegates to the shared ThemeChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Dispatches on the clicked view's id. Play hands the playlist to the service and starts it
	 * with the PLAY action, the playlist's current index (0 when there is no playlist) and player
	 * type 3. Pause and stop send the matching service actions. Shuffle toggles between SEQUENTIAL
	 * and SHUFFLE, and repeat cycles through OFF, ONE_TRACK and ALL_TRACKS.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				// Play, pause and stop do nothing until the service has connected.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int trackIndex = playlist != null ? playlist
							.getCurrentIndex() : 0;
					intent.putExtra(
							"com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX",
							trackIndex);
					intent.putExtra(
							"com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE",
							3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			} else if (viewId == R.id.prev) {
				// When the service holds this playlist, previous is sent to the service; otherwise
				// only the local selection moves and the list is redrawn to show it. The next
				// branch below follows the same rule.
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle) {
				if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlayMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlayMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (viewId == R.id.indicator_repeat) {
				// A missing playlist or a null repeat mode is treated as OFF, so the first tap
				// turns on repeat of one track.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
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
	}

	/**
	 * Request code 50 comes from the write-settings screen opened by requestWriteSettingsAndSet.
	 * If the permission is now held, the saved request continues through the storage check;
	 * otherwise it is dropped. The pending values are copied to locals first and then passed back
	 * into requestStorageAndSetSound.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				int savedRequestCode = pendingRequestCode;
				int savedTrackIndex = pendingTrackIndex;
				if (savedRequestCode != -1 && savedTrackIndex != -1) {
					requestStorageAndSetSound(savedRequestCode, savedTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The menu item id carries the playlist position, as set by onCreateTrackContextMenu, and the
	 * group id picks the action. Group 6 fetches track info, 1 to 3 set sounds, 4 shares, 11, 12,
	 * 13 and 19 act on the download cache, 14 and 15 play, and 16 to 18 pause or stop. Unknown
	 * groups fall through to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;
		int context = item.getItemId();

		// An item id of -1 carries no position, so it goes to the superclass.
		if (context == -1) {
			return super.onContextItemSelected(item);
		} else if (item.getGroupId() == 6) {
			if (playlist != null) {
				int position = context;
				AudioItem audioItem = playlist
						.getItem(position);
				if (audioItem != null) {
					gettingTrackInfo = audioItem;
					showDialog(3);
				}
			}
		} else {
			switch (item.getGroupId()) {
			case 1:
				// The feature switch is checked again here, and write-settings permission is
				// obtained before the storage permission.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(1, context);
					} else {
						requestWriteSettingsAndSet(1, context);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(2, context);
					} else {
						requestWriteSettingsAndSet(2, context);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetSound(3, context);
					} else {
						requestWriteSettingsAndSet(3, context);
					}
				}
				break;
			case 4:
				if (shareEnabled) {
					String shareText = "";
					Intent shareIntent = null;

					if (playlist != null) {
						AudioItem queuedItem = playlist
								.getItem(context);
						if (queuedItem != null) {
							shareText = describeTrack(queuedItem);
							// Falls back to the station name if the description comes back empty.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, StationNames.getName(
										this, stationIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem queuedItem = playlist
							.getItem(context);
					// Only downloadable, non-live items are queued. Without a bound cache service
					// an intent is sent with AUTOPLAY false; otherwise the download starts
					// directly.
					if (queuedItem != null && queuedItem.isDownloadable()
							&& !queuedItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							Intent downloadIntent = new Intent(
									"com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent
									.putExtra(
											"com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
											queuedItem.uri);
							downloadIntent
									.putExtra(
											"com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY",
											false);
							startService(downloadIntent);
						} else {
							audioCacheService
									.startDownload(queuedItem.uri);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null) {
					AudioItem queuedItem = playlist
							.getItem(context);
					if (queuedItem != null) {
						audioCacheService.cancelDownload(queuedItem.uri);
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem queuedItem = playlist
							.getItem(context);
					if (queuedItem != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent(
									"com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							deleteIntent
									.putExtra(
											"com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
											queuedItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteItem(queuedItem.uri);
						}
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem queuedItem = playlist
							.getItem(context);
					if (queuedItem != null && queuedItem.isDownloadable()
							&& !queuedItem.type.isLiveStream()) {
						// Download-then-play. A PLAY intent for AudioService is built with the
						// track index, player type 3, playlist id, manager prefix, an optional
						// title and a PendingIntent that reloads the playlist file. It is then
						// wrapped in a PendingIntent that the cache service receives to start
						// playback once the download ends.
						int startServiceRequestCode = RequestCodes.next();
						String title = queuedItem.title;

						Intent playIntent = new Intent(
								"com.qualato.Heavy.Metal.Radio.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra(
								"com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX",
								context);
						playIntent.putExtra(
								"com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE",
								3);
						if (playlist != null) {
							playIntent.putExtra(
									"com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID",
									playlist.id);
						}
						playIntent.putExtra(
								"com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
								Radio76323_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra(
									"com.qualato.Heavy.Metal.Radio.extra.TITLE",
									title);
						}
						Intent loadIntent = Radio76323_PlaylistManager
								.createLoadIntent(
										this,
										"Radio76323_playlist.json");
						// Each PendingIntent gets its own RequestCodes.next() value, because
						// PendingIntents that differ only in extras and share a request code would
						// match the same PendingIntent.
						PendingIntent playlistManagerIntent = PendingIntent
								.getService(
										this,
										RequestCodes
												.next(),
										loadIntent,
										0);
						playIntent
								.putExtra(
										"com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
										playlistManagerIntent);

						PendingIntent downloadIntent = PendingIntent
								.getService(this, startServiceRequestCode,
										playIntent, 0);
						// A null PendingIntent shows the unable-to-start-service error instead of
						// downloading.
						if (downloadIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(queuedItem.uri,
										false, true,
										downloadIntent);
							} else {
								Intent intent = new Intent(
										"com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
										queuedItem.uri);
								intent.putExtra(
										"com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY",
										true);
								intent.putExtra(
										"com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT",
										downloadIntent);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 14:
			case 15:
				playTrack(context);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause is sent only when the service holds this playlist and the chosen row is
				// its current track; group 17 below does the same for stop.
				if (audioService != null && playlist != null) {
					boolean clearAfterStop = false;

					if (playlist.isSameAs(audioService
							.getPlaylist())) {
						clearAfterStop = playlist.isCurrentIndex(context);
					}
					if (clearAfterStop) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean clearAfterStop = false;

					if (playlist.isSameAs(audioService
							.getPlaylist())) {
						clearAfterStop = playlist.isCurrentIndex(context);
					}
					if (clearAfterStop) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// When the chosen row is the one playing, playback is stopped directly and its
				// cache size is reset to 0. Another row only has its cache size reset, which needs
				// the bound cache service; the list is redrawn whenever something changed.
				if (audioService != null && playlist != null) {
					boolean clearAfterStop = false;
					boolean refreshList = false;

					if (playlist.isSameAs(audioService
							.getPlaylist())) {
						clearAfterStop = playlist.isCurrentIndex(context);
					}
					if (clearAfterStop) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						refreshList = true;
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(context), 0);
						}
					} else if (audioCacheService != null) {
						refreshList = true;
						audioCacheService.setItemSize(playlist.getUri(context), 0);
					}

					if (refreshList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		}

		return handled;
	}

	/**
	 * Steps run in this order: inflate the control bar, wire the buttons, set up the list, pick
	 * the default station, restore saved state, read the auto-play track (fresh starts only), then
	 * build or request the playlist, load the ad, record the rotation and apply colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent;

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio76323_activity_title);
		ViewStub buttonBar = (ViewStub) findViewById(R.id.music_controls);
		if (buttonBar != null) {
			buttonBar.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated root keep the id it has in radio_controls, instead of taking
			// the stub's id.
			buttonBar.setInflatedId(View.NO_ID);
			View inflatedView = buttonBar.inflate();
			if (inflatedView == null) {
				buttonBar.setVisibility(View.GONE);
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The field starts at -1, so the default is chosen on the first create.
		if (stationIndex == -1) {
			stationIndex = StationNames.getDefaultIndex(this);
		}

		// A local that shadows the field. It becomes true when the dialog was showing or an info
		// fetch was in progress, and it feeds the expiry choice below.
		boolean showingTrackInfo = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackInfo != null) {
				showingTrackInfo = true;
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
				setTitleText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();
		// Read only on a fresh start, so that recreating the activity does not play the track
		// again.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;

		// When the manager is idle, an expandable playlist is loaded from its saved file
		// (PLAYLIST_NOT_LOADED leads to an expand); any other playlist is built at once from
		// resource arrays and shown. When the manager is busy, this create waits for its broadcast
		// and only restores the spinner.
		if (!Radio76323_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio76323_track_types, R.array.Radio76323_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// A cached playlist of any age is used while track info is being shown or restored.
				long playlistExpireTimeMillis = (this.showingTrackInfo || showingTrackInfo)
						? 0L
						: 86400000L;
				loadPlaylist(playlistExpireTimeMillis);
			} else {
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
				expander.folder = "Radio76323/radio_playlist_45";
				Playlist.PlaylistBuilder tracksExpander = expander.fromResources(this,
						R.array.Radio76323_track_files, R.array.Radio76323_track_titles,
						R.array.Radio76323_track_descriptions, R.array.Radio76323_track_types);
				tracksExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracksExpander.shuffleMode = getPlayMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
				tracksExpander.id = getClass().getName();
				playlist = tracksExpander.build();
				refreshTrackList();
			}
		} else {
			// After recreation the restored playlistExpandable and needRefresh values are kept; on
			// a fresh start they are worked out here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio76323_track_types, R.array.Radio76323_track_files);
				needRefresh = playlistExpandable;
			}
			if (Radio76323_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, linearLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyToolbarColors(-1);
	}

	/**
	 * Creates the managed dialogs. Id 2 is the track-info alert, whose OK and cancel both clear
	 * showingTrackInfo. Id 3 is an indeterminate progress dialog whose cancel aborts the fetch.
	 * removeDialog discards an instance, so the next showDialog builds it again, and
	 * onPrepareDialog runs on every showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 2:
			LayoutInflater mLayoutInflater = LayoutInflater.from(this);
			trackInfoView = mLayoutInflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this);
			builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling the task interrupts it and removes the dialog, so a later request
					// builds a fresh one.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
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
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// Share is pinned as an always-visible action with its own icon.
		if (shareInMenu) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is kept only when refresh applies, so the spinner methods act on a real
		// item. A spinner requested before the menu existed is started here.
		if (needRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, linearLayout);
	}

	@Override
	public void onDestroy() {
		// Cancels a running info fetch and drops the service reference before the superclass tears
		// down.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Returns true when a case handled the item; otherwise the superclass gets it. The shuffle
	 * cases do not set handled, so those items reach the superclass as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.RepeatMode repeatMode;
		Playlist.ShuffleMode shuffleMode;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved before expanding, because the reloaded list restores it
			// in refreshTrackList.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setPlayMode(shuffleMode, null);
			break;
		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setPlayMode(shuffleMode, null);
			break;
		case R.id.share:
			String shareText = "";
			String trackTitle;

			// Prefers the service's now-playing text, leaving out the no_track placeholder, and
			// adds the uri for remote items. Otherwise it describes the playlist's current item,
			// and an empty result falls back to the station name.
			if (audioService != null && audioService.hasTrack()) {
				trackTitle = audioService.getNowPlayingText();

				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackTitle);
				}
				AudioItem playbackItem = audioService.getCurrentItem();
				if (playbackItem != null) {
					if (playbackItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += playbackItem.uri;
					}
				}
			} else {
				if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						AudioItem trackItem = playlist.getCurrentItem();
						shareText = describeTrack(trackItem);
					}
				}
			}

			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to,
						StationNames.getName(this, stationIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The list position and playback state are saved on every pause.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Dialog 2: the title falls back to track_has_no_title, and each heading, divider and
			// text trio is shown only when its value is non-empty. Example: an empty artist and a
			// year of "1999" hide the artist rows and show the year rows.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View headingView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the new text has been laid out;
						// before layout the content height is not known yet.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch that fits the item. Live streams use StreamInfoTask unless
			// their uri equals lastBadHtml, assets use AssetInfoTask and everything else uses
			// UrlInfoTask.
			if (gettingTrackInfo != null) {
				final AudioItem item = gettingTrackInfo;

				if (item.type.isLiveStream()) {
					// A uri equal to lastBadHtml skips the network fetch and shows only the item
					// title and description.
					if (isNewBadHtml(item.uri)) {
						gettingTrackInfo = item;

						StreamInfoTask.Listener infoTaskCallback = new StreamInfoTask.Listener() {
							@Override
							public void onStreamInfo(StreamInfo result) {
								showTrackInfo(item, result);
							}
						};

						StreamInfoTask infoTask =
								new StreamInfoTask(infoTaskCallback);
						trackInfoTask = infoTask;
						infoTask.execute(item.uri);
					} else {
						showTrackInfo(item, StreamInfo
								.empty());
					}
				} else {
					gettingTrackInfo = item;

					// A null result, or one with an empty title, falls back to the item title, and
					// a null result leaves artist, album and year empty.
					TrackInfoCallback infoTaskCallback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo result) {
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(3);
							trackInfoTitle = result != null && result.title != null && result.title.length() > 0 ? result.title : item.title;
							trackInfoArtist = result != null ? result.artist : "";
							trackInfoAlbum = result != null ? result.album : "";
							trackInfoYear = result != null ? result.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(2);
						}
					};

					if (item.isAsset()) {
						AssetInfoTask infoTask =
								new AssetInfoTask(infoTaskCallback);
						trackInfoTask = infoTask;
						try {
							// The asset path joins the playlist folder and the uri. Example:
							// folder "Radio76323/radio_playlist_45" and uri "a.mp3" give
							// "Radio76323/radio_playlist_45/a.mp3"; an empty folder leaves the uri
							// alone.
							String fileId = item.uri;
							String folder = playlist != null ? playlist.folder
									: "Radio76323/radio_playlist_45";
							if (folder != null && !"".equals(folder)) {
								fileId = folder + "/" + fileId;
							}
							infoTask.execute(getAssets().openFd(fileId));
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfo(item, StreamInfo.empty());
									}
								});
							}
						}
					} else {
						UrlInfoTask infoTask =
								new UrlInfoTask(infoTaskCallback);
						trackInfoTask = infoTask;
						infoTask.execute(item.uri);
					}
				}
			} else {
				// With no item to fetch, the progress dialog is removed on a later loop pass
				// instead of during preparation.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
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

	/**
	 * The request codes match those from requestStorageAndSetSound. A grant sets the pending
	 * track's sound, and the pending values are cleared afterwards whether or not permission was
	 * granted.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists it asks the manager for its status: EXPANDED starts a new
		// expand, and SAVED reloads the file with a one-day maximum age.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Radio76323_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The keys match those onCreate reads back; the dialog's scroll offset is captured only
		// while the dialog is showing.
		super.onSaveInstanceState(outState);
		if (gettingTrackInfo != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		Intent intent;

		// Re-reads the player type on every start.
		playerType = PodcastPreferences
				.getPlayerType(this);

		// Binds with the START action and player type 3. The result arrives in audioConnection,
		// and the flags stop a second bind.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra(
					"com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE",
					3);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and
		// clears the field, so every start registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.qualato.Heavy.Metal.Radio.Radio76323.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76323.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76323.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76323.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saves the playlist unless the manager is already saving or expanding it.
		if (playlistExpandable) {
			if (!Radio76323_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached title view and seek bar are dropped so they are looked up again; a null
		// trackTitleView also makes updatePlaybackUi write the now-playing title on the next
		// connection.
		trackTitleView = null;
		seekBar = null;
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}

		stopRefreshSpinner();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
		// -1 means no swatch color, so the control bar background stays as it is.
		if (swatchRgb != -1) {
			toolbarColor = swatchRgb;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(swatchTitleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * A single Toast is reused, so quick taps replace its text instead of queuing several toasts;
	 * null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(int swatchTitleColor) {
		// -1 means the primary color is resolved from the toolbar theme attribute, and the current
		// color is kept when the attribute is missing. The secondary color is derived next, but
		// only the primary color is applied to the icons and labels below.
		if (swatchTitleColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		} else {
			primaryColor = swatchTitleColor;
		}

		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme),
					primaryColor);
		}

		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView trackPosition = (TextView) findViewById(R.id.time_current);
		if (trackPosition != null) {
			trackPosition.setTextColor(primaryColor);
		}
		ImageView stopIcon = (ImageView) findViewById(R.id.stop);
		if (stopIcon != null) {
			stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
	 * and telephony for ringtones. Each failure shows its own toast. On success SetRingtoneService
	 * is started with the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int index, int soundType) {
		if (!isExternalStorageMounted()) {
			// getSoundTypeName throws for any type other than the three RingtoneManager constants
			// that callers pass.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem playlistItem = playlist.isValidIndex(
					index) ? playlist
					.getItem(index) : null;
			if (playlistItem != null) {
				if (playlistItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					return;
				}

				if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", playlistItem);
				intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Sets the local current index, then gets the item through the adapter, so nothing plays
	 * before an adapter exists. It then hands the playlist to the service and starts PLAY with the
	 * index. Clearing trackTitleView makes updatePlaybackUi rewrite the title, and if the service
	 * is not bound yet the PLAY intent is also used to bind.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem playlistItem = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			playlistItem = adapter.getItem(index);
		}

		if (playlistItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(
					audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra(
					"com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, audioConnection,
						BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so the title survives recreation
	 * through the saved state.
	 */
	private void setTitleText(String titleText) {
		statusText = titleText;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	private String getSoundTypeName(int soundType) {
		int resourceId;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			// Only the ringtone, notification and alarm types have names.
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resourceId);
	}

	/**
	 * Stores a playlist from a builder set up with this activity's folder, shuffle mode, repeat
	 * OFF and id as the manager's loaded playlist, then asks the manager to expand it from the
	 * resource arrays and save it to the JSON file. The result arrives as PLAYLIST_EXPANDED and
	 * the spinner runs until then.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.qualato.Heavy.Metal.Radio.Radio76323.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio76323_PlaylistManager.class);
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
		expander.folder = "Radio76323/radio_playlist_45";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getPlayMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.id = getClass().getName();
		Radio76323_PlaylistManager.setLoadedPlaylist(expander.build());

		expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76323_track_files);
		expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76323_track_titles);
		expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76323_track_descriptions);
		expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76323_track_types);
		expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76323_playlist.json");
		expandIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
	 * position. With a connected service, the auto-play track, or track 0 when refreshPending is
	 * set, starts only if the service is stopped or is paused on another playlist, so current
	 * playback is not interrupted.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_radio76323));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService
							.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !isCurrentPlaylist)) {
						playTrack(autoPlayTrack);
					}
					// autoPlayTrack is consumed even when playback was not started.
					autoPlayTrack = -1;
				} else if (refreshPending) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService
							.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !isCurrentPlaylist)) {
						playTrack(0);
					}
				} else {
					// With nothing pending, return early; refreshPending is only cleared on the
					// paths above.
					return;
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * A named preferences file that stores the shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity",
				MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlayMode() {
		// The shuffle mode comes from the playlist, then the service, and defaults to sequential.
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// With nothing saved, the list scrolls to row 0.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Saves the first fully visible row, or 0 when there is none, along with the
			// playlist's playback state name and current index, using a synchronous commit.
			int index = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState",
								playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * True when the service is connected and holds the same playlist as this one according to
	 * isSameAs, whether or not audio is actually playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist
						.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Needs the bound cache service and a non-empty name; existence is checked at the path the
	 * cache service reports.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by the button argument;
	 * the cancel listener covers dismissal.
	 */
	private void showRationaleDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder =
				new AlertDialog.Builder(this);
		builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Stores the pending request, then offers the system write-settings screen for this package
	 * with request code 50, and onActivityResult picks the request up again from there. Cancelling
	 * or dismissing the dialog drops it.
	 */
	private void requestWriteSettingsAndSet(int requestCode,
			int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					writeSettingsIntent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
					startActivityForResult(writeSettingsIntent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showRationaleDialog(
				getString(R.string.write_settings_permission_request),
				clickListener,
				cancelListener);
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while playing the same playlist as the service; play and pause are
		// never visible together.
		boolean showPause = isPlaying && isCurrentPlaylistPlaying();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * If the refresh item does not exist yet, the request is remembered in progressWhenReady and
	 * replayed by onCreateOptionsMenu.
	 */
	private void startRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Acts only when the service holds this playlist. The title is written only when
	 * trackTitleView is null, the time comes from the current position ("0:00" for -1 or no
	 * track), and the buttons follow the play state.
	 */
	private void updatePlaybackUi() {
		int currentPos;

		if (audioService != null && isCurrentPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTitleText(audioService.getNowPlayingText());
				}
				currentPos = audioService.getPosition();
				if (currentPos != -1) {
					setTimeText(TimeFormatter.format(currentPos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					if (timeCurrentView != null) {
						// Removing pending callbacks before posting keeps a single one-second
						// polling chain, even when this runs several times.
						timeCurrentView.removeCallbacks(progressUpdater);
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The current playlist is placed in the manager's loaded slot before the SAVE intent is sent
	 * with the file name.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.qualato.Heavy.Metal.Radio.Radio76323.PlaylistManager.action.SAVE", null, this,
				Radio76323_PlaylistManager.class);
		saveIntent.putExtra(
				"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
				"Radio76323_playlist.json");
		Radio76323_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	// Carries the current track and playback state over to a newly loaded playlist
	// and hands it to the audio service.
	private void syncWithServicePlaylist(Playlist loadedPlaylist) {
		// The loaded playlist is handed to the service unless the service's playlist differs from
		// the activity's and is also not the same list as the loaded one; in that case the method
		// returns first.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals(playlist)) {
					if (!servicePlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					// The service's index is kept if its item matches the playing item. Otherwise
					// the playing item is looked up in the loaded list, first as an item and then
					// by uri. Example: the service index is 4, but the playing item sits at 7 in
					// the loaded list, so 7 is used; an invalid result leaves the index unchanged.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = loadedPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(trackIndex)) {
						loadedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The playback state is copied from the service even when the index was not
				// touched.
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// The item id is the row position and the group id is the action, which is how
				// onContextItemSelected decodes them; every entry shares order 0.
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony, and so is hidden on devices without a
			// phone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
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
			String ACTION;
			int currentPos;
			String serviceState, text;

			ACTION = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}

			if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(ACTION)) {
				serviceState = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");

				intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);

				// The STATE extra must name a PlaybackState constant, because valueOf throws for a
				// null or unknown name.
				switch (AudioService.PlaybackState.valueOf(serviceState)) {
				case Preparing:
					if (audioService != null) {
						setTitleText(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);

					if (progressBlinker != null && timeCurrentView != null) {
						progressBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				case Stopped:
					// The seek bar may have been cleared in onStop, so it is looked up again
					// before being reset.
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					updatePlayPauseButtons(false);

					if (progressBlinker != null && timeCurrentView != null) {
						progressBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}

					// The title is cleared on stop unless it already shows the no_track
					// placeholder.
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTitleText("");
					}
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);

					if (progressBlinker != null && timeCurrentView != null) {
						progressBlinker.stop();
						timeCurrentView.setVisibility(View.VISIBLE);
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);

					if (progressBlinker != null) {
						progressBlinker.start();
					}
					break;
				default:
					break;
				}
				// Every state change redraws the list so the rows can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(ACTION)) {
				if (seekBar != null) {
					currentPos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION",
							0);
					seekBar.setProgress(currentPos);
					setTimeText(TimeFormatter.format(currentPos));
				} else {
					currentPos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION",
							0);
					setTimeText(TimeFormatter.format(currentPos));
				}

			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(ACTION)) {
				text = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");

				// Empty text becomes the no_track placeholder. While the service is stopped, new
				// text is blanked unless the title currently shows that placeholder.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}

				setTitleText(text);

			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(ACTION)) {
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(ACTION)) {
				text = intent
						.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");

				if (text != null) {
					setTitleText(text);
				}
			}
		}
	}

	public class PlaylistManagerReceiver extends
			BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String ACTION;
			boolean haveService;
			String text;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			ACTION = intent.getAction();

			if ("com.qualato.Heavy.Metal.Radio.Radio76323.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(ACTION)) {
				// Worked out before the playlist field is replaced, so it compares the service
				// with the previous playlist: true when the service has none or the same list.
				haveService = audioService != null
						&& (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				// Repeat and shuffle modes carry over from the previous playlist to the loaded
				// one.
				repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				shuffleMode = getPlayMode();

				Playlist loadedPlaylist = Radio76323_PlaylistManager
						.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshTrackList();
					// A loaded playlist is saved again here; the expand path does not do this,
					// because its request already asked the manager to save after expanding.
					savePlaylist();

					if (haveService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();

					if (audioService != null && isCurrentPlaylistPlaying()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (progressBlinker != null) {
								progressBlinker.start();
							}
						}
					}
				}
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76323.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(ACTION)) {
				// Nothing was saved, so the playlist is built from resources through an expand.
				expandPlaylist();

			} else if ("com.qualato.Heavy.Metal.Radio.Radio76323.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(ACTION)) {
				haveService = audioService != null
						&& (audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));

				repeatMode = playlist != null && playlist.repeatMode != null
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				shuffleMode = getPlayMode();

				Playlist loadedPlaylist = Radio76323_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);

					refreshTrackList();

					if (haveService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops once the expand broadcast arrives, even when no playlist came
				// with it.
				stopRefreshSpinner();

			} else if ("com.qualato.Heavy.Metal.Radio.Radio76323.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(ACTION)) {
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76323.PlaylistManager.broadcast.ERROR".equals(ACTION)) {
				text = intent
						.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
				if (text != null) {
					// The STATUS extra must name a PlaylistStatus constant, and only
					// ERROR_EXPANDING has an effect.
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String ACTION;

			ACTION = intent.getAction();
			if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(ACTION)) {
			} else if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(ACTION)) {
			}
		}
	}

	/**
	 * Runs off the main thread and reads everything through the activity field, which must be set
	 * before execute. For each playlist item the cache knows, a pinned item stays pinned only on
	 * Wi-Fi with its file present, and an unpinned downloaded item becomes pinned in that case or
	 * is reset to NONE. The result tells onPostExecute whether to redraw the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio76323 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			int trackCount, i;
			boolean isCurrentPlaylist, hasNetworkAccess, hasDownloadAccess;
			boolean pinnedAndExists;
			AudioItem playlistItem, playingItem;
			String identifier;
			CacheItem cacheItem;
			CacheItem.CacheState cacheState;
			boolean changesMade = false;

			// Nothing is checked without both a playlist and a bound cache service.
			if (!(activity.playlist == null || activity.audioCacheService == null)) {
				hasNetworkAccess = NetworkState.isWifi();
				hasDownloadAccess = NetworkState.isDownloadAllowed();
				boolean isPlaying;

				// With the service connected, queued downloads and the playing row are also
				// reconciled; without it, only the pin and download checks run.
				if (activity.audioService != null) {
					isCurrentPlaylist = activity.playlist
							.isSameAs(activity.audioService.getPlaylist());

					if (isCurrentPlaylist) {
						playingItem = activity.audioService.getCurrentItem();
					} else {
						playingItem = AudioItem.empty();
					}

					trackCount = activity.playlist.size();

					for (i = 0; i < trackCount && !isCancelled(); i++) {
						playlistItem = activity.playlist
								.getItem(i);
						if (playlistItem != null) {
							identifier = playlistItem.uri;
							isPlaying = AudioItem.areSame(playlistItem, playingItem);

							if (activity.audioCacheService.hasItem(identifier)) {

								cacheItem = activity.audioCacheService.getItem(identifier);
								if (cacheItem.pinned) {
									pinnedAndExists = hasNetworkAccess && activity.cachedFileExists(cacheItem.fileName);
									if (!pinnedAndExists) {
										activity.audioCacheService.setItemPinned(identifier, false);
										changesMade = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									pinnedAndExists = hasNetworkAccess && activity.cachedFileExists(cacheItem.fileName);
									if (pinnedAndExists) {
										activity.audioCacheService.setItemPinned(identifier, true);
									} else {
										activity.audioCacheService.setItemState(identifier, CacheItem.CacheState.NONE);
									}
									changesMade = true;
								}

								cacheState = cacheItem.state;
								// Queued items start downloading only when downloads are allowed,
								// and only if they are downloadable and not live.
								if (hasDownloadAccess && cacheState == CacheItem.CacheState.QUEUED) {
									if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
										activity.audioCacheService.startDownload(playlistItem.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isPlaying)) {
									// A row marked PLAYING or STREAMING that is not the item now
									// playing from this playlist is set back to STOPPED.
									activity.audioCacheService.setItemState(identifier, CacheItem.CacheState.STOPPED);
									changesMade = true;
								}
							}

							// The playing row then takes STREAMING or PLAYING from the service, or
							// PAUSED; other service states leave it as it is.
							if (isCurrentPlaylist && isPlaying) {
								if (activity.audioService.isPlaying()) {
									activity.audioCacheService.setItemState(identifier, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
									changesMade = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(identifier, CacheItem.CacheState.PAUSED);
									changesMade = true;
								}
							}
						}
					}
				} else {
					trackCount = activity.playlist.size();

					for (i = 0; i < trackCount && !isCancelled(); i++) {
						playlistItem = activity.playlist
								.getItem(i);
						if (playlistItem != null) {
							identifier = playlistItem.uri;

							if (activity.audioCacheService.hasItem(identifier)) {
								cacheItem = activity.audioCacheService.getItem(identifier);
								if (cacheItem.pinned) {
									pinnedAndExists = hasNetworkAccess && activity.cachedFileExists(cacheItem.fileName);
									if (pinnedAndExists) {
										// A pinned item whose file is present on Wi-Fi needs no
										// change.
										continue;
									}

									activity.audioCacheService.setItemPinned(identifier, false);
									changesMade = true;
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									pinnedAndExists = hasNetworkAccess && activity.cachedFileExists(cacheItem.fileName);
									if (pinnedAndExists) {
										activity.audioCacheService.setItemPinned(identifier, true);
									} else {
										activity.audioCacheService.setItemState(identifier, CacheItem.CacheState.NONE);
									}
									changesMade = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return Boolean.valueOf(changesMade);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changesMade = (Boolean) result;

			// The list is redrawn only when the sync changed something and the task was not
			// cancelled.
			if (!isCancelled() && changesMade.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
