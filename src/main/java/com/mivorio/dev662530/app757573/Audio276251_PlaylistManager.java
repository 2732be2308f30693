/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. The playlist being worked on is held in a static
 * field shared with callers: EXPAND and SAVE read it, and a successful LOAD or EXPAND replaces it.
 * Each step records its PlaylistStatus both in a volatile field and in private SharedPreferences,
 * so the static isLoading, isExpanding and isSaving checks work without a service instance. CANCEL
 * is acted on in onStartCommand, on the main thread, by flagging the instance and stopping the
 * current loader or expander.
 */
package com.mivorio.dev662530.app757573;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276251_PlaylistManager extends IntentService {
	
	// Action to cancel current asynchronous operation
	private static final String ACTION_CANCEL = "com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.action.CANCEL";
	// Intent extras for action methods below
	private static final String EXTRA_FILENAME = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID";
	
	
	// Action to start loading a cached playlist
	private static final String ACTION_LOAD = "com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.action.LOAD";
	// Action to start expanding a template playlist from resources
    private static final String ACTION_EXPAND = "com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.action.EXPAND";
	// Action to start saving content
    private static final String ACTION_SAVE = "com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.action.SAVE";
    // Intent extras for ACTION_EXPAND
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Action to broadcast when errors occur
    private static final String ACTION_ERROR = "com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.broadcast.ERROR";
    // Intent extras for ACTION_ERROR
    private static final String EXTRA_STATUS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS";
    // Action to broadcast when a playlist has been loaded
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Action to broadcast if a playlist was too old or did not load for some other reason
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";    
    // Action to broadcast when a template playlist has been expanded
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Action to broadcast when a playlist has been saved
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev662530.app757573.Audio276251.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    /**
     * Static, so it outlives each service instance. Callers seed it with setCurrentPlaylist before
     * sending EXPAND, where it is the template, or SAVE, where it is what gets written.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread. broadcastError and the NOT_LOADED broadcast send its name as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the most recent loader, which serves both loading and saving; savePlaylist replaces it
     * with a loader wrapping the playlist to save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand and never cleared here. Once a CANCEL arrives, any later LOAD or
     * EXPAND handled by this same instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    public Audio276251_PlaylistManager() {
        super("Audio276251_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
       currentPlaylist = playlist;    	
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand may
     * finish by saving to the cache.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    private static final String STATUS = "STATUS";
    
    // Reads the last status persisted by the service, without needing a service instance
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Must use the same preferences name as setStatus. With no stored key the result stays
    	// UNKNOWN. A stored value has to be a PlaylistStatus constant name for valueOf to accept
    	// it.
    	SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev662530.app757573.Audio276251.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(STATUS)) {
    		status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader busy with a save is left to finish, because savePlaylist reuses this field.
        // Only a pending or running load is flagged as cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
        	// Signal the running loader to stop
        	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
        	expander.cancel();
        }
        super.onDestroy();
    }


	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// With no extra, the maximum age defaults to 60*60*24*1000 = 86,400,000 ms, which
            	// is one day.
            	final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000);
            	Playlist playlist = null;
            	// A null or empty filename skips loading and is reported as ERROR_LOADING.
            	if (filename != null && !"".equals(filename)) {
            		playlist = loadPlaylist(filename, maxAgeMillisecs);
            		// Cancellation wins over any result. It is checked through the instance flag
            		// and both worker objects, including an expander left over from an earlier
            		// EXPAND on this instance.
            		if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
            			broadcastError(filename, null);
            		}
            		else if (playlist == null) {
            			Intent broadcast = new Intent();
            	        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
            	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	        // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
            	        // ERROR_LOADING, including when the loader reported an error without
            	        // throwing.
            	        broadcast.putExtra(EXTRA_STATUS, status.name());
            	        broadcast.putExtra(EXTRA_FILENAME, filename);
            			sendBroadcast(broadcast);
            		}
            		else if (playlist != null) {
                        Intent broadcast = new Intent();
            	        broadcast.setAction(ACTION_PLAYLIST_LOADED);
            	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	        // A loaded playlist replaces the shared current playlist before receivers
            	        // are told. The status stays FRESH, as loadPlaylist set it.
            	        setCurrentPlaylist(playlist);
            	        broadcast.putExtra(EXTRA_FILENAME, filename);
            			sendBroadcast(broadcast);
            		}
            	}
            	else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            }
            else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// EXPAND has no playlist of its own: it expands whatever was last set as current.
            	// When nothing is set, it reports ERROR_EXPANDING with no id.
            	Playlist templatePlaylist = getCurrentPlaylist();
            	if (templatePlaylist != null) {
	            	Playlist playlist = null;
	            	Resources res = null;
	            	String[] files = null;
	            	String[] titles = null;
	            	String[] descriptions = null;
	            	String[] trackTypes = null;
	            	String playlistId = templatePlaylist.id;
	            	// Each ID names a string-array resource. The four arrays are read in the
	            	// condition below and passed to the expander together.
	            	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	            	String filename = intent.getStringExtra(EXTRA_FILENAME);
	            	boolean saveToCacheAfterExpanding = false;
	            	// The save flag is read only when the filename isn't empty. A null filename
	            	// passes this test, and savePlaylist then reports ERROR_SAVING.
	            	if (!"".equals(filename)) {
	            		saveToCacheAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	}
	            	if (this.cancelled) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);				
	            		return;
	            	}
	            	else if (templatePlaylist != null && (res = this.getResources()) != null && (expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title)) != null
	            			&& (files = res.getStringArray(filesResId)) != null && (titles = res.getStringArray(titlesResId)) != null
	        				&& (descriptions = res.getStringArray(descriptionsResId)) != null && (trackTypes = res.getStringArray(trackTypesResId)) != null) {
	            		// The template's metadata is copied onto the expander so the expanded
	            		// playlist keeps it.
	            		expander.annotation = templatePlaylist.annotation;
	            		expander.image = templatePlaylist.image;
	            		expander.creator = templatePlaylist.creator;
	            		expander.info = templatePlaylist.info;
	            		playlist = expander.expand(files, titles, descriptions, trackTypes).build();
	            	}
	    			// A cancel that arrived during expand() takes precedence over the built
	    			// playlist, which is then discarded.
	    			if (expander != null && expander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, playlistId);				
	            	}
	            	else if (playlist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
	            		if (playlist != null) {
	                        Intent broadcast = new Intent();
	                        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
	                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                        // The expanded playlist replaces the template as the current playlist,
	                        // and the broadcast carries its id.
	                        setCurrentPlaylist(playlist);
	                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        sendBroadcast(broadcast);			            			
	            		}
	            		// Saving happens after the EXPANDED broadcast, so receivers see EXPANDED
	            		// first and then either SAVED or an error carrying ERROR_SAVING.
	            		if (saveToCacheAfterExpanding) {
	            			savePlaylist(playlist, filename);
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
            else if (ACTION_SAVE.equals(action)) {
            	// Saves the shared current playlist. A null playlist or filename ends as
            	// ERROR_SAVING inside savePlaylist.
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(getCurrentPlaylist(), filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand()
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect while an earlier intent is still running in onHandleIntent. The queued
            // CANCEL itself does nothing there.
            if (ACTION_CANCEL.equals(action)) {
            	// Flag cancellation and stop any running loader or expander
            	this.cancelled = true;
            	if (this.loader != null) {
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (this.expander != null) {
            		expander.cancel();
            	}
            	// stopSelf() stops the service, and onDestroy then cancels any loader or expander
            	// still active.
            	stopSelf();
            }
        }
        // Passing to the superclass queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent,flags,startId);
    }
    
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	if ((loader = new Playlist.PlaylistLoader()) != null) {
    		try {
    			// The current time is taken before loading, so time spent reading does not add to
    			// the file's age.
    			long now = System.currentTimeMillis();    
            	loader.load(this, filename);
    			// A cancelled load returns null without setting a status, and onHandleIntent then
    			// sees the loader's cancelled state. A failure reported without an exception sets
    			// ERROR_LOADING.
    			if (!loader.isCancelled() && !loader.hasFailed()) {
	    			long ageMillisecs = (now - loader.timestamp);
	    			// A max age of zero or less turns off the freshness check. Otherwise the age
	    			// must lie between 0 and the limit. With a one-day limit, a file saved 2 hours
	    			// ago (7,200,000 ms) is read as FRESH, while one saved 25 hours ago
	    			// (90,000,000 ms) is STALE and not read. A timestamp later than now also
	    			// counts as STALE.
	    			if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
	    				// File exists and is fresh
	    				playlist = loader.read(this);
	    				setStatus(PlaylistStatus.FRESH);
	    			}
	    			else {
	                    setStatus(PlaylistStatus.STALE);
	    			}
    			}
    			else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
    		catch (FileNotFoundException e) {
    			// Not necessarily an error - may just not have cached playlist yet
                setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException e) {
    			e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}    	
    	return playlist;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, or a null or empty filename, skips straight to ERROR_SAVING.
    	if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

    		// The loader field is replaced by one wrapping the playlist, so cancel and onDestroy
    		// act on this save from here on.
    		if ((loader = new Playlist.PlaylistLoader(playlist)) == null) {
    			return;
    		}
			try {
            	loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(ACTION_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
    			// Success returns here. Every other path, including an IOException, falls through
    			// to ERROR_SAVING below.
    			return;
            	}
    		catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// commit() writes synchronously on the worker thread, so readStatus sees the new value as
    	// soon as setStatus returns.
    	SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev662530.app757573.Audio276251.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null) {
    		Editor editor = prefs.edit();
    		if (editor != null) {
	    		editor.putString(STATUS, status.name());
	    		editor.commit();
    		}
    	}
    }
    
	/**
	 * Receivers tell the kind of failure from EXTRA_STATUS, which is taken from the status set
	 * just before the call. The filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
    	Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);    	
    }
}
