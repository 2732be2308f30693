package com.mivorio.dev662530.app757573;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 
 * Intent service to handle long-running playlist tasks (loading, creating/expanding and saving).
 * It also provides access to the currently loaded playlist.
 * 
 * This service stops itself after executing each intent command.
 * 
 * @description Intent service to handle long-running playlist tasks
 * 
 */
public class Audio276280_PlaylistManager extends IntentService {
	// Play list actions for intents
	private static final String ACTION_LOAD = "com.mivorio.dev662530.app757573.Audio276280.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev662530.app757573.Audio276280.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev662530.app757573.Audio276280.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev662530.app757573.Audio276280.PlaylistManager.action.CANCEL";

	// Broadcast events
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app757573.Audio276280.PlaylistManager.broadcast.PLAYLIST_LOADED";	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app757573.Audio276280.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";	
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app757573.Audio276280.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app757573.Audio276280.PlaylistManager.broadcast.PLAYLIST_SAVED";	
	public static final String BROADCAST_ERROR = "com.mivorio.dev662530.app757573.Audio276280.PlaylistManager.broadcast.ERROR";	

	// Param keys
	private static final String EXTRA_FILENAME = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME"; 
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// The current playlist once it's been loaded or created
	private static Playlist currentPlaylist;
	// The loader - allows us to cancel
	private volatile Playlist.PlaylistLoader loader;
	// The expander - allows us to cancel
	private volatile Playlist.PlaylistExpander expander;
	// Cancelled
	private volatile boolean cancelled;
	// The status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio276280_PlaylistManager() {
		// This name is given to the worker thread.
		super("Audio276280_PlaylistManager");
	}

	/**
	 * Fetch the last loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Set the current playlist
	 * 
	 * @param playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Get the status
	 * 
	 * @param context
	 *            Activity or service context where shared preferences will be read
	 * @return PlaylistStatus value
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev662530.app757573.Audio276280.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * Check whether expanding is under way.
	 * 
	 * @param context
	 *            Activity or service context where shared preferences will be read
	 * @return true if the expand is under way
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check whether loading or expanding is under way.
	 * 
	 * @param context
	 *            Activity or service context where shared preferences will be read
	 * @return true if the loading or expand is under way
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check whether saving or expanding is under way.
	 * 
	 * @param context
	 *            Activity or service context where shared preferences will be read
	 * @return true if saving or expanding is under way
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Load a playlist from the given file. Marks it as stale instead of reading it
	 * when it is older than the given maximum age.
	 * 
	 * @param fileName the name of the playlist file to load
	 * @param maxAgeMillis the max age of the file, in milliseconds (0 or less for no limit)
	 * @return the loaded playlist, or null if it was not loaded
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before load(), so time spent opening the file is not counted
				// in the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A timestamp in the future (age < 0) also counts as stale, so a clock moved
					// backwards never keeps an old file fresh. With the 24 h default, an age of
					// 90000000 ms is stale and 3600000 ms is read.
					if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException nx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Save the playlist to the given file and broadcast the result
	 * @param playlist the playlist
	 * @param fileName the file to save it to
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name skips saving and falls through to
		// ERROR_SAVING.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, fileName);
					sendBroadcast(intent);
					// Returning here keeps a successful save from reaching the error path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Set the status in memory and persist it in private preferences so that it can be
	 * read whether the playlist is being loaded, saved or expanded, or if anything
	 * went wrong during these activities.
	 *
	 * @param status the status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// The preference file name and the "STATUS" key must match those read in getStatus().
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.Audio276280.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				// commit() writes synchronously, so the stored status is in place before any
				// broadcast that follows. Other components then see it through getStatus().
				ed.commit();
			}
		}
	}

	/**
	 * Post an error message using a broadcast
	 * 
	 * @param fileName
	 * @param playlistId
	 */
	private void broadcastError(String fileName, String playlistId) {
		// Notify the activity
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field holds the last value passed to setStatus, so receivers learn the cause
		// of the error.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled on destroy, so a half-written playlist file is not
		// left behind by stopping the service.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because IntentService queues intents for onHandleIntent on one
		// worker thread, one at a time. A cancel queued behind a running load or expand would only
		// run once that work had finished.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Now stop the service if it's not already finished
			stopSelf();
		}
		// Every intent, including cancel, must still reach super so it is queued; a queued cancel
		// then does nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set status in memory and persist it
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((fileName != null) && (!"".equals(fileName))) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked after loading finishes, so a cancel that arrives
					// during the load reports CANCELLED_LOADING instead of a result.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) { // Check for cancellation
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast so receivers can
								// read it through getCurrentPlaylist().
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// At this point the status holds the reason nothing was loaded, such
							// as STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// This local shadows the static field, so the whole expand works on a single
				// snapshot of the current playlist.
				final Playlist currentPlaylist = getCurrentPlaylist();
				final String id;
				if (currentPlaylist != null) {
					id = currentPlaylist.id;

					// All four array ids must be supplied; 0 is not a valid resource id.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A missing file name makes this check true. savePlaylist then ends in
					// ERROR_SAVING.
					final boolean saveAfter = !"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if (currentPlaylist != null) {
						Resources r = this.getResources();
						if (r != null) {
							expander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.title);
							if (expander != null) {
								final String[] files = r.getStringArray(filesResId);
								final String[] titles = r.getStringArray(titlesResId);
								final String[] descriptions = r
										.getStringArray(descriptionsResId);
								final String[] trackTypes = r.getStringArray(trackTypesResId);
								// Playlist-level fields are copied so the expanded playlist keeps
								// them.
								expander.info = currentPlaylist.info;
								expander.image = currentPlaylist.image;
								expander.annotation = currentPlaylist.annotation;
								expander.source = currentPlaylist.source;
								expanded = expander
										.expand(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancelled expander discards any result, so a partial expansion never
					// replaces the current playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else {
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expanded != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one before the
								// broadcast goes out.
								setCurrentPlaylist(expanded);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
								sendBroadcast(broadcastIntent);
							}
							// Saving runs only after the expanded broadcast, so a failed save
							// produces a separate error broadcast.
							if (saveAfter) {
								savePlaylist(expanded, fileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio276280_PlaylistManager.currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Do nothing - handled in onStartCommand() so that we can cancel immediately
			}
		}
	}

}
