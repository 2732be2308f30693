/*
 * Runs playlist work on a background worker: LOAD reads a saved playlist file and checks its age,
 * EXPAND builds a larger playlist from string-array resources, and SAVE writes the shared playlist
 * to a file. Each step's outcome is kept in a volatile field and also written to
 * SharedPreferences, so the static getStatus helpers can report it without a service instance,
 * even after a restart. Results go out as broadcasts, and receivers read the new playlist through
 * getPlaylist. A CANCEL intent is caught in onStartCommand rather than waiting in the queue, so it
 * can stop a loader or expander that is still running.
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
 * An IntentService that handles queued intents one at a time on a single worker thread, while
 * onStartCommand and onDestroy run on the main thread.
 */
public class Audio276301_PlaylistManager extends IntentService
{
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before it is widened to long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS     = (24 * 60 * 60 * 1000);		// one-day maximum age (default)
	
    /**
     * Volatile because the main thread reads these fields in onDestroy and onStartCommand while
     * the worker thread writes them.
     */
    private volatile PlaylistStatus  status    = PlaylistStatus.UNKNOWN;
    private volatile boolean         cancelled = false;
    
	/**
	 * Static, so the playlist outlives one service instance and other components can reach it;
	 * EXPAND reads it only once, into a local.
	 */
	private static Playlist playlist = null;
	/**
	 * Kept in fields only so that cancel paths on the main thread can reach the worker's current
	 * job.
	 */
	private volatile Playlist.PlaylistLoader   loader   = null;
	private volatile Playlist.PlaylistExpander expander = null;

    
    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio276301_PlaylistManager()
    {
        super("Audio276301_PlaylistManager");
    }

    static Playlist getPlaylist()   { return playlist; }
    
    static void setPlaylist(Playlist playlistObj)
    {
    	playlist = playlistObj;
    }

