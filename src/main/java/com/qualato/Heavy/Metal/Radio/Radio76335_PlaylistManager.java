/*
 * Loads, expands and saves a Playlist on the IntentService worker thread. It reports each outcome
 * as a local broadcast and writes every PlaylistStatus change to a private SharedPreferences file,
 * which other components read through the static getStatus and is* helpers. onHandleIntent
 * dispatches on the action. LOAD reads a file and publishes it as the static current playlist.
 * EXPAND rebuilds that current playlist from string-array resources and can then save it. SAVE
 * writes the current playlist to a file. EXPAND and SAVE therefore need a playlist set by an
 * earlier LOAD or by setCurrentPlaylist. CANCEL is handled in onStartCommand on the calling
 * thread, so it can reach work already running on the worker thread.
 */
package com.qualato.Heavy.Metal.Radio;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio76335_PlaylistManager extends IntentService {

	private final static String PACKAGE_NAME = "com.qualato.Heavy.Metal.Radio";
	/**
	 * Prefix for the action and broadcast names; the extra keys below are built from PACKAGE_NAME
	 * and ".PlaylistManager." instead.
	 */
	public static String getPrefix () { return "com.qualato.Heavy.Metal.Radio.Radio76335.PlaylistManager."; }

	/**
	 * Name of the preferences file; its only key, STATUS, holds the enum name of the latest
	 * status.
	 */
	private static final String PREFERENCES_NAME = PACKAGE_NAME + ".Radio76335.PlaylistManager";

	public static final String ACTION_EXPAND = getPrefix () + "action.EXPAND";
	public static final String ACTION_LOAD = getPrefix () + "action.LOAD";
	public static final String ACTION_SAVE = getPrefix () + "action.SAVE";
	public static final String ACTION_CANCEL = getPrefix () + "action.CANCEL";

	public static final String PLAYLIST_LOADED_BROADCAST = getPrefix () + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = getPrefix () + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ERROR_BROADCAST = getPrefix () + "broadcast.ERROR";
	/**
	 * The expanded and saved broadcast names are private, so receivers outside this class cannot
	 * refer to them through these constants.
	 */
	private static final String PLAYLIST_EXPANDED_BROADCAST = getPrefix () + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST = getPrefix () + "broadcast.PLAYLIST_SAVED";

	private static final String STATUS = "STATUS";	

	public static final String STATUS_EXTRA = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";	
	public static final String FILENAME_EXTRA = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";	
	public static final String MAX_AGE_MILLISECONDS_EXTRA = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String SAVE_AFTER_EXPANDING_EXTRA = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";	
	public static final String PLAYLIST_ID_EXTRA = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * These resource-id extras are read as ints, and an absent extra reads as 0.
	 */
	private static final String FILES_RESOURCE_ID_EXTRA = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RESOURCE_ID_EXTRA = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RESOURCE_ID_EXTRA = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RESOURCE_ID_EXTRA = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Static, so the current playlist outlives any one service instance and is shared with the
	 * static accessors.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read
	 * their status extra from it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Radio76335_PlaylistManager () { super (Radio76335_PlaylistManager.class.getSimpleName ()); }

	static Intent newLoadIntent (final Context context, final String filename) {
		final Intent intent = new Intent (ACTION_LOAD, null, context, Radio76335_PlaylistManager.class);
		intent.putExtra (FILENAME_EXTRA, filename);
		// A max age of 0 turns off the staleness check, because loadPlaylist only tests age when
		// it is greater than 0.
		intent.putExtra (MAX_AGE_MILLISECONDS_EXTRA, 0L);

		return intent;
	}

	/**
	 * Returns null on cancel, failure, staleness, a missing file or an IOException. Failure,
	 * stale, not-found and IO cases set their own status; cancel leaves it for the caller to
	 * check. The loader is kept in a field so that a cancel request or onDestroy can reach it.
	 */
	private Playlist loadPlaylist (final String filename, final long age) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader ();
		if (loader == null)
			return playlist;

		try {
			// Taken before load runs, so time spent loading does not count toward the playlist's
			// age.
			final long now = System.currentTimeMillis ();
			loader.load (this, filename);

			if (loader.hasFailed ())
				setStatus (PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled () || loader.hasFailed ())
				return playlist;

			// Example: with age 86400000 (one day) and a loader timestamp two days old, loaderAge
			// is 172800000, which exceeds age, so the result is STALE. A timestamp in the future
			// gives a negative loaderAge and is also treated as stale.
			final long loaderAge = now - loader.timestamp;
			if (age > 0 && (loaderAge < 0 || loaderAge > age)) {
				setStatus (PlaylistStatus.STALE);
				return playlist;
			}			

			playlist = loader.getPlaylist (this);
			setStatus (PlaylistStatus.FRESH);

			// AudioService gets the playlist here, before the caller stores it as current and
			// broadcasts.
			AudioService.onPlaylistLoaded (playlist);

			return playlist;
		} catch (FileNotFoundException e) {
			setStatus (PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace ();
			setStatus (PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored string is not an enum name.
	 */
	static PlaylistStatus getStatus (final ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		final SharedPreferences preferences = cw.getSharedPreferences (PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains (STATUS))
			status = PlaylistStatus.valueOf (preferences.getString (STATUS, PlaylistStatus.UNKNOWN.name ()));
			
		return status;
	}

	static void setCurrentPlaylist (final Playlist playlist) { currentPlaylist = playlist; }

	/**
	 * A null playlist, a null filename or an empty filename all fall through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist (final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals (filename)) {
			// While the status is SAVING, onDestroy leaves the loader running so the write can
			// finish.
			setStatus (PlaylistStatus.SAVING);

			// Replaces the loader field with one wrapping this playlist, so a later cancel or
			// onDestroy acts on the save.
			loader = new Playlist.PlaylistLoader (playlist);
			if (loader == null) return;

			try {
				loader.save (this, filename);
				setStatus (PlaylistStatus.SAVED);
				broadcastSaved (filename);

				return;
			} catch (IOException e) { e.printStackTrace (); }
		}

		setStatus (PlaylistStatus.ERROR_SAVING);
		broadcastError (filename, null);
	}

	private void setStatus (final PlaylistStatus status) {
		this.status = status;
		putStatus (STATUS, status);
	}

	private void broadcastSaved (final String filename) {
		final Intent intent = new Intent ();
		intent.setAction (PLAYLIST_SAVED_BROADCAST);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		intent.putExtra (FILENAME_EXTRA, filename);
        broadcaster.sendBroadcast (intent);
	}

	private void putStatus (final String key, final PlaylistStatus status) {
		final SharedPreferences preferences = getSharedPreferences (PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences == null) return;

		final SharedPreferences.Editor editor = preferences.edit ();
		if (editor == null) return;

		editor.putString (key, status.name ());
		// commit writes synchronously, so the new status is readable through getStatus before any
		// broadcast that follows.
		editor.commit ();
	}

	private void broadcastError (final String filename, final String playlistId) {
		final Intent intent = new Intent ();
		intent.setAction (ERROR_BROADCAST);
		intent.addCategory (Intent.CATEGORY_DEFAULT);
		// The status extra lets receivers tell which failure or cancellation produced the error.
		intent.putExtra (STATUS_EXTRA, status.name ());
		if (filename != null) intent.putExtra (FILENAME_EXTRA, filename);
		if (playlistId != null) intent.putExtra (PLAYLIST_ID_EXTRA, playlistId);
        broadcaster.sendBroadcast (intent);
	}

	static Playlist getCurrentPlaylist () { return currentPlaylist; }

	static boolean isExpanding (final ContextWrapper cw) {
		return getStatus (cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading (final ContextWrapper cw) {
		final PlaylistStatus status = getStatus (cw);
		// EXPANDING counts as loading here, and isSaving below also counts it as saving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving (final ContextWrapper cw) {
		final PlaylistStatus status = getStatus (cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate () {
		super.onCreate ();
		// Every broadcast goes through this LocalBroadcastManager, so only receivers in the same
		// process get them.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance (this);
	}

	@Override
	public void onDestroy () {
		// Cancels the loader by writing its state directly, except while saving.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning () || loader.isPending ()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		if (expander != null && (expander.isRunning () || expander.isPending ()))
			expander.cancel ();
		super.onDestroy ();
	}

	@Override
	protected void onHandleIntent (final Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction ();

		if (ACTION_LOAD.equals (action)) {
			setStatus (PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra (FILENAME_EXTRA);
			// When the extra is absent the maximum age defaults to one day; newLoadIntent always
			// sets it to 0.
			final long age = intent.getLongExtra (MAX_AGE_MILLISECONDS_EXTRA, AlarmManager.INTERVAL_DAY);

			if (filename == null || "".equals (filename)) {
				setStatus (PlaylistStatus.ERROR_LOADING);
				broadcastError (filename, null);
				return;
			}

			final Playlist playlist = loadPlaylist (filename, age);

			// Loading was cancelled by a cancel request, the loader or the expander
			if (cancelled || (loader != null && loader.isCancelled ()) || (expander != null && expander.isCancelled ())) {
				setStatus (PlaylistStatus.CANCELLED_LOADING);
				broadcastError (filename, null);
				return;
			}

			if (playlist == null) {
				final Intent intentToBroadcast = new Intent ();
				intentToBroadcast.setAction (PLAYLIST_NOT_LOADED_BROADCAST);
				intentToBroadcast.addCategory (Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING.
				intentToBroadcast.putExtra (STATUS_EXTRA, status.name ());
				intentToBroadcast.putExtra (FILENAME_EXTRA, filename);
		        broadcaster.sendBroadcast (intentToBroadcast);
		        return;
			}

			if (playlist != null) {
				final Intent intentToBroadcast = new Intent ();
				intentToBroadcast.setAction (PLAYLIST_LOADED_BROADCAST);
				intentToBroadcast.addCategory (Intent.CATEGORY_DEFAULT);

				// Stored before the broadcast is sent, so receivers calling getCurrentPlaylist see
				// the new playlist.
				setCurrentPlaylist (playlist);

				intentToBroadcast.putExtra (FILENAME_EXTRA, filename);
				intentToBroadcast.putExtra (PLAYLIST_ID_EXTRA, playlist.id);
		        broadcaster.sendBroadcast (intentToBroadcast);
			}

			return;
		}

		if (ACTION_EXPAND.equals (action)) {
			setStatus (PlaylistStatus.EXPANDING);

			// getStringArray throws Resources.NotFoundException for an id that does not exist,
			// which includes the default 0.
			final int filesResourceId = intent.getIntExtra (FILES_RESOURCE_ID_EXTRA, 0);
			final int titlesResourceId = intent.getIntExtra (TITLES_RESOURCE_ID_EXTRA, 0);
			final int descriptionsResourceId = intent.getIntExtra (DESCRIPTIONS_RESOURCE_ID_EXTRA, 0);
			final int trackTypesResourceId = intent.getIntExtra (TRACK_TYPES_RESOURCE_ID_EXTRA, 0);

			final Playlist playlist = getCurrentPlaylist ();

			if (playlist == null) {
				setStatus (PlaylistStatus.ERROR_EXPANDING);
				broadcastError (null, null);
				return;
			}

			// Captured up front so the error broadcasts below can name the playlist.
			final String playlistId = playlist.id;

			final Playlist expandedPlaylist;
			final String filename = intent.getStringExtra (FILENAME_EXTRA);
			// A null filename passes the empty-string check. With the flag set, savePlaylist then
			// receives null and reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals (filename) && intent.getBooleanExtra (SAVE_AFTER_EXPANDING_EXTRA, false);
			if (cancelled) {
				setStatus (PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError (null, playlist.id);
				return;
			} else if (playlist != null) {
				final Resources res = getResources ();
				if (res != null) {
					// The result keeps only the current playlist's id, name and the metadata
					// copied below, plus the tracks from the resource arrays; the current
					// playlist's own tracks are not passed in.
					expander = new Playlist.PlaylistBuilder (playlist.id, playlist.name);
					if (expander != null) {
						final String[] files = res.getStringArray (filesResourceId);
						final String[] titles = res.getStringArray (titlesResourceId);
						final String[] descriptions = res.getStringArray (descriptionsResourceId);
						final String[] trackTypes = res.getStringArray (trackTypesResourceId);

						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.category = playlist.category;
						expander.imageUrl = playlist.imageUrl;
						expandedPlaylist = expander.addTracks (files, titles, descriptions, trackTypes).build ();

					} else
						expandedPlaylist = null;
				} else
					expandedPlaylist = null;
			} else
				expandedPlaylist = null;

			// Expansion was cancelled while it ran
			if (expander != null && expander.isCancelled ()) {
				setStatus (PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError (null, playlistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus (PlaylistStatus.EXPANDED);
				// AudioService is told first, then the expanded playlist replaces the current one
				// and is broadcast.
				AudioService.onPlaylistExpanded (expandedPlaylist);

				if (expandedPlaylist != null) {
					final Intent intentToBroadcast = new Intent ();
					intentToBroadcast.setAction (PLAYLIST_EXPANDED_BROADCAST);
					intentToBroadcast.addCategory (Intent.CATEGORY_DEFAULT);

					setCurrentPlaylist (expandedPlaylist);

					intentToBroadcast.putExtra (PLAYLIST_ID_EXTRA, expandedPlaylist.id);
			        broadcaster.sendBroadcast (intentToBroadcast);
				}

				// The save runs after the expanded broadcast, so the status moves on to SAVING and
				// then SAVED or ERROR_SAVING.
				if (saveAfterExpanding) savePlaylist (expandedPlaylist, filename);
			} else {
				setStatus (PlaylistStatus.ERROR_EXPANDING);
				broadcastError (null, playlistId);
			}

			return;
		}

		if (ACTION_SAVE.equals (action)) {
			setStatus (PlaylistStatus.SAVING);
			savePlaylist (getCurrentPlaylist (), intent.getStringExtra (FILENAME_EXTRA));
			return;
		}

		// Cancel work is done in onStartCommand; when the queued intent arrives here there is
		// nothing left to do.
		if (ACTION_CANCEL.equals (action)) {
			return;
		}
	}

	@Override
	public int onStartCommand (final Intent intent, final int flags, final int startId) {
		// Runs on the main thread before the intent is queued, so a load or expansion in progress
		// on the worker thread can be stopped. stopSelf then ends the service once the queue
		// drains.
		if (intent != null && ACTION_CANCEL.equals (intent.getAction ())) {
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

			if (expander != null)
				expander.cancel ();

			stopSelf ();
		}
		return super.onStartCommand (intent, flags, startId);
	}
}
