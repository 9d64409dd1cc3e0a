/*
 * Runs a radio screen that lists a playlist and drives playback through AudioService, which is
 * bound in onStart and released in onStop. The playlist comes either from resource arrays or, when
 * expandable, from Radio76316_PlaylistManager, which loads or expands it and returns it through
 * PlaylistManagerReceiver. That receiver passes it to the service via syncPlaylist and shows it
 * via refreshList. Clicks and context-menu choices become intents to AudioService,
 * AudioCacheService or SetRingtoneService, and AudioServiceReceiver turns the service's local
 * broadcasts into title, time, seek bar and button updates. Track details are fetched by
 * background tasks behind two managed dialogs, and their fields are saved in the instance-state
 * bundle.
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
 * Screen activity that is also the click listener for its own control buttons and the
 * PlaylistAdapter's track-click and track-menu listener, so adapter rows call back into playTrack
 * and the context-menu code here.
 */
public class Radio76316 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
	/**
	 * Order matters here: the broadcast manager, buttons and list must exist before the playlist
	 * is built, because refreshList needs recyclerView and layoutManager. A restored bundle brings
	 * back the track-info dialog fields, the status text and the menu flags. An expandable
	 * playlist is requested from the playlist manager service and arrives later by broadcast. A
	 * non-expandable one is built here from the resource arrays and shown at once. If the manager
	 * is already loading, nothing new is requested.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Fetched first because onStart registers all three receivers with it and onStop
		// unregisters them.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio76316_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			// With View.NO_ID the inflated root keeps the id from its own layout rather than
			// taking the stub's; if inflation yields nothing, the stub is hidden so it takes no
			// space.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();

			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Each button is looked up only while its field is still null, the same lazy pattern
		// updatePlayPauseButtons uses; clicks go to this activity's onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton)findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// A fixed size lets the RecyclerView skip re-measuring itself when adapter contents
		// change, which refreshList and the receivers trigger through notifyDataSetChanged.
		recyclerView.setHasFixedSize(true);
		layoutManager = new android.support.v7.widget.LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// accentColor starts at -1; the value from StationNames.getDefaultIndex is later passed to
		// StationNames.getName to build fallback share text.
		if (accentColor == -1)
			accentColor = StationNames.getDefaultIndex(this);

		// True when the track-info dialog was showing or a track-info request was outstanding;
		// either case makes the playlist load below pass a maximum age of 0 instead of one day.
		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A parcelled item means onSaveInstanceState found trackInfoItem set, as it is while a
			// track-info request is outstanding; that also counts as getting track info for the
			// load age below.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Restoring the saved status text through setTrackTitle both redisplays it and keeps
			// statusText in step with the view.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// startProgressPending lets a refresh animation that was requested before the menu
			// existed start once onCreateOptionsMenu runs again.
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			gettingTrackInfo = false;

		final Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so recreating the activity after rotation
		// does not replay the same auto-play request. AutoPlayTrack defaults to -1, the same value
		// as RecyclerView.NO_POSITION, meaning no track.
		if ((intent != null) && (savedInstanceState == null))
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;
		// isLoading keeps a second load from being queued while the manager service is still
		// working on one.
		final boolean playlistLoading = Radio76316_PlaylistManager.isLoading(this);
		if (!playlistLoading)
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio76316_track_types, R.array.Radio76316_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// Example: with no dialog showing or pending, a maximum age of 86,400,000 ms (one
				// day) is passed; otherwise 0. needRefreshAction keeps the refresh item in the
				// options menu for expandable playlists.
				loadPlaylist(((!showingTrackInfo) && (!gettingTrackInfo) ? LOAD_PLAYLIST_MAX_AGE_MILLISECS : 0L));
			}
			else
			{
				// A non-expandable playlist is fixed by the resource arrays, so it is built at
				// once from files, titles, descriptions and types; expandPlaylist uses the same
				// folder, modes and id.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Radio76316/radio_playlist_38";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio76316_track_files,
					R.array.Radio76316_track_titles, R.array.Radio76316_track_descriptions, R.array.Radio76316_track_types);
				trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// In onCreate both playlist and audioService are still null, so getPlaylistMode
				// yields SEQUENTIAL here.
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// The class name serves as playlist id; it is also sent as the PLAYLIST_ID extra
				// when a download-and-play request is built.
				trackBuilder.id = getClass().getName();
				playlist = trackBuilder.build();

				refreshList();
			}
		}
		else
		{
			// A restored bundle already carries playlistExpandable and needRefreshAction, so they
			// are recomputed only on a fresh start.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio76316_track_types, R.array.Radio76316_track_files);
				needRefreshAction = playlistExpandable;
			}
			// If the menu does not exist yet, startRefreshAnimation only records
			// startProgressPending, and onCreateOptionsMenu starts the animation later.
			if (Radio76316_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys then adjust the music stream even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final WindowManager windowManager =
			(WindowManager)getSystemService(Context.WINDOW_SERVICE);
		// lastRotation stays -1 when no default display is available.
		final Display display = windowManager.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// Passing -1 makes applyToolbarColor take the tint from the toolbar theme until
		// onToolbarSwatchReady supplies a text color.
		applyToolbarColor(-1);
	}

	/**
	 * Repeats the ad load into the same contentAdLayout used in onCreate, after the base class's
	 * own handling.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio76316_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * A bgColor of -1 means no swatch color: then only the text tint is updated and the controls
	 * keep their background. Otherwise the color is remembered in toolbarColor and painted onto
	 * the music controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int bgColor, int textColor)
	{
		if (bgColor != -1)
		{
			toolbarColor = bgColor;

			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	/**
	 * The empty body means the base class's onUserLeaveHint is not run for this screen.
	 */
	@Override
	protected void onUserLeaveHint() {}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	// A text color of -1 means: take the color from the toolbar theme.
	private void applyToolbarColor(int textColor)
	{
		// When the theme attribute resolves to 0, tintColor keeps whatever value it already had.
		if (textColor == -1)
		{
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
				tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveTheme(this, theme));
		}
		else
			tintColor = textColor;
		// tintColorDark starts as tintColor and is replaced by the theme's secondary color when a
		// toolbar theme exists, with tintColor passed as the second argument to that lookup.
		tintColorDark = tintColor;
		int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
			tintColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.resolveTheme(this, theme), tintColor);
		// SRC_IN keeps each icon's shape and paints it fully in the tint color; views missing from
		// the inflated layout are skipped.
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(tintColor);
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null)
			timeView.setTextColor(tintColor);
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null)
			stopView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	public void onTrackClick(int index)
	{
		// Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0)
			return;

		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Menu items use the track position as item id and a MENU_GROUP constant as group id, which is
	 * how onContextItemSelected recovers both the action and the track. Nothing is added for an
	 * invalid position, and the ringtone entry also needs hasTelephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if ((playlist != null) && (playlist.isValidIndex(position)))
		{
			AudioItem item = playlist.getItem(position);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasTelephony())
				menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track position set in onCreateTrackContextMenu; -1 and unknown
		// groups go to the base class. Known groups return true even when their action was
		// skipped, for example because a feature flag is off.
		final int index = item.getItemId();
		if (index == -1)
			return super.onContextItemSelected(item);

		switch (item.getGroupId())
		{
			case MENU_GROUP_RINGTONE:
			{
				if (ringtoneEnabled)
				{
					// Without write-settings access the user is first sent to the system settings
					// screen; onActivityResult then continues with requestStorageAndSetSound using
					// the remembered type and index.
					if (canWriteSettings())
						requestStorageAndSetSound(SET_SOUND_PERMISSION_REQUEST_RINGTONE, index);
					else
						requestWriteSettingsAndSetSound(SET_SOUND_PERMISSION_REQUEST_RINGTONE, index);
				}
			} break;
			case MENU_GROUP_NOTIFICATION:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
						requestStorageAndSetSound(SET_SOUND_PERMISSION_REQUEST_NOTIFICATION, index);
					else
						requestWriteSettingsAndSetSound(SET_SOUND_PERMISSION_REQUEST_NOTIFICATION, index);
				}
			} break;
			case MENU_GROUP_ALARM:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
						requestStorageAndSetSound(SET_SOUND_PERMISSION_REQUEST_ALARM, index);
					else
						requestWriteSettingsAndSetSound(SET_SOUND_PERMISSION_REQUEST_ALARM, index);
				}
			} break;
			case MENU_GROUP_TRACK_INFO:
			{
				// The item is only stored here; showDialog then reaches onPrepareDialog, which
				// starts the fetch for trackInfoItem.
				AudioItem audioItem = (playlist != null ? playlist.getItem(index) : null);
				if (audioItem != null)
				{
					trackInfoItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			} break;
			case MENU_GROUP_CACHE_PLAY:
			case MENU_GROUP_PLAY:
			{
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			} break;
			case MENU_GROUP_PAUSE:
			{
				// Pause and stop act only when the service is playing this activity's playlist and
				// the chosen row is its current track; other rows are left alone.
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
				}
			} break;
			case MENU_GROUP_STOP:
			{
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setAutoPlay(false);
						final Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(intent);
					}
				}
			} break;
			// If the row is the current track, reset stops playback and zeroes the item's cached
			// size; for any other row only the cached size is zeroed, and only while the cache
			// service is bound. The list is redrawn when either happened.
			case MENU_GROUP_RESET:
			{
				if ((audioService != null) && (playlist != null))
				{
					boolean changed = false;

					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setItemSize(playlist.getUri(index), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getUri(index), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			} break;
			case MENU_GROUP_SHARE:
			{
				if (shareEnabled)
				{
					String shareSubtitle = "";
					Intent trackIntent = null;

					if (playlist != null)
					{
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							// describeTrack wraps the text in the listening_to string; an empty
							// result falls back to that string with the station name from
							// StationNames.
							String trackDescription = describeTrack(audioItem);

							if (trackDescription.length() == 0)
								trackDescription = getString(R.string.listening_to, StationNames.getName(this, accentColor));

							shareSubtitle = trackDescription;
							trackIntent = new Intent(Intent.ACTION_SEND);
							trackIntent.setType("text/plain");
							trackIntent.putExtra(Intent.EXTRA_TEXT, shareSubtitle);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (trackIntent != null)
						startActivity(trackIntent);
				}
			} break;

			case MENU_GROUP_CACHE_DELETE:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);

					if (audioItem != null)
					{
						// Without a bound cache service the request goes out as a DELETE intent to
						// AudioCacheService; with one, the call is made directly.
						if (audioCacheService == null)
						{
							final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
						else
							audioCacheService.deleteItem(audioItem.uri);
					}
				}
			} break;
			case MENU_GROUP_CACHE_CANCEL:
			{
				if ((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
			} break;
			case MENU_GROUP_CACHE_DOWNLOAD:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					final boolean canDownload = (audioItem != null ? audioItem.isDownloadable() : false);

					// Only downloadable items that are not live streams are queued; the AUTOPLAY
					// extra is false, so the download does not start playback.
					if ((audioItem != null) && (canDownload) && (!audioItem.type.isLiveStream()))
					{
						if (audioCacheService == null)
						{
							final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", false);
							startService(intent);
						}
						else
							audioCacheService.startDownload(audioItem.uri);
					}
				}
			} break;
			case MENU_GROUP_CACHE_DOWNLOAD_PLAY:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(index);
					final boolean canDownload = (audioItem != null ? audioItem.isDownloadable() : false);

					if ((audioItem != null) && (canDownload) && (!audioItem.type.isLiveStream()))
					{
						// Two fresh request codes from RequestCodes.next keep both PendingIntents
						// distinct. PendingIntent matching ignores extras, so with a repeated code
						// and flags 0 an earlier intent, carrying its old track index, could be
						// returned instead.
						final int playRequestCode = RequestCodes.next();
						Playlist downloadPlaylist = playlist;
						final String title = audioItem.title;

						// The PLAY intent carries what AudioService needs to start the track after
						// the download: the index, player type 3, the playlist id, the manager
						// prefix, the title when non-empty, and a PendingIntent that reloads the
						// saved playlist file.
						final Intent playIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
						playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
						if (downloadPlaylist != null)
							playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_ID", downloadPlaylist.id);
						playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_MANAGER_PREFIX",
							Radio76316_PlaylistManager.getActionPrefix());
						if ((title != null) && (!title.isEmpty()))
							playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.TITLE", title);
						final Intent loadIntent = Radio76316_PlaylistManager.newLoadIntent(this, PLAYLIST_FILENAME);
						playIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						final PendingIntent autoPlayIntent = PendingIntent.getService(this,
							playRequestCode, playIntent, 0);
						// The prepared PLAY intent goes to the cache service with autoplay on,
						// either as an intent extra or through a direct download call.
						if (autoPlayIntent != null)
						{
							if (audioCacheService == null)
							{
								final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY", true);
								intent.putExtra("com.qualato.Heavy.Metal.Radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
								startService(intent);
							}
							else
								audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			} break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Share is pinned as an action when shareInActionBar is set and removed otherwise. The
		// refresh item stays only when needRefreshAction is true. It is cached in refreshMenuItem
		// for the animation methods and set to null otherwise, so those methods fall back to the
		// pending flag.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareInActionBar)
		{
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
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

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			// A refresh animation requested before the menu existed starts now.
			if (startProgressPending == true)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items handled here return true; everything else, including the shuffle items after they
		// change the order, falls through to the base class.
		boolean handled = false;

		switch (item.getItemId())
		{
			case R.id.shuffle_mode_on:
			{
				setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
			} handled = false; break;
			case R.id.shuffle_mode_off:
			{
				setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
			} handled = false; break;
			case R.id.repeat_mode_off:
			{
				// Repeat items count as handled only when a playlist exists; otherwise they also
				// fall through to the base class.
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
			} break;
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
			} break;
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
			} break;

			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
			} break;
			case R.id.refresh:
			{
				// The scroll position is saved before expanding so that refreshList can restore it
				// when the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			} handled = true; break;
			case R.id.stop:
			{
				if (audioService != null)
				{
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} handled = true; break;
			case R.id.share:
			{
				String shareSubtitle = "";

				// The text comes first from the service's now-playing text, unless it is empty or
				// the no_track string, followed by the URI for remote items. Next comes the
				// playlist's current item via describeTrack, and last the station name. Example:
				// now-playing "Song" on a remote item gives the listening_to text for "Song", a
				// space, then the item URI.
				if ((audioService != null) && (audioService.hasTrack()))
				{
					final String audioTitle = audioService.getNowPlayingText();

					if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
						shareSubtitle = getString(R.string.listening_to, audioTitle);

					AudioItem audioItem = audioService.getCurrentItem();
					if ((audioItem != null) && (audioItem.isRemote()))
					{
						if (shareSubtitle.length() > 0)
							shareSubtitle += " ";

						shareSubtitle += audioItem.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != RecyclerView.NO_POSITION))
				{
					shareSubtitle = describeTrack(playlist.getCurrentItem());
				}

				if (shareSubtitle.length() == 0)
					shareSubtitle = getString(R.string.listening_to, StationNames.getName(this, accentColor));

				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareSubtitle);
				startActivity(shareIntent);
			} handled = true; break;
		}

		if (handled == true)
			return true;

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		// The request code is the SET_SOUND type stored by requestStorageAndSetSound. A grant runs
		// setAsSound with the remembered pendingItemIndex, and a denial does nothing further.
		// Other codes go to the base class.
		switch (requestCode)
		{
			case SET_SOUND_PERMISSION_REQUEST_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			} break;

			case SET_SOUND_PERMISSION_REQUEST_NOTIFICATION:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			} break;

			case SET_SOUND_PERMISSION_REQUEST_ALARM:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			} break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Pending state is cleared after every result, so a later grant cannot reuse an old index.
		pendingPermissionRequest = REQUEST_INVALID;
		pendingItemIndex = THIS_IS_NOT_THE_INDEX_YOURE_LOOKING_FOR;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Code 50 comes back from the system write-settings screen opened by
		// requestWriteSettingsAndSetSound. If access is now granted and a request is pending, the
		// storage step continues; otherwise the pending request is dropped.
		if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if ((pendingPermissionRequest != REQUEST_INVALID) && (pendingItemIndex != THIS_IS_NOT_THE_INDEX_YOURE_LOOKING_FOR))
					requestStorageAndSetSound(pendingPermissionRequest, pendingItemIndex);
			}
			else
			{
				pendingPermissionRequest = REQUEST_INVALID;
				pendingItemIndex = THIS_IS_NOT_THE_INDEX_YOURE_LOOKING_FOR;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// DIALOG_TRACK_INFO fills trackInfoView from the trackInfo fields;
		// DIALOG_GETTING_TRACK_INFO starts the fetch that later fills them.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Nothing is filled unless the dialog is meant to be showing and its view was
				// created in onCreateDialog.
				if ((showingTrackInfo) && (trackInfoView != null))
				{
					{
						TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (titleTextView != null)
							titleTextView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title)));
					}

					{
						// Each optional section (artist, album, year, stream status, description)
						// has a heading, a line and a text view. All three are shown when the
						// value is non-empty and set to GONE otherwise, so empty sections take no
						// space.
						View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
						View artistLineView = trackInfoView.findViewById(R.id.artist_line);
						TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

						if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
						{
							if (artistHeadingView != null)
								artistHeadingView.setVisibility(View.VISIBLE);
							if (artistLineView != null)
								artistLineView.setVisibility(View.VISIBLE);
							if (artistTextView != null)
							{
								artistTextView.setText(trackInfoArtist);
								artistTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (artistHeadingView != null)
								artistHeadingView.setVisibility(View.GONE);
							if (artistLineView != null)
								artistLineView.setVisibility(View.GONE);
							if (artistTextView != null)
								artistTextView.setVisibility(View.GONE);
						}
					}

					{
						View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
						View albumLineView = trackInfoView.findViewById(R.id.album_line);
						TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

						if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
						{
							if (albumHeadingView != null)
								albumHeadingView.setVisibility(View.VISIBLE);
							if (albumLineView != null)
								albumLineView.setVisibility(View.VISIBLE);
							if (albumTextView != null)
							{
								albumTextView.setText(trackInfoAlbum);
								albumTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (albumHeadingView != null)
								albumHeadingView.setVisibility(View.GONE);
							if (albumLineView != null)
								albumLineView.setVisibility(View.GONE);
							if (albumTextView != null)
								albumTextView.setVisibility(View.GONE);
						}
					}

					{
						View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
						View yearLineView = trackInfoView.findViewById(R.id.year_line);
						TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

						if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
						{
							if (yearHeadingView != null)
								yearHeadingView.setVisibility(View.VISIBLE);
							if (yearLineView != null)
								yearLineView.setVisibility(View.VISIBLE);
							if (yearTextView != null)
							{
								yearTextView.setText(trackInfoYear);
								yearTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (yearHeadingView != null)
								yearHeadingView.setVisibility(View.GONE);
							if (yearLineView != null)
								yearLineView.setVisibility(View.GONE);
							if (yearTextView != null)
								yearTextView.setVisibility(View.GONE);
						}
					}

					{
						View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

						if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
						{
							if (shoutcastHeadingView != null)
								shoutcastHeadingView.setVisibility(View.VISIBLE);
							if (shoutcastLineView != null)
								shoutcastLineView.setVisibility(View.VISIBLE);
							if (shoutcastTextView != null)
							{
								shoutcastTextView.setText(trackInfoShoutcast);
								shoutcastTextView.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (shoutcastHeadingView != null)
								shoutcastHeadingView.setVisibility(View.GONE);
							if (shoutcastLineView != null)
								shoutcastLineView.setVisibility(View.GONE);
							if (shoutcastTextView != null)
								shoutcastTextView.setVisibility(View.GONE);
						}
					}

					{
						View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
						final TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

						if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
						{
							if (descriptionHeadingView != null)
								descriptionHeadingView.setVisibility(View.VISIBLE);
							if (descriptionLineView != null)
								descriptionLineView.setVisibility(View.VISIBLE);
							if (descriptionTextView != null)
							{
								descriptionTextView.setText(trackInfoDescription);
								descriptionTextView.setVisibility(View.VISIBLE);

								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

								if (scrollView != null)
								{
									// Posting delays the scroll until after layout; an earlier
									// scroll would be clamped against a view that has no content
									// height yet. trackInfoScrollY comes from the bundle, or is 0
									// for a fresh dialog.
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
							if (descriptionHeadingView != null)
								descriptionHeadingView.setVisibility(View.GONE);
							if (descriptionLineView != null)
								descriptionLineView.setVisibility(View.GONE);
							if (descriptionTextView != null)
								descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			} break;

			case DIALOG_GETTING_TRACK_INFO:
			{
				// The local copy lets the rest of this case work on one item even if a callback
				// clears trackInfoItem.
				AudioItem gettingTrackInfoItem = trackInfoItem;
				if (gettingTrackInfoItem != null)
				{
					// Live streams are queried by StreamInfoTask unless their URI equals
					// lastBadHtml; in that case an empty StreamInfo is shown straight away.
					if (gettingTrackInfoItem.type.isLiveStream())
					{
						if (differsFromLastBadHtml(gettingTrackInfoItem.uri))
						{
							final AudioItem item = gettingTrackInfoItem;
							trackInfoItem = item;

							StreamInfoTask streamTask = new StreamInfoTask(new StreamInfoTask.Listener()
							{
								@Override
								public void onStreamInfo(StreamInfo streamInfo)
								{
									showTrackInfo(item, streamInfo);
								}

								@Override
								public void onError(String url, int reason)
								{
									// Reasons -3 and -1 record the URL in lastBadHtml, so the next
									// info request for that stream skips the query.
									if (reason == -3 || reason == -1) lastBadHtml = url;
								}
							});
							// The task is kept in trackInfoTask so the progress dialog's cancel
							// listener and onDestroy can cancel it.
							trackInfoTask = streamTask;
							streamTask.execute(gettingTrackInfoItem.uri);
						}
						else
							showTrackInfo(gettingTrackInfoItem, StreamInfo.empty());
					}
					else
					{
						final AudioItem item = gettingTrackInfoItem;
						trackInfoItem = item;
						// Shared by the asset and URL tasks. Dialog changes are posted to handler,
						// which was created with the activity on the main thread.
						final TrackInfoCallback callback = new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(final TrackInfo info)
							{
								// Clearing the task and item first means a cancel or
								// instance-state save after this point no longer sees an
								// outstanding request. A null info takes the failure path.
								trackInfoTask = null;
								trackInfoItem = null;
								if (info == null) onFail(); else if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
											// The tag title wins only when non-empty; the
											// description comes from the playlist item, and the
											// stream-status section is blanked.
											trackInfoTitle = ((info.title != null) && (info.title.length() > 0) ? info.title : item.title);
											trackInfoAlbum = info.album;
											trackInfoArtist = info.artist;
											trackInfoYear = info.year;
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(DIALOG_TRACK_INFO);
										}
									});
								}
							}

							// Also reached from onTrackInfo with a null result: the tags could not be read.
							public void onFail()
							{
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						};
						// Asset tracks are read through a file descriptor from the app's assets;
						// other non-stream items go to UrlInfoTask with their URI.
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							this.trackInfoTask = assetTask;

							try
							{
								String assetPath = item.uri;
								// Example: folder "Radio76316/radio_playlist_38" and item URI
								// "a.mp3" give "Radio76316/radio_playlist_38/a.mp3"; a null or
								// empty folder leaves the URI unchanged.
								String assetFolder = ((playlist != null) ? playlist.folder : "Radio76316/radio_playlist_38");
								if ((assetFolder != null) && !("".equals(assetFolder)))
									assetPath = assetFolder + "/" + assetPath;

								AssetFileDescriptor assetFD = getAssets().openFd(assetPath);
								assetTask.execute(assetFD);
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the pending state is cleared and
								// the progress dialog removed, as in onFail.
								e.printStackTrace();
								trackInfoTask = null;
								this.trackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						}
						else
						{
							UrlInfoTask urlTask = new UrlInfoTask(callback);
							this.trackInfoTask = urlTask;
							urlTask.execute(gettingTrackInfoItem.uri);
						}
					}
				}
				else
				{
					// A null item here means no track was chosen, so the progress dialog is
					// removed and an error toast shown.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Radio76316.this, R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			} break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
				// onSaveInstanceState can read its scroll position. OK and cancel both clear
				// showingTrackInfo, so the dialog is no longer treated as open.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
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
			} break;

			case DIALOG_GETTING_TRACK_INFO:
			{
				// Indeterminate progress dialog. When a task is running, cancelling it stops the
				// task and removes the dialog, so the next request builds a new one.
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
			} break;

			default:
				dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// playerType is read from the saved preferences each time the screen starts.
		playerType = PodcastPreferences.getPlayerType(this);

		// The two flags prevent a second bind while one is bound or pending; onServiceConnected
		// sets serviceBound, and onStop resets both.
		if ((serviceBound == false) && (bindingInProgress == false))
		{
			bindingInProgress = true;
			final Intent startIntent = new Intent("com.qualato.Heavy.Metal.Radio.audio.action.START",
				null, this, AudioService.class);
			// PLAYER_TYPE_PLAYLIST is 3; this screen sets the same value on the service whenever
			// it hands the service a playlist.
			startIntent.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			// Receivers are registered here and unregistered in onStop, so broadcasts are handled
			// only while the activity is started; the null checks prevent double registration.
			IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if (playlistManagerReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// updateUI refreshes the title, time and buttons if the service is already bound;
		// otherwise onServiceConnected does so later.
		updateUI();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On restart an expandable playlist is refreshed from the manager's saved status: EXPANDED
		// re-expands, SAVED reloads the file with the one-day maximum age, and any other status
		// leaves the list as it is.
		if (playlistExpandable)
		{
			AdManager.resume();

			PlaylistStatus playlistStatus = Radio76316_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED)
			{
				loadPlaylist(LOAD_PLAYLIST_MAX_AGE_MILLISECS);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The scroll position is saved on each pause so restoreListPosition can return to it.
		saveListPosition();
		// configChanging is set to true in onRetainCustomNonConfigurationInstance during a
		// configuration change and cleared here on the next pause.
		configChanging = false;
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle)
	{
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// An expandable playlist is saved to its file on stop unless the manager is already
		// saving.
		if (playlistExpandable)
		{
			final boolean saving = Radio76316_PlaylistManager.isSaving(this);
			if (!saving)
				savePlaylist();
		}

		if (this.cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Both binding flags are reset so the next onStart binds again; audioService keeps its
		// value until onDestroy.
		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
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

		// Removes the pending progress update so the once-a-second loop stops while the screen is
		// not visible.
		if (currentTimeView != null)
			currentTimeView.removeCallbacks(progressUpdater);

		// The cached views are dropped so they are looked up again. A null trackTitleView also
		// makes updateUI reload the now-playing title from the service on the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// The running track-info task is cancelled and the pending item dropped before the
		// activity is destroyed.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Keys match the ones read in onCreate; trackInfoItem is written only while it is set.
		super.onSaveInstanceState(outState);

		if (this.trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", this.trackInfoItem);

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing; otherwise no value is
		// written and onCreate falls back to 0.
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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

		outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	// Brings the cache states of the playlist items in line with the cached files and the player.
	final class CacheSyncTask extends AsyncTask<Object, Void, Object>
	{
		/**
		 * The activity whose playlist and services are read; it must be set before execute, since
		 * doInBackground reads it directly.
		 */
		Radio76316 activity;

		/**
		 * Walks the playlist and handles each item that has a cache entry. Pinned items lose the
		 * pin unless on Wi-Fi with the file present; downloaded, unpinned items are pinned under
		 * that condition and otherwise reset to NONE. With the audio service bound, it also starts
		 * queued downloads when allowed, marks stale PLAYING or STREAMING entries STOPPED, and
		 * sets the current item's state from the player. The loop stops early when cancelled, and
		 * the result is a Boolean telling whether anything changed.
		 */
		@Override
		protected final Object doInBackground(Object... args)
		{
			final Playlist currentPlaylist = activity.playlist;
			boolean result = false;

			if ((currentPlaylist != null) && (activity.audioCacheService != null))
			{
				// Network state is read once per run, so a change during the loop is not seen.
				final boolean wifiState = NetworkState.isWifi();
				final boolean downloadEnabled = NetworkState.isDownloadAllowed();

				if (activity.audioService != null)
				{
					final boolean audioServiceMatchesCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// The player's current item is used only when the service holds this playlist;
					// otherwise each row is compared against AudioItem.empty().
					final AudioItem currentItem = (audioServiceMatchesCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());
					boolean changed = false;

					for (int i = 0, count = activity.playlist.size(); (i < count) && (!isCancelled()); ++i)
					{
						AudioItem currentAudioItem = activity.playlist.getItem(i);
						if (currentAudioItem == null)
							continue;

						final String path = currentAudioItem.uri;
						final boolean isCurrentItem = (AudioItem.areSame(currentAudioItem, currentItem));

						if (activity.audioCacheService.hasItem(path))
						{
							CacheItem cacheItem = activity.audioCacheService.getItem(path);
							if (cacheItem.pinned)
							{
								// Example: a pinned entry on Wi-Fi whose file exists stays pinned;
								// off Wi-Fi, or with the file missing, it is unpinned and counted
								// as a change.
								if (!((wifiState) && (activity.cachedFileExists(cacheItem.fileName))))
								{
									activity.audioCacheService.setItemPinned(path, false);
									changed = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if ((wifiState) && (activity.cachedFileExists(cacheItem.fileName)))
									activity.audioCacheService.setItemPinned(path, true);
								else
									activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
								changed = true;
							}

							CacheItem.CacheState state = cacheItem.state;
							// Queued entries start downloading only when downloads are allowed and
							// the item is a downloadable track that is not a live stream.
							if ((downloadEnabled) && (state == CacheItem.CacheState.QUEUED))
							{
								if ((currentAudioItem.isDownloadable()) && (!currentAudioItem.type.isLiveStream()))
								{
									activity.audioCacheService.startDownload(currentAudioItem.uri);
								}
							}
							else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
								&& ((!audioServiceMatchesCurrent) || (!isCurrentItem)))
							{
								activity.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
								changed = true;
							}
						}

						// The current item's state mirrors the player: STREAMING or PLAYING while
						// playing, PAUSED while paused. In any other player state the row is
						// skipped without counting a change.
						if ((audioServiceMatchesCurrent) && (isCurrentItem))
						{
							if (activity.audioService.isPlaying())
								activity.audioCacheService.setItemState(path, (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
							else if (activity.audioService.isPaused())
								activity.audioCacheService.setItemState(path, CacheItem.CacheState.PAUSED);
							else
								continue;

							changed = true;
						}
					}

					result = changed;
				}
				else
				{
					// Without the audio service, only the pin and downloaded-state rules apply.
					boolean changed = false;

					for (int i = 0, count = activity.playlist.size(); (i < count) && (!isCancelled()); ++i)
					{
						AudioItem currentAudioItem = activity.playlist.getItem(i);
						if (currentAudioItem == null)
							continue;

						final String path = currentAudioItem.uri;

						if (activity.audioCacheService.hasItem(path))
						{
							CacheItem item = activity.audioCacheService.getItem(path);

							if (item.pinned)
							{
								if ((wifiState) && (activity.cachedFileExists(item.fileName)))
									continue;

								activity.audioCacheService.setItemPinned(path, false);
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								if ((wifiState) && (activity.cachedFileExists(item.fileName)))
									activity.audioCacheService.setItemPinned(path, true);
								else
									activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
							}
							else
								continue;

							changed = true;
						}
					}

					result = changed;
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService service = activity.audioCacheService;
			}

			return result;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The Boolean from doInBackground decides whether the adapter is told to redraw; a
			// cancelled task leaves the list alone.
			final Boolean changed = (Boolean)result;
			if (!isCancelled())
			{
				if ((changed) && (activity.recyclerView != null))
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Group ids for the track context menu; the item id of each entry holds the track position.
	 */
	final protected static int MENU_GROUP_RINGTONE = 1;
	final protected static int MENU_GROUP_NOTIFICATION = 2;
	final protected static int MENU_GROUP_ALARM = 3;
	final protected static int MENU_GROUP_SHARE = 4;
	final protected static int MENU_GROUP_TRACK_INFO = 6;
	final protected static int MENU_GROUP_CACHE_DOWNLOAD_PLAY = 11;
	final protected static int MENU_GROUP_CACHE_DOWNLOAD = 12;
	final protected static int MENU_GROUP_CACHE_CANCEL = 13;
	final protected static int MENU_GROUP_CACHE_PLAY = 14;
	final protected static int MENU_GROUP_PLAY = 15;
	final protected static int MENU_GROUP_PAUSE = 16;
	final protected static int MENU_GROUP_STOP = 17;
	final protected static int MENU_GROUP_RESET = 18;
	final protected static int MENU_GROUP_CACHE_DELETE = 19;

	/**
	 * Used both as permission request codes and as the stored pendingPermissionRequest, so
	 * onRequestPermissionsResult can map a code back to a sound type.
	 */
	final protected static int SET_SOUND_PERMISSION_REQUEST_RINGTONE = 1;
	final protected static int SET_SOUND_PERMISSION_REQUEST_NOTIFICATION = 2;
	final protected static int SET_SOUND_PERMISSION_REQUEST_ALARM = 3;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
	 */
	final protected static int DIALOG_TRACK_INFO = 2;
	final protected static int DIALOG_GETTING_TRACK_INFO = 3;

	private int toolbarColor;
	int accentColor = -1;
	/**
	 * The sound request and track index waiting for a permission answer; both are -1 when nothing
	 * is pending.
	 */
	private int pendingPermissionRequest = REQUEST_INVALID;
	private int pendingItemIndex = THIS_IS_NOT_THE_INDEX_YOURE_LOOKING_FOR;
	/**
	 * Last text given to setTrackTitle; saved in the bundle and compared with the no_track string
	 * when playback stops.
	 */
	private String statusText;
	/**
	 * One Toast is reused by showToast, which changes its text instead of creating a new Toast for
	 * each message.
	 */
	private Toast toast = null;
	private static AndromoActivity.ThemeChecker parentChecker = new AndromoActivity.ThemeChecker();

	private static boolean isFirstRun = true;

	private int tintColor = -536870913;
	private int tintColorDark = -536870913;

	/**
	 * Each receiver field is non-null only between its registration in onStart and its
	 * unregistration in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private CacheTask adSession;

	private boolean serviceBound = false;
	private boolean cacheServiceBound;
	private boolean bindingInProgress = false;

	/**
	 * Flags that decide which entries onCreateTrackContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; methods check it for
	 * null before use.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Radio76316.CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Values shown by the track-info dialog. They are written by the fetch callbacks and
	 * showTrackInfo, read by onPrepareDialog, and saved in the instance-state bundle.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details are being fetched; set when a track-info request starts and cleared
	 * by the result, failure and cancel paths.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;

	/**
	 * URL of a stream whose last info query reported reason -3 or -1; volatile so a write from the
	 * task listener is visible to whichever thread reads it later.
	 */
	volatile String lastBadHtml;

	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	private boolean configChanging;
	private boolean titleBlinkOn = false;

	/**
	 * Created with the activity on the main thread; callbacks post dialog and UI work here.
	 */
	private final Handler handler = new Handler();

	// Toggles the time display while playback is paused.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// Each tick flips the time text between visible and invisible; stopBlinking forces it
			// visible again.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	protected RecyclerView recyclerView;
	protected android.support.v7.widget.LinearLayoutManager layoutManager;
	/**
	 * Cached by onCreateOptionsMenu when the refresh item is kept and null otherwise; while it is
	 * null, startRefreshAnimation only records a pending start.
	 */
	private MenuItem refreshMenuItem;

	private boolean startProgressPending;
	private boolean needRefreshAction;

	/**
	 * True while the track-info dialog should be shown; restored from the bundle and cleared by
	 * the dialog's OK and cancel listeners.
	 */
	boolean showingTrackInfo;

	private Playlist playlist;

	private int lastRotation = -1;
	/**
	 * Track index requested by the launch intent; NO_POSITION (-1) means none, and refreshList or
	 * onServiceConnected reset it after one use.
	 */
	private int autoPlayTrack = RecyclerView.NO_POSITION;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Looked up lazily by the setters below; onStop clears trackTitleView and seekBar so they are
	 * found again.
	 */
	private TextView currentTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;

	private static final int REQUEST_INVALID = -1;
	/**
	 * Request code for the system write-settings screen, distinct from the three permission codes
	 * 1 to 3.
	 */
	private static final int REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION = 50;
	private static final int THIS_IS_NOT_THE_INDEX_YOURE_LOOKING_FOR = -1;

	private static final int PLAYER_TYPE_PLAYLIST = 3;

	/**
	 * 1 × 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int before being widened to long.
	 */
	private static final long LOAD_PLAYLIST_MAX_AGE_MILLISECS = 1 * 24 * 60 * 60 * 1000; // 1 day

	private static final String PLAYLIST_FILENAME = "Radio76316_playlist.json";

	private static final String INITIAL_TIME_TEXT = "0:00";

	/**
	 * Returns "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Holds REPEAT_MODE and PLAYLIST_MODE; mode 0 is MODE_PRIVATE. The list scroll position is
	 * stored through getPreferences instead, which uses a separate per-activity file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.qualato.Heavy.Metal.Radio.AudioActivity", 0);
	}

	/**
	 * False without a bound cache service or with a null or empty name; otherwise checks the path
	 * the cache service gives for that name.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
			&& new File(audioCacheService.getItemPath(fileName)).exists();
	}

	/**
	 * Checks run in order, and each failure stops with a toast: external storage mounted, a
	 * playlist present, a valid index with an item, not a live stream, and telephony for
	 * ringtones. The request then goes to SetRingtoneService with the item, the playlist folder
	 * and the RingtoneManager type.
	 */
	private void setAsSound(int index, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
				.show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

			if (item == null)
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
					.show();
				return;
			}
			else if (item.type.isLiveStream())
			{
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();
				return;
			}
			else if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
			{
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
					.show();
				return;
			}

			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_ITEM", item);
			intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_TYPE", type);

			startService(intent);
		}
		else
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	}

	private static boolean isExternalStorageMounted()
	{
		String externalStorageState = Environment.getExternalStorageState();

		return Environment.MEDIA_MOUNTED.equals(externalStorageState);
	}

	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony; only a phone type of NONE gives false.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only the three RingtoneManager types used by setAsSound have names; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int nameResId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				nameResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameResId);
	}

	/**
	 * Records the request, then asks the user to confirm. OK opens the system write-settings
	 * screen for this package with request code 50, which is answered in onActivityResult. Cancel,
	 * any other button, or dismissing the dialog drops the pending request.
	 */
	private void requestWriteSettingsAndSetSound(int type, int index)
	{
		pendingPermissionRequest = type;
		pendingItemIndex = index;

		String permissionText = getString(R.string.write_settings_permission_request);

		showConfirmDialog(permissionText, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					default:
					{
						pendingPermissionRequest = REQUEST_INVALID;
						pendingItemIndex = THIS_IS_NOT_THE_INDEX_YOURE_LOOKING_FOR;
					} break;

					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.qualato.Heavy.Metal.Radio"));

						startActivityForResult(intent, REQUEST_MANAGE_WRITE_SETTINGS_PERMISSION);
					} break;
				}
			}
		},
		new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingPermissionRequest = REQUEST_INVALID;
				pendingItemIndex = THIS_IS_NOT_THE_INDEX_YOURE_LOOKING_FOR;
			}
		});
	}

	private boolean canWriteSettings()
	{
		// Below API 23 write-settings access needs no runtime grant, so true is returned.
		return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
	}

	/**
	 * Records the request, then asks for external-storage write permission if it is missing. A
	 * rationale dialog comes first when the system suggests one; otherwise the request is made
	 * directly. The sound type is the request code, so onRequestPermissionsResult can finish the
	 * job. With permission already granted, the type is mapped to a RingtoneManager type (2
	 * becomes TYPE_NOTIFICATION, for example), setAsSound is called and the pending state is
	 * cleared.
	 */
	private void requestStorageAndSetSound(int type, int index)
	{
		pendingPermissionRequest = type;
		pendingItemIndex = index;

		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final String permissionText = getString(R.string.file_save_permission_request);

				showConfirmDialog(permissionText, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
								default:
								{
									pendingPermissionRequest = REQUEST_INVALID;
									pendingItemIndex = THIS_IS_NOT_THE_INDEX_YOURE_LOOKING_FOR;
								} break;

								case DialogInterface.BUTTON_POSITIVE:
								{
									// pendingPermissionRequest was set to type above, so the same
									// code reaches onRequestPermissionsResult on either path.
									ActivityCompat.requestPermissions(Radio76316.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								} break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingPermissionRequest = REQUEST_INVALID;
							pendingItemIndex = THIS_IS_NOT_THE_INDEX_YOURE_LOOKING_FOR;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}

			return;
		}

		switch (type)
		{
			case SET_SOUND_PERMISSION_REQUEST_RINGTONE:
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;

			case SET_SOUND_PERMISSION_REQUEST_NOTIFICATION:
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case SET_SOUND_PERMISSION_REQUEST_ALARM:
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
		}

		pendingPermissionRequest = REQUEST_INVALID;
		pendingItemIndex = THIS_IS_NOT_THE_INDEX_YOURE_LOOKING_FOR;
	}

	private void showConfirmDialog(String confirmMessage,
	                               DialogInterface.OnClickListener onClickListener,
	                               DialogInterface.OnCancelListener onCancelListener)
	{
		// Both buttons share one click listener, which tells them apart by its which argument;
		// dismissing the dialog goes to the cancel listener.
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(confirmMessage)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	private void showToast(String message)
	{
		// Null or empty messages are ignored.
		if ((message != null) && (message.length() > 0))
		{
			if (this.toast == null)
			{
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (this.toast != null)
			{
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the title view is missing, so the text is still saved in
		// the bundle.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only while playing and while the service holds this playlist; otherwise
		// play is shown. Example: playing is true but the service plays another playlist, so play
		// stays visible.
		final boolean currentPlaylist = ((playing) && (matchesCurrent()));
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (currentPlaylist)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (currentPlaylist)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean matchesCurrent()
	{
		final AudioService audioService = this.audioService;
		// False when the service is unbound or there is no playlist; otherwise Playlist.isSameAs
		// decides.
		return (audioService != null) ? (playlist != null) &&
			(playlist.isSameAs(audioService.getPlaylist())) : false;
	}

	private void startBlinking()
	{
		if (blinker != null)
			blinker.start();
	}

	private void stopBlinking()
	{
		// Does nothing until the time view has been looked up; when it acts, it leaves the time
		// text visible.
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText(INITIAL_TIME_TEXT);
	}

	/**
	 * Moves the playlist's current index first. Then, if the adapter has an item there and the
	 * service is known, it hands the playlist to the service and sends PLAY with the index.
	 * Nulling trackTitleView makes updateUI fetch the new now-playing title. When the service is
	 * not bound, the PLAY intent is also used to bind, and onServiceConnected updates the screen.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PLAYLIST;
			audioService.setAutoPlay(false);
			final Intent play = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			play.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", index);
			startService(play);
			trackTitleView = null;

			if (serviceBound == false)
			{
				bindingInProgress = true;
				bindService(play, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateUI();
			}
		}
	}

	private void updateUI()
	{
		// Acts only when the service holds this playlist. The title is taken from the service only
		// while trackTitleView is null, for example after onStop or playTrack.
		if ((audioService != null) && (matchesCurrent()))
		{
			if (audioService.hasTrack())
			{
				int currentTime;
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());

				currentTime = audioService.getPosition();
				// A position of NO_POSITION (-1) shows "0:00"; any other position is formatted by
				// TimeFormatter.
				if (currentTime != RecyclerView.NO_POSITION)
				{
					String timeString = TimeFormatter.format(currentTime);
					setCurrentTimeText(timeString);
				}
				else
					setCurrentTimeText(INITIAL_TIME_TEXT);

				if (audioService.isPlaying())
				{
					if (currentTimeView != null)
					{
						// Removing before posting keeps at most one progressUpdater queued on this
						// view.
						currentTimeView.removeCallbacks(progressUpdater);
						currentTimeView.postDelayed(progressUpdater, 1000);
					}
				}
			}
			else
			{
				setCurrentTimeText(INITIAL_TIME_TEXT);
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void startRefreshAnimation()
	{
		// Expanding the refresh item's action view shows the progress indicator; without the item,
		// the request is remembered in startProgressPending.
		if (refreshMenuItem != null)
		{
			startProgressPending = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
		else
			startProgressPending = true;
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

		startProgressPending = false;
	}

	private void refreshList()
	{
		final RecyclerView recyclerView = this.recyclerView;

		if (recyclerView == null)
			return;

		// The adapter is created once, with this activity as context and as both listeners; later
		// calls only swap in the new playlist.
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter audioListAdapter = new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_radio76316);
			recyclerView.setAdapter(audioListAdapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		// Auto-play needs both a playlist and a bound service. A requested track plays only if the
		// service is stopped, or paused on a different playlist, and the request is used up either
		// way. Example: autoPlayTrack 4 while the service is paused on this playlist does not
		// play, and autoPlayTrack becomes -1.
		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayTrack >= 0)
			{
				boolean matchesAudioService = playlist.isSameAs(audioService.getPlaylist());

				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!matchesAudioService)))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = RecyclerView.NO_POSITION;
				pendingAutoPlay = false;
			}
			else if (pendingAutoPlay)
			{
				// pendingAutoPlay starts track 0 under the same condition.
				boolean matchesAudioService = playlist.isSameAs(audioService.getPlaylist());

				if ((audioService.isStopped()) || ((audioService.isPaused()) && (!matchesAudioService)))
				{
					playTrack(0);
				}
				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * The mode goes to the service, the activity's playlist and the preferences, in that order;
	 * commit writes synchronously. A non-empty message is shown as a toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Changes both the activity's playlist and the service's, which may be separate objects, then
	 * stores the mode's name under PLAYLIST_MODE.
	 */
	private void setPlaybackOrder(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
			playlist.shuffleMode = mode;

		Playlist m3u = (audioService != null ? audioService.getPlaylist() : null);

		if (m3u != null)
			m3u.shuffleMode = mode;

		final SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	private Playlist.ShuffleMode getPlaylistMode()
	{
		// The mode comes from the activity's playlist, otherwise from the bound service, otherwise
		// SEQUENTIAL.
		Playlist.ShuffleMode prefsMode = null;

		if (prefsMode == null)
		{
			if (playlist != null)
			{
				prefsMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				prefsMode = audioService.getShuffleMode();
			}
			else
				prefsMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return prefsMode;
	}

	/**
	 * Before the EXPAND intent is sent, the manager is handed a playlist built with this screen's
	 * folder, modes and id. The resource ids and file name travel as extras. The refresh animation
	 * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives at
	 * PlaylistManagerReceiver.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Radio76316_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Radio76316/radio_playlist_38";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.id = getClass().getName();
		Radio76316_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76316_track_files);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76316_track_titles);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76316_track_descriptions);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76316_track_types);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME with the given maximum age;
	 * PlaylistManagerReceiver handles the outcome, and PLAYLIST_NOT_LOADED falls back to
	 * expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillisecs)
	{
		final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.action.LOAD",
			null, this, Radio76316_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Used for live streams. The pending state is cleared at once, and the dialog swap is posted
	 * to the main thread.
	 */
	private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo)
	{
		trackInfoTask = null;
		trackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Example: item title "Station" and song title "Song" give "Station", two line
					// separators, then "Song". The status text has one line each for online or
					// offline (a non-zero status means online), current and unique listeners,
					// peak, maximum and bitrate.
					if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
					{
						String eol = System.getProperty("line.separator");
						trackInfoTitle = (streamInfo.getSongTitle().length() > 0 ?
							audioItem.title + eol + eol + streamInfo.getSongTitle() :
							audioItem.title);
						trackInfoShoutcast =
							getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
								getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + eol +
								getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol +
								getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol +
								getString(R.string.metadata_bitrate, streamInfo.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}

					// Artist, album and year are blanked for streams, so those dialog sections
					// hide.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";

					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(audioItem.uri);
				}
			});
		}
	}

	private boolean differsFromLastBadHtml(String path)
	{
		// False for a null path or one equal to lastBadHtml; a null lastBadHtml matches no path.
		return ((path != null) && (!path.equals(lastBadHtml)));
	}

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts only, adds a space and the URI
	 * for remote items, and falls back to the URI when there is no title. Example: title "T",
	 * artist "B", year "1999" and no album give "T (B, 1999)". The result is wrapped in the
	 * listening_to string, so even a null item yields that string with empty text.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String preResult = "";

		if (audioItem != null)
		{
			String title = audioItem.title;
			String album = audioItem.album;
			String artist = audioItem.artist;
			String year = audioItem.year;
			final boolean hasTitle = ((title != null) && (title.length() > 0));
			final boolean hasAlbum = ((album != null) && (album.length() > 0));
			final boolean hasArtist = ((artist != null) && (artist.length() > 0));
			final boolean hasYear = ((year != null) && (year.length() > 0));

			if ((!hasTitle) && (hasTitle == false))
			{
				String path = audioItem.uri;
				if ((path != null) && (path.length() > 0))
					preResult = audioItem.uri;
			}
			else
			{
				String result = "";

				if ((hasAlbum) || (hasArtist) || (hasYear))
				{
					result = title + " (";

					if (hasAlbum)
					{
						result += album;

						if (hasArtist)
							result += ", " + artist;

						if (hasYear)
							result += ", " + year;
					}
					else if (hasArtist)
					{
						result += artist;

						if (hasYear)
							result += ", " + year;
					}
					else if (hasYear)
					{
						result += year;
					}
					result += ")";
				}
				else
				{
					result = title;
				}

				if (audioItem.isRemote())
				{
					if (result.length() > 0)
						result += " ";

					result += audioItem.uri;
				}

				preResult = result;
			}
		}

		return getString(R.string.listening_to, preResult);
	}

	private void savePlaylist()
	{
		final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.action.SAVE",
			null, this, Radio76316_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist is handed over through the manager's static setter before the SAVE intent,
		// which carries only the file name.
		Radio76316_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void saveListPosition()
	{
		if (layoutManager != null)
		{
			// Saves the first fully visible row, or 0 when none is, along with the playback state
			// name and current track index when a playlist exists.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
				index = 0;

			final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", index);
					if (playlist != null)
					{
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	private void restoreListPosition()
	{
		final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			// Defaults to row 0 when nothing was saved.
			final int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	// Hands the loaded playlist to the audio service, keeping the service's current track where possible.
	private void syncPlaylist(Playlist newPlaylist)
	{
		if ((audioService != null) && (newPlaylist != null))
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepare();
				// The current track is carried over unless the service already holds a playlist
				// equal to the activity's field, which callers set to newPlaylist beforehand. A
				// service playlist with a different identity makes the method return without
				// handing anything over.
				if (!servicePlaylist.equals((Object)playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
						return;

					int index = servicePlaylist.getCurrentIndex();
					// Example: the service index is -1, or the service playlist's item at that
					// index differs from the service's current item. Then the current item is
					// searched for in newPlaylist, first by equality and then by URI; -1 means not
					// found.
					if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
								index = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							index = -1;
					}

					// Only a valid index is applied, so a missing track leaves newPlaylist's own
					// index.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The player's state is copied so the new playlist reports the same playback
				// state.
				newPlaylist.playbackState = audioService.getState();
			}
			// With no service playlist, newPlaylist is handed over directly.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_PLAYLIST;
		}
	}

	/**
	 * Play sends the playlist's current index, or 0 with no playlist. Pause and stop go straight
	 * to the service. Previous and next go to the service when it holds this playlist; otherwise
	 * they move the local playlist cursor and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		int itemIndex;

		if (view != null)
		{
			itemIndex = view.getId();

			switch (itemIndex)
			{
				//   Play Stream/Playlist Button
				case (R.id.play):
				{
					if (audioService != null)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
						final Intent stream = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
						stream.putExtra("com.qualato.Heavy.Metal.Radio.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
						stream.putExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
						startService(stream);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;

				case (R.id.pause):
				{
					if (audioService != null)
					{
						final Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
						startService(intent);
					}
				}
				break;
				case (R.id.stop):
				{
					if (audioService != null)
					{
						final Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
						startService(intent);
					}
				}
				break;

				case (R.id.prev):
				{
					if (matchesCurrent())
					{
						final Intent intent = new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				case (R.id.next):
				{
					if (matchesCurrent())
					{
						final Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
						startService(intent);
					}
					else if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;
				//   Shuffle/Loop Buttons
				case R.id.indicator_shuffle:
				{
					// Shuffle toggles: SEQUENTIAL switches to SHUFFLE, and any other mode switches
					// to SEQUENTIAL.
					if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
					{
						final String shuffleOn = getString(R.string.audio_shuffle_is_on);
						setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, shuffleOn);
					}
					else
					{
						final String shuffleOff = getString(R.string.audio_shuffle_is_off);
						setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, shuffleOff);
					}
				}
				break;

				case R.id.indicator_repeat:
				{
					// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
					// naming each new mode; a null mode counts as OFF.
					final Playlist.RepeatMode currentLoopSetting = ((playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF);

					switch (currentLoopSetting)
					{
						case OFF:
						{
							final String loopSingle = getString(R.string.repeating_current_song);
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, loopSingle);
						}
						break;
						case ONE_TRACK:
						{
							final String loopAll = getString(R.string.repeating_all_songs);
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, loopAll);
						}
						break;
						case ALL_TRACKS:
						{
							final String loopOff = getString(R.string.repeat_is_off);
							setRepeatMode(Playlist.RepeatMode.OFF, loopOff);
						}
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * On connect the service is taken from the binder, the screen is updated, and blinking starts
	 * if this playlist is paused. The service then gets the activity's playlist if it has none or
	 * an empty one. If it already holds the same playlist, the activity adopts the service's
	 * object so both share its index and state. Any pending auto-play request is served last.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder)iBinder;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;
			updateUI();

			if ((audioService != null) && (matchesCurrent())
				&& (audioService.getState() == AudioService.PlaybackState.Paused))
			{
				startBlinking();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist m3u = audioService.getPlaylist();

				if ((m3u == null) || (m3u.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(m3u))
				{
					playlist = m3u;
					audioService.playerType = PLAYER_TYPE_PLAYLIST;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(m3u);
				}

				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = RecyclerView.NO_POSITION;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only serviceBound is reset; audioService keeps its last value until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * On connect the cache service is told to switch to one file and then load another, in that
	 * order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			ServiceBinder binder = (ServiceBinder)iBinder;
			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;

			audioCacheService.switchToFile("audio_cache.dat");
			audioCacheService.requestLoad("Radio76316_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			adSession = null;
		}
	};

	/**
	 * Shows the player's position in the seek bar and time text and re-posts itself every 1000 ms
	 * while playing, so the loop ends by itself once playback stops.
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
					int currentTime = audioService.getPosition();
					if (currentTime != RecyclerView.NO_POSITION)
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText(TimeFormatter.format(currentTime));
					}
					else
					{
						seekBar.setProgress(currentTime);
						setCurrentTimeText(INITIAL_TIME_TEXT);
					}

					if (audioService.isPlaying() == true)
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					int currentTime = audioService.getPosition();
					if (currentTime != RecyclerView.NO_POSITION)
						setCurrentTimeText(TimeFormatter.format(currentTime));
					else
						setCurrentTimeText(INITIAL_TIME_TEXT);

					if (audioService.isPlaying() == true)
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist.
			final boolean matchesCurrent = matchesCurrent();

			if (!matchesCurrent)
				return;

			if ("com.qualato.Heavy.Metal.Radio.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.STATE");
				intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.PLAYER_TYPE", 0);
				// stateName must name a PlaybackState constant; Enum.valueOf throws otherwise.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state)
				{
					case Playing:
					{
						Radio76316.this.updateUI();
						Radio76316.this.updatePlayPauseButtons(true);
						Radio76316.this.stopBlinking();
					}
					break;
					case Paused:
					{
						Radio76316.this.updatePlayPauseButtons(false);
						Radio76316.this.startBlinking();
					}
					break;
					case Stopped:
					{
						// On stop, the progress is reset and the title is cleared unless it
						// already shows the no_track text.
						Radio76316.this.resetProgress();
						Radio76316.this.updatePlayPauseButtons(false);
						Radio76316.this.stopBlinking();

						final String status = Radio76316.this.statusText;
						if ((status != null) && (!status.equals(getString(R.string.no_track))))
						{
							Radio76316.this.setTrackTitle("");
						}
					}
					break;
					case Preparing:
					{
						if (Radio76316.this.audioService != null)
							Radio76316.this.setTrackTitle(Radio76316.this.audioService.getNowPlayingText());
						Radio76316.this.updatePlayPauseButtons(true);
						Radio76316.this.stopBlinking();
						if (Radio76316.this.seekBar != null)
							Radio76316.this.seekBar.setProgress(0);
						Radio76316.this.setCurrentTimeText(INITIAL_TIME_TEXT);
					}
					break;
				}

				// Every state change redraws the list rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.qualato.Heavy.Metal.Radio.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Radio76316.this.seekBar != null)
				{
					// A missing SEEK_POSITION extra counts as position 0.
					int newPosition = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					Radio76316.this.seekBar.setProgress(newPosition);
					Radio76316.this.setCurrentTimeText(TimeFormatter.format(newPosition));
				}
				else
				{
					int newPosition = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.extra.SEEK_POSITION", 0);
					Radio76316.this.setCurrentTimeText(TimeFormatter.format(newPosition));
				}
			}
			else if ("com.qualato.Heavy.Metal.Radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. A non-empty text that arrives while
				// the player is stopped is blanked, unless the title already shows no_track.
				if ((nowPlayingText != null) && (nowPlayingText.length() != 0))
				{
					if ((Radio76316.this.audioService != null) && (Radio76316.this.audioService.getState() == AudioService.PlaybackState.Stopped)
						&& (Radio76316.this.statusText != null)
						&& (!Radio76316.this.statusText.equals(getString(R.string.no_track))))
						nowPlayingText = "";
				}
				else
					nowPlayingText = getString(R.string.no_track);
				Radio76316.this.setTrackTitle(nowPlayingText);
			}
			else if ("com.qualato.Heavy.Metal.Radio.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.qualato.Heavy.Metal.Radio.broadcast.ERROR".equals(action))
			{
				// The error message replaces the title when present.
				String errorMessage = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					Radio76316.this.setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.qualato.Heavy.Metal.Radio.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results: a loaded or expanded playlist replaces the
	 * activity's, a missing one triggers expansion, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it compares the service with the
				// old playlist; a service with no playlist counts as matching.
				boolean matchesCurrent =
					(audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

				// A loaded playlist keeps the current repeat mode and the shuffle mode from
				// getPlaylistMode, whatever was stored with it.
				Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				// The local variable shadows the field, so the field is written through the
				// Radio76316.this qualifier below.
				Playlist playlist = Radio76316_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio76316.this.playlist = playlist;

					Radio76316.this.playlist.repeatMode = repeatMode;
					Radio76316.this.playlist.shuffleMode = shuffleMode;

					// syncPlaylist runs before refreshList, so the new playlist already carries
					// the service's current track when the list is rebuilt.
					syncPlaylist(Radio76316.this.playlist);

					Radio76316.this.refreshList();
					savePlaylist();

					if (matchesCurrent)
					{
						audioService.setPlaylist(Radio76316.this.playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}

					updateUI();

					if ((audioService != null) && (matchesCurrent())
						&& (audioService.getState() == AudioService.PlaybackState.Paused))
					{
						startBlinking();
					}
				}
			}

			else if ("com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same swap as for PLAYLIST_LOADED, but without saving or updating the controls;
				// the refresh animation stops even if the manager returned no playlist.
				boolean matchesCurrent = (audioService != null) &&
					((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF);
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				Playlist playlist = Radio76316_PlaylistManager.getCurrentPlaylist();
				if (playlist != null)
				{
					Radio76316.this.playlist = playlist;

					Radio76316.this.playlist.repeatMode = repeatMode;
					Radio76316.this.playlist.shuffleMode = shuffleMode;

					syncPlaylist(Radio76316.this.playlist);

					Radio76316.this.refreshList();

					if (matchesCurrent)
					{
						audioService.setPlaylist(Radio76316.this.playlist);
						audioService.playerType = PLAYER_TYPE_PLAYLIST;
					}
				}

				stopRefreshAnimation();
			}

			else if ("com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}

			else if ("com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS");

				if (statusName != null)
				{
					// statusName must name a PlaylistStatus constant; only ERROR_EXPANDING has an
					// effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
						} break;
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
}
