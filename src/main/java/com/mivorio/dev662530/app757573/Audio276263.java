/*
 * Shows a playlist of audio tracks with play, pause, previous, next, shuffle, repeat and seek
 * controls, and drives playback through a bound AudioService. A short list is built straight from
 * the track resource arrays in onCreate; an expandable one is loaded or expanded by the
 * Audio276263_PlaylistManager service. Those results come back as broadcasts to
 * PlaylistManagerReceiver, which adopts the new list and reconciles it with the service's list
 * through restoreServicePlaylist. Playback events come back as broadcasts to AudioServiceReceiver,
 * which updates the seek bar, buttons and title, while progressUpdater polls the position once a
 * second. Shuffle and repeat modes are kept in shared preferences, which win over the playlist's
 * own fields. Setting a track as a ringtone, notification or alarm sound passes through a
 * write-settings step and then a storage-permission step, with pendingRequestCode and
 * pendingPosition holding the choice in between.
 */
package com.mivorio.dev662530.app757573;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons. It is also the adapter's item-click and
 * context-menu listener, which refreshPlaylistAdapter passes to the PlaylistAdapter constructor.
 */
public class Audio276263 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Ids for showDialog and removeDialog, switched on by onCreateDialog and onPrepareDialog. They
	 * must differ from each other and from any id the superclass handles, because unknown ids fall
	 * through to super.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_PROGRESS_DIALOG = 3;

	private static boolean firstRun = true;
	/**
	 * Static, so every instance of the activity shares one lookup; isParentReachable delegates to
	 * it.
	 */
	private static MivorioActivity.ParentLookup parentChecker = new MivorioActivity.ParentLookup();

	/**
	 * Each receiver is non-null exactly while it is registered. onStart creates and registers one
	 * only when its field is null, and onStop unregisters it and clears the field, so a repeated
	 * onStart never registers twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Passed to DefaultNames.getName when no listening-to text can be built for sharing, either
	 * from the context menu or from the share action.
	 */
	int listeningFallbackId = -1;

	// track info shown in the track info dialog, kept across configuration changes
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose track info is being fetched. It is set before the progress dialog is shown
	 * and cleared by showTrackInfo, by cancelling the progress dialog, or in onDestroy.
	 * onSaveInstanceState stores it as a parcelable, so a recreated activity can start the fetch
	 * again.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * True from showTrackInfo until the info dialog's OK or cancel. onPrepareDialog fills the
	 * dialog's views only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Whether the track resources must be expanded by the playlist manager service.
	 * Playlist.isExpandable decides it, or saved state restores it. It gates loading in onCreate,
	 * the refresh in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Consumed by onServiceConnected and refreshPlaylistAdapter: each may play track 0 and then
	 * clears the flag.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
	 * is false.
	 */
	private boolean needRefresh;
	/**
	 * Records a request to show refresh progress that arrived before the menu item existed.
	 * onCreateOptionsMenu replays it through showRefreshButton.
	 */
	private boolean progressWhenReady;
	private boolean retainingInstance;
	/**
	 * The last text given to setTitleText. It is saved across recreation and compared with the
	 * no_track string to decide whether a stopped player blanks the title.
	 */
	private String statusText;
	/**
	 * Background colour for the music controls, taken from the toolbar swatch in
	 * onToolbarSwatchReady.
	 */
	private int musicControlsColor;

	View trackInfoView;					// dialog's view, needed to preserve scroll position
	/**
	 * Set by cacheServiceConnection and null until that connection is made. The download and
	 * delete menu actions fall back to sending intents to AudioCacheService while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * The track-info fetch in progress. onPrepareDialog sets it; showTrackInfo and the progress
	 * dialog's cancel clear it; onDestroy cancels it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Held only while needRefresh keeps the item in the menu; showRefreshButton and
	 * hideRefreshButton expand and collapse its action view.
	 */
	private MenuItem refreshMenuItem;
	protected LinearLayoutManager layoutManager;
	/**
	 * The uri whose status-page fetch is recorded as failed; hasNewHtml returns false for it. It
	 * is saved under LastBad7Html. It is volatile, so a write from another thread is seen by the
	 * main thread.
	 */
	volatile String lastFailedUrl;

	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private CacheSession cacheConnection;

	/**
	 * None of these flags is set anywhere in this class, so they stay false.
	 * onCreateItemContextMenu therefore adds none of the sound or share entries, their handlers do
	 * nothing, and onCreateOptionsMenu removes the share item.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean shareIconEnabled = false;

	/**
	 * Applies the player service's broadcasts to this screen. Every action is ignored unless the
	 * service holds this activity's playlist (isServicePlayingPlaylist), so playback started from
	 * another list never moves these controls.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
		                      Intent intent)
		{
			String action = intent.getAction();

			if (isServicePlayingPlaylist())
			{
				if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action))
				{
					String stateName = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
					intent.getIntExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);

					// A missing STATE extra, or one that is not a PlaybackState name, is ignored.
					if (stateName == null)
					{
						return;
					}
					AudioService.PlaybackState playerState;
					try
					{
						playerState = AudioService.PlaybackState.valueOf(stateName);
					}
					catch (IllegalArgumentException e)
					{
						return;
					}
					switch (playerState)
					{
						// Preparing shows the pause button and zeroes the bar and time, so the
						// previous track's position does not linger while the next one loads.
						case Preparing:
							if (audioService != null)
							{
								setTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							stopTimeBlink();

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;

						case Stopped:
							// onStop nulls seekBar, so it is looked up again before being reset.
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null)
								seekBar.setProgress(0);
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);

							stopTimeBlink();
							// The title is blanked only when it shows something other than the
							// no-track text; the no-track text stays in place.
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							{
								setTitleText("");
							}

							break;

						// updateSeekBar re-reads duration and position from the service and
						// schedules progressUpdater.
						case Playing:
							updateSeekBar();

							updatePlayPauseButtons(true);
							stopTimeBlink();
							break;

						// Paused shows the play button and starts blinking the current time; the
						// other states stop the blink.
						case Paused:
							updatePlayPauseButtons(false);
							startTimeBlink();
							break;

						default:
							break;
					}

					// Every state change redraws the list rows, so the rows are bound again
					// against the new player state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// SEEK_POSITION defaults to 0. The same value sets the bar and, through
						// TimeFormatter, the current-time text.
						int position = intent.getIntExtra("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String text = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
					// Empty or missing text becomes no_track. Non-empty text that arrives while
					// the service is stopped, and while the title already shows something other
					// than no_track, is blanked to match the Stopped branch.
					if (text == null || text.length() == 0)
					{
						text = getString(R.string.no_track);
					}
					else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
					setTitleText(text);
				}
				else if ("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action))
				{
					// Only a non-null message replaces the title; a missing one leaves the title
					// unchanged.
					String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						setTitleText(errorMessage);
					}
				}
			}
		}
	}


	public class AudioCacheServiceReceiver
			extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
		                      Intent intent)
		{
		}
	}


	/**
	 * Background pass that brings each playlist item's cache entry in line with its file and with
	 * the player service. doInBackground reads the activity's playlist and services directly, so
	 * the activity field must be set before execute. The loop checks isCancelled for each item,
	 * because onStop cancels the task.
	 */
	final class CacheRefreshTask
			extends AsyncTask<Void, AudioItem, Boolean>
	{
		Audio276263 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Becomes true on any setComplete or setStatus call, not only on deletions.
			// onPostExecute treats it as "something changed" and redraws the list.
			boolean deletedSomething = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// bring the cache states of the playlist's items in line with the files and the player
				boolean deleteIncompleteFiles = CachePreferences.isAutoDelete();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					// isPlaying only means the service holds the same playlist, not that audio is
					// running. currentItem is then the service's item; otherwise it is
					// AudioItem.empty(), so isCurrent matches nothing.
					boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					for (int i = 0; i < size; i++)
					{
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);

							if (activity.cacheService.hasItem(uri))
							{
								CacheItem cacheItem = activity.cacheService.getItem(uri);

								if (cacheItem.complete && !(deleteIncompleteFiles && isCachedFile(activity, uri)))
								{
									activity.cacheService.setComplete(uri, false);
									deletedSomething = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a queued item that is downloadable and
								// not a live stream starts downloading with the same arguments as
								// the background-download menu entry.
								if (autoDownload && state == CacheItem.CacheState.QUEUED)
								{
									// download queued item
									if (item.isDownloadable() && !item.source.isLiveStream())
									{
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
								{
									// An entry that says playing or streaming is reset to STOPPED
									// when the service does not hold this playlist or the item is
									// not its current one.
									if (!isPlaying || !isCurrent)
									{
										// we aren't playing this track, but the state says we are
										activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										deletedSomething = true;
									}
								}
							}

							// The current item's entry is then taken from the service: STREAMING
							// or PLAYING while audio runs, PAUSED while paused. When the service
							// is stopped, the entry is left as it was.
							if (isPlaying)
							{
								if (isCurrent)
								{
									if (activity.audioService.isPlaying())
									{
										if (activity.audioService.isStreaming())
										{
											activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
											deletedSomething = true;
										}
										else
										{
											activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
											deletedSomething = true;
										}
									}
									else if (activity.audioService.isPaused())
									{
										activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
										deletedSomething = true;
									}
								}
							}
						}
					}
				}
				else
				{
					// Without the player service, only the completeness check runs, because there
					// is no current item to compare.
					int size = activity.playlist.size();

					for (int i = 0; i < size; i++)
					{
						if (isCancelled()) break;

						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;

							if (activity.cacheService.hasItem(uri)
									&& activity.cacheService.getItem(uri).complete
									&& !(deleteIncompleteFiles && isCachedFile(activity, uri)))
							{
								activity.cacheService.setComplete(uri, false);
								deletedSomething = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService cacheService = activity.cacheService;
				}
			}

			return new Boolean(deletedSomething);
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// A cancelled task skips the redraw, so a cancel from onStop does not touch the list
			// afterwards.
			if (!isCancelled())
			{
				if (changed && activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private CacheRefreshTask cacheTask;

	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * path the cache service gives for that uri. It checks the file system on every call.
	 */
	private static boolean isCachedFile(Audio276263 activity, String uri)
	{
		return activity.cacheService != null && uri != null && uri.length() > 0
				&& new File(activity.cacheService.getFilePath(uri)).exists();
	}

	/**
	 * Builds the listening-to text for an item: the title, then "(artist, album, year)" with
	 * missing parts left out, then the uri for remote items. Title "Song", artist "A", no album
	 * and year "1999" give "Song (A, 1999)". Without a title only the uri is used, remote or not.
	 * A non-empty result is passed through the listening_to string; otherwise it is empty.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		// build the string
		String text = "";
		if (item != null)
		{
			String itemTitle = item.title;
			if (itemTitle != null && itemTitle.length() > 0)
			{
				text = itemTitle;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear)
				{
					// build (Artist, Album, year) or parts thereof
					text += " (";
					// Each part after the first gets a ", " prefix. Album "B" with year "2001" and
					// no artist gives "Song (B, 2001)"; album alone gives "Song (B)".
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
						{
							text += ", " + album;
						}
						if (hasYear)
						{
							text += ", " + year;
						}
					}
					else
					{
						if (hasAlbum)
						{
							text += album;
							if (hasYear)
							{
								text += ", " + year;
							}
						}
						else
						{
							if (hasYear)
							{
								text += year;
							}
						}
					}

					text += ")";
				}
				
				if (item.isRemote())
				{
					// add the uri
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.uri;
				}
			}
			else
			{
				if (item.uri != null && item.uri.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Receives the fetch result: a LoadResult, LoadResult.empty(), or null when there is none.
	 * Clearing metadataTask and pendingTrackInfoItem first stops a later preparation of the
	 * progress dialog from starting another fetch, and stops onSaveInstanceState from saving the
	 * item. The dialog work is posted to handler so it runs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult loadResult)
	{
		metadataTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG); // pull down if it is showing

					// Only a non-empty status result fills the title with the current song and
					// builds the listener and bitrate lines. Otherwise the title is just the item
					// title and the status section stays empty.
					if (loadResult != null && loadResult != LoadResult.empty())
					{
						String line = System.getProperty("line.separator");
						StringBuilder sb = new StringBuilder();
						String nowPlaying = loadResult.getSongTitle();
						// With a song playing on the stream, the title becomes the item title, two
						// line separators and the song. For example, "Station" and "Song" give
						// "Station", a blank line, then "Song".
						if (nowPlaying.length() > 0)
						{
							trackInfoTitle = item.title + line + line + nowPlaying;
						}
						else
						{
							trackInfoTitle = item.title;
						}
						// An online value of 0 reads as offline; any other value reads as online.
						sb.append(loadResult.online == 0 ? getString(R.string.metadata_status_offline) : getString(R.string.metadata_status_online));

						sb.append(line).append(getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners));
						sb.append(line).append(getString(R.string.metadata_peak_listeners, loadResult.peakListeners));
						sb.append(line).append(getString(R.string.metadata_max_listeners, loadResult.maxListeners));
						sb.append(line).append(getString(R.string.metadata_bitrate, loadResult.bitrate));

						trackInfoShoutcast = sb.toString();
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared on every result, so onPrepareDialog hides
					// those sections. Only the title, the status lines and the description can
					// show.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh result starts at the top; only a recreation restores a saved scroll
					// offset.
					trackInfoScrollY = 0;

					// Must be set before showDialog, because onPrepareDialog fills the views only
					// while showingTrackInfo is true.
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, updates the icon,
	 * stores the mode and optionally shows a toast. SHUFFLE reshuffles the activity's list. When
	 * onServiceConnected has made both fields the same object, hasSameOrder is true, so that list
	 * is not shuffled twice.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			// don't reshuffle the service's playlist if it has the same tracks as this one
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

		// commit writes synchronously. getShuffleMode reads this same file and the PLAYLIST_MODE
		// key, so the stored value takes effect on the next read.
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

    /**
     * SHUFFLE only recolours the button with activeColor and keeps whatever drawable is set.
     * SEQUENTIAL and any other mode restore the shuffle drawable in inactiveColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

	/**
	 * ONE_TRACK swaps in the repeat-one drawable. OFF, ALL_TRACKS and unknown modes use the plain
	 * repeat drawable. Only ONE_TRACK and ALL_TRACKS are tinted with activeColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			switch (mode)
			{
				case OFF:
				{
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ALL_TRACKS:
				{
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Unlike shuffle, the service gets the mode through setRepeatMode rather than through a
	 * playlist field. The mode is stored under REPEAT_MODE, which getRepeatMode reads back.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		// write the preference
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}


	/**
	 * The same click listener serves both buttons, so it must switch on which. Back or a touch
	 * outside goes to cancelListener instead.
	 */
	private void showConfirmDialog(String text,
	                               DialogInterface.OnClickListener clickListener,
	                               DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Play and pause are looked up lazily, cached in their fields and toggled so that only one is
	 * visible. A view missing from the layout is skipped.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		isPlaying &= isServicePlayingPlaylist(); // only shown as playing while the service plays this playlist
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null uri or for the uri recorded in lastFailedUrl, so those streams skip the
	 * status page fetch.
	 */
	private boolean hasNewHtml(String url)
	{
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * First step of the sound-setting flow when the app cannot write system settings. It stores
	 * the menu choice and position, asks for confirmation, and on OK opens the system
	 * write-settings screen for this package. onActivityResult with
	 * ANDROID_WRITE_SETTINGS_PERMISSION then resumes with requestStoragePermission. Cancel, back
	 * or any other button clears the pending pair.
	 */
	private void requestWriteSettingsPermission(int menuItemId, int position)
    {
        pendingRequestCode = menuItemId;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
	                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	                            intent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
	                            startActivityForResult(intent, ANDROID_WRITE_SETTINGS_PERMISSION);
                                break;
                            }
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
	                    pendingRequestCode = -1;
	                    pendingPosition = -1;
                    }
                });
    }

	/**
	 * Second step of the flow. With WRITE_EXTERNAL_STORAGE already granted, it sets the sound at
	 * once. Otherwise it requests the permission, showing a rationale dialog first when the
	 * platform asks for one. The request code is the menu group, so onRequestPermissionsResult
	 * maps 1, 2 or 3 back to ringtone, notification or alarm and takes the track from
	 * pendingPosition.
	 */
	private void requestStoragePermission(int menuItemId, int position)
	{
		pendingRequestCode = menuItemId;
		pendingPosition = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
							                    int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_NEGATIVE:
									{
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
									}
									case DialogInterface.BUTTON_POSITIVE:
									{
										// pendingRequestCode still holds menuItemId here, because
										// only the cancel paths reset it.
										ActivityCompat.requestPermissions(Audio276263.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									}
									default:
									{
										pendingRequestCode = -1;
										pendingPosition = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestCode = -1;
								pendingPosition = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						menuItemId);
			}
		}
		else
		{
			// the permission is already granted
			switch (menuItemId)
			{
				case MENU_SET_RINGTONE:
				{
					setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case MENU_SET_NOTIFICATION_SOUND:
				{
					setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case MENU_SET_ALARM_SOUND:
				{
					setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
				{
					break;
				}
			}

			// Cleared only on this synchronous path. On the request paths,
			// onRequestPermissionsResult clears the pair once the result arrives.
			pendingRequestCode = -1;
			pendingPosition = -1;
		}
	}


	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds. onCreate passes 0 or 86400000, which is 24 hours; onRestart passes 86400000.
	 * The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.action.LOAD",
				null, this, Audio276263_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276263_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}


	public class SetRingtoneReceiver
			extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context,
		                      Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it may
	 * touch views and dialogs.
	 */
	private final Handler handler = new Handler();

	/**
	 * One Toast is reused, so a new message replaces the text of a toast still showing instead of
	 * queuing another. Null or empty text shows nothing.
	 */
	private void showToast(final String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * On connect, it takes the service from the binder's reference, refreshes the seek bar and
	 * blinking, and then reconciles playlists. An empty service gets this playlist without
	 * autoplay. A service already holding the same tracks has its playlist object adopted here and
	 * in the adapter, so both share one order and current index. A service holding another list is
	 * left alone.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

			serviceBound = true;
			updateSeekBar();
			if (isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
			}

			if (playlist != null && audioService != null)
			{
				// get the service's playlist
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					// post the new playlist to the service
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSameAs(servicePlaylist))
				{
					// use the service's playlist as the activity's, so it keeps its order
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// do the pending start
				if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// The icons follow the stored modes now that the service is available as a fallback
			// for getShuffleMode and getRepeatMode.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// Right after connecting, the cache service is given this activity's own cache file
			// name.
			cacheService.requestSave("Audio276263_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheConnection = null;
		}
	};

	// blinks the current time text while playback is paused
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				// Each tick applies blinkVisible and then flips it, so the time text alternates
				// between visible and invisible on successive BlinkTimer ticks.
				if (blinkVisible)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	private void startTimeBlink()
	{
		if (blinkTask != null)
		{
			blinkTask.start();
		}
	}

	/**
	 * After stopping, the text is forced visible so it never stays hidden after an odd tick.
	 * Nothing happens before currentTimeText has been looked up.
	 */
	private void stopTimeBlink()
	{
		if (blinkTask != null && currentTimeText != null)
		{
			blinkTask.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The playlist travels through the manager's static current-playlist slot, not through the
	 * intent. It is placed there before the service is started so the SAVE request finds it. The
	 * reply is a PLAYLIST_SAVED broadcast, which the receiver ignores.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.action.SAVE",
				null, this, Audio276263_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276263_playlist.json");
		Audio276263_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private Toast toast = null;

	// UI objects
	private ImageButton pauseButton;
	private ImageButton playButton;
	private TextView currentTimeText;
	private TextView totalTimeText;
    private TextView titleText;

	/**
	 * Set in onServiceConnected and nulled only in onDestroy. Most paths check it for null,
	 * because it stays null until the first bind completes.
	 */
	private AudioService audioService;

	protected RecyclerView recyclerView;
	private SeekBar seekBar;
	private int lastRotation = -1;

    /**
     * Maps a RingtoneManager type to its display name for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getTypeName(int type)
    {
        String typeName = null;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeName = getString(R.string.ringtone);
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeName = getString(R.string.notification_sound);
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                typeName = getString(R.string.alarm_sound);
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return typeName;
    }

	// Needed only for setting the pending ringtone/notification/alarm sound
	private int pendingRequestCode = -1; // the menu group selected, also used as the permission request code
	private int pendingPosition = -1; // the playlist position of the selected track

	/**
	 * Lower-cases the literal, giving "audio_event".
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Last step of the flow. It requires mounted external storage, a playlist, a valid position,
	 * an item that is not a live stream, and telephony when the type is a ringtone, showing a
	 * toast with the reason for each failure. Otherwise it sends the item, the playlist folder and
	 * the type to SetRingtoneService, whose outcome arrives as RINGTONE_SET or ERROR broadcasts.
	 */
	private void setRingtoneFromItem(int position, int type)
    {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				// pendingPosition can be -1 after a cleared request; isValidIndex rejects it,
				// which leads to the could-not-get-selected-item toast.
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}

				if (item != null)
				{
					if (item.source.isLiveStream())
					{
						// live streams can't be set
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						// send a service request
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else
				{
					Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
					t.show();
				}
			}
			else
			{
				Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
				t.show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Looked up lazily and cached; setText is skipped when the layout has no such view.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null)
		{
			totalTimeText.setText(text);
		}
	}


	/**
	 * Same lazy lookup as the total time. stopTimeBlink and the blink runnable rely on this field
	 * having been filled here or in updateSeekBar.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
			currentTimeText.setText(text);
	}


	/**
	 * Activity request code for the write-settings screen. It is kept apart from codes 1 to 3, the
	 * menu groups that serve as permission request codes.
	 */
	private static final int ANDROID_WRITE_SETTINGS_PERMISSION = 50;


	// playlist context menu groups
	private static final int MENU_SET_RINGTONE = 1;
	private static final int MENU_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_SET_ALARM_SOUND = 3;
	private static final int MENU_SHARE = 4;

	private static final int MENU_TRACK_INFO = 6;

	/**
	 * onContextItemSelected handles groups 11 to 19, but onCreateItemContextMenu adds only the
	 * track-info, sound and share groups.
	 */
	private static final int MENU_DOWNLOAD_AND_SHOW = 11;
	private static final int MENU_DOWNLOAD_IN_BACKGROUND = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_PLAY_NOW = 14;
	private static final int MENU_PLAY_NEXT = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE_DOWNLOADED_TRACK = 19;

	/**
	 * Both start with the same value. applyColorScheme replaces them from the toolbar theme or the
	 * swatch icon colour.
	 */
	private int activeColor = 0xDfffffff;
	private int inactiveColor = 0xDfffffff;

	/**
	 * bindRequested is set when bindService is called, and serviceBound when the connection
	 * arrives. onStart binds only when neither is set; onStop unbinds when either is set and then
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean blinkVisible = false;

	/**
	 * Polls the service once a second while it plays. Each run copies getPosition into the bar and
	 * time text, and reposts itself on the seek bar only if the service is still playing, so
	 * polling ends by itself after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable()
	{

		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 is still passed to the bar, which clamps it to its range,
					// but the text shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};


	/**
	 * Compares playlists with isSameAs and says nothing about whether audio is running. It is
	 * false until the service is bound and a playlist exists.
	 */
	private boolean isServicePlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Treated as true when no TelephonyManager is returned. It is false only for PHONE_TYPE_NONE,
	 * which hides the ringtone entry and refuses to set a ringtone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Always looks the bar up again, because onStop nulls it. When the service holds this playlist
	 * and has a track, it sets max to the duration, shows position and total time (a value of -1
	 * shows as 0:00), starts progressUpdater if playing, and attaches a listener that seeks on
	 * user drags. In every other case the bar is disabled.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isServicePlayingPlaylist())
			{
				seekBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());

					// The title is filled from the service only when it has not been looked up
					// yet; playTrack and onStop null titleText to force this.
					if (titleText == null)
					{
						setTitleText(audioService.getNowPlayingText());
					}

					int pos = audioService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int dur = audioService.getDuration();
					if (dur != -1)
					{
						setTotalTimeText(TimeFormatter.format(dur));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{

					@Override
					public void onProgressChanged(SeekBar bar,
					                              int progress,
					                              boolean fromUser)
					{
						// Only user drags seek the player. setProgress calls from progressUpdater
						// and the receiver also land here, with fromUser false, and are ignored.
						if (fromUser && audioService != null)
						{
							if (isServicePlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}


					@Override
					public void onStartTrackingTouch(SeekBar bar)
					{
					}


					@Override
					public void onStopTrackingTouch(SeekBar bar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * An iconColor of -1 means no colour was given. activeColor then becomes the contrast colour
	 * of the toolbar theme's primary colour, or keeps its value when there is no toolbar theme.
	 * inactiveColor starts equal to activeColor and is dimmed only when a toolbar theme exists.
	 * Shuffle and repeat get inactiveColor here; the icon updaters then tint active modes with
	 * activeColor.
	 */
	private void applyColorScheme(int iconColor)
	{
		if (iconColor == -1)
		{
			// take the default from the toolbar_theme, if there is one
			int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeRes != 0)
			{
				activeColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarThemeRes));
			}
		}
		else
		{
			activeColor = iconColor;
		}

		inactiveColor = activeColor;

		int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeRes != 0)
		{
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, toolbarThemeRes), activeColor);
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null)
		{
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null)
		{
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
        {
            titleText.setTextColor(activeColor);
        }

        TextView curText = (TextView) findViewById(R.id.time_current);
		if (curText != null)
		{
			curText.setTextColor(activeColor);
		}

		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null)
		{
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null)
		{
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
        {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

		TextView totalText = (TextView) findViewById(R.id.time_total);
		if (totalText != null)
		{
			totalText.setTextColor(activeColor);
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio276263_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Delegates to the static parentChecker, so every instance shares the same lookup.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Stores, in this activity's private preferences, the first fully visible row, the playlist's
	 * playback state and its current index. When no row is fully visible, -1 becomes 0.
	 * refreshPlaylistAdapter reads listIndex back to restore the scroll. It runs on pause and
	 * before a manual refresh.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			// save the current list position
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (itemIndex == -1)
			{
				itemIndex = 0;
			}

			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null)
			{
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", itemIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Share is pinned to the toolbar as an icon only when shareIconEnabled is set; otherwise it is
	 * removed. The refresh item is kept only with needRefresh, and a progress request that arrived
	 * earlier is replayed now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareIconEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				showRefreshButton();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Context items carry the playlist position as their item id and the action as their group id,
	 * so pos is a track index. Every known group counts as handled even when its action is
	 * skipped. An item id of -1 or an unknown group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int pos = item.getItemId();
		boolean handled;
		if (pos != -1)
		{
			switch (item.getGroupId())
			{
				case MENU_SET_RINGTONE:
				{
					// The sound entries pass two checks in turn. If settings cannot be written,
					// requestWriteSettingsPermission runs first and onActivityResult resumes the
					// flow later; the storage permission step follows.
					if (ringtoneMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(MENU_SET_RINGTONE, pos);
						}
						else
						{
							requestWriteSettingsPermission(MENU_SET_RINGTONE, pos);
						}
					}
					break;
				}

				case MENU_SET_NOTIFICATION_SOUND:
				{
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(MENU_SET_NOTIFICATION_SOUND, pos);
						}
						else
						{
							requestWriteSettingsPermission(MENU_SET_NOTIFICATION_SOUND, pos);
						}
					}
					break;
				}

				case MENU_SET_ALARM_SOUND:
				{
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							requestStoragePermission(MENU_SET_ALARM_SOUND, pos);
						}
						else
						{
							requestWriteSettingsPermission(MENU_SET_ALARM_SOUND, pos);
						}
					}
					break;
				}

				case MENU_SHARE:
				{
					Intent intent = null;
					if (shareMenuEnabled)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(pos);
							if (audioItem != null)
							{
								String listeningTo = buildNowPlayingText(audioItem);
								// An item with neither a title nor a uri gives empty text, so the
								// DefaultNames fallback is shared instead.
								if (listeningTo.length() == 0)
								{
									listeningTo = getString(R.string.listening_to, DefaultNames.getName(this, listeningFallbackId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
							}
							else
							{
								Toast t = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
								t.show();
							}
						}
						else
						{
							Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
							t.show();
						}
					}

					if (intent != null)
					{
						startActivity(intent);
					}
					break;
				}

				case MENU_TRACK_INFO:
				{
					// show a progress while getting the track info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null)
						{
							audioItem.source.isLiveStream();
							// Must be set before showDialog. onPrepareDialog reads
							// pendingTrackInfoItem to pick and start the fetch task.
							pendingTrackInfoItem = audioItem;
							showDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
						}
					}
					break;
				}

				case MENU_DOWNLOAD_AND_SHOW:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(pos);
						// Live streams and items that cannot be downloaded are skipped without a
						// message. Without a bound cache service, the request goes by intent with
						// AUTOPLAY true, where the direct call passes true as its last argument.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", true);
								startService(intent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				}

				case MENU_DOWNLOAD_IN_BACKGROUND:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(pos);
						// Same checks as the download-and-show case. The intent path sets AUTOPLAY
						// false, matching the direct call's last argument of false.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, false);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				}

				case MENU_CANCEL_DOWNLOAD:
				{
					if (playlist != null && cacheService != null)
					{
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				}

				case MENU_PLAY_NOW:
				{
					playTrack(pos);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case MENU_PLAY_NEXT:
				{
					playTrack(pos);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case MENU_PAUSE:
				{
					if (audioService != null && playlist != null)
					{
						// only if the selected track is the service's current one
						boolean isCorrectTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
						if (isCorrectTrack)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}

				case MENU_STOP:
				{
					if (audioService != null && playlist != null)
					{
						// only if the selected track is the service's current one
						boolean isCorrectTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
						if (isCorrectTrack)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
						}
					}
					break;
				}

				case MENU_REWIND:
				{
					if (audioService != null && playlist != null)
					{
						// Rewind zeroes the stored cache progress for the selected uri whenever
						// the cache service is bound. The player seeks to 0 only when the
						// selection is the service's current track of this playlist. The list is
						// redrawn when either of these happened.
						boolean isCorrectTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
						boolean needRepaint = false;
						if (isCorrectTrack)
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(pos), 0);
							}
							needRepaint = true;
						}
						else
						{
							if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUri(pos), 0);
								needRepaint = true;
							}
						}

						if (needRepaint)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				case MENU_DELETE_DOWNLOADED_TRACK:
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(pos);
						if (audioItem != null)
						{
							if (cacheService != null)
							{
								// With the cache service bound, the entry is deleted directly;
								// otherwise a DELETE intent carries the uri to AudioCacheService.
								cacheService.deleteItem(audioItem.uri);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				}

				default:
				{
					handled = super.onContextItemSelected(item);
					return handled;
				}
			}
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Builds the long-press menu for row pos. Each entry's group is the action and its item id is
	 * pos, which onContextItemSelected reads back. An invalid position adds nothing. A null item
	 * gets a generic header and no track-info entry, but still gets any enabled sound or share
	 * entries. The ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int pos)
	{
		if (playlist != null && playlist.isValidIndex(pos))
		{
			AudioItem item = playlist.getItem(pos);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(MENU_TRACK_INFO, pos, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony())
			{
				menu.add(MENU_SET_RINGTONE, pos, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(MENU_SET_NOTIFICATION_SOUND, pos, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(MENU_SET_ALARM_SOUND, pos, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(MENU_SHARE, pos, 0, R.string.audio_context_menu_share);
			}
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276263_activity_title);

		// The controls layout is inflated into the stub. setInflatedId(-1), which is View.NO_ID,
		// lets the inflated root keep the id from its own layout, and onToolbarSwatchReady looks
		// that root up by id.
		ViewStub mediaControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (mediaControlsStub != null)
		{
			mediaControlsStub.setLayoutResource(R.layout.music_controls);
			mediaControlsStub.setInflatedId(-1);
			View inflatedView = mediaControlsStub.inflate();
			if (inflatedView == null)
			{
				mediaControlsStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The recycler must exist in audio_main: playTrack and several handlers use recyclerView
		// without a null check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// true when the track info was showing or being fetched
		boolean needScan = false;
		if (savedInstanceState != null)
		{
			// Restores the keys written by onSaveInstanceState: dialog state, the recorded failed
			// uri, the track-info texts, the status text and the refresh flags.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			needScan = showingTrackInfo || pendingTrackInfoItem != null;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		pendingAutoPlay = false;

		// While the manager service is already loading or expanding, no new request is sent,
		// because the receiver will get that result. A fresh start recomputes expandability, and
		// an expansion already running shows the refresh progress.
		if (Audio276263_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio276263_track_types, R.array.Audio276263_track_files);
				needRefresh = playlistExpandable;
			}

			if (Audio276263_PlaylistManager.isExpanding(this))
			{
				showRefreshButton();
			}
		}
		else
		{
			// Otherwise, expandable resources are loaded from the saved JSON and the reply comes
			// by broadcast. A plain list is built synchronously from the track arrays and shown at
			// once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio276263_track_types, R.array.Audio276263_track_files);
			if (playlistExpandable)
			{
				needRefresh = true;

				// reload right away if the track info was showing, else accept a playlist up to a day old
				long refreshTimeout = !showingTrackInfo && !needScan
						? 86400000L
						: 0L;
				loadPlaylist(refreshTimeout);
			}
			else
			{
				// expandPlaylist uses the same id, source and owner class name, so both paths
				// build playlists with the same identity.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio276263/playlist_757573_662530_276263";
				expander = expander.addTracks(this, R.array.Audio276263_track_files, R.array.Audio276263_track_titles,
						R.array.Audio276263_track_descriptions, R.array.Audio276263_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		}

		// Allow the volume controls to target the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 means no icon colour is known yet; onToolbarSwatchReady reapplies the scheme with the
		// real colour.
		applyColorScheme(-1);
	}


	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list position and current track each time the activity leaves the foreground.
		savePlaybackState();

		retainingInstance = false;
	}

	/**
	 * When returning from stopped, an expandable list is refreshed according to the manager's
	 * stored status. EXPANDED starts a new expansion, SAVED reloads a save up to 86400000 ms old,
	 * and any other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();

			PlaylistStatus state = Audio276263_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (state == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * Reads the default play mode, binds to AudioService (creating it if needed) and registers the
	 * three receivers; onStop reverses the bind and the registrations. updateSeekBar runs now with
	 * whatever service reference is still held, and runs again from onServiceConnected.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerAppReceiver(audioServiceReceiver, audioFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET");
			audioFilter.addAction("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerAppReceiver(ringtoneReceiver, audioFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.broadcast.PLAYLIST_LOADED");
			audioFilter.addAction("com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			audioFilter.addAction("com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.broadcast.PLAYLIST_SAVED");
			audioFilter.addAction("com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			audioFilter.addAction("com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerAppReceiver(playlistReceiver, audioFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. Then it
	 * cancels the cache task, unbinds, stops blinking and unregisters every receiver, so no
	 * broadcast reaches the stopped activity. titleText and seekBar are nulled so they are looked
	 * up again after a restart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio276263_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// onServiceConnected starts the blink again after the next start when playback is paused.
		if (blinkTask != null)
		{
			blinkTask.stop();
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		titleText = null;
		seekBar = null;
		hideRefreshButton();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int iconColor)
	{
		// A swatch of -1 means none: the background stays as it is, but the icon colours are still
		// reapplied.
		if (swatchColor != -1)
		{
			musicControlsColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(musicControlsColor);
			}
		}
		applyColorScheme(iconColor);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onItemClick(int position)
	{
		// A tap plays the row at once. Negative positions, such as RecyclerView.NO_POSITION (-1),
		// are ignored.
		if (position >= 0)
		{
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Asks the manager service to expand the track resources into a full playlist and save it
	 * afterwards. A playlist built only from the id, source, modes and owner is placed in the
	 * manager's static slot first, while the resource array ids travel in the intent. Progress
	 * stays shown until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio276263_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio276263/playlist_757573_662530_276263";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();

		Audio276263_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276263_track_files);
		expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276263_track_titles);
		expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276263_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276263_track_types);
		expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276263_playlist.json");
		expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		showRefreshButton();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				// Only shows the no-current-track toast; the list is not scrolled.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();

				// Track a refresh event
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.share:
			{
				// share a 'listening to' message
				String trackTitle = "";

				// With a service track, the text is the service's now-playing text inside
				// listening_to, plus the current item's uri when that item is remote. Without one,
				// the playlist's current item is formatted by buildNowPlayingText. When both give
				// nothing, the DefaultNames fallback is used.
				if (audioService != null && audioService.hasTrack())
				{
					trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track)))
					{
						trackTitle = getString(R.string.listening_to, trackTitle);
					}
					else
					{
						trackTitle = "";
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						// add the uri to the listening to message
						if (trackTitle.length() > 0)
						{
							trackTitle += " ";
						}
						trackTitle += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					trackTitle = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.listening_to, DefaultNames.getName(this, listeningFallbackId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(intent);
				handled = true;
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}

				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}

			default:
			{
				break;
			}
		}

		// Items not marked handled, including the shuffle entries, still reach the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				// Play hands the whole playlist to the service and starts at the playlist's
				// current index, so a previous or next chosen while idle is honoured. Without a
				// playlist it asks for index 0.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
            else if (id == R.id.prev)
            {
                // Previous and next go to the service only while it holds this playlist. Otherwise
                // only the local index moves, and the next Play starts from it.
                if (isServicePlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // just update the current index. the user will start the new index later
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    t.show();
                }
            }
            else if (id == R.id.next)
            {
                if (isServicePlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    // just update the current index. the user will start the new index later
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
					Toast t = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
					t.show();
				}
			}
            else if (id == R.id.indicator_shuffle)
            {
                // toggle the shuffle mode
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // cycle the repeat mode
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The preference decides the mode, defaulting to SEQUENTIAL when nothing was stored. The
     * playlist and service fallbacks apply only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
        if (sp != null)
        {
            String modeName = sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same order as getShuffleMode: the REPEAT_MODE preference first, defaulting to OFF, and the
     * playlist or service only without preferences.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences sp = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
        if (sp != null)
        {
            String modeName = sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * Writes the keys read back in onCreate. The scroll offset is read from the dialog's scroll
	 * view only while the info dialog shows; otherwise it is not written, and onCreate falls back
	 * to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Before API 23 (M) there is no runtime grant, so the result is always true; from M on it asks
	 * Settings.System.canWrite.
	 */
	private boolean canWriteSettings()
	{
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * The result code is not used; the grant is checked again with canWriteSettings. If access was
	 * granted and a choice is pending, the flow continues to the storage-permission step;
	 * otherwise the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(int requestCode,
	                                int resultCode,
	                                Intent data)
	{
		switch (requestCode)
		{
			case ANDROID_WRITE_SETTINGS_PERMISSION:
			{
				// returned from the system's write settings screen
				if (canWriteSettings())
				{
                    if (pendingRequestCode != -1 && pendingPosition != -1)
                    {
                        requestStoragePermission(pendingRequestCode, pendingPosition);
                    }
				}
				else
				{
					// not granted by user
					pendingRequestCode = -1;
					pendingPosition = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * The request codes are the menu groups from requestStoragePermission. Only the first result
	 * is checked, since one permission was asked for. A denial, or an empty result from an
	 * interrupted request, sets nothing. The pending pair is cleared after every code, unknown
	 * ones included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults)
	{
		switch (requestCode)
		{
			case MENU_SET_RINGTONE:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case MENU_SET_NOTIFICATION_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case MENU_SET_ALARM_SOUND:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequestCode = -1;
		pendingPosition = -1;
	}

	/**
	 * Managed dialogs: each is created once per id and reused by showDialog until removeDialog,
	 * and onPrepareDialog fills it on every show.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case TRACK_INFO_DIALOG:
			{
				LayoutInflater liq = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its text views and scroll view.
				trackInfoView = liq.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
				        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				        {
					        @Override
					        public void onClick(DialogInterface dialog, int which)
					        {
						        showingTrackInfo = false;
					        }
				        }
				        )
				        .setOnCancelListener(new DialogInterface.OnCancelListener()
				        {

					        @Override
					        public void onCancel(DialogInterface dialog)
					        {
						        showingTrackInfo = false;
					        }
				        })
				        .create();
				break;
			}

			case GET_TRACK_INFO_PROGRESS_DIALOG:
			{
				ProgressDialog pd = new ProgressDialog(this);
				dialog = pd;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Only a running task is cancelled here; a cancelled task reports
						// nothing.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For the info dialog, it copies the trackInfo fields into the views
	 * and hides each heading, divider and text whose value is empty. For the progress dialog, it
	 * starts the fetch that matches pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id,
	                               Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				// Set the title text.
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// A missing or empty title falls back to the track_has_no_title string.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				// Hide or show the artist heading.
				View headingView;
				View lineView;
				TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Hide or show the album heading.
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Hide or show the year heading.
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);

				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Hide or show the shoutcast heading.
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}

				// Hide or show the description heading.
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted, so it runs after the description text has been
							// laid out in the scroll view.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (headingView != null)
					{
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null)
					{
						lineView.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GET_TRACK_INFO_PROGRESS_DIALOG)
		{
			// start a task that fetches the track info
			if (pendingTrackInfoItem != null)
			{
				// A live stream's status page is fetched only when its uri differs from
				// lastFailedUrl. Otherwise the dialog opens at once with the empty result, which
				// shows just the title and description.
				final AudioItem item = pendingTrackInfoItem;

				if (item.source.isLiveStream())
				{
					// live stream: query the stream's status page unless it was bad last time
					if (hasNewHtml(item.uri))
					{
						pendingTrackInfoItem = item;
						TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(new Audio276263MetadataListener(this, item));
						metadataTask = fetchTask;
						fetchTask.execute(item.uri);
					}
					else
					{
						showTrackInfo(item, LoadResult.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					TrackInfoListener listener = new Audio276263TrackInfoListener(this, item);
					// Assets are opened as a file descriptor, prefixed by the playlist folder when
					// it has one: folder "tracks" and uri "a.mp3" open "tracks/a.mp3". If openFd
					// throws, the info dialog still opens, showing only the item's title and
					// description.
					if (item.isAsset())
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						metadataTask = assetTask;
						try
						{
							String assetName = item.uri;

							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder))
							{
								assetName = folder + "/" + assetName;
							}

							assetTask.execute(getAssets().openFd(assetName));
						}
						catch (IOException e)
						{
							e.printStackTrace();
							metadataTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(item, null);
									}
								});
							}
						}
					}
					else
					{
						// Non-asset, non-live items are read by uri in LocalTrackInfoTask, with
						// the same listener type as assets.
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
						metadataTask = localTask;
						localTask.execute(item.uri);
					}
				}
			}
			else
			{
				// With no pending item, for example after the fetch was cancelled, the progress
				// dialog is removed through a post, so the removal runs after this prepare call
				// returns.
				if (handler != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(GET_TRACK_INFO_PROGRESS_DIALOG);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the submenu entry that matches the stored modes each time the menu opens; an unknown
	 * repeat mode checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// get sub menus and check the current modes
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null)
		{
			SubMenu shuffleMenu = shuffle.getSubMenu();
			if (shuffleMenu != null)
			{
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkItem = shuffleMenu.findItem(id);
				if (checkItem != null) checkItem.setChecked(true);
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null)
		{
			SubMenu repeatMenu = repeat.getSubMenu();
			if (repeatMenu != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch (mode)
				{
					case OFF:
					{
						id = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK:
					{
						id = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						id = R.id.repeat_mode_all;
						break;
					}

					default:
					{
						id = R.id.repeat_mode_off;
						break;
					}
				}

				MenuItem checkItem = repeatMenu.findItem(id);
				if (checkItem != null) checkItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// A fetch still running is cancelled so its result does not reach the destroyed activity.
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingTrackInfoItem = null;

		audioService = null;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records
	 * progressWhenReady so onCreateOptionsMenu does it later.
	 */
	private void showRefreshButton()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}

	/**
	 * The deferred request is always cleared, even when there is no menu item to collapse.
	 */
	private void hideRefreshButton()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	// hands the new playlist to the service, keeping the service's current track where possible
	private void restoreServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null)
			{
				Playlist.reset();

				// There are three outcomes. If the service's list has the same content as the
				// activity's, the new list simply replaces it. If the content differs but the
				// service's list isSameAs the new one, the current track is carried over.
				// Otherwise the method returns early and the service keeps its list.
				if (!audioPlaylist.contentEquals(playlist))
				{
					if (!audioPlaylist.isSameAs(newPlaylist))
					{
						return;
					}

					int index = audioPlaylist.getCurrentIndex();
					// For example, if the service is at index 3 and that index still names the
					// service's item, 3 is kept. If the item moved, indexOf finds it, and failing
					// that indexOfUri does. If it is not found, the index stays -1, isValidIndex
					// rejects it and the new list keeps its own index.
					if (index == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem itemAtService = audioService.getCurrentItem();
						if (itemAtService != null)
						{
							index = newPlaylist.indexOf(itemAtService);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(itemAtService.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes the service's playback state, so it shows as playing or
				// paused like the list it replaces.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}

			// Also reached when the service has no playlist, so an idle service gets the new list.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Handles the manager service's replies. LOADED and EXPANDED both adopt the manager's static
	 * current playlist with the stored modes, reconcile it with the service and rebind the
	 * adapter. LOADED also saves the list again and refreshes the seek bar, while EXPANDED hides
	 * the refresh progress. NOT_LOADED falls back to a full expansion.
	 */
	public class PlaylistManagerReceiver
	        extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
		                      Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed against the old playlist before it is replaced. It is true only when
				// the service is bound and holds no playlist or the same one, so a service holding
				// another list is not handed this one.
				boolean updateService = true;
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					updateService = false;
				}

				// The stored preferences override whatever modes the loaded file holds.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio276263_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					restoreServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateSeekBar();

					if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
					}
				}
			}
			else if ("com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
			    // When no usable saved playlist was found, the resources are expanded from
			    // scratch, and the expansion saves its result.
			    expandPlaylist();
			}
			else if ("com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = true;
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
				{
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio276263_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					restoreServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshButton();
			}
			else if ("com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev662530.app757573.Audio276263.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// A status that is not a PlaylistStatus constant name is ignored. Only
					// ERROR_EXPANDING stops the refresh indicator.
					PlaylistStatus eventType;
					try
					{
						eventType = PlaylistStatus.valueOf(status);
					}
					catch (IllegalArgumentException e)
					{
						return;
					}
					switch (eventType)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshButton();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, so the existing
	 * views and adapter stay. It then scrolls to the saved listIndex and carries out a pending
	 * autoplay.
	 */
	private void refreshPlaylistAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				PlaylistAdapter playlistAdapter = new PlaylistAdapter(Audio276263.this, this, this, playlist, R.layout.audio_list_row_audio276263);
				recyclerView.setAdapter(playlistAdapter);
			}
			else
			{
				PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (playlistAdapter != null)
				{
					playlistAdapter.setPlaylist(playlist);
				}
			}

			// restore the saved list position
			SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
			if (sp != null)
			{
				int index = sp.getInt("listIndex", 0);

				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(index);
				}
			}

			if (pendingAutoPlay && playlist != null && audioService != null)
			{
				boolean useCurrentTrack = playlist.isSameAs(audioService.getPlaylist());
				// This reads as isStopped() || (isPaused() && !useCurrentTrack). Track 0 starts
				// when the service is stopped, or when it is paused on a different playlist; a
				// service paused on this list is left paused.
				if (audioService.isStopped() || audioService.isPaused() && !useCurrentTrack)
				{
					playTrack(0);
				}

				pendingAutoPlay = false;
			}
		}
	}

	/**
	 * Sets the playlist's current index, then takes the item from the adapter to confirm the index
	 * exists. Only then is the whole playlist handed to the service and a play intent with
	 * TRACK_INDEX sent. If the service is not bound, the same intent is used to bind, and
	 * onServiceConnected refreshes the screen; otherwise updateSeekBar does.
	 */
	private void playTrack(final int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null
				? adapter.getItem(index)
				: null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", index);
			startService(intent);

			// Nulled so updateSeekBar fetches the now-playing text for the new track.
			titleText = null;
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	/**
	 * Every title change also updates statusText, which is saved for recreation and compared with
	 * no_track by the receiver.
	 */
	private void setTitleText(String text)
	{
		statusText = text;
		if (titleText == null)
		{
			titleText = (TextView) findViewById(R.id.track_title);
		}

		if (titleText != null)
		{
			titleText.setText(text);
		}
	}
}
