/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist file through
 * Playlist.PlaylistLoader, EXPAND builds a full playlist from four string-array resources, and
 * SAVE writes the current playlist back to a file. The static loadedPlaylist ties the actions
 * together, since a successful LOAD or EXPAND sets it and EXPAND and SAVE read it, so EXPAND and
 * SAVE need a prior LOAD or setLoadedPlaylist call. Each step records its PlaylistStatus both in a
 * volatile field and in SharedPreferences, where the static helpers read it, and reports its
 * outcome through LocalBroadcastManager. CANCEL is caught in onStartCommand on the main thread,
 * before it is queued, so it can flag the operation that is already running.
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
 * This class loads playlists from local storage, expands them from resource
 * arrays, and saves them to local storage.
 */
public class Radio76310_PlaylistManager extends IntentService {
	// Prefix of the actions, broadcasts and the SharedPreferences file name.
	private static final String ACTION_PREFIX =
			"com.qualato.Heavy.Metal.Radio.Radio76310.PlaylistManager.";
	// Prefix of the intent extras.
	private static final String EXTRA_PREFIX =
			"com.qualato.Heavy.Metal.Radio.PlaylistManager.";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	// The name of the SharedPreferences file used to get/set playlist status.
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ( ACTION_PREFIX.length() - 1 ));
	/**
	 * Extras are read in onHandleIntent; when absent, the resource-ID extras give 0 and the
	 * filename gives null.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";
	// The maximum age of a saved playlist before it counts as stale.
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";
	static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Volatile because the worker thread replaces these in loadPlaylist, savePlaylist and EXPAND,
	 * while onStartCommand and onDestroy read them on the main thread to cancel the work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
		
	// The most recently loaded or expanded playlist.
	private static Playlist loadedPlaylist;

	// A flag that indicates whether the client has used the CANCEL Intent
	// to request that the service cancel the operation that it's performing.
	private volatile boolean cancelled;

	/**
	 * Set in onCreate; every broadcast in this class goes through it, so none can be sent before
	 * onCreate has run.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// Stores the current load/expand/save status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The name passed to IntentService names its worker thread.
	 */
	public Radio76310_PlaylistManager() {
		super("Radio76310_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as no age limit, so
	 * a saved file is accepted however old it is; without this extra onHandleIntent would use one
	 * day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent downloadIntent = new Intent(
				ACTION_LOAD,
				null,
				context,
				Radio76310_PlaylistManager.class
				);
		downloadIntent.putExtra(
				EXTRA_FILENAME,
				filename
				);
		downloadIntent.putExtra(
				EXTRA_MAX_AGE_MILLISECS,
				0L
				);
		return downloadIntent;
	}

	// Returns the loaded playlist, or null if it wasn't loaded.
	private Playlist loadPlaylist(
			String filename,
			long maxAgeInMilliseconds
			) {

		// Returns null when the file is missing, unreadable or stale, or when the loader was
		// cancelled or failed. A failed loader sets ERROR_LOADING; a cancelled one leaves the
		// status as it was.
		Playlist p = null;

		// Kept in the field rather than a local so that CANCEL and onDestroy can reach the running
		// loader.
		loader = new Playlist.PlaylistLoader();
		if ( loader != null ) {

			try {

				// Age is measured from before the load starts. Example: with the one-day default
				// of 86400000 ms and a file saved two days ago, age is about 172800000, which is
				// over the limit, so the status becomes STALE and null is returned; a timestamp in
				// the future gives a negative age and is also stale.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);

				// Only a load that was neither cancelled nor failed gets the age check.
				if ( !loader.isCancelled() && !loader.hasFailed() ) {

					long age = now - loader.timestamp;
					
					if (
							( maxAgeInMilliseconds > 0 ) &&
							( ( age < 0 ) || ( age > maxAgeInMilliseconds ) )
							) {
						
						setStatus(PlaylistStatus.STALE);
						
					} else {
						
						p = loader.getPlaylist(this);
						
						setStatus(PlaylistStatus.FRESH);

						// Hand the playlist to AudioService.
						AudioService.onPlaylistLoaded(p);
						
					}
					
				} else if ( loader.hasFailed() ) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException ex) {
				
				// A missing file is reported as NOT_FOUND, kept apart from other I/O errors, which
				// give ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException ex) {
				
				ex.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
			
		}

		return p;

	}
	
	/**
	 * Reads the status persisted by writeStatus, so it can be called from any component without
	 * going through the service; with no stored entry it returns UNKNOWN. A stored string that is
	 * not a PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = null;
		SharedPreferences settings =
			cw.getSharedPreferences(
					PREFS_NAME,
					MODE_PRIVATE
					);
		if (
				( settings != null ) &&
				( settings.contains("STATUS") )
				) {
			status = PlaylistStatus.valueOf(
					settings.getString(
							"STATUS",
							PlaylistStatus.UNKNOWN.name()
							)
					);
		} else {
			status = PlaylistStatus.UNKNOWN;
		}
		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * loadedPlaylist is static, so it is shared across service instances and with callers; EXPAND
	 * and SAVE work on whatever was set last, here or in onHandleIntent.
	 */
	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; otherwise wraps the playlist in a PlaylistLoader, kept in the loader field, and
	 * saves it, ending in SAVED with a saved broadcast or ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(
			Playlist playlist,
			String filename
			) {

		if (( playlist != null ) && ( filename != null ) && (! "".equals(filename) )) {

			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);
			if ( loader != null ) {

				try {

					loader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

				} catch (IOException ex) {

					ex.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);

					broadcastError(filename, null);

				}

			}

		} else {

			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);

		}

	}

	/**
	 * Updates both the in-memory copy, used by onDestroy and the broadcasts, and the persisted
	 * copy, read by readStatus and the is-helpers, so the two stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
				
		status = newStatus;
		
		writeStatus("STATUS", newStatus);

	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously on the worker thread, so the new status is stored before any
	 * broadcast that follows it.
	 */
	private void writeStatus(String itemName, PlaylistStatus status) {

		SharedPreferences settings =
				getSharedPreferences(
						PREFS_NAME,
						MODE_PRIVATE
						);
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString(itemName, status.name());
				editor.commit();
			}
		}

	}

	/**
	 * Carries the current status name, so receivers tell the kind of failure from EXTRA_STATUS;
	 * filename and playlistId are added only when non-null.
	 */
	private void broadcastError(
			String filename,
			String playlistId
			) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(
				EXTRA_STATUS,
				status.name()
				);
		if ( filename != null ) {
			broadcastIntent.putExtra(
					EXTRA_FILENAME,
					filename
					);
		}
		if ( playlistId != null ) {
			broadcastIntent.putExtra(
					EXTRA_PLAYLIST_ID,
					playlistId
					);
		}
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These read the persisted status rather than the field, so they reflect the last status
	 * written, from any component.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		boolean result = false;
		PlaylistStatus status = readStatus(cw);
		if ( status == PlaylistStatus.EXPANDING ) {
			result = true;
		}
		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		boolean result = false;
		PlaylistStatus status = readStatus(cw);
		if (
				( status == PlaylistStatus.LOADING ) ||
				( status == PlaylistStatus.EXPANDING )
				) {
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		boolean result = false;
		PlaylistStatus status = readStatus(cw);
		if (
				( status == PlaylistStatus.SAVING ) ||
				( status == PlaylistStatus.EXPANDING )
				) {
			result = true;
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

	}
	
	/**
	 * A running save is not cancelled, while a busy load or expansion is.
	 */
	@Override
	public void onDestroy() {
		
		// If we're not saving and the loader is busy, cancel the operation.
		if (
				( status != PlaylistStatus.SAVING ) &&
				( loader != null ) &&
				( loader.isRunning() ||
				  loader.isPending() )
				) {
			
			// Signal the loader to quit the current operation.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		
		}

		// If the expander is busy, cancel the operation.
		if (
				( expander != null ) &&
				( expander.isRunning() ||
				  expander.isPending() )
				) {
			
			expander.cancel();
		
		}
		
		super.onDestroy();

	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if ( intent != null ) {
			final String action = intent.getAction();
			
			if ( ACTION_LOAD.equals(action) ) {

				// LOADING is written first so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
						EXTRA_FILENAME
						);
				// Defaults to one day.
				long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L
						);
				
				if (
						( filename != null ) &&
						(! "".equals(filename) )
						) {

					Playlist p = loadPlaylist(filename, maxAge);

					// Cancellation can come from the CANCEL flag or from a cancelled loader or
					// expander; any of them gives CANCELLED_LOADING, overwriting FRESH even when p
					// was loaded.
					if (
							cancelled ||
							( ( loader != null ) && loader.isCancelled() ) ||
							( ( expander != null ) && expander.isCancelled())
							) {
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);

					} else {

						if ( p != null ) {
							
							if ( p != null ) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										BROADCAST_PLAYLIST_LOADED
										);
								broadcastIntent.addCategory(
										Intent.CATEGORY_DEFAULT
										);

								// Only a loaded playlist replaces loadedPlaylist; a failed or
								// stale load leaves the previous one in place.
								loadedPlaylist = p;

								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

								localBroadcastManager.sendBroadcast(broadcastIntent);
								
							}

						} else {

							// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							broadcastIntent.putExtra(EXTRA_STATUS, status.name());

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							localBroadcastManager.sendBroadcast(broadcastIntent);

						}

					}

				} else {

					// A null or empty filename is not attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(filename, null);

				}

			} else if ( ACTION_EXPAND.equals(action) ) {

				// EXPANDING is written before any check so isExpanding and isSavingOrExpanding
				// report true during the work.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist rawPlaylist = loadedPlaylist;
				if ( rawPlaylist != null ) {

					String playlistId = rawPlaylist.id;

					// Each resource ID defaults to 0 when its extra is missing; getStringArray
					// throws Resources.NotFoundException for an ID that names no array, so callers
					// must pass all four.
					int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID,
							0
							);
					int titlesResId = intent.getIntExtra(
							Radio76310_PlaylistManager.EXTRA_TITLES_RES_ID,
							0
							);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID,
							0
							);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID,
							0
							);

					String filename = intent.getStringExtra(
							EXTRA_FILENAME
							);

					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist is still called and then ends in ERROR_SAVING.
					boolean shouldSavePlaylist = (
							(! "".equals(filename) ) &&
							intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false
									)
									);

					Playlist expanded = null;

					// A CANCEL received before this point stops the work here and reports the raw
					// playlist's id.
					if ( cancelled ) {						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
						return;
					} else if ( rawPlaylist != null ) {

						Resources res = getResources();

						if ( res != null ) {

							// The builder starts from the raw playlist's id and name, copies its
							// description, image, author and website, and gets its tracks from the
							// four resource arrays.
							expander = new Playlist.PlaylistBuilder(rawPlaylist.id, rawPlaylist.name);

							if ( expander != null ) {

								final String[] audioUrls = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.description = rawPlaylist.description;
								expander.imageUrl = rawPlaylist.imageUrl;
								expander.author = rawPlaylist.author;
								expander.website = rawPlaylist.website;

								expanded = expander.addTracks(audioUrls, titles, descriptions, trackTypes).build();

							}

						}

					}

					// Checked before the result, so a cancelled expansion is reported as
					// CANCELLED_EXPANDING whether or not build returned a playlist.
					if (
							( expander != null ) &&
							expander.isCancelled()
							) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);

					} else if ( expanded != null ) {

						// EXPANDED is set and AudioService notified before loadedPlaylist is
						// replaced; saving, if requested, runs last and moves the status on to
						// SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// Hand the playlist to AudioService.
						AudioService.onPlaylistExpanded(expanded);

						if ( expanded != null ) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									BROADCAST_PLAYLIST_EXPANDED
									);
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT
									);

							loadedPlaylist = expanded;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expanded.id
									);

							localBroadcastManager.sendBroadcast(broadcastIntent);

						}

						if ( shouldSavePlaylist ) {

							savePlaylist(expanded, filename);

						}

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);

					}

				} else {

					// With no loaded playlist there is nothing to expand, so neither a filename
					// nor an id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);

				}

			} else if ( ACTION_SAVE.equals(action) ) {

				// SAVE writes whatever loadedPlaylist holds now; if it is null, savePlaylist
				// reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist p = loadedPlaylist;

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(p, filename);

			} else if ( ACTION_CANCEL.equals(action) ) {

				// Cancellation is handled in onStartCommand.

			}

		}

	}
	
	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so CANCEL reaches work
	 * the worker thread is already doing; onHandleIntent would only see it after that work ended.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (
				( intent != null ) &&
				(
						ACTION_CANCEL.equals(intent.getAction())
				)
				) {

			// Signal the worker thread to stop.
			cancelled = true;

			// Signal the loader to quit the current operation.
			if ( loader != null ) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}

			// Signal the expander to stop.
			if ( expander != null ) {
				expander.cancel();
			}

			stopSelf();

		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent takes no action for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
