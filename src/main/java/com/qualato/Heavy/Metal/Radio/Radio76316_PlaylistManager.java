/*
 * Runs playlist work in the background: loading a playlist file, expanding the current playlist
 * from string-array resources, and saving it to a file. Each request arrives as an intent and is
 * handled one at a time in onHandleIntent; every outcome is written to shared preferences through
 * setStatus and announced with a local broadcast. The last loaded or expanded playlist is kept in
 * a static field, so other components read it with getCurrentPlaylist after a broadcast. Cancel
 * intents are caught in onStartCommand so they can flag the loader or builder that is working.
 */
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
 * As an IntentService, onHandleIntent runs on a single worker thread and handles queued intents
 * one after another, while onStartCommand and onDestroy run on the main thread.
 */
public class Radio76316_PlaylistManager extends IntentService {

	// IntentService can perform, e.g. ACTION_LOAD_PLAYLIST
	private static final String ACTION_LOAD_PLAYLIST = "com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_PLAYLIST = "com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.action.CANCEL";

	// Broadcasts sent on completion, error or warning
	public static final String BROADCAST_PLAYLIST_LOADED = "com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.broadcast.ERROR";

	// Parameters to get with intent.getStringExtra(), etc
	private static final String EXTRA_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
	/**
	 * Holds the name of a PlaylistStatus value, taken from the status field when the broadcast is
	 * built.
	 */
	public static final String EXTRA_BROADCAST_MESSAGE = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Set in onCreate, which runs before any intent is handled; these broadcasts stay inside the
	 * app's process.
	 */
	private LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives each service instance; written by load, expand and
	 * setCurrentPlaylist, and read by the expand and save actions.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because the main thread reads and writes them in onStartCommand
	 * and onDestroy while the worker thread is using them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load and each save, so it refers to whichever of the two ran last.
	 */
	private volatile Playlist.PlaylistLoader loader; // when loading or saving a playlist
	private volatile Playlist.PlaylistBuilder expander; // when expanding a playlist
	/**
	 * Set only by a cancel intent; checked after a load and before an expand starts.
	 */
	private volatile boolean cancelled;

