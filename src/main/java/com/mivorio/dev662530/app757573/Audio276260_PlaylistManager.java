/*
 * Runs as an IntentService that loads, expands and saves a Playlist on its worker thread, one
 * intent at a time, and reports each outcome by broadcast. The status goes both into a volatile
 * field and into a private SharedPreferences entry, so other components can read it through the
 * static getStatus, isLoading, isExpanding and isSaving helpers. The loaded or expanded Playlist
 * lives in a static field that EXPAND and SAVE read, so a successful LOAD or a call to
 * setCurrentPlaylist has to come first. CANCEL is acted on in onStartCommand by marking the
 * current loader or expander cancelled while the worker thread is busy.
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
 * Asynchronous playlist management.
 */
public class Audio276260_PlaylistManager extends IntentService {

	/**
	 * Actions matched in onHandleIntent; CANCEL is only acted on in onStartCommand.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev662530.app757573.Audio276260.PlaylistManager.action.CANCEL";
	private static final String ACTION_LOAD   = "com.mivorio.dev662530.app757573.Audio276260.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev662530.app757573.Audio276260.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE   = "com.mivorio.dev662530.app757573.Audio276260.PlaylistManager.action.SAVE";
	
	/**
	 * Every broadcast is sent with CATEGORY_DEFAULT. NOT_LOADED carries the status and filename.
	 * ERROR carries the status plus whichever of filename or playlist id is known.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED     = "com.mivorio.dev662530.app757573.Audio276260.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app757573.Audio276260.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = "com.mivorio.dev662530.app757573.Audio276260.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = "com.mivorio.dev662530.app757573.Audio276260.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR               = "com.mivorio.dev662530.app757573.Audio276260.PlaylistManager.broadcast.ERROR";

	/**
	 * Preferences file and key that hold the status as an enum name, written by setStatus and
	 * parsed back by getStatus.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev662530.app757573.Audio276260.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";
	
	private static final String EXTRA_ID                           = "com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS                       = "com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILES_RES_ID                 = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_FILENAME                     = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS            = "com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_TITLES_RES_ID                = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID          = "com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID           = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING         = "com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	// The currently active Playlist
	static private Playlist m_currentPlaylist = null;
	
	/**
	 * @return the current playlist.
	 */
	static Playlist getCurrentPlaylist() { return m_currentPlaylist; }
	
	/**
	 * The current PlaylistLoader.
	 */
	private volatile Playlist.PlaylistLoader m_loader = null;
	
	/**
	 * The current PlaylistExpander.
	 */
	private volatile Playlist.PlaylistExpander m_expander = null;

	/**
	 * Set to true once a cancel request has been received.
	 */
	private volatile boolean m_cancelled = false;
	
	/**
	 * The current status of the manager.
	 */
	private volatile PlaylistStatus m_status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates the service with the name of its worker thread.
	 */
	public Audio276260_PlaylistManager() {
		super("Audio276260_PlaylistManager");
	}

