package com.qualato.Heavy.Metal.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * acted on in onStartCommand instead. Every status change is also written to shared preferences,
 * so getStatus can read it without a service instance.
 */
public class Radio76323_PlaylistManager extends IntentService
{

	/**
	 * getActionPrefix
	 * 
	 * @return String prefix of the intent actions and broadcasts of this service.
	 */
	public static String getActionPrefix()
	{
		// Both action and broadcast names are built from this prefix, so senders and receivers
		// must use exactly this string.
		return "com.qualato.Heavy.Metal.Radio.Radio76323.PlaylistManager.";
	} // getActionPrefix()


	/**
	 * createLoadIntent: builds an intent that loads a playlist.
	 * 
	 * @param context: Context of calling activity
	 * @param filename: String name of the file to be loaded
	 * @return Intent
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent =
				new Intent(getActionPrefix() + "action.LOAD", null, context,
						Radio76323_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 means loadPlaylist never treats the file as stale. If this extra is
		// missing, onHandleIntent defaults to 86400000 ms (24 * 60 * 60 * 1000, one day).
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	} // createLoadIntent()


	/**
	 * getLoadedPlaylist
	 * 
	 * @return Playlist static variable allows the audio service to read the playlist directly from
	 *         the playlist manager.
	 */
	static Playlist getLoadedPlaylist()
	{
		// Static, so the value outlives the service instance. It is null until a load or expand
		// succeeds or setLoadedPlaylist is called.
		return loadedPlaylist;
	} // getLoadedPlaylist()


	/**
	 * getStatus
	 * 
	 * @param ctxWrapper ContextWrapper for context in which we will check status.
	 * @return PlaylistStatus enumeration, indicating whether playlist loading is in-process or
	 *         complete, and if complete, whether successful or not.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status;
		status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		// The preferences file name must match the one in writeStatusPreference, or the status
		// will always read as UNKNOWN.
		prefs = ctxWrapper.getSharedPreferences("com.qualato.Heavy.Metal.Radio.Radio76323.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			// valueOf throws IllegalArgumentException if the stored name is not a current
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	} // getStatus()


	/**
	 * isExpanding
	 * 
	 * @param ctxWrapper ContextWrapper value to indicate whether playlist is expanding
	 * @return boolean true if expanding, false if not
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		return (getStatus(ctxWrapper) == PlaylistStatus.EXPANDING);
	} // isExpanding()


	/**
	 * isLoadingOrExpanding
	 * 
	 * @param ctxWrapper ContextWrapper value to indicate whether playlist is loading or expanding
	 * @return boolean true if loading or expanding, false if neither
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = getStatus(ctxWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	} // isLoadingOrExpanding()


	/**
	 * isSavingOrExpanding
	 * 
	 * @param ctxWrapper ContextWrapper value to indicate whether playlist is saving or expanding
	 * @return boolean true if saving or expanding, false if neither
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = getStatus(ctxWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	} // isSavingOrExpanding()


	/**
	 * setLoadedPlaylist: allow the audio service to explicitly set the loaded playlist to a
	 * different playlist
	 * 
	 * @param newPlaylist
	 */
	static void setLoadedPlaylist(Playlist newPlaylist)
	{
		loadedPlaylist = newPlaylist;
		return;
	} // setLoadedPlaylist()


	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread.
	 */
	private volatile boolean cancelled; // flag to give loader a hint it can safely abort operation

	private volatile Playlist.PlaylistBuilder expander; // object that expands a playlist from
														// resource arrays

	private android.support.v4.content.LocalBroadcastManager localBroadcastManager; // Event
																					// broadcasts,
																					// intra-app
																					// (i.e. local)

	private static Playlist loadedPlaylist; // Result of loading previous playlist

	/**
	 * Holds the reader during a load and the writer during a save. onDestroy tells them apart by
	 * the SAVING status.
	 */
	private volatile Playlist.PlaylistLoader loader; // object that does real work of decoding the
														// file format

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // UNKNOWN = haven't tried to
																	// load anything yet