	// Returns an intent to load a playlist from a file
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio76316_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context,
				Radio76316_PlaylistManager.class);
		intent.putExtra(Radio76316_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old it is; without this extra,
		// onHandleIntent would fall back to one day.
		intent.putExtra(Radio76316_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	// Gets the current full playlist, or null
	static Playlist getCurrentPlaylist() {
		return Radio76316_PlaylistManager.currentPlaylist;
	}

	// Gets the current playlist status
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
				"com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			String key = "STATUS";
			if (sharedPrefs.contains(key)) {
				// The stored string is the enum name written by writeStatus.
				status = PlaylistStatus.valueOf(sharedPrefs.getString(key,
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	// Returns the prefix of this service's actions and broadcasts
	public static String getActionPrefix() {
		return "com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager.";
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return Radio76316_PlaylistManager.readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio76316_PlaylistManager.readStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = Radio76316_PlaylistManager.readStatus(contextWrapper);
		// EXPANDING also counts as saving, because an expand can end by saving the result.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Radio76316_PlaylistManager.currentPlaylist = playlist;
	}

	@Override
	public void onDestroy() {
		// A loader in use for a save is left alone, so a file write in progress is not flagged as
		// cancelled; a pending or running load is marked CANCELLED.
		if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
			if (this.loader.isPending() || this.loader.isRunning()) {
				this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((this.expander != null) && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	public Radio76316_PlaylistManager() {
		// The name given to IntentService is used for its worker thread.
		super("Radio76316_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	// Loads a playlist from a file and returns it, or null
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before the read, so the age check measures from the start of this load.
				long beginTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				// If the header read was cancelled, null is returned and the caller records
				// CANCELLED_LOADING. A failed read is recorded as ERROR_LOADING.
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
					// Example: timestamp 1,000,000 and beginTime 1,050,000 give elapsed 50,000 ms,
					// within the default 86,400,000, so FRESH; a negative elapsed counts as STALE
					// unless maxAgeMs is 0 or less.
					long elapsed = beginTime - this.loader.timestamp;
					if ((maxAgeMs <= 0L) || ((elapsed >= 0L) && (elapsed <= maxAgeMs))) {
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told here; the caller sets currentPlaylist and
						// broadcasts afterwards.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to be reported as NOT_FOUND.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Saves a playlist to a file
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty name ends as ERROR_SAVING with an error broadcast and
		// no write.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, (String) null);
			return;
		}
		// SAVING is written before the write starts, so onDestroy skips the loader and isSaving
		// reports true meanwhile.
		this.setStatus(PlaylistStatus.SAVING);
		// The loader now wraps the playlist to be written, replacing any loader left from a load.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) {
			return;
		}
		try {
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, (String) null);
		}
	}

	// Sets status & writes it to shared preferences
	private void setStatus(PlaylistStatus status) {
		// The field feeds broadcastError and onDestroy, while the preference copy serves the
		// static readStatus callers.
		this.status = status;
		this.writeStatus("STATUS", status);
	}

	// Broadcasts that playlist save is complete
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(Radio76316_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Radio76316_PlaylistManager.EXTRA_FILENAME, filename);
		this.broadcaster.sendBroadcast(broadcast);
	}

	// Stores current status in shared preferences
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = this.getSharedPreferences(
				"com.qualato.Heavy.Metal.Radio.Radio76316.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows is sent.
				editor.commit();
			}
		}
	}

	// Broadcasts any playlist error
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(Radio76316_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The message is the current status, so callers set the status before calling this.
		broadcast.putExtra(Radio76316_PlaylistManager.EXTRA_BROADCAST_MESSAGE, this.status.name());
		if (filename != null) {
			broadcast.putExtra(Radio76316_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Radio76316_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			// Perform action asked for via intent
			if (Radio76316_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {

				// Load a playlist from a file
				// Broadcast if loaded or not
				this.setStatus(PlaylistStatus.LOADING);
				// service will broadcast when done
				String filename = intent.getStringExtra(Radio76316_PlaylistManager.EXTRA_FILENAME);
				// Defaults to one day when the extra is missing; newLoadIntent passes 0 for no
				// limit.
				long maxAgeMs = intent.getLongExtra(
						Radio76316_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L); // 1 day, by default
				if ((filename == null) || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, (String) null);
				} else {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMs);
					// Cancellation is checked first, so a load that was cancelled is reported as
					// CANCELLED_LOADING even if a playlist came back.
					if (this.cancelled || ((this.loader != null) && this.loader.isCancelled())
							|| ((this.expander != null) && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, (String) null);
					} else if (playlist != null) {
						if (playlist != null) {
							// playlist loaded. Broadcast via local intent.
							Intent broadcast = new Intent();
							broadcast.setAction(Radio76316_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before sending, so receivers calling
							// getCurrentPlaylist see the new playlist.
							Radio76316_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(Radio76316_PlaylistManager.EXTRA_FILENAME, filename);
							broadcast.putExtra(Radio76316_PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.id);
							this.broadcaster.sendBroadcast(broadcast);
						}
					} else {
						// playlist not loaded. Broadcast via local intent.
						Intent broadcast = new Intent();
						broadcast
								.setAction(Radio76316_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The message can be STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(Radio76316_PlaylistManager.EXTRA_BROADCAST_MESSAGE,
								this.status.name());
						broadcast.putExtra(Radio76316_PlaylistManager.EXTRA_FILENAME, filename);
						this.broadcaster.sendBroadcast(broadcast);
					}
				}

			} else if (Radio76316_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {

				// Expand an existing playlist
				// Broadcast when finished
				this.setStatus(PlaylistStatus.EXPANDING);
				// Kept outside the branch so the later error broadcasts can name the playlist.
				String playlistId = null;
				Playlist playlist = null;
				// Expanding needs a playlist already held in currentPlaylist, normally from an
				// earlier load.
				Playlist fullPlaylist = Radio76316_PlaylistManager.currentPlaylist;
				if (fullPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError((String) null, (String) null);
				} else {
					playlistId = fullPlaylist.id;
					// Each resource id defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(
							Radio76316_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
							Radio76316_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							Radio76316_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							Radio76316_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(Radio76316_PlaylistManager.EXTRA_FILENAME);
					// True only when the flag extra is true and the name is not empty; a null name
					// still passes this test and is then rejected by savePlaylist as ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename)
							|| !intent.getBooleanExtra(
									Radio76316_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false) ? false
							: true;
					// A cancel that arrived before this point stops the expand before any
					// resources are read.
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError((String) null, fullPlaylist.id);
						return;
					} else if (fullPlaylist != null) {
						Resources resources = this.getResources();
						if (resources != null) {
							// The builder takes the id and folder of the current playlist, and its
							// metadata is copied over below, so only the tracks change.
							this.expander = new Playlist.PlaylistBuilder(fullPlaylist.id,
									fullPlaylist.folder);
							// service will broadcast when done
							if (this.expander != null) {
								// expand it
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								this.expander.description = fullPlaylist.description;
								this.expander.source = fullPlaylist.source;
								this.expander.category = fullPlaylist.category;
								this.expander.imageUrl = fullPlaylist.imageUrl;
								// ...and build the expanded playlist.
								playlist = this.expander.addTracks(files, titles, descriptions,
										trackTypes).build();
							}
						}
					}

					// A builder cancelled from onStartCommand or onDestroy makes the result
					// CANCELLED_EXPANDING, even if build returned a playlist.
					if ((this.expander != null) && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError((String) null, playlistId);
					} else if (playlist != null) {
						// update status
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist, before currentPlaylist is
						// swapped.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							// playlist expanded. Broadcast via local intent.
							Intent broadcast = new Intent();
							broadcast.setAction(Radio76316_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The swap happens only after AudioService has received the expanded
							// playlist.
							Radio76316_PlaylistManager.currentPlaylist = playlist;
							broadcast.putExtra(Radio76316_PlaylistManager.EXTRA_PLAYLIST_ID,
									playlist.id);
							this.broadcaster.sendBroadcast(broadcast);
						}
						// save?
						if (saveAfterExpanding) {
							// Saving comes after the expanded broadcast, so a save produces its
							// own SAVED or error broadcast and moves the status from EXPANDED to
							// SAVING.
							this.savePlaylist(playlist, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError((String) null, playlistId);
					}
				}

			} else if (Radio76316_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {

				// Save an existing playlist
				// Broadcast when finished
				this.setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing filename ends as ERROR_SAVING through the
				// check in savePlaylist.
				this.savePlaylist(Radio76316_PlaylistManager.currentPlaylist,
						intent.getStringExtra(Radio76316_PlaylistManager.EXTRA_FILENAME));

			} else if (Radio76316_PlaylistManager.ACTION_CANCEL_PLAYLIST.equals(action)) {

				// Cancelling is handled in onStartCommand

			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, so a cancel can reach work
		// already running on the worker thread instead of waiting in the queue behind it.
		if ((intent != null)
				&& Radio76316_PlaylistManager.ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			this.cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which cancels the loader and builder again if they are
			// still pending or running.
			this.stopSelf();
		}
		// The cancel intent is still passed to super, which queues it; onHandleIntent then does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