    /**
     * Reads the persisted value rather than the field, so any component can query it; returns
     * UNKNOWN until setStatus has written it once.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// This preferences name and the "STATUS" key must match the ones setStatus writes.
    	SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager", Context.MODE_PRIVATE);
    	if (prefs != null)
    	{
    		if (prefs.contains("STATUS"))
    			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context)
	{
    	return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    	
    
    
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	
	/**
	 * A loader is left running while saving so a half-written file is avoided; an expander is
	 * always cancelled.
	 */
	@Override
	public void onDestroy()
	{
		// don't interrupt a save
		if (status != PlaylistStatus.SAVING)
		{
			if ((null != loader) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((null != expander) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
			
		super.onDestroy();
	}
	
	
	/**
	 * This runs on the main thread before the intent is queued, so CANCEL takes effect at once
	 * instead of after the current job; the intent still reaches onHandleIntent, whose CANCEL
	 * branch does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (null != intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                // any in-progress loader, saver, or expander should immediately stop    
                if (null != loader)
                	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                
                if (null != expander)
                	expander.cancel();
                
                stopSelf();
            }
        }
        
       	return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			
			// load
			
			if ("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String playlistFilename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
				// The value is in milliseconds and defaults to one day; a value of 0 or less turns
				// off the age check in loadPlaylistFile.
				long   maxAgeMinutes    = intent.getLongExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLISECS);
				
				if ((null != playlistFilename) && !"".equals(playlistFilename))
				{
					Playlist loadedPlaylist = loadPlaylistFile(playlistFilename, maxAgeMinutes);
					
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled()))
					{
						// cancelled (maybe quit during loading or expanding); set flag for next launch
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}				
					else if (null != loadedPlaylist)
					{
						if (null != loadedPlaylist)
		            	{
		            		// broadcast loaded event, saving new playlist
		            		Intent broadcast = new Intent();
		            		broadcast.setAction("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.broadcast.PLAYLIST_LOADED");
		            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            		
		            		// The shared playlist is replaced before sending, so receivers that
		            		// call getPlaylist see the new one.
		            		playlist = loadedPlaylist;
		          	    	broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", playlistFilename);

			    			sendBroadcast(broadcast);
		            	}
	            	}
					else
					{
						// broadcast not loaded error
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers use this to tell STALE, NOT_FOUND and ERROR_LOADING apart.
						broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", playlistFilename);
						
						sendBroadcast(broadcast);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			}

			
			// expand 
			
			else if ("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.action.EXPAND".equals(action))
			{
				Playlist expandedPlaylist = null;
				boolean savePlaylistAfterExpanding = false;
				setStatus(PlaylistStatus.EXPANDING);
				Resources res = null;

				// work on a local copy, since the shared playlist may be replaced meanwhile
				final Playlist sourcePlaylist = playlist;

				if (null != sourcePlaylist)
				{
					// copy ID and filename to local vars because after multi-threading we might not have view's playlist; it will close, and start again with expanded one.
				   	final String copyOfPlaylistId = sourcePlaylist.id;
					// Each of these four IDs is passed to getStringArray, so each must name a
					// string-array resource.
					final int filesResId        = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId       = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId   = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String copyOfFilename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
					
					// An empty filename leaves saving off; a null one passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(copyOfFilename))
						savePlaylistAfterExpanding = intent.getBooleanExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Snapshot of the flag, so a run cancelled before it began is reported once
					// here and skipped by the checks below.
					final boolean cancelledAtStart = cancelled;
					if (cancelledAtStart)
					{
						// cancelled (maybe quit during loading or expanding); set flag for next launch
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					}
					else if (null != sourcePlaylist)
					{
						res = getResources();
						
						if (null != res)
						{
							// create expander from the current playlist's ID and title
							
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (null != expander)
							{
								final String[] expandedFiles        = res.getStringArray(filesResId);
								final String[] expandedTitles       = res.getStringArray(titlesResId);
								final String[] expandedDescriptions = res.getStringArray(descriptionsResId);
								final String[] expandedTrackTypes   = res.getStringArray(trackTypesResId);
								
								
								// copy playlist params from the current one to the expanded one
								
								expander.creator = sourcePlaylist.creator;
								expander.info = sourcePlaylist.info;
								expander.annotation = sourcePlaylist.annotation;
								expander.image = sourcePlaylist.image;
								
								expandedPlaylist = expander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
			            	}
						}
					}

			   		// Covers cancellation during expand; when the run was already cancelled at the
			   		// start, it was reported above.
			   		if (!cancelledAtStart && null != expander && expander.isCancelled())
	            	{
	            		// cancelled (maybe quit during loading); set flag for next launch
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		broadcastError(null, copyOfPlaylistId);
	            	}
	            	else if (null != expandedPlaylist)
	            	{
	            		setStatus(PlaylistStatus.EXPANDED);

	            		if (null != expandedPlaylist)
	            		{
		            		// broadcast expanded event, saving new playlist
	            			Intent broadcast = new Intent();
		            		broadcast.setAction("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			            	
			            	// Set before broadcasting, so receivers that call getPlaylist get the
			            	// expanded playlist.
			            	playlist = expandedPlaylist;
			            	broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			    			sendBroadcast(broadcast);
	            		}

	            		// savePlaylist then moves the status from EXPANDED to SAVING, and on to
	            		// SAVED or ERROR_SAVING.
	            		if (savePlaylistAfterExpanding)
	            			savePlaylist(expandedPlaylist, copyOfFilename);
	            	}
	            	else if (!cancelledAtStart)
	            	{
	            		// error loading expanded playlist
	            		setStatus(PlaylistStatus.ERROR_EXPANDING);
	            		broadcastError(null, copyOfPlaylistId);
	            	}
				}
				else
	        	{
					// No current playlist to expand, so the error carries no filename or ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
			}


			// save
			
			else if ("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.action.SAVE".equals(action))
			{
				String playlistFilename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");

				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the shared playlist is at this moment; a null playlist or an
				// empty filename ends in ERROR_SAVING.
				savePlaylist(playlist, playlistFilename);
			}

			// cancel - handled in onStartCommand()
			
			else if ("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}

	
	/**
	 * The age check uses the time taken before load, so time spent loading does not add to the
	 * file's age. Example: with the one-day limit, a file whose timestamp is 90,000,000 ms old
	 * gives STALE and null. A timestamp later than now gives a negative age, which also counts as
	 * STALE.
	 */
	private Playlist loadPlaylistFile(String filename, final long maxAgeMillis)
	{
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();

		if (null != loader)
		{
			try
			{
				final long currentTimeMillis = System.currentTimeMillis();
				
				loader.load(this, filename);

				// When cancelled, the status stays LOADING; the caller then sees the cancel and
				// sets CANCELLED_LOADING.
				if (loader.isCancelled())
					loadedPlaylist = null;
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				else
				{
					final long fileAgeMillis = (currentTimeMillis - loader.timestamp);

                    if ((maxAgeMillis > 0) && ((fileAgeMillis < 0) || (fileAgeMillis > maxAgeMillis)))
					{
                        setStatus(PlaylistStatus.STALE);
						loadedPlaylist = null;
					}
					else
					{	
						loadedPlaylist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fx)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				loadedPlaylist = null;
			}
			catch (IOException iox)
			{
				iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
				loadedPlaylist = null;
			}
		}
		
		return loadedPlaylist;
	}

	
	/**
	 * Returns early after a successful save and broadcast; an invalid argument or an IOException
	 * falls through to ERROR_SAVING and an error broadcast. The new loader replaces the field, so
	 * onDestroy leaves it alone while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlistObj, String filename)
	{
		if ((playlistObj != null) && (null != filename) && !"".equals(filename))
		{
        	setStatus(PlaylistStatus.SAVING);
	    	
        	loader = new Playlist.PlaylistLoader(playlistObj);
	    	if (null != loader)
	    	{
		    	try
		    	{
		    		loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
	    		
		            // broadcast saved event 
		    		Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
	    			sendBroadcast(broadcast);
	    			return;
		    	}
				catch (IOException eIO)
				{
					eIO.printStackTrace();
				}
	    	}
	    	else
	    		return;
		}
		
		// no playlist, empty filename, or IOException 
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * commit writes synchronously, so the status is on disk before the next step or broadcast;
	 * this lets a later launch see a status such as CANCELLED_LOADING.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor)
            {
    			editor.putString("STATUS", newStatus.name());
    			editor.commit();	
            }
        }	
	}
	
	
	/**
	 * The STATUS extra takes the current field, so callers set the status first; filename and ID
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
		if (null != filename)
			broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
		if (null != playlistId)
			broadcast.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(broadcast);
	}
}
