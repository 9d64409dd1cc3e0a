package com.qualato.Heavy.Metal.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists in the
 * background and reports the results through local broadcasts.
 */
public class Radio76300_PlaylistManager extends IntentService {

	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// set by cancel intent
	private volatile boolean cancelled;
	// the playlist currently in use
	private static Playlist sPlaylist;
	// get a unique prefix that other classes in our package can use to
	// create their intent names
	public static String getPrefix() {
		// Only a shared prefix. The action and extra strings below are spelled out in full and do
		// not call this method.
		return "com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.";
	}
	// manage loading and saving of playlists
	private volatile Playlist.PlaylistLoader loader;
	// manage building of playlists
	private volatile Playlist.PlaylistBuilder expander;
	// access the class's local broadcast manager
	private LocalBroadcastManager localBroadcastManager;

	// remember the status and write it to the preferences
	private void setStatus(final PlaylistStatus status) {
		// Keeping the status in the preferences as well lets readStatus answer from any
		// ContextWrapper, even when no instance of this service exists.
		this.status = status;
		writeStatusPref("STATUS", status);
	}

	// write a status preference to the shared preferences file
	private void writeStatusPref(final String key, final PlaylistStatus status) {
        // This file name must match the one in readStatus, or the status readers always see
        // UNKNOWN.
        final SharedPreferences prefs = getSharedPreferences(
				"com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next broadcast goes out.
				editor.commit();
			}
		}
	}

	// read a status preference
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		// Returns UNKNOWN when nothing was stored yet. valueOf throws if the stored string is not
		// a PlaylistStatus constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(
				"com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	// try if to see if  expanding is going on
	static boolean isExpanding(final ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	// try to see if  loading is going on
	static boolean isLoading(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		// loading readStatus covers expanding
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	// try to see if  saving is going on
	static boolean isSaving(final ContextWrapper wrapper) {
		final PlaylistStatus status = readStatus(wrapper);
		// saving readStatus covers expanding
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	// broadcast that the playlist was saved
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	// broadcast an error together with the current status
	private void broadcastError(final String filename, final String id) {
		final Intent intent = new Intent();
		intent.setAction("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause from STATUS. Filename and id are added only when they are
		// known.
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	// save the playlist to a file
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename is reported as ERROR_SAVING and nothing is
		// written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return; // --------------------------------------------------------
		}
		setStatus(PlaylistStatus.SAVING);
		// set up for save
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				if (false) {
					throw new IOException();
				}
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	// handle loading a playlist
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist playlist = null;
		// set up
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before the file is read, so time spent reading does not count
				// towards the age.
				final long now = System.currentTimeMillis();
				// read the file
				loader.load(this, filename);
				// see if loading was stopped while waiting
				if (loader.isCancelled() || loader.hasFailed()) {
					// A failed read is recorded as ERROR_LOADING. onHandleIntent then decides
					// between cancelled and not loaded.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null; // stop asap -----------------------------
				}
				final long age = now - loader.timestamp;
				// A maxAge of 0 or less turns off the age check. A timestamp in the future gives a
				// negative age and is also treated as stale. Example: with maxAge 86400000 (24 h),
				// a file written 25 h ago gives age 90000000 and is STALE.
				if (maxAge > 0) {
					if (age < 0 || age > maxAge) {
						// the file is too old to be used
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				// build playlist from read records
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// let the audio service know about the loaded playlist
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// set the playlist currently in use
	static void setLastPlaylist(final Playlist playlist) {
		sPlaylist = playlist;
	}

	static Playlist getLastPlaylist() {
		return sPlaylist;
	}



	public Radio76300_PlaylistManager() {
		super("Radio76300_PlaylistManager");
	}

	// provide an intent to load the playlist from a file in the background,
	// without a limit on the age of the file
	static Intent newLoadIntent(final Context context, final String filename) {
		// MAX_AGE 0 disables the age check. Without this extra, onHandleIntent falls back to
		// 86400000 ms.
		final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.action.LOAD", null, context,
				Radio76300_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra(
				"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
				0L);
		return intent;
	}

	@Override
	public void onCreate() {
		// The broadcast manager must exist before onHandleIntent runs, because every result is
		// sent through it.
		super.onCreate();
		// set up with local context before receiving other intents
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running save is left to finish. Only reads and writes outside SAVING, and any started or
	 * building expansion, are asked to stop.
	 */
	@Override
	public void onDestroy() {
		// if saving, let the save go on
		if (status != PlaylistStatus.SAVING) {
			// stop reading if loading
			if (loader != null) {
				// be nice about requesting a stop
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		// stop expanding
		if (expander != null) {
			// be nice about requesting a stop
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	// handle load, expand, save and cancel requests on the worker thread
	@Override
	protected void onHandleIntent(final Intent intent) {
		Playlist playlist = null;
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so an empty name moves
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
				// A missing extra means a 24 h limit (86400000 ms).
				long maxAge = intent.getLongExtra(
						"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				// The failure is broadcast before return, so the sender gets an ERROR reply for a
				// missing or empty filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return; // --------------------------------------------
				}
				// load the playlist
				playlist = loadPlaylist(filename, maxAge);
				// check bailout
				if (cancelled || loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					// on cancel
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					// broadcast load complete
					broadcastPlaylistLoaded(filename, playlist);
				} else {
					// broadcast load not done
					broadcastNotLoaded(filename);
				}
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// get the current playlist, either the selected one or the
				// last selected one
				playlist = getLastPlaylist();
				if (playlist == null) {
					// if not selected, just quit - don't set the last
					// playlist to anything
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return; // ---------------------------------------
				}
				// get the id of the playlist to expand
				final String id = playlist.id;
				// keep the playlist the expansion starts from
				final Playlist source = playlist;
				// get the resource ids of the build lists
				final int filesId = intent.getIntExtra(
						"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesId = intent.getIntExtra(
						"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsId = intent.getIntExtra(
						"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int typesId = intent.getIntExtra(
						"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				// see if can save, defaults false
				boolean saveAfter = intent.getBooleanExtra(
						"com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				final String filename = intent
						.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
				// Only an empty name turns saving off. A null name keeps saveAfter, and
				// savePlaylist then reports ERROR_SAVING.
				if ("".equals(filename)) {
					// no filename, no saving
					saveAfter = false;
				}
				// expand playlist
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else if (playlist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// set up
						expander = new Playlist.PlaylistBuilder(playlist.id,
								playlist.folder);
						if (expander != null) {
							final String[] filenames = resources
									.getStringArray(filesId);
							final String[] titles = resources
									.getStringArray(titlesId);
							final String[] descriptions = resources
									.getStringArray(descriptionsId);
							final String[] types = resources
									.getStringArray(typesId);
							// copy select options from playlist
							expander.description = playlist.description;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expander.source = playlist.source;
							playlist = expander.addTracks(filenames, titles, descriptions,
                                    types).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}
				// check bailout
				if (expander != null && expander.isCancelled()) {
					// on cancel
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (playlist != null) {
					// AudioService and the broadcast are both given the expanded playlist.
					setStatus(PlaylistStatus.EXPANDED);
					// let the audio service know about the expanded playlist
					AudioService.onPlaylistExpanded(playlist);
					// make the expanded playlist available to following intents
					broadcastPlaylistExpanded(playlist);
					if (saveAfter) {
						// save expanded list
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}

			} else if ("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// get the current playlist (either the selected one or the last
				// selected)
				playlist = getLastPlaylist();
				final String filename = intent
						.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
				// A null last playlist is handled in savePlaylist as ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if ("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.action.CANCEL".equals(action)) {
				// nothing to do; onStartCommand already handled the cancel
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// a worker that is still busy. The flag stays set for the rest of this service instance.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// be nice about requesting a stop
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stop the service
				stopSelf();
			}
		}
		// The CANCEL intent is still queued and later reaches onHandleIntent, which does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	// remember loaded playlist and broadcast it is done
	private void broadcastPlaylistLoaded(final String filename,
			final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// keep the recent playlist
			sPlaylist = playlist;
			intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	// broadcast not loaded and the current status
	private void broadcastNotLoaded(final String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS tells receivers why loading failed: NOT_FOUND, STALE or ERROR_LOADING.
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	// keep the expanded playlist and broadcast it is done
	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			final Intent intent = new Intent();
			intent.setAction("com.qualato.Heavy.Metal.Radio.Radio76300.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// keep the expanded playlist
			sPlaylist = playlist;
			intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			localBroadcastManager.sendBroadcast(intent);
		}
	}

}
