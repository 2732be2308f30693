/*
 * An IntentService that loads, expands and saves one playlist, kept in a static field that other
 * code reads and replaces through getPlaylist and setPlaylist. Each action writes its progress as
 * a PlaylistStatus name under "STATUS" in private shared preferences, and the static query methods
 * read that value back. Each outcome is sent as a broadcast carrying the filename, playlist id or
 * status name. Loading runs a Playlist.PlaylistLoader with an age check, and expanding builds a
 * new Playlist from the current one plus four string-array resources. CANCEL is handled in
 * onStartCommand, which cancels the running loader or expander.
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

/**
 * Service that loads, expands and saves the current playlist.
 * The currently loaded playlist is kept in the static field "playlist"; the current status is
 * stored in the shared preferences, and results and errors are reported through broadcasts.
 */
public class Audio276276_PlaylistManager extends IntentService {
// ===========================================================
// Fields
// ===========================================================

    private static Playlist playlist;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and onDestroy read it. It is
     * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; 
    /**
     * Replaced by each load and each save, so after a save it holds the saving loader, which
     * onDestroy then leaves running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, by CANCEL in onStartCommand. onHandleIntent checks it in both the
     * LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;

// ===========================================================
// Constructors
// ===========================================================

    public Audio276276_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio276276_PlaylistManager");
    }

 // ===========================================================
 // Getters & Setters
 // ===========================================================

    static Playlist getPlaylist() {
        return Audio276276_PlaylistManager.playlist;
    }    
    
    static void setPlaylist(Playlist p) {
        Audio276276_PlaylistManager.playlist = p;
    }
    
    /**
     * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN when the
     * key is absent. PlaylistStatus.valueOf throws IllegalArgumentException if the stored text is
     * not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
    	PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = c.getSharedPreferences("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager", Context.MODE_PRIVATE);
        if ((pref != null) && (pref.contains("STATUS"))) {         		        		
        	String status = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        	s = PlaylistStatus.valueOf(status);
        }
    	return s;
    }

    /**
     * EXPANDING matches both this check and isLoadingOrExpanding: an EXPAND run replaces the
     * static playlist and may end with a save.
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
    	PlaylistStatus s = getStatus(c);
    	return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	PlaylistStatus s = getStatus(c);
    	return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper c) {
    	PlaylistStatus s = getStatus(c);
    	return (s == PlaylistStatus.EXPANDING);
    }

 // ===========================================================
 // Methods covered
 // ===========================================================

    @Override
    public void onCreate() {
        super.onCreate(); 
    }
  
    @Override
    public void onDestroy() {
        // A loader that is saving is left alone so the file write can finish. Any other pending or
        // running loader is marked CANCELLED by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
        	if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
        	if (expander.isPending() || expander.isRunning()) {
        		expander.cancel();
        	}
        }
        super.onDestroy();
    }
  
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager.action.LOAD".equals(action)) {
	            setStatus(PlaylistStatus.LOADING);
	            String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
	            // With no MAX_AGE_MILLISECS extra, the age limit defaults to 86,400,000 ms, which
	            // is 24 × 60 × 60 × 1000, one day.
	            long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
	            // A null filename sends the error broadcast with no FILENAME extra; an empty one
	            // sends it with an empty FILENAME.
	            if ((filename == null) || ("".equals(filename))) {
		            setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
	            } else {
	            Playlist p = loadPlaylist(filename, maxAgeMillisecs);
	            // Cancellation is checked before the null result, because a cancelled load also
	            // returns null. This ordering makes it report CANCELLED_LOADING rather than
	            // PLAYLIST_NOT_LOADED.
	            if ((cancelled) || ((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled()))) { 
		            setStatus(PlaylistStatus.CANCELLED_LOADING);
		            broadcastError(filename, null);
	            } else if (p == null) {
	    	            // The STATUS extra is whatever loadPlaylist left: STALE, NOT_FOUND or
	    	            // ERROR_LOADING.
	    	            Intent i = new Intent();
	    	            i.setAction("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	            i.addCategory(Intent.CATEGORY_DEFAULT);		                    
	    	            i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
    	                i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
	    	            this.sendBroadcast(i);	            		
	            } else {
	            	if (p != null) {
		                Intent i = new Intent();
		                i.setAction("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager.broadcast.PLAYLIST_LOADED");
		                i.addCategory(Intent.CATEGORY_DEFAULT);		                    
		                // The shared playlist is replaced only after a successful, fresh load;
		                // loadPlaylist has already set the status to FRESH.
		                playlist = p;
	                    i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
		                this.sendBroadcast(i);
	            	}
	            }
	            }
            } else if ("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager.action.EXPAND".equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            Playlist p = null;
	            // The shared playlist is copied to a local once, so a concurrent setPlaylist
	            // cannot change the source partway through the expansion.
	            Playlist source = playlist;
	            if (source != null) {
	            	String id = source.id; //keep the ID for the broadcasts below
		            // Each missing resource-ID extra falls back to 0.
		            int filesResourceID = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", 0);
		            int titlesResourceID = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", 0);
		            int descriptionsResourceID = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            int trackTypesResourceID = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            boolean save = false;
		            String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
		            // An empty filename forces save off. A null filename still reads the flag, and
		            // savePlaylist then reports ERROR_SAVING.
		            if (!"".equals(filename)) {
		                save = intent.getBooleanExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
		            }
		            // Returns at once, skipping the outcome checks below, so only one
		            // CANCELLED_EXPANDING error is broadcast.
		            if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            	String name = null;
			            broadcastError(name, id);			            
			            return;
		            } else if (source != null) {
		            	Resources r = this.getResources();
		            	if (r != null) {
			            	// The expander starts from the source id and title; the annotation,
			            	// info, creator and image are then copied across. expand(...).build()
			            	// yields the new playlist.
			            	expander = new Playlist.PlaylistExpander(source.id, source.title);
			            	if (expander != null) {
			            		String[] files = r.getStringArray(filesResourceID);
			                	String[] titles = r.getStringArray(titlesResourceID);
			                	String[] descriptions = r.getStringArray(descriptionsResourceID);
			                	String[] trackTypes = r.getStringArray(trackTypesResourceID);
			            		expander.annotation = source.annotation;
			            		expander.info = source.info;
			            		expander.creator = source.creator;
			            		expander.image = source.image;
			            		p = expander.expand(files, titles, descriptions, trackTypes).build(); 
			            	}
		            	}
		            }
		            // Cancellation is tested before the null result for the same reason as in
		            // LOAD: a cancelled expansion can leave p null.
		            if ((expander != null) && (expander.isCancelled())) {
			            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			            broadcastError(null, id);
		            } else if (p == null) {
			            setStatus(PlaylistStatus.ERROR_EXPANDING);			            
			            broadcastError(null, id);
		            } else {
		            	setStatus(PlaylistStatus.EXPANDED);
		            	if (p != null) {
			                Intent i = new Intent();
			                i.setAction("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			                i.addCategory(Intent.CATEGORY_DEFAULT);
			                // The expanded playlist replaces the shared one, and the broadcast
			                // carries its new id.
			                playlist = p;
			                i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", p.id);
			                this.sendBroadcast(i);
		            	}
		            	// The save runs after the EXPANDED broadcast, so the status moves from
		            	// EXPANDED through SAVING to SAVED or ERROR_SAVING.
		            	if (save) {
			            	this.savePlaylist(p, filename);
			            }
		            }
	            } else {
		            // There is no current playlist to expand, so the error broadcast has neither a
		            // FILENAME nor a PLAYLIST_ID extra.
		            setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, null);
	            }
            } else if ("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager.action.SAVE".equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
	            // Saves whatever playlist is shared at this moment; savePlaylist reports
	            // ERROR_SAVING if it is null.
	            this.savePlaylist(Audio276276_PlaylistManager.playlist, intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager.action.CANCEL".equals(action)) {

            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int serial) {
        // onStartCommand runs on the main thread as soon as the intent arrives, so CANCEL takes
        // effect while an earlier intent is still inside onHandleIntent instead of waiting in the
        // queue. stopSelf then leads to onDestroy.
        if ((intent != null) && ("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
        		expander.cancel();
            }
        	this.stopSelf();
        }
    	return super.onStartCommand(intent, flags, serial);
    }

// ===========================================================
// Methods
// ===========================================================

    private Playlist loadPlaylist(String filename, long ageMillisecs) {
        // The loader is created fresh for each load.
        Playlist p = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The current time is read before the load, so the age check compares the file's
                // timestamp with the moment loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled but not failed load leaves the status at LOADING; onHandleIntent
                // detects the cancel itself.
                if ((loader.isCancelled()) || (loader.hasFailed())) { //cancelled or failed: no playlist is returned
                	if (loader.hasFailed()) {
                		setStatus(PlaylistStatus.ERROR_LOADING);
                	}
                } else if ((ageMillisecs > 0) && ((now - loader.timestamp < 0L) || (now - loader.timestamp > ageMillisecs))) {
                	setStatus(PlaylistStatus.STALE);
                } else {
                    p = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
            	e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or filename is reported as ERROR_SAVING, and no loader is created.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Keeping the saving loader in the field lets onDestroy see it; because the status is
        // SAVING, onDestroy does not cancel it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                // SAVED is stored before the broadcast, so receivers that call getStatus see the
                // final state.
                setStatus(PlaylistStatus.SAVED);
                
                Intent i = new Intent();
                i.setAction("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(i);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * commit() writes synchronously, so getStatus called from another component right after this
     * returns, such as by a broadcast receiver, reads the new value.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        SharedPreferences pref = this.getSharedPreferences("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
        	SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                editor.commit();
            }
        }        
    }

    /**
     * The STATUS extra comes from the field, so every caller sets the status first. Null arguments
     * leave out their extras.
     */
    private void broadcastError(String filename, String id) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev662530.app757573.Audio276276.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
        }
        if (id != null) {
            i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        this.sendBroadcast(i);
    }

}
