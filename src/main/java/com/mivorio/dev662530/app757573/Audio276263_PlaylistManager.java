/*
 * An IntentService that loads, expands, saves and cancels a playlist on its worker thread, chosen
 * by the action of each incoming intent, and reports each outcome as a broadcast in the default
 * category. A successful load or expand stores its result in the static currentPlaylist, which
 * later expand and save intents read, so both need a prior load or a setCurrentPlaylist call. Each
 * phase goes through setStatus, which writes it to a volatile field and to a private preferences
 * file so other components can poll it with readStatus and the is... helpers. Cancel intents are
 * acted on in onStartCommand, which flags the active loader and expander; onHandleIntent checks
 * those flags after the work returns.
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

public class Audio276263_PlaylistManager extends IntentService {

	public static final String ACTION_LOAD = "com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.action.SAVE";

	public static final String BROADCAST_ERROR = "com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static final String PREF_FILE = "com.mivorio.dev662530.app757573.Audio276263.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static final String EXTRA_FILENAME = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE = "com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * These are volatile because onStartCommand and onDestroy read and write them on the main
	 * thread while onHandleIntent runs on the service's worker thread.
	 */
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance between intents and is shared with
	 * the package through getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	@Override
	public void onCreate () {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent (Intent intent) {
		// A null intent returns at once and leaves the status unchanged.
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Default maximum age is 1000*60*60*24 = 86,400,000 ms, one day; loadPlaylist skips
			// the age check when this value is 0 or negative.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, (1000 * 60 * 60 * 24));
			Playlist newPlaylist = null;
			// A missing or empty filename skips loading and reports ERROR_LOADING through
			// broadcastError.
			if (filename != null && !"".equals(filename)) {
				newPlaylist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked after loading returns, so a playlist read before the
				// cancel arrived is discarded and currentPlaylist keeps its earlier value.
				if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {
					if (newPlaylist != null) {
						final Intent playlistLoadedIntent = new Intent();
						playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced only on success, so a stale, missing or
						// failed load leaves the previous playlist in place.
						currentPlaylist = newPlaylist;
						playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(playlistLoadedIntent);
					} else {
						final Intent playlistNotLoadedIntent = new Intent();
						playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist recorded (STALE, NOT_FOUND,
						// ERROR_LOADING).
						playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(playlistNotLoadedIntent);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			boolean startExpanding = true;
			// Takes a local copy of the static field so this intent works on one playlist even if
			// setCurrentPlaylist runs meanwhile.
			Playlist playlistToExpand = currentPlaylist;
			if (playlistToExpand != null) {
				final String currentPlaylistId = playlistToExpand.id;
				Playlist expandedPlaylist = null;
				// All four array resource ids must be supplied; getStringArray throws
				// Resources.NotFoundException for the default 0, and nothing here catches it.
				final int fileListId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleListId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionListId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typeListId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set savePlaylist runs and
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// A cancel received before this intent started stops expansion before any expander
				// is built.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					startExpanding = false;
				}
				if (startExpanding) {
					if (playlistToExpand != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander is kept in a field so onStartCommand and onDestroy can
							// cancel it while expand is running.
							this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (this.expander != null) {
								final String[] file_list = res.getStringArray(fileListId);
								final String[] title_list = res.getStringArray(titleListId);
								final String[] description_list = res.getStringArray(descriptionListId);
								final String[] track_type_list = res.getStringArray(typeListId);
								// Copies the metadata fields of the source playlist so the
								// expanded playlist keeps them.
								expander.annotation = playlistToExpand.annotation;
								expander.image = playlistToExpand.image;
								expander.creator = playlistToExpand.creator;
								expander.info = playlistToExpand.info;
								expandedPlaylist = expander.expand(file_list, title_list, description_list, track_type_list).build();
							}
						}
					}
				}
				if (startExpanding && this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					if (expandedPlaylist != null) {
						final Intent playlistExpandedIntent = new Intent();
						playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(playlistExpandedIntent);
					}

					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else if (startExpanding) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			} else {
				// There is no current playlist to expand, so the error carries neither a filename
				// nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// savePlaylist reports ERROR_SAVING when there is no current playlist or the filename
			// is null or empty.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Returns the playlist only when the loader neither failed nor was cancelled and its timestamp
	 * is within maxAgeMillis; otherwise it returns null and the status records why. Example: with
	 * a timestamp two days old, ageMillis is 172,800,000, which exceeds 86,400,000, so the status
	 * becomes STALE.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMillis) {
		Playlist newPlaylist = null;
		long ageMillis = 0;
		this.store = new Playlist.PlaylistLoader();
		if (store != null) {
			try {
				// Time is read before load, so the time spent loading does not add to the measured
				// age.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				if (store.isCancelled() || store.hasFailed()) {
					newPlaylist = null;
					// A cancelled load leaves the status at LOADING here; onHandleIntent then sets
					// CANCELLED_LOADING.
					if (!store.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					ageMillis = now - store.timestamp;
					// A negative age, meaning a timestamp later than now, is also treated as
					// stale.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						newPlaylist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						newPlaylist = store.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				newPlaylist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				newPlaylist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	/**
	 * Saves through a loader built around the playlist and broadcasts PLAYLIST_SAVED on success; a
	 * null playlist, an empty filename or an IOException sets ERROR_SAVING and sends an error
	 * broadcast instead.
	 */
	private void savePlaylist (Playlist playlist, String filename) {
		boolean errorSaving = false;
		String errorPlaylistId = null;
		String errorFilename = filename;
		if (playlist == null) {
			errorSaving = true;
		} else if (filename == null || "".equals(filename)) {
			errorSaving = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replacing store means a later cancel or onDestroy acts on the save loader, not on an
			// earlier load.
			this.store = new Playlist.PlaylistLoader(playlist);

			if (store == null) {
				return;
			} else {
				try {
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(playlistSavedIntent);
				} catch (IOException e) {
					errorSaving = true;
					e.printStackTrace();
				}
			}
		}

		if (errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(errorFilename, errorPlaylistId);
		}
	}

	/**
	 * The name given to the superclass names the worker thread that runs onHandleIntent.
	 */
	public Audio276263_PlaylistManager() {
		super("Audio276263_PlaylistManager");
	}

	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				this.cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy () {
		// A save in progress is not cancelled when the service is destroyed; only loads and
		// expansions are.
		if (this.status != PlaylistStatus.SAVING) {
			if (store != null) {
				if (store.isRunning() || store.isPending()) {
					store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this method returns.
	 */
	private void setStatus (PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEdit = prefs.edit();
			if (prefsEdit != null) {
				prefsEdit.putString(PREF_STATUS, newStatus.name());
				prefsEdit.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored; values come only from setStatus via name(),
	 * so valueOf maps them back to the same constants.
	 */
	static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				newStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return newStatus;
	}

	static boolean isExpanding (ContextWrapper contextWrapper) {
		final PlaylistStatus newStatus = Audio276263_PlaylistManager.readStatus(contextWrapper);
		return newStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
		final PlaylistStatus newStatus = Audio276263_PlaylistManager.readStatus(contextWrapper);
		return newStatus == PlaylistStatus.SAVING || newStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (ContextWrapper contextWrapper) {
		final PlaylistStatus newStatus = Audio276263_PlaylistManager.readStatus(contextWrapper);
		return newStatus == PlaylistStatus.LOADING || newStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXTRA_STATUS comes from the current status field, so each caller sets the status before
	 * calling this.
	 */
	private void broadcastError (String filename, String playlistId) {
		final Intent playlistErrorIntent = new Intent();
		playlistErrorIntent.setAction(BROADCAST_ERROR);
		playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			playlistErrorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(playlistErrorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio276263_PlaylistManager.currentPlaylist = playlist;
	}
}
