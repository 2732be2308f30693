/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread and reports each
 * step twice: as a PlaylistStatus saved in private SharedPreferences and as a broadcast. LOAD
 * reads a file through PlaylistLoader and keeps the result only if its timestamp is recent enough.
 * EXPAND rebuilds the current playlist from four resource string arrays through PlaylistExpander,
 * and may then save it. SAVE writes the current playlist to a file. The loaded or expanded
 * playlist lives in a static field that other code reads and replaces through the static
 * accessors, and CANCEL is acted on in onStartCommand before queued work reaches onHandleIntent.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276254_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance and stays available in the process after the
	 * service stops.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	public Audio276254_PlaylistManager() {
        super("Audio276254_PlaylistManager");
    }
	
	/**
	 * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN when no
	 * status has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev662530.app757573.Audio276254.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {					
			if (prefs.contains("STATUS")) {
					status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;	
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts here because an EXPAND request can end in savePlaylist when
	 * SAVE_AFTER_EXPANDING is set.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Let save complete!!
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread even while onHandleIntent is busy with an earlier
			// intent, so the flags set here are what the worker checks once its current step
			// returns.
			if ("com.mivorio.dev662530.app757573.Audio276254.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();				
				}
				// Stopping the service also runs onDestroy, which repeats the cancellation for any
				// loader or expander.
				this.stopSelf();
			}
		}

		// The intent is still queued, CANCEL included, and onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

    @Override
    protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev662530.app757573.Audio276254.PlaylistManager.action.LOAD".equals(action)) {				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
				// The default max age is 86,400,000 ms, which is one day.
				final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", 60 * 60 * 24 * 1000);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);	
					
					// Cancellation is checked only after loadPlaylist returns, and any of the
					// three flags wins over a loaded playlist. The expander checked here may be
					// left from an earlier EXPAND on this instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);	
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev662530.app757573.Audio276254.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before sending, so receivers calling
								// getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev662530.app757573.Audio276254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING, so receivers can tell why nothing loaded.
							broadcastIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}				
			} else if ("com.mivorio.dev662530.app757573.Audio276254.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied into a local, so a setCurrentPlaylist call during expansion cannot swap
				// the playlist being expanded.
				final Playlist presentPlaylist = currentPlaylist;
				if (presentPlaylist != null) {
					final String presentPlaylistId = presentPlaylist.id;
					Playlist playlist = null;
					
					// A missing extra leaves 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
					
					boolean saveAfterExpanding = false;
					// A null filename passes this check; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, presentPlaylist.id);
						return;
					} else if (presentPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistExpander(presentPlaylist.id, presentPlaylist.title);
							if (playlistExpander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descResId);
								final String[] types = resources.getStringArray(typesResId);
								
								// Carry the playback state over so the expanded playlist resumes
								// in the same shuffle and repeat mode.
								playlistExpander.shuffleMode = presentPlaylist.shuffleMode;
								playlistExpander.repeatMode = presentPlaylist.repeatMode;

								playlist = playlistExpander.expand(files, titles, descriptions, types).build();
							} else {
								playlist = null;
							}		
						} else {
							playlist = null;
						}
					}
					
					// A cancel that arrived during expand takes precedence over a built playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, presentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev662530.app757573.Audio276254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}					
						
						// The save runs after the EXPANDED broadcast, so status moves on to SAVING
						// and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, presentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev662530.app757573.Audio276254.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever currentPlaylist holds when this intent is handled; a null
				// playlist or filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev662530.app757573.Audio276254.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
    }
    
    /**
     * Only a successful save returns early with PLAYLIST_SAVED. Rejected input and an IOException
     * both fall through to the ERROR_SAVING broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		// Kept in the field so onDestroy and a CANCEL can reach it, while status SAVING keeps
    		// onDestroy from cancelling it.
    		playlistLoader = new PlaylistLoader(playlist);
    		if (playlistLoader != null) {	
    			try {
    				playlistLoader.save(this, filename);
    				setStatus(PlaylistStatus.SAVED);
    				Intent broadcastIntent = new Intent();
    				broadcastIntent.setAction("com.mivorio.dev662530.app757573.Audio276254.PlaylistManager.broadcast.PLAYLIST_SAVED");
    				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
    				broadcastIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
    				sendBroadcast(broadcastIntent);
    				return;				
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		} 
    	} 
    	
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
    	Playlist playlist = null;
    	playlistLoader = new PlaylistLoader();
    	if (playlistLoader != null) {	
    		try {
    			// The time is taken before loading, so a slow load does not add to the file's
    			// measured age.
    			final long comparisonTimeMilliSecs = System.currentTimeMillis();
    			playlistLoader.load(this, filename);
    			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
    				final long ageInMilliSecs = comparisonTimeMilliSecs - playlistLoader.timestamp;
    				// A max age of zero or less turns the check off, and a timestamp in the future
    				// counts as stale. With a max of 86,400,000, an age of 1,000 is fresh and
    				// 90,000,000 is stale, which returns null.
    				if (maxAgeMilliSecs <= 0 || ageInMilliSecs >= 0 && ageInMilliSecs <= maxAgeMilliSecs) {
    					playlist = playlistLoader.read(this);
    					setStatus(PlaylistStatus.FRESH);
    				} else {
    					setStatus(PlaylistStatus.STALE);
    				}
    			} else if (playlistLoader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			} 
    	} 		
    	
    	return playlist;
    }
    
    /**
     * The field and the stored preference change together. commit writes synchronously, so
     * readStatus in other components sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.Audio276254.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {					
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * The status extra comes from the field, so every caller sets the status before broadcasting.
     */
    private void broadcastError(String filename, String presentPlaylistId) {
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction("com.mivorio.dev662530.app757573.Audio276254.PlaylistManager.broadcast.ERROR");
    	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);		
    	broadcastIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
    	if (filename != null) {
    		broadcastIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
    	}
    	if (presentPlaylistId != null) {
    		broadcastIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", presentPlaylistId);
    	}
    	sendBroadcast(broadcastIntent);    	
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * Replaces the static playlist that EXPAND and SAVE work from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
}
