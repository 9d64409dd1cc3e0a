/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * keeps that view in step with a bound AudioService through local broadcasts. The playlist comes
 * from Radio76334_PlaylistManager, which loads it from a saved JSON file or expands it from
 * resource arrays. Results arrive as broadcasts that swap the shared playlist field and pass it on
 * to the service. The activity's playlist and the service's playlist are the shared state. Most UI
 * updates first check that both are the same playlist, so another station's playback is left
 * untouched. onCreate builds or requests the playlist, onStart binds the service and registers the
 * receivers, and onStop saves the playlist, unbinds and unregisters; per-track context menu
 * actions cover track info, ringtones, sharing and cache downloads.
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
 * Receives clicks from the play, pause and stop buttons wired up in onCreate, plus row clicks and
 * context menu requests from PlaylistAdapter.
 */
public class Radio76334 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	protected LinearLayoutManager layoutManager;
	private static boolean isFirstRun = true;
	private CacheTask pendingRequest;
	/**
	 * Cancelled and cleared in onStop; onPostExecute skips the list refresh once the task is
	 * cancelled.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Set when cacheConnection connects. While it is null, the cache actions in
	 * onContextItemSelected fall back to sending intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Set when audioConnection connects and cleared in onDestroy. Almost every path checks it for
	 * null, because it is unset until the bind completes.
	 */
	private AudioService audioService;
	/**
	 * The activity's copy of the playlist. It can be replaced by the service's own instance
	 * (onServiceConnected) or by a freshly loaded one (PlaylistManagerReceiver).
	 */
	private Playlist playlist;
	private boolean cacheBound;
	/**
	 * One-shot request to start track 0, consumed and reset by either onServiceConnected or
	 * refreshPlaylistView.
	 */
	private boolean autoPlayFirst;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Last text passed to setTrackTitle. It is saved in onSaveInstanceState and shown again in
	 * onCreate after recreation.
	 */
	private String statusText;
	/**
	 * True when the resource arrays describe a playlist that must be expanded by the playlist
	 * manager. Controls loading in onCreate, saving in onStop and reloading in onRestart.
	 */
	private boolean playlistIsExpandable;
	private boolean needRefreshAction;
	/**
	 * Set when showRefreshProgress runs before the refresh menu item exists. onCreateOptionsMenu
	 * then starts the spinner once the item is created.
	 */
	private boolean startProgressWhenReady;
	private boolean configChanging;
	/**
	 * A value of -1 means no sound request is pending. The type (1 ringtone, 2 notification, 3
	 * alarm) and the track index wait here across the permission dialogs and activity results.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private int controlsColor;
	/**
	 * Replaced by applyToolbarColor when the toolbar theme attribute resolves; otherwise this
	 * initial value is what the controls are tinted with.
	 */
	private int toolbarColor = -536870913;
	private int toolbarAccentColor = -536870913;
	/**
	 * These flags gate both the context menu entries added in onCreateTrackContextMenu and the
	 * matching cases in onContextItemSelected.
	 */
	private boolean canSetRingtone = false;
	private boolean canSetNotification = false;
	private boolean canSetAlarm = false;
	private boolean canShare = true;
	private boolean shareInActionBar = true;
	/**
	 * Toggled on every blinkTimer tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread. Track info callbacks use it to
	 * get back to the UI thread before touching dialogs.
	 */
	private final Handler handler = new Handler();

	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

	private MenuItem refreshItem;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is played once,
	 * when both the playlist and the service are available, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	// blinks the current time while playback is paused
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			// Because blinkVisible starts false, the first tick hides the time, the next shows it,
			// and so on, so the label flashes.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reads the service position into the seek bar and time label, then posts itself again after
	 * 1000 ms only while the service reports playing. The chain therefore ends on its own when
	 * playback stops; updateNowPlayingUi starts it.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			final AudioService audioService = Radio76334.this.audioService;
			if (audioService != null) {
				final SeekBar seekBar = Radio76334.this.seekBar;
				if (seekBar != null) {
					final int pos = audioService.getPosition();
					// The service reports -1 when it has no position; the label then shows 0:00
					// instead of a formatted time.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTrackTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTrackTimeText("0:00");
					}
					// Rescheduling only while playing keeps a paused or stopped player from being
					// polled every second.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Radio76334.this.progressUpdater, 1000);
					}
				} else {
					// Without a seek bar only the time label is updated, and the next tick is
					// posted on that label instead.
					final int pos = audioService.getPosition();
					if (pos != -1) {
						setTrackTimeText(TimeFormatter.format(pos));
					} else {
						setTrackTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(Radio76334.this.progressUpdater, 1000);
					}
				}
			}
		}
	};
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder carries a reference to the service instance. If it yields null, the later
			// null checks skip the UI and playlist setup.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// update display
			updateNowPlayingUi();
			// start blinking.
			if (audioService != null && Radio76334.this.isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// set playlist
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}
				// An explicit track from the launch intent wins over autoPlayFirst. Both are
				// cleared so they fire once; for example, AutoPlayTrack 2 calls playTrack(2) and
				// sets autoPlayTrack back to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
					return;
				}
				if (autoPlayFirst) {
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The cache file is selected before the load request, so the load reads this
			// activity's entries into the active cache.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio76334_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Dropping pendingRequest means no cache request survives the disconnect.
			pendingRequest = null;
		}
	};

	/**
	 * Produces "title (album, artist, year)" using only the parts that are present, appends the
	 * uri for remote items, and falls back to the bare uri when there is no title. The result is
	 * wrapped in the listening_to format string. For example, title "Song", artist "Band", year
	 * "1990" and no album gives "Song (Band, 1990)".
	 */
	private String buildTrackTitle(final AudioItem item) {
		String trackTitle = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				trackTitle = title;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of album, artist or year is
				// non-empty, so a bare title gets no empty "()".
				if (haveAlbum || haveArtist || haveYear) {
					trackTitle += " ";
					trackTitle += "(";
					if (haveAlbum) {
						trackTitle += album;
						if (haveArtist) {
							trackTitle += ", " + artist;
						}
						if (haveYear) {
							trackTitle += ", " + year;
						}
					} else if (haveArtist) {
						trackTitle += artist;
						if (haveYear) {
							trackTitle += ", " + year;
						}
					} else if (haveYear) {
						trackTitle += year;
					}
					trackTitle += ")";
				}

				if (item.isRemote()) {
					// is radio stream
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += item.uri;
				}
			} else {
				// With no title, the uri becomes the whole text; if it is also empty, the
				// formatted string is built around an empty string.
				String streamUrl = item.uri;
				if (streamUrl != null && streamUrl.length() > 0) {
					trackTitle = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	protected RecyclerView recyclerView;

	@Override
	public final void onTrackClick(int index) {
		// Negative indexes, which the adapter can report when no row applies, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		final String eventName = getEventName();
		final String activityTitle = getActivityTitleForAnalytics();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * A single Toast instance is reused by showToast, so each new message replaces the text of the
	 * previous one.
	 */
	private Toast toast = null;

	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * serviceBound becomes true on connection. bindRequested stops onStart from binding a second
	 * time while a bind is still pending; onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private SetRingtoneReceiver ringtoneReceiver;

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// The menu entries use the group id as the action and the item id as the track index.
		// onContextItemSelected reads them back in that way; groups here are 6 info, 1 ringtone, 2
		// notification, 3 alarm and 4 share.
		final Playlist playlist = this.playlist;
		// A missing playlist or an out-of-range index leaves the menu empty.
		if (playlist == null || !playlist.isValidIndex(index)) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// isCellularPhone also returns true when no TelephonyManager is available.
		if (canSetRingtone && isCellularPhone()) {
			// only phones have ringtones
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (canSetNotification) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarm) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (canShare) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The pending type and index are stored first, because the permission result may arrive in a
	 * later callback that only has the request code. The type doubles as that request code, so
	 * onRequestPermissionsResult can map it back to a sound type.
	 */
	private void requestTrackAsSound(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		// ask for runtime permission to write external storage
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission, prompt.
			// See if the user has denied permission for the perm
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Give some explanation to the user.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface d, int which) {
								switch (which) {
									// The Cancel button is wired to the same listener, so every
									// button other than OK clears the pending request.
									case DialogInterface.BUTTON_POSITIVE:
										// request permission.
										ActivityCompat.requestPermissions(Radio76334.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionType);
										break;
									default:
										pendingPermissionType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface d) {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// fire off a request.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			// permission granted
			switch (type) {
				case 1:
					setTrackAsSound(trackIndex, 1);
					break;
				case 2:
					setTrackAsSound(trackIndex, 2);
					break;
				case 3:
					setTrackAsSound(trackIndex, 4);
					break;
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Asks the playlist manager service to load the saved JSON playlist; maxAgeMs is passed
	 * through unchanged. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMs) {
		Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76334.PlaylistManager.action.LOAD", null,
				this, Radio76334_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76334_playlist.json");
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(intent);
	}

	/**
	 * Index into StationNames. It gets a default in onCreate and supplies the station name for
	 * share text when no track text is available.
	 */
	int sourceId = -1;
	/**
	 * The trackInfo fields hold the contents of track info dialog 2. They survive recreation
	 * through onSaveInstanceState and are written into the dialog view by onPrepareDialog.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It stays non-null while progress dialog 3 waits, and
	 * is cleared when a result arrives or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared against a stream's uri before querying it. When they are equal, the stream query is
	 * skipped and empty info is shown.
	 */
	volatile String lastFailedHtml;

	/**
	 * Clears the task and pending item at once, then posts the dialog work to the handler, because
	 * the stream task's callback may run off the main thread. The progress dialog is removed
	 * before dialog 2 is shown.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);
					String text = "";
					// Null info or the empty sentinel gives only the item title and no status
					// block.
					if (info != null && info != StreamInfo.empty()) {
						String eol = System.getProperty("line.separator");
						String s1 = info.getSongTitle();
						if (s1.length() > 0) {
							// For example, item title "Station" and song title "Track" give
							// "Station", two line separators, then "Track".
							trackInfoTitle = item.title + eol + eol + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A non-zero status counts as online. The listener counts and bitrate
						// follow, each on its own line.
						String s2 = getString(
								info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						s2 += eol + getString(R.string.metadata_current_listeners, info.currentListeners,
								info.uniqueListeners);
						s2 += eol + getString(R.string.metadata_peak_listeners, info.peakListeners);
						s2 += eol + getString(R.string.metadata_max_listeners, info.maxListeners);
						s2 += eol + getString(R.string.metadata_bitrate, info.bitrate);
						text = s2;
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = text;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isDifferentFromLastFailed(item.uri);
				}
			});
		}
	}

	private static String getEventName() {
		// Lowercasing "Radio" gives the event name "radio_event".
		String eventName = "Radio".toLowerCase() + "_event";
		return eventName;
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

	/**
	 * Applies the playlist manager's results. Loaded or expanded playlists replace the field and
	 * keep the previous repeat and shuffle modes. A failed load falls back to expanding from
	 * resources, and expansion errors stop the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.qualato.Heavy.Metal.Radio.Radio76334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// The service gets the new playlist only if it exists and holds no playlist or
				// this same playlist, so a load never replaces another playlist it is playing.
				boolean needsToBeSet = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					needsToBeSet = false;
				}
				// The modes are read before the field is overwritten, because getShuffleMode still
				// looks at the old playlist here. Repeat defaults to OFF when the old playlist has
				// none.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio76334_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					// Saving after a load also makes this instance the manager's current playlist.
					savePlaylist();
					if (needsToBeSet) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();
					// start blinking.
					if (audioService != null && Radio76334.this.isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}

			} else if ("com.qualato.Heavy.Metal.Radio.Radio76334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {

				// Nothing saved could be used, so the list is rebuilt from the resource arrays.
				// The result arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();

			} else if ("com.qualato.Heavy.Metal.Radio.Radio76334.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {

				boolean needsToBeSet = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					needsToBeSet = false;
				}
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio76334_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);

					refreshPlaylistView();
					if (needsToBeSet) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner is stopped even when the manager returned no playlist.
				stopRefreshProgress();

			} else if ("com.qualato.Heavy.Metal.Radio.Radio76334.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.qualato.Heavy.Metal.Radio.Radio76334.PlaylistManager.broadcast.ERROR".equals(action)) {
				String value = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
				if (value != null) {
					// valueOf throws IllegalArgumentException for a status string that names no
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(value);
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
	 * Hands newPlaylist to the service and carries over the service's position and playback state
	 * when the service holds the same list. If the service's playlist is a different list, it
	 * returns without touching the service.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// The index transfer runs only when the service's playlist differs from the
				// activity's playlist field; an equal playlist has nothing to carry over.
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// old playlist, so try to get index position
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						// try to find the index in the new playlist
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								// try URL
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 from a failed search is not valid, so newPlaylist keeps its
					// own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied even when no index was transferred.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76334.PlaylistManager.action.SAVE", null,
				this, Radio76334_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76334_playlist.json");
		// The manager saves whatever it holds as current, so this playlist is published to it
		// before the save service starts.
		Radio76334_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Builds an empty playlist shell with the folder, modes and class-name id, and publishes it as
	 * the manager's current playlist. It then asks the manager to expand it from the four resource
	 * arrays and save it afterwards. The spinner runs until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status arrives.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76334.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio76334_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.folder = "Radio76334/radio_playlist_11";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		// Repeat is set to OFF here; PlaylistManagerReceiver restores the previous repeat mode
		// when the expanded list arrives.
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.id = getClass().getName();
		Radio76334_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio76334_track_files);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio76334_track_titles);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio76334_track_descriptions);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio76334_track_types);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76334_playlist.json");
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshProgress();
	}

	private void refreshPlaylistView() {
		// recyclerView is assigned in onCreate, and broadcasts can arrive before it exists.
		if (recyclerView == null) {
			// not yet initialized
			return;
		}

		// The adapter is created on the first call; later calls only swap its playlist, so the
		// RecyclerView keeps its state.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio76334));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();

		if (playlist != null && audioService != null) {
			// A pending auto-play starts only when the service is stopped, or paused on a
			// different playlist. A player that is playing, or paused on this same list, is left
			// as it is. The request is cleared either way.
			if (autoPlayTrack >= 0) {
				boolean needsToBeSet = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !needsToBeSet)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				boolean needsToBeSet = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !needsToBeSet)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Repeat and shuffle modes go to the shared preferences named here. Scroll position, current
	 * track and player state go to the activity's own getPreferences store.
	 */
	private static final String PREFS_NAME = "com.qualato.Heavy.Metal.Radio.AudioActivity";
	private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * Holds the shuffle mode name written by setShuffleMode.
	 */
	private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String KEY_SCROLLPOSITION = "listIndex";
	private static final String KEY_CURRENTSONG = "currentTrack";
	private static final String KEY_PLAYERSTATE = "playerState";

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Priority is the activity playlist, then the service, then SEQUENTIAL. The persisted
	 * preference is not consulted.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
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

	private void restoreScrollPosition() {
		// Restore previous scroll position
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			// The saved first visible row, or 0 when nothing has been saved yet.
			int listIndexToSelect = pref.getInt(KEY_SCROLLPOSITION, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndexToSelect);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// Returns -1 when no row is fully visible, for example while the list is empty; it is
			// stored as 0 so scrollToPosition gets a valid value.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
			if (pref != null) {
				SharedPreferences.Editor editor = pref.edit();
				if (editor != null) {
					editor.putInt(KEY_SCROLLPOSITION, index);
					if (playlist != null) {
						// The playback state and current index are saved together with the scroll
						// position.
						editor.putString(KEY_PLAYERSTATE, playlist.playbackState.name());
						editor.putInt(KEY_CURRENTSONG, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: controls are inflated and wired first, then the list, then saved
		// state, then the playlist is loaded or built. Ads, rotation and colours come last.
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		int toolbarLabel = R.string.Radio76334_activity_title;
		setToolbarTitle(toolbarLabel);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep the id from their own layout.
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only if they are not already cached; later lookups of the same
		// views reuse these fields.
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
		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean restoredState;
		if (sourceId == -1) {
			sourceId = StationNames.getDefaultIndex(this);
		}
		// restoredState is true when the info dialog was showing or a track info fetch was in
		// flight. It decides which max age the playlist load uses.
		if (savedInstanceState != null) {
			restoredState = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoredState;
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoredState = true;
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
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoredState = false;
		}
		Intent intent = getIntent();
		// The auto-play extra is read only on a fresh start, so recreating the activity, for
		// example on rotation, does not restart playback.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayFirst = false;
		// If the manager is already loading, its result broadcast will fill the list. Otherwise
		// the activity starts a load itself or builds a static playlist directly.
		if (!Radio76334_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio76334_track_types,
					R.array.Radio76334_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// A fresh launch passes 86400000 ms, one day, as the maximum age. A recreation
				// with the info dialog open or a fetch pending passes 0.
				loadPlaylist(!showingTrackInfo && !restoredState ? 86400000L : 0L);
			} else {
				// A playlist that needs no expansion is built directly from the resource arrays
				// and shown without any manager round trip.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.folder = "Radio76334/radio_playlist_11";
				Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this,
						R.array.Radio76334_track_files, R.array.Radio76334_track_titles,
						R.array.Radio76334_track_descriptions, R.array.Radio76334_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// After recreation the flags come from the saved state, so they are recomputed only on
			// a fresh start.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Radio76334_track_types, R.array.Radio76334_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Radio76334_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColor to resolve the colour from the toolbar theme.
		applyToolbarColor(-1);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts about a playlist other than this activity's are dropped, so another
			// station's playback never changes these controls.
			boolean isDifferentPlaylist = !isPlayingCurrentPlaylist();
			if (isDifferentPlaylist) {
				return;
			}
			if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
				// playing
				String value = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
				final int type = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(value)) {
					// Preparing shows the pause button and resets the time to 0:00. It also stops
					// any blinking and forces the time visible, because the blink may have left it
					// hidden.
					case Preparing:
						if (audioService != null) {
							String title = audioService.getNowPlayingText();
							setTrackTitle(title);
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTrackTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null) {
							// The seek bar is looked up again here because onStop clears the
							// cached field.
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTrackTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked on stop unless it already shows the no-track
						// message.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Pause starts the blinking time display; the next Preparing, Playing or
					// Stopped state stops it.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					default:
						break;
				}
				// update the item display and play button
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// The adapter is redrawn so each row's play indicator follows the new state.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				// playing
				int pos;
				if (seekBar != null) {
					// The SEEK_POSITION extra defaults to 0 when it is missing.
					pos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setTrackTimeText(TimeFormatter.format(pos));
				} else {
					pos = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					setTrackTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no-track message. Non-empty text is blanked while the
				// service is stopped and the title does not already show no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
				String title = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
				if (title != null) {
					setTrackTitle(title);
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// Recording the text first keeps statusText current even when the view cannot be found.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Refreshes the time, title and buttons only when the service holds this activity's playlist.
	 * The title is re-read only while trackTitleView is null, which playTrack forces by clearing
	 * it.
	 */
	private void updateNowPlayingUi() {
		final AudioService audioService = this.audioService;
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (!audioService.hasTrack()) {
				setTrackTimeText("0:00");
			} else {
				if (trackTitleView == null) {
					String title = audioService.getNowPlayingText();
					setTrackTitle(title);
				}
				int position = audioService.getPosition();
				if (position != -1) {
					setTrackTimeText(TimeFormatter.format(position));
				} else {
					setTrackTimeText("0:00");
				}
				if (audioService.isPlaying() && currentTimeView != null) {
					// Removing the pending callback before posting keeps a single one-second chain
					// running instead of stacking a second one.
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play:
				// Play hands this playlist to the service and starts its current index, or 0
				// without a playlist, using player type 3.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService
									.getClass());
					audioIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", playlist != null ? playlist
							.getCurrentIndex() : 0);
					audioIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
					startService(audioIntent);
					String eventName = getEventName();
					String eventParamOpenedTrack = getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					// doesn't start the service, just sends message
					Intent audioIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService
									.getClass());
					startService(audioIntent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					// doesn't start the service, just sends message
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
							audioService
									.getClass());
					startService(audioIntent);
				}
				break;
			case R.id.prev:
				// When the service plays this playlist it moves the track itself; otherwise only
				// the local cursor moves, without starting playback.
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this,
							audioService
									.getClass());
					startService(serviceIntent);
					break;
				}
				if (playlist != null) {
					playlist.previous();
					// update the item display and play button
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.next:
				if (isPlayingCurrentPlaylist()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this,
							audioService
									.getClass());
					startService(serviceIntent);
					break;
				}
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					// update the item display and play button
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, starting from whatever
				// getShuffleMode reports.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step shows
				// its own toast.
				switch (repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, then persists its name with commit.
	 * The menu handlers pass null text, so they show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		Playlist.RepeatMode repeatMode = mode;
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(KEY_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the mode on both the local playlist and the service's playlist object, which may be the
	 * same instance, then persists its name under KEY_PLAYLIST_MODE.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		Playlist.ShuffleMode shuffleMode = mode;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences pref = getAudioPreferences();
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this);
		// OK and Cancel share one listener, so every listener passed here must branch on which
		// button was pressed. The cancel listener covers back presses and outside taps.
		AlertDialog alert = builder.setMessage(text).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
		alert.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from requestWriteSettingsPermission. Once settings can be written,
		// the pending request moves on to the storage permission step; otherwise it is dropped.
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					// now we have permission
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						requestTrackAsSound(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private boolean canWriteSettings() {
		boolean can = true;
		// Before API level 23 writing system settings needs no runtime grant, so this reports
		// true.
		if (Build.VERSION.SDK_INT >= 23) {
			can = Settings.System.canWrite(this);
		}
		return can;
	}

	/**
	 * Stores the pending request, then, after the user confirms, opens the system screen that
	 * grants this package write-settings access. The answer comes back through onActivityResult
	 * with code 50.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
								startActivityForResult(intent, 50);
								// after returning, see onActivityResult()
								break;
							default:
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface d) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private boolean isCellularPhone() {
		boolean isCellular = true;
		TelephonyManager m = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (m != null) {
			// A device without a phone radio reports PHONE_TYPE_NONE; a missing TelephonyManager
			// leaves the default of true.
			isCellular = m.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return isCellular;
	}

	@Override
	public void onDestroy() {
		// A running info fetch is cancelled and the pending item dropped before the activity goes
		// away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		boolean granted = false;
		switch (requestCode) {
			// Request codes 1 to 3 are the sound types passed by requestTrackAsSound. Empty grant
			// results, as happen when the request is cancelled, count as denied.
			case 3:
			case 2:
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					granted = true;
				}
				if (granted) {
					// The same mapping as in requestTrackAsSound: request code 3 becomes 4, and 1
					// and 2 pass through.
					int type = requestCode == 1 ? 1 : requestCode == 2 ? 2 : 4;
					setTrackAsSound(pendingTrackIndex, type);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared for every request code, whether or not permission was granted.
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * True whenever the service holds the same playlist as this activity, whether or not it is
	 * actually playing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = false;
		if (audioService != null && playlist != null) {
			if (playlist.isSameAs(audioService.getPlaylist())) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Checks, in order, mounted storage, a playlist, a valid index, a non-live item and, for
	 * ringtones, a phone. Only then does it start SetRingtoneService with the item, its folder and
	 * the RingtoneManager type; each failure shows its own toast.
	 */
	private void setTrackAsSound(final int trackIndex, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						// live stream. can't do this
						String typeStr = getSoundTypeName(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeStr), Toast.LENGTH_LONG).show();
					} else if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeStr = getSoundTypeName(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeStr), Toast.LENGTH_LONG)
					.show();
		}
	}

	private String getSoundTypeName(int type) {
		int strId = -1;
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				strId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				strId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				strId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		String typeStr = getString(strId);
		return typeStr;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();

		// Only MEDIA_MOUNTED counts. Read-only or absent media return false because the copy needs
		// write access.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			return true;
		} else {
			// Something else is wrong. It may be one of many other
			// states, but all we need to know is we can neither read nor
			// write
			return false;
		}
	}

	private void setTrackTimeText(String text) {
		// Looked up lazily, because the time view lives in the inflated controls and is not cached
		// until first use.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean value) {
		// determine if we should flip buttons
		boolean isPlaying = value && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		// Exactly one of play and pause is visible at a time; the hidden one uses GONE so it takes
		// no space.
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Reloads the ad into the same container that onCreate used.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	private boolean isDifferentFromLastFailed(String output) {
		// False for a null uri, or for one equal to the last failed value. For example, with
		// lastFailedHtml null any non-null uri returns true.
		return output != null && !output.equals(lastFailedHtml);
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		// Cleared here after onRetainCustomNonConfigurationInstance set it during a configuration
		// change.
		configChanging = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or missing title shows the track_has_no_title string instead.
					textView.setText(
							trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View ruler = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (ruler != null) {
						ruler.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (ruler != null) {
						ruler.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				ruler = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (ruler != null) {
						ruler.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (ruler != null) {
						ruler.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				ruler = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (ruler != null) {
						ruler.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (ruler != null) {
						ruler.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				ruler = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (ruler != null) {
						ruler.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (ruler != null) {
						ruler.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				ruler = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (ruler != null) {
						ruler.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
					} else {
						// Without a description view there is nothing to scroll, so the scroll
						// restore is skipped.
						return;
					}
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the text has been set, instead of
						// inside this call.
						scrollView.post(new Runnable() {

							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (ruler != null) {
						ruler.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// a stream: query its status unless it failed before
					if (isDifferentFromLastFailed(item.uri)) {
						this.pendingItem = item;
						final AudioItem finalItem = item;
						// The stream task may call back off the main thread; showTrackInfo posts
						// to the handler before touching any dialog.
						StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {

							@Override
							public void onStreamInfo(StreamInfo result) {
								if (handler != null) {
									showTrackInfo(finalItem, result);
								}
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					} else {
						// A stream that failed before is shown with empty info, which gives only
						// its title.
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					this.pendingItem = item;
					// Turns a TrackInfo result into dialog 2 contents. A null result shows the
					// failure text instead.
					TrackInfoCallback infoCallback = new TrackInfoCallback() {

						@Override
						public void onTrackInfo(TrackInfo result) {
							if (handler != null) {
								AudioItem pendingItem = Radio76334.this.pendingItem;
								// A null pendingItem means the fetch was cancelled from the
								// progress dialog, so the late result is dropped.
								if (pendingItem != null) {
									trackInfoTask = null;
									Radio76334.this.pendingItem = null;
									removeDialog(3);
									TrackInfo output = result;
									String text;
									String eol = System.getProperty("line.separator");
									if (output != null) {
										String type = output.title;
										if (type != null && !type.isEmpty()) {
											text = output.title;
											type = null;
											if (type != null && !type.isEmpty()) {
												text += eol + eol + type;
											}
										} else {
											text = pendingItem.title;
										}
										trackInfoTitle = text;
										// The description is built from the album line, then the
										// year and the item description when present, each
										// separated by two line separators. Album "A", year "1999"
										// and description "D" give the album line, the year line,
										// then the heading and "D".
										text = getString(R.string.metadata_album, output.album);
										type = output.year;
										if (type != null && !type.isEmpty()) {
											text += eol + eol + getString(R.string.metadata_year, output.year);
										}
										type = pendingItem.description;
										if (type != null && !type.isEmpty()) {
											text += eol + eol + getString(R.string.description_heading) + eol + pendingItem.description;
										}
										// An empty artist, album or year shows value_not_available
										// rather than hiding the section.
										String artist = output.artist;
										if (artist != null && !artist.isEmpty()) {
											trackInfoArtist = output.artist;
										} else {
											trackInfoArtist = getString(R.string.value_not_available);
										}
										String album = output.album;
										if (album != null && !album.isEmpty()) {
											trackInfoAlbum = output.album;
										} else {
											trackInfoAlbum = getString(R.string.value_not_available);
										}
										String year = output.year;
										if (year != null && !year.isEmpty()) {
											trackInfoYear = output.year;
										} else {
											trackInfoYear = getString(R.string.value_not_available);
										}
										trackInfoShoutcast = "";
										trackInfoDescription = text;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									} else {
										trackInfoTitle = pendingItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = getString(R.string.failed_to_get_track_info);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								}
							}
						}
					};
					// Assets are read from the playlist folder. For example, folder
					// "Radio76334/radio_playlist_11" and uri "track.mp3" open
					// "Radio76334/radio_playlist_11/track.mp3".
					if (item.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(infoCallback);
						trackInfoTask = task;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : "Radio76334/radio_playlist_11";
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							this.pendingItem = null;
							if (handler != null) {
								final AudioItem finalItem = item;
								handler.post(new Runnable() {

									@Override
									public void run() {
										removeDialog(3);
										trackInfoTitle = finalItem.title;
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = getString(R.string.failed_to_get_track_info);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						UrlInfoTask task = new UrlInfoTask(infoCallback);
						trackInfoTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// Without a pending item the progress dialog is closed and only a toast reports
				// that there is no current track.
				if (handler != null) {
					handler.post(new Runnable() {

						@Override
						public void run() {
							removeDialog(3);
							showToast(getString(R.string.error_no_current_track));
						}
					});
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				// track info
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView for onPrepareDialog to fill and for
				// onSaveInstanceState to read the scroll position from.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										// Closing the dialog with OK or by cancelling clears
										// showingTrackInfo, so it is not restored after
										// recreation.
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						});
				dialog = builder.create();
				break;
			case 3:
				ProgressDialog d = new ProgressDialog(this);
				dialog = d;
				String message = getString(R.string.getting_track_info);
				d.setMessage(message);
				d.setIndeterminate(true);
				d.setOnCancelListener(
						new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialogInterface) {
								// Cancelling the progress dialog stops the fetch and clears
								// pendingItem, so a late result is dropped by the pendingItem
								// check.
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingItem = null;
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
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem shareItem;
		// The share item is either pinned to the action bar with its icon or removed from the
		// menu.
		if (shareInActionBar) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed starts now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle items set handled to false so the base class also handles them. The repeat
		// items do the same only when there is no playlist.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.refresh:
				// progress indicator will be stopped when expanding completes
				saveListPosition();
				expandPlaylist();
				String eventName = getEventName();
				String eventParamOpenedTrack = getActivityTitleForAnalytics();
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
				break;
			case R.id.share:
				String text = "";
				// Share text comes from the service's now-playing text plus the uri for remote
				// items, otherwise from the local current item via buildTrackTitle. If both give
				// nothing, the station name is used.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, title);
					}
					final AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += item1.uri;
					}
				} else if (playlist != null) {
					if (playlist.getCurrentIndex() != -1) {
						text = buildTrackTitle(playlist.getCurrentItem());
					}
				}
				// Empty text falls back to listening_to with the station name from sourceId.
				if (text.length() == 0) {
					text = getString(R.string.listening_to, StationNames.getName(this, sourceId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");

				// add title and text
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(shareIntent);
				break;
			case R.id.stop:
				if (audioService != null) {
					// doesn't start the service, just sends message
					Intent audioIntent = new Intent(audioService.getStopAction(), null, this,
							audioService
									.getClass());
					startService(audioIntent);
				}
				break;
			default:
				handled = false;
				break;
		}
		if (handled) {
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// The item id carries the track index and the group id the action, as laid out in
		// onCreateTrackContextMenu. An item id of -1 goes straight to the base class.
		if (itemId != -1) {
			int index = itemId;
			itemId = item.getGroupId();
			switch (itemId) {
				// Storing the item and showing dialog 3 makes onPrepareDialog start the info
				// fetch.
				case 6:
					if (playlist != null) {
						AudioItem pendingItem = playlist.getItem(index);
						if (pendingItem != null) {
							AudioItem item1 = pendingItem;
							this.pendingItem = item1;
							showDialog(3);
						}
					}
					break;
				case 1:
					if (canSetRingtone) {
						// The write-settings grant is sought first. Both routes end in
						// requestTrackAsSound, which still checks storage permission.
						if (canWriteSettings()) {
							requestTrackAsSound(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (canSetNotification) {
						if (canWriteSettings()) {
							requestTrackAsSound(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (canSetAlarm) {
						if (canWriteSettings()) {
							requestTrackAsSound(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							// Only downloadable items that are not live streams are downloaded.
							// Without a bound cache service, the request goes to AudioCacheService
							// as an intent with autoplay off.
							if (item1.isDownloadable()) {
								if (!item1.type.isLiveStream()) {
									Intent localIntent;
									if (audioCacheService == null) {
										localIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(),
												AudioCacheService.class);

										// pass our data to the service
										localIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
												item1.uri);
										localIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY",
												false);
										startService(localIntent);
									} else {
										audioCacheService.startDownload(item1.uri);
									}
								}
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service; without it the selection is
					// ignored.
					if (playlist != null && audioCacheService != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							audioCacheService.cancelDownload(item1.uri);
						}
					}
					break;
				case 14:
				case 15:
					playTrack(index);
					String eventName = getEventName();
					String eventParamOpenedTrack = getActivityTitleForAnalytics();
					break;
				case 16:
					if (audioService != null) {
						// Pause and stop act only when the service holds this playlist and the
						// chosen row is its current track.
						boolean sameList = playlist != null
								&& playlist.isSameAs(audioService.getPlaylist());
						if (sameList) {
							if (playlist.isCurrentIndex(index)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
										audioService
												.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				case 17:
					if (audioService != null) {
						boolean sameList = playlist != null
								&& playlist.isSameAs(audioService.getPlaylist());
						if (sameList) {
							if (playlist.isCurrentIndex(index)) {
								audioService.playerType = 3;
								audioService.setAutoPlay(false);
								Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
										audioService
												.getClass());
								startService(serviceIntent);
							}
						}
					}
					break;
				case 18:
					if (audioService != null && playlist != null) {
						boolean changed = false;
						// The current track is stopped before its cached size is reset to 0. Other
						// rows only get the size reset, which needs the cache service.
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService
										.setItemSize(playlist.getUri(index), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(index), 0);
							changed = true;
						}
						if (changed) {
							// update the item display and play button
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							Intent localIntent;
							// Deletion goes through the bound cache service when available,
							// otherwise through a DELETE intent to AudioCacheService.
							if (audioCacheService == null) {
								localIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								// pass our data to the service
								localIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item1.uri);
								startService(localIntent);
							}
							else {
								audioCacheService.deleteItem(item1.uri);
							}
						}
					}
					break;
				case 11:
					if (playlist != null) {
						AudioItem item1 = playlist.getItem(index);
						if (item1 != null) {
							if (item1.isDownloadable()) {
								// not a stream, so we can work with it
								if (!item1.type.isLiveStream()) {
									// Builds a PLAY intent for AudioService with the index,
									// playlist id, manager prefix and title, plus a PendingIntent
									// that reloads the playlist file. It is wrapped in a
									// PendingIntent that the cache service fires after the
									// download, so playback starts once the file is ready.
									Intent localIntent;
									PendingIntent pendingIntent;
									Intent loadIntent;
									// Each PendingIntent gets its own request code from
									// RequestCodes, so the play and load intents stay distinct
									// PendingIntents.
									int requestCode = RequestCodes.next();
									Playlist localPlaylist = playlist;
									String title = item1.title;
									localIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null,
											this, AudioService
													.class);
									localIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
									localIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
									if (localPlaylist != null) {
										localIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID",
												localPlaylist.id);
									}
									localIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
											Radio76334_PlaylistManager.getActionPrefix());

									if (title != null && !title.isEmpty()) {
										localIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
									}
									loadIntent = Radio76334_PlaylistManager
											.createLoadIntent(this, "Radio76334_playlist.json");
									localIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

									pendingIntent = PendingIntent.getService(this, requestCode,
											localIntent, 0);
									if (pendingIntent != null) {
										if (audioCacheService != null) {
											audioCacheService.download(item1.uri, false, true,
													pendingIntent);
										} else {
											localIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
													null, getApplicationContext(),
													AudioCacheService.class);

											// pass our data to the service
											localIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI",
													item1.uri);
											localIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY",
													true);
											localIntent.putExtra(
													"com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT",
													pendingIntent);
											startService(localIntent);
										}
										String downloadEventName = getEventName();
										String downloadActivityTitle = getActivityTitleForAnalytics();
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break;
				case 4:
					if (canShare) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								// buildTrackTitle wraps its text in the listening_to format, and
								// the station name is used only when that result is empty.
								String text = buildTrackTitle(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											StationNames.getName(this, sourceId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			// Every handled group reports the selection as consumed; unknown groups went to the
			// base class in the default case.
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets the local current index, then plays only if the adapter has an item at that index and
	 * the service is available. Without a service only the index changes.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent audioIntent = new Intent(audioService.getPlayAction(), null, this,
						audioService
								.getClass());
				audioIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
				startService(audioIntent);
				// Clearing the cached title view makes updateNowPlayingUi re-read the now-playing
				// text for the new track.
				trackTitleView = null;
				// If the service was never bound, the same play intent is used to bind, and
				// onServiceConnected then updates the display.
				if (!serviceBound) {
					bindRequested = true;
					bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
				} else {
					// update display
					updateNowPlayingUi();
				}
			}
		}
	}

	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on storage and with the player's
	 * real state. It reports whether anything changed so the list can be redrawn. activity must be
	 * assigned before execute, because doInBackground dereferences it.
	 */
	class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Radio76334 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean wifi = NetworkState.isWifi();
				boolean connected = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isPlayerPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = null;
					// Outside the player's playlist a placeholder item is compared instead of a
					// current item.
					if (isPlayerPlaylist) {
						currentItem = activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						// Each item checks for cancellation, so onStop's cancel ends the loop
						// early.
						if (isCancelled()) {
							break;
						}
						AudioItem item1 = activity.playlist.getItem(i);
						if (item1 != null) {
							String url = item1.uri;
							boolean theSame = AudioItem.areSame(item1, currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									boolean exists = false;
									if (wifi && activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										String path = activity.audioCacheService.getItemPath(cacheItem.fileName);
										File file = new File(path);
										if (file.exists()) {
											exists = true;
										}
									}
									// A pinned entry whose file cannot be confirmed is unpinned.
									if (!exists) {
										// file not found on storage, unpin the item
										activity.audioCacheService.setItemPinned(url, false);
										changed = true;
									}
								} else {
									// not a pinned item
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = false;
										if (wifi && activity.audioCacheService != null && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											String path = activity.audioCacheService.getItemPath(cacheItem.fileName);
											File file = new File(path);
											if (file.exists()) {
												exists = true;
											}
										}
										if (exists) {
											activity.audioCacheService.setItemPinned(url, true);
										} else {
											// reset cache state to none since the file is gone
											activity.audioCacheService
													.setItemState(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}

								CacheItem.CacheState oldState = cacheItem.state;
								// Queued items start downloading only when downloads are allowed.
								// A PLAYING or STREAMING state is kept only by the player's
								// current item, and every other item is set to STOPPED.
								if (connected && oldState == CacheItem.CacheState.QUEUED) {
									if (item1.isDownloadable() && !item1.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item1.uri);
									}
								} else if (oldState == CacheItem.CacheState.PLAYING
										|| oldState == CacheItem.CacheState.STREAMING) {
									// only the item the player is on may stay playing
									if (!isPlayerPlaylist || !theSame) {
										activity.audioCacheService.setItemState(url,
												CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}

							// verify the current item is playing or paused
							if (isPlayerPlaylist && theSame) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(url,
												CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(url,
												CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService
											.setItemState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; play states are not touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count; ++i) {
						if (isCancelled()) {
							break;
						}
						AudioItem item1 = activity.playlist.getItem(i);
						if (item1 != null) {
							String url = item1.uri;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									boolean exists = false;
									if (wifi && activity.audioCacheService != null && cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0) {
										String path = activity.audioCacheService.getItemPath(cacheItem.fileName);
										File file = new File(path);
										if (file.exists()) {
											exists = true;
										}
									}
									if (!exists) {
										// file not found on storage, unpin the item
										activity.audioCacheService.setItemPinned(url, false);
										changed = true;
									}
								} else {
									// not a pinned item
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean exists = false;
										if (wifi && activity.audioCacheService != null && cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0) {
											String path = activity.audioCacheService.getItemPath(cacheItem.fileName);
											File file = new File(path);
											if (file.exists()) {
												exists = true;
											}
										}
										if (exists) {
											activity.audioCacheService.setItemPinned(url, true);
										} else {
											// reset cache state to none since the file is gone
											activity.audioCacheService
													.setItemState(url, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean changed) {
			// A cancelled task leaves the list alone, because onStop may already have torn the
			// screen down.
			if (!isCancelled()) {
				if (changed && activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		final String activityTitle = getString(R.string.Radio76334_activity_title);
		return activityTitle;
	}

	private void showRefreshProgress() {
		// Before the menu exists there is no item to expand, so the request is kept for
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	private void applyToolbarColor(int color) {
		// -1 means take the primary colour of the toolbar theme. If that theme attribute is
		// missing, toolbarColor keeps its previous value.
		if (color == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
				toolbarColor = color;
			}
		} else {
			toolbarColor = color;
		}
		// The accent starts as the toolbar colour and is replaced by the theme's secondary colour
		// when the theme resolves. The controls below are tinted with toolbarColor, not with the
		// accent.
		toolbarAccentColor = toolbarColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this,
					toolbarTheme), toolbarColor);
		}
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int accentColor) {
		// A colour of -1 leaves the controls' background unchanged. The accent colour is passed
		// on, so an accent of -1 again resolves from the theme.
		if (color != -1) {
			controlsColor = color;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}
		applyToolbarColor(accentColor);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen, an expandable playlist is refreshed from the manager's last
		// status. EXPANDED re-expands the list, and SAVED reloads the file with a one-day maximum
		// age.
		if (playlistIsExpandable) {
			AdManager.resume();
			PlaylistStatus status = Radio76334_PlaylistManager.readStatus(this);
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress; onPause resets it.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a fetch still in flight is saved. onCreate treats a restored item as restored state
		// when it chooses the load's max age.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, so the info dialog reopens at the
		// same place.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();
		// The player type preference is re-read on every start.
		playerType = PodcastPreferences.getPlayerType(this);
		// The service is bound with a START intent at most once until onStop clears the flags.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// start service
			Intent audioIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this,
					AudioService.class);
			audioIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
			bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if it is missing; onStop unregisters it and nulls it,
		// so start and stop stay paired.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.qualato.Heavy.Metal.Radio.Radio76334.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76334.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76334.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		// If the bind has not completed yet, audioService is null and this does nothing;
		// onServiceConnected updates the display later.
		updateNowPlayingUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not busy.
		if (playlistIsExpandable && !Radio76334_PlaylistManager.isBusy(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinding resets bindRequested, so the next onStart binds again.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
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
			// The progress chain is stopped so no updates run against a hidden screen.
			currentTimeView.removeCallbacks(progressUpdater);
		}
		// The cached views are dropped so the next start looks them up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string array resource.
		String[] strings = getResources().getStringArray(R.array.activity_000_classes);
		return strings;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared ThemeChecker whether the parent is reachable under the "material" theme
		// name.
		boolean reachable = parentChecker.isReachable(this, "material");
		return reachable;
	}
}
