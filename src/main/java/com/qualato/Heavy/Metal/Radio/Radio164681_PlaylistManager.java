/*
 * Runs LOAD, EXPAND and SAVE requests for a playlist one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onStartCommand sees every intent
 * first, on the main thread, so a CANCEL intent can set the cancelled flag and mark the active
 * loader or builder cancelled while onHandleIntent is still working. Each step records a
 * PlaylistStatus in two places: the volatile status field and private shared preferences, which
 * the static readStatus helpers query without a service reference. The loaded or expanded playlist
 * is kept in the static currentPlaylist, which EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist call must come first or those actions fail.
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

public class Radio164681_PlaylistManager extends IntentService {
	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * broadcastError copies its name into the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The loader of the latest load or save, kept so that CANCEL and onDestroy can reach it;
	 * savePlaylist replaces it with a loader wrapping the playlist.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	/**
	 * The builder of the latest expansion, kept so that it can be cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once a CANCEL intent sets this, it stays true for the life of this service instance, so
	 * every later LOAD or EXPAND in that instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance; getCurrentPlaylist, EXPAND and SAVE all read
	 * it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Every broadcast goes through this LocalBroadcastManager, so receivers must register with it
	 * rather than with the Context.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Radio164681_PlaylistManager()
	{
		super("Radio164681_PlaylistManager");
	}
	
	/**
	 * Matches the start of every action and broadcast string in this class, but not the extra
	 * keys, which use a different prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.action.LOAD", null, context, Radio164681_PlaylistManager.class);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 makes loadPlaylist accept the saved file however old it is. If this
		// extra were missing, onHandleIntent would default to 86,400,000 ms (24 hours).
		long maxAgeMillisecs = 0;
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		return intent;
	}
	
	/**
	 * Lets callers set the playlist that EXPAND and SAVE operate on without running a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While the status is SAVING the loader is left alone, so a write that is in progress is
		// not marked cancelled; a running or pending load is.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isRunning() || playlistFile.isPending()))
			playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread before the intent is queued, which is why CANCEL can reach
		// work already running on the worker thread.
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued through super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before any file access, so isLoadingOrExpanding reports true
				// for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				// A null or empty name fails with ERROR_LOADING before any loader is created.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				// Cancellation is checked only after loadPlaylist returns, so a cancelled load
				// reports CANCELLED_LOADING whatever status loadPlaylist set.
				if (cancelled ||
					(playlistFile != null && playlistFile.isCancelled()) ||
					(expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// A null playlist covers the STALE, NOT_FOUND and ERROR_LOADING outcomes; the
				// STATUS extra tells receivers which one.
				if (playlist == null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", fileName);
					broadcaster.sendBroadcast(broadcastIntent);
					return;
				}
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.broadcast.PLAYLIST_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The playlist is stored before the broadcast, so a receiver that calls
					// getCurrentPlaylist sees the new playlist.
					currentPlaylist = playlist;
					broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", fileName);
					broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else if ("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static playlist. With none set it fails at once, and
				// the error broadcast carries neither file name nor id.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The builder reuses the old id and name, so error and success broadcasts carry
				// the same id.
				String newPlaylistId = oldPlaylist.id;
				Playlist newPlaylist = null;
				// A missing resource id defaults to 0, and getStringArray then throws
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String fileName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
				// Saving needs the flag set and a name other than "". A null name passes this
				// test, and savePlaylist then reports ERROR_SAVING.
				boolean save = "".equals(fileName) || !intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? false : true;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, newPlaylistId);
					return;
				} else if (oldPlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistBuilder(oldPlaylist.id,
								oldPlaylist.name);
						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// These four metadata fields are copied so that the expanded playlist
							// keeps the old playlist's details.
							expander.source = oldPlaylist.source;
							expander.imageUrl = oldPlaylist.imageUrl;
							expander.category = oldPlaylist.category;
							expander.website = oldPlaylist.website;
							newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// A cancel that arrives while the tracks are being added or built is caught here,
				// after the build returns.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, newPlaylistId);
					return;
				}
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Receives the expanded playlist; currentPlaylist is swapped only afterwards.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					// Saving runs after the EXPANDED broadcast and moves the status on to SAVING
					// and then to SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(newPlaylist, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, newPlaylistId);
				}
			} else if ("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, fileName);
			} else if ("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Every change is written to preferences with a synchronous commit, so the static readers see
	 * it before the next step runs.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent intent = new Intent();
		intent.setAction("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(intent);
	}
	
	/**
	 * The STATUS extra is read from the field, so callers must call setStatus before calling this.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	private void storeStatus(String keyBase, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(keyBase, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. Enum.valueOf would throw on a stored string that is
	 * not a constant name; storeStatus writes name() values.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.qualato.Heavy.Metal.Radio.Radio164681.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	/**
	 * These helpers read the persisted status, not a live service instance, so they report the
	 * last value stored.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns the playlist only when the file loads and its timestamp is within maxAgeMillisecs.
	 * Otherwise it returns null, and the status it set says why.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist p = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{
			try {
				// The time is taken before the load, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(Radio164681_PlaylistManager.this, fileName);
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (playlistFile.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				else {
					long age = now - playlistFile.timestamp;
					// For example, with a maximum of 86,400,000 ms, a file written 3,600,000 ms
					// ago is FRESH. A timestamp in the future gives a negative age, which counts
					// as STALE unless the maximum is 0 or less.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						p = playlistFile.getPlaylist(Radio164681_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistFile here lets onDestroy see the saving loader, and onDestroy
			// skips it because the status is SAVING.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null)
				return;
			try {
				playlistFile.save(Radio164681_PlaylistManager.this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both for invalid input and for a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
}
