package com.mivorio.dev662530.app757573;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio276265_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives a single service instance; IntentService stops itself once
	 * its queue is empty. It is replaced only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onDestroy and onStartCommand run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null unless the header was read without cancel or error and the file is fresh
	 * enough. A maxAgeMillis of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				long nowMillis = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // No status is set on cancel here, so the persisted status stays at what the
                // caller set, LOADING for a LOAD request. A reported failure sets ERROR_LOADING.
                if (fileLoader.isCancelled() ||
                        fileLoader.hasFailed()) {
                    // Abort
                    if (!fileLoader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long playlistElapsedMillis = nowMillis - fileLoader.timestamp;
                    // A timestamp in the future (negative elapsed time) also counts as stale. With
                    // a one-day limit of 86400000, a file written 25 hours ago has 90000000
                    // elapsed and is STALE.
                    if ((maxAgeMillis > 0) && ((playlistElapsedMillis < 0) || (playlistElapsedMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        loadedPlaylist = fileLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return loadedPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored text is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus takeThisStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev662530.app757573.Audio276265.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				takeThisStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return takeThisStatus;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio276265_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, ends in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean notSaved = true;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
                    fileLoader.save(this, filename);
					// Cleared only once save returns without an IOException, so PLAYLIST_SAVED is
					// sent only on success.
					notSaved = false;
					setStatus(PlaylistStatus.SAVED);

					// Send a broadcast so anything needing to
					// know this has happened can update its state
					Intent playlistSavedIntent = new Intent();
					playlistSavedIntent.setAction("com.mivorio.dev662530.app757573.Audio276265.PlaylistManager.broadcast.PLAYLIST_SAVED");
					playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					playlistSavedIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(playlistSavedIntent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (notSaved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so readStatus callers see the new value as soon as this
	 * returns. The field keeps the in-memory copy that broadcastError reports.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.Audio276265.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is taken from the current field, so setStatus must come before this call.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Send a broadcast so anything needing to
		// know this has happened can update its state
		Intent errorIntent = new Intent();
		errorIntent.setAction("com.mivorio.dev662530.app757573.Audio276265.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(errorIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = readStatus(contextWrapper);
		return ((playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING));
	}

	public Audio276265_PlaylistManager() {
		super("Audio276265_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is cancelled here.
		if ((status != PlaylistStatus.SAVING) && (fileLoader != null) && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself.
	 *
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev662530.app757573.Audio276265.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
				// The default age limit of 86400000 ms is one day.
				long maxAgeMillis = intent.getLongExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename != null) && !"".equals(filename)) {
					Playlist takeThisPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation can come from a CANCEL intent or from onDestroy setting the
					// loader state.
					if (cancelled || ((fileLoader != null) && fileLoader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (takeThisPlaylist != null) {
							// Send a broadcast so anything needing to
							// know this has happened can update its state
							if (takeThisPlaylist != null) {
								Intent playlistLoadedIntent = new Intent();
								playlistLoadedIntent.setAction("com.mivorio.dev662530.app757573.Audio276265.PlaylistManager.broadcast.PLAYLIST_LOADED");
								playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast so receivers calling
								// getCurrentPlaylist get the new playlist.
								currentPlaylist = takeThisPlaylist;
								playlistLoadedIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(playlistLoadedIntent);
							}
						} else {
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev662530.app757573.Audio276265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist: NOT_FOUND, STALE or
							// ERROR_LOADING.
							errorIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
							errorIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(errorIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev662530.app757573.Audio276265.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				int titlesResId, fileNamesResId, descriptionsResId, trackTypesResId;

				// First recover params needed for expanding
				Playlist takeThisPlaylist = null;
				// Expansion starts from the current playlist. Without one, the request ends in
				// ERROR_EXPANDING with no id in the broadcast.
				Playlist basePlaylist = currentPlaylist;
				String factoryPlaylistId = null;
				if (basePlaylist != null) {
					factoryPlaylistId = basePlaylist.id;
					// 0 is not a valid resource id, so each of these extras has to be supplied for
					// getStringArray to succeed.
					fileNamesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", 0x0);
					titlesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", 0x0);
					descriptionsResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0x0);
					trackTypesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0x0);
					String savePlaylistTo = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
					// A null filename passes this test. savePlaylist then rejects it with
					// ERROR_SAVING.
					boolean savePlaylistAfterExpanding = !"".equals(savePlaylistTo) &&
							intent.getBooleanExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylist.id);
						return;
					} else {
						// Now do the expansion
						if (basePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
								if (expander != null) {
									String[] fileNames = res.getStringArray(fileNamesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									// Copy the other base playlist properties into the expander
									// so the expanded playlist will have them as well
									expander.info = basePlaylist.info;
									expander.image = basePlaylist.image;
									expander.creator = basePlaylist.creator;
									expander.annotation = basePlaylist.annotation;

									takeThisPlaylist = expander
											.expand(fileNames, titles, descriptions, trackTypes)
											.build();
                                }
                            }
                        }
					}
					// The cancel test comes first, so a cancelled expander reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, factoryPlaylistId);
					} else if (takeThisPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Send a broadcast so anything needing to
						// know this has happened can update its state
						if (takeThisPlaylist != null) {
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction("com.mivorio.dev662530.app757573.Audio276265.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers read the expanded
							// playlist.
							currentPlaylist = takeThisPlaylist;
							playlistExpandedIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", takeThisPlaylist.id);
							sendBroadcast(playlistExpandedIntent);
						}
						if (savePlaylistAfterExpanding) {
							// Saving moves the status on from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(takeThisPlaylist, savePlaylistTo);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, factoryPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev662530.app757573.Audio276265.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
				// When no playlist is current this ends in ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev662530.app757573.Audio276265.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here; cancelling is handled in onStartCommand()

			}
		}
	}

	/**
	 * If an intent is passed we'll have this method recognise if
	 * we're meant to cancel everything and if so, cancel everything.
	 * In other circumstances, pass along the request to the default
	 * onStartCommand(Intent, int, int).
	 *
	 * @param intent the intent in the normal request to the service
	 * @param flags
	 * @param startId
	 * @return the onStartCommand() result of the base class
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is caught here on the main thread because onHandleIntent would only reach it
		// after the running request. The intent is still passed to super, and onHandleIntent then
		// ignores it.
		if ((intent != null) && "com.mivorio.dev662530.app757573.Audio276265.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (fileLoader != null) {
                fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy. That method cancels the expander again, and also the
			// loader unless a save is under way.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
