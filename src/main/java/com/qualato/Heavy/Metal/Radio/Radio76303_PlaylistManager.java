/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome by local broadcast and persists a PlaylistStatus in private shared
 * preferences, so other components can poll it through the static helpers without a service
 * instance. A load reads a file through Playlist.PlaylistLoader and, if the file is young enough,
 * keeps the result in the static loadedPlaylist. An expand rebuilds that stored playlist with
 * tracks from string-array resources and can then save it, and a save writes loadedPlaylist to a
 * file, so both need a prior successful load or setLoadedPlaylist call. Cancel intents are acted
 * on in onStartCommand on the main thread, which flags the loader and builder the worker is using.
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

public class Radio76303_PlaylistManager extends IntentService
{
	public static final String KEY_PREFIX    = "com.qualato.Heavy.Metal.Radio.Radio76303.PlaylistManager.";
	private static final String PREFS_NAME   = "com.qualato.Heavy.Metal.Radio.Radio76303.PlaylistManager";
	/**
	 * Actions and broadcast names share KEY_PREFIX, while extras use the separate EXTRA_PREFIX
	 * below.
	 */
	public static final String INTENT_PREFIX = KEY_PREFIX;
	public static final String ACTION_SAVE   = INTENT_PREFIX + "action.SAVE";
	public static final String ACTION_LOAD   = INTENT_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";
	// Extras use a prefix without the "Radio76303." part
	private static final String EXTRA_PREFIX = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.";
	public static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String BROADCAST_PREFIX = INTENT_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	/**
	 * Assigned in onCreate; every broadcast helper dereferences it, so none may run before
	 * onCreate.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Written on the worker thread and read in onDestroy and the broadcast helpers, hence
	 * volatile; it mirrors the value persisted under the "STATUS" key.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced for each load or save and read from the main thread by onStartCommand and onDestroy
	 * so they can cancel whichever one is in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent in onStartCommand; onHandleIntent checks it after a load and
	 * before an expand.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance and is shared through
	 * getLoadedPlaylist and setLoadedPlaylist; expand and save both read it.
	 */
	private static Playlist loadedPlaylist;

