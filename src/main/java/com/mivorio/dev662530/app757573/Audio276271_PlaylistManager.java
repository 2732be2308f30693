/*
 * Loads a playlist file, expands the held playlist from string-array resources, or saves it,
 * handling one action per intent on the IntentService worker thread and reporting each outcome by
 * broadcast. The static loadedPlaylist carries the result of LOAD into later EXPAND and SAVE
 * intents and is readable by other code in the package. Each status change goes both to the
 * volatile status field and to private shared preferences under "STATUS", so the static readStatus
 * helpers can report progress without a service instance. Cancel intents are caught in
 * onStartCommand on the main thread, which flags the current loader or expander while the worker
 * thread may still be running.
 */
package com.mivorio.dev662530.app757573;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276271_PlaylistManager extends IntentService {

	public Audio276271_PlaylistManager() {
		super("Audio276271_PlaylistManager");
	}

	// Intent actions
	public static final String ACTION_LOAD = "com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.action.CANCEL";

	// Intent extras
	public static final String EXTRA_PREFIX = "com.mivorio.dev662530.app757573.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX
			+ "PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX
			+ "PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
			+ "PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX
			+ "PlaylistManager.extra.STATUS";

	// Broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev662530.app757573.Audio276271.PlaylistManager.broadcast.ERROR";

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * it is never reset, so it holds for every intent this instance still handles.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Mirrors the last setStatus value; error and NOT_LOADED broadcasts send its name as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives each service instance within the process; this is how EXPAND and SAVE
	 * reach the playlist a previous LOAD produced.
	 */
	private static Playlist loadedPlaylist = null;

	// Loaded playlist
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist newLoadedPlaylist) {
		loadedPlaylist = newLoadedPlaylist;
	}

	// Status
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; setStatus only writes enum names, so valueOf
	 * gets a known constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				"com.mivorio.dev662530.app757573.Audio276271.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			s = PlaylistStatus
					.valueOf(prefs.getString("STATUS", "UNKNOWN"));
		}

		return s;
	}

	/**
	 * commit writes synchronously, so a readStatus from another component sees the new value once
	 * this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev662530.app757573.Audio276271.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is missing or is unreadable. The
	 * status records which, except for cancel, which leaves it unchanged.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist p = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load so the time spent loading is not counted in the file's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Got the loaded file

					long ageMillis = now - playlistLoader.timestamp;

					// A negative age means the file is dated in the future
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						p = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	private void savePlaylist(Playlist p, String fileName) {
		// A null playlist or a null or empty file name falls through to the ERROR_SAVING path
		// below.
		if (p != null && fileName != null && !"".equals(fileName)) {

			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader == null) {
				return;
			}

			try {
				playlistLoader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(intent);
				// Returning here keeps a successful save from reaching the error status and
				// broadcast below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		// Reached on invalid input or when save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		// The intent still goes to super, so it is queued and later ignored by onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startid);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so destroying the service does not cut off a
		// write.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				Intent broadcastIntent;
				// Set first so isLoading is true for callers while the extras are read and the
				// file is loaded.
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist p = loadPlaylist(fileName, maxAgeMillis);

					// Checked after the load so a cancel from any of the three sources overrides
					// whatever status loadPlaylist recorded.
					if (cancelled
							|| (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (p != null) {
						if (p != null) {
							broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers can fetch it through
							// getLoadedPlaylist.
							loadedPlaylist = p;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// The status sent here is whatever loadPlaylist last recorded for this
						// file.
						broadcastIntent = new Intent();
						broadcastIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Intent broadcastIntent;
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field so the rest of the expand works on one playlist.
				final Playlist xptplaylist = loadedPlaylist;
				String playlistId = null;
				if (xptplaylist != null) {
					playlistId = xptplaylist.id;
					final int filesResID = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResID = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResID = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResID = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent
							.getStringExtra(EXTRA_FILENAME);
					// A missing file name is null, not empty, so it passes this check;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName)
							&& intent
									.getBooleanExtra(
											EXTRA_SAVE_AFTER_EXPANDING,
											false);
					Playlist p = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, xptplaylist.id);
						return;
					} else if (xptplaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(
									xptplaylist.id, xptplaylist.title);
							if (playlistExpander != null) {
								final String[] files = resources
										.getStringArray(filesResID);
								final String[] titles = resources
										.getStringArray(titlesResID);
								final String[] descriptions = resources
										.getStringArray(descriptionsResID);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResID);
								// Copies the loaded playlist's metadata so the expanded playlist
								// keeps it.
								playlistExpander.annotation = xptplaylist.annotation;
								playlistExpander.image = xptplaylist.image;
								playlistExpander.creator = xptplaylist.creator;
								playlistExpander.info = xptplaylist.info;
								p = playlistExpander
										.expand(files, titles, descriptions,trackTypes).build();
							}
						}
					}

					// Cancellation wins over any result the expander produced.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the held playlist, so a later SAVE writes the expanded
							// version.
							loadedPlaylist = p;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									p.id);
							sendBroadcast(broadcastIntent);
						}

						// Runs after the EXPANDED broadcast, so receivers hear of the expansion
						// before the save outcome.
						if (saveAfterExpanding) {
							savePlaylist(p, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set before reading extras; savePlaylist sets SAVING again only if its input is
				// valid.
				setStatus(PlaylistStatus.SAVING);
				final Playlist p = loadedPlaylist;
				final String fileName = intent
						.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// No action here; cancellation happens in onStartCommand()
			}
		}
	}

}
