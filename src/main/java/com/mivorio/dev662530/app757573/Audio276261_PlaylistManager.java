/*
 * Runs playlist work on a background worker: it loads a saved playlist from a file, expands one
 * from string-array resources, and saves the current playlist, reporting each outcome with a
 * broadcast. Work requests are handled one at a time in onHandleIntent. ACTION_CANCEL is
 * intercepted in onStartCommand on the main thread so it can flag whichever loader or expander is
 * running. The resulting playlist lives in a static field that callers read through getPlaylist
 * and setPlaylist. Every status change is committed to shared preferences so other components can
 * poll it with getStatus. An expand needs a playlist already in place from a load or setPlaylist,
 * and a save writes whatever playlist is current.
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

public class Audio276261_PlaylistManager extends IntentService {
	/**
	 * Preferences file that holds only the last status, so the status can be read without a
	 * running instance of the service.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev662530.app757573.Audio276261.PlaylistManager";
	private static final String STATUS_PREFS_KEY = "STATUS";	
	
	public static final String ACTION_LOAD = "com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.action.CANCEL";	
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev662530.app757573.Audio276261.PlaylistManager.broadcast.ERROR";	
	
	public static final String EXTRA_STATUS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS";	
	public static final String EXTRA_FILENAME = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME";
	// Max Age (millisecs) for the saved file to be considered unexpired.
	// Default = 1 day.
	public static final String EXTRA_MAX_AGE_MILLISEC = "com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Mirrors the persisted status; it is volatile because onDestroy reads it on the main thread
	 * while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives the service instance, which stops once its queue is empty,
	 * and stays readable through getPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Replaced on every load and every save, so cancellation and onDestroy only ever reach the
	 * most recent loader.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Set by ACTION_CANCEL on the main thread; it is checked after a load finishes and before an
	 * expansion starts.
	 */
	private volatile boolean cancelled = false;	
	
	public Audio276261_PlaylistManager() {
		super("Audio276261_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();		
	}
	
	@Override
	public void onDestroy() {
		// The loader also performs saves, so it is left alone while SAVING to let a save in
		// progress finish.
		if (status != PlaylistStatus.SAVING && loader != null && 
				(loader.isRunning() || loader.isPending())) {
			// Loader is still active.  Let it know it needs to cancel itself.
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			// Expander is still active.  Let it know it needs to cancel itself.
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		if (intent != null) {
			final String action = intent.getAction();
	        // Cancel is handled here rather than in onHandleIntent, because the queue would only
	        // deliver it after the current job had finished; stopSelf then leads to onDestroy.
	        if (ACTION_CANCEL.equals(action)) {		
	        	cancelled = true;
	        	if (loader != null) {
	        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;	
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	
				// Stop the service now.
				stopSelf();
	        }
		}
		// Every intent, cancel included, is still passed on and queued; a cancel matches no branch
		// in onHandleIntent and does nothing there.
		return super.onStartCommand(intent, flags, startId);		
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Intent result;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 86400000 ms is 24 × 60 × 60 × 1000, one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, 86400000L);
				Playlist p = null;
				
				// A missing or empty filename fails before any loader is created, so the loader
				// field still holds the one from an earlier call.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					p = loadPlaylist(filename, maxAge);
					
				    // Check for cancellation request.
					if (cancelled || (loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {	    	
				    	// Cancellation wins over a successful read, so a playlist loaded just
				    	// before the cancel is discarded and currentPlaylist is left unchanged.
				    	setStatus(PlaylistStatus.CANCELLED_LOADING);
				    	broadcastError(filename, null);    	
				    }
				    else if (p != null) {
						if (p != null) {
							result = new Intent();
				            result.setAction(BROADCAST_PLAYLIST_LOADED);
				            result.addCategory(Intent.CATEGORY_DEFAULT);
				            // The status stays FRESH, as set by loadPlaylist; the loaded broadcast
				            // carries only the filename.
				            currentPlaylist = p;
				            result.putExtra(EXTRA_FILENAME, filename);
				            sendBroadcast(result);
						}
				    }
				    else {
				    	// Playlist is null
				    	result = new Intent();
						result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left behind, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing was loaded.
						result.putExtra(EXTRA_STATUS, status.name());
						result.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(result);
					}
				}
			} 
			else if (ACTION_EXPAND.equals(action)) {
	        	setStatus(PlaylistStatus.EXPANDING);	        	

	        	boolean saveExpandedPlaylist = false;
	        	Playlist p = null;
	        	// Takes a snapshot of the shared playlist, so a setPlaylist call during expansion
	        	// does not change which playlist is expanded.
	        	Playlist origPlaylist = currentPlaylist;
	        	
				String playlistId = null;
				// All four ids are read from the intent and must name string arrays for the
				// expansion to run.
				int filesResID = 0;
				int titlesResID = 0;	
				int descriptionsResID = 0;
				int trackTypesResID = 0;
				String filename = "";
				
				if (origPlaylist != null) {	
					playlistId = origPlaylist.id;

					filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			        filename = intent.getStringExtra(EXTRA_FILENAME);			
			        // A null filename passes this check, but savePlaylist later rejects it and
			        // reports ERROR_SAVING.
			        if (!"".equals(filename)) {
			        	saveExpandedPlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			        }
					
					// Checks the cancel flag before the costly expansion and returns without
					// touching currentPlaylist.
					if (cancelled) {
			        	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        	broadcastError(null, origPlaylist.id);
			        	return;
					}					
					else if (origPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// Stored in the field so that onDestroy and ACTION_CANCEL can stop
							// this expansion while it runs; the expansion keeps the original
							// playlist's id and title.
							expander = new Playlist.PlaylistExpander(origPlaylist.id, 
									origPlaylist.title);			
							
					    	if (expander != null) {
					    		final String [] files = res.getStringArray(filesResID);
					    		final String [] titles = res.getStringArray(titlesResID);
					    		final String [] descriptions = res.getStringArray(descriptionsResID);
					    		final String [] trackTypes = res.getStringArray(trackTypesResID);
					    		
					    		// Copy settings from original playlist
					    		expander.creator = origPlaylist.creator;
					    		expander.info = origPlaylist.info;
					    		expander.annotation = origPlaylist.annotation;
					    		expander.image = origPlaylist.image;
					    		
					    		// Do the work.
						    	p = expander.expand(files, titles, 
						    			descriptions, trackTypes).build();
					    	}
						}
				    	
					}

					// Check for cancellation request.
					if (expander != null && expander.isCancelled()) {	    	
				    	// Catches a cancel that arrived during expand(); any result it built is
				    	// dropped.
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				    	broadcastError(null, playlistId);    	
				    }
				    else if (p != null) {
				    	setStatus(PlaylistStatus.EXPANDED);
				    	
						if (p != null) {
							result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
				            result.addCategory(Intent.CATEGORY_DEFAULT);
				            // The playlist is replaced before the broadcast is sent, so receivers
				            // that call getPlaylist see the expanded one.
				            currentPlaylist = p;			            
				            result.putExtra(EXTRA_PLAYLIST_ID, p.id);	            
				            sendBroadcast(result);
						}
						

						// The save runs after the EXPANDED broadcast, so receivers get it first,
						// followed by a SAVED or ERROR broadcast as the status moves on to SAVING.
						if (saveExpandedPlaylist) {
							savePlaylist(p, filename);
						}	
				    }
				    else {
				    	// Playlist is null
				    	setStatus(PlaylistStatus.ERROR_EXPANDING);
				    	broadcastError(null, playlistId);
					}
				}
				else {
		        	// Without a current playlist there is nothing to expand, so the error carries
		        	// neither a filename nor an id.
		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, null);						
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist p = currentPlaylist;			
		        String filename = intent.getStringExtra(EXTRA_FILENAME);			
				savePlaylist(p, filename);
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the data is young
	 * enough. For example, with maxAge 86400000 and a timestamp two hours old, dataAge is 7200000,
	 * which gives FRESH and a read; a timestamp in the future makes dataAge negative, which gives
	 * STALE.
	 */
	private Playlist loadPlaylist(String filename, final long maxAge) {
		Playlist p = null;

    	// Assigned to the field before load() so that a cancel can reach it while the file is
    	// being read.
    	loader = new Playlist.PlaylistLoader();	
    	
		if (loader != null) {
			try {
				// The time is taken before load(), so the time spent opening does not count toward
				// the data's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check the age of the saved data.
					long dataAge = currentTime - loader.timestamp;
					
					// maxAge <= 0 bypasses the age check.
					if (maxAge <= 0 || (dataAge >= 0 && dataAge <= maxAge)) {
						p = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch (FileNotFoundException e) {
				// This catch must come before the IOException catch, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException e) {	
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return p;
	}
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	static void setPlaylist(Playlist p) {
		currentPlaylist = p;
	}	
	
	/**
	 * Reads the persisted status, so it works from any component; it gives UNKNOWN when no status
	 * has been written yet.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREFS_KEY)) {
			String statusKey = prefs.getString(STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusKey);
		}
		return status;
	}

	static boolean isExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The status is read from preferences on each call, so the answer reflects the latest commit
	 * by the worker.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}

	/**
	 * The field is set before the commit so that a following broadcastError reports the new
	 * status; commit() writes synchronously, so the value is on disk before the next step.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// Keep the status locally and in the shared preferences.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_PREFS_KEY, newStatus.name());
				// We want this to be done synchronously.
				editor.commit();
			}
		}				
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; failing either check, or an IOException
	 * from save, falls through to ERROR_SAVING, while success returns early after the SAVED
	 * broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		final String filenameToCheck = filename;
		if (p != null && filenameToCheck != null && !"".equals(filenameToCheck)) { 
			setStatus(PlaylistStatus.SAVING);

	    	// Replaces the field with a loader that wraps p, which onDestroy leaves running
	    	// because the status is SAVING.
	    	loader = new Playlist.PlaylistLoader(p);
	    	
			if (loader != null) {
				try {
					loader.save(this, filenameToCheck);
					
					Intent result = new Intent();	
					setStatus(PlaylistStatus.SAVED);
					result.setAction(BROADCAST_PLAYLIST_SAVED);
		            result.addCategory(Intent.CATEGORY_DEFAULT);
		            result.putExtra(EXTRA_FILENAME, filenameToCheck);            
		            sendBroadcast(result);
		            return;
	            } 
	        	catch (IOException e) {		        		
	        		e.printStackTrace();
	        	}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filenameToCheck, null); 
	}
	
	/**
	 * Includes the current status so receivers can tell a cancellation from an error; the filename
	 * and the id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);		            			            
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	result.putExtra(EXTRA_PLAYLIST_ID, playlistId); 	            
        }
        sendBroadcast(result);		
	}

}