	/**
	 * Load the Playlist.
	 * 
	 * @param filename the file name to read from.
	 * @param maxAgeMilliSecs the maximum age to be considered fresh.
	 * @return the loaded Playlist or null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist playlist = null;
		
		// Kept in the field, not a local, so a cancel in onStartCommand or onDestroy can reach the
		// load in progress.
		m_loader = new Playlist.PlaylistLoader();
		
		if (m_loader != null)
		{
			try
			{
				// Taken before load() runs, so the age is measured from when the request started.
				long nowMilliSecs = System.currentTimeMillis();
				
				m_loader.load(this, filename);
				
				// The file is read only when load() leaves the loader neither cancelled nor
				// failed. Otherwise null is returned; a failure sets ERROR_LOADING and a cancel
				// leaves the status to the caller.
				if (!m_loader.isCancelled() && !m_loader.hasFailed())
				{
					// Check whether the Playlist is fresh enough.
					//
					long modifiedMilliseconds = m_loader.timestamp;
					// Example: now 1,000,000 and timestamp 400,000 give an age of 600,000 ms. A
					// modification time in the future gives a negative age.
					long ageMilliSecs = nowMilliSecs - modifiedMilliseconds; 
				
					// A max age of zero or less turns the freshness check off. Example: with the
					// one-day default of 86,400,000 ms, a file last changed 90,000,000 ms ago is
					// STALE. A timestamp in the future is also STALE unless the check is off.
					if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0L && ageMilliSecs <= maxAgeMilliSecs))
					{
						playlist = m_loader.read(this);
						
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						// The playlist stays null, so onHandleIntent sends NOT_LOADED carrying
						// STALE.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (m_loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Reads the persisted status, so it answers from any ContextWrapper without a reference to the
	 * service. It returns UNKNOWN when the key has never been written.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(KEY_STATUS))
		{
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Lets a caller supply the playlist that later EXPAND and SAVE intents work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) { m_currentPlaylist = playlist; }
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		
		// During SAVING, m_loader is the one writing the file, so it is left running. Otherwise a
		// pending or running load is marked cancelled.
		if (m_status != PlaylistStatus.SAVING)
		{
			if (m_loader != null && (m_loader.isRunning() || m_loader.isPending()))
			{
				m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
			
		if (m_expander != null && (m_expander.isPending() || m_expander.isRunning()))
		{
			m_expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null)
		{
			final String action = intent.getAction();
			
			// Handled here because onStartCommand runs before the intent is queued, so it takes
			// effect while a load or expand is still running on the worker thread. m_cancelled is
			// never cleared, so it holds for the rest of this instance's life.
			if (ACTION_CANCEL.equals(action))
			{
				m_cancelled = true;
				
				if (m_loader != null)
				{
					m_loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (m_expander != null)
				{
					m_expander.cancel();
				}
				
				// Stop the service.
				
				stopSelf();
			}
		}

		// CANCEL is still queued, but onHandleIntent has no branch for it, so it does nothing
		// there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Save the specified Playlist.
	 * 
	 * @param playlist the playlist to save.
	 * @param filename the filename to save to.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{			
		// A null or empty filename, or no playlist, gives ERROR_SAVING and an ERROR broadcast
		// without an id.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);

			broadcastError(filename, null);
		}
		else
		{
			// Saving Playlist.
			//
			setStatus(PlaylistStatus.SAVING);

			// Write the Playlist
			//
			m_loader = new Playlist.PlaylistLoader(playlist);
			
			if (m_loader != null)
			{
				try
				{
					// An IOException from save() skips the SAVED status and broadcast and goes to
					// the catch below.
					m_loader.save(this, filename);
					
					// Set before the broadcast, so a receiver that calls getStatus already sees
					// SAVED.
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast that the Playlist saved OK.
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);							
				}
				catch (IOException ex)
				{
					ex.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					
					broadcastError(filename, null);								
				}
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		m_status = newStatus;	

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null)
			{
				editor.putString(KEY_STATUS, newStatus.name());
				
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra comes from m_status, so callers set the status before broadcasting.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, m_status.name());
		
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_ID, playlistId);
		}
		
		sendBroadcast(broadcastIntent);
		
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		// EXPANDING counts as loading here and as saving in isSaving below.
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Runs on the worker thread, one intent at a time. Null intents and unknown actions are
	 * ignored.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// Loading Playlist.
				
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// Falls back to one day when the extra is absent.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// loadPlaylist leaves the status alone on cancel, so CANCELLED_LOADING is set
					// here. A cancel takes priority over whatever result came back.
					if (m_cancelled || (m_loader != null && m_loader.isCancelled()) || (m_expander != null && m_expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						// A null playlist without a cancel means STALE, NOT_FOUND or ERROR_LOADING
						// was already set by loadPlaylist.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers learn why from this status: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, m_status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);							
					}
					else if (playlist != null)
					{
						// Broadcast that the Playlist loaded OK.
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only on success, so a failed load keeps
						// the previous one.
						m_currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);							
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist currentPlaylist = m_currentPlaylist;
				
				if (currentPlaylist != null)
				{
					final String playlistId = currentPlaylist.id;
					
					// Missing resource extras default to 0 and are passed to getStringArray as is.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);					
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);					
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);					
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);					
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the save. A null filename passes this test and
					// then gets ERROR_SAVING from savePlaylist.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					//  Expand file and title lists using arrays fetched from resources, if running.
					//
					Playlist playlist = null;

					// A cancel that arrived before any work returns at once, without building an
					// expander.
					if (m_cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null)
					{
						final Resources resources = getResources();
						
						if (resources != null)
						{
							m_expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
							
							if (m_expander != null)
							{
								String[] files = resources.getStringArray(filesResourceId);

								String[] titles = resources.getStringArray(titlesResourceId);

								String[] descriptions = resources.getStringArray(descriptionsResourceId);

								String[] trackTypes = resources.getStringArray(trackTypesResourceId);

								// The expander is built from only the id and title, so the rest of
								// the metadata is copied over before expanding.
								m_expander.creator = currentPlaylist.creator;								
								m_expander.info = currentPlaylist.info;								
								m_expander.annotation = currentPlaylist.annotation;								
								m_expander.image = currentPlaylist.image;								
								
								// Expand the list...
								//
								playlist = m_expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a cancelled expand reports
					// CANCELLED_EXPANDING even if it returned a playlist.
					if (m_expander != null && m_expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);
					}
					else if (playlist != null)
					{
						// Expanding complete.
						//
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast that the Playlist expanded OK.
						
						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the shared one before the broadcast,
							// so receivers of EXPANDED find it through getCurrentPlaylist.
							m_currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_ID, playlist.id);
							sendBroadcast(broadcastIntent);							
						}
						
						// Save to Playlist file.
						//
						if (saveAfterExpanding)
						{
							// Runs after the EXPANDED broadcast, so the status moves on to SAVING
							// and then SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else // playlist == null
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);

						broadcastError(null, playlistId);
					}
				}
				else // currentPlaylist == null
				{
					// No playlist has been loaded or set, so there is nothing to expand and no id
					// to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the shared field holds. When it is null, savePlaylist reports
				// ERROR_SAVING.
				final Playlist currentPlaylist = m_currentPlaylist;
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			}
		}
	}

}
