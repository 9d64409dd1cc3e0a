/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it. The intent's action
 * picks the job, and onHandleIntent runs the jobs one after another. Results go out as local
 * broadcasts; successful loads and expansions are also passed to AudioService. Each status change
 * is stored in shared preferences so the static status checks can read it without a service
 * instance. A static field holds the playlist that expand and save jobs work on, and
 * onStartCommand handles cancel requests on the main thread while a job runs.
 */
package com.qualato.Heavy.Metal.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.qualato.Heavy.Metal.Radio.Playlist.PlaylistBuilder;
import com.qualato.Heavy.Metal.Radio.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio76320_PlaylistManager extends IntentService {
	/**
	 * The actions that this service can handle
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	/**
	 * Key used both in incoming intents and in outgoing broadcasts for the playlist file name.
	 */
	private static final String EXTRA_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
	 	
	/**
	 * Set on the worker thread but read by onStartCommand and onDestroy on the main thread, hence
	 * volatile; each load or save replaces it.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Shared by all instances and by static callers; load and expand replace it only on success,
	 * and ACTION_EXPAND and ACTION_SAVE both act on it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set by a cancel intent and not cleared afterwards, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Last value given to setStatus; broadcastError and the not-loaded broadcast report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Radio76320_PlaylistManager() {
		super("Radio76320_PlaylistManager");
	}

	/**
	 * Builds the intent for a load job; a max age of 0 makes loadPlaylist accept the stored
	 * playlist whatever its timestamp, whereas an intent without this extra gets a one-day limit
	 * in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio76320_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/*
	 * Load a playlist from storage
	 */
	private Playlist loadPlaylist(final String filename, final long maxMillisecondsAge) {
		
		loader = new PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			try {
				final long launchTime = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader was cancelled or failed, null is returned. A failure is recorded as
				// ERROR_LOADING; the caller tells a cancel apart through loader.isCancelled().
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age is measured from when the load started. Example: with a max age of
					// 86,400,000 ms (one day), a playlist stamped 90,000,000 ms before launch is
					// STALE and null is returned; a negative age (timestamp after launch) is also
					// STALE unless the max age is 0 or less.
					final long ageMilliseconds = launchTime - loader.timestamp;
					if (maxMillisecondsAge <= 0
							|| (ageMilliseconds >= 0 && ageMilliseconds <= maxMillisecondsAge)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for a cancel or
						// sends its own broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the status that setStatus stored and returns UNKNOWN when none has been stored yet; it
	 * works from any context, so it reflects the last job even after the service is gone.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper
				.getSharedPreferences(
						"com.qualato.Heavy.Metal.Radio.Radio76320.PlaylistManager", 0);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
			final String statusName = sharedPreferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	public static String getActionPrefix() {
		return "com.qualato.Heavy.Metal.Radio.Radio76320.PlaylistManager.";
	}

	/**
	 * Lets other code supply the playlist that later expand and save jobs will use.
	 */
	static void setCurrentPlaylist(final Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist, or a null or empty filename, skips the write and ends as ERROR_SAVING with
	 * an error broadcast; a successful write sets SAVED, broadcasts PLAYLIST_SAVED and returns
	 * before that error path.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Keeping the writer in the field makes it visible to onDestroy, which leaves the
			// loader alone while the status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here, so the in-memory value and the stored one stay in
	 * step.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences sharedPreferences = getSharedPreferences(
				"com.qualato.Heavy.Metal.Radio.Radio76320.PlaylistManager", 0);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made right after sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which failure or cancel happened;
	 * filename and playlist id are added only when given.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/*
	 * IntentService implementation
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any job runs, since every broadcast goes through this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// On shutdown, a pending or running load is marked cancelled unless a save is in progress,
		// and a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {			
			loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time, so each job finishes before the next queued
	 * intent starts.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {		
		if (intent != null) {
			final String action = intent.getAction();
			// Load the playlist
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding
				// reports true even for a request that is about to fail.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxMillisecondsAge = intent.getLongExtra(
						"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxMillisecondsAge);
					// The cancel check comes before the result check, so a playlist loaded just
					// before a cancel is not made current and is reported as CANCELLED_LOADING,
					// even though loadPlaylist has already handed it to AudioService.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static current playlist is replaced only by a successful load
							// that was not cancelled.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(
									"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(
								"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			// Expand a previously loaded playlist
			else if (ACTION_EXPAND.equals(action)) {
				// Expansion needs a playlist from an earlier load, an earlier expansion or
				// setCurrentPlaylist; without one the job ends as ERROR_EXPANDING, and the
				// broadcast carries neither a file nor an id.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					final String sourcePlaylistName = playlist.id;
					final int songFilesResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
					final int songTitlesResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int songDescriptionsResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
					// Saving after expanding needs the SAVE_AFTER_EXPANDING extra and a filename
					// that is not empty; a null filename still passes this test and then ends as
					// ERROR_SAVING inside savePlaylist.
					final boolean save = (!"".equals(filename))
							&& intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before this point stops the job before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistBuilder(
									playlist.id, playlist.folder);

							if (expander != null) {
								String[] files = resources
										.getStringArray(songFilesResId);
								String[] titles = resources
										.getStringArray(songTitlesResId);
								String[] descriptions = resources
										.getStringArray(songDescriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								// The builder copies the source playlist's modes, description and
								// current index, so the expanded playlist keeps the same position.
								expander.shuffleMode = playlist.shuffleMode;
								expander.description = playlist.description;
								expander.repeatMode = playlist.repeatMode;
								expander.currentIndex = playlist.getCurrentIndex();
								expandedPlaylist = expander.addTracks(
										files, titles, descriptions, trackTypes)
										.build();
							}
						}						
					} 
					// onStartCommand can cancel the builder while addTracks or build runs; a
					// cancel takes precedence over a built result.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistName);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix()
									+ "broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(
									"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs only after AudioService and listeners have the expanded
						// playlist, so a failed save leaves the expansion in place.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			// Save the already loaded playlist
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist; a null current playlist ends
				// as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} 
			else if (ACTION_CANCEL.equals(action)) {
				// Handled by {@link #onStartCommand}
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
		// a job already running on the worker thread through the volatile fields; the intent still
		// goes to super and later lands in the empty ACTION_CANCEL branch.
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			} 
			// Asks the service to stop; onDestroy then repeats the cancellation for anything still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}	
}
