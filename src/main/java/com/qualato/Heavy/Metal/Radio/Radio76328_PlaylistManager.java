/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving a playlist to a file. Each
 * step records progress through setStatus, which keeps the volatile status field and a copy in
 * private SharedPreferences, so the static helpers such as readStatus and isLoading can query it
 * from any context. Results reach other components as local broadcasts and through the static
 * currentPlaylist, which a successful load or expansion replaces and which expansion and saving
 * read. Cancel intents are acted on in onStartCommand, which sets the cancelled flag and cancels
 * the live loader or builder instead of waiting in the work queue.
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

public class Radio76328_PlaylistManager extends IntentService
{
	/**
	 * ACTION_LOAD is set by the static loadPlaylist builder; ACTION_CANCEL is public because
	 * onStartCommand intercepts it before queuing.
	 */
	private static final String ACTION_LOAD = "com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent through LocalBroadcastManager, so only receivers in this app process
	 * get them.
	 */
	private static final String ACTION_PLAYLIST_LOADED = "com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.broadcast.ERROR";

	/**
	 * The extras use a shorter prefix than the actions, without the Radio76328 segment.
	 */
	private static final String EXTRA_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * EXTRA_STATUS carries status.name() in the not-loaded and error broadcasts.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";
	/**
	 * Private preferences file holding the status under PLAYLIST_STATUS; setStatus writes the
	 * literal "STATUS", which must stay equal to PLAYLIST_STATUS for readStatus to find it.
	 */
	private static final String PREFS_NAME = "com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager";
	private static final String PLAYLIST_STATUS = "STATUS";
	/**
	 * Static, so it outlives a single service instance; getCurrentPlaylist and setCurrentPlaylist
	 * share it with other classes.
	 */
	private static Playlist currentPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read by the worker; nothing in this class
	 * clears it once set.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader for both loading and saving, so the latest operation replaces it;
	 * onStartCommand and onDestroy cancel through its state.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Radio76328_PlaylistManager()
	{
		super("Radio76328_PlaylistManager");
	}

	public static String getActionPrefix()
	{
		// Common prefix of every ACTION_* constant, e.g. prefix plus "action.CANCEL" gives
		// ACTION_CANCEL.
		return "com.qualato.Heavy.Metal.Radio.Radio76328.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isLoading(ContextWrapper context)
	{
		// Reads the persisted status, so it works without a running service instance; EXPANDING
		// counts as loading.
		PlaylistStatus playlistStatus = readStatus(context);

		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Returns UNKNOWN when the key is absent; a stored string that is not an enum constant
		// name makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String statusStr = PlaylistStatus.UNKNOWN.name();
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings != null && settings.contains(PLAYLIST_STATUS))
		{
			statusStr = settings.getString(PLAYLIST_STATUS, statusStr);

			result = PlaylistStatus.valueOf(statusStr);
		}

		return result;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		// EXPANDING also counts as saving, matching the expand path that can end in savePlaylist.
		PlaylistStatus playlistStatus = readStatus(context);

		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Builds an intent that starts this service to load the given file, regardless of its age.
	 */
	static Intent loadPlaylist(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio76328_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the stale check, which only applies when maxAgeMillis > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default of 24 * 60 * 60 * 1000 = 86,400,000 ms applies only when the extra is
				// absent; the static builder always sets 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				if (filename != null && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked after the load; an expander left from an earlier
					// expansion on this instance also counts, and CANCELLED_LOADING overwrites any
					// status loadPlaylist set.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						handleActionLoaded(filename, loadedPlaylist);
					}
					else
					{
						// The not-loaded broadcast carries whatever status loadPlaylist left:
						// STALE, NOT_FOUND or ERROR_LOADING, also when the read failed.
						handleActionNotLoaded(filename);
					}
				}
				else
				{
					// A null or empty filename fails without creating a loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Copies the static field to a local so a concurrent setCurrentPlaylist cannot
				// swap the source mid-expansion.
				Playlist playlistToExpand = currentPlaylist;
				Playlist expandedPlaylist = null;

				if (playlistToExpand != null)
				{
					final String playlistId = playlistToExpand.id;
					// Missing resource ids default to 0, for which getStringArray throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving; a null filename passes this test, and
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						// Returning here skips the final status branches below.
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources res = getResources();

						if (res != null)
						{
							// Kept in a field so onStartCommand or onDestroy can cancel it while
							// addTracks runs.
							expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);

							if (expander != null)
							{
								String[] audioFiles = res.getStringArray(filesResId);
								String[] audioTitles = res.getStringArray(titlesResId);
								String[] audioDescriptions = res.getStringArray(descriptionsResId);
								String[] audioTypes = res.getStringArray(trackTypesResId);
								// Id and name go through the constructor; the remaining metadata
								// is copied from the source playlist.
								expander.description = playlistToExpand.description;
								expander.author = playlistToExpand.author;
								expander.imageUrl = playlistToExpand.imageUrl;
								expander.category = playlistToExpand.category;
								expandedPlaylist = expander.addTracks(audioFiles, audioTitles, audioDescriptions, audioTypes).build();
							}
						}
					}

					// A builder cancelled during building wins over any result it produced.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// When a save follows, the status moves on from EXPANDED to SAVING and
						// then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						
						// This receives the expanded playlist. currentPlaylist
						// is replaced by handleActionExpanded on the next step.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							handleActionExpanded(expandedPlaylist);
						}

						if (saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever currentPlaylist holds now; savePlaylist sets SAVING again itself.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns the playlist only when it loaded, was not cancelled and is fresh; otherwise returns
	 * null with STALE, NOT_FOUND or ERROR_LOADING, or with LOADING left unchanged when the loader
	 * was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// Taken before load, so age is measured from the start of the request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long fileAgeMillis = now - loader.timestamp;

					// Example: max age 86,400,000 ms and a timestamp 25 hours old gives 90,000,000
					// ms, which is stale; a timestamp in the future gives a negative age and is
					// stale too.
					if (maxAgeMillis > 0 && (fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis))
					{
						setStatus(PlaylistStatus.STALE);
						return result;
					}

					result = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before handleActionLoaded sends the broadcast.
					AudioService.onPlaylistLoaded(result);
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void handleActionLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before broadcasting so receivers calling getCurrentPlaylist see the new
			// playlist.
			currentPlaylist = playlist;
			loadedIntent.putExtra(EXTRA_FILENAME, filename);
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}

	private void handleActionNotLoaded(String filename)
	{
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it stands at broadcast time.
		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(notLoadedIntent);
	}

	private void handleActionExpanded(Playlist playlist)
	{
		if (playlist != null)
		{
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before broadcasting, as in handleActionLoaded.
			currentPlaylist = playlist;
			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(expandedIntent);
		}
	}

	private void broadcastSaved(String filename)
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Filename and playlist id are added only when non-null, so receivers must handle either
		// extra being absent.
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because onCreate runs before any onHandleIntent call that broadcasts.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Success returns early after broadcasting; a null playlist, a null or empty name, or an
	 * IOException all fall through to ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel arriving now targets the save.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					// Cancels by assigning the state directly rather than through a method.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A loader that is saving is left alone so an in-progress save is not cancelled here.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus right after sees the new value.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}
}
