/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread and reports
 * each outcome as a broadcast carrying the filename, playlist id or status name. A loaded or
 * expanded playlist is kept in a static field that other code reads through getPlaylist. Every
 * step writes its PlaylistStatus both to a volatile field and to private SharedPreferences, so
 * other components can query progress through getStatus even after the service has stopped.
 * ACTION_CANCEL is handled on the main thread in onStartCommand, which sets flags that
 * onHandleIntent checks after loading or expanding.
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

/**
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results as broadcasts.
 */

public class Audio276253_PlaylistManager extends IntentService {

	/**
	 * Actions accepted by onStartCommand and onHandleIntent.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.action.CANCEL";
	/**
	 * Broadcast actions sent with Intent.CATEGORY_DEFAULT.
	 */
	public static final String PLAYLIST_LOADED_BROADCAST_ACTION = "com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = "com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = "com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST_ACTION = "com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST_ACTION = "com.mivorio.dev662530.app757573.Audio276253.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The stored value is always a PlaylistStatus constant name written by setStatus.
	 */
	public static final String PREF_KEY_PLAYLIST_MANAGER_PROCESS_STATUS = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev662530.app757573.Audio276253.PlaylistManager";

	/**
	 * Static, so it outlives any one service instance but not the process; it is never written to
	 * storage here and has no synchronization.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by ACTION_CANCEL and never reset, so it affects every later intent handled by this
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so that a cancel request or onDestroy can reach whichever loader or expander
	 * is currently running.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	public Audio276253_PlaylistManager() {
		super("Audio276253_PlaylistManager");
	}

	static Playlist getPlaylist() {
		return sharedPlaylist;
	}

	static void setPlaylist(final Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored; PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences;
		sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_KEY_PLAYLIST_MANAGER_PROCESS_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(
						sharedPreferences.getString(
								PREF_KEY_PLAYLIST_MANAGER_PROCESS_STATUS,
								PlaylistStatus.UNKNOWN.name()
						)
				);
			}
		}

		return playlistStatus;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * These read the persisted status, so a run that stopped without writing a final status leaves
	 * them returning true.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus pls = getStatus(contextWrapper);
		return (pls == PlaylistStatus.LOADING) || (pls == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus pls = getStatus(contextWrapper);
		return (pls == PlaylistStatus.SAVING) || (pls == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	public void onDestroy() {
		// While saving, the loader is the one writing the file, so it is not marked cancelled; the
		// expander is cancelled in any status.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isRunning() || playlistLoader.isPending()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect at
		// once instead of waiting behind queued work; the cancel intent still reaches
		// onHandleIntent, which has no branch for it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation checks.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 1000 * 60 * 60 * 24 = 86,400,000 ms; a value of 0 or less turns off the age
				// check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // default to 24 hour
				Playlist playlist;
				if ((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Any cancellation reports CANCELLED_LOADING through the error broadcast, even
					// if a playlist was read.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							if (playlist != null) {
								final Intent playlistLoadedBroadcastIntent = new Intent();
								playlistLoadedBroadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
								playlistLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast so receivers calling
								// getPlaylist see it.
								setPlaylist(playlist);
								playlistLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(playlistLoadedBroadcastIntent);
							}
						}
						else {
							final Intent playlistNotLoadedBroadcastIntent = new Intent();
							playlistNotLoadedBroadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
							playlistNotLoadedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
							playlistNotLoadedBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(playlistNotLoadedBroadcastIntent);
						}
					}
				}
				else {
					// A null or empty filename is reported as ERROR_LOADING without starting a
					// loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by a previous load or expand.
				final Playlist playlist = getPlaylist();
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Each extra must hold a string-array resource id; getStringArray throws
					// Resources.NotFoundException for an id it cannot resolve, such as the default
					// 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpand = false;
					// A null filename still reads the flag, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					Playlist expandedPlaylist;
					// A cancel that arrived before expansion started returns here without creating
					// an expander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					}
					else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expanding so that ACTION_CANCEL or
							// onDestroy can cancel it mid-run.
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistExpander expander = playlistExpander;
								// carry the source playlist's settings over to the expanded playlist
								expander.creator = playlist.creator;
								expander.image = playlist.image;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								// The four arrays are passed together and build a new Playlist,
								// which keeps the source playlist's id and title.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else {
								expandedPlaylist = null;
							}
						}
						else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}

					// Cancellation during expansion takes precedence over any result.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (expandedPlaylist != null) {
								final Intent playlistExpandedBroadcastIntent = new Intent();
								playlistExpandedBroadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
								playlistExpandedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, for the same reason as after a
								// load.
								setPlaylist(expandedPlaylist);
								playlistExpandedBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								sendBroadcast(playlistExpandedBroadcastIntent);
							}

							if (saveAfterExpand) {
								// Saving runs on the same thread right after the broadcast, so the
								// status moves from EXPANDED to SAVING and then to SAVED or
								// ERROR_SAVING.
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}

				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no playlist loaded, the error broadcast carries neither filename nor
					// id.
					broadcastError(null, null);
				}
			}

			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is currently shared; if none is set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(Audio276253_PlaylistManager.getPlaylist(), filename);
			}
		}
	}

	/**
	 * Returns a playlist only when it is fresh; otherwise it returns null, with the status set to
	 * STALE, ERROR_LOADING or NOT_FOUND. If the loader was cancelled without failing, the status
	 * stays LOADING and the caller's cancellation check decides the outcome.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The current time is taken before loading and compared with the loader's
				// timestamp.
				final long timestamp = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = timestamp - playlistLoader.timestamp;
					// Example: with maxAge 86,400,000 and an age of 90,000,000 the playlist is
					// STALE; a negative age, where the stored timestamp is later than now, is also
					// STALE.
					if (0 < maxAgeInMilliseconds && (0 > age || age > maxAgeInMilliseconds)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Only the successful path returns early; a null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so onDestroy skips cancelling it while the status is
			// SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent playlistSavedBroadcastIntent = new Intent();
				playlistSavedBroadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
				playlistSavedBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				playlistSavedBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(playlistSavedBroadcastIntent);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set first because broadcastError reads it; commit writes synchronously,
	 * blocking the worker thread until the preference is stored.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_PLAYLIST_MANAGER_PROCESS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so setStatus must run before each call; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorBroadcastIntent = new Intent();
		errorBroadcastIntent.setAction(ERROR_BROADCAST_ACTION);
		errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorBroadcastIntent);
	}
}
