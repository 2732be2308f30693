/*
 * Runs playlist jobs on an IntentService worker thread: LOAD reads a saved playlist if it is young
 * enough, EXPAND builds a larger playlist from the loaded one plus four string-array resources,
 * and SAVE writes the loaded playlist to a file. The current playlist lives in a static field that
 * EXPAND and SAVE read and that LOAD and EXPAND replace, so EXPAND needs an earlier LOAD or
 * setLoadedPlaylist. Each step writes a status both to a field and to SharedPreferences, so other
 * components can poll progress through the static getters. Outcomes go out as broadcasts. A CANCEL
 * action is caught in onStartCommand on the main thread so it can flag the loader or expander
 * while a job is running.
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

public class Audio276279_PlaylistManager extends IntentService
{
	/**
	 * Static so it outlives any one service instance and can be read by callers through
	 * getLoadedPlaylist; it is assigned before each success broadcast.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by CANCEL and never cleared in this class, so later jobs in the same instance also
	 * see it.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last setStatus value; broadcasts and onDestroy read this, while static
	 * callers read the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio276279_PlaylistManager()
	{
		// The name given to super names the worker thread.
		super("Audio276279_PlaylistManager");
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	/**
	 * Returns the saved playlist only when the read succeeds and the playlist is young enough,
	 * otherwise null. STALE, NOT_FOUND or ERROR_LOADING is set for those cases, ERROR_LOADING also
	 * for a failed read; a cancelled read leaves the status unchanged. A maxAge of zero or less
	 * accepts any age.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Example with the default one-day maxAge of 86,400,000 ms: a timestamp 1,000 ms
				// before now gives an age of 1,000 and counts as fresh, while a timestamp after
				// now gives a negative age and counts as stale.
				final long now = System.currentTimeMillis();

				loader.load(this, filename);

				// The checks below rely on the state that load leaves in the loader, so load must
				// come first.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					final long age = now - loader.timestamp;

					if ((maxAge <= 0) || (age >= 0 && age <= maxAge))
					{
						// read runs only for a fresh file, so a stale playlist is never built.
						final Playlist playlist = loader.read(this);

						setStatus(PlaylistStatus.FRESH);
						return playlist;
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				else if (!loader.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (final FileNotFoundException e)
			{
				// Not an error, we just don't have a saved playlist
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	static PlaylistStatus getStatus(final ContextWrapper wrapper)
	{
		PlaylistStatus res = PlaylistStatus.UNKNOWN;
		// Reads the persisted status, so it works from any context without the service instance
		// and returns UNKNOWN before the first setStatus.
		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// valueOf needs the stored text to be a constant name, which setStatus guarantees
				// by storing name().
				res = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return res;
	}

	static void setLoadedPlaylist(final Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A missing playlist or filename sends ERROR_SAVING with whatever filename was given,
		// possibly null.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Replacing loader lets CANCEL and onDestroy reach the save in progress.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
			}
			catch (final IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		// commit writes synchronously, so a getStatus call made after this returns already sees
		// the new value.
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor edit = prefs.edit();

			if (edit != null)
			{
				edit.putString("STATUS", newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * The STATUS extra is read from the field, so callers must call setStatus before this for
	 * receivers to see the right failure.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(final ContextWrapper wrapper)
	{
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper wrapper)
	{
		PlaylistStatus status = getStatus(wrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Don't cancel during save action
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				// Sets the state field directly, the same way the CANCEL path does.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
				// The default of 24 * 60 * 60000 is 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60000);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAge);

					// Any cancellation flag, whether set by CANCEL or by onDestroy, becomes
					// CANCELLED_LOADING even if a playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled()))
					{
						// Cancel on close
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending so a receiver calling getLoadedPlaylist sees the
						// new playlist.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status that loadPlaylist set, so receivers can tell a stale
						// file from a missing or unreadable one.
						broadcastIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			}
			else if ("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Copies the static field once so the whole expansion works on a single playlist
				// even if setLoadedPlaylist runs meanwhile.
				final Playlist current = loadedPlaylist;
				if (current != null)
				{
					final String loadedId = current.id;

					// Each of the four ids must name a string-array resource, because the default
					// 0 is not a valid resource id for getStringArray.
					final int fileListId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titleListId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descListId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypeListId = intent.getIntExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");
					// A null filename passes this check, since "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist playlist = null;
					if (cancelled)
					{
						// Cancel on close
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null)
					{
						final Resources resources = getResources();

						if (resources != null)
						{
							// The expander starts from the current id and title; the lines below
							// copy creator, info, annotation and image so the expanded playlist
							// keeps them.
							expander = new Playlist.PlaylistExpander(current.id, current.title);

							if (expander != null)
							{
								final String[] files = resources.getStringArray(fileListId);
								final String[] titles = resources.getStringArray(titleListId);
								final String[] desc = resources.getStringArray(descListId);
								final String[] trackTypes = resources.getStringArray(trackTypeListId);

								expander.creator = current.creator;
								expander.info = current.info;
								expander.annotation = current.annotation;
								expander.image = current.image;
								// The four arrays are passed as parallel lists, one entry per
								// track.
								playlist = expander.expand(files, titles, desc, trackTypes).build();
							}
						}
					}

					// Catches a CANCEL or onDestroy that flagged the expander while expand was
					// running.
					if (expander != null && expander.isCancelled())
					{
						// Cancel on close
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedId);
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The new playlist replaces the loaded one before the broadcast, and
							// the broadcast names it only by id.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpand)
						{
							// Status moves on from EXPANDED to SAVING and then SAVED or
							// ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME");

				// Saves whatever playlist is loaded; if none is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if ("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.action.CANCEL".equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		// This runs on the main thread while onHandleIntent may be busy on the worker thread,
		// which is why the flags it sets are volatile.
		if (intent != null && "com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// Stopping leads to onDestroy, which also cancels a pending or running expander.
			stopSelf();
		}
		// The CANCEL intent still goes to super, so it is queued and reaches onHandleIntent, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
