/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one at a time, and
 * picks each job by the intent action. Every step records a PlaylistStatus in two places: the
 * volatile status field, which is copied into broadcast extras, and private SharedPreferences,
 * which the static readStatus helpers let other components poll. The current playlist lives in a
 * static field that LOAD and EXPAND replace and SAVE writes out. Results go out as local
 * broadcasts. A CANCEL intent is caught in onStartCommand on the main thread, so it can flag the
 * running loader or builder before its own turn in the queue.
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

public class Radio76330_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives a single service instance and is shared with callers of
	 * getLoadedPlaylist; EXPAND and SAVE read it, LOAD and EXPAND replace it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy read or cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Starts as UNKNOWN and only tracks this instance; clients outside the service read the
	 * persisted copy instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, by a CANCEL intent, so later LOAD and EXPAND jobs on this instance
	 * that reach the cancel check report cancellation.
	 */
	private volatile boolean cancelled;

	public Radio76330_PlaylistManager() {
		super("Radio76330_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent addressed to this service class, carrying the filename.
	 */
	static Intent newLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(Radio76330_PlaylistManager.ACTION_LOAD, null, context, Radio76330_PlaylistManager.class);
		intent.putExtra(Radio76330_PlaylistManager.EXTRA_FILENAME, filename);
		// a max age of 0 disables the staleness check
		intent.putExtra(Radio76330_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. A failed load
	 * sets ERROR_LOADING; a cancel is reported by the caller.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		try {
			fileStore = new Playlist.PlaylistLoader();
			Playlist loadedPlaylist = null;
			if (fileStore != null) {
				// Taken before the load, so age is measured from when loading started. With maxAge
				// 86,400,000 and a file stamped 25 hours (90,000,000 ms) earlier, age 90,000,000
				// exceeds maxAge and the result is STALE.
				final long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					if (fileStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return loadedPlaylist;
				}
				final long age = now - fileStore.timestamp;
				// A timestamp later than now gives a negative age, which also counts as stale; a
				// maxAge of 0 or less skips the check.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return loadedPlaylist;
				}
				// AudioService is told here, before onHandleIntent's cancel check, so it can
				// receive a playlist even when the job then reports CANCELLED_LOADING.
				loadedPlaylist = fileStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(loadedPlaylist);
			}
			return loadedPlaylist;
		} catch (final FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Reads the last status persisted by setStatus from any context, returning UNKNOWN when
	 * nothing has been stored. The stored string must be an enum name, as saveStatus writes it,
	 * for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(final ContextWrapper c) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = c.getSharedPreferences(Radio76330_PlaylistManager.PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(Radio76330_PlaylistManager.PREF_STATUS)) {
				readStatus = PlaylistStatus.valueOf(prefs.getString(Radio76330_PlaylistManager.PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return readStatus;
	}
	/**
	 * Matches the leading part of the ACTION_ and BROADCAST_ strings, not the EXTRA_ keys.
	 */
	public static String getPrefix() {
		return "com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.";
	}

	static void setLoadedPlaylist(final Playlist newPlaylist) {
		loadedPlaylist = newPlaylist;
	}

	/**
	 * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
	 * before anything is written. Otherwise a loader wrapping the playlist writes it, followed by
	 * SAVED and a saved broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces fileStore so onDestroy can see this loader; onDestroy leaves it untouched while
		// status is SAVING.
		fileStore = new Playlist.PlaylistLoader(playlist);
		if (fileStore == null) { return; }
		try {
			fileStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (final IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Assigned in onCreate; every broadcast helper depends on it, and its broadcasts stay inside
	 * the app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Callers set the status before calling broadcastError, because that helper copies this field
	 * into the STATUS extra.
	 */
	private void setStatus(final PlaylistStatus ps) {
		status = ps; // for broadcasts
		saveStatus(Radio76330_PlaylistManager.PREF_STATUS, ps); // for clients
	}

	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(Radio76330_PlaylistManager.BROADCAST_PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio76330_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences state = getSharedPreferences(Radio76330_PlaylistManager.PREF_FILE_NAME, Context.MODE_PRIVATE);
		if (state != null) {
			final SharedPreferences.Editor editor = state.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Receivers get the current status name, plus the filename and playlist id only when they are
	 * non-null. For example, EXPAND errors pass no filename.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Radio76330_PlaylistManager.BROADCAST_ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio76330_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) { intent.putExtra(Radio76330_PlaylistManager.EXTRA_FILENAME, filename); }
		if (playlistId != null) { intent.putExtra(Radio76330_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId); }
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(final ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper c) {
		final PlaylistStatus ps = readStatus(c);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper c) {
		final PlaylistStatus ps = readStatus(c);
		return ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader in the middle of a save is left running. A pending or running load is marked
		// CANCELLED, which loadPlaylist checks through isCancelled.
		if (status != PlaylistStatus.SAVING && fileStore != null && (fileStore.isRunning() || fileStore.isPending())) {
			fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent aIntent) {
		if (aIntent != null) {
			final String action = aIntent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is persisted before the filename is validated, so clients polling
				// isLoading see the job at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = aIntent.getStringExtra(Radio76330_PlaylistManager.EXTRA_FILENAME);
				// Without the extra, the age limit is one day; newLoadIntent always sets the
				// extra.
				final long maxAge = aIntent.getLongExtra(Radio76330_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, Radio76330_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked whatever loadPlaylist returned, so a cancel flagged during the load wins
				// over both a loaded playlist and a failure.
				if (cancelled || (fileStore != null && fileStore.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent intent = new Intent();
						intent.setAction(Radio76330_PlaylistManager.BROADCAST_PLAYLIST_LOADED_ACTION);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before sending, so a receiver calling getLoadedPlaylist already
						// gets the new playlist.
						setLoadedPlaylist(playlist);
						intent.putExtra(Radio76330_PlaylistManager.EXTRA_FILENAME, filename);
						intent.putExtra(Radio76330_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intent);
					}
				} else {
					final Intent intent = new Intent();
					intent.setAction(Radio76330_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED_ACTION);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING.
					intent.putExtra(Radio76330_PlaylistManager.EXTRA_STATUS, status.name());
					intent.putExtra(Radio76330_PlaylistManager.EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist is currently held; a prior LOAD or setLoadedPlaylist
				// must have supplied it.
				final Playlist playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// Each of the four ids must name a string-array resource; a missing extra yields
				// 0, which is not a resource id.
				final int filesResourceId = aIntent.getIntExtra(Radio76330_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = aIntent.getIntExtra(Radio76330_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = aIntent.getIntExtra(Radio76330_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = aIntent.getIntExtra(Radio76330_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = aIntent.getStringExtra(Radio76330_PlaylistManager.EXTRA_FILENAME);
				// A null filename passes the empty-string test, so saving can still be requested.
				// With filename null and the flag true, savePlaylist reports ERROR_SAVING after
				// the EXPANDED broadcast.
				final boolean saveExpandedPlaylist = !("".equals(filename)) && aIntent.getBooleanExtra(Radio76330_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// Keeps the id and name and copies author, category, description and image
						// URL from the loaded playlist; only the tracks come from the resource
						// arrays.
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions = resources.getStringArray(descriptionsResourceId);
							final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
							final Playlist.PlaylistBuilder builder = expander;
							builder.author = playlist.author;
							builder.category = playlist.category;
							builder.description = playlist.description;
							builder.imageUrl = playlist.imageUrl;
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that reached the builder during addTracks or build takes priority even
				// when a playlist was produced.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is notified before the expanded broadcast goes out and before
					// the static playlist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						final Intent intent = new Intent();
						intent.setAction(Radio76330_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED_ACTION);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						setLoadedPlaylist(expandedPlaylist);
						intent.putExtra(Radio76330_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(intent);
					}
					if (saveExpandedPlaylist) {
						// Runs in the same job after the EXPANDED broadcast, moving the status on
						// to SAVING and then to SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever playlist is currently held; with none held, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist,
						aIntent.getStringExtra(Radio76330_PlaylistManager.EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (fileStore != null) { fileStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
				if (expander != null) { expander.cancel(); }
				stopSelf();
			}
		}
		// Every intent, CANCEL included, is still passed on to be queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String ACTION_LOAD = "com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED_ACTION = "com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED_ACTION = "com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED_ACTION = "com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED_ACTION = "com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR_ACTION = "com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String EXTRA_FILES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * The one extra key that is public; it lets receivers read the playlist id from the loaded,
	 * expanded and error broadcasts.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";
	/**
	 * Key in the PREF_FILE_NAME preferences under which setStatus stores the status name.
	 */
	private static final String PREF_STATUS = "STATUS";

	private static final String PREF_FILE_NAME = "com.qualato.Heavy.Metal.Radio.Radio76330.PlaylistManager";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, or one day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
}
