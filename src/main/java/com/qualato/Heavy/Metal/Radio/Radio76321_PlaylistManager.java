/*
 * Runs playlist jobs one at a time on the IntentService worker thread. A load reads a stored
 * playlist and checks its age, an expand builds a fuller playlist from string-array resources on
 * top of the current one, and a save writes the current playlist to a file. Each step records its
 * status in a volatile field and in private SharedPreferences, where readStatus and its helpers
 * can poll it, and each job ends with a local broadcast of its outcome. Expand and save read the
 * static current playlist, which the loaded and expanded broadcasts set, so they need a prior
 * successful load or a call to setCurrentPlaylist. Cancel intents are caught in onStartCommand on
 * the main thread and set flags that the running job checks.
 */
package com.qualato.Heavy.Metal.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio76321_PlaylistManager extends IntentService {

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
	 * cancelled while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a cancel intent and never cleared in this class, so it stays true for the rest
	 * of this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus; the not-loaded and error broadcasts send its
	 * name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which an IntentService ends once its
	 * queue is empty; later expand and save intents read it from here.
	 */
	private static Playlist currentPlaylist;
	
	public Radio76321_PlaylistManager() {
		super("Radio76321_PlaylistManager");
	}
	
	/**
	 * Returns the same text as BROADCAST_PREFIX.
	 */
	public static String getPrefix() {
		return "com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager.";
	}
	
    private static final String PREF_STATUS_KEY = "STATUS";

	/**
	 * Reads the value that putStatus stores under the same preferences file name, so other
	 * components can poll progress without binding to the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
   		PlaylistStatus output = PlaylistStatus.UNKNOWN;
   		SharedPreferences prefs = cw.getSharedPreferences("com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager",
   				Context.MODE_PRIVATE);
   		// no point in trying to read if the status was never stored
   		if (prefs != null && prefs.contains(PREF_STATUS_KEY)) {
   			String str = prefs.getString(PREF_STATUS_KEY,
   					PlaylistStatus.UNKNOWN.name());
   			// valueOf needs an exact constant name, which holds because putStatus stores
   			// status.name().
   			output = PlaylistStatus.valueOf(str);
   		}
   		return output;
   	}
	
	static boolean isExpanding(ContextWrapper cw) {
   		PlaylistStatus savedStatus = readStatus(cw);
   		return savedStatus == PlaylistStatus.EXPANDING;
   	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
   		PlaylistStatus savedStatus = readStatus(cw);
   		return savedStatus == PlaylistStatus.LOADING ||
   		savedStatus == PlaylistStatus.EXPANDING;
   	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
   		PlaylistStatus savedStatus = readStatus(cw);
   		return savedStatus == PlaylistStatus.SAVING ||
   		savedStatus == PlaylistStatus.EXPANDING;
   	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}
	
	/**
	 * The caller passes the returned intent to startService; the zero max age written here
	 * replaces the one-day default that onHandleIntent uses when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio76321_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		// a maximum age of zero accepts a stored playlist of any age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}
	
	private static final String ACTION_LOAD = "com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";

	private static final String BROADCAST_PREFIX = "com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "broadcast.ERROR";
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, the limit used when a load intent has no
	 * max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;

	/**
	 * Returns null unless a fresh playlist was read. Status becomes FRESH, STALE, NOT_FOUND or
	 * ERROR_LOADING (also for a file that is not a playlist); after a cancel it stays as the
	 * caller left it.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliseconds) {
		Playlist output = null;
		// A new loader per load replaces the field, so a cancel arriving in onStartCommand marks
		// this load's loader.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before loading, so the age is measured from the start of the
				// load.
				long timeNowMilliseconds = System.currentTimeMillis();
				playlistLoader.load(this, playlistFileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: timestamp 1,000 and now 3,601,000 give 3,600,000 ms, within the
					// one-day default, so the playlist is accepted; a timestamp later than now
					// gives a negative age, which is STALE whenever a limit is set.
					long millisecs = timeNowMilliseconds - playlistLoader.timestamp;
					// a maximum age of zero or less accepts a playlist of any age
					if (maxAgeMilliseconds <= 0 || (millisecs >= 0 && millisecs <= maxAgeMilliseconds)) {
						output = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent broadcasts
						// it.
						AudioService.onPlaylistLoaded(output);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return output;
	}
	
	/**
	 * Updates the field for this thread's broadcasts and the stored copy for readStatus callers.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		putStatus(PREF_STATUS_KEY, value);
	}
	
	/**
	 * Also makes the playlist current, so a later expand or save works on it; the playlist must be
	 * non-null because its id is read.
	 */
	private void broadcastPlaylistLoaded(String playlistFileName, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING as left by loadPlaylist.
	 */
	private void broadcastPlaylistNotLoaded(String playlistFileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistSaved(String playlistFileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Either argument may be null, and its extra is then left out; receivers tell which job failed
	 * from the status name.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created here and used by every broadcast method, so broadcasts reach only receivers in
		// this app's process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop an unfinished load unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				// The state is set directly here; loadPlaylist then sees isCancelled and leaves
				// the status unset.
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// cancel an unfinished expansion
		if (playlistExpander != null 
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the file name is checked, so isLoadingOrExpanding
				// reports true for the whole job.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMilliseconds = 
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty file name ends the job as ERROR_LOADING without reading storage.
				if (playlistFileName != null && !"".equals(playlistFileName)) {
					final Playlist loadedPlaylist = 
							loadPlaylist(playlistFileName, maxAgeMilliseconds);
					// Cancellation is checked first, so a cancelled job reports CANCELLED_LOADING
					// even if loadPlaylist returned a playlist.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) 
							|| (playlistExpander != null
							&& playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFileName, null);
					} else if (loadedPlaylist != null) {
						broadcastPlaylistLoaded(playlistFileName, loadedPlaylist);
					} else {
						// The status that loadPlaylist left explains the failure to receivers.
						broadcastPlaylistNotLoaded(playlistFileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = getCurrentPlaylist();
				if (pl != null) {
					String playlistId = pl.id;
					Playlist expandedPlaylist = null;
					// Missing ids default to 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException; expand intents need
					// all four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
					// An absent file name is null and passes this test, so saving then runs and
					// savePlaylist reports ERROR_SAVING; an empty name turns saving off.
					boolean saveAfterExpanding = !"".equals(playlistFileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before building returns at once with no playlist built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the current playlist's id, folder, image, name,
							// description and website, and takes its tracks from the four arrays.
							playlistExpander = new Playlist.PlaylistBuilder(pl.id, 
									pl.folder);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(
										filesResId);
								String[] titles = resources.getStringArray(
										titlesResId);
								String[] descriptions = resources.getStringArray(
										descriptionsResId);
								String[] trackTypes = resources.getStringArray(
										trackTypesResId);
								Playlist.PlaylistBuilder expander = playlistExpander;
								expander.imageUrl = pl.imageUrl;
								expander.name = pl.name;
								expander.description = pl.description;
								expander.website = pl.website;
								expandedPlaylist = expander.
										addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after building, so a cancel that arrived during addTracks or build
					// is reported and the built result is dropped.
					if (playlistExpander != null
							&& playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The broadcast then makes the expanded playlist current, so the save
						// below and later saves write it.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastPlaylistExpanded(
								expandedPlaylist);
						if (saveAfterExpanding) {
							// Saving runs on the same worker call, so the status moves from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, playlistFileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No current playlist, so there is nothing to expand and no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is stored before the work begins, so an onDestroy during the save leaves
				// the loader running.
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = getCurrentPlaylist();
				String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or file name ends as ERROR_SAVING inside savePlaylist.
				savePlaylist(pl, playlistFileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Cancellation is handled here so that it takes effect while
	 * onHandleIntent is still working on an earlier Intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				// This runs on the main thread before the intent is queued, so the flags reach a
				// job already running in onHandleIntent.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stops the service without a start id, which leads to onDestroy and its cancel
				// checks.
				stopSelf();
			}
		}
		// The base class queues the intent, including a cancel, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Wrapping the playlist in a new loader replaces the field, so onDestroy and cancel
			// intents see this save's loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName);
					// Returning here means the error lines below run only for invalid input or a
					// failed write.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * commit writes synchronously, so the status is stored by the time setStatus returns; the file
	 * name must match the one readStatus opens.
	 */
	private void putStatus(String key, PlaylistStatus status) {
   		SharedPreferences prefs = getSharedPreferences("com.qualato.Heavy.Metal.Radio.Radio76321.PlaylistManager",
   				Context.MODE_PRIVATE);
   		if (prefs != null) {
   			SharedPreferences.Editor editor = prefs.edit();
   			if (editor != null) {	
	   			editor.putString(key, status.name());
	   			editor.commit();
   			}
   		}
   	}
}
