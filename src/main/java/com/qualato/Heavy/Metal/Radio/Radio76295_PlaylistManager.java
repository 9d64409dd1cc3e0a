/*
 * Runs as a background intent service that loads a playlist from a file, expands the current
 * playlist with tracks from string-array resources, and saves it, handling queued intents one at a
 * time on the worker thread. Each step records a PlaylistStatus both in a volatile field and in
 * shared preferences under the key STATUS, so the static readStatus helpers can report progress to
 * other components. Outcomes go out as local broadcasts (loaded, not loaded, expanded, saved or
 * error), and error broadcasts carry the status name. The loaded or expanded playlist is kept in a
 * static field that later EXPAND and SAVE intents read, so a playlist must be loaded or set with
 * setCurrentPlaylist before they have anything to work on. A CANCEL intent is acted on in
 * onStartCommand, which sets the cancelled flag and marks the running loader or expander before
 * stopping the service.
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

public class Radio76295_PlaylistManager extends IntentService {
	/**
	 * Builder of the latest EXPAND; volatile because onStartCommand and onDestroy cancel it from
	 * the main thread while the worker thread may still be building.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Set by a CANCEL intent and never cleared in this class, so any later LOAD or EXPAND handled
	 * by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist outlives the service instance, which the IntentService stops once its
	 * queue is empty; LOAD and EXPAND replace it, and SAVE reads it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Replaced on every LOAD and SAVE, so it always refers to the latest file operation;
	 * onStartCommand and onDestroy mark it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	/**
	 * In-memory copy of the last status written by setStatus; the broadcasts read their STATUS
	 * extra from it, and onDestroy checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Obtained in onCreate, which the service runs before any onHandleIntent, so every broadcast
	 * below can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Radio76295_PlaylistManager() {
		super("Radio76295_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check needs a
	 * positive limit; an intent that lacks the extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.action.LOAD", null, context, Radio76295_PlaylistManager.class);
		
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}
	
	/**
	 * Returns null on cancel, loader failure, stale data, a missing file or an I/O error. Status
	 * becomes STALE, NOT_FOUND or ERROR_LOADING (also when the loader failed by itself), but is
	 * left to onHandleIntent when the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		this.playlistLoader = new Playlist.PlaylistLoader();
		
		if (this.playlistLoader != null) {
			PlaylistStatus errorStatus;
			
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// request rather than from when loading finished.
				final long now = System.currentTimeMillis();
				
				this.playlistLoader.load(this, filename);
				
				// On a plain cancel no status is set here, so the cancel check in onHandleIntent
				// can record CANCELLED_LOADING.
				if (this.playlistLoader.isCancelled() || this.playlistLoader.hasFailed()) {
					if (this.playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				// Example: with a timestamp 3,600,000 ms before now and a limit of 86,400,000, the
				// age passes; a timestamp later than now gives a negative age, which also counts
				// as stale.
				final long playlistAge = now - this.playlistLoader.timestamp;
				
				if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				
				// FRESH is set and AudioService is told before onHandleIntent broadcasts
				// PLAYLIST_LOADED.
				playlist = this.playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException nfe) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException ioe) {
				ioe.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			setStatus(errorStatus);
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so callers outside the service see the last recorded step; it
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences pref = context.getSharedPreferences("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager", Context.MODE_PRIVATE);
		
		if (pref != null) {
			if (pref.contains("STATUS")) {
				final String statusStr = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusStr);
			}
		}
		
		return result;
	}
	
	/**
	 * The action and broadcast strings in this class start with this prefix, but the extra keys do
	 * not.
	 */
	public static String getActionPrefix() {
		return "com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These read the persisted value, so they report the last step recorded, not whether a worker
	 * is running at this moment.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving entirely and ends as
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (this.playlistLoader == null) {
				return;
			}
			
			try {
				// onDestroy leaves the loader alone while the status is SAVING, so a save that is
				// in progress runs to completion.
				this.playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String)null);
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field is updated first, so the broadcasts sent right after read the new status.
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void saveStatus(String statusKey, PlaylistStatus status) {
		final SharedPreferences pref = getSharedPreferences("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager", MODE_PRIVATE);
		
		if (pref != null) {
			final SharedPreferences.Editor editor = pref.edit();
			
			if (editor != null) {
				editor.putString(statusKey, status.name());
				// commit writes synchronously, so readStatus on another thread sees the new value
				// as soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The loader is marked cancelled only if it is still running or pending and no save is in
		// progress; the expander is cancelled under the same running-or-pending test.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null) {
			if (this.playlistLoader.isRunning() || this.playlistLoader.isPending()) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (this.playlistExpander != null) {
			if (this.playlistExpander.isRunning() || this.playlistExpander.isPending()) {
				this.playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the extras are read, so observers see the load has
				// started even if it fails immediately.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMilliSecs = intent.getLongExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		
				Playlist playlist = null;
				
				// A missing or empty filename ends the request at once with ERROR_LOADING, without
				// creating a loader.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String)null);
					return;
				}
				
				// Stays true unless the loader reports itself cancelled; when the cancelled flag
				// is already set, the loader is not checked.
				boolean playlistLoaderNotLoading = true;
				
				if (!cancelled) {
					playlistLoaderNotLoading = this.playlistLoader == null || !this.playlistLoader.isCancelled();
				}
				
				// A CANCEL flag, a cancelled loader, or a cancelled builder left over from an
				// earlier EXPAND all turn this LOAD into CANCELLED_LOADING.
				if (this.cancelled || !playlistLoaderNotLoading || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, (String)null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						final Intent intent1 = new Intent();
						intent1.setAction("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.broadcast.PLAYLIST_LOADED");
						intent1.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast is sent, so
						// receivers that call getCurrentPlaylist get the new one.
						Radio76295_PlaylistManager.currentPlaylist = playlist;
						intent1.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
						intent1.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(intent1);
					}
				} else {
					// The STATUS extra tells receivers why nothing loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					final Intent intent1 = new Intent();
					intent1.setAction("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					intent1.addCategory(Intent.CATEGORY_DEFAULT);
					intent1.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", this.status.name());
					intent1.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
					this.broadcastManager.sendBroadcast(intent1);
				}
				
				return;
			}
			
			if ("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Reads the static field once, so a concurrent setCurrentPlaylist cannot swap the
				// playlist partway through expanding.
				final Playlist playlist = currentPlaylist;
				
				if (playlist != null) {
					final String playlistId = playlist.id;
					int albumsRes = 0;
					int titlesRes = 0;
					int descriptionsRes = 0;
					int trackTypesRes = 0;
					String filename = null;
					boolean expanded = false;
					
					// All four array ids must be supplied, because the default 0 is not a valid
					// resource id and getStringArray would throw for it.
					albumsRes = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesRes = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID", 0);
					descriptionsRes = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					trackTypesRes = intent.getIntExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					filename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
					// True only when SAVE_AFTER_EXPANDING is set and the filename is not empty; a
					// null filename still passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					expanded = !"".equals(filename) && intent.getBooleanExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					Playlist playlist1 = null;
					
					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						
						if (res != null) {
							// The new builder copies the id, name and metadata of the current
							// playlist, then adds the four parallel arrays as tracks.
							this.playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							
							if (this.playlistExpander != null) {
								final String[] files = res.getStringArray(albumsRes);
								final String[] titles = res.getStringArray(titlesRes);
								final String[] descriptions = res.getStringArray(descriptionsRes);
								final String[] trackTypes = res.getStringArray(trackTypesRes);
								
								this.playlistExpander.description = playlist.description;
								this.playlistExpander.source = playlist.source;
								this.playlistExpander.type = playlist.type;
								this.playlistExpander.version = playlist.version;
						
								playlist1 = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
						
					// A cancel that arrives during the build wins, even if build has already
					// returned a playlist.
					if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String)null, playlistId);
						return;
					}
					
					// Order on success: EXPANDED, AudioService notified, static playlist replaced
					// and broadcast, then the optional save moves the status through SAVING to
					// SAVED or ERROR_SAVING.
					if (playlist1 != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist1);
						
						if (playlist1 != null) {
							final Intent intent1 = new Intent();
							intent1.setAction("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intent1.addCategory(Intent.CATEGORY_DEFAULT);
							Radio76295_PlaylistManager.currentPlaylist = playlist1;
							intent1.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlist1.id);
							this.broadcastManager.sendBroadcast(intent1);
						}
						
						if (expanded) {
							savePlaylist(playlist1, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String)null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error broadcast carries
					// neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String)null, (String)null);
				}
				
				return;
			}
			
			if ("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist was last loaded, expanded or set; if there is none,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(Radio76295_PlaylistManager.currentPlaylist, filename);
				return;
			}
			
			// cancelling is handled in onStartCommand
			if ("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.action.CANCEL".equals(action)) {
				return;
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the status field, so callers set the error status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent1 = new Intent();
		intent1.setAction("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.broadcast.ERROR");
		intent1.addCategory(Intent.CATEGORY_DEFAULT);
		intent1.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null) {
			intent1.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			intent1.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		this.broadcastManager.sendBroadcast(intent1);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent1 = new Intent();
		intent1.setAction("com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent1.addCategory(Intent.CATEGORY_DEFAULT);
		intent1.putExtra("com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(intent1);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread while the worker may be busy with an earlier intent, so the
		// flag and the cancel marks take effect at once; the CANCEL intent is still handed to
		// super and ignored by onHandleIntent.
		if (intent != null && "com.qualato.Heavy.Metal.Radio.Radio76295.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			this.cancelled = true;
			
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
