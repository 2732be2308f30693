/*
 * Loads, expands and saves playlists on the service's worker thread, keeping the latest result in
 * a static field and reporting progress both as a status persisted in shared preferences and as
 * broadcasts. onHandleIntent handles one action per intent. LOAD reads a file through loadPlaylist
 * and stores the result. EXPAND builds a fuller playlist from the current one plus four
 * string-array resources, then may save it. SAVE writes the current playlist. CANCEL is acted on
 * in onStartCommand, which sets a flag and signals the active loader or expander. Static helpers
 * read the persisted status, so other components can query progress through a ContextWrapper.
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

public class Audio276250_PlaylistManager extends IntentService {
	/**
	 * Shared by every instance and thread: LOAD and EXPAND replace it on success, EXPAND and SAVE
	 * read it, and setPlaylist can overwrite it from outside.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written from onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread. It is never cleared here, so after a CANCEL, later LOAD and EXPAND intents on the
	 * same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Reused for both loading and saving, so onDestroy checks status to tell a save apart from a
	 * load.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * In-memory copy of the status, which setStatus also persists; broadcasts read their STATUS
	 * extra from this field.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns null unless the load completes and is fresh enough. Status then says why (STALE,
	 * NOT_FOUND, ERROR_LOADING), except after a cancelled load, which leaves status as it was.
	 */
	private Playlist loadPlaylist(String fileName, long cacheSecs) {
		Playlist loadedPlaylist = null;
		
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading, and diff is the gap back to the loader's
				// timestamp. With cacheSecs 86400000, a diff of 1000 is fresh and a diff of
				// 90000000 is stale. A negative diff is also stale, and a cacheSecs of 0 or less
				// skips the age check.
				long currTime = System.currentTimeMillis();
				loader.load(this, fileName);

				if (!(loader.isCancelled() || loader.hasFailed())) {
					long diff = currTime - loader.timestamp;
					if (cacheSecs > 0 && (diff < 0 || diff > cacheSecs)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						loadedPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Reads the persisted value rather than the field, so it works from any context. UNKNOWN is
	 * returned when nothing has been stored yet. valueOf round-trips because setStatus stores
	 * name().
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = ctx.getSharedPreferences("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager", Context.MODE_PRIVATE);

		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPrefs.
						getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty name, ends as ERROR_SAVING with an error broadcast.
	 * Otherwise a new loader wraps the playlist and writes it, and PLAYLIST_SAVED carries the file
	 * name.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader == null) {
				return;
			}
			
			try {
				loader.save(this, fileName);
				
				setStatus(PlaylistStatus.SAVED);
	
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", fileName);
				
				// broadcast the saved filename to any listeners
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so the new status is on disk before any broadcast that follows
	 * at the call sites.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor ed = sharedPrefs.edit();
			if (ed != null) {
				ed.putString("STATUS", status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Callers set the status first, so the STATUS extra names the failure that caused this
	 * broadcast. The file name and playlist id are attached only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(intent);
	}
	
	/**
	 * The system instantiates services through a public no-argument constructor; the name passed
	 * to IntentService labels its worker thread.
	 */
	public Audio276250_PlaylistManager() {
		super("Audio276250_PlaylistManager");
	}

	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Like the other two helpers, this reflects only the last persisted status, not whether this
	 * service is running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio276250_PlaylistManager.getStatus(ctx);
			
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = Audio276250_PlaylistManager.getStatus(ctx);
			
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
	}

	@Override
	public void onDestroy() {
		// Skipped while saving so a write is not cut short. A load is stopped by setting the
		// loader's state directly, and an expansion through cancel().
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// if currently loading or saving, request that it stop
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// if currently expanding or waiting, request that it stop
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time, in arrival order, on its worker
		// thread.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.action.LOAD".equals(action)) {
				// load a playlist
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
				// Falls back to 86400000 when the extra is absent.
				long cacheSecs = intent.getLongExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
				else {
					// Cancellation is checked after loading because a cancelled load returns null
					// without a status. The expander still holds whatever the last EXPAND left, so
					// its cancelled state counts here too.
					Playlist playlist = loadPlaylist(fileName, cacheSecs);
					
					// check to see if we were stopped during loading
					if (cancelled || 
							(loader != null && loader.isCancelled()) ||
							(expander != null && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadIntent = new Intent();
							broadIntent.setAction("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success, so a failed or stale load keeps the
							// previous playlist.
							currentPlaylist = playlist;
							// broadcast the filename so any listeners can load the playlist
							broadIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadIntent);
						}
					}
					else {
						// broadcast that the playlist was not loaded so any listeners can pick a default
						Intent broadIntent = new Intent();
						broadIntent.setAction("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS tells listeners why no playlist came back: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
						broadIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadIntent);
					}
				}
			} 
			else if ("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.action.EXPAND".equals(action)) {
				// expand a playlist, optionally saving it afterwards
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist playlist = null;
				
				Playlist unexpandedPlaylist = getPlaylist();
				
				if (unexpandedPlaylist != null) {
					String playlistId = unexpandedPlaylist.id;
					
					// An absent extra yields 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					String fileName = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
					// A null file name passes this check. If saving was requested, savePlaylist
					// then rejects it as ERROR_SAVING after the EXPANDED broadcast.
					boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					// A CANCEL that arrived earlier stops the expansion before any resources are
					// read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					}
					else if (unexpandedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);

							if (expander != null) {
								String[] audioFiles = res.getStringArray(filesResId);
								String[] audioTitles = res.getStringArray(titlesResId);
								String[] audioDescs = res.getStringArray(descsResId);
								String[] trackTypes = res.getStringArray(typesResId);

								// These fields are copied across so the built playlist keeps the
								// original metadata.
								expander.info = unexpandedPlaylist.info;
								expander.creator = unexpandedPlaylist.creator;
								expander.annotation = unexpandedPlaylist.annotation;
								expander.image = unexpandedPlaylist.image;
								
								playlist = expander.expand(audioFiles, audioTitles, audioDescs, trackTypes).build();
							}
						}
					}

					// A cancelled expander takes priority even if build returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent broadIntent = new Intent();
							broadIntent.setAction("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the optional save, so the save writes the expanded
							// version.
							currentPlaylist = playlist;
							// broadcast the expanded playlist id to any listeners
							broadIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(playlist, fileName);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.action.SAVE".equals(action)) {
				// save a playlist
				setStatus(PlaylistStatus.SAVING);
				// Writes whatever currentPlaylist holds; a null playlist or file name ends in
				// ERROR_SAVING.
				savePlaylist(getPlaylist(), intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME"));
			} 
			else if ("com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.action.CANCEL".equals(action)) {
				// handled by onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// if requested to, cancel
		if (intent != null && "com.mivorio.dev662530.app757573.Audio276250.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
	        // cancelled
	        cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}
        // The superclass queues the intent, CANCEL included, for onHandleIntent on the worker
        // thread.
        return super.onStartCommand(intent, flags, startId);
    }
}
