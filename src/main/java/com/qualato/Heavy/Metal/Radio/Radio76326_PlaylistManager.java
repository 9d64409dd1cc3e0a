/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with BROADCAST_ACTION_PREFIX.
 * Callers build intents (createLoadIntent for loads), onHandleIntent dispatches on the action, and
 * loadPlaylist, savePlaylist and the expand branch share the loader and builder fields so a cancel
 * request can reach whichever one is running. Every status change goes through setStatus, which
 * stores it both in a field and in private shared preferences, so the static readStatus helpers
 * can answer from any context. The last loaded or expanded playlist is kept in the static
 * currentPlaylist, and a save request writes that playlist out.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio76326_PlaylistManager extends IntentService  {
	/**
	 * Actions and broadcasts share this prefix. The preference file name is this prefix without
	 * its trailing dot, "com.qualato.Heavy.Metal.Radio.Radio76326.PlaylistManager".
	 */
	private static String ACTION_PREFIX = "com.qualato.Heavy.Metal.Radio.Radio76326.PlaylistManager.";
	/**
	 * Broadcast actions are this prefix plus PLAYLIST_LOADED, PLAYLIST_NOT_LOADED,
	 * PLAYLIST_EXPANDED, PLAYLIST_SAVED or ERROR.
	 */
	private static String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Extras use a shorter prefix than the actions
	private static final String EXTRA_PREFIX = "com.qualato.Heavy.Metal.Radio.PlaylistManager.";
	private static final String EXTRA_PARAM_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PREFIX +"extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PARAM_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Static so it outlives each service instance; an IntentService stops once its queue is empty,
	 * and the next request gets a new instance that still sees the last loaded or expanded
	 * playlist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the job in progress so a cancel request or onDestroy can mark it cancelled from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistBuilder builder = null;
	/**
	 * Set only by a cancel request and never cleared, so once set, every later load or expand
	 * handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled = false;

	public Radio76326_PlaylistManager() {
		super("Radio76326_PlaylistManager");
	}

	/**
	 * A maximum age of 0 makes loadPlaylist accept the saved playlist however old it is; without
	 * this extra onHandleIntent would use its 86400000 ms default.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio76326_PlaylistManager.class);
		intent.putExtra(EXTRA_PARAM_FILENAME, filename);
		intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist only when the loader finishes uncancelled and unfailed and the data is
	 * young enough. Otherwise it returns null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, or left unchanged on cancellation so the caller can set CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {
		Playlist playlist = null;
			
		loader = new Playlist.PlaylistLoader();
		if(loader != null){
			long now = 0;
			try {
				// Taken before the load so the age compares the saved timestamp with the moment
				// the request started.
				now = System.currentTimeMillis();
				loader.load(this, fileName);
				if(!loader.isCancelled() && !loader.hasFailed()){
					// Example: now 10000 and timestamp 4000 give age 6000; with maxAge 5000 the
					// playlist is STALE, with maxAge 0 or 8000 it is accepted. A timestamp later
					// than now gives a negative age, which counts as STALE whenever maxAge is
					// positive.
					long age = now - loader.timestamp;
					// A non-positive maximum age accepts a playlist of any age
					if((maxAgeInMillis <= 0) || ((age >= 0) && (age <= maxAgeInMillis))){
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if(loader.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	/**
	 * Reads the status last committed by setStatus, or UNKNOWN when none has been stored yet.
	 * Because it goes through shared preferences it works from any component without a reference
	 * to the service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context){
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
		if(prefs != null){
			if(prefs.contains("STATUS"))
				retVal = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}

	/**
	 * Null or empty input fails at once with ERROR_SAVING and an error broadcast. Otherwise the
	 * status is SAVING while the loader writes, then SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING with an ERROR broadcast if writing throws.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if((playlist == null) || (fileName == null) || ("".equals(fileName))){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// Kept in the shared loader field; onDestroy skips cancelling it while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
			return;
		
		try {
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	/**
	 * commit writes synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
		
		broadcaster.sendBroadcast(intent);
	}

	private void writeStatus(String key, PlaylistStatus status){
		SharedPreferences prefs = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so a receiver can tell which failure or cancellation ended
	 * the request; file name and playlist id are added only when known.
	 */
	private void broadcastError(String fileName,  String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_PREFIX + "ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PARAM_STATUS, status.name());
		if(fileName !=null)
			intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
		if(playlistId != null)
			intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper context){
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	/**
	 * These helpers read the stored status, so they reflect the last request handled by any
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return ((status== PlaylistStatus.LOADING) || (status== PlaylistStatus.EXPANDING));
	}
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return ((status== PlaylistStatus.SAVING) || (status== PlaylistStatus.EXPANDING));
	}
	@Override
	public void onCreate(){
		super.onCreate();
		// Created before any intent reaches onHandleIntent, since every broadcast method uses it.
		this.broadcaster = LocalBroadcastManager.getInstance( this );
	}
	
	/**
	 * Cancels unfinished loads and builds when the service goes away, but leaves the loader alone
	 * during SAVING so a write in progress is not cancelled.
	 */
	@Override
	public void onDestroy(){
		if((status != PlaylistStatus.SAVING) && (loader != null) &&
				(loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if((builder != null) && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Stored before the file name is checked so isLoadingOrExpanding reports true for
				// the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// The default applies only when the intent lacks the extra.
				final long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 86400000);
				if((fileName == null) || ("".equals(fileName))){
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(fileName, maxAge);
				// Cancellation is checked before the result, so a cancelled request reports
				// CANCELLED_LOADING even if loadPlaylist returned a playlist.
				if(cancelled || ((loader != null) && loader.isCancelled()) ||
					((builder != null) && builder.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if(playlist != null){
            		if(playlist != null){
                		Intent broadcast = new Intent();
                		broadcast.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED");
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		// Replaced before the broadcast so receivers calling getCurrentPlaylist
                		// see the new playlist.
                		setCurrentPlaylist(playlist);
                		broadcast.putExtra(EXTRA_PARAM_FILENAME, fileName);
                		broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
				
                		broadcaster.sendBroadcast(broadcast);
            		}
				} else {
					Intent broadcast = new Intent();
            		broadcast.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		// The status here is whatever loadPlaylist left behind, such as STALE,
            		// NOT_FOUND or ERROR_LOADING.
            		broadcast.putExtra(EXTRA_PARAM_STATUS, status.name());
            		broadcast.putExtra(EXTRA_PARAM_FILENAME, fileName);

            		broadcaster.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion rebuilds currentPlaylist, so one must already exist from an earlier
				// load or expand.
				Playlist prevPlaylist = currentPlaylist;
				if(prevPlaylist == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String prevPlaylistId = prevPlaylist.id;
				final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0); //note: if no value exists, 0 is used
				final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
				// Saves only when the caller asked and the file name is not empty; a null name
				// still passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean save = (!("".equals(fileName)) &&
								intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false));
				Playlist postExpandedPlaylist = null;
				if(cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, prevPlaylist.id);
					return;
				} else if(prevPlaylist != null){
					Resources res = this.getResources();
					if(res != null){
						// The new playlist keeps the previous id and name and copies its
						// description, category, source and type, then takes its tracks from the
						// four string-array resources.
						builder = new Playlist.PlaylistBuilder(prevPlaylist.id, prevPlaylist.name);
						if(builder != null){
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							builder.description = prevPlaylist.description;
							builder.category = prevPlaylist.category;
							builder.source = prevPlaylist.source;
							builder.type = prevPlaylist.type;

							postExpandedPlaylist = builder.addTracks(files, titles, descriptions,
									trackTypes).build();
						}
					}
				}
				// A builder cancelled by onStartCommand or onDestroy wins over a missing result,
				// giving CANCELLED_EXPANDING rather than ERROR_EXPANDING.
				if((builder != null) && builder.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, prevPlaylistId);
				} else if(null == postExpandedPlaylist){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, prevPlaylistId);
				} else {
					// AudioService gets the playlist before currentPlaylist is replaced and
					// PLAYLIST_EXPANDED is sent.
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the newly built expanded playlist.
					AudioService.onPlaylistExpanded(postExpandedPlaylist);

					if(postExpandedPlaylist != null){
                		Intent broadcast = new Intent();
                		broadcast.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
                		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                		setCurrentPlaylist(postExpandedPlaylist);
                		broadcast.putExtra(EXTRA_PARAM_PLAYLIST_ID, postExpandedPlaylist.id);

                		broadcaster.sendBroadcast(broadcast);
            		}
					// Saving comes last, so the stored status ends as SAVED or ERROR_SAVING
					// instead of EXPANDED.
					if(save)
						savePlaylist(postExpandedPlaylist, fileName);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Writes whatever currentPlaylist holds when this intent reaches the worker
				// thread.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PARAM_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it joins the worker queue, so a
	 * cancel takes effect at once instead of waiting behind the job it targets. The cancel intent
	 * is still queued through super and then ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		int retVal;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if(builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		retVal = super.onStartCommand(intent, flags, startId);
		return retVal;
	}
}