	public Radio76303_PlaylistManager()
	{
		super("Radio76303_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age; without this extra
	 * onHandleIntent would apply its 24-hour default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context,
										  Radio76303_PlaylistManager.class);

		intent.putExtra(EXTRA_FILE_NAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, too old, or the load is cancelled or
	 * fails. A cancelled load leaves the status unchanged; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename,
								  final long maxAgeMS)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if(loader != null)
			try
			{
				// The start time is taken before loading, so a file's age is measured from when
				// the request began rather than from when reading finished.
				final long startMS = System.currentTimeMillis();
				loader.load(this, filename);

				// A cancelled load sets no status here; onHandleIntent sees loader.isCancelled()
				// and records CANCELLED_LOADING itself.
				if(!(loader.isCancelled() || loader.hasFailed()))
				{
					// For example, timestamp 1,000 ms before start gives ageMS 1,000, which passes
					// a 86,400,000 ms limit and yields FRESH; a timestamp after start gives a
					// negative age, which is STALE unless maxAgeMS is 0 or less.
					final long ageMS = startMS - loader.timestamp;

					if(maxAgeMS <= 0 ||
					   (ageMS >= 0 && ageMS <= maxAgeMS))
					{
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(final FileNotFoundException fnf)
			{
				// This catch must stay before the IOException one because FileNotFoundException is
				// its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(final IOException x)
			{
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus from any instance; valueOf
	 * throws IllegalArgumentException if the stored string is not a constant name, and values
	 * written by saveStatus use name().
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
				contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if(prefs != null)
		{
			// Must match the key setStatus passes to saveStatus.
			final String key = "STATUS";

			if(prefs.contains(key))
				status = PlaylistStatus.valueOf(prefs.getString(key, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getKeyPrefix()
	{ return KEY_PREFIX; }

	static void setLoadedPlaylist(final Playlist loadedPlaylist)
	{ Radio76303_PlaylistManager.loadedPlaylist = loadedPlaylist; }

	/**
	 * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING plus an
	 * error broadcast, whose filename may be null; success sets SAVED and then broadcasts.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		boolean playlistSaved = false;

		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if(loader != null)
				try
				{
					loader.save(this, filename);
					playlistSaved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch(final IOException x)
				{ x.printStackTrace(); }
		}

		if(!playlistSaved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Callers set the status before calling broadcastError, because the broadcast reads this field
	 * for EXTRA_STATUS.
	 */
	private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

	private void broadcastPlaylistSaved(final String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE_NAME, filename);
		broadcaster.sendBroadcast(intent);
	}

    private void saveStatus(final String statusID, final PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if(prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();

            if(prefsEditor != null)
            {
                prefsEditor.putString(statusID, status.name());
                // commit writes synchronously, so the status is on disk before the next step of
                // the worker runs.
                prefsEditor.commit();
            }
        }
    }

	private void broadcastError(final String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which step failed from the status, for example NOT_FOUND versus
		// ERROR_SAVING.
		intent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
			intent.putExtra(EXTRA_FILE_NAME, filename);

		if(playlistID != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{ return loadedPlaylist; }

	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;

	}

	static boolean isSavingOrExpanding(final ContextWrapper applicationContext)
	{
		final PlaylistStatus status = getStatus(applicationContext);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; a loader is marked cancelled by setting its state
		// directly, and a pending or running builder is cancelled.
		if(status != PlaylistStatus.SAVING &&
		   loader != null &&
		   (loader.isRunning() || loader.isFinished()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

		if(expander != null &&
		   (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				// Persisted first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				// The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);

				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMS);

					// Cancellation wins even when a playlist was read; a cancelled builder left
					// from an earlier expand also counts here.
					if(cancelled ||
					   (loader != null && loader.isCancelled()) ||
					   (this.expander != null && this.expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							Intent brIntent = new Intent();
							brIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							brIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending, so a receiver calling getLoadedPlaylist sees
							// the new playlist.
							loadedPlaylist = playlist;
							brIntent.putExtra(EXTRA_FILE_NAME, filename);
							brIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(brIntent);
						}
					}
					else
					{
						Intent brIntent = new Intent();
						brIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						brIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						brIntent.putExtra(EXTRA_STATUS, status.name());
						brIntent.putExtra(EXTRA_FILE_NAME, filename);
						broadcaster.sendBroadcast(brIntent);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Taken once so the whole expand works on one playlist even if loadedPlaylist is
				// replaced meanwhile.
				final Playlist original = loadedPlaylist;
				if(original != null)
				{
					Playlist expanded = null;
					final String playlistID = original.id;
					// Each id must name a string-array resource; 0 is what an absent extra yields.
					final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
					// A null filename passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// The cancel flag is checked once before building; a cancel that arrives later
					// is caught through expander.isCancelled() below.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					}
					else if(original != null)
					{
						final Resources playlists = getResources();

						if(playlists != null)
						{
							// The builder keeps the original id and folder, and the lines below
							// copy source, name, description and type, so only the tracks come
							// from the four resource arrays.
							expander = new Playlist.PlaylistBuilder(original.id,
															  original.folder);

							if(expander != null)
							{
								final String[] files = playlists.getStringArray(filesResID);
								final String[] titles = playlists.getStringArray(titlesResID);
								final String[] descriptions = playlists.getStringArray(descriptionsResID);
								final String[] trackTypes = playlists.getStringArray(trackTypesResID);
								final Playlist.PlaylistBuilder builder = expander;
								builder.source = original.source;
								builder.name = original.name;
								builder.description = original.description;
								builder.type = original.type;
								expanded = builder.addTracks(files, titles, descriptions, trackTypes)
												  .build();
							}
						}
					}

					// Checked after build because onStartCommand or onDestroy may cancel the
					// builder while it works.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else if(expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);

						if(expanded != null)
						{
							Intent brIntent = new Intent();
							brIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							brIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// loadedPlaylist becomes the expanded playlist, so a later save or
							// expand uses it.
							loadedPlaylist = expanded;
							brIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcaster.sendBroadcast(brIntent);
						}

						// savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so after this
						// the persisted status is no longer EXPANDED.
						if(saveAfterExpanding)
							savePlaylist(expanded, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				}
				else
				{
					// With no loaded playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
				// savePlaylist also sets SAVING; a null loadedPlaylist ends in ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches work that
	 * onHandleIntent is already doing; the cancel intent is still queued by super and does nothing
	 * there.
	 */
	@Override
	public int onStartCommand(final Intent intent,
							  final int flags,
							  final int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

				if(expander != null)
					expander.cancel();

				// stopSelf() with no start id stops the service, and onDestroy then cancels any
				// loader or builder still active.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
