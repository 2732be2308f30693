/*
 * A background IntentService that loads, expands and saves playlists one queued request at a time
 * on its worker thread, reporting each outcome by broadcast and recording a progress status in
 * private shared preferences. onHandleIntent dispatches on the intent action: LOAD goes through
 * loadPlaylist, EXPAND builds a new playlist from the static current playlist plus four
 * string-array resources, and SAVE writes the current playlist through savePlaylist. A successful
 * load or expand replaces the static current playlist, which later EXPAND and SAVE requests read.
 * Cancellation is handled in onStartCommand so it can reach the running loader or expander while
 * the worker thread is still busy.
 */
package com.mivorio.dev662530.app757573;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev662530.app757573.Playlist.PlaylistExpander;
import com.mivorio.dev662530.app757573.Playlist.PlaylistLoader;
import com.mivorio.dev662530.app757573.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276244_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts are built from this prefix, but the extras below use a different one,
	 * so receivers must use the constants rather than rebuild names from BASE.
	 */
	private static final String BASE = "com.mivorio.dev662530.app757573.Audio276244.PlaylistManager.";
	private static final String PREFS = "com.mivorio.dev662530.app757573.Audio276244.PlaylistManager";

	private static final String K_STATUS = "STATUS";

	public static final String A_LOAD = BASE + "action.LOAD";
	public static final String A_EXPAND = BASE + "action.EXPAND";
	public static final String A_SAVE = BASE + "action.SAVE";
	public static final String A_CANCEL = BASE + "action.CANCEL";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int, so the product does not overflow
	 * before widening; used when a LOAD intent has no max-age extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 24 hours

	public static final String B_PLAYLIST_LOADED = BASE + "broadcast.PLAYLIST_LOADED";
	public static final String B_PLAYLIST_NOT_LOADED = BASE + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String B_PLAYLIST_SAVED = BASE + "broadcast.PLAYLIST_SAVED";
	public static final String B_PLAYLIST_EXPANDED = BASE + "broadcast.PLAYLIST_EXPANDED";
	public static final String B_ERROR = BASE + "broadcast.ERROR";
	public static final String E_STATUS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS";
	public static final String E_FILENAME = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME";
	public static final String E_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String E_FILES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID";
	public static final String E_TITLES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID";
	public static final String E_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String E_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String E_PLAYLIST_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID";
	public static final String E_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static so the playlist outlives each service instance; written by setPlaylist and by a
	 * successful load or expand, read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread; broadcastError reports whatever value this holds.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so it affects every later request handled by
	 * this instance.
	 */
	private volatile boolean cancelRequested;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;

	public Audio276244_PlaylistManager() {
		super("Audio276244_PlaylistManager");
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Only setStatus writes this key, always as an enum name, so valueOf maps it back; UNKNOWN is
	 * returned when nothing has been recorded yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(K_STATUS)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(K_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (A_CANCEL.equals(action)) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.state = LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				this.stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (A_LOAD.equals(action)) {
				// Persisted first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				// Set defaults
				String filename = intent.getStringExtra(E_FILENAME);
				long maxAge = intent.getLongExtra(E_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				// A missing or empty filename fails at once; with a null filename the error
				// broadcast carries no filename extra.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load
					playlist = loadPlaylist(filename, maxAge);

					// Notify user
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// Cancellation is checked before the result, so a playlist read before the
						// cancel arrived is neither broadcast nor made current.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Status is already FRESH from loadPlaylist; the broadcast also makes
							// this the current playlist.
							broadcastPlaylistLoadedOrExpanded(B_PLAYLIST_LOADED, playlist, filename, null);
						}
					} else {
						// error
						// Notify user
						Intent localIntent = new Intent();
						// A load that failed without cancellation uses its own action rather than
						// B_ERROR.
						localIntent.setAction(B_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here status is whatever loadPlaylist set: STALE, NOT_FOUND or
						// ERROR_LOADING.
						localIntent.putExtra(E_STATUS, status.name());
						localIntent.putExtra(E_FILENAME, filename);
						sendBroadcast(localIntent);
					}
				}
			} else if (A_EXPAND.equals(action)) {
				Resources resources;

				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Read once into a local so a concurrent setPlaylist cannot swap the source midway
				// through expansion.
				Playlist sourcePlaylist = currentPlaylist;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean shouldSave = false;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// Set defaults

					filesResId = intent.getIntExtra(E_FILES_RES_ID, 0);
					// Each resource id defaults to 0 when the extra is missing, and getStringArray
					// throws Resources.NotFoundException for id 0, so callers must supply all four
					// ids.
					titlesResId = intent.getIntExtra(E_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(E_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(E_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(E_FILENAME);
					// A null filename also passes this test, so saving can still be requested;
					// savePlaylist then rejects the null name and records ERROR_SAVING after a
					// successful expansion.
					if (!"".equals(filename)) {
						shouldSave = intent.getBooleanExtra(E_SAVE_AFTER_EXPANDING, false);
					}

					// Load
					if (cancelRequested) {
						// Cancelled before any work: the current playlist is left unchanged.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) {
						resources = getResources();
						if (resources != null) {
							// Stored in the field before expand runs so onStartCommand and
							// onDestroy can cancel it mid-expansion.
							playlistExpander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (playlistExpander != null) {
								String[] sources = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The expanded playlist inherits the source playlist's descriptive
								// fields along with its id and title.
								playlistExpander.info = sourcePlaylist.info;
								playlistExpander.creator = sourcePlaylist.creator;
								playlistExpander.annotation = sourcePlaylist.annotation;
								playlistExpander.image = sourcePlaylist.image;
								playlist = playlistExpander.expand(sources, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Notify user
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancellation wins even if a playlist was built.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// EXPANDED is recorded before the broadcast; a following save overwrites
						// it with SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							broadcastPlaylistLoadedOrExpanded(B_PLAYLIST_EXPANDED, playlist, null, playlist.id);
						}
						if (shouldSave) {
							// Runs after the broadcast, so the expanded playlist is already
							// current while it is written.
							savePlaylist(playlist, filename);
						}
					} else {
						// error
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// error
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No current playlist to expand, so the error carries neither filename nor
					// playlist id.
					broadcastError(null, null);
				}
			} else if (A_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(E_FILENAME);
				// Saves the static current playlist; when none is set, savePlaylist records
				// ERROR_SAVING and broadcasts an error.
				savePlaylist(currentPlaylist, filename);
			} else if (A_CANCEL.equals(action)) {
				// Action handled in onStartCommand()
			}
		}
	}

	/**
	 * Age is measured from the time captured just before load. Example: maxAge 86,400,000 and a
	 * timestamp 90,000,000 ms before now gives age 90,000,000, so STALE is recorded and read is
	 * skipped, returning null. A negative age also counts as stale, and maxAge of 0 or less turns
	 * the check off. A cancelled load leaves status at LOADING and returns null for the caller's
	 * cancel check.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;

		// Assigned to the field before load so a cancel can mark it CANCELLED while it runs.
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught ahead of IOException because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	// Stores the playlist as the current one and announces it
	private void broadcastPlaylistLoadedOrExpanded(String action, Playlist playlist, String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(action);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before sending so a receiver calling getPlaylist sees the new playlist.
		currentPlaylist = playlist;
		if (filename != null) {
			localIntent.putExtra(E_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(E_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(localIntent);
	}

	/**
	 * Replaces the loader field with one holding the playlist; onDestroy leaves it alone while
	 * status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast
					Intent localIntent = new Intent();
					localIntent.setAction(B_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(E_FILENAME, filename);
					sendBroadcast(localIntent);

				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(B_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers set the status before calling, so this carries the failure kind, such as
		// ERROR_SAVING or CANCELLED_EXPANDING.
		localIntent.putExtra(E_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(E_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(E_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(localIntent);
	}

	// ------------------------------------------------------------------------
	// Helper functions
	// ------------------------------------------------------------------------
	private void setStatus(PlaylistStatus s) {
		// commit writes synchronously, so a getStatus call from another component right after sees
		// the new value.
		status = s;
		SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS,
				Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor ed = sharedPreferences.edit();
			if (ed != null) {
				ed.putString(K_STATUS, s.name());
				ed.commit();
			}
		}
	}

	/**
	 * Reads the persisted value rather than the field, so it needs only a context, and it still
	 * reports the last recorded state after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean result = false;

		if (getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;

		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean result = false;

		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;
	}

	@Override
	public void onDestroy() {
		// A loader is not cancelled while status is SAVING, so destroying the service does not
		// mark a save in progress as cancelled; pending or running loads and expansions are
		// cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}


}
