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
 * An {@link IntentService} subclass for handling asynchronous task requests.
 */
public class Radio76297_PlaylistManager extends IntentService {

	/**
	 * This matches the start of the action and broadcast names but not of the EXTRA_ keys, which
	 * lack "Radio76297.".
	 */
	public static String getActionPrefix() {
		return "com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.";
	}
	static final String ACTION_LOAD = "com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.action.CANCEL";

	/* Broadcast Actions */

	private static final String BROADCAST_PLAYLIST_SAVED = "com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager.broadcast.ERROR";

	/* Extra Keys */

	public static final String EXTRA_STATUS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILENAME = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.qualato.Heavy.Metal.Radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.qualato.Heavy.Metal.Radio.Radio76297.PlaylistManager";

	public static final String STATUS = "STATUS";

	/**
	 * The field is static, so it outlives this service instance and is shared with callers of the
	 * static accessors.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * This flag is never reset. Once it is set, every later load or expand handled by this
	 * instance ends as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Creates an intent that starts this service to load a {@link Playlist} with the given
	 * parameter, without any limit on the playlist's age.
	 *
	 * @param fileName The filename to give to the loaded {@link Playlist}. This is persisted as
	 *                 part of the loaded playlist and used during saving of the file.
	 * @see IntentService
	 */
	static Intent getActionLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio76297_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// Zero turns the age check off. When this extra is missing, onHandleIntent falls back to
		// 86400000 ms, which is 24 * 60 * 60 * 1000, one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio76297_PlaylistManager() {
		super("Radio76297_PlaylistManager");
	}

	/**
	 * Gets the current status of {@link Playlist} loading/expanding/saving
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// The status is kept in preferences, so these static checks can read it without a service
		// instance. The stored string must be a PlaylistStatus constant name, or valueOf throws.
		SharedPreferences sharedPreferences
				= context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(STATUS)) {
				String name = sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				retVal = PlaylistStatus.valueOf(name);
			}
		}
		return retVal;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets the current {@link Playlist}. After a successful load or expansion this is the
	 * playlist produced by that operation.
	 *
	 * @return The {@link Playlist} last loaded, built or set, or {@code null} if there is none yet.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// savePlaylist reuses the loader field for writing, so the loader is not marked cancelled
		// while saving.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending()
				|| expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.
						getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist;

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMillis);
				// This check runs after loading because a cancel may arrive while loadPlaylist is
				// reading.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before the broadcast, so receivers can read
						// it through getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				} else {

					// Playlist is missing, too old or could not be read

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// EXTRA_STATUS tells receivers why nothing was loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
				return;
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// The source is taken once, so a setCurrentPlaylist call during expansion does not
				// change which playlist is expanded.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist playlist = null;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					final int filesResId = intent.
							getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.
							getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.
							getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.
							getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing (null) filename passes this test; savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						Resources rsrc = getResources();
						if (rsrc != null) {
							// The builder is kept in a field so that onStartCommand and onDestroy
							// can cancel it.
							expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.folder);
							if (expander != null) {
								// All four resource extras must be present. The default 0 is not a
								// valid resource id, and getStringArray throws on it.
								String[] files = rsrc.getStringArray(filesResId);
								String[] titles = rsrc.getStringArray(titlesResId);
								String[] desc = rsrc.getStringArray(descriptionsResId);
								String[] trackTypes = rsrc.getStringArray(trackTypesResId);

								// The built playlist starts from the source's items, position,
								// order and mode before addTracks adds the resource tracks.
								expander.source = sourcePlaylist.source;
								expander.currentIndex = sourcePlaylist.getCurrentIndex();
								expander.shuffleMode = sourcePlaylist.shuffleMode;
								expander.repeatMode = sourcePlaylist.repeatMode;

								playlist = expander.addTracks(files, titles, desc, trackTypes)
										.build();
							}
						}
					}

					if (expander != null) {
						if (expander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}
					}
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// let AudioService know before the expanded playlist replaces the current one
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only after AudioService has been
							// told about the expanded playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Saving runs on the same worker thread, so the status goes from
							// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					return; // can be expanded or not, but there are no other ways to expand,
					// so have to return!
				}
				// This is reached only when there was no current playlist to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever is current. With no playlist or no filename the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a {@link Playlist} that was saved on some previous run of the app.
	 *
	 * @param filename   The filename that will be given to the loaded playlist. This name will
	 *                   persist with the playlist when it is saved again.
	 * @param maxAgeInMS The maximum age of the saved playlist; zero or less accepts any age.
	 * @return The loaded {@link Playlist}, or {@code null} if it is missing, too old,
	 * unreadable or the loading was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMS) {
		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// The time is taken before reading, so time spent reading is not counted in the
			// playlist's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);

			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			long age = now - loader.timestamp;
			// A negative age means the saved timestamp lies in the future; it is treated as stale
			// too. Example: with a limit of 86400000 (24 h) and a file saved 25 h ago, age is
			// 90000000 and the status is STALE.
			if (maxAgeInMS > 0 && (age < 0 || age > maxAgeInMS)) {

				// Playlist is too old--no need to load it; time to load fresh material

				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			// let AudioService know about the loaded playlist
			AudioService.onPlaylistLoaded(playlist);

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Saves the given {@link Playlist} under the given file name, so that it can be
	 * loaded again by {@link #loadPlaylist(String, long)}.
	 *
	 * @param playlist The playlist to save
	 * @param filename The name to be given to the saved file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field now wraps the playlist being written, so the cancel logic sees this
		// writer.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void putStatus(String key, PlaylistStatus stat) {
		SharedPreferences sharedPreferences =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(key, stat.name());
				// commit writes before returning, so getStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus stat) {
		// The field feeds this instance's broadcasts; the preference feeds the static status
		// queries.
		status = stat;
		putStatus(STATUS, stat);
	}

	/**
	 * Broadcasts that the playlist was saved.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Broadcast Playlist error.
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
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
