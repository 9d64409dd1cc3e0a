/*
 * Shows a playlist of radio or audio tracks in a RecyclerView and controls playback through an
 * AudioService reached via a ServiceConnection. A separate playlist manager service loads, expands
 * and saves the playlist when started with intents, and it answers with local broadcasts that
 * PlaylistManagerReceiver handles. That receiver swaps in the new playlist, hands it to the audio
 * service and redraws the list. Playback state, position and now-playing text arrive as broadcasts
 * to AudioServiceReceiver, which updates the buttons, seek bar, time label and title. onStart
 * registers the receivers and binds the audio service, and onStop undoes both. Context-menu items
 * carry the track index as their item id and an action code as their group id.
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

public class Radio81426 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	/**
	 * Reconciles each playlist item's cache entry off the UI thread. It checks the entry against
	 * the Wi-Fi and download-permission flags and against what the audio service is playing.
	 * doInBackground returns a boxed Boolean that says whether any entry changed, and
	 * onPostExecute redraws the list only in that case. The activity field must be assigned before
	 * execute, because both methods dereference it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
		/**
		 * Owning activity, read for its playlist, services and RecyclerView. No null check guards
		 * it, so it must be set before the task runs.
		 */
		Radio81426 activity;

		@Override
		protected final Object doInBackground(final Object... data) {
			// Set to true whenever an entry's pin or state is rewritten. onPostExecute casts the
			// result back to Boolean and uses it to decide whether to refresh the adapter.
			boolean changed = false;
			if ((activity.playlist != null) && (activity.audioCacheService != null)) {
				// Both network flags are read once per pass, so every item in this run is judged
				// against the same snapshot, even if connectivity changes during the loop.
				final boolean allowCaching = NetworkState.isWifi();
				final boolean allowDownloading = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// True when the service holds a playlist equivalent to this one. Otherwise
					// currentItem is AudioItem.empty(). The per-item "current" flag is only ever
					// used together with playingPlaylist, so an item counts as current only inside
					// the active playlist.
					final boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int itemCount = activity.playlist.size();
					// The loop also checks isCancelled() so that a cancel(true) from onStop ends
					// the pass between items instead of finishing the whole list.
					for (int index = 0; (index < itemCount) && !isCancelled(); index++) {
						final AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							final String url = item.uri;
							boolean current = AudioItem.areSame(item, currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// A pinned entry stays pinned only while caching is allowed and
								// its cached file has a non-empty name and exists on disk. For
								// example, a pinned entry whose file was deleted is unpinned, and
								// changed becomes true.
								if (cacheItem.pinned) {
									boolean keepPinned = allowCaching && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
									if (!keepPinned) {
										activity.audioCacheService.setItemPinned(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean pin = allowCaching && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
									if (pin) {
										activity.audioCacheService.setItemPinned(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								final CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when downloads are
								// allowed, the item reports itself downloadable, and it is not a
								// live stream. A live stream therefore stays QUEUED.
								if (allowDownloading && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else  if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
									boolean keep = playingPlaylist && current;
									if (!keep) {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// This block runs whether or not the item already had a cache entry.
							// The current item receives STREAMING, PLAYING or PAUSED from the live
							// service state. When the service is neither playing nor paused,
							// continue skips the changed flag.
							if (playingPlaylist && current) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								changed = true;
							}
						}
					}
				} else {
					// With no audio service, the pass only reconciles pins and DOWNLOADED entries.
					// It starts no downloads and marks no entry as playing.
					final int itemCount = activity.playlist.size();
					for (int index = 0; (index < itemCount) && !isCancelled(); index++) {
						final AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							final String url = item.uri;
							if (activity.audioCacheService.hasItem(url)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.pinned) {
									boolean keepPinned = allowCaching && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
									if (!keepPinned) {
										activity.audioCacheService.setItemPinned(url, false);
									} else {
										// A pinned entry that keeps its pin is unchanged, so
										// continue skips setting changed.
										continue;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean pin = allowCaching && (activity.audioCacheService != null) && (cacheItem.fileName != null) &&
											(cacheItem.fileName.length() > 0) && (new File(activity.audioCacheService.getItemPath(cacheItem.fileName))).exists();
									if (pin) {
										activity.audioCacheService.setItemPinned(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								} else {
									// Entries that are neither pinned nor DOWNLOADED are left
									// alone and do not count as changed.
									continue;
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService cache = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final boolean changed = (Boolean) result;
			// The result is ignored after cancellation. notifyDataSetChanged rebinds every row so
			// the cache icons match the rewritten entries.
			if (!isCancelled() && changed) {
				if (activity.recyclerView != null) {
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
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
	 * Handles local broadcasts from the audio service. Every broadcast is dropped while the
	 * service is playing a playlist other than this one, so the controls only ever reflect this
	 * activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
				intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to name a PlaybackState constant. A missing or
				// unknown name throws before any UI is touched.
				final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
					// Preparing shows the controls as active, refreshes the title from the
					// service, stops the paused blink with the time label left visible, and resets
					// the seek bar and time to zero.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// onStop nulls seekBar, so a Stopped broadcast can arrive with no cached
						// view. The view is looked up again here before it is reset.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updateControls(false);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// A stop clears the title unless the title already shows the no_track
						// text. That text therefore survives a stop, while any other status is
						// blanked.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updateControls(true);
						if ((blinker != null) && (currentTimeView != null)) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Paused starts the blinker, which toggles the time label's visibility to show
					// that playback is paused. Playing, Preparing and Stopped all stop it and
					// leave the label visible.
					case Paused:
						updateControls(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					default:
						break;
				}
				// After any state change the whole list is redrawn so that row icons match the new
				// playback state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0 and is formatted by TimeFormatter. Only the
				// seek bar update depends on the view being present.
				if (seekBar != null) {
					final int seekPosition = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					final int seekPosition = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
				// An empty or missing now-playing text falls back to the no_track string.
				// Non-empty text is replaced by "" when the service is stopped and the title
				// currently shows something other than no_track, so stale text is not restored.
				if ((status == null) || (status.length() == 0)) {
					status = getString(R.string.no_track);
				} else {
					if (audioService != null) {
						final boolean stopped = audioService.getState() == AudioService.PlaybackState.Stopped;
						if (stopped && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
							status = "";
						}
					}
				}
				setTrackTitle(status);
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to update when the track changes.
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
				// A null message is ignored. Otherwise the error text replaces the track title in
				// place.
				final String errorMessage = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles replies from Radio81426_PlaylistManager. The loaded or expanded playlist is not
	 * carried in the intent. It is read from the manager's static slot through getLoadedPlaylist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.qualato.Heavy.Metal.Radio.Radio81426.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, because afterwards isSameAs would compare
				// against the new playlist. True when the service has no playlist or holds one
				// equivalent to the current one.
				boolean hadActivePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				// Each loaded playlist keeps the current playlist's repeat mode and the shuffle mode
				// from getPlaylistMode.
				final Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode mode = getPlaylistMode();
				final Playlist builtPlaylist = Radio81426_PlaylistManager.getLoadedPlaylist();
				if (builtPlaylist != null) {
					// The order matters: assign, then sync with the service so its current track
					// carries over, then rebuild the list, then ask the manager to save the
					// result.
					playlist = builtPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					attachPlaylistToService(playlist);
					refreshList();
					savePlaylist();
					// The service gets the new playlist again even if attachPlaylistToService
					// returned early, so a service that was on this playlist or had none ends up
					// on the fresh copy.
					if (hadActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// After the UI refresh, the paused blink is restored when the service is still
					// paused on this playlist.
					if ((audioService != null) && isPlayingPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.qualato.Heavy.Metal.Radio.Radio81426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be used, so the playlist is rebuilt from the resource
				// arrays. The manager then answers with PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.qualato.Heavy.Metal.Radio.Radio81426.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as PLAYLIST_LOADED, except that it does not save, because
				// expandPlaylist already asked the manager to save after expanding. It also does
				// not refresh the playback UI. The refresh animation stops even when no playlist
				// came back.
				boolean hadActivePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
				final Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode mode = getPlaylistMode();
				final Playlist builtPlaylist = Radio81426_PlaylistManager.getLoadedPlaylist();
				if (builtPlaylist != null) {
					playlist = builtPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = mode;
					attachPlaylistToService(playlist);
					refreshList();
					if (hadActivePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshAnimation();
			} else if ("com.qualato.Heavy.Metal.Radio.Radio81426.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.qualato.Heavy.Metal.Radio.Radio81426.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra must name a PlaylistStatus constant or valueOf throws. Only
				// ERROR_EXPANDING ends the refresh animation; other errors leave it running.
				String status = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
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

	private static boolean initialized = true;

	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

	/**
	 * Asset folder that asset info lookups prefix to a track's uri. It is also sent to the
	 * ringtone service and set on the builders as the playlist folder.
	 */
	public static final String AUDIO_FOLDER = "Radio81426/radio_playlist_14";
	/**
	 * File used by getPrefs for the shuffle and repeat preferences. The list scroll position is
	 * kept separately, through getPreferences.
	 */
	public static final String PREFS_NAME = "com.qualato.Heavy.Metal.Radio.AudioActivity";
	public static final String LIST_INDEX_STATE = "listIndex";
	public static final String PLAYER_STATE_STATE = "playerState";
	public static final String CURRENT_TRACK_STATE = "currentTrack";
	public static final String PLAYLIST_MODE_PREFERENCE = "PLAYLIST_MODE";
	public static final String REPEAT_MODE_PREFERENCE = "REPEAT_MODE";
	/**
	 * These keys are written by onSaveInstanceState and read back in onCreate when the activity is
	 * recreated.
	 */
	public static final String SHOWING_TRACK_INFO_STATE = "ShowingTrackInfo";
	public static final String LAST_BAD_HTML_STATE = "LastBad7Html";
	public static final String GETTING_TRACK_INFO_STATE = "GettingTrackInfo";
	public static final String TRACK_INFO_TITLE_STATE = "TrackInfoTitle";
	public static final String TRACK_INFO_ALBUM_STATE = "TrackInfoAlbum";
	public static final String TRACK_INFO_ARTIST_STATE = "TrackInfoArtist";
	public static final String TRACK_INFO_YEAR_STATE = "TrackInfoYear";
	public static final String TRACK_INFO_SHOUTCAST_STATE = "TrackInfoShoutcast";
	public static final String TRACK_INFO_DESCRIPTION_STATE = "TrackInfoDescription";
	public static final String TRACK_INFO_SCROLLY_STATE = "TrackInfoScrollY";
	public static final String START_PROGRESS_STATE = "StartProgressWhenActionReady";
	public static final String STATUS_TEXT_STATE = "StatusText";
	public static final String NEED_REFRESH_ACTION_STATE = "NeedRefreshAction";
	public static final String PLAYLIST_IS_EXPANDABLE_STATE = "PlaylistIsExpandable";
	/**
	 * Launch-intent extra holding a track index to start playing. It is read only on a fresh
	 * create, never on recreation.
	 */
	public static final String AUTO_PLAY_TRACK_EXTRA = "AutoPlayTrack";

	public static final String FROM_NOTIFICATION = "fromNotification";
	/**
	 * Passed to the manager as the MAX_AGE_MILLISECS extra when reloading a saved playlist, from
	 * onCreate and onRestart.
	 */
	public static final long RETAIN_PLAYLIST_MAX_AGE = 86400000L;

	public static final String RADIO_EVENT_TYPE = "Radio";

	/**
	 * Single file name shared by the load, save and expand intents and by the restore intent
	 * embedded in download auto-play.
	 */
	private static final String PLAYLIST_FILENAME = "Radio81426_playlist.json";

	// Dialog ids
	private static final int TRACK_INFO_DIALOG = 2;
	/**
	 * Ids for showDialog, onCreateDialog and onPrepareDialog. The progress dialog's preparation
	 * step is what starts the info fetch.
	 */
	private static final int TRACK_INFO_PROGRESS_DIALOG = 3;

	/**
	 * Sentinel for pendingRequestCode and pendingItemId meaning that no save-as-sound request is
	 * waiting.
	 */
	private static final int NO_REQUEST = -1;
	/**
	 * Request code for the system write-settings screen. It differs from the action codes 1 to 3
	 * that double as permission request codes, so onActivityResult can tell them apart.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	/**
	 * Returns "radio_event", built by lower-casing RADIO_EVENT_TYPE.
	 */
	private static String getEventName() {
		return RADIO_EVENT_TYPE.toLowerCase() + "_event";
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The activity's playlist. onServiceConnected may replace it with the service's own instance,
	 * so the list and the service then share one object and one current index.
	 */
	private Playlist playlist;
	private MenuItem refreshMenuItem;
	/**
	 * needRefreshAction decides whether the refresh menu item exists. startProgressWhenReady
	 * remembers a refresh animation requested before the menu was created.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private boolean playlistExpandable;
	private boolean retainingConfig;

	/**
	 * These hold an action code and track index across asynchronous permission prompts. Every
	 * completion or cancel path puts them back to NO_REQUEST.
	 */
	private int pendingRequestCode = NO_REQUEST;
	private int pendingItemId = NO_REQUEST;

	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	// Colors start out unset until the toolbar theme or swatch supplies them.
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarSwatchColor;

	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set before bindService so that onStart does not bind twice while a connection is still
	 * pending. onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;

	private AudioCacheService audioCacheService;
	private CacheTask cacheListener;
	private CacheSyncTask cacheSyncTask;
	private boolean cacheServiceBound;

	private String statusText;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;

	private android.widget.ImageButton playButton;
	private android.widget.ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Flipped on every blink tick to alternate the time label between visible and invisible.
	 */
	private boolean blinkVisible = false;

	private final Handler handler = new Handler();

	/**
	 * The track info dialog's content. These fields are filled before
	 * showDialog(TRACK_INFO_DIALOG), read in onPrepareDialog, and carried through instance state
	 * so the dialog can be rebuilt after rotation.
	 */
	private View trackInfoView;
	boolean showingTrackInfo;
	AudioItem pendingAudioItem;
	TrackInfoTask pendingTask;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Index from AUTO_PLAY_TRACK_EXTRA, or -1 for none. It is consumed once, by onServiceConnected
	 * or refreshList, whichever gets there first, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	private int displayRotation = -1;

	// Last stream URL for which no stream info could be fetched.
	volatile String lastBadHtml;

	int stationId = -1;

	/**
	 * When true and no explicit auto-play track is set, the first track is played once the service
	 * and playlist are both available.
	 */
	private boolean pendingAutoPlay;

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// The service instance comes from the binder's serviceRef. The later null checks on
			// audioService guard the rest of this callback.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updatePlaybackUi();
			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			// Playlist reconciliation. An empty service receives this activity's playlist. A
			// service already holding an equivalent playlist keeps it, and the activity and
			// adapter adopt that instance. A service on an unrelated playlist is left untouched.
			if ((playlist != null) && (audioService != null)) {
				final Playlist boundPlaylist = audioService.getPlaylist();
				if ((boundPlaylist == null) || (boundPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(boundPlaylist)) {
						playlist = boundPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(boundPlaylist);
						}
					}
				}
				// An explicit auto-play index wins over pendingAutoPlay, and both are cleared so
				// playback starts only once per launch.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			// The file switch is requested before the load so the cache state is read from the
			// Radio81426 cache data rather than whatever file was active.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio81426_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName arg0) {
			cacheServiceBound = false;
			cacheListener = null;
		}
	};

	/**
	 * Each tick toggles the time label. Starting from blinkVisible false, the first tick hides the
	 * label and sets the flag, and the next tick shows it again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and time once, then reposts itself every 1000 ms only while the service
	 * reports playing, so the chain ends on its own after a pause or stop. A position of -1 shows
	 * "0:00".
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressTicker, 1000);
					}
				} else {
					final int position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text for an item. For example, title "Song" with artist "A", no album and year
	 * "1999" gives "Song (A, 1999)", and a remote item then appends a space and its uri. Without a
	 * title only the uri is used. The result always passes through the listening_to format string,
	 * even when the inner text stays empty.
	 */
	private String getNowPlayingText(final AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if ((title != null) && (title.length() > 0)) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;
				final boolean hasArtist = (artist != null) && (artist.length() > 0);
				final boolean hasAlbum = (album != null) && (album.length() > 0);
				final boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				nowPlayingText = title;
			} else {
				final String url = item.uri;
				if ((url != null) && (url.length() > 0)) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Records the action and track first, so that a later permission callback knows what to
	 * finish. With storage permission already granted it acts at once. Otherwise it shows a
	 * rationale dialog or requests the permission directly, using the action code itself as the
	 * request code.
	 */
	private void saveWithPermission(final int action, final int itemId) {
		pendingRequestCode = action;
		pendingItemId = itemId;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio81426.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = NO_REQUEST;
								pendingItemId = NO_REQUEST;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = NO_REQUEST;
						pendingItemId = NO_REQUEST;
					}
				});

			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						action);
			}
		} else {
			// Action codes map to RingtoneManager types: 1 is ringtone, 2 is notification and 3 is
			// alarm. Any other code does nothing but still clears the pending state.
			switch (action) {
				case 1: // RINGTONE:
					setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: // NOTIFICATION_SOUND:
					setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: // ALARM_SOUND:
					setAsRingtoneOrSound(itemId, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = NO_REQUEST;
			pendingItemId = NO_REQUEST;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist file if it is no older than
	 * maxAgeMilliseconds. A result of 0 from onCreate forces rejection of the cached copy. The
	 * reply comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(final long maxAgeMilliseconds) {
		final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio81426.PlaylistManager.action.LOAD", null, this, Radio81426_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info) {
		pendingTask = null;
		pendingAudioItem = null;
		if (handler != null) {
			// The stream-info listener may call this off the UI thread. Posting to the handler,
			// which was created with the activity, keeps the dialog work on the main thread.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(TRACK_INFO_PROGRESS_DIALOG);
					String metadataText;
					if ((info == null) || (info == StreamInfo.empty())) {
						trackInfoTitle = item.title;
						metadataText = "";
					} else {
						// Stream metadata becomes five lines joined by the platform line
						// separator: online or offline status, current and unique listeners, peak,
						// maximum and bitrate. A non-zero status reads as online.
						final String separator = System.getProperty("line.separator");
						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + separator + separator + info.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						metadataText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
								+ getString(R.string.metadata_max_listeners, info.maxListeners) + separator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					trackInfoShoutcast = metadataText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * The mode is applied to both the local and the service playlist, because they may be distinct
	 * objects. It is then persisted with commit, which writes synchronously before the toast
	 * shows.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist boundPlaylist = null;
		if (audioService != null) {
			boundPlaylist = audioService.getPlaylist();
		}
		if (boundPlaylist != null) {
			boundPlaylist.shuffleMode = shuffleMode;
		}
		// Save in preferences
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_PREFERENCE, shuffleMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	/**
	 * The service applies the repeat mode through its own setter, the local playlist gets it
	 * directly, and the choice is persisted like the shuffle mode.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_PREFERENCE, repeatMode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0)) {
			showToast(message);
		}
	}

	private void showConfirmDialog(
			final String message,
			final DialogInterface.OnClickListener listener,
			final DialogInterface.OnCancelListener cancelListener) {
		// OK and Cancel share one listener, which switches on the button id. Dismissing the dialog
		// without a button reaches only cancelListener.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updateControls(final boolean playing) {
		// The pause button is shown only when the service is playing and is on this playlist. In
		// every other case the play button is shown instead.
		final boolean active = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (active) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (active) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A null uri gives false, so a null uri never triggers a stream-info fetch.
	 */
	private boolean isNewBadHtml(final String html) {
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * On OK it opens the system screen for this package's write-settings permission.
	 * onActivityResult then re-enters saveWithPermission with the recorded action if the
	 * permission was granted.
	 */
	private void requestSettingsPermission(final int action, final int itemId) {
		pendingRequestCode = action;
		pendingItemId = itemId;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
						startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = NO_REQUEST;
						pendingItemId = NO_REQUEST;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(final DialogInterface dialog) {
				pendingRequestCode = NO_REQUEST;
				pendingItemId = NO_REQUEST;
			}
		});
	}

	// Hands a freshly loaded playlist to the audio service, keeping the service's current track where possible.
	private void attachPlaylistToService(final Playlist loadedPlaylist) {
		if ((audioService != null) && (loadedPlaylist != null)) {
			final Playlist existingPlaylist = audioService.getPlaylist();
			// Only runs when the service already has a playlist. playbackState is copied from the
			// service in every such case, so the list shows the right state.
			if (existingPlaylist != null) {
				Playlist.prepare();
				// When the service's playlist is a different object from ours, the current track
				// is carried over only if that playlist is equivalent to the loaded one. An
				// unrelated service playlist makes the method return without touching the service.
				if (!existingPlaylist.equals(playlist)) {
					if (!existingPlaylist.isSameAs(loadedPlaylist)) {
						return;
					}
					int existingTrackIndex = existingPlaylist.getCurrentIndex();
					// If the service playlist's index no longer points at the service's current
					// item, the item is looked up in the loaded list by identity and then by uri.
					// For example, a service playing uri U that sits at position 7 in the loaded
					// list makes 7 the new current index.
					if ((existingTrackIndex == -1) || !AudioItem.areSame(existingPlaylist.getItem(existingTrackIndex), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							existingTrackIndex = loadedPlaylist.indexOf(currentItem);
							if (existingTrackIndex == -1) {
								existingTrackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							existingTrackIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(existingTrackIndex)) {
						loadedPlaylist.setCurrentIndex(existingTrackIndex);
					}
				}
				loadedPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 3;
		}
	}

	private void showToast(final String message) {
		if ((message != null) && (message.length() > 0)) {
			// One Toast is created lazily and reused, so a rapid series of messages replaces the
			// text instead of queueing separate toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarColors(final int newPrimaryColor) {
		// -1 means the primary color is taken from the toolbar theme. Secondary is derived from
		// primary when a theme exists, but only primary is applied to the play, pause and stop
		// icons and the two labels.
		if (newPrimaryColor == -1) {
			final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarTheme));
			}
		} else {
			primaryColor = newPrimaryColor;
		}
		secondaryColor = primaryColor;
		final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarTheme), primaryColor);
		}
		final ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryColor);
		}
		final ImageView stopImageView = (ImageView) findViewById(R.id.stop);
		if (stopImageView != null) {
			stopImageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setAsRingtoneOrSound(final int itemIndex, final int type) {
		// Checks run in order: storage mounted, playlist present, valid index, not a live stream,
		// and telephony available when setting a ringtone. Each failure shows its own long toast.
		// On success SetRingtoneService receives the item, folder and type.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || (type != RingtoneManager.TYPE_RINGTONE)) {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTimeText(final String timeText) {
		// The view is looked up lazily, so this works before or after the cached reference is set.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * Marks the track current and takes the item from the adapter. It hands the playlist to the
	 * service and starts its play action with the index. Clearing trackTitleView makes
	 * updatePlaybackUi fetch a fresh title. If the service is not yet bound, the same intent is
	 * used to bind.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		final AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
		if ((item != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// Pass the track index as an extra.
			intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void setTrackTitle(final String title) {
		// statusText keeps the last title for instance state and for the no_track comparisons made
		// by the receivers.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private String getSoundTypeName(final int type) {
		final int resourceId;
		// Callers pass only the three RingtoneManager types. Any other value throws
		// IllegalArgumentException.
		switch (type) {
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
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resourceId);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private boolean hasTelephony() {
		final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present. Only a device reporting
		// PHONE_TYPE_NONE is treated as having no phone.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Puts an empty builder playlist in the manager's static slot and passes the resource array
	 * ids, and the manager expands the playlist from those arrays. The manager is told to save
	 * after expanding, and the refresh animation starts at once.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio81426.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio81426_PlaylistManager.class);
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = AUDIO_FOLDER;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		// Repeat is OFF here, but PlaylistManagerReceiver restores the previous repeat mode when
		// the expanded playlist arrives.
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio81426_PlaylistManager.setLoadedPlaylist(builder.build());
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio81426_track_files);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio81426_track_titles);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio81426_track_descriptions);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio81426_track_types);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		// The adapter is created once, with this activity as click and menu listener. Later calls
		// only swap its playlist and keep the current adapter.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio81426));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		// Auto-play fires only when the service is stopped, or paused on a different playlist, so
		// an active session of this playlist is not restarted. autoPlayTrack is cleared even when
		// it did not fire.
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!pendingAutoPlay) {
					return;
				}
				boolean playing = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getPlaylistMode() {
		// Shuffle mode comes first from the local playlist, then from the service, and falls back
		// to SEQUENTIAL when neither exists.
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

	private void restoreScrollPosition() {
		// Uses the activity-private preferences written by saveScrollPosition. With no saved value
		// the list scrolls to position 0.
		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			final int listIndex = preferences.getInt(LIST_INDEX_STATE, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition() {
		if (layoutManager != null) {
			// NO_POSITION, for example an empty list, is stored as 0. The playback state name and
			// current track index are saved next to the scroll position.
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}
			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX_STATE, firstVisibleItem);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_STATE, playlist.playbackState.name());
						final int currentIndex = playlist.getCurrentIndex();
						editor.putInt(CURRENT_TRACK_STATE, currentIndex);
					}
					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist() {
		// True only when both the service and the playlist exist and the service's playlist is
		// equivalent to this one. The receivers and controls use it as their gate.
		final boolean result = (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
		return result;
	}

	private boolean canWriteSettings() {
		// Below Android M no runtime write-settings permission exists, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void startRefreshAnimation() {
		// If the menu is not built yet, the request is recorded in startProgressWhenReady, and
		// onCreateOptionsMenu starts the animation once the refresh item exists.
		boolean pendingStart = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			// The menu isn't ready yet; start once it is created.
			pendingStart = true;
		}
		startProgressWhenReady = pendingStart;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void updatePlaybackUi() {
		// The UI is updated only when the service is on this playlist.
		if ((audioService != null) && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int position = audioService.getPosition();
				setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && (currentTimeView != null)) {
					// Existing callbacks are removed before reposting so that only one ticker
					// chain runs at a time.
					currentTimeView.removeCallbacks(progressTicker);
					currentTimeView.postDelayed(progressTicker, 1000);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is handed over through the manager's static slot rather than the intent. The
	 * manager replies with PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio81426.PlaylistManager.action.SAVE", null, this, Radio81426_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio81426_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu optionsMenu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, optionsMenu);
		// Share is either forced to always show with its icon or removed. The refresh item is
		// kept, and remembered for the animation, only when the playlist can be refreshed.
		if (showShareAction) {
			final MenuItem shareMenuItem = optionsMenu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			optionsMenu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = optionsMenu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			optionsMenu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, optionsMenu, false);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		final int itemId = item.getItemId();
		switch (itemId) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding so that refreshList can restore it
				// on the rebuilt list.
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				// Share text prefers the service's now-playing text, skipping no_track, and
				// appends the uri of a remote current item. Without a service track it uses the
				// local current item, and it falls back to the station name.
				String nowPlaying = "";
				if ((audioService != null) && audioService.hasTrack()) {
					final String title = audioService.getNowPlayingText();
					if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
						nowPlaying = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null) {
						if (item1.isRemote()) {
							if (nowPlaying.length() > 0) {
								nowPlaying += " ";
							}
							nowPlaying += item1.uri;
						}
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
				}
				final Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", nowPlaying);
				startActivity(intent);
				handled = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int itemId = item.getItemId();
		if (itemId != -1) {
			final int group = item.getGroupId();
			switch (group) {
				case 1: // RINGTONE:
					// Ringtone, notification and alarm first need write-settings access and then
					// storage permission. Each step records the action and track for its callback.
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(1, itemId);
						} else {
							requestSettingsPermission(1, itemId);
						}
					}
					break;
				case 2: // NOTIFICATION_SOUND:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(2, itemId);
						} else {
							requestSettingsPermission(2, itemId);
						}
					}
					break;
				case 3: // ALARM_SOUND:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(3, itemId);
						} else {
							requestSettingsPermission(3, itemId);
						}
					}
					break;
				case 4: // Sharing
					if (shareEnabled) {
						Intent intent = null;
						if (playlist != null) {
							final AudioItem item1 = playlist.getItem(itemId);
							if (item1 != null) {
								String nowPlaying = getNowPlayingText(item1);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationId));
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", nowPlaying);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6: { // track info
					if (playlist != null) {
						final AudioItem item1 = playlist.getItem(itemId);
						if (item1 != null) {
							pendingAudioItem = item1;
							showDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					break;
				}
				case 11: { // NETWORK_DEPENDENT_DOWNLOAD:
					// Downloads the track and asks the cache service to start playback when the
					// download is done. The PLAY intent is wrapped in a PendingIntent along with a
					// load intent that can restore this playlist.
					if (playlist != null) {
						final AudioItem item1 = playlist.getItem(itemId);
						if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
							final int requestId = RequestCodes.next();
							final Playlist playlist = this.playlist;
							final String title = item1.title;
							final Intent playIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", itemId);
							playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
							if (playlist != null) {
								playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX", Radio81426_PlaylistManager.getActionPrefix());
							if ((title != null) && !title.isEmpty()) {
								playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
							}
							final Intent restoreIntent = Radio81426_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							// Each PendingIntent gets its own RequestCodes.next() value so the two
							// service intents do not resolve to one shared PendingIntent.
							playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), restoreIntent, 0));
							final PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
							if (autoplayIntent != null) {
								// If we have the AudioCacheService bound, we can just call the API directly.
								if (audioCacheService != null) {
									audioCacheService.download(item1.uri, false, true, autoplayIntent);
								} else {
									final Intent downloadIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item1.uri);
									downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", autoplayIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12: { // DOWNLOAD:
					// With the cache service reference available the download starts directly.
					// Otherwise a DOWNLOAD intent without auto-play is sent to the service.
					if (playlist != null) {
						final AudioItem item1 = playlist.getItem(itemId);
						if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
							if (audioCacheService == null) {
								final Intent downloadIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item1.uri);
								downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								audioCacheService.startDownload(item1.uri);
							}
						}
					}
					break;
				}
				case 13: { // CANCEL_DOWNLOAD:
					if ((playlist != null) && (audioCacheService != null)) {
						final AudioItem item1 = playlist.getItem(itemId);
						if (item1 != null) {
							audioCacheService.cancelDownload(item1.uri);
						}
					}
					break;
				}
				case 14: // Play Now
				case 15: // Play Now
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16: // PAUSE:
					// Pause and stop act only when the chosen row is the current track of the
					// playlist the service is playing.
					if ((audioService != null)
							&& (playlist != null)
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17: // STOP:
					if ((audioService != null)
							&& (playlist != null)
							&& playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				case 18: // Delete Download:
					// Deleting the current track stops playback first. Either way, resetting the
					// item size to 0 through the cache service marks the download as removed and
					// redraws the list. Without the cache service, nothing changes for a
					// non-current row.
					if ((audioService != null) && (playlist != null)) {
						boolean isCurrentItem = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
						boolean deletedCurrentTrack = false;
						if (isCurrentItem) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								audioCacheService.setItemSize(playlist.getUri(itemId), 0);
							}
							deletedCurrentTrack = true;
						} else if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(itemId), 0);
							deletedCurrentTrack = true;
						}
						if (deletedCurrentTrack) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19: { // DELETE:
					if (playlist != null) {
						final AudioItem item1 = playlist.getItem(itemId);
						if (item1 != null) {
							// Without the cache service reference, deletion goes through a DELETE
							// intent.
							if (audioCacheService == null) {
								final Intent deleteIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item1.uri);
								startService(deleteIntent);
							} else {
								audioCacheService.deleteItem(item1.uri);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(final Bundle state) {
		super.onSaveInstanceState(state);
		// Saves the pending lookup item and track-info fields so onCreate can rebuild the dialog.
		// The scroll offset is read from the live view only while the dialog is showing.
		if (pendingAudioItem != null) {
			state.putParcelable(GETTING_TRACK_INFO_STATE, pendingAudioItem);
		}
		state.putString(LAST_BAD_HTML_STATE, lastBadHtml);
		state.putBoolean(SHOWING_TRACK_INFO_STATE, showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt(TRACK_INFO_SCROLLY_STATE, trackInfoScrollY);
			}
		}
		state.putString(TRACK_INFO_TITLE_STATE, trackInfoTitle);
		state.putString(TRACK_INFO_ALBUM_STATE, trackInfoAlbum);
		state.putString(TRACK_INFO_ARTIST_STATE, trackInfoArtist);
		state.putString(TRACK_INFO_YEAR_STATE, trackInfoYear);
		state.putString(TRACK_INFO_SHOUTCAST_STATE, trackInfoShoutcast);
		state.putString(TRACK_INFO_DESCRIPTION_STATE, trackInfoDescription);
		state.putBoolean(START_PROGRESS_STATE, startProgressWhenReady);
		state.putBoolean(NEED_REFRESH_ACTION_STATE, needRefreshAction);
		state.putBoolean(PLAYLIST_IS_EXPANDABLE_STATE, playlistExpandable);
		state.putString(STATUS_TEXT_STATE, statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onDestroy() {
		// Cancels any running info lookup so its callback does not show a dialog on a destroyed
		// activity.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio81426_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return RADIO_EVENT_TYPE;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int bodyTextColor) {
		// A swatch of -1 leaves the controls background alone. The body text color goes to
		// applyToolbarColors, where -1 means the theme color is used.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			final android.widget.LinearLayout musicControls = (android.widget.LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyToolbarColors(bodyTextColor);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Scroll position and playback state are saved on every pause.
		saveScrollPosition();
		retainingConfig = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are re-synced. The manager's last status decides the path:
		// EXPANDED re-expands from resources, and SAVED reloads the saved file within the retain
		// age.
		if (playlistExpandable) {
			AdManager.resume();
			final PlaylistStatus loadStatus = Radio81426_PlaylistManager.readStatus(this);
			if (loadStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (loadStatus == PlaylistStatus.SAVED) {
				loadPlaylist(RETAIN_PLAYLIST_MAX_AGE);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Returning from the write-settings screen retries the recorded action only if the
		// permission is now granted and both pending values are set. Otherwise the request is
		// dropped.
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				if (pendingRequestCode != NO_REQUEST
						&& pendingItemId != NO_REQUEST) {
					saveWithPermission(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = NO_REQUEST;
				pendingItemId = NO_REQUEST;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// Request codes 1 to 3 are the action codes used by saveWithPermission. A granted first
		// result performs the action on the recorded track, and the pending state is always reset
		// afterward.
		switch (requestCode) {
			case 1: // RINGTONE:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // NOTIFICATION_SOUND:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // ALARM_SOUND:
				if ((grantResults.length > 0)
						&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtoneOrSound(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = NO_REQUEST;
		pendingItemId = NO_REQUEST;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Binds with a START intent only when not bound and no bind is pending. Each receiver is
		// registered only while its field is null, which pairs this method with onStop.
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			final Intent startIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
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
		if (setRingtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio81426.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio81426.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio81426.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio81426.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio81426.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Saves an expandable playlist only when the manager is not already saving or expanding
		// it, so a save does not overlap work in progress.
		if (playlistExpandable && !Radio81426_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears both flags so the next onStart binds again, and nulling the receivers
		// lets onStart register fresh ones.
		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Stops the progress ticker and drops the cached views so later lookups find the current
		// views again.
		if (currentTimeView != null) {
			currentTimeView.removeCallbacks(progressTicker);
		}
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio81426_activity_title);
		// The controls stub is filled with the radio controls layout. If inflation returns
		// nothing, the stub is hidden.
		final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (android.widget.ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (android.widget.ImageButton) findViewById(R.id.pause);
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

		if (stationId == -1) {
			stationId = StationNames.getDefaultIndex(this);
		}

		// This local flag shadows the field. It is also true when a track info lookup was pending
		// at save time, which makes the reload skip the cached playlist.
		boolean showingTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_STATE);
			this.showingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE);
			pendingAudioItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_STATE);
			if (pendingAudioItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_STATE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_STATE);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_STATE);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_STATE);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_STATE);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_STATE);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_STATE, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_STATE);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_STATE);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_STATE);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_STATE);
		} else {
			showingTrackInfo = false;
		}
		final Intent intent = getIntent();
		// The auto-play extra is read only on a fresh create, so recreation after rotation does
		// not replay the track.
		if (intent != null && savedInstanceState == null) {
			this.autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_EXTRA, -1);
			intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}
		pendingAutoPlay = false;

		// If the manager is already busy, no new request is made and its broadcast delivers the
		// result. Otherwise an expandable playlist is loaded from the saved file, and a fixed one
		// is built directly from the resource arrays.
		if (!Radio81426_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio81426_track_types, R.array.Radio81426_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// Reload a cached playlist unless track info is being shown, in which case always reload.
				loadPlaylist((!this.showingTrackInfo && !showingTrackInfo) ? RETAIN_PLAYLIST_MAX_AGE : 0L);
			} else {
				final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = AUDIO_FOLDER;
				final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio81426_track_files, R.array.Radio81426_track_titles, R.array.Radio81426_track_descriptions, R.array.Radio81426_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio81426_track_types, R.array.Radio81426_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If an expansion is still running, the refresh animation is resumed.
			if (Radio81426_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
		// The current rotation is recorded once, when the activity is created.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		applyToolbarColors(-1);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		final String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
		return parentClassNames;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case TRACK_INFO_DIALOG:
			{
				final LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its fields. Both OK and cancel clear
				// showingTrackInfo.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}
			case TRACK_INFO_PROGRESS_DIALOG:
			{
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running lookup and forgets the item, so
				// no result dialog follows.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingAudioItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// Each optional section has a heading, line and text view. The three are shown
			// together when the value is non-empty and hidden together otherwise, and the title
			// falls back to track_has_no_title.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}
				final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				final View albumLineView = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				final View yearLineView = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll offset is restored in a posted runnable, after the
						// description text has been laid out.
						final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (sv != null) {
							sv.post(new Runnable() {
								@Override
								public final void run() {
									sv.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == TRACK_INFO_PROGRESS_DIALOG) {
			// Preparing the progress dialog starts the lookup. A live stream uses StreamInfoTask
			// unless its uri matches lastBadHtml, an asset uses AssetInfoTask, and anything else
			// uses UrlInfoTask.
			final AudioItem item = pendingAudioItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// Don't execute a task that doesn't need to be performed!
					if (isNewBadHtml(item.uri)) {
						pendingAudioItem = item;
						final StreamInfoTask.Listener getter = new StreamInfoTask.Listener() {
							@Override
							public final void onStreamInfo(final StreamInfo info) {
								showTrackInfo(item, info);
							}
						};
						final StreamInfoTask task = new StreamInfoTask(getter);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item, StreamInfo.empty());
					}
				} else {
					// Kept so a screen rotation during retrieval doesn't lose the item being queried.
					pendingAudioItem = item;
					final TrackInfoCallback gettter = new TrackInfoCallback() {
						@Override
						public final void onTrackInfo(final TrackInfo info) {
							pendingTask = null;
							pendingAudioItem = null;
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
							// The result title falls back to the item's own title. A null info
							// leaves artist, album and year empty, and the stream metadata text is
							// always empty for non-stream items.
							trackInfoTitle = ((info != null) && (info.title != null) && (info.title.length() > 0)) ? info.title : item.title;
							trackInfoArtist = (info != null) ? info.artist : "";
							trackInfoAlbum = (info != null) ? info.album : "";
							trackInfoYear = (info != null) ? info.year : "";
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(TRACK_INFO_DIALOG);
						}
					};
					if (item.isAsset()) {
						final AssetInfoTask task = new AssetInfoTask(gettter);
						pendingTask = task;
						try {
							// The asset path is the folder joined to the uri. For example, folder
							// "Radio81426/radio_playlist_14" and uri "x.mp3" give
							// "Radio81426/radio_playlist_14/x.mp3". An empty folder leaves the uri
							// as it is.
							String assetPath = item.uri;
							final String folder = (playlist != null) ? playlist.folder : AUDIO_FOLDER;
							if ((folder != null) && !"".equals(folder)) {
								assetPath = folder + "/" + assetPath;
							}
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							pendingTask = null;
							pendingAudioItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(TRACK_INFO_PROGRESS_DIALOG);
										trackInfoTitle = item.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(TRACK_INFO_DIALOG);
										isNewBadHtml(item.uri);
									}
								});
							}
						}
					} else {
						final UrlInfoTask task = new UrlInfoTask(gettter);
						pendingTask = task;
						task.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, for example after recreation, the progress dialog is
				// dismissed in a posted runnable.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(TRACK_INFO_PROGRESS_DIALOG);
						}
					});
				}
			}
		}
	}

	@Override
	public final void onCreateTrackContextMenu(final ContextMenu menu, final int trackNumber) {
		// Group ids match the cases in onContextItemSelected: 6 is track info, 1 to 3 are sounds
		// and 4 is share. The ringtone entry also needs telephony, and invalid indexes get no menu
		// items.
		if ((playlist != null) && playlist.isValidIndex(trackNumber)) {
			final AudioItem item = playlist.getItem(trackNumber);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		final boolean handled = super.onPrepareOptionsMenu(menu);
		return handled;
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int resid = view.getId();
			// Play sends the playlist's current index, or 0 with no playlist, to the service.
			if (resid == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent intent = new Intent(audioService.getPlayAction(), null,  Radio81426.this, audioService.getClass());
					// Pass the track index as an extra.
					intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (resid == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio81426.this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (resid == R.id.stop) {
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio81426.this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (resid == R.id.prev) {
				// Previous and next go to the service when it is playing this playlist. Otherwise
				// they only move the local current index and redraw the list, and with no playlist
				// they show an error toast.
				if (isPlayingPlaylist()) {
					final Intent buttonIntent = new Intent(audioService.getPreviousAction(), null, Radio81426.this, audioService.getClass());
					startService(buttonIntent);
				} else if (playlist != null) {
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (resid == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent buttonIntent = new Intent(audioService.getNextAction(), null, Radio81426.this, audioService.getClass());
					startService(buttonIntent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (resid == R.id.indicator_shuffle) {
				final Playlist.ShuffleMode playlistMode = getPlaylistMode();
				if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (resid == R.id.indicator_repeat) {
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				// A missing playlist or mode counts as OFF.
				final Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
					default:
						break;
				}
			}
		}
	}

	@Override
	public final void onTrackClick(final int position) {
		// Negative positions are ignored. Any other position is passed to playTrack, which checks
		// it through the adapter.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}
}
