/*
 * Runs playlist load, expand, save and cancel requests as an IntentService, which handles queued
 * intents one at a time on a worker thread. Cancel requests are caught earlier, in onStartCommand.
 * Each step records a PlaylistStatus both in memory and in private SharedPreferences, so other
 * components can poll it through the static isLoading, isSaving and isExpanding helpers. Results
 * go out as local broadcasts, and loaded or expanded playlists are also handed to AudioService.
 * The static currentPlaylist links the steps: a load or expand sets it, and a later expand or save
 * reads it, so an expand or save issued before any load finds nothing to work on.
 */
package com.qualato.Heavy.Metal.Radio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class Radio76304_PlaylistManager extends IntentService {

    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel a running build.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    /**
     * Holds whichever loader was used last, for a load or for a save; onDestroy and onStartCommand
     * reach it through this field to mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
	
    /**
     * In-memory copy of the last status, written together with the stored copy by setStatus;
     * broadcastError and the NOT_LOADED broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a cancel request in onStartCommand; onHandleIntent checks it after a load and
     * before an expand starts building.
     */
    private volatile boolean cancelled = false;

    /**
     * Static, so it outlives a single service instance and is shared with setCurrentPlaylist and
     * getCurrentPlaylist callers.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return "com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.";
    }

    /**
     * Updates the field and the preference file together, so broadcasts and the static readers
     * report the same state.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus("STATUS", newStatus);
    }

    private static final String PREF_FILE_NAME = "com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager";

    static final String ACTION_LOAD = "com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.action.LOAD";

    static final String ACTION_EXPAND = "com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PLAYLIST_LOADED = "com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.qualato.Heavy.Metal.Radio.Radio76304.PlaylistManager.broadcast.ERROR";

    /**
     * The string names the IntentService worker thread.
     */
    public Radio76304_PlaylistManager() {
        super("Radio76304_PlaylistManager");
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }
	
    @Override
    public void onDestroy(){
        // A load in progress is marked cancelled only when the status is not SAVING, because a
        // save reuses playlistFile and must not be flagged on teardown. A pending or running
        // builder is cancelled whatever the status.
        if ( status != PlaylistStatus.SAVING ){
            if ( playlistFile != null ) {
                if (playlistFile.isPending() || playlistFile.isRunning())
                    playlistFile.state = Playlist.PlaylistLoader
                            .LoadState.CANCELLED;
            }
        }
        if ( playlistBuilder != null ) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning())
                playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    static boolean isLoading(ContextWrapper contextWrapper){
        boolean loading = false;
        PlaylistStatus status = readStatus(contextWrapper);
        // True for LOADING and EXPANDING; every other status, including UNKNOWN when nothing has
        // been stored yet, gives false.
        if ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING ){
            loading = true;
        }
        return loading;
    }

    static boolean isSaving(ContextWrapper contextWrapper){
        boolean saving = false;
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts here as well, so during an expand isLoading, isSaving and isExpanding
        // all return true.
        if ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING ){
            saving = true;
        }
        return saving;
    }

    static boolean isExpanding(ContextWrapper contextWrapper){
        boolean expanding = false;
        PlaylistStatus status = readStatus(contextWrapper);
        if ( status == PlaylistStatus.EXPANDING ){
            expanding = true;
        }
        return expanding;
    }

    /**
     * Falls back to UNKNOWN when no status key is stored. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusName = status.name();
        SharedPreferences pref = contextWrapper.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if ( pref != null && pref.contains("STATUS")){
            statusName = pref.getString("STATUS", statusName);
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * commit writes synchronously, so a readStatus call made right after setStatus returns sees
     * the new value.
     */
    private void writeStatus(String key, PlaylistStatus status){
        SharedPreferences pref = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
        if ( pref != null ){
            SharedPreferences.Editor managerEditor = pref.edit();
            if (managerEditor != null) {
                managerEditor.putString(key, status.name());
                managerEditor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow either extra
     * to be absent; the status extra is always present.
     */
    private void broadcastError(String filename, String playlistId){
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if ( filename != null )
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if ( playlistId != null )
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcast);
    }


    @Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored. CANCEL needs no work here because onStartCommand has already
		// acted on it before the intent reached this queue.
		if (intent != null) {

			String action = intent.getAction();
			
			if ( ACTION_LOAD.equals(action) ){
                setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 1000 * 60 * 60 * 24 = 86,400,000 ms; buildLoadIntent passes 0
                // instead, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24 hours default

                // A missing or empty filename ends the load with ERROR_LOADING and an error
                // broadcast before any loader is created.
                if ( filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Cancellation takes priority over the result, so a playlist read just before a
                // cancel is discarded and currentPlaylist is left unchanged.
                if ( cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful, uncancelled load replaces the shared playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);

                    }
                } else {
                    // Status here may be STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
			}
			else if ( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				// The expand reads the shared playlist, so a LOAD must have succeeded first, or
				// setCurrentPlaylist must have been called.
				Playlist basePlaylist = currentPlaylist;
				if ( basePlaylist == null ) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
					return;
				}
                String basePlaylistId = basePlaylist.id;
				// Each of the four extras must name a string-array resource; a missing extra gives
				// id 0, which getStringArray cannot resolve.
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, but a missing one leaves it on, and
                // savePlaylist then reports ERROR_SAVING for the null name.
                boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
				if ( cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                    return;
				}
				else if (basePlaylist != null) {
                    Resources resources = getResources();
                    if ( resources != null ){
						// Stored in the field before building so a cancel arriving on the main
						// thread can reach it through playlistBuilder.cancel().
						playlistBuilder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
	                    if (playlistBuilder != null) {
                            String[] files = resources.getStringArray(filesResourceId);
	                        String[] titles = resources.getStringArray(titlesResourceId);
	                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            // The builder copies the base playlist's id and name through its
                            // constructor; these four lines copy the remaining descriptive fields,
                            // and the tracks come from the resource arrays.
                            playlistBuilder.description = basePlaylist.description;
	                        playlistBuilder.category = basePlaylist.category;
	                        playlistBuilder.source = basePlaylist.source;
	                        playlistBuilder.type = basePlaylist.type;
	                        expandedPlaylist = playlistBuilder
	                                .addTracks(files, titles, descriptions, trackTypes).build();
	                    }
					}
				}

				// A build cancelled partway is reported as CANCELLED_EXPANDING even if build()
				// still returned a playlist.
				if ( playlistBuilder != null && playlistBuilder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
				} else if ( expandedPlaylist != null ){

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService gets the expanded playlist.
                    AudioService.onPlaylistExpanded
                            (expandedPlaylist);

					if ( expandedPlaylist != null ){
                        Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the shared playlist here means a later SAVE writes the
                        // expanded version.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
					}
                    if ( saveAfterExpanding ){
                        savePlaylist(expandedPlaylist, filename);
                    }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
				}
			}
			else if ( ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever is shared at this moment; a null playlist or a missing filename
				// ends in ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if ( ACTION_CANCEL.equals(action) ){
                // nothing to do here for now
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ){
			String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it can flag the loader and
			// builder while the worker thread is still busy with an earlier intent.
			if ( ACTION_CANCEL.equals(action) ){
                cancelled = true;
				if ( playlistFile != null ) {
					playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if ( playlistBuilder != null ){
					playlistBuilder.cancel();
				}
                stopSelf();
			}
		}
		// The super call still queues the intent, including a CANCEL, which onHandleIntent then
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	static Intent buildLoadIntent(Context context, String filename){
		Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio76304_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Max age 0 means any stored playlist is accepted however old its timestamp is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			try {
                // The time is taken before the read, so the time spent loading is not counted in
                // the age.
                long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
                // A cancelled or failed read returns null; a failed read sets ERROR_LOADING.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;

					// With the 86,400,000 ms default, a timestamp 25 hours old gives an age of
					// 90,000,000, which is above the limit, so the result is STALE. A timestamp in
					// the future gives a negative age and is also STALE. With maxAgeMillis 0,
					// neither test applies.
					if ( maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis) ){
                        // Playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
	                    // Only a fresh playlist is returned and passed to AudioService; a stale
	                    // one returns null, so the caller sends NOT_LOADED carrying the STALE
	                    // status.
	                    playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
				} else if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (java.io.FileNotFoundException fnf){
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename){
		if ( playlist == null || filename == null || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replaces the field holding any earlier loader; because the status is SAVING,
			// onDestroy will not mark this one cancelled.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if ( playlistFile != null ) {
				try {
					playlistFile.save(this, filename);
					// SAVED is set only after save returns without throwing, and the saved
					// broadcast follows.
					setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
				}
			}
		}
	}

    private void broadcastPlaylistSaved(String filename){
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Lets other code seed or replace the shared playlist that EXPAND and SAVE read, without going
     * through a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist){
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }
}