	/**
	 * constructor: names the worker thread
	 */
	public Radio76323_PlaylistManager()
	{
		super("Radio76323_PlaylistManager");
	} // constructor


	/**
	 * loadPlaylist
	 * 
	 * @param filename
	 * @param maxAgeMillisecs: if positive, tells max age before considered stale; if 0 or negative,
	 *        will always load
	 * @return reference to Playlist object with loaded items, non-null if successful, null if not
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The file's age is measured from when reading started. For example, a timestamp
				// 5000 ms before start gives 5000.
				long startMillisecs = System.currentTimeMillis();
				loader.load(this, filename);
				// Returns null. A file that is not a playlist gives ERROR_LOADING; after a cancel
				// the status is left unchanged, so the caller picks the outcome.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				long durationMillisecs = startMillisecs - loader.timestamp;
				// A negative age (timestamp later than start) also counts as stale, but only when
				// maxAgeMillisecs > 0.
				if ((maxAgeMillisecs > 0L) && ((durationMillisecs < 0L) || (durationMillisecs > maxAgeMillisecs)))
				{
					setStatus(PlaylistStatus.STALE);
				} // else (is fresh nuff)
				else
				{
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent stores it in
					// loadedPlaylist and broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} // catch (FileNotFoundException ex)
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // catch (IOException ex)
		} // if (loader != null)
		return playlist;
	} // loadPlaylist()


	/**
	 * broadcastError: send an ERROR broadcast
	 * 
	 * @param filename String filename would go here for a load operation. Pass null for expand
	 *        operation.
	 * @param playlistId String playlist ID string would go here for an expand operation. Pass null
	 *        for load operation.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus before broadcastError.
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		localBroadcastManager.sendBroadcast(intent);
	} // broadcastError()


	/**
	 * broadcastPlaylistSaved
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
		return;
	} // broadcastPlaylistSaved()


	/**
	 * onCreate: instantiates local broadcast manager for lifetime of the service.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created only here, so the broadcast helpers must not run before onCreate.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		return;
	} // onCreate()


	/**
	 * onDestroy: Signals shutdown so we don't leave unstopped threads
	 */
	@Override
	public void onDestroy()
	{
		// A save is left running. Only a pending or running load and an expand are cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
		return;
	} // onDestroy()


