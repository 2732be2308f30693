/*
 * Runs playlist work on a background worker: loading a stored playlist, expanding the current
 * playlist from string-array resources, saving it, and cancelling whatever is in progress. Each
 * request arrives as an Intent. onHandleIntent dispatches LOAD, EXPAND and SAVE one at a time.
 * onStartCommand sees CANCEL at delivery time, so it can stop work already running. The playlist
 * being worked on is kept in a static field that EXPAND and SAVE read and LOAD and EXPAND replace.
 * Each step writes its status to private SharedPreferences so other components can poll it through
 * the static readers, and results go out as broadcasts.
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

public class Audio276268_PlaylistManager extends IntentService {
	/**
	 * Shared across service instances and callers; it outlives the service, so EXPAND and SAVE
	 * work on whatever a previous LOAD, EXPAND or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the loader finished without cancel or failure and its timestamp
	 * is within maxAgeMillis; otherwise it returns null with a status explaining why. Example:
	 * maxAgeMillis 86400000 and a timestamp 90000000 ms old gives STALE; maxAgeMillis 0 skips the
	 * age test.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Stored in the field rather than a local so a CANCEL or onDestroy on the main thread can
		// mark it cancelled mid-load.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore == null) {
			return null;
		}

		try {
			// Taken before load so the time spent loading does not count toward the age.
			long now = System.currentTimeMillis();
			playlistStore.load(this, filename);
			// On cancel the status is left unchanged; a failed read without an exception sets
			// ERROR_LOADING. Both return null.
			if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
				long playlistAge = now - playlistStore.timestamp;
				// A negative age means the timestamp is in the future, which is treated as stale
				// as well.
				if (maxAgeMillis > 0 && (playlistAge < 0 || playlistAge > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistStore.read(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} else if (!playlistStore.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING. In the error
	 * broadcast a null filename simply omits the FILENAME extra.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// SAVING is set before the loader exists so onDestroy, which checks this status, leaves an
		// in-flight save alone.
		setStatus(PlaylistStatus.SAVING);
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore == null) {
			return;
		}

		try {
			playlistStore.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// send broadcast
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev662530.app757573.Audio276268.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the in-memory status first, then persists its name. commit writes synchronously, so
	 * readStatus in another component sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences defaultSharedPreferences = getSharedPreferences("com.mivorio.dev662530.app757573.Audio276268.PlaylistManager",
				Context.MODE_PRIVATE);
		if (defaultSharedPreferences != null) {
			SharedPreferences.Editor sharedPref = defaultSharedPreferences.edit();
			if (sharedPref != null) {
				sharedPref.putString("STATUS", status.name());
				sharedPref.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored. valueOf throws IllegalArgumentException if
	 * the stored name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences defaultSharedPreferences = context.getSharedPreferences(
				"com.mivorio.dev662530.app757573.Audio276268.PlaylistManager", Context.MODE_PRIVATE);
		if (defaultSharedPreferences != null && defaultSharedPreferences.contains("STATUS")) {
			String statusName = defaultSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio276268_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * EXPANDING also counts as saving, since an expand may end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the status field, so callers set the error status first. The filename and playlist id
	 * extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// send broadcast
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app757573.Audio276268.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * The name labels the IntentService worker thread.
	 */
	public Audio276268_PlaylistManager() {
		super("Audio276268_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While saving, the loader is not cancelled so the file write can finish. Any pending or
	 * running expander is cancelled regardless.
	 */
	@Override
	public void onDestroy() {
		// if fetching in progress, cancel
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
	 * overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String intentAction;
		if (intent != null) {

			intentAction = intent.getAction();
			if ("com.mivorio.dev662530.app757573.Audio276268.PlaylistManager.action.LOAD".equals(intentAction)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist playlist = null;
				String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
				// Without the extra, a playlist older than 86400000 ms, or 24 hours, counts as
				// stale.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading because loadPlaylist returns null for
				// cancel without telling it apart from other failures.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					// broadcast an intent to whoever
					if (playlist != null) {
						// send broadcast
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev662530.app757573.Audio276268.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers calling getCurrentPlaylist get
						// this playlist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					// send broadcast
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev662530.app757573.Audio276268.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why loading failed, for example STALE, NOT_FOUND
					// or ERROR_LOADING.
					broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}

			} else if ("com.mivorio.dev662530.app757573.Audio276268.PlaylistManager.action.EXPAND".equals(intentAction)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				String playlistId;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				Resources resources;
				boolean saveAfterExpanding = false;
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;

				// Expansion starts from the current playlist, so a LOAD or setCurrentPlaylist has
				// to come first.
				Playlist nonExpandedPlaylist = getCurrentPlaylist();
				if (nonExpandedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} else {
					playlistId = nonExpandedPlaylist.id;
				}
				// A missing extra leaves 0, which getStringArray rejects with
				// Resources.NotFoundException.
				filesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
				// A null filename passes this test when the flag is true; savePlaylist then
				// reports ERROR_SAVING.
				saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
						"com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, nonExpandedPlaylist.id);
					return;
				} else if (nonExpandedPlaylist != null) {
					resources = getResources();
					if (resources != null) {
						// The expander takes the id and title plus the other metadata fields, so
						// the built playlist keeps them and only its tracks come from the resource
						// arrays.
						expander = new Playlist.PlaylistExpander(nonExpandedPlaylist.id, nonExpandedPlaylist.title);
						if (expander != null) {
							files = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							expander.annotation = nonExpandedPlaylist.annotation;
							expander.creator = nonExpandedPlaylist.creator;
							expander.image = nonExpandedPlaylist.image;
							expander.info = nonExpandedPlaylist.info;
							Playlist expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							playlist = expandedPlaylist;
						}
					}
				}

				// A CANCEL arriving during expand() shows up here through the expander's own
				// state.
				if ((expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// broadcast an intent to whoever
					if (playlist != null) {
						// send broadcast
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev662530.app757573.Audio276268.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the original as the current one.
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(broadcast);
					}
					// Runs after the EXPANDED broadcast, so the status moves from EXPANDED through
					// SAVING to SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

			} else if ("com.mivorio.dev662530.app757573.Audio276268.PlaylistManager.action.SAVE".equals(intentAction)) {
				// Saves whatever playlist is current; if none is, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(Audio276268_PlaylistManager.getCurrentPlaylist(),
						intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev662530.app757573.Audio276268.PlaylistManager.action.CANCEL".equals(intentAction)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when an intent is delivered, before it is queued, so CANCEL can
	 * reach work the worker is already doing. The flag is not reset afterwards, so LOAD and EXPAND
	 * intents later handled by this instance report cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String intentAction;
		if (intent != null) {
			intentAction = intent.getAction();
			if ("com.mivorio.dev662530.app757573.Audio276268.PlaylistManager.action.CANCEL".equals(intentAction)) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service triggers onDestroy, which repeats the cancellation for
				// anything still pending or running.
				stopSelf();
			}
		}
		// CANCEL is still queued by the superclass; onHandleIntent matches no action for it and
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
