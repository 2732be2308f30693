/*
 * Background IntentService that loads, expands and saves playlists in response to LOAD, EXPAND and
 * SAVE action intents, and reports each outcome as a broadcast. Each step records a PlaylistStatus
 * both in the volatile status field and in a private SharedPreferences entry, so the static
 * helpers can report progress from any ContextWrapper without a service instance. The loaded or
 * expanded playlist is kept in a static field, so EXPAND and SAVE act on whatever an earlier LOAD
 * or EXPAND left there. A CANCEL intent is handled in onStartCommand as it arrives: it sets a flag
 * and cancels the active loader or expander, and onHandleIntent checks these after its long steps.
 */
package com.mivorio.dev662530.app757573;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276242_PlaylistManager extends IntentService {
	/**
	 * Shared by loading and saving, and replaced on each call. It is volatile because
	 * onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the worker
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set only by a CANCEL intent in onStartCommand, and read by onHandleIntent after loading and
	 * before expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance, which IntentService stops once its queue is
	 * empty; later EXPAND and SAVE intents read it.
	 */
	private static Playlist currentPlaylist;
	
	public Audio276242_PlaylistManager() {
		super("Audio276242_PlaylistManager");
	}
	
	
	// set the currently loaded playlist
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// get the currently loaded playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the STATUS name that setStatus committed. It returns UNKNOWN when the preferences or
	 * the key are missing.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			String statusText = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			PlaylistStatus savedStatus = PlaylistStatus.valueOf(statusText);
			if (savedStatus != null) {
				currentStatus = savedStatus;
			}
		}
		return currentStatus;
	}
	
	// returns true if the PlaylistManager is currently trying to load a playlist
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		// EXPANDING counts as loading as well.
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}
	
	// returns true if the PlaylistManager is currently trying to expand a playlist
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	// returns true if the PlaylistManager is currently trying to save a playlist
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		// EXPANDING also counts as saving, since an EXPAND request may end in a save.
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * (start of lifecycle methods)
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
	    // While status is SAVING, the loader is left alone, so a save in progress is not flagged
	    // cancelled. The expander below is cancelled whatever the status.
	    if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null) {
				if (playlistFile.isPending() || playlistFile.isRunning()) {
		    		playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
	    }
	    
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	
	/**
	 * (start of protected, public and private methods)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time.
		if (intent != null) {
			final String action = intent.getAction();
			
			if ("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist;
				String filename;
				long maxAgeMs;
				
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
				// With no extra, the maximum age is 86400000 ms, which is 24 hours.
				maxAgeMs = intent.getLongExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				// A missing or empty filename fails before any loader is created, and the error
				// broadcast carries no filename.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAgeMs);
				
				// Cancellation can happen while loadPlaylist runs, so it is checked afterwards; a
				// playlist that loaded in the meantime is discarded.
				if (cancelled 
						 || (playlistFile != null && playlistFile.isCancelled()) 
						 || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Stored before the broadcast goes out, so receivers can fetch it at once
						// through getCurrentPlaylist.
						currentPlaylist = playlist;
						
						broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
					
				} else {
					// if file not saved or too old
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Carries the status that loadPlaylist recorded, for example STALE or
					// NOT_FOUND, so receivers can tell why nothing was loaded.
					broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
				}

				return;
				
			} else if ("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist filePlaylist = null;
				Playlist exPlaylist = null;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String saveAsFilename;
				boolean saveAfterExpanding;

				setStatus(PlaylistStatus.EXPANDING);

				// EXPAND needs a playlist that an earlier LOAD or EXPAND left in currentPlaylist.
				filePlaylist = currentPlaylist;
				// check that a playlist is loaded
				if (filePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;			
				}
				
				// Each id names a string array resource; the four arrays are passed together to
				// expand.
				filesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", 0);
				descriptionsResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				saveAsFilename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");

				// The result is saved only when a non-empty filename is given and
				// SAVE_AFTER_EXPANDING is true.
				if (!"".equals(saveAsFilename)) {
					// then we want to do the saving too - otherwise we're not going to save the final playlist
					saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				} else 
					saveAfterExpanding = false;
				
				// a cancelled expansion ends here
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, filePlaylist.id);
					return;
				} else if (filePlaylist != null) {
					Resources resources = getResources();
					
					if (resources != null) {
						// The expander takes id and title here; the remaining metadata is copied
						// from the loaded playlist below.
						playlistExpander = new Playlist.PlaylistExpander(filePlaylist.id, filePlaylist.title);
						
						if (playlistExpander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							playlistExpander.annotation = filePlaylist.annotation;
							playlistExpander.image = filePlaylist.image;
							playlistExpander.creator = filePlaylist.creator;
							playlistExpander.info = filePlaylist.info;
							
							exPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// A CANCEL that arrives while expand runs is seen here, and any result is dropped.
				if (playlistExpander != null && playlistExpander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, filePlaylist.id);
					return;
				}
				
				// On success, currentPlaylist is replaced by the expanded playlist before the
				// broadcast. The optional save then moves status from EXPANDED to SAVING and then
				// to SAVED or ERROR_SAVING.
				if (exPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					if (exPlaylist != null) {

						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = exPlaylist;
						broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", exPlaylist.id);
						sendBroadcast(broadcast);
					}
					
					if (saveAfterExpanding) {
						savePlaylist(exPlaylist, saveAsFilename);				
					}
				} else {
					// A null result from the expander is reported as ERROR_EXPANDING, with the
					// source playlist id in the broadcast.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, filePlaylist.id);
				}
				return;
				
			} else if ("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.action.SAVE".equals(action)) {
				String saveAsFilename;

				setStatus(PlaylistStatus.SAVING);
				
				// SAVE writes whatever is current; savePlaylist reports an error when nothing is
				// loaded.
				Playlist saveFilePlaylist = currentPlaylist;
				
				saveAsFilename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
				savePlaylist(saveFilePlaylist, saveAsFilename);
				
				return;
			} else if ("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Unlike onHandleIntent, this runs as soon as the intent arrives, so it can stop work
			// already in progress. The loader is marked cancelled by setting its state, the
			// expander by cancel(). The intent is still queued through super afterwards.
			if ("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.action.CANCEL".equals(action)) {
				// then we've requested to stop this service
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Returns null for a cancelled, failed, stale, missing or unreadable file; the recorded status
	 * tells these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMs) {
		Playlist playlist = null;

    	playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile == null) {
			return playlist;
		}
		
		try {
			long now = System.currentTimeMillis();
			
			playlistFile.load(this, filename);
			// A cancel without a failure leaves status as LOADING; the caller then sets
			// CANCELLED_LOADING.
			if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
		
			long timeStamp = playlistFile.timestamp;
			long ageMs = now - timeStamp; 
			// Example: now = 1000000 and timestamp = 900000 give ageMs = 100000, which is within
			// the 86400000 default, so the file is read. A timestamp later than now gives a
			// negative age, which also counts as STALE. A maxAgeMs of 0 skips the check entirely.
			if (maxAgeMs > 0 && (ageMs < 0 || ageMs > maxAgeMs)) {
				// if playlist is older than this (note: a max age of 0 or less means no limit)
				setStatus(PlaylistStatus.STALE);
			} else {
				// Only the timestamp has been loaded so far; the playlist itself is read only once
				// it is known to be fresh.
				playlist = playlistFile.read(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException fzx) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException iox) {
        	iox.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
        }

		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING before touching the
	 * loader.
	 */
	private void savePlaylist(Playlist saveFilePlaylist, String saveAsFilename) {
		if (saveFilePlaylist == null || saveAsFilename == null || "".equals(saveAsFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveAsFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing playlistFile with a loader that wraps the playlist lets onDestroy see it;
		// status SAVING keeps onDestroy from cancelling it.
		playlistFile = new Playlist.PlaylistLoader(saveFilePlaylist);
		
		if (playlistFile == null) {
			return;
		}
		
		try {
		
			playlistFile.save(this, saveAsFilename);
			
			setStatus(PlaylistStatus.SAVED);

			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.broadcast.PLAYLIST_SAVED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			
			broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", saveAsFilename);
			sendBroadcast(broadcast);
			
		} catch (IOException iox) {
        	iox.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveAsFilename, null);
        }
	}
	
	/**
	 * commit writes synchronously, so a getStatus call from another component right after sees the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}			
		}
	}
	
	/**
	 * Every error broadcast carries the current status name. The filename and playlist id are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		sendBroadcast(broadcast);
	}
}
