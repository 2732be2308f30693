/*
 * Loads, expands and saves a playlist as a queued service, handling one intent at a time on a
 * worker thread and reporting each outcome by broadcast. onHandleIntent picks the work from the
 * intent action. Load reads a stored file through a PlaylistLoader and rejects it if too old.
 * Expand builds a new playlist from the current one plus four string-array resources through a
 * PlaylistExpander. Save writes the current playlist out. The resulting playlist is kept in a
 * static field rather than sent in the broadcast, and each status change is written to shared
 * preferences so other components can read it without the service.
 */
package com.mivorio.dev662530.app757573;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import com.mivorio.dev662530.app757573.Playlist.PlaylistExpander;
import com.mivorio.dev662530.app757573.Playlist.PlaylistLoader;
import com.mivorio.dev662530.app757573.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio276284_PlaylistManager extends IntentService
{
	/**
	 * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist; load and
	 * expand replace it, and expand and save read it as their input.
	 */
	private static Playlist _currentPlaylist;
	/**
	 * Last status passed to setStatus; broadcastError copies it into EXTRA_STATUS, so callers set
	 * the status before broadcasting.
	 */
	private volatile PlaylistStatus _status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand runs on the main thread and writes the cancel state while
	 * onHandleIntent reads these fields on the worker thread.
	 */
	private volatile PlaylistLoader _storage;
	private volatile PlaylistExpander _expander;
	/**
	 * Set by a cancel intent and not reset anywhere in this class.
	 */
	private volatile boolean _cancelled;
	
	public Audio276284_PlaylistManager()
	{
		// Names the worker thread that runs onHandleIntent.
		super("Audio276284_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist()
	{
		return _currentPlaylist;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. The reason is
	 * left in the status, except for a cancel, which sets no status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist result = null;
		
		_storage = new PlaylistLoader();
		
		if (_storage != null)
		{
			try
			{
				// The time is taken before the load, so the age is measured from when this call
				// began.
				long now = System.currentTimeMillis();
				_storage.load(this, filename);
				
				if (!_storage.isCancelled() && !_storage.hasFailed())
				{
					long ageOfStoredPlaylist = now - _storage.timestamp;
					
					// A max age of zero or less turns the check off; for example, with 86400000
					// and a timestamp 90000000 ms old the age exceeds the limit and the status
					// becomes STALE, and a timestamp in the future gives a negative age, which is
					// also STALE.
					if (0 < maxAgeMillis && (ageOfStoredPlaylist < 0 || ageOfStoredPlaylist > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else
					{
						// The playlist body is read only after the age check passes.
						result = _storage.read(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (_storage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch(FileNotFoundException fnfe)
			{
				// This catch must stay ahead of the IOException one, because FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the status saved by setStatus and returns UNKNOWN when the key was never written, so
	 * it works from any context even when the service is not running.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        
        if (sharedPreferences != null && sharedPreferences.contains(SP_STATUS))
        {
        	String statusName = sharedPreferences.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name());
        	// Stored names come only from setStatus, which writes enum constant names.
        	result = PlaylistStatus.valueOf(statusName);
        }
        
        return result;
	}
	
	/**
	 * Lets other code supply the playlist that a later expand or save intent uses.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		_currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, reports ERROR_SAVING with the filename and
		// writes nothing.
		if (playlist == null || (filename == null || "".equals(filename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		
		_storage = new PlaylistLoader(playlist);
		
		if (_storage != null)
		{
			try
			{
				_storage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent notifyIntent = new Intent();
				notifyIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notifyIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(notifyIntent);
			}
			catch(IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	private void setStatus(PlaylistStatus status)
	{
		_status = status;
		
        // commit writes synchronously, so a getStatus call made after this returns sees the new
        // value.
        SharedPreferences sharedPreferences = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        
        if (sharedPreferences != null)
        {
        	Editor editor = sharedPreferences.edit();
        	
        	if (editor != null)
        	{
                editor.putString(SP_STATUS, status.name());
                editor.commit();
        	}
        }
	}
	
	/**
	 * Extras that are null are left out, so receivers must check for a missing filename or
	 * playlist id.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent notifyIntent = new Intent();
		notifyIntent.setAction(BROADCAST_ERROR);
		notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notifyIntent.putExtra(EXTRA_STATUS, _status.name());
		
		if (filename != null)
			notifyIntent.putExtra(EXTRA_FILENAME, filename);
		
		if (playlistId != null)
			notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		
		sendBroadcast(notifyIntent);
	}
	
	/*
	 * These status methods allow for verification of cached status:
	 */
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as loading here, and it counts as saving below.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not cancelled, so the file write can finish; a pending or running
		// load is stopped by setting its state to CANCELLED.
		if (_status != PlaylistStatus.SAVING)
			if (_storage != null && (_storage.isPending() || _storage.isRunning()))
				_storage.state = LoaderState.CANCELLED;
		
		if (_expander != null && (_expander.isPending() || _expander.isRunning()))
			_expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is missing, the default age limit is 86400000 ms, which is 24
				// hours.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist loaded = loadPlaylist(filename, maxAgeMillis);
					
					// Cancellation is checked first, so a cancel wins even when loadPlaylist
					// returned a playlist.
					if (_cancelled || (_storage != null && _storage.isCancelled()) || (_expander != null && _expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loaded == null)
					{
						// EXTRA_STATUS carries the reason loadPlaylist left in the status, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						Intent notifyIntent = new Intent();
						notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notifyIntent.putExtra(EXTRA_STATUS, _status.name());
						notifyIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(notifyIntent);
					}
					else
					{
						if (loaded != null)
						{
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							_currentPlaylist = loaded; // Expand won't use broadcast parcel
							notifyIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notifyIntent);
						}
					}
				}
			} // End of ACTION_LOAD.
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local copy, so a setCurrentPlaylist call from another thread cannot change the
				// template partway through expansion.
				Playlist current = _currentPlaylist;
				
				if (current != null)
				{
					final String templateId = current.id;
					// Each resource id defaults to 0 when absent, so callers must supply all four
					// array ids for getStringArray to find them.
					final int arraysResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titleTagsResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionTagsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int extraTagsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save after expanding; a null filename passes
					// this test, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist loaded = null;
					
					// A cancel that arrived before this intent was handled stops the work before
					// any resources are read.
					if (_cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else
					{
						if (current != null)
						{
							Resources res = getResources();
							
							if (res != null)
							{
								_expander = new PlaylistExpander(current.id, current.title);
								
								if (_expander != null)
								{
									String[] filesArray = res.getStringArray(arraysResId);
									String[] titlesArray = res.getStringArray(titleTagsResId);
									String[] descriptionsArray = res.getStringArray(descriptionTagsResId);
									String[] extrasArray = res.getStringArray(extraTagsResId);
									
									// The new playlist keeps the template's id, title, creator,
									// info, annotation and image, and only its tracks come from
									// the arrays.
									_expander.creator = current.creator;
									_expander.info = current.info;
									_expander.annotation = current.annotation;
									_expander.image = current.image;
									
									loaded = _expander.expand(filesArray, titlesArray, descriptionsArray, extrasArray).build();
								}
							}
						}
					}
					
					// A cancel that arrives during expand reports CANCELLED_EXPANDING with the
					// template id, and no playlist is stored.
					if (_expander != null && _expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templateId);
					}
					else
					{
						if (loaded != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							
							if (loaded != null)
							{
								Intent notifyIntent = new Intent();
								notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								_currentPlaylist = loaded; // EXPAND will broadcast playlist id without parcel
								notifyIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
								sendBroadcast(notifyIntent);
							}
							
							// The save runs after the expanded broadcast, so the status goes
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
								savePlaylist(loaded, filename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, templateId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} // End of ACTION_EXPAND.
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds; when no playlist was loaded or set,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(_currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} // End of ACTION_SAVE.
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the calling thread before the intent is queued, so a cancel takes effect while a
		// long load or expand is still running; the cancel intent itself still reaches
		// onHandleIntent, where it does nothing.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			_cancelled = true;
			
			if (_storage != null)
				_storage.state = LoaderState.CANCELLED;
			
			if (_expander != null)
				_expander.cancel();
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Name of the preferences file and the key under which setStatus stores the status name.
	 */
	private static final String SP_NAME = "com.mivorio.dev662530.app757573.Audio276284.PlaylistManager";
	private static final String SP_STATUS = "STATUS";

	/**
	 * Each action is sent as the intent action; its extras and reply broadcasts are listed after
	 * it.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.action.LOAD";
	public static final String EXTRA_FILENAME = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS";
	
	public static final String ACTION_EXPAND = "com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.action.EXPAND";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String ACTION_SAVE = "com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.action.SAVE";
	
	public static final String ACTION_CANCEL = "com.mivorio.dev662530.app757573.Audio276284.PlaylistManager.action.CANCEL";
}
