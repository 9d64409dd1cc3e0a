/*
 * Shows a radio playlist in a RecyclerView, drives a bound AudioService through start intents, and
 * keeps the on-screen controls in step with that service through local broadcasts. The playlist is
 * built from resource arrays in one of two ways. If it is not expandable, it is built directly. If
 * it is expandable, a playlist manager service loads, expands and saves it as a JSON file and
 * answers with PLAYLIST_* broadcasts. onStart binds the service and registers three receivers, and
 * onStop saves, unbinds and unregisters, so every callback that touches audioService must cope
 * with it being null. Shared state includes the playlist object that is also handed to the
 * service, the pendingRequestCode/pendingTrackIndex pair that carries a context-menu choice
 * through permission prompts, and the trackInfo* fields that the loading dialog fills, the info
 * dialog shows, and the saved-instance bundle keeps across re-creation.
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
 * Audio player
 */
public class Radio76331 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	/////////////
	// Objects //
	/////////////
	private static boolean sRestoreNeeded = true;
	/**
	 * Static, so it is shared by every instance; isParentReachable is the only place that consults
	 * it.
	 */
	private static AndromoActivity.ThemeChecker sPermissionHelper = new AndromoActivity.ThemeChecker();

	/**
	 * Last swatch colour from onToolbarSwatchReady, painted on the music_controls background; it
	 * is only set when the swatch colour is not -1.
	 */
	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle. It is saved under StatusText and restored in onCreate,
	 * and receivers compare it with the no_track string to decide whether to blank the title on
	 * stop.
	 */
	private String statusText;
	/**
	 * Filled from the binder in onServiceConnected and cleared in onDestroy. It is null before the
	 * first connection, so each use checks it first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set and cleared by cacheConnection's callbacks.
	 */
	private boolean audioCacheBound;
	/**
	 * Non-null only after cacheConnection connects. Context-menu actions fall back to starting
	 * AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop so a running sync stops at its next isCancelled check.
	 */
	private CacheSyncTask cacheSyncTask;

	////////////////////////
	// Track info objects //
	////////////////////////
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view. It is read from the live view in
	 * onSaveInstanceState, reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 for
	 * each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo* strings are what onPrepareDialog shows; an empty or null field hides that
	 * section of the dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Multi-line stream status built by setTrackInfo; it is set to "" for file tracks so that
	 * section stays hidden.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a lookup is in progress. It is saved as a
	 * parcelable so a re-created activity can start the lookup again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running info task. It is cancelled when the loading dialog is cancelled and in
	 * onDestroy, and it is set to null once a result arrives.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * Stream URI that isNewHtml compares against; a live stream whose URI equals it skips the
	 * network lookup and shows empty info. It is saved under LastBad7Html.
	 */
	volatile String lastBadHtml;


	/////////////////////
	// Other variables //
	/////////////////////

	// Station
	int radioStationId = -1;

	// Context menu
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, holds a context-menu sound request across the
	 * write-settings screen and the storage-permission prompt. A value of -1 in both means nothing
	 * is pending, and each result path resets them.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Starting colour for the controls. applyToolbarColors replaces it when a colour is given or
	 * the toolbar theme resolves.
	 */
	private int toolbarTint = -536870913;
	/**
	 * Derived in applyToolbarColors from the toolbar theme's secondary colour, with toolbarTint as
	 * the default.
	 */
	private int toolbarAccent = -536870913;

	// Service
	private boolean serviceBound = false;
	/**
	 * Set before bindService so a second onStart before the connection arrives does not bind
	 * again. onStop clears it together with serviceBound.
	 */
	private boolean bindRequested = false;

	/**
	 * True when Playlist.isExpandable says the track arrays need the playlist manager. It decides
	 * whether onStop saves and whether onRestart reloads.
	 */
	private boolean playlistExpandable;
	/**
	 * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
	 */
	private boolean retainingInstance; // activity is going to be restarted
	/**
	 * Records that showRefreshProgress ran before the refresh menu item existed, so
	 * onCreateOptionsMenu can start the progress once it does.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
	 */
	private boolean refreshNeeded;
	/**
	 * When true, refreshList or the service connection plays track 0 and then clears it; onCreate
	 * sets it false.
	 */
	private boolean autoPlayRequested;


	//////////
	// List //
	//////////
	private Playlist playlist;
	/**
	 * True while the info dialog is up. OK and cancel clear it, and it is saved so the dialog
	 * content survives re-creation.
	 */
	boolean showingTrackInfo;
	/**
	 * Null when the refresh item was removed or the menu is not built yet; the progress helpers
	 * check for this.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Looked up in onCreate; most list code assumes it is non-null from then on.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set to null when the cache service disconnects.
	 */
	private CacheTask playlistLoader;


	/////////////
	// Controls
	/////////////
	private SeekBar seekBar;
	/**
	 * Found lazily by setTimeCurrentText. It also hosts the posted progressUpdater runs, and
	 * onStop removes them from it.
	 */
	private TextView timeCurrentView;
	/**
	 * Found lazily. playTrackAt and onStop set it back to null, and updateNowPlayingUi only
	 * rewrites the title while it is null.
	 */
	private TextView trackTitleView;

	/**
	 * The play, pause and stop buttons are wired to onClick in onCreate. updatePlayPauseButtons
	 * swaps play and pause and re-finds them when they are null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	//------------------------------------------
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	/**
	 * These flags gate the ringtone, notification, alarm and share entries of the track context
	 * menu and the matching branches of onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Chooses in onCreateOptionsMenu between pinning the share item to the toolbar and removing
	 * it.
	 */
	private boolean shareMenuVisible = true;
	/**
	 * Display rotation captured in onCreate; it stays -1 when no default display is returned.
	 */
	private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack launch extra, read only on a fresh start; -1 means none.
	 * It is used up once, by either the service connection or refreshList.
	 */
	private int autoPlayTrack = -1;

	///////////////
	// Constants //
	///////////////
	private static final int PROGRESS_PERIOD = 1000;

	/**
	 * Managed dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_LOADING = 3;

	/**
	 * Toggled by each blink tick; it decides whether the next tick shows or hides the time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Bound to the thread that constructs the activity. Task callbacks post onto it so dialog
	 * changes happen there.
	 */
	private final Handler handler = new Handler();

	//////////////
	// Listeners
	//////////////
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs once the AudioService bind completes. It reconciles the two playlists and then
		// carries out any auto play that was requested before the service existed.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The service is unwrapped from the ServiceBinder's serviceRef, so audioService may
			// still be null after this line.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;

			// The UI is refreshed first so the title, time and buttons reflect whatever the
			// service was already doing.
			updateNowPlayingUi();

			// Check if already paused
			if(audioService != null && isPlayingThisPlaylist()
				&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// Reconciles the playlists. If the service holds a non-empty playlist with the same
			// identity, the activity adopts that object so both sides share the current index and
			// state. If the service playlist is empty or missing, the activity's own playlist is
			// handed over. A different non-empty playlist in the service is left alone.
			if(playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if(currentPlaylist != null && currentPlaylist.size() != 0)
				{
					if(playlist.isSameAs(currentPlaylist))
					{
						// The adapter is repointed below so the rows draw from the adopted object.
						playlist = currentPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if(adapter != null)
						{
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else
				{
					// The service has nothing to play yet, so it gets this playlist with auto play
					// off.
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				}

				// A launch-intent track wins over autoPlayRequested, and both are cleared. For
				// example, AutoPlayTrack=2 plays index 2, and the early return skips the track-0
				// branch.
				if(autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayRequested = false;
					return;
				}
				if(autoPlayRequested)
				{
					playTrackAt(0);
					autoPlayRequested = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Only the flag is cleared. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// Unwraps the cache service from the binder, as audioConnection does for the audio
			// service.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			audioCacheBound = true;

			// The cache file is switched before the load is requested, so the load reads into
			// audio_cache.dat's store.
			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio76331_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			audioCacheBound = false;

			// The loader is dropped along with the connection.
			playlistLoader = null;
		}
	};

	// Blinks the current time while paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each BlinkTimer tick flips the time text between visible and invisible; BlinkTimer
			// sets the pace.
			if(timeCurrentView != null)
			{
				// The text is shown when the flag is true and the flag is then inverted, so
				// successive ticks alternate.
				if(blinkVisible)
					timeCurrentView.setVisibility(View.VISIBLE);
				else
					timeCurrentView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position into the seek bar and time label. It reposts itself every
	 * PROGRESS_PERIOD ms only while the service is playing, so the loop ends by itself once
	 * playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 from the service means there is no position, so the label
					// shows 0:00.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setTimeCurrentText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeCurrentText("0:00");
					}
					if(audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, PROGRESS_PERIOD);
				}
				else
				{
					// Without a seek bar, only the time label is updated, and it also carries the
					// repost.
					int position = audioService.getPosition();
					if(position != -1)
					{
						setTimeCurrentText(TimeFormatter.format(position));
					}
					else
					{
						setTimeCurrentText("0:00");
					}
					if(audioService.isPlaying())
						timeCurrentView.postDelayed(progressUpdater, PROGRESS_PERIOD);
				}
			}
		}
	};


	/////////////////////////////////////////////////////////////////////////////////
	// Inner classes
	/////////////////////////////////////////////////////////////////////////////////

	/**
	 * Receives intents from set ringtone service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Receives the SetRingtoneService RINGTONE_SET and ERROR actions that onStart
			// registers it for.
			String action = intent.getAction();
			if(!"com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives intents from audio cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Applies playlist-manager results, such as a loaded or expanded playlist, a request to
	 * expand, or an expansion error, to the list, the service and the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.qualato.Heavy.Metal.Radio.Radio76331.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it tells whether the service was on
				// the old playlist or had none. Only then does the service get switched to the new
				// one.
				boolean matches = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				// A loaded playlist keeps the current playlist's repeat mode and gets the shuffle
				// mode from getPlaylistMode, whatever was stored with it.
				final Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				// Read before the swap, so the loaded playlist inherits the current shuffle mode,
				// whether from the playlist, from the service or the SEQUENTIAL default.
				final Playlist.ShuffleMode shuffle = getPlaylistMode();
				// The manager's static current playlist holds the result of the load.
				Playlist p = Radio76331_PlaylistManager.getCurrentPlaylist();

				if(p != null)
				{
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					// Carries the service's current track index and playback state over to the new
					// object and hands it to the service.
					syncServicePlaylist(playlist);

					refreshList();
					// Writes the loaded playlist back through the manager, which also makes it the
					// manager's current playlist.
					savePlaylist();
					if(matches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlayingUi();

					// Check if already paused
					if(audioService != null && isPlayingThisPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}
			}
			else if("com.qualato.Heavy.Metal.Radio.Radio76331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing usable was loaded, so the playlist is rebuilt from resources; the result
				// comes back as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if("com.qualato.Heavy.Metal.Radio.Radio76331.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same steps as PLAYLIST_LOADED, without the save; the expand request already
				// asked the manager to save.
				boolean matches = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

				final Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffle = getPlaylistMode();
				Playlist p = Radio76331_PlaylistManager.getCurrentPlaylist();

				if(p != null)
				{
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);

					refreshList();
					if(matches)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// The refresh progress ends even when the manager returned no playlist.
				hideRefreshProgress();
			}
			else if(!"com.qualato.Heavy.Metal.Radio.Radio76331.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.qualato.Heavy.Metal.Radio.Radio76331.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// PlaylistStatus.valueOf throws IllegalArgumentException for a name that is not a
				// constant, so the extra must hold an exact constant name.
				String statusStr = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
				if(statusStr != null)
				{
					switch(PlaylistStatus.valueOf(statusStr))
					{
						// Only an expansion failure stops the refresh progress; other error
						// statuses leave the UI as it is.
						case ERROR_EXPANDING :
							hideRefreshProgress();
							break;
						default :
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors the audio service's broadcasts in the controls. Events are dropped unless the
	 * service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// If service is not playing this playlist
			// ignore events we get from it
			if(!isPlayingThisPlaylist())
				return;

			// The state extra must name a PlaybackState constant; valueOf throws on null or an
			// unknown name.
			if("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
				intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
				switch(AudioService.PlaybackState.valueOf(stateStr))
				{
					// A new track is starting: the title comes from the service, pause is shown,
					// blinking stops and the time resets.
					case Preparing :
						if(audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();

						// Reset seekbar
						if(seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrentText("0:00");
						break;

					case Stopped :
						// onStop sets seekBar to null, so it is looked up again before being
						// reset.
						if(seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if(seekBar != null)
							seekBar.setProgress(0);
						setTimeCurrentText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// The title is blanked on stop unless it already shows the no_track text.
						if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing :
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// While paused the pause button hides and the time blinks until Preparing,
					// Stopped or Playing stops it.
					case Paused :
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default :
						break;
				}

				// Rows are redrawn after any state change so the current-track row reflects it.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// The position extra defaults to 0 and is shown as both seek bar progress and
					// formatted time.
					int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeCurrentText(TimeFormatter.format(position));
				}
				else
				{
					int position = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					setTimeCurrentText(TimeFormatter.format(position));
				}
			}
			else if("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes no_track. A non-empty text arriving while the service is
				// stopped becomes "" unless the title already reads no_track. For example, "Song"
				// while stopped with title "Old" gives a blank title.
				String nowPlaying = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
				if(nowPlaying == null || nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.no_track);
				}
				else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
			}
			else if(!"com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)
				&& "com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action))
			{
				// A non-null error message replaces the track title; a missing one leaves the
				// title unchanged.
				String error = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
				if(error != null)
				{
					setTrackTitle(error);
				}
			}
		}
	}


	////////////////////////
	// Activity overrides
	////////////////////////
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent class names come from the activity_000_classes string array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		// Decided by the shared helper, with "material" as its argument.
		return sPermissionHelper.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Builds "title (artist, album, year)", keeping only the non-empty parts, and appends the URI
	 * for remote items. An item without a title gives its URI alone. For example, title "Song",
	 * artist "A", no album and year "1999" gives "Song (A, 1999)". The result always passes
	 * through the listening_to format.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if(item != null)
		{
			if(item.title != null && item.title.length() > 0)
			{
				nowPlayingText = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if(hasArtist || hasAlbum || hasYear)
				{
					nowPlayingText = nowPlayingText + " (";
					if(hasArtist)
					{
						nowPlayingText = nowPlayingText + artist;
						if(hasAlbum)
							nowPlayingText = nowPlayingText + ", " + album;
						if(hasYear)
							nowPlayingText = nowPlayingText + ", " + year;
					}
					else if(hasAlbum)
					{
						nowPlayingText = nowPlayingText + album;
						if(hasYear)
							nowPlayingText = nowPlayingText + ", " + year;
					}
					else if(hasYear)
					{
						nowPlayingText = nowPlayingText + year;
					}
					nowPlayingText = nowPlayingText + ")";
				}
				// The URI is appended only when the item has a title; the no-title branch below
				// already shows it.
				if(item.isRemote())
				{
					if(nowPlayingText.length() > 0)
					{
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + item.uri;
				}
			}
			else if(item.uri != null && item.uri.length() > 0)
			{
				nowPlayingText = item.uri;
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The user is back from the write-settings screen. If writing is now allowed, the pending
		// request is retried through requestRingtonePermission; otherwise the pending pair is
		// cleared.
		if(requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if(canWriteSettings())
			{
				if(pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	//////////////////////////
	// View.OnClickListener
	//////////////////////////
	@Override
	public void onClick(View v)
	{
		// Handles the on-screen player controls and the shuffle and repeat indicators.
		if(v == null)
			return;

		switch(v.getId())
		{
			// Hands the playlist to the service, then starts the play action at the playlist's
			// current index, or 0 when there is no playlist.
			case R.id.play :
			{
				if(audioService != null)
				{
					Intent intent;

					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					// An explicit intent to the service's own class, carrying the service's play
					// action and no data URI.
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX",
						(playlist != null ? playlist.getCurrentIndex() : 0));
					intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEvent();
					getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause :
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case R.id.stop :
			{
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// If the service is playing this playlist, it is asked to step back. Otherwise only
			// the local playlist index moves and the rows redraw. Without a playlist, a toast is
			// shown.
			case R.id.prev :
			{
				if(isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			// Mirrors prev, using advance with the MANUAL reason when the service is not on this
			// playlist.
			case R.id.next :
			{
				if(isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
			}
			case R.id.indicator_shuffle :
			{
				// SEQUENTIAL switches to SHUFFLE; any other mode, including SHUFFLE, switches back
				// to SEQUENTIAL.
				if(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat :
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or
				// null mode counts as OFF.
				Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch(repeat)
				{
					case OFF :
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK :
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS :
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default :
						break;
				}
				break;
			}
		}
	}


	/////////////////////////
	// Lifecycle callbacks
	/////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the controls and list, restores saved state, and then either builds the playlist
		// from resources or asks the manager to load it.
		super.onCreate(savedInstanceState);

		// Get broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Init toolbar
		setToolbarTitle(R.string.Radio76331_activity_title);

		ViewStub audioHeaderView = (ViewStub)findViewById(R.id.music_controls);
		if(audioHeaderView != null)
		{
			// setInflatedId(-1) passes View.NO_ID, so the inflated controls keep their own root
			// id.
			audioHeaderView.setLayoutResource(R.layout.radio_controls);
			audioHeaderView.setInflatedId(-1);
			View inflatedView = audioHeaderView.inflate();
			// When inflation yields no view, the stub is hidden instead.
			if(inflatedView == null)
				audioHeaderView.setVisibility(View.GONE);
		}

		// Get controls
		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		if(stopButton == null)
		{
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if(stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}

		// The recycler is expected in audio_main; later code calls it without null checks.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(radioStationId == -1)
		{
			// With no station chosen, the default station index is used; it feeds the station-name
			// fallback for share text.
			radioStationId = StationNames.getDefaultIndex(this);
		}
		boolean gettingTrackInfo = false;
		if(savedInstanceState != null)
		{
			// These keys must match the ones written in onSaveInstanceState.
			final String KEY_SHOWING_TRACK_INFO_ID = "ShowingTrackInfo";
			final String KEY_GETTING_TRACK_INFO_ID = "GettingTrackInfo";
			final String KEY_TRACK_INFO_DESCRIPTION_ID = "TrackInfoDescription";
			final String KEY_TRACK_INFO_TITLE_ID = "TrackInfoTitle";
			final String KEY_TRACK_INFO_ALBUM_ID = "TrackInfoAlbum";
			final String KEY_TRACK_INFO_ARTIST_ID = "TrackInfoArtist";
			final String KEY_TRACK_INFO_YEAR_ID = "TrackInfoYear";
			final String KEY_TRACK_INFO_SHOUTCAST_ID = "TrackInfoShoutcast";
			final String KEY_TRACK_INFO_SCROLL_Y_ID = "TrackInfoScrollY";
			final String KEY_LAST_BAD_HTML_ID = "LastBad7Html";

			showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO_ID);
			lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML_ID);
			// A saved pending item means a lookup was running; gettingTrackInfo then drops the
			// playlist age limit further down.
			pendingTrackItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO_ID);
			if(pendingTrackItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE_ID);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM_ID);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST_ID);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR_ID);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST_ID);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION_ID);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y_ID, 0);
			final String KEY_STATUS_TEXT_ID = "StatusText";
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT_ID);
			if(statusText != null)
			{
				// Puts the last title back before the service reconnects.
				setTrackTitle(statusText);
			}

			final String KEY_START_PROGRESS_ID = "StartProgressWhenActionReady";
			final String KEY_NEED_REFRESH_ID = "NeedRefreshAction";
			final String KEY_PLAYLIST_EXPANDABLE_ID = "PlaylistIsExpandable";
			progressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_ID);
			refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ID);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE_ID);
		}

		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a configuration change does not replay
		// the auto play.
		if(intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			final String FROM_NOTIFICATION = "fromNotification";
			intent.getBooleanExtra(FROM_NOTIFICATION, false);
		}
		autoPlayRequested = false;

		// If the manager is already loading or expanding, its broadcast will deliver the playlist,
		// so no new request is started.
		if(!Radio76331_PlaylistManager.isLoadingOrExpanding(this))
		{
			// The expandable flag is computed from the track-type and track-file arrays.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio76331_track_types, R.array.Radio76331_track_files);
			if(playlistExpandable)
			{
				// When we're expandable we never get any data right away
				refreshNeeded = true;

				boolean isNew = true;
				if(showingTrackInfo || gettingTrackInfo)
				{
					isNew = false;
				}
				// A fresh screen accepts a saved playlist up to 24 h old (24*60*60*1000 =
				// 86,400,000 ms). When a track-info dialog is being restored, 0 is passed instead.
				long maxAgeMillisecs = isNew ? 24 * 60 * 60 * 1000L : 0L;
				loadPlaylist(maxAgeMillisecs);
			}
			else
			{
				// The playlist is built synchronously from the four resource arrays in the asset
				// folder, with the class name as its id. expandPlaylist uses the same settings and
				// id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio76331/radio_playlist_50";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
					R.array.Radio76331_track_files,
					R.array.Radio76331_track_titles,
					R.array.Radio76331_track_descriptions,
					R.array.Radio76331_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getPlaylistMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else
		{
			// Set refresh needed to true if this is the first time
			if(savedInstanceState == null)
			{
				// On a first start while the manager is busy, both flags take the expandable
				// value, so the refresh item is kept.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio76331_track_types, R.array.Radio76331_track_files);
			}

			// Shows progress right away if an expansion is already running; otherwise it is
			// deferred until the menu exists.
			if(Radio76331_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// The volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load ad view
		final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);

		// Save the current display orientation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors resolve the tint from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Tints the controls; -1 takes the color from the toolbar theme.
	 */
	private void applyToolbarColors(int toolbarColor)
	{
		// -1 asks for the toolbar theme's primary colour. When the theme attribute resolves to 0,
		// toolbarTint keeps its previous value.
		if(toolbarColor == -1)
		{
			int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if(toolbarThemeResId != 0)
			{
				toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResId));
				toolbarTint = toolbarColor;
			}
		}
		else
		{
			toolbarTint = toolbarColor;
		}
		// The accent starts equal to the tint and is replaced by the theme's secondary colour when
		// the theme resolves.
		toolbarAccent = toolbarTint;
		int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if(toolbarThemeResId != 0)
		{
			toolbarAccent = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, toolbarThemeResId), toolbarTint);
		}

		// The play, pause and stop icons are tinted with SRC_IN, and the title and time text take
		// the same colour.
		ImageView divider1 = (ImageView)findViewById(R.id.play);
		if(divider1 != null)
			divider1.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		ImageView divider2 = (ImageView)findViewById(R.id.pause);
		if(divider2 != null)
			divider2.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if(trackTitle != null)
			trackTitle.setTextColor(toolbarTint);
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if(currentTime != null)
			currentTime.setTextColor(toolbarTint);
		ImageView divider3 = (ImageView)findViewById(R.id.stop);
		if(divider3 != null)
			divider3.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch(id)
		{
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int which)
							{
								// Both OK and cancel clear the flag, so a later re-creation does
								// not reopen the dialog.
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
			}
			case DIALOG_LOADING:
			{
				// An indeterminate spinner shown while onPrepareDialog's lookup runs.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling stops the task and forgets the item. removeDialog makes the
						// next showDialog build a fresh dialog.
						if(trackInfoLoader != null)
						{
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_LOADING);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu l_oMenu)
	{
		// Inflate the custom menu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, l_oMenu);

		// Share visible?
		if(shareMenuVisible)
		{
			MenuItem shareMenuItem = l_oMenu.findItem(R.id.share);
			if(shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			l_oMenu.removeItem(R.id.share);
		}

		// The refresh item is kept only when the playlist can be refreshed. Its reference is
		// stored for the progress helpers, and any progress requested earlier starts now.
		if(refreshNeeded)
		{
			// Get menu item
			refreshMenuItem = l_oMenu.findItem(R.id.refresh);

			// Show progress now if we're ready
			if(progressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			l_oMenu.removeItem(R.id.refresh);
		}

		// Return base's result
		return super.onCreateOptionsMenu(inflater, l_oMenu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		// Loads the ad into the same content layout that onCreate used.
		super.onDelayedAdLoad();

		final LinearLayout headerAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, headerAdLayout);
	}

	@Override
	public void onDestroy()
	{
		// The task is cancelled here. A running lookup has already been written to the bundle by
		// onSaveInstanceState, so it still restarts after re-creation.
		if(trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackItem = null;

		audioService = null;

		// Call base implementation
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem l_oMenuItem)
	{
		// Only the refresh, repeat, share, stop and goto items are marked consumed. Everything
		// else, including the shuffle items, also reaches the base class.
		boolean consumed = false;
		Playlist.ShuffleMode mode;
		Playlist.RepeatMode repeat;

		switch(l_oMenuItem.getItemId())
		{
			case R.id.goto_current_track :
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				consumed = true;
				break;
			}
			// The scroll position is saved before expanding so the list can return to it when
			// refreshList restores it.
			case R.id.refresh :
			{
				// Remember scroll position and refresh
				saveScrollPosition();
				expandPlaylist();

				getEvent();
				getActivityTitleForAnalytics();

				consumed = true;
				break;
			}
			case R.id.repeat_mode_all :
			{
				// The repeat items require a playlist; without one they fall through to the base
				// class.
				if(playlist != null)
				{
					repeat = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeat, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_off :
			{
				if(playlist != null)
				{
					repeat = Playlist.RepeatMode.OFF;
					setRepeatMode(repeat, null);
					consumed = true;
				}
				break;
			}
			case R.id.repeat_mode_single :
			{
				if(playlist != null)
				{
					repeat = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeat, null);
					consumed = true;
				}
				break;
			}
			case R.id.share :
			{
				String shareText = "";
				String title;

				// Share text is chosen in order. First comes the service's now-playing text,
				// unless it is no_track, plus the URI of a remote item. Next comes the playlist's
				// current item. Last comes the station name.
				if(audioService != null && audioService.hasTrack())
				{
					title = audioService.getNowPlayingText();
					if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, title);

					// Append path
					AudioItem item = audioService.getCurrentItem();
					if(item != null && item.isRemote())
					{
						if(shareText.length() > 0)
							shareText = shareText + " ";
						shareText = shareText + item.uri;
					}
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = getNowPlayingText(playlist.getCurrentItem());
				}

				// If no track text, default to station name
				if(shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to,
						StationNames.getName(this, radioStationId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);

				consumed = true;
				break;
			}
			case R.id.shuffle_mode_off :
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(mode, null);
				break;
			}
			case R.id.shuffle_mode_on :
			{
				mode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(mode, null);
				break;
			}
			case R.id.stop :
			{
				// Stopping is requested from the service; the item counts as consumed even when no
				// service is bound.
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this,
						audioService.getClass()));
				}

				consumed = true;
				break;
			}
		}

		return(consumed || super.onOptionsItemSelected(l_oMenuItem));
	}

	@Override
	public void onPause()
	{
		// Saves the list position and playlist state each time the screen is paused.
		super.onPause();

		// Save scroll position
		saveScrollPosition();

		retainingInstance = false;
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Runs on every showDialog. The info dialog is filled from the trackInfo* fields, while
		// the loading dialog starts the lookup for pendingTrackItem.
		if(id == DIALOG_TRACK_INFO)
		{
			if(showingTrackInfo && trackInfoView != null)
			{
				TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if(tv != null)
				{
					// An empty or missing title falls back to the track_has_no_title text.
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
						? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Each section below (artist, album, year, shoutcast, description) is shown only
				// when its text is non-empty, and its heading, divider line and text are hidden
				// together otherwise.
				if(trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if(artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if(artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if(artistLine != null)
						artistLine.setVisibility(View.GONE);
					if(artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if(albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if(albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if(albumLine != null)
						albumLine.setVisibility(View.GONE);
					if(albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if(trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if(yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if(yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if(yearLine != null)
						yearLine.setVisibility(View.GONE);
					if(yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if(shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if(shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if(shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if(shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if(trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if(descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out its
						// content; an earlier scrollTo would be clamped to the unmeasured height.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if(scrollView != null)
						{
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
					if(descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if(descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if(descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		}
		else if(id == DIALOG_LOADING)
		{
			// The lookup path depends on the item: live streams query stream info, asset files
			// read their descriptor, and other files go through the URL task.
			final AudioItem item = pendingTrackItem;
			if(item != null)
			{
				if(item.type.isLiveStream())
				{
					// A stream whose URI equals lastBadHtml, or has a null URI, skips the network
					// task and shows empty info at once.
					if(isNewHtml(item.uri))
					{
						pendingTrackItem = item;
						StreamInfoTask.Listener listener = new StreamInfoTask.Listener()
						{
							@Override
							public void onStreamInfo(StreamInfo info)
							{
								showTrackInfo(item, info);
							}
						};
						StreamInfoTask trackInfoTask = new StreamInfoTask(listener);
						trackInfoLoader = trackInfoTask;
						trackInfoTask.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					pendingTrackItem = item;
					// File tracks report tag data through this callback, which clears the loading
					// state and posts the dialog switch to the handler.
					TrackInfoCallback listener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(final TrackInfo info)
						{
							// A null info gives all-null fields, so the title falls back to the
							// item's own title below.
							final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
							trackInfoLoader = null;
							pendingTrackItem = null;
							if(handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_LOADING);
										// The item title is used when the tag title is empty. The
										// shoutcast section is blanked, and the description comes
										// from the playlist item.
										trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = item.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					};
					// Asset tracks are opened by folder and file name. For example, folder
					// "Radio76331/radio_playlist_50" and uri "a.mp3" give
					// "Radio76331/radio_playlist_50/a.mp3". An empty or null folder uses the uri
					// alone.
					if(item.isAsset())
					{
						AssetFileDescriptor afd;
						AssetInfoTask trackInfoTask = new AssetInfoTask(listener);
						trackInfoLoader = trackInfoTask;
						try
						{
							String filename = item.uri;
							String filePath = playlist != null ? playlist.folder : "Radio76331/radio_playlist_50";
							if(filePath != null && !"".equals(filePath))
								filePath = filePath + "/" + filename;
							else
								filePath = filename;
							// openFd throws IOException when the asset is missing or cannot be
							// opened as a descriptor; the catch then shows what the list knows.
							afd = getAssets().openFd(filePath);
							trackInfoTask.execute(afd);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackItem = null;
							if(handler != null)
							{
								// Show what the list knows about the track
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_LOADING);
										// With null info, setTrackInfo uses the item's title and
										// description and blanks the rest.
										setTrackInfo(item, null);
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						// Non-asset file tracks are read from their URI by the URL task.
						UrlInfoTask trackInfoTask = new UrlInfoTask(listener);
						trackInfoLoader = trackInfoTask;
						trackInfoTask.execute(item.uri);
					}
				}
			}
			else if(handler != null)
			{
				// There is nothing to look up, for example after a restore without a pending item,
				// so the spinner is removed on the next handler turn.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_LOADING);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return(super.onPrepareOptionsMenu(menu));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The first grant result decides; the request code picks the sound type for the pending
		// track. The pending pair is cleared afterwards on every path.
		switch(requestCode)
		{
			case RINGTONE_PERMISSION_REQUEST:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case ALARM_PERMISSION_REQUEST:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
		// expansion, and a SAVED status reloads the file with a 24 h limit.
		if(playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus status = Radio76331_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				long maxAgeMillisecs = 24 * 60 * 60 * 1000L;
				loadPlaylist(maxAgeMillisecs);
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
		// Marks that the activity is being torn down for a configuration change.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Track info stuff
		if(pendingTrackItem != null)
		{
			final String KEY_GETTING_TRACK_INFO_ID = "GettingTrackInfo";
			outState.putParcelable(KEY_GETTING_TRACK_INFO_ID, pendingTrackItem);
		}

		final String KEY_LAST_BAD_HTML_ID = "LastBad7Html";
		outState.putString(KEY_LAST_BAD_HTML_ID, lastBadHtml);

		final String KEY_SHOWING_TRACK_INFO_ID = "ShowingTrackInfo";
		outState.putBoolean(KEY_SHOWING_TRACK_INFO_ID, showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// no offset is written and onCreate defaults it to 0.
		if(showingTrackInfo && trackInfoView != null)
		{
			final String KEY_TRACK_INFO_SCROLL_Y_ID = "TrackInfoScrollY";
			View tv = trackInfoView.findViewById(R.id.scrollview);
			if(tv != null)
			{
				trackInfoScrollY = tv.getScrollY();
				outState.putInt(KEY_TRACK_INFO_SCROLL_Y_ID, trackInfoScrollY);
			}
		}
		final String KEY_TRACK_INFO_TITLE_ID = "TrackInfoTitle";
		outState.putString(KEY_TRACK_INFO_TITLE_ID, trackInfoTitle);
		final String KEY_TRACK_INFO_ALBUM_ID = "TrackInfoAlbum";
		outState.putString(KEY_TRACK_INFO_ALBUM_ID, trackInfoAlbum);
		final String KEY_TRACK_INFO_ARTIST_ID = "TrackInfoArtist";
		outState.putString(KEY_TRACK_INFO_ARTIST_ID, trackInfoArtist);
		final String KEY_TRACK_INFO_YEAR_ID = "TrackInfoYear";
		outState.putString(KEY_TRACK_INFO_YEAR_ID, trackInfoYear);
		final String KEY_TRACK_INFO_SHOUTCAST_ID = "TrackInfoShoutcast";
		outState.putString(KEY_TRACK_INFO_SHOUTCAST_ID, trackInfoShoutcast);
		final String KEY_TRACK_INFO_DESCRIPTION_ID = "TrackInfoDescription";
		outState.putString(KEY_TRACK_INFO_DESCRIPTION_ID, trackInfoDescription);
		final String KEY_START_PROGRESS_ID = "StartProgressWhenActionReady";
		outState.putBoolean(KEY_START_PROGRESS_ID, progressWhenReady);
		final String KEY_NEED_REFRESH_ID = "NeedRefreshAction";
		outState.putBoolean(KEY_NEED_REFRESH_ID, refreshNeeded);
		final String KEY_PLAYLIST_EXPANDABLE_ID = "PlaylistIsExpandable";
		outState.putBoolean(KEY_PLAYLIST_EXPANDABLE_ID, playlistExpandable);
		final String KEY_STATUS_TEXT_ID = "StatusText";
		outState.putString(KEY_STATUS_TEXT_ID, statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Reads the player type preference on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Start and bind audio playlist service
		if(!serviceBound && !bindRequested)
		{
			// bindRequested is set before bindService so a repeated onStart does not bind twice
			// before the connection callback arrives.
			bindRequested = true;
			Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START", null, this,
				AudioService.class);
			// PLAYER_TYPE 3 is the same value this activity uses for every player request and
			// assigns to audioService.playerType.
			intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for broadcasts from audio service
		if(audioReceiver == null)
		{
			// The receivers are created only when null; onStop unregisters them and sets them back
			// to null, so each start/stop pair registers exactly once.
			IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if(audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		// Listen for broadcasts from SetRingtone service
		if(ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Listen for broadcasts from PlaylistManager service
		if(playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76331.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76331.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76331.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76331.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76331.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the UI in case the service is already connected and playing this playlist.
		updateNowPlayingUi();
	}

	@Override
	public void onStop()
	{
		// Releases everything onStart acquired, in the order save, cancel sync, unbind,
		// unregister, stop polling.
		super.onStop();

		// Save playlist
		if(playlistExpandable && !Radio76331_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind audio service
		if(serviceBound)
		{
			// Clearing bindRequested with serviceBound lets the next onStart bind again.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		////////////////
		// Unregister
		////////////////
		if(audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if(ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Removes any pending progress poll so it does not run while the activity is stopped.
		if(timeCurrentView != null)
			timeCurrentView.removeCallbacks(progressUpdater);

		// The cached views are dropped; the helpers look them up again on next use.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Reconciles the cache service's entries for each playlist item with the files on disk and
	 * with the service's playback. The Boolean result says whether anything changed, and
	 * onPostExecute redraws the list if so.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Integer, Object>
	{
		/**
		 * Every field this task reads is taken through this reference.
		 */
		Radio76331 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			boolean changed = false;

			if(activity.playlist != null && activity.audioCacheService != null)
			{
				// autoDownload is one of the conditions for treating a cached file as present, and
				// manualDownload gates starting queued downloads.
				boolean autoDownload = NetworkState.isWifi();
				boolean manualDownload = NetworkState.isDownloadAllowed();
				// Handle case where the audio service is bound
				//------------------------------------------------------
				if(activity.audioService != null)
				{
					// Check if the playlist is currently playing
					boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem serviceItem = matches ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int itemCount = activity.playlist.size();
					boolean samePlaylist = true;

					// Loop over all items
					for(int i = 0; i < itemCount; ++i)
					{
						// Checked per item so the cancel from onStop ends the loop early.
						if(isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String path = item.uri;
							boolean same = AudioItem.areSame(item, serviceItem);

							// Check if we have a cached item
							if(activity.audioCacheService.hasItem(path))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(path);
								// A pinned entry whose file check fails is unpinned.
								if(cacheItem.pinned)
								{
									// fileExists needs autoDownload, a non-empty file name, and
									// that name's path in the cache existing on disk.
									boolean fileExists = autoDownload && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
									if(!fileExists)
									{
										// The item is marked downloaded but its file is gone
										activity.audioCacheService.setItemPinned(path, false);
										samePlaylist = false;
									}
								}
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// A DOWNLOADED entry that is not pinned is pinned when its
									// file is found, or reset to NONE otherwise; either way a
									// change is reported.
									boolean fileExists = autoDownload && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
									if(fileExists)
									{
										activity.audioCacheService.setItemPinned(path, true);
									}
									else
									{
										activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
									}
									samePlaylist = false;
								}
								// The state is read from the entry fetched before the updates
								// above.
								CacheItem.CacheState state = cacheItem.state;
								// Queued entries start downloading only when downloads are allowed
								// and the item is downloadable and not a live stream.
								if(manualDownload && state == CacheItem.CacheState.QUEUED)
								{
									if(item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.startDownload(item.uri);
									}
								}
								else if(state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// An entry still marked playing or streaming that is not the
									// service's current item is marked STOPPED.
									if(!matches || !same)
									{
										activity.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
										samePlaylist = false;
									}
								}
							}

							// Update the current track
							if(matches && same)
							{
								// The current item gets STREAMING, PLAYING or PAUSED from the
								// service. Any other service state leaves the entry unchanged and
								// moves on.
								CacheItem.CacheState state;
								if(activity.audioService.isPlaying())
								{
									if(activity.audioService.isStreaming())
									{
										state = CacheItem.CacheState.STREAMING;
									}
									else
									{
										state = CacheItem.CacheState.PLAYING;
									}
								}
								else if(activity.audioService.isPaused())
								{
									state = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}
								activity.audioCacheService.setItemState(path, state);
								samePlaylist = false;
							}
						}
					}
					changed = !samePlaylist;
				}
				// Handle case where audioService is not yet bound
				//------------------------------------------------
				else
				{
					// Without a bound service, only the file and pin checks run; playback states
					// are not touched.
					int itemCount = activity.playlist.size();
					boolean samePlaylist = true;
					for(int i = 0; i < itemCount; ++i)
					{
						if(isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(i);
						if(item != null)
						{
							String path = item.uri;

							// Check if we have a cached item
							if(activity.audioCacheService.hasItem(path))
							{
								CacheItem cacheItem = activity.audioCacheService.getItem(path);

								// Check if the item is pinned but the file doesn't exist
								if(cacheItem.pinned)
								{
									boolean fileExists = autoDownload && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
									if(!fileExists)
									{
										activity.audioCacheService.setItemPinned(path, false);
										samePlaylist = false;
									}
								}
								// Check if we don't have a pin but we think we have the file
								else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean fileExists = autoDownload && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();
									if(fileExists)
									{
										activity.audioCacheService.setItemPinned(path, true);
									}
									else
									{
										activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
									}
									samePlaylist = false;
								}
							}
						}
					}
					changed = !samePlaylist;
				}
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
			final Boolean changed = (Boolean)result;

			// The list redraws only when the task was not cancelled and something changed.
			if(!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/////////////////
	// Base overrides
	/////////////////
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio76331_activity_title);
	}


	///////////////
	// Constants //
	///////////////
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	/**
	 * Permission request codes. The literal context-menu group ids 1 to 3 map to these same codes
	 * in onContextItemSelected.
	 */
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;

	/**
	 * Called when a track in the list is clicked.
	 */
	@Override
	public void onTrackClick(int position)
	{
		// A negative position, such as a click on a row without a valid adapter position, is
		// ignored.
		if(position < 0)
			return;

		playTrackAt(position);

		getEvent();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
	{
		// No menu is built for an index the playlist does not hold.
		if(playlist == null || !playlist.isValidIndex(position))
			return;

		AudioItem item = playlist.getItem(position);
		if(item != null)
		{
			contextMenu.setHeaderTitle(item.title);
			// Every entry uses the track position as its item id, so onContextItemSelected reads
			// the index back from getItemId. The group id selects the action: 6 for info, 1 for
			// ringtone, 2 for notification, 3 for alarm and 4 for share.
			contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry also requires a device with a phone radio, according to isPhone.
		if(ringtoneAllowed && isPhone())
		{
			contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if(notificationAllowed)
		{
			contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if(alarmAllowed)
		{
			contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if(shareAllowed)
		{
			contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Get current index from context menu
		int trackIndex = item.getItemId();
		// The item id carries the track index. An id of -1 belongs to some other menu and goes to
		// the base class.
		if(trackIndex == -1)
			return super.onContextItemSelected(item);
		Intent intent = null;
		PendingIntent pi;

		switch(item.getGroupId())
		{
			// Set ringtone
			case 1:
			{
				if(ringtoneAllowed)
				{
					// Sound requests first need permission to write system settings. If that is
					// allowed, the storage permission is checked next; otherwise the user is sent
					// to the settings screen and onActivityResult resumes the request.
					if(canWriteSettings())
					{
						requestRingtonePermission(RINGTONE_PERMISSION_REQUEST, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, trackIndex);
					}
				}
				break;
			}

			// Set notification
			case 2:
			{
				if(notificationAllowed)
				{
					if(canWriteSettings())
					{
						requestRingtonePermission(NOTIFICATION_PERMISSION_REQUEST, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, trackIndex);
					}
				}
				break;
			}

			// Set alarm
			case 3:
			{
				if(alarmAllowed)
				{
					if(canWriteSettings())
					{
						requestRingtonePermission(ALARM_PERMISSION_REQUEST, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, trackIndex);
					}
				}
				break;
			}
			case 4:
			{
				if(shareAllowed)
				{
					String shareText = "";
					Intent shareIt = null;

					// Share text comes from the chosen row. If it is empty, the station name is
					// used. A missing playlist or item gets an error toast instead.
					if(playlist != null)
					{
						AudioItem item2 = playlist.getItem(trackIndex);
						if(item2 != null)
						{
							shareText = getNowPlayingText(item2);
							if(shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to,
									StationNames.getName(this, radioStationId));
							}

							shareIt = new Intent(Intent.ACTION_SEND);
							shareIt.setType("text/plain");
							shareIt.putExtra(Intent.EXTRA_TEXT, shareText);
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
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if(shareIt != null)
					{
						startActivity(shareIt);
					}
				}
				break;
			}
			case 6:
			{
				if(playlist != null)
				{
					AudioItem item2 = playlist.getItem(trackIndex);
					if(item2 != null)
					{
						// Storing the item and showing the loading dialog starts the lookup in
						// onPrepareDialog.
						pendingTrackItem = item2;
						showDialog(DIALOG_LOADING);
					}
				}
				break;
			}
			// Download-and-play builds a play intent for this track and playlist, wraps it in a
			// PendingIntent, and hands it to the cache service to fire once the download finishes.
			// The playlist-load intent travels with it so the service can load the playlist JSON.
			// Each PendingIntent gets its own code from RequestCodes.next().
			case 11:
			{
				if(playlist != null)
				{
					AudioItem item2 = playlist.getItem(trackIndex);
					if(item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = item2.title;

						Intent playIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null,
							this, AudioService.class);
						playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);
						playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 3);
						if(currentPlaylist != null)
						{
							playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio76331_PlaylistManager.getPackagePrefix());
						if(title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
						}
						Intent loadIntent = Radio76331_PlaylistManager.createLoadIntent(this, "Radio76331_playlist.json");
						playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

						pi = PendingIntent.getService(this, requestCode, playIntent, 0);
						if(pi != null)
						{
							// A bound cache service is called directly; otherwise
							// AudioCacheService is started with a DOWNLOAD intent carrying the URI
							// and the auto-play intent.
							if(audioCacheService != null)
							{
								audioCacheService.download(item2.uri, false, true, pi);
							}
							else
							{
								Intent downloadIntent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item2.uri);
								downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", pi);
								startService(downloadIntent);
							}

							getEvent();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			// Download without playing. When the cache service is not bound, the intent is stored
			// in intent and started after the switch.
			case 12:
			{
				if(playlist != null)
				{
					AudioItem item2 = playlist.getItem(trackIndex);
					if(item2 != null && item2.isDownloadable() && !item2.type.isLiveStream())
					{
						if(audioCacheService != null)
						{
							audioCacheService.startDownload(item2.uri);
						}
						else
						{
							intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item2.uri);
							intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancelling needs the bound cache service; there is no intent fallback.
				if(playlist != null && audioCacheService != null)
				{
					AudioItem item2 = playlist.getItem(trackIndex);
					if(item2 != null)
					{
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				break;
			}
			// Both of these groups simply play the chosen track.
			case 15:
			case 14:
			{
				// Play from service
				playTrackAt(trackIndex);

				getEvent();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
			{
				// Pause applies only when the service is on this playlist and the chosen row is
				// its current track; the intent is sent after the switch.
				if(audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getPauseAction(), null, this,
						audioService.getClass());
				}
				break;
			}

			case 17:
			{
				if(audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					intent = new Intent(audioService.getStopAction(), null, this,
						audioService.getClass());
				}
				break;
			}

			case 18:
			{
				// The local refreshNeeded is separate from the field. The current track is stopped
				// first, then its cached size is reset to 0; for any other track only the size is
				// reset, and only when the cache service is bound.
				if(audioService != null && playlist != null)
				{
					boolean refreshNeeded = false;
					if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();

						if(audioCacheService != null)
						{
							audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
						}

						refreshNeeded = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
						refreshNeeded = true;
					}

					if(refreshNeeded)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}

			case 19:
			{
				// Deletes the cached file, directly when the cache service is bound, otherwise
				// through a DELETE intent sent after the switch.
				if(playlist != null)
				{
					AudioItem item2 = playlist.getItem(trackIndex);
					if(item2 != null)
					{
						if(audioCacheService != null)
						{
							audioCacheService.deleteItem(item2.uri);
						}
						else
						{
							intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", item2.uri);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Sends the intent that groups 12, 16, 17 and 19 prepared; the other groups act directly.
		if(intent != null)
		{
			startService(intent);
		}
		return true;
	}

	private void updateNowPlayingUi()
	{
		// Nothing is shown unless the service is on this playlist.
		if(audioService == null || !isPlayingThisPlaylist())
			return;
		if(audioService.hasTrack())
		{
			// The title is written only when the view is not cached; playTrackAt and onStop null
			// it so the next call writes the new track's title.
			if(trackTitleView == null)
			{
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			setTimeCurrentText(position != -1 ? TimeFormatter.format(position) : "0:00");
			// The pending poll is removed before reposting so only one progress loop is ever
			// queued.
			if(audioService.isPlaying() && timeCurrentView != null)
			{
				timeCurrentView.removeCallbacks(progressUpdater);
				timeCurrentView.postDelayed(progressUpdater, PROGRESS_PERIOD);
			}
		}
		else
		{
			setTimeCurrentText("0:00");
		}
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause shows only while this playlist is playing; exactly one of play and pause is
		// visible.
		boolean showPause = playing && isPlayingThisPlaylist();

		if(playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if(playButton != null)
		{
			if(showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if(pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if(pauseButton != null)
		{
			if(showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private void startBlinking()
	{
		if(blinker != null)
			blinker.start();
	}

	private void stopBlinking()
	{
		// Stopping also forces the time text visible so it does not stay hidden after an invisible
		// blink phase; nothing happens while the view is null.
		if(blinker != null && timeCurrentView != null)
		{
			blinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hands the playlist to the audio service and starts the track at the given index.
	 */
	private void playTrackAt(int trackIndex)
	{
		// The playlist index is set before anything else, so it moves even when the service is not
		// ready.
		if(playlist != null)
			playlist.setCurrentIndex(trackIndex);

		// Get the track at the index
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter; with no adapter or item, nothing is played.
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Nulling the title view makes updateNowPlayingUi write the new title.
			trackTitleView = null;
			// If the service is not bound, it is bound with the same play intent, and the UI
			// update waits for onServiceConnected.
			if(!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlayingUi();
		}
	}

	/**
	 * Updates the current time text with the string given
	 */
	private void setTimeCurrentText(String timeText)
	{
		// Looks the view up lazily because onStop and early callbacks can leave it null.
		if(timeCurrentView == null)
		{
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null)
		{
			timeCurrentView.setText(timeText);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is stored even when no view exists, so it is still saved and restored.
		statusText = title;

		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void showToast(String message)
	{
		if(message != null && message.length() > 0)
		{
			// The toast is created once and reused; an empty or null message shows nothing.
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private boolean isNewHtml(String path)
	{
		// True for a non-null path different from lastBadHtml; a null path always counts as not
		// new.
		return path != null && !path.equals(lastBadHtml);
	}

	private void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		// The loading state is cleared immediately, and the dialog switch is posted to the
		// handler.
		trackInfoLoader = null;
		pendingTrackItem = null;
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_LOADING);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, StreamInfo info)
	{
		String shoutcastText;
		// Compared by reference with StreamInfo.empty(); that value or null takes the plain
		// branch.
		if(info != null && info != StreamInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// A non-empty song title goes under the item title after a blank line. For example,
			// "Station" and "Song" give "Station", an empty line, then "Song".
			trackInfoTitle = info.getSongTitle().length() > 0
				? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			// One line each for status (online when status is not 0), current and unique
			// listeners, peak listeners, maximum listeners and bitrate.
			shoutcastText = new StringBuilder()
				.append(getString(info.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
					Integer.valueOf(info.peakListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
					Integer.valueOf(info.maxListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate,
					Integer.valueOf(info.bitrate))).toString();
		}
		else
		{
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are blanked for streams, so those dialog sections stay hidden.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
		DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by which. Back or an outside tap
		// goes to the cancel listener.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener)
			.create().show();
	}

	private String getSoundTypeName(int type)
	{
		String name;
		// Maps a RingtoneManager type to its display name; any other type throws
		// IllegalArgumentException, for example "Invalid type: 5".
		switch(type)
		{
			case RingtoneManager.TYPE_ALARM :
			{
				name = getString(R.string.alarm_sound);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION :
			{
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_RINGTONE :
			{
				name = getString(R.string.ringtone);
				break;
			}
			default :
			{
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
			}
		}
		return name;
	}


	private void setTrackAsSound(int trackIndex, int type)
	{
		// External storage must be MEDIA_MOUNTED, or a toast names the sound type and nothing else
		// happens.
		if(!isExternalStorageMounted())
		{
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if(playlist != null)
		{
			// Get the selected item from list
			final AudioItem item = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;

			if(item != null)
			{
				// Live streams cannot be set as sounds, and a ringtone is refused on a device
				// without a phone radio.
				if(item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						getSoundTypeName(type)), Toast.LENGTH_LONG).show();
				}
				else if(!isPhone() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				}
				else
				{
					// SetRingtoneService gets the item, its asset folder and the sound type; its
					// broadcasts go to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * @return true if external card is mounted and therefore writable,
	 * false otherwise.
	 */
	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		// Only the fully mounted state passes; a read-only mount does not.
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * Calls expand and save for this playlist.
	 *
	 * When finished the refresh progress should disappear
	 * and the playlist should be updated.
	 */
	private void expandPlaylist()
	{
		// The manager's current playlist is set to an empty playlist built with the same folder,
		// modes and id as the resource playlist. The intent passes the four resource array ids and
		// the JSON file name and asks for a save after expanding. The result arrives as
		// PLAYLIST_EXPANDED.
		Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76331.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Radio76331_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio76331/radio_playlist_50";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio76331_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID",
			R.array.Radio76331_track_files);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Radio76331_track_titles);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Radio76331_track_descriptions);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Radio76331_track_types);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
			"Radio76331_playlist.json");
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Show progress
		showRefreshProgress();
	}

	/**
	 * Hands the current playlist to the list adapter and handles a pending auto play.
	 */
	private void refreshList()
	{
		// Before the recycler exists there is nothing to update.
		if(recyclerView == null)
			return;

		// Set adapter
		if(recyclerView.getAdapter() == null)
		{
			// The first call creates the adapter; later calls only swap the playlist into it.
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
					this, playlist, R.layout.audio_list_row_radio76331));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// Scrolls to the row that saveScrollPosition stored.
		restoreScrollPosition();

		if(playlist != null && audioService != null)
		{
			// A launch track plays only when the service is stopped, or paused on a different
			// playlist; either way it is used up.
			if(autoPlayTrack >= 0)
			{
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() ||
					(audioService.isPaused() && !matches))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if(!autoPlayRequested)
			{
				// With no auto play pending, the method returns before autoPlayRequested is reset.
				return;
			}
			else
			{
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if(audioService.isStopped() ||
						(audioService.isPaused() && !matches))
				{
					playTrackAt(0);
				}
			}
			autoPlayRequested = false;
		}
	}

	/**
	 * Brings the playlist held by the audio service in line with the given one.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// At both call sites the field already holds newPlaylist. When the service holds a
		// playlist with the same identity as a different object, the service's current track is
		// found in the new object. That means keeping the service's index if its item still
		// matches the service's current item, otherwise searching by item and then by URI.
		if(audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.prepare();
				if(!servicePlaylist.equals((Object)playlist))
				{
					if(!servicePlaylist.isSameAs(newPlaylist))
						return;

					int newTrackIndex = servicePlaylist.getCurrentIndex();
					// For example, if the service's current item moved from index 3 to 5 in the
					// new list, indexOf finds 5. An item found by neither search gives -1 and
					// leaves the new index untouched.
					if(newTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newTrackIndex), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if(item != null)
						{
							newTrackIndex = newPlaylist.indexOf(item);
							if(newTrackIndex == -1)
								newTrackIndex = newPlaylist.indexOfUri(item.uri);
						}
						else
						{
							newTrackIndex = -1;
						}
					}

					if(newPlaylist.isValidIndex(newTrackIndex))
					{
						newPlaylist.setCurrentIndex(newTrackIndex);
					}
				}

				// The playback state is copied whenever the service has a playlist, and the new
				// playlist is always handed over afterwards.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}


	private SharedPreferences getPreferences5()
	{
		// A private preference file for the shuffle and repeat modes, separate from the activity's
		// own getPreferences file that holds scroll and playlist state.
		return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * The mode is taken from the playlist, then from the service, and defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		Playlist.ShuffleMode mode = null;
		if(mode == null)
		{
			if(playlist != null)
				mode = playlist.shuffleMode;
			else if(audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
	{
		// The mode is applied to both this playlist and the service's playlist, since they can be
		// different objects. It is then stored under PREF_PLAYLIST_MODE with a synchronous commit.
		if(playlist != null)
			playlist.shuffleMode = shuffleMode;
		Playlist p = audioService != null ? audioService.getPlaylist() : null;
		if(p != null)
			p.shuffleMode = shuffleMode;

		SharedPreferences pref = getPreferences5();
		if(pref != null)
		{
			SharedPreferences.Editor edit = pref.edit();
			if(edit != null)
			{
				edit.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				edit.commit();
			}
		}

		// Menu callers pass a null message, so only the indicator toggle shows a toast.
		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		// The service is told first, then the local playlist, then the mode is stored under
		// PREF_REPEAT_MODE.
		if(audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if(playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences pref = getPreferences5();
		if(pref != null)
		{
			SharedPreferences.Editor edit = pref.edit();
			if(edit != null)
			{
				edit.putString(PREF_REPEAT_MODE, repeatMode.name());
				edit.commit();
			}
		}

		if(message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	private void restoreScrollPosition()
	{
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if(pref != null)
		{
			// Defaults to row 0 when nothing was saved.
			int scrollIndex = pref.getInt(KEY_TRACK_LIST_INDEX_ID, 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(scrollIndex);
		}
	}

	/**
	 * Stores the list's scroll position and the playlist state.
	 */
	private void saveScrollPosition()
	{
		if(layoutManager == null)
			return;

		// -1 means no row is fully visible and is stored as 0. The playback state name and current
		// index are saved alongside it.
		int currentPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
		if(currentPosition == -1)
		{
			currentPosition = 0;
		}

		// Save position stuff
		SharedPreferences pref = getPreferences(MODE_PRIVATE);
		if(pref != null)
		{
			SharedPreferences.Editor edit = pref.edit();
			if(edit != null)
			{
				edit.putInt(KEY_TRACK_LIST_INDEX_ID, currentPosition);

				// Save playlist state
				if(playlist != null)
				{
					edit.putString(KEY_PLAYLIST_STATE_ID, playlist.playbackState.name());
					edit.putInt(KEY_CURRENT_TRACK_INDEX_ID, playlist.getCurrentIndex());
				}

				edit.commit();
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// True only when a service is bound and its playlist has the same identity as this one.
		return(audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist()));
	}

	private boolean canWriteSettings()
	{
		// Below API 23 (M), writing settings needs no runtime grant, so this is always true there.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * Sets the track as a sound right away if writing to storage is allowed,
	 * else asks for that permission first.
	 */
	private void requestRingtonePermission(int requestCode, int index)
	{
		// The pending pair is stored first so the dialog buttons and onRequestPermissionsResult
		// know which track and type to set.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		if(ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale should be shown, the request waits for OK, and any other button or
			// a cancel clears the pending pair.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch(which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio76331.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE :
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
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
								pendingTrackIndex = -1;
							}
						});
				return;
			}
			// The result arrives in onRequestPermissionsResult with this request code.
			ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				requestCode);
			return;
		}

		// Storage is already granted, so the sound is set right away and the pending pair cleared.
		switch(requestCode)
		{
			case RINGTONE_PERMISSION_REQUEST:
				setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION_REQUEST:
				setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int requestCode, int index)
	{
		// On OK, the system's write-settings screen for this package opens; onActivityResult picks
		// it up with REQUEST_CODE_WRITE_SETTINGS.
		pendingRequestCode = requestCode;
		pendingTrackIndex = index;

		// Ask for permission
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE :
							default:
							{
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}


	/////////////////////////////////////////
	// Ad pass-through overrides
	/////////////////////////////////////////
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/////////////////////////////////////////
	// Custom methods
	/////////////////////////////////////////
	/**
	 * Loads the playlist from the given file.
	 *
	 * This is a async call. After the load is complete
	 * the activity will respond to the broadcast of PLAYLIST_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		// The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the
		// receiver expand; the age limit is passed through unchanged.
		Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76331.PlaylistManager.action.LOAD", null,
			this, Radio76331_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
			"Radio76331_playlist.json");
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void showRefreshProgress()
	{
		// With the refresh item present, its action view expands as the progress; otherwise
		// progressWhenReady defers it to onCreateOptionsMenu.
		boolean showProgressLater = true;
		if(refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			showProgressLater = false;
		}
		progressWhenReady = showProgressLater;
	}

	private void hideRefreshProgress()
	{
		// Clearing progressWhenReady stops a deferred progress from starting later.
		if(refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch colour, so the background keeps its colour; the text colour still
		// goes to applyToolbarColors, where -1 falls back to the theme.
		if(color != -1)
		{
			toolbarColor = color;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if(layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyToolbarColors(textColor);
	}

	private boolean isPhone()
	{
		// A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE counts as no phone.
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return(manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void savePlaylist()
	{
		// The manager saves its current playlist, so this one is set there before the service
		// starts.
		Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76331.PlaylistManager.action.SAVE", null,
			this, Radio76331_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
			"Radio76331_playlist.json");
		Radio76331_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private static String getEvent()
	{
		// Returns "radio_event".
		return "Radio".toLowerCase() + "_event";
	}


	/**
	 * Keys in the activity's own preferences, written by saveScrollPosition.
	 */
	private static final String KEY_CURRENT_TRACK_INDEX_ID = "currentTrack";
	private static final String KEY_PLAYLIST_STATE_ID = "playerState";

	/**
	 * Keys in the getPreferences5 file.
	 */
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	private static final String KEY_TRACK_LIST_INDEX_ID = "listIndex";

	/**
	 * Request code for the write-settings screen, checked in onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

}
