/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request at a time.
 * It keeps a single shared playlist in a static field and writes each step's status to shared
 * preferences, so other components can poll it through readStatus and the is... helpers. LOAD
 * reads a file and rejects it as stale past a maximum age. EXPAND builds a fuller playlist from
 * the current one plus four string-array resources, and can then save it. SAVE writes the current
 * playlist. Every outcome is announced by broadcast, and CANCEL is handled on the main thread in
 * onStartCommand so it can flag the running loader or expander.
 */
package com.mivorio.dev662530.app757573;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276266_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance. LOAD, EXPAND and setCurrentPlaylist set it;
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 * The persisted copy in shared preferences is what readStatus sees.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load, save or expand. It is read from the main thread by onStartCommand and
	 * onDestroy to cancel work in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by CANCEL and checked by LOAD and EXPAND on the worker thread.
	 */
	private volatile boolean cancelled;

	public Audio276266_PlaylistManager() {
		super("Audio276266_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. When the
	 * loader fails without an exception, the status is ERROR_LOADING; when it is cancelled, the
	 * status is left as it was.
	 */
	private Playlist loadPlaylist(String filename, long reloadAtMilliLimit) {
		Playlist playlist = null;

		if (((loader = new Playlist.PlaylistLoader()) != null)) {
			try {
				// Age is measured from before the load starts, against the timestamp the loader
				// read from the file.
				long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long timeDiff = timeNow - loader.timestamp;
					// A limit of zero or less turns the age check off. With the one-day default of
					// 86400000, a file stamped 25 hours ago gives 90000000, which is over the
					// limit, so it is STALE. A timestamp in the future gives a negative difference
					// and is also STALE.
					if ((reloadAtMilliLimit > 0) && ((timeDiff < 0) || (timeDiff > reloadAtMilliLimit))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException error) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException error) {
				error.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet. A stored value must be a
	 * PlaylistStatus name, as setStatus writes it, or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"com.mivorio.dev662530.app757573.Audio276266.PlaylistManager", MODE_PRIVATE);
		if ((sharedPreferences != null) && sharedPreferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
		// broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			if((loader = new Playlist.PlaylistLoader(playlist)) != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev662530.app757573.Audio276266.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					// Returning here keeps a successful save from falling through to the error
					// path below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Uses commit rather than apply, so the new status is written before this returns and
	 * readStatus sees it at once.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(
				"com.mivorio.dev662530.app757573.Audio276266.PlaylistManager", MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editPreferences = sharedPreferences.edit();
			if(editPreferences != null){
				editPreferences.putString("STATUS", status.name());
				editPreferences.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field at send time, so each caller sets the status first.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev662530.app757573.Audio276266.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
			broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
		if(id != null)
			broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", id);
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(
				((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
				);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return(
				((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
				);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		if((status != PlaylistStatus.SAVING) // a save in progress is left to finish
				&& (loader != null) && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Unlike the loader, the expander is cancelled whatever the status.
		if((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev662530.app757573.Audio276266.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is one day.
				final long msExpiryLimit = intent.getLongExtra(
						"com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, msExpiryLimit);
					// Cancellation from CANCEL, the loader or the expander wins over any result
					// and gives CANCELLED_LOADING.
					if(!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction("com.mivorio.dev662530.app757573.Audio276266.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME",
										filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev662530.app757573.Audio276266.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// This is the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING.
							broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
							broadcast.putExtra(
									"com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// A missing or empty filename fails at once without touching the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if ("com.mivorio.dev662530.app757573.Audio276266.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Taking a local copy keeps the source fixed even if the static field is replaced
				// during expansion.
				final Playlist intentPlaylist = currentPlaylist;
				if(intentPlaylist != null) {
					final String id = intentPlaylist.id;
					final int filesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
					// Saving needs the SAVE_AFTER_EXPANDING flag and a filename that is not empty.
					boolean save = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					if(!cancelled && (intentPlaylist != null)) {
						Resources resources = getResources();
						if(resources != null) {
							if(((expander = new Playlist.PlaylistExpander(intentPlaylist.id, intentPlaylist.title)) != null)) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.annotation = intentPlaylist.annotation;
								expander.image = intentPlaylist.image;
								expander.creator = intentPlaylist.creator;
								expander.info = intentPlaylist.info;
								// The four arrays come from the resource ids in the intent, and
								// each id defaults to 0. The source's annotation, image, creator
								// and info are carried over.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, intentPlaylist.id);
						return;
					}
					// A cancel during expansion discards the result, even if a playlist was built.
					if((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev662530.app757573.Audio276266.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID",
									playlist.id);
							sendBroadcast(broadcast);
						}
						// This runs after EXPANDED is broadcast, so the status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if(save) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev662530.app757573.Audio276266.PlaylistManager.action.SAVE".equals(action)) {
				// The SAVING status is set before savePlaylist checks its inputs, so a poller sees
				// SAVING even when the save then fails.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.mivorio.dev662530.app757573.Audio276266.PlaylistManager.action.CANCEL".equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// Handled here because onStartCommand runs on the main thread right away, while
			// onHandleIntent would only reach CANCEL after the work already queued.
			if("com.mivorio.dev662530.app757573.Audio276266.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