	/**
	 * onHandleIntent: the guts of the intent service.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;
		if (intent != null)
		{
			String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
				// With no extra, the default is one day. createLoadIntent passes 0 so the file is
				// always loaded.
				long maxAgeMillisecs =
						intent.getLongExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty filename gives ERROR_LOADING. The error broadcast then carries
				// no FILENAME extra if the name was null.
				if ((filename != null) && !"".equals(filename))
				{
					// make blocking call to load whatever kind of playlist is there
					playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Checks all three cancel signals: the flag from onStartCommand, the loader
					// state and the expander state. A cancelled load reports CANCELLED_LOADING
					// through an ERROR broadcast, not PLAYLIST_NOT_LOADED.
					if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							// send PLAYLIST_LOADED broadcast
							if (playlist != null)
							{
								Intent intent2 = new Intent();
								intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast goes out, so receivers calling
								// getLoadedPlaylist see this playlist.
								loadedPlaylist = playlist; // stash loaded playlist object for other
															// components to access
								intent2.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
								intent2.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								localBroadcastManager.sendBroadcast(intent2);
							} // if (playlist != null)
							// The status is already FRESH, set in loadPlaylist.
							return;
						} // if (playlist != null)
						Intent intent2 = new Intent();
						// send PLAYLIST_NOT_LOADED broadcast
						intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries whatever status loadPlaylist left, such as STALE, NOT_FOUND
						// or ERROR_LOADING.
						intent2.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", status.name());
						intent2.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
						localBroadcastManager.sendBroadcast(intent2);
						return;
					}
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} // fi, if ((filename != null) && !"".equals(filename))
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else if ((getActionPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the static loadedPlaylist, so a LOAD or setLoadedPlaylist must
				// come first. Otherwise it ends with ERROR_EXPANDING and a broadcast that has no
				// playlist ID.
				playlist = loadedPlaylist;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					int filesResId, titlesResId, descriptionsResId, trackTypesResId;
					// A missing resource-ID extra leaves 0, which is not a valid resource ID, so
					// getStringArray throws Resources.NotFoundException.
					filesResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
					boolean saveAfterExpanding;
					// A null filename passes the empty-string test. savePlaylist then rejects it
					// with ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} // if (cancelled)
					else if (playlist != null)
					{
						// get resources
						Resources resources = getResources();
						if (resources != null)
						{
							// expand the object
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
							if (expander != null)
							{
								String[] resFiles = resources.getStringArray(filesResId);
								String[] resTitles = resources.getStringArray(titlesResId);
								String[] resDescriptions = resources.getStringArray(descriptionsResId);
								String[] resTrackTypes = resources.getStringArray(trackTypesResId);

								// Copies the header fields so the expanded playlist keeps the
								// source's location, version, description and flags.
								expander.source = playlist.source;
								expander.version = playlist.version;
								expander.description = playlist.description;
								expander.type = playlist.type;

								expandedPlaylist = expander.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
							} // if (expander != null)
						} // if (resources != null)
					} // end if/elseif (playlist != null)
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} // if ((expander != null) && expander.isCancelled())
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// send PLAYLIST_EXPANDED broadcast
						if (expandedPlaylist != null)
						{
							Intent intent2 = new Intent();
							intent2.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast, as for a load.
							loadedPlaylist = expandedPlaylist; // stash expanded playlist object for
																// other components to access
							intent2.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							localBroadcastManager.sendBroadcast(intent2);
						} // if (expandedPlaylist != null)

						// Runs after the EXPANDED broadcast, so the status goes on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} // end elseif (expandedPlaylist != null)
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} // end else from elseif (expandedPlaylist != null)
				} // if (playlist != null)
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} // end else from if (playlist != null)
			}
			else if ((getActionPrefix() + "action.SAVE").equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
				// Saves whatever loadedPlaylist holds. If it is null, this gives ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} // end elseif ((getActionPrefix() + "action.SAVE").equals(action))
			else if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				// onStartCommand handles this
			}
		} // end if (intent != null)
		return;
	} // onHandleIntent()


	/**
	 * onStartCommand: explicitly handle cancel operations without relying on intent queue
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action))
			{
				cancelled = true; // set the cancel flags right away, so a running load or expand
									// stops without waiting for the intent queue
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		} // end if (intent != null)
		// The CANCEL intent is still queued, and onHandleIntent treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand()


	/**
	 * savePlaylist
	 * 
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces any reader in the field. The SAVING status set just above keeps onDestroy
			// from cancelling this writer.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				// SAVED and the broadcast happen only if write returns without throwing.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} // try
			catch (IOException ex)
			{
				ex.printStackTrace();
			} // catch (IOException ex)
		} // if ((playlist != null) && (filename != null) && !"".equals(filename))
		// Reached on a null playlist, a null or empty filename, or an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} // savePlaylist()


	/**
	 * setStatus
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field feeds this instance's broadcasts. The preference feeds getStatus callers
		// outside the service.
		status = newStatus;
		writeStatusPreference("STATUS", newStatus);
	} // setStatus()


	/**
	 * writeStatusPreference
	 * 
	 * @param key: name of string pref value
	 * @param value: PlaylistStatus value set by expander or loader
	 */
	private void writeStatusPreference(String key, PlaylistStatus value)
	{
		SharedPreferences prefs;
		prefs = getSharedPreferences("com.qualato.Heavy.Metal.Radio.Radio76323.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null))
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so a getStatus call right after sees the new value.
				prefsEditor.commit();
			}
		}
		return;
	} // writeStatusPreference()


} // class Radio76323_PlaylistManager
