/*
 * Runs a radio player screen that lists tracks in a RecyclerView and drives playback through a
 * bound AudioService. onCreate either builds the playlist straight from resource arrays, or asks
 * Radio76321_PlaylistManager to load a saved JSON file or expand the resources;
 * PlaylistManagerReceiver later adopts the manager's playlist and hands it to the service. onStart
 * binds the service and registers three local receivers, and onStop undoes both, so audioService,
 * playlist and flags such as serviceBound, bindRequested and autoPlayTrack are shared state that
 * every callback reads. Buttons, menu items and track rows become intents sent to the service, and
 * AudioServiceReceiver keeps the title, time, seek bar and play/pause buttons in step with the
 * service's broadcasts. Track-info lookups run through dialogs 2 and 3, set-as requests run
 * through permission callbacks, and CacheSyncTask reconciles cache entries with playback.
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
 * Radio player screen. It binds to AudioService while started and listens for local broadcasts
 * from the audio service, the ringtone service and the playlist manager. The playlist is either
 * built directly from resources or loaded or expanded through Radio76321_PlaylistManager.
 */
public class Radio76321 extends AndromoActivity implements
		View.OnClickListener, 
		PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

	private static boolean firstRun = true;
	/**
	 * Static, so every instance shares it; isParentReachable asks it with this activity and the
	 * "material" key.
	 */
	private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
	/**
	 * Set in onCreate and used by onStart and onStop to register and unregister the three
	 * receivers, so it must exist before the first onStart runs.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The superclass calls this to install audio_main, which must hold the music_controls stub,
	 * the recycler and the contentAdLayout that onCreate looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Returns false; the play controls are tinted by this class itself in applyToolbarColor and
	 * onToolbarSwatchReady.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The same word "Radio" is lower-cased into the event name that analyticsEventName builds.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Overridden with an empty body that does not call super, so nothing runs when the user leaves
	 * the screen through the Home button.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/** Activity Lifecycle **/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Receivers are registered with this manager in onStart, so only broadcasts from within
		// this app's process reach them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio76321_activity_title);

		// Initialize buttons
		final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is replaced by radio_controls before the button lookups below, so ids declared
		// in that layout can be found by findViewById.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			// NO_ID lets the inflated controls keep the id declared in radio_controls instead of
			// taking the stub's inflated id.
			viewStub.setInflatedId(View.NO_ID);
			final View controlsView = viewStub.inflate();
			if (controlsView == null)
				viewStub.setVisibility(View.GONE);
		}
		// The button fields start null and are looked up once here; each button that is found
		// sends its clicks to onClick, and a missing one is simply skipped.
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

		// The layout must contain R.id.recycler. playlistView is used without null checks in
		// onClick, playTrack and the receivers.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that adapter changes do not alter its own size, so the
		// frequent notifyDataSetChanged calls elsewhere do not force a relayout of the parent.
		playlistView.setHasFixedSize(true);
		playlistLayoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(playlistLayoutManager);
		// -1 means no station is chosen yet. The station name is the fallback text when sharing.
		if (themeId == -1) {
			themeId = StationNames.getDefaultIndex(this);
		}

		boolean getTrackInfo;
		// Every key read in this branch is written by onSaveInstanceState, so renaming a key on
		// one side means renaming it on the other.
		if (savedInstanceState != null) {
			getTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = getTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Only the item is restored, not the task. Showing dialog 3 again restarts the lookup
			// from this item.
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				getTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// setTrackTitle both stores statusText and writes it into track_title, so the
				// restored text shows before the service reconnects.
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			getTrackInfo = false;
		}
		Intent intent = getIntent();
		if (intent != null && savedInstanceState == null) {
			// -1 means no track was requested. The request is consumed by onServiceConnected or
			// refreshList, whichever finds both the playlist and the service first.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Reset on every create, so a pending play of track 0 never carries over into a new
		// instance.
		autoPlayPending = false;
		// When the manager is already loading or expanding, no new request is sent here; this
		// instance relies on that running job's broadcast instead.
		if (!Radio76321_PlaylistManager.isLoadingOrExpanding(this)) {
			// isExpandable inspects the track types and files arrays; an expandable list goes
			// through the manager, and any other is built in place below.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio76321_track_types,
					R.array.Radio76321_track_files);
			if (playlistExpandable) {
				// Keeping the refresh item in the menu lets the user ask for a fresh expansion of
				// an expandable list at any time.
				needRefreshAction = true;
				// 86400000 is 24 × 60 × 60 × 1000, one day in milliseconds. A maximum age of 0 is
				// passed when a track-info dialog was showing or a lookup was pending.
				startPlaylistLoad((!showingTrackInfo && !getTrackInfo) ? 86400000L
						: 0L);
			} else {
				// Can be loaded without expanding, so just do it
				final String playlistDirectory = "Radio76321/radio_playlist";
				// The builder gets the same folder, expand mode, repeat mode and id as the one in
				// expandPlaylist, so both paths produce playlists with the same id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
						this);
				builder.folder = playlistDirectory;
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Radio76321_track_files,
						R.array.Radio76321_track_titles,
						R.array.Radio76321_track_descriptions,
						R.array.Radio76321_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// On a new instance both playlist and audioService are still null at this point,
				// so getShuffleMode returns SEQUENTIAL here.
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The class name serves as the playlist id; expandPlaylist uses the same id and
				// the download path sends it as PLAYLIST_ID.
				resourceBuilder.id = getClass().getName();
				playlist = resourceBuilder.build();
				// refreshList attaches the adapter now; audioService is still null, so its
				// autoplay part does nothing and autoPlayTrack waits for onServiceConnected.
				refreshList();
			}
		} else {
			// On recreation, expandability and the refresh flag come from the bundle. They are
			// recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio76321_track_types,
						R.array.Radio76321_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If an expansion is still running, the spinner resumes. Before the menu exists, this
			// only records refreshSpinning.
			if (Radio76321_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// onDelayedAdLoad repeats this same call with the same container.
		final LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adView);

		final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 tells applyToolbarColor to take the primary colour from the toolbar theme, since no
		// swatch has arrived yet.
		applyToolbarColor(-1);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// bindRequested prevents a second bindService while the first connection is pending.
		// onStop clears it together with serviceBound.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				final Intent serviceIntent = new Intent(
						"com.qualato.Heavy.Metal.Radio.audio.action.START", null, this,
						AudioService.class);
				// Player type 3 is used in every play intent and every audioService.playerType
				// assignment in this class; keep them in step.
				serviceIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE",
						3);

				// serviceBound stays false until audioConnection.onServiceConnected runs
				// asynchronously; until then audioService is null and every control that needs it
				// does nothing.
				bindService(serviceIntent, audioConnection,
						Context.BIND_AUTO_CREATE);
			}
		}

		// Each receiver is registered only once per start and set to null again in onStop, so
		// repeated onStart calls never register twice.
		if (audioServiceReceiver == null) {
			// These five actions are exactly the ones AudioServiceReceiver tests; an action added
			// here without a branch there is received and ignored.
			final IntentFilter intentFilter = new IntentFilter(
					"com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			// Both ringtone actions are registered, but SetRingtoneReceiver has empty branches for
			// each of them.
			final IntentFilter intentFilter = new IntentFilter(
					"com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			// Five manager actions are received; PLAYLIST_SAVED reaches the receiver but has an
			// empty branch.
			final IntentFilter intentFilter = new IntentFilter(
					"com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Does nothing until the service connects; onServiceConnected calls it again.
		updatePlaybackUi();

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
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are reloaded on restart. An EXPANDED status expands again, and
		// a SAVED status loads the saved file with the one-day maximum age.
		if (playlistExpandable) {
			// AdManager.resume runs only for expandable playlists, because it sits inside the same
			// branch as the reload.
			AdManager.resume();
			// readStatus gives the manager's last recorded status; any status other than EXPANDED
			// or SAVED leaves the current playlist untouched.
			final PlaylistStatus playlistStatus = Radio76321_PlaylistManager
					.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int accentColor) {
		// -1 means the swatch supplied no background colour, so the controls keep their current
		// background.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			// After inflation the stub's id is gone, so this finds the controls only when
			// radio_controls itself declares music_controls.
			final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		// The accent, which may be -1, is passed on so the controls are re-tinted with either the
		// swatch colour or the theme colour.
		applyToolbarColor(accentColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		final LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adView);

	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position and playlist state are written to this activity's preferences on
		// every pause.
		saveListPosition();

		// Cleared on every pause; onRetainCustomNonConfigurationInstance sets it true again when a
		// configuration change tears the activity down.
		retainingConfig = false;

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Runs between onStop and onDestroy during a configuration change; the retained object is
		// whatever the superclass returns.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop() {
		super.onStop();
		// The expanded playlist is not saved while the manager is busy.
		if (playlistExpandable) {
			if (!Radio76321_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// infoTask is a CacheSyncTask whose loops check isCancelled, so cancelling with true stops
		// its pass between items.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}

		// Clearing bindRequested lets the next onStart bind again.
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

		// A null trackTitleView makes updatePlaybackUi fetch the now-playing text again after the
		// next connection.
		trackTitleView = null;

		// Removing the callbacks stops progressUpdater from rescheduling itself while the screen
		// is not visible; updatePlaybackUi posts it again after the next connection.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// While seekBar is null, progressUpdater and POSITION_CHANGED take their time-text-only
		// branches until resetProgress looks the bar up again.
		if (seekBar != null) {
			seekBar = null;
		}

		// stopRefreshAnimation also clears refreshSpinning, so a stopped screen does not revive
		// the spinner from that flag when its menu is rebuilt.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// onSaveInstanceState has already stored pendingItem by this point, so clearing it here
		// does not stop a recreated activity from restarting the lookup.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key is written only for a real item, so a restore without it yields null.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		// lastBadHtml is written even when null, and the restore in onCreate reads it back as
		// null.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while the info dialog is showing. Otherwise the key
		// is absent, and the restore defaults to 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View scrollView = trackInfoView
						.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		// The info fields are saved unconditionally, so a dialog 2 re-shown after recreation is
		// filled by onPrepareDialog from the restored values.
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		// The share item is either forced into the toolbar with its own icon or removed from the
		// menu entirely.
		if (shareInToolbar) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only while a refresh action is needed. A spinner start requested
		// before the menu existed is applied here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Text for the track-info dialog; showTrackInfo fills these, onPrepareDialog reads them, and
	 * the bundle carries them across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical offset of the info dialog's scroll view; set to 0 for each new result and reapplied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * The item being looked up and, on the next line, its running task; the item is saved in the
	 * bundle, while the task is cancelled by onDestroy or by cancelling dialog 3.
	 */
	AudioItem pendingItem; // to re-associate with pendingTask after rotation
							// or pause
	TrackInfoTask pendingTask;
	/**
	 * Uri of the last live stream whose info lookup failed. It is saved across recreation and
	 * checked by hasNewHtml.
	 */
	volatile String lastBadHtml;

	/**
	 * True from the moment showTrackInfo asks for dialog 2 until that dialog's OK button or cancel
	 * clears it; onPrepareDialog fills the dialog only while it is true.
	 */
	boolean showingTrackInfo;

	/**
	 * Id 2 is the track-info dialog and id 3 is the getting-info progress dialog. The same numbers
	 * are used with showDialog and removeDialog throughout.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2: {
			// Track Info dialog
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			// The inflated view is kept in trackInfoView so onPrepareDialog and
			// onSaveInstanceState can reach its text fields and scroll view.
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// Both ways of closing the dialog clear the flag, so the dialog is not
							// filled again after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							showingTrackInfo = false;
						}
					}).create();
		}
			break;
		case 3: {
			// Getting Info dialog
			final ProgressDialog progressDialog = new ProgressDialog(
					this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface arg0) {
							// Cancelling stops the task and drops pendingItem, so the lookup is
							// not restarted after recreation.
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingItem = null;
								// removeDialog discards the cached dialog instance, so the next
								// showDialog(3) builds a fresh one through onCreateDialog.
								removeDialog(3);
							}
						}
					});
		}
			break;
		default:
			// Ids other than 2 and 3 are left to the superclass.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// trackInfoView is null until dialog 2 has been created once; onCreateDialog always runs
		// before the first onPrepareDialog for an id, so it is set here in practice.
		case 2: {
			// Show track info
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					// An empty or null title shows track_has_no_title instead of leaving the
					// heading line blank.
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				// Artist
				View artistView = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// Each section below follows the same pattern: a non-empty value shows the
				// heading, the divider line and the text, and an empty or null value hides all
				// three with GONE so no space is left.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistView != null) {
						artistView.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Album
				View albumView = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumView != null) {
						albumView.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Year
				View yearView = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView
						.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearView != null) {
						yearView.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Shoutcast info
				View shoutcastView = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				// trackInfoShoutcast holds the status lines built by showTrackInfo; it is empty
				// when showTrackInfo got no result, so this section is then hidden.
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				// Description
				View descriptionView = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				// The saved scroll offset is applied only in this branch, so without a description
				// the dialog opens at the top.
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionView != null) {
						descriptionView.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after layout. A ScrollView limits
							// scrollTo to its content height, and before layout that limit would
							// give 0.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
			break;
		// The lookup starts here, so it runs each time dialog 3 is shown. That includes the
		// automatic re-show after recreation, when pendingItem comes back from the bundle.
		case 3: {
			// Getting Info
			final AudioItem infoItem = pendingItem;
			// pendingItem is null when dialog 3 is shown with nothing to look up, for example
			// after a cancel cleared it; the else branch then dismisses the dialog.
			if (infoItem != null) {
				// Live streams are queried only if their uri is not the last one that failed. A
				// repeat of the failed uri goes straight to the info dialog without a query.
				if (infoItem.type.isLiveStream()) {
					if (hasNewHtml(infoItem.uri)) {
						// The stream has not failed before, so query it
						this.pendingItem = infoItem;
						final StreamInfoTask.Listener listener = new Radio76321$15(this, infoItem);
						final StreamInfoTask task = new StreamInfoTask(listener);
						// Holding the task in pendingTask lets a cancel of dialog 3 or onDestroy
						// stop it.
						pendingTask = task;
						// The stream uri is the task's only argument; the listener built from this
						// activity and the item receives the result.
						task.execute(new String[] { infoItem.uri });
					} else {
						// A uri that failed last time gets StreamInfo.empty(), which showTrackInfo
						// treats as no result, showing only the item's own title and description.
						showTrackInfo(infoItem, StreamInfo.empty());
					}
				} else {
					this.pendingItem = infoItem;

					final TrackInfoCallback listener = new Radio76321$16(this, infoItem);

					// Asset uris are relative to the playlist folder when it is non-empty. For
					// example, folder "music" and uri "a.mp3" open "music/a.mp3". An empty or null
					// folder opens "a.mp3" as given.
					if (infoItem.isAsset()) {
						// Assets are read through an AssetFileDescriptor; every other non-stream
						// item is handed to UrlInfoTask by its uri.
						final AssetInfoTask task = new AssetInfoTask(
								listener);
						pendingTask = task;
						try {
							String assetPath = infoItem.uri;
							final String directory = playlist != null ? playlist.folder
									: "Radio76321/radio_playlist";
							if (directory != null && !"".equals(directory)) {
								assetPath = directory + "/" + assetPath;
							}
							// openFd throws IOException for a missing asset and also for an asset
							// stored compressed in the package.
							AssetFileDescriptor afd = getAssets()
									.openFd(assetPath);
							task.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// A failed open ends the lookup: the pending state is cleared, the
							// progress dialog is closed and the item's own title and description
							// are shown, posted through mainHandler.
							e.printStackTrace();
							pendingTask = null;
							this.pendingItem = null;
							// Dialogs must be shown on the main thread
							if (mainHandler != null) {
								mainHandler.post(new Radio76321$17(this, infoItem));
							}
						}
					} else {
						// Any item that is neither a live stream nor an asset goes to UrlInfoTask
						// with its uri unchanged.
						final UrlInfoTask task = new UrlInfoTask(listener);
						pendingTask = task;
						String urlString = infoItem.uri;
						task.execute(new String[] { urlString });
					}
				}
			} else {
				// Dismiss Getting Info so user can try again.
				if (mainHandler != null) {
					// Posted, so the dismissal runs after the current showDialog call has
					// finished.
					mainHandler.post(new Radio76321$18(this));
				}
			}
		}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// result true means the item was handled here; false passes it on to the superclass at the
		// end of the method.
		boolean result = false;
		int itemId = item.getItemId();
		switch (itemId) {

		// result stays false for the shuffle items, so the superclass also receives them.
		case R.id.shuffle_mode_on: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null /* no message */);
			result = false;
		}
			break;
		case R.id.shuffle_mode_off: {
			Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null /* no message */);
			result = false;
		}
			break;
		// The repeat items are handled only once a playlist exists. Otherwise they are passed to
		// the superclass.
		case R.id.repeat_mode_all: {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				// setRepeatMode also updates the service and persists REPEAT_MODE; the null
				// message means no toast is shown.
				setRepeatMode(repeatMode, null /* no message */);
				result = true;
			}
		}
			break;
		case R.id.repeat_mode_single: {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null /* no message */);
				result = true;
			}
		}
			break;
		case R.id.repeat_mode_off: {
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null /* no message */);
				result = true;
			}
		}
			break;
		// goto_current_track only shows the no_current_track toast and never scrolls the list.
		case R.id.goto_current_track: {
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			result = true;
		}
			break;
		case R.id.share: {
			String message = "";
			// Text priority: the service's now-playing text, skipped when it equals the no_track
			// placeholder, plus the uri of a remote item. Next comes the local playlist's current
			// track, and last the station name.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService
						.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0
						&& !nowPlayingText.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, nowPlayingText);
				}
				final AudioItem trackItem = audioService.getCurrentItem();
				// For example, now-playing text "Song" gives listening_to with "Song", then a
				// space and the remote item's uri.
				if (trackItem != null && trackItem.isRemote()) {
					if (message.length() > 0) {
						message = message + " ";
					}
					message = message + trackItem.uri;
				}
			} else if (playlist != null) {
				// -1 means the local playlist has no current track, which leaves the message empty
				// for the station-name fallback.
				final int playingTrackIndex = playlist.getCurrentIndex();
				if (playingTrackIndex != -1) {
					final AudioItem trackItem = playlist.getCurrentItem();
					// formatTrackLabel wraps the label in listening_to itself, so it is not
					// wrapped again here.
					message = formatTrackLabel(trackItem);
				}
			}
			if (message.length() == 0) {
				message = getString(R.string.listening_to,
						StationNames.getName(this, themeId));
			}
			// ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
			final Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
		}
			result = true;
			break;
		case R.id.stop: {
			if (audioService != null) {
				final Intent intent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				// The stop menu item sends the same stop action as the stop button in onClick.
				startService(intent);
			}
		}
			result = true;
			break;
		case R.id.refresh: {
			// The scroll position is saved first so refreshList can restore it after the
			// expansion.
			saveListPosition();
			expandPlaylist();
			result = true;
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Called when one of the buttons is pressed.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The service is given this playlist before it starts. TRACK_INDEX falls back to 0
				// when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				// start the AudioService and tell it to play
				final Intent playIntent = new Intent(
						audioService.getPlayAction(), null, this, audioService.getClass());
				// With a playlist the service starts at its current index, so a cursor moved by
				// prev or next while not playing is where playback begins.
				playIntent
						.putExtra(
								"com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex()
										: 0);
				playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE",
						3);
				startService(playIntent);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				// Pause and stop only send actions; the buttons and title change when the service
				// broadcasts STATE_CHANGED back.
				final Intent intent = new Intent(
						audioService.getPauseAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(
						audioService.getStopAction(), null, this,
						audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous and next go to the service only while it is playing this playlist.
			// Otherwise only the local cursor moves, and the list is redrawn.
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(
						audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				final Intent intent = new Intent(
						audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Any mode other than SEQUENTIAL is treated as SHUFFLE and switched off.
			Playlist.ShuffleMode shuffleMode = getShuffleMode();
			String shuffleText;
			if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				shuffleText = getString(R.string.audio_shuffle_is_on);
			} else { // Playlist.ShuffleMode.SHUFFLE
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				shuffleText = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(shuffleMode, shuffleText);
		} else if (id == R.id.indicator_repeat) {
			// A missing playlist or repeat mode counts as OFF, so each press moves OFF to
			// ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF, with a toast naming
			// the new mode.
			Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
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

	/**
	 * onContextItemSelected
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// An item id of -1 is not a track row, so it is handed to the superclass before the group
		// is even read.
		boolean result = true;
		Intent contextMenuIntent;
		PendingIntent pendingIntent;
		AudioItem audioItem;
		int trackIndex = menuItem.getItemId();
		int groupId;
		if (trackIndex != -1) {
			groupId = menuItem.getGroupId();
		} else {
			return super.onContextItemSelected(menuItem);
		}
		switch (groupId) {
		// Group 6 asks for track info: the item is parked in pendingItem and dialog 3 starts the
		// lookup in onPrepareDialog.
		case 6: {
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			break;
		}
		case 1: {
			if (ringtoneAllowed) {
				// On Android M and later, write-settings access is obtained first. Storage
				// permission is requested after that.
				if (canWriteSettings()) {
					// The menu group number is passed on as the type; requestStorageAndSetAs later
					// maps 3 to the alarm type 4.
					requestStorageAndSetAs(1, trackIndex);
				} else {
					requestWriteSettingsPermission(1, trackIndex);
				}
			}
			break;
		}
		case 2: {
			if (notificationAllowed) {
				if (canWriteSettings()) {
					requestStorageAndSetAs(2, trackIndex);
				} else {
					requestWriteSettingsPermission(2, trackIndex);
				}
			}
			break;
		}
		case 3: {
			if (alarmAllowed) {
				if (canWriteSettings()) {
					requestStorageAndSetAs(3, trackIndex);
				} else {
					requestWriteSettingsPermission(3, trackIndex);
				}
			}
			break;
		}
		case 4: {
			// Sharing a row formats that row's item, not the item the service is playing.
			if (shareAllowed) {
				Intent sendIntent = null;
				if (playlist != null) {
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String message = formatTrackLabel(audioItem);
						if (message.length() == 0) {
							message = getString(R.string.listening_to,
									StationNames.getName(this, themeId));
						}

						sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/plain");
						sendIntent.putExtra(Intent.EXTRA_TEXT, message);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
				if (sendIntent != null) {
					startActivity(sendIntent);
				}
			}
			break;
		}
		// Each nested condition must hold in turn; a missing playlist or item, a non-downloadable
		// item or a live stream ends silently without a toast.
		case 11: {
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioItem.isDownloadable()) {
						if (!audioItem.type.isLiveStream()) {
							// download the track and play it once it is cached
							final int requestCode = RequestCodes.next();
							final int tempTrackIndex = trackIndex;
							final Playlist currentPlaylist = playlist;
							final String currentPlaylistTitle = audioItem.title;
							final Intent playIntent = new Intent(
									"com.qualato.Heavy.Metal.Radio.audio.action.PLAY", null, this,
									AudioService.class);
							playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX",
									tempTrackIndex);
							playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE",
									3);
							if (currentPlaylist != null) {
								playIntent.putExtra(
										"com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID",
										currentPlaylist.id);
							}
							// The play intent carries the manager prefix and, below, a
							// PendingIntent that loads Radio76321_playlist.json, the same file
							// savePlaylist writes.
							playIntent
									.putExtra(
											"com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
											Radio76321_PlaylistManager
													.getPrefix());
							// The title extra is added only when the title is non-empty.
							if (currentPlaylistTitle != null
									&& !currentPlaylistTitle.isEmpty()) {
								playIntent.putExtra(
										"com.qualato.Heavy.Metal.Radio.extra.TITLE",
										currentPlaylistTitle);
							}
							final Intent playlistIntent = Radio76321_PlaylistManager
									.createLoadIntent(this,
											"Radio76321_playlist.json");
							playIntent
									.putExtra(
											"com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
											PendingIntent.getService(this,
													RequestCodes.next(),
													playlistIntent, 0));
							// A fresh request code from RequestCodes.next keeps each play
							// PendingIntent separate; with flags 0 and a repeated code, a matching
							// earlier PendingIntent with its old extras, such as TRACK_INDEX,
							// would be returned.
							pendingIntent = PendingIntent.getService(this,
									requestCode, playIntent, 0);
							if (pendingIntent != null) {
								// A bound cache service downloads directly. Otherwise
								// AudioCacheService is started with the same uri and the autoplay
								// PendingIntent.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, pendingIntent);
								} else {
									contextMenuIntent = new Intent(
											"com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
											AudioCacheService.class);
									contextMenuIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
									contextMenuIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
									contextMenuIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(contextMenuIntent);
								}
								analyticsEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
			break;
		}
		// Group 12 downloads without autoplay: a bound cache service starts the download directly,
		// otherwise the DOWNLOAD intent goes out with AUTOPLAY false.
		case 12: {
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (audioItem.isDownloadable()) {
						if (!audioItem.type.isLiveStream()) { // may have become a stream
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri);
							} else {
								contextMenuIntent = new Intent(
										"com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
										AudioCacheService.class);
								contextMenuIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
								contextMenuIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
								startService(contextMenuIntent);
							}
						}
					}
				}
			}
			break;
		}
		// Cancelling needs a bound cache service; without one this group does nothing.
		case 13: {
			if (playlist != null && cacheService != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		}
		// Deleting works with or without a bound cache service, falling back to a DELETE intent
		// carrying the item's uri.
		case 19: {
			if (playlist != null) {
				audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					if (cacheService == null) {
						contextMenuIntent = new Intent(
								"com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
						contextMenuIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
						startService(contextMenuIntent);
					} else {
						cacheService.deleteItem(audioItem.uri);
					}
				}
			}
			break;
		}
		case 14:
		// Groups 14 and 15 both play the row through playTrack.
		case 15: {
			playTrack(trackIndex);
			analyticsEventName();
			getActivityTitleForAnalytics();
			break;
		}
		case 16: {
			// Pause acts only when this row is the service's current track in the same playlist.
			// Caching is switched off before the intent is sent.
			if (audioService != null && playlist != null) {
				boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex);
				if (isPlayingThisTrack) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					contextMenuIntent = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(contextMenuIntent);
				}
			}
			break;
		}
		// Stop mirrors pause: it acts only on the current track of the service's playlist and
		// switches autoplay off first.
		case 17: {
			if (audioService != null && playlist != null) {
				boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex);
				if (isPlayingThisTrack) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					contextMenuIntent = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(contextMenuIntent);
				}
			}
			break;
		}
		case 18: {
			if (audioService != null && playlist != null) {
				boolean isPlayingThisTrack = playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackIndex);
				// The player is reset only for the current track. The list is redrawn only when
				// something was actually reset.
				boolean isDeletableAlreadyListening = false;
				if (isPlayingThisTrack) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					// Playback stops before the cached size is reset, so the player is no longer
					// on that item when its size becomes 0.
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getUri(trackIndex), 0);
					}
					isDeletableAlreadyListening = true;
				} else if (cacheService != null) {
					cacheService.setItemSize(playlist.getUri(trackIndex), 0);
					isDeletableAlreadyListening = true;
				}
				if (isDeletableAlreadyListening) {
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		}
		default:
			result = super.onContextItemSelected(menuItem);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	// =============================================
	// Helper Methods
	// =============================================
	void showTrackInfo(final AudioItem audioItem,
			final StreamInfo trackResult) {
		// Clears the pending lookup at once. All dialog work is posted to mainHandler, which was
		// created on the main thread together with the activity.
		pendingTask = null;
		this.pendingItem = null;

		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String statusString;
					// The result is compared with StreamInfo.empty() by reference; a null result
					// and that empty result both take the else branch.
					if (trackResult != null && trackResult != StreamInfo.empty()) {
						final String separator = System.getProperty("line.separator");
						if (trackResult.getSongTitle().length() > 0) {
							// With title "T" and info "I", the title field becomes "T", two line
							// separators, then "I". Empty info leaves just "T".
							trackInfoTitle = audioItem.title + separator + separator + trackResult.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// The status line reads online when status is non-zero, otherwise offline.
						// Current/unique listeners, peak, max and bitrate follow, each on its own
						// line.
						statusString = getString((trackResult.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
								+ separator + getString(R.string.metadata_current_listeners,
										Integer.valueOf(trackResult.currentListeners), Integer.valueOf(trackResult.uniqueListeners))
								+ separator + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackResult.peakListeners))
								+ separator + getString(R.string.metadata_max_listeners, Integer.valueOf(trackResult.maxListeners))
								+ separator + getString(R.string.metadata_bitrate, Integer.valueOf(trackResult.bitrate));
					} else {
						// With a null result there are no status lines, so the Shoutcast section
						// is hidden.
						trackInfoTitle = audioItem.title;
						statusString = "";
					}
					trackInfoShoutcast = statusString;
					// Stream results carry no artist, album or year, so those three sections are
					// always hidden in dialog 2 after this call.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					// Each new result opens at the top; only a recreation restores a saved offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog(2) reaches onPrepareDialog, which fills the view only because
					// showingTrackInfo was set just above.
					showDialog(2);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Returns false for a null uri and for the uri that failed last. A stream with no uri is
	 * therefore never queried.
	 */
	private boolean hasNewHtml(String html) {
		return (html != null && !html.equals(lastBadHtml));
	}

	/**
	 * Resolves the cached file name through the cache service and checks that file on disk; false
	 * when the service is missing or the name is null or empty.
	 */
	private boolean cacheFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getItemPath(fileName)).exists();
	}

	/**
	 * The same listener receives both OK and Cancel and tells them apart by the button constant; a
	 * back-press goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Holds PLAYLIST_MODE and REPEAT_MODE; the list position is kept separately, in
	 * getPreferences, under listIndex.
	 */
	private SharedPreferences getAudioPrefs() {
		return getSharedPreferences(
				"com.qualato.Heavy.Metal.Radio.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The mode is set on the local playlist and on the service's playlist, since they can be
	 * different objects. It is then persisted under PLAYLIST_MODE with a synchronous commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences sp = getAudioPrefs();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The repeat mode is persisted under REPEAT_MODE in the same preferences file as the shuffle
	 * mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sp = getAudioPrefs();
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString("REPEAT_MODE", repeatMode.name());
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One Toast is reused, so a rapid series of messages replaces its text instead of queueing.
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

	/**
	 * Created during construction on the main thread, so posted work runs on that thread.
	 */
	private final Handler mainHandler = new Handler();
	/**
	 * Looked up lazily by onCreate and updatePlayButtons; updatePlayButtons shows exactly one of
	 * play and pause.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Used to save and restore the first fully visible row under listIndex.
	 */
	protected LinearLayoutManager playlistLayoutManager;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	int themeId = -1;
	private int toolbarColor;

	/** Activity Attributes **/

	// State variables

	private int pendingPermissionType = -1;
	/**
	 * With pendingPermissionType above, the set-as request waiting on a permission: the menu group
	 * (1, 2 or 3) and the track index, both -1 when nothing is pending.
	 */
	private int pendingPermissionIndex = -1;

	private PlayerType playerMode = PlayerType.STREAM;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * The last text passed to setTrackTitle; the receivers compare it with no_track and the bundle
	 * saves it.
	 */
	private String statusText;
	private Toast toast = null;
	/**
	 * Tint for the play controls; replaced by applyToolbarColor whenever a theme colour or an
	 * accent is available.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;

	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareInToolbar = true;
	private boolean titleBlinkVisible = false;

	private Playlist playlist;
	private CacheTask cacheListener;
	/**
	 * Looked up only by resetProgress and cleared in onStop; while null, time updates skip the
	 * bar.
	 */
	private SeekBar seekBar;
	/**
	 * Elapsed-time text, looked up lazily by setTimeText; when there is no seek bar,
	 * progressUpdater is also posted on this view.
	 */
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private View trackInfoView;

	/**
	 * Each tick flips the visibility of the elapsed-time text. The flag flips only while that view
	 * exists.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				timeCurrentView
						.setVisibility(titleBlinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				titleBlinkVisible = !titleBlinkVisible;
			}
		}
	});

	/**
	 * Reschedules itself every 1000 ms while the service is playing, and stops once playback
	 * stops. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setTimeText(getFormattedTime(seekPos));
					} else {
						// setProgress receives -1 as well, and ProgressBar clamps it to its
						// minimum.
						seekBar.setProgress(seekPos);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setTimeText(getFormattedTime(seekPos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/** Service methods **/

	private boolean isPlayingThisPlaylist() {
		// False without a service or a playlist; AudioServiceReceiver, prev and next, and
		// updatePlaybackUi all gate on this comparison.
		boolean result = false;
		if (audioService != null && playlist != null) {
			result = playlist.isSameAs(audioService
					.getPlaylist());
		}
		return result;
	}

	private int autoPlayTrack = -1;

	/**
	 * A disconnect clears only serviceBound; audioService keeps its last value until onDestroy.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// updatePlaybackUi runs first, so the title, time and buttons reflect the service
			// before the playlist is reconciled below.
			updatePlaybackUi();

			if (audioService != null && isPlayingThisPlaylist()) {
				// re-start the blinking if needed
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}

			// If the service already holds a non-empty copy of this playlist, that copy is adopted
			// so its cursor and state are kept. If it holds nothing or an empty list, it is given
			// this playlist. A different playlist in the service is left alone.
			if (playlist != null && audioService != null) {
				final Playlist manPlaylist = audioService
						.getPlaylist();
				if (manPlaylist != null && manPlaylist.size() != 0) {
					if (playlist.isSameAs(manPlaylist)) {
						playlist = manPlaylist;
						audioService.playerType = 3;
						// isAudioCacheEnabled always returns false, so autoplay on the service is
						// switched off here.
						audioService.setAutoPlay(isAudioCacheEnabled());
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(manPlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isAudioCacheEnabled());
				}
				// A pending autoplay runs only once: the requested track first, otherwise track 0
				// when autoPlayPending is set.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}
	};

	private AudioCacheService cacheService;
	/**
	 * On connect the cache service is switched to audio_cache.dat and asked to load
	 * Radio76321_cache.dat; a disconnect clears cacheBound and cacheListener but keeps
	 * cacheService.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheListener = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			cacheService.switchToFile("audio_cache.dat");
			cacheService.requestLoad("Radio76321_cache.dat");
		}
	};
	private boolean cacheBound;

	// Caching is switched off for this player
	private static boolean isAudioCacheEnabled() {
		return false;
	}

	/**
	 * The index is an adapter position. Nothing plays without an adapter item or a connected
	 * service. When not bound, the play intent is also used to bind.
	 */
	private void playTrack(int trackIndex) {
		// The local cursor moves even when nothing ends up playing, so prev and next later start
		// from this row.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}

		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				final Intent playIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX",
						trackIndex);
				// Only the index is sent; the service already has the playlist from setPlaylist
				// above.
				startService(playIntent);
				// Cleared so updatePlaybackUi shows the new track's title.
				trackTitleView = null;
				if (!serviceBound) {
					bindRequested = true;
					bindService(playIntent, audioConnection,
							Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * Acts only while the service is on this playlist. The title is set only when trackTitleView
	 * has not been looked up yet.
	 */
	private void updatePlaybackUi() {
		if (audioService != null) {
			if (isPlayingThisPlaylist()) {
				if (audioService.hasTrack()) {
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getPosition();
					if (seekPos != -1) {
						setTimeText(getFormattedTime(seekPos));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						if (timeCurrentView != null) {
							// Removing before reposting keeps a single pending progressUpdater, so
							// repeated calls do not stack extra one-second ticks.
							timeCurrentView.removeCallbacks(progressUpdater);
							timeCurrentView.postDelayed(progressUpdater, 1000L);
						}
					}
				} else {
					setTimeText("0:00");
				}
				// The buttons are updated whether or not the service has a track.
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause appears only while playing this playlist.
	 */
	private void updatePlayButtons(boolean playing) {
		// For example, playing true while the service plays another playlist leaves play visible
		// and pause hidden.
		boolean showingPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showingPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showingPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if (titleBlinker != null) {
			titleBlinker.start();
		}
	}

	/**
	 * Makes the time text visible again, so it cannot stay hidden mid-blink. Nothing happens
	 * without that view.
	 */
	private void stopBlinking() {
		if (titleBlinker != null && timeCurrentView != null) {
			titleBlinker.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Unlike the other time paths, this one looks the seek bar up again, so a Stopped broadcast
	 * after onStop restores and zeroes it.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Brings each cached item's pinned flag and state in line with its file on disk and the
	 * current playback. Returns true when anything changed, which triggers a redraw. owner must be
	 * set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Every read in doInBackground goes through owner, including its playlist, its services
		 * and cacheFileExists, from the background thread.
		 */
		Radio76321 owner;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist ownerPlaylist = owner.playlist;
			boolean result = false;
			if (ownerPlaylist != null && owner.cacheService != null) {
				// validConnection holds NetworkState.isWifi() and gates pinning below;
				// wifiConnected holds isDownloadAllowed() and gates starting queued downloads.
				final boolean validConnection = NetworkState
						.isWifi();
				final boolean wifiConnected = NetworkState.isDownloadAllowed();
				if (owner.audioService != null) {
					final boolean playingThisPlaylist = owner.playlist
							.isSameAs(owner.audioService
									.getPlaylist());
					final AudioItem playerItem;
					if (playingThisPlaylist) {
						playerItem = owner.audioService.getCurrentItem();
					} else {
						// When another playlist is playing, playerItem is AudioItem.empty(), and
						// playingThisPlaylist being false already keeps every row out of the
						// current-track branch.
						playerItem = AudioItem.empty();
					}
					final int cnt = owner.playlist.size();
					// isCancelled is checked on every pass, so a cancel from onStop ends the loop
					// between items.
					for (int i = 0; i < cnt && !isCancelled(); i++) {
						final AudioItem trackItem = owner.playlist.getItem(i);
						if (trackItem == null) {
							continue;
						}
						final String playlistHref = trackItem.uri;
						final boolean isPlayingTrack = AudioItem.areSame(trackItem,
								playerItem);
						if (owner.cacheService.hasItem(playlistHref)) {
							final CacheItem cacheItem = owner.cacheService.getItem(playlistHref);
							// A pinned item is unpinned unless the device is connected and its
							// file exists. A downloaded, unpinned item is pinned under the same
							// test, and otherwise reset to NONE.
							if (cacheItem.pinned) {
								if (!(validConnection
										&& owner.cacheFileExists(cacheItem.fileName))) {
									owner.cacheService.setItemPinned(playlistHref, false);
									result = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Found an item without file
								if (validConnection
										&& owner.cacheFileExists(cacheItem.fileName)) {
									owner.cacheService.setItemPinned(playlistHref, true);
								} else {
									owner.cacheService
											.setItemState(
													playlistHref,
													CacheItem.CacheState.NONE);
								}
								// A downloaded item always counts as a change, whether it was
								// pinned or reset to NONE.
								result = true;
							}

							final CacheItem.CacheState cacheState = cacheItem.state;

							// Queued downloads start only on Wi-Fi. Items marked PLAYING or
							// STREAMING that are not the current track become STOPPED.
							if (wifiConnected
									&& cacheState == CacheItem.CacheState.QUEUED) {
								// may have changed to a stream
								if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
									owner.cacheService.startDownload(trackItem.uri);
								}
							} else if ((cacheState == CacheItem.CacheState.PLAYING
									|| cacheState == CacheItem.CacheState.STREAMING)
									&& (!playingThisPlaylist || !isPlayingTrack)) {
								owner.cacheService.setItemState(playlistHref,
										CacheItem.CacheState.STOPPED);
								result = true;
							}
						}
						// The current track's state follows the player: STREAMING or PLAYING while
						// playing, PAUSED while paused.
						if (playingThisPlaylist && isPlayingTrack) {
							if (owner.audioService.isPlaying()) {
								if (owner.audioService.isStreaming()) {
									owner.cacheService.setItemState(playlistHref,
											CacheItem.CacheState.STREAMING);
								} else {
									owner.cacheService.setItemState(playlistHref,
											CacheItem.CacheState.PLAYING);
								}
								result = true;
							} else if (owner.audioService.isPaused()) {
								owner.cacheService.setItemState(playlistHref,
										CacheItem.CacheState.PAUSED);
								result = true;
							}
						}
					}
				} else {
					// Without a player only pinning is reconciled. Items with nothing to change
					// are skipped via continue.
					final int cnt = owner.playlist.size();
					for (int i = 0; i < cnt && !isCancelled(); i++) {
						final AudioItem trackItem = owner.playlist.getItem(i);
						if (trackItem == null) {
							continue;
						}
						final String playlistHref = trackItem.uri;
						if (owner.cacheService.hasItem(playlistHref)) {
							final CacheItem cacheItem = owner.cacheService.getItem(playlistHref);
							if (cacheItem.pinned) {
								if (validConnection
										&& owner.cacheFileExists(cacheItem.fileName)) {
									continue;
								}
								owner.cacheService.setItemPinned(playlistHref, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (validConnection
										&& owner.cacheFileExists(cacheItem.fileName)) {
									owner.cacheService.setItemPinned(playlistHref, true);
								} else {
									owner.cacheService
											.setItemState(
													playlistHref,
													CacheItem.CacheState.NONE);
								}
							}
							// Reached only after a pin or state change, since the no-change cases
							// continue above.
							result = true;
						}
					}
				}
			}

			// The boolean is boxed into the Object result, which onPostExecute casts back to
			// Boolean.
			return result;
		}

		@Override
		protected final void onPostExecute(Object resultObject) {
			Boolean result = (Boolean) resultObject;
			// The redraw runs on the main thread and only when some item changed.
			if (!isCancelled() && result && owner.playlistView != null) {
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Empty, so a cancelled sync leaves the list as it is currently drawn.
		 */
		@Override
		protected final void onCancelled() {

		}
	}

	/**
	 * The CacheSyncTask in flight; onStop cancels it and sets the field back to null.
	 */
	private CacheSyncTask infoTask;

	/**
	 * Seeds the manager with a playlist built with the same settings as onCreate, plus the
	 * resource array ids. The manager is asked to save to Radio76321_playlist.json after
	 * expanding. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and both stop the spinner.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent(
				"com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Radio76321_PlaylistManager.class);
		final String playlistDirectory = "Radio76321/radio_playlist";
		final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = playlistDirectory;
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		// Seeding happens before startService, in the same order savePlaylist uses, so the manager
		// holds the base playlist when EXPAND arrives.
		Radio76321_PlaylistManager
				.setCurrentPlaylist(builder.build());
		expandIntent.putExtra(
				"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio76321_track_files);
		expandIntent.putExtra(
				"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio76321_track_titles);
		expandIntent
				.putExtra(
						"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Radio76321_track_descriptions);
		expandIntent
				.putExtra(
						"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Radio76321_track_types);
		expandIntent.putExtra(
				"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", "Radio76321_playlist.json");
		expandIntent.putExtra(
				"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Attaches the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll position. A pending autoplay starts only when the service is stopped, or is
	 * paused on a different playlist. The condition reads as isStopped() || (isPaused() &&
	 * !samePlaylist), because && binds tighter than ||.
	 */
	private void refreshList() {
		if (playlistView == null) {
			return;
		}
		if (playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_radio76321));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Restoring after the playlist swap puts the user back on the row saved by the last pause
		// or refresh.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// For example, a service paused on this same playlist gives isStopped false and
				// isPaused && !samePlaylist false, so nothing plays and the paused track is kept.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// The requested track is consumed whether or not it was played, so it is never
				// retried on a later refresh.
				autoPlayTrack = -1;
			} else {
				if (!autoPlayPending) {
					return;
				}
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			}
			// Reached after either branch acts, so a pending play of track 0 is also used up once.
			autoPlayPending = false;
		}
	}

	/**
	 * If the menu item exists the spinner starts now. Otherwise refreshSpinning records the
	 * request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even without a menu item, so onCreateOptionsMenu does not start a spinner that
		// was already stopped.
		refreshSpinning = false;
	}

	// Activity (and AndromoActivity) Interface methods

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio76321_activity_title);
	}

	/**
	 * Delegates to the shared themeChecker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() { return themeChecker.isReachable(this, "material"); }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
	
	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	static private String analyticsEventName () {
		return "Radio" . toLowerCase() + "_event";
	}

	@Override
	public final void onTrackClick(int index) {
		// Negative indexes, such as RecyclerView's NO_POSITION of -1, are ignored before playTrack
		// is reached.
		if (index < 0) {
			return;
		}
		playTrack(index);

		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	protected RecyclerView playlistView;
	private boolean autoPlayPending;

	/**
	 * The item id is the track index and the group id is the action, as onContextItemSelected
	 * expects. The ringtone entry also requires telephony.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
		// Only a valid index gets entries; the track-info entry also needs a non-null item, whose
		// title heads the menu.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				final AudioItem item = playlist.getItem(index);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneAllowed && hasTelephony()) {
					menu.add(1, index, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					menu.add(2, index, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					menu.add(3, index, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Title "Song", album "A" and artist "B" give "Song (A, B)", and a year is appended the same
	 * way. An empty title falls back to the uri. Remote items get the uri appended. The result is
	 * always wrapped in listening_to.
	 */
	private String formatTrackLabel(AudioItem trackItem) {
		String trackTitle = "";
		if (trackItem != null) {
			String str = trackItem.title;
			if (str != null && str.length() > 0) {
				trackTitle = str;

				boolean hasAlbum = false;
				boolean hasArtist = false;
				boolean hasYear = false;

				String albumText = trackItem.album;
				if (albumText != null && albumText.length() > 0) {
					hasAlbum = true;
				}
				String artistText = trackItem.artist;
				if (artistText != null && artistText.length() > 0) {
					hasArtist = true;
				}
				String yearText = trackItem.year;
				if (yearText != null && yearText.length() > 0) {
					hasYear = true;
				}

				// Album, artist and year are joined with ", " in that order and missing ones are
				// skipped; artist "B" and year "1999" alone give "Song (B, 1999)".
				if (hasAlbum || hasArtist || hasYear) {
					trackTitle += " (";
					if (hasAlbum) {
						trackTitle += albumText;

						if (hasArtist) {
							trackTitle += ", " + artistText;
						}

						if (hasYear) {
							trackTitle += ", " + yearText;
						}
					} else {
						if (hasArtist) {
							trackTitle += artistText;

							if (hasYear) {
								trackTitle += ", " + yearText;
							}
						} else {
							if (hasYear) {
								trackTitle += yearText;
							}
						}
					}
					trackTitle += ")";
				}

				if (trackItem.isRemote()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += trackItem.uri;
				}
			} else {
				// A titleless item uses its uri alone, and a remote one does not get the uri
				// appended a second time.
				str = trackItem.uri;
				if (str != null && str.length() > 0) {
					trackTitle = trackItem.uri;
				}
			}
		}

		trackTitle = getString(R.string.listening_to, trackTitle);
		return trackTitle;
	}

	// Methods for getting ringtones/alarms
	private void requestStorageAndSetAs(final int ringtoneType,
			final int trackIndex) {
		// Stored first, because the dialog and permission callbacks read these fields later
		// instead of the parameters.
		pendingPermissionType = ringtoneType;
		pendingPermissionIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user asynchronously; after the user
				// sees the explanation, try again to request the permission.

				final String prompt = getString(R.string.file_save_permission_request);

				// Positive requests the permission with the pending type as request code. Any
				// other button or a cancel clears the pending state.
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int option) {
						switch (option) {
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							return;
						}
						case DialogInterface.BUTTON_POSITIVE: {
							ActivityCompat.requestPermissions(
									Radio76321.this,
									new String[] {
											Manifest.permission.WRITE_EXTERNAL_STORAGE
									}, pendingPermissionType);
							// After BUTTON_POSITIVE the pending values stay set for
							// onRequestPermissionsResult to use.
							break;
						}
						default: {
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
							return;
						}
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionIndex = -1;
					}
				};
				showConfirmDialog(prompt, listener, cancelListener);
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] {
						Manifest.permission.WRITE_EXTERNAL_STORAGE
						}, ringtoneType);
			}
		} else {
			// Menu type 3 maps to setAudioAs type 4. getRingtoneTypeName accepts only 1, 2 and 4,
			// so an unmapped 3 would throw there.
			switch (ringtoneType) {
			case 1: {
				setAudioAs(trackIndex, 1);
				break;
			}
			case 2: {
				setAudioAs(trackIndex, 2);
				break;
			}
			case 3: {
				setAudioAs(trackIndex, 4);
				break;
			}
			default:
				break;
			}
			// Cleared once setAudioAs has run, since no callback follows on this path.
			pendingPermissionType = -1;
			pendingPermissionIndex = -1;
		}
	}

	/**
	 * Before Android M no special access is needed, so this is true.
	 */
	private boolean canWriteSettings() {
		final boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Settings.System.canWrite reports whether the user has granted this app
			// write-settings access.
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code used when the system write-settings screen is opened. If access
		// was granted, the set-as flow resumes with the saved type and index. Both must still be
		// set, so a cancelled prompt does not resume anything.
		switch (requestCode) {
		case 50: {
			if (canWriteSettings()) {
				// Continue setting ringtone/alarm
				if (pendingPermissionType != -1
						&& pendingPermissionIndex != -1) {
					requestStorageAndSetAs(pendingPermissionType,
							pendingPermissionIndex);
				}
			} else {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
			break;
		}
		}
		// The superclass still receives every result, code 50 included.
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Maps request codes 1, 2 and 3 to setAudioAs types 1, 2 and 4. A cancelled request
		// delivers empty result arrays, which is why the length is checked. Pending state is
		// cleared after every result, unknown codes included.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are
			// empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// The row comes from pendingPermissionIndex, because the permission request
				// carries only the type as its request code.
				setAudioAs(pendingPermissionIndex, 1);
			}
			break;
		}
		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingPermissionIndex, 2);
			}
			break;
		}
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAudioAs(pendingPermissionIndex, 4);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;

		}
		pendingPermissionType = -1;
		pendingPermissionIndex = -1;
	}

	/**
	 * Opens the system write-settings screen for this package with request code 50, which
	 * onActivityResult handles.
	 */
	private void requestWriteSettingsPermission(int ringtoneType,
			int trackIndex) {
		// Ask the user for permission to write system settings
		pendingPermissionType = ringtoneType;
		pendingPermissionIndex = trackIndex;

		final String prompt = getString(R.string.write_settings_permission_request);
		final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int option) {
				switch (option) {
				case DialogInterface.BUTTON_NEGATIVE: {
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
					return;
				}
				case DialogInterface.BUTTON_POSITIVE: {
					// launch settings activity
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: uri makes the settings screen open on this app's own entry.
					intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));
					startActivityForResult(intent, 50);
					break;
				}
				default: {
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
					return;
				}
				}
			}
		};
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionIndex = -1;
			}
		};
		showConfirmDialog(prompt, listener, cancelListener);
	}

	/**
	 * A missing TelephonyManager counts as telephony present.
	 */
	private boolean hasTelephony() {
		boolean result;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			// A device that reports PHONE_TYPE_NONE gets false.
			result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Requires mounted external storage and rejects live streams. A ringtone (type 1) also needs
	 * telephony. The item, folder and type are sent to SetRingtoneService.
	 */
	private void setAudioAs(int trackIndex, int ringtoneType) {
		// Checks run in order: storage, playlist, valid index, item, live stream, then telephony
		// for ringtones; each failure shows its own toast.
		if (hasExternalStorage()) {
			if (playlist != null) {
				AudioItem trackItem;
				if (playlist.isValidIndex(trackIndex)) {
					trackItem = playlist.getItem(trackIndex);
				} else {
					trackItem = null;
				}
				if (trackItem != null) {
					if (trackItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						// Notification (2) and alarm (4) sounds skip the telephony check; only a
						// ringtone on a device without telephony is refused.
						if (hasTelephony() ||
								ringtoneType != 1) {
							Intent intent = new Intent(this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM",
									trackItem);
							intent.putExtra(
									"com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER",
									playlist.folder);
							intent.putExtra(
									"com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE",
									ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Valid types are 1, 2 and 4; anything else throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		switch (ringtoneType) {
		case 1: {
			return getString(R.string.ringtone);
		}
		case 2: {
			return getString(R.string.notification_sound);
		}
		case 4: {
			return getString(R.string.alarm_sound);
		}
		default:
			throw new IllegalArgumentException("Invalid type: "
					+ ringtoneType);
		}
	}

	// Setting text views
	private void setTrackTitle(String status) {
		// statusText is kept even without a view, because it is saved in the bundle.
		statusText = status;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	private void setTimeText(String text) {
		// Looked up once and then reused; if the layout has no time_current view, every time
		// update does nothing.
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * An accent of -1 takes the primary colour from the toolbar theme. Without that attribute, the
	 * previous primaryColor stays. Play, pause, stop, title and time are tinted with it.
	 */
	private void applyToolbarColor(int accentColor) {
		if (accentColor == -1) {
			final int themeResourceId = ThemeUtils.getAttributeResourceId(
					this, R.attr.toolbar_theme);
			if (themeResourceId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(
						ThemeUtils.resolveTheme(this, themeResourceId));
			}
		} else {
			primaryColor = accentColor;
		}
		// secondaryColor starts as primaryColor and is replaced only when the toolbar theme
		// attribute resolves.
		secondaryColor = primaryColor;
		final int themeResourceId = ThemeUtils.getAttributeResourceId(
				this, R.attr.toolbar_theme);
		if (themeResourceId != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.resolveTheme(this,
							themeResourceId),
					primaryColor);

		}

		// The views are looked up fresh instead of through the cached fields, so tinting works
		// before those fields are set.
		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(primaryColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private static String getFormattedTime(int seconds) {
		return TimeFormatter.format(seconds);
	}

	private int displayRotation = -1;

	private Playlist.ShuffleMode getShuffleMode() {
		// result starts null, so the null check always passes: the local playlist's mode wins,
		// then the service's mode, then SEQUENTIAL.
		Playlist.ShuffleMode result = null;
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			} else if (audioService != null) {
				result = audioService.getShuffleMode();
			} else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is restored from the bundle
	 * or recomputed on a fresh start.
	 */
	private boolean needRefreshAction;
	private boolean refreshSpinning;
	/**
	 * Set by onCreateOptionsMenu, or null when the refresh item was removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Chooses between the manager path and the direct resource build, and gates saving in onStop
	 * and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	private boolean retainingConfig;

	/**
	 * True only when the state is exactly MEDIA_MOUNTED; a read-only mount counts as missing.
	 */
	private static boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * The playlist is placed in the manager before the save service starts. The file name matches
	 * the load and expand paths.
	 */
	private void savePlaylist() {
		Intent localIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager.action.SAVE",
				null, this, Radio76321_PlaylistManager.class);
		localIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
				"Radio76321_playlist.json");
		Radio76321_PlaylistManager
				.setCurrentPlaylist(playlist);
		startService(localIntent);
	}

	private void startPlaylistLoad(long maxAge) {
		Intent localIntent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager.action.LOAD", null,
				this, Radio76321_PlaylistManager.class);
		localIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME",
				"Radio76321_playlist.json");
		// onCreate passes either one day or 0, and onRestart passes one day.
		localIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(localIntent);
	}

	/**
	 * Scroll position is kept in this activity's own preferences under listIndex.
	 */
	private void restoreListPosition() {
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			// With no saved value the list starts at row 0.
			int listIndex = sp.getInt("listIndex", 0);
			if (playlistLayoutManager != null) {
				playlistLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * -1, meaning no row is fully visible, is stored as 0.
	 */
	private void saveListPosition() {
		if (playlistLayoutManager != null) {
			int index = playlistLayoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor ed = sp.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					// Also save the playlist state
					if (playlist != null) {
						// playerState and currentTrack are written alongside listIndex in the same
						// commit.
						ed.putString("playerState", playlist.playbackState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	// ==========================================
	// Receivers
	// ==========================================

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored while the service is not on this playlist. The STATE extra must
		 * name a PlaybackState; a null or unknown name makes valueOf throw.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action)) {
				final String playerStateName = intent
						.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
				intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
				final AudioService.PlaybackState playerState = AudioService.PlaybackState
						.valueOf(playerStateName);
				switch (playerState) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// Pause shows from Preparing on, before the Playing broadcast arrives.
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				case Stopped:
					// resetProgress looks the seek bar up again and zeroes it along with the time
					// text.
					resetProgress();
					updatePlayButtons(false);
					stopBlinking();
					// Clears the title unless it already shows the no_track placeholder.
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Playing:
					// updatePlaybackUi restarts progressUpdater, which stops rescheduling itself
					// once the service is no longer playing.
					updatePlaybackUi();
					updatePlayButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayButtons(false);
					// Paused keeps the last position on screen and makes the time text blink.
					startBlinking();
					break;
				default:
					break;
				}
				// Every state change redraws the list so the rows can show the new state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// The position extra defaults to 0 when missing, so the time text then shows
				// getFormattedTime(0).
				if (seekBar != null) {
					int seekPos = intent.getIntExtra(
							"com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setTimeText(getFormattedTime(seekPos));
				} else {
					int seekPos = intent.getIntExtra(
							"com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					setTimeText(getFormattedTime(seekPos));
				}
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String nowPlayingText = intent
						.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped, any other existing
				// title is cleared instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null
						&& audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					// For example, a stopped service sending "Song" while the title shows "Old"
					// clears the title to an empty string.
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action)) {
				String error = intent
						.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
				// Display the error in the track title
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// The manager's playlist replaces the local one. Repeat and shuffle are kept from the
			// current playlist, then the list is synced, redrawn and saved again.
			if ("com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlayingThisPlaylist = true;
				// Unlike isPlayingThisPlaylist(), this stays true while the service has no
				// playlist at all. It becomes false only when there is no service, or when the
				// service holds a different playlist.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isPlayingThisPlaylist = false;
				}
				// Repeat and shuffle are read before playlist is replaced, because both have to
				// come from the old playlist.
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;

				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist manPlaylist = Radio76321_PlaylistManager.getCurrentPlaylist();
				if (manPlaylist != null) {
					playlist = manPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylists(playlist);
					refreshList();
					// Saving right after a load writes Radio76321_playlist.json again with the
					// carried-over modes.
					savePlaylist();
					if (isPlayingThisPlaylist) {
						// The local flag being true implies audioService is non-null, by the test
						// above.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// Unlike the local flag, this method call needs the service to hold this
					// playlist, which syncPlaylists has just arranged.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// A playlist that could not be loaded is expanded from resources instead.
				expandPlaylist();
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isPlayingThisPlaylist = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isPlayingThisPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
						? playlist.repeatMode : Playlist.RepeatMode.OFF;
				
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist manPlaylist = Radio76321_PlaylistManager.getCurrentPlaylist();
				// Same adoption as after a load, but no save here, because expandPlaylist asked
				// the manager to save after expanding.
				if (manPlaylist != null) {
					playlist = manPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncPlaylists(playlist);
					refreshList();

					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				stopRefreshAnimation();
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager.broadcast.ERROR".equals(action)) {
				// STATUS must name a PlaylistStatus, since valueOf throws on unknown names. Only
				// ERROR_EXPANDING has an effect, which is to stop the spinner.
				String statusText = intent
						.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus
							.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING: {
						stopRefreshAnimation();
						break;
					}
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
			final String action = intent.getAction();
			if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Keeps the service's playlist position in step with a newly loaded playlist
	private void syncPlaylists(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// Callers assign playlist = newPlaylist first, so this compares the service copy
				// with the incoming list itself.
				if (!serviceList.equals(playlist)) {
					// A service list that is a different playlist ends the sync early, without
					// giving the service the new list.
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is trusted only when its item still matches the
					// service's current item; otherwise that item is searched for in the new list,
					// first with indexOf, then by uri.
					int serviceLoc = serviceList.getCurrentIndex();
					if (serviceLoc == -1
							|| !AudioItem.areSame(serviceList.getItem(serviceLoc), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							serviceLoc = newPlaylist.indexOf(item);
							if (serviceLoc == -1) {
								serviceLoc = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							serviceLoc = -1;
						}
					}
					// For example, a service at index 4 with a matching item moves the new list's
					// cursor to 4 if it has a fifth row; an index of -1 leaves the cursor as
					// loaded.
					if (newPlaylist.isValidIndex(serviceLoc)) {
						newPlaylist.setCurrentIndex(serviceLoc);
					}
				}
				// The new list takes the service's playback state whenever the service holds any
				// playlist.
				newPlaylist.playbackState = audioService.getState();
			}
			// Every path past the early return hands the new list to the service, including when
			// the service held no playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}
}
