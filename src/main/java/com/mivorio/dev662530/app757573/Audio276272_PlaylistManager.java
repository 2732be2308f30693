/*
 * An IntentService that loads, expands and saves one shared playlist on a worker thread and
 * reports each outcome with a broadcast. A LOAD reads the file through a Playlist.PlaylistLoader
 * and publishes the result in a static field. EXPAND builds a new playlist from that field plus
 * string-array resources, then can save it. Every step writes a PlaylistStatus into shared
 * preferences, so other components can query progress through the static helpers. A CANCEL is
 * handled in onStartCommand on the main thread, where it flags the loader and expander that
 * onHandleIntent is using.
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
 * IntentService handles queued intents one at a time on a single worker thread, so LOAD, EXPAND
 * and SAVE never overlap within one service; only CANCEL acts outside that queue.
 */
public class Audio276272_PlaylistManager
	extends IntentService
{
	final static String ACTION_LOAD = "com.mivorio.dev662530.app757573.Audio276272.PlaylistManager.action.LOAD";
	final static String ACTION_CANCEL = "com.mivorio.dev662530.app757573.Audio276272.PlaylistManager.action.CANCEL";
	final static String ACTION_EXPAND = "com.mivorio.dev662530.app757573.Audio276272.PlaylistManager.action.EXPAND";
	final static String ACTION_SAVE = "com.mivorio.dev662530.app757573.Audio276272.PlaylistManager.action.SAVE";

	final static String EXTRA_FILENAME = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME";
	final static String EXTRA_FILES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_STATUS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS";
	final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * Receivers tell outcomes apart by action; ERROR always carries EXTRA_STATUS, plus a filename
	 * or playlist id when the failing step had one.
	 */
	final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev662530.app757573.Audio276272.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev662530.app757573.Audio276272.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev662530.app757573.Audio276272.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev662530.app757573.Audio276272.PlaylistManager.broadcast.PLAYLIST_SAVED";
	final static String BROADCAST_ERROR = "com.mivorio.dev662530.app757573.Audio276272.PlaylistManager.broadcast.ERROR";

	/**
	 * Shared by readStatus and setStatus; PREFS_STATUS holds a PlaylistStatus name.
	 */
	final static String PREFS_NAME = "com.mivorio.dev662530.app757573.Audio276272.PlaylistManager";
	final static String PREFS_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy touch these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader mLoader;
	private volatile Playlist.PlaylistExpander mExpander;
	private volatile boolean mCancelRequested;
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

	/**
	 * Static so the playlist outlives this service instance; an EXPAND or SAVE handled by a later
	 * instance still finds what an earlier LOAD stored.
	 */
	private static Playlist mCurrentPlaylist;

	public Audio276272_PlaylistManager()
	{
		super("Audio276272_PlaylistManager");
	}

	/**
	 * setStatus stores alStatus.name(), which valueOf maps back; a preferences file without the
	 * key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper alContextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				alContextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_STATUS))
		{
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static boolean isExpanding(ContextWrapper alContextWrapper)
	{
		return readStatus(alContextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper alContextWrapper)
	{
		PlaylistStatus status = readStatus(alContextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper alContextWrapper)
	{
		PlaylistStatus status = readStatus(alContextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist()
	{
		return mCurrentPlaylist;
	}
	/**
	 * Lets callers install a playlist without a LOAD, before sending EXPAND or SAVE.
	 */
	static void setCurrentPlaylist(Playlist alCurrPlaylist)
	{
		mCurrentPlaylist = alCurrPlaylist;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A loader is left running while saving, since savePlaylist reuses mLoader for the write
		// and cancelling would interrupt it.
		if ((mStatus != PlaylistStatus.SAVING) && (mLoader != null) && (mLoader.isRunning() || mLoader.isPending()))
		{
			mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((mExpander != null) && (mExpander.isRunning() || mExpander.isPending()))
		{
			mExpander.cancel();
		}

		super.onDestroy();
	}

	// Handles the load, expand and save actions on the worker thread.
	@Override
	protected void onHandleIntent(Intent alIntent)
	{
		if (alIntent != null)
		{
			final String action = alIntent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = alIntent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMilliSecs = alIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// A missing or empty filename fails at once, without creating a loader.
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel flag or a cancelled loader or expander makes the result be
					// discarded even if a playlist was read.
					if (!mCancelRequested && ((mLoader == null) || !mLoader.isCancelled()) && ((mExpander == null) || !mExpander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent local = new Intent();
								local.setAction(BROADCAST_PLAYLIST_LOADED);
								local.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast, so receivers calling
								// getCurrentPlaylist see the new playlist.
								mCurrentPlaylist = playlist;
								local.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(local);
							}
						}
						else
						{
							Intent local = new Intent();
							local.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							local.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist, such as NOT_FOUND, STALE or
							// ERROR_LOADING. If the loader reported failure, the status is
							// ERROR_LOADING.
							local.putExtra(EXTRA_STATUS, mStatus.name());
							local.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(local);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Works on the playlist left by a previous LOAD or setCurrentPlaylist; with none,
				// it ends as ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist currPlaylist = mCurrentPlaylist;
				if (currPlaylist != null)
				{
					final String playlistId = currPlaylist.id;
					// Each id must name a string array resource, since getStringArray throws
					// Resources.NotFoundException for an id such as the default 0.
					final int filesResId = alIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = alIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = alIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = alIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = alIntent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes this test when the flag is true, and
					// savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding =
						(!"".equals(filename) && alIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist playlist = null;
					if (mCancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
						return;
					}
					else if (currPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// A fresh expander per request; the metadata its constructor does not
							// take is copied field by field below.
							mExpander = new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
							if (mExpander != null)
							{
								final String[] myFiles = res.getStringArray(filesResId);
								final String[] myTitles = res.getStringArray(titlesResId);
								final String[] myDescriptions = res.getStringArray(descriptionsResId);
								final String[] myTrackTypes = res.getStringArray(trackTypesResId);

								mExpander.annotation = currPlaylist.annotation;
								mExpander.image = currPlaylist.image;
								mExpander.creator = currPlaylist.creator;
								mExpander.info = currPlaylist.info;

								playlist = mExpander.expand(myFiles, myTitles, myDescriptions, myTrackTypes).build();
							}
						}
					}

					// Checked after the expansion, so a cancel arriving during expand wins over
					// any playlist it produced.
					if ((mExpander != null) && mExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (playlist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null)
							{
								Intent local = new Intent();
								local.setAction(BROADCAST_PLAYLIST_EXPANDED);
								local.addCategory(Intent.CATEGORY_DEFAULT);
								mCurrentPlaylist = playlist;
								local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(local);
							}

							// The save runs on this same thread after EXPANDED is sent, so the
							// persisted status moves on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever mCurrentPlaylist holds; null ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = alIntent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(mCurrentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent alIntent, int alFlags, int alStartId)
	{
		// This runs on the main thread before the intent is queued, so a cancel can reach work
		// that is already running. Once set, mCancelRequested stays set for the life of this
		// instance, so any LOAD or EXPAND it still handles ends as cancelled.
		if ((alIntent != null) && ACTION_CANCEL.equals(alIntent.getAction()))
		{
			mCancelRequested = true;
			if (mLoader != null)
			{
				mLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (mExpander != null)
			{
				mExpander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats the cancellation for a loader or expander
			// still pending.
			stopSelf();
		}
		// The CANCEL intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(alIntent, alFlags, alStartId);
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the file's
	 * timestamp is within the age limit; otherwise returns null and leaves a status explaining
	 * why.
	 */
	private Playlist loadPlaylist(String alFilename, long alMaxAgeMilliSecs)
	{
		Playlist result = null;
		mLoader = new Playlist.PlaylistLoader();

		if (mLoader != null)
		{
			try
			{
				// The time is taken before load, so time spent reading is not counted in the
				// playlist's age.
				long now = System.currentTimeMillis();

				mLoader.load(this, alFilename);

				// Returns null. A reported failure sets ERROR_LOADING; a cancel leaves the status
				// to the caller.
				if (mLoader.isCancelled() || mLoader.hasFailed())
				{
					if (mLoader.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					result = null;
				}
				else
				{
					long playlistAgeMillis = (now - mLoader.timestamp);
					// A limit of zero or less disables the age check. With the one-day default of
					// 86400000, a timestamp 90000000 ms old gives STALE. A timestamp later than
					// now gives a negative age, which is also STALE.
					if ((alMaxAgeMilliSecs <= 0) || ((playlistAgeMillis >= 0) && (playlistAgeMillis <= alMaxAgeMilliSecs)))
					{
						// Read only after the age check, so a stale playlist is never parsed.
						result = mLoader.read(this);

						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
				}
			}
			catch (FileNotFoundException ioEx)
			{
				// The playlist file does not exist.
				setStatus(PlaylistStatus.NOT_FOUND);
				result = null;
			}
			catch (IOException ioEx)
			{
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				result = null;
			}
		}

		return result;
	}

	private void savePlaylist(Playlist alPlaylist, String alFilename)
	{
		if ((alPlaylist == null) || (alFilename == null) || "".equals(alFilename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(alFilename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces mLoader, so a CANCEL arriving during the save sets its state on this saving
			// loader.
			mLoader = new Playlist.PlaylistLoader(alPlaylist);
			if (mLoader != null)
			{
				try
				{
					mLoader.save(this, alFilename);

					setStatus(PlaylistStatus.SAVED);

					Intent local = new Intent();
					local.setAction(BROADCAST_PLAYLIST_SAVED);
					local.addCategory(Intent.CATEGORY_DEFAULT);
					local.putExtra(EXTRA_FILENAME, alFilename);
					sendBroadcast(local);
				}
				catch (IOException ioEx)
				{
					ioEx.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(alFilename, null);
				}
			}
		}
	}

	/**
	 * mStatus feeds the broadcast extras, while the preference copy serves readStatus. commit
	 * writes synchronously, so a reader sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus alStatus)
	{
		mStatus = alStatus;

		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_STATUS, alStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from mStatus, so each caller sets the status first; null arguments are
	 * simply left out of the intent.
	 */
	private void broadcastError(String alFilename, String alPlaylistId)
	{
		Intent local = new Intent();
		local.setAction(BROADCAST_ERROR);
		local.addCategory(Intent.CATEGORY_DEFAULT);
		local.putExtra(EXTRA_STATUS, mStatus.name());
		if (alFilename != null)
		{
			local.putExtra(EXTRA_FILENAME, alFilename);
		}
		if (alPlaylistId != null)
		{
			local.putExtra(EXTRA_PLAYLIST_ID, alPlaylistId);
		}
		sendBroadcast(local);
	}
}
