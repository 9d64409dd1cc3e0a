/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the action: LOAD
 * reads a file through a PlaylistLoader, EXPAND rebuilds the current playlist with tracks taken
 * from string-array resources, and SAVE writes the current playlist. The static currentPlaylist
 * links the steps: a successful load or expand replaces it, and expand and save read it, so a load
 * (or setCurrentPlaylist) has to come first. Every step records a PlaylistStatus both in the field
 * and in SharedPreferences, so other components can poll it through readStatus and the is*
 * helpers. CANCEL is handled in onStartCommand on the main thread, which flags the running loader
 * or builder instead of waiting behind it in the queue.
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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio76305_PlaylistManager extends IntentService {
	/**
	 * Also names the SharedPreferences file that holds the persisted status, and is the prefix for
	 * every action and broadcast string.
	 */
	static final String PLAYLIST_MANAGER_PACKAGE = "com.qualato.Heavy.Metal.Radio.Radio76305.PlaylistManager";
	static final String INTENT_EXTRA = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.";
	/**
	 * LOAD falls back to one day (86400000 ms) when this extra is absent; createLoadIntent sets 0,
	 * which turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = INTENT_EXTRA + "MAX_AGE_MILLISECS";
	/**
	 * The four resource-id extras default to 0 when missing, which is not a valid resource id, so
	 * an EXPAND intent must supply all four for getStringArray to succeed.
	 */
	public static final String EXTRA_FILES_RES_ID = INTENT_EXTRA + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = INTENT_EXTRA + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = INTENT_EXTRA + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = INTENT_EXTRA + "TRACK_TYPES_RES_ID";
	/**
	 * Ignored when EXTRA_FILENAME is the empty string; a null filename still lets the save run,
	 * and savePlaylist then ends in ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = INTENT_EXTRA + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILENAME = INTENT_EXTRA + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = INTENT_EXTRA + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = INTENT_EXTRA + "STATUS";

	//actions
	private static final String ACTION_PREFIX = PLAYLIST_MANAGER_PACKAGE + ".action.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	/**
	 * onHandleIntent ignores this action because onStartCommand has already acted on it.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
	//broadcasts
	private static final String BROADCAST_PREFIX = PLAYLIST_MANAGER_PACKAGE + ".broadcast.";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Volatile because onStartCommand and onDestroy set its state on the main thread while the
	 * worker thread is using it. savePlaylist also stores its writer here.
	 */
	private volatile Playlist.PlaylistLoader reader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * The last status set by this instance; broadcastError and the NOT_LOADED broadcast send its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives this instance (the IntentService stops itself once its queue is
	 * empty) and stays readable through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by CANCEL and not cleared anywhere here, so later LOAD and EXPAND intents on this
	 * instance are treated as cancelled.
	 */
	private volatile boolean cancelled;

	public Radio76305_PlaylistManager() {
		super("Radio76305_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio76305_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_PACKAGE + ".";
	}

	/**
	 * Loads the playlist stored under the given filename. A positive maxAgeMillisecs
	 * rejects a playlist older than that as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Stored in the field before reading so that a CANCEL arriving on the main thread can mark
        // this loader cancelled partway through.
        reader = new Playlist.PlaylistLoader();

		Playlist playlist = null;
		if (reader != null) {
			try {
				long start = System.currentTimeMillis();
				reader.load(this, filename);

				// A failed read sets ERROR_LOADING; a cancelled one is reported as
				// CANCELLED_LOADING by the caller. Both return null.
				if (!reader.isCancelled() && !reader.hasFailed()) {
					// Example: with a maximum age of 86400000 and a file stamped 90000000 ms
					// before start, age exceeds the limit and the result is STALE and null. A
					// timestamp later than start gives a negative age, which is also treated as
					// stale.
					long age = start - reader.timestamp;
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = reader.getPlaylist(this);

						setStatus(PlaylistStatus.FRESH);

						// AudioService is notified before onHandleIntent replaces currentPlaylist
						// and sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (reader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch has to come before the IOException catch; FileNotFoundException is a
				// subclass, so the order is what lets NOT_FOUND be reported.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus val) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PACKAGE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, val.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reads only the persisted value and returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PACKAGE, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			retStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retStatus;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the reader field holds the writer, so it is left alone; otherwise
		// an unfinished load is marked cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING && reader != null && (reader.isRunning() || reader.isPending())) {
			reader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
			final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
				// Persisted before the filename check so that isLoading reports true for the whole
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A CANCEL may arrive during the read. Any of these flags turns the outcome
					// into CANCELLED_LOADING plus an ERROR broadcast, even when a playlist was
					// read.
					if (!cancelled &&
							(reader == null || !reader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast so that receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A null or empty filename ends as ERROR_LOADING without touching the file
					// system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// A snapshot of the shared playlist; without an earlier load it is null, and the
				// request ends as ERROR_EXPANDING.
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					final boolean saveAfterExpanding = !"".equals(filename) ?
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
					Playlist expanded = null;
					// Checked once before building; a cancel that arrives during the build is
					// caught through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							//get a fresh PlaylistBuilder based on the current Playlist
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] types = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.source = playlist.source;
								expander.type = playlist.type;
								expander.version = playlist.version;
								expanded = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// The cancel check comes first, so a build cancelled partway is reported as
					// CANCELLED_EXPANDING even if build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expanded;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs after the EXPANDED broadcast, so status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING, and each step
						// sends its own broadcast.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
            } else if (ACTION_SAVE.equals(action)) {
				// Saves whatever is current; a null playlist or filename makes savePlaylist report
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
                final String filename  = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
        	}
        }
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, which is why a cancel can
		// reach the job now running in onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (reader != null) {
				reader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued by the superclass and reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Success returns right after the SAVED broadcast. Every other path, whether a null playlist,
	 * a null or empty filename or an IOException, falls through to ERROR_SAVING and an ERROR
	 * broadcast.
	 */
	private void savePlaylist(Playlist pList, String filename) {
		if (pList != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			reader = new Playlist.PlaylistLoader(pList);
			if (reader != null) {
				try {
					reader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends the current status field, so callers set the status first. The filename and playlist
	 * id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
