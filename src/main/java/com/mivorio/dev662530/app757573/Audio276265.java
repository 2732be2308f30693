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
 * The activity is its own click listener for the control buttons and the PlaylistAdapter's
 * item-click and context-menu listener, so row taps arrive in onItemClick and row menus are built
 * in onCreateItemContextMenu.
 */
public class Audio276265 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Keys in the activity's own getPreferences store, written by savePlaylistState; setupAdapter
	 * reads PREF_LIST_INDEX back to restore the list's scroll position.
	 */
	private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_CURRENT_TRACK = "currentTrack";
	private static final String PREF_PLAYER_STATE = "playerState";
	/**
	 * Named preferences file that holds the shuffle and repeat modes under PLAYLIST_MODE and
	 * REPEAT_MODE as enum names; getShuffleMode and getRepeatMode parse them back with valueOf.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev662530.app757573.AudioActivity";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Ids for the managed-dialog flow: showDialog builds through onCreateDialog once, then
	 * onPrepareDialog fills or starts work on every show.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Bundle keys for the track-info strings; onSaveInstanceState writes them and onCreate reads
	 * them with the same keys.
	 */
	private static final String TRACK_INFO_TITLE_TV = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST_TV = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM_TV = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR_TV = "TrackInfoYear";
	private static final String TRACK_INFO_DESCRIPTION_TV = "TrackInfoDescription";
	private static final String TRACK_INFO_SHOUTCAST_TV = "TrackInfoShoutcast";

	/**
	 * Bundle key for statusText, the text last put in the track title line.
	 */
	private static final String STATUS_TEXT = "StatusText";

	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

	/**
	 * File name given to the playlist manager in the load, expand and save intents; PLAYLIST_KEY
	 * is set as the expander id when a playlist is built.
	 */
	private static final String PLAYLIST_FILENAME = "Audio276265_playlist.json";
	private static final String PLAYLIST_KEY = "Audio276265/playlist_757573_662530_276265";

	/**
	 * Extras sent to AudioService with play requests: the track index to play and a player type,
	 * which this class always sets to 0.
	 */
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev662530.app757573.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev662530.app757573.extra.PLAYER_TYPE";

	/**
	 * Actions AudioServiceReceiver is registered for in onStart; its handling is skipped unless
	 * the service holds this activity's playlist.
	 */
	private static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev662530.app757573.broadcast.ERROR";

	/**
	 * Actions SetRingtoneReceiver is registered for in onStart.
	 */
	private static final String RINGTONE_SET_BROADCAST = "com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET";
	private static final String RINGTONE_ERROR_BROADCAST = "com.mivorio.dev662530.app757573.SetRingtoneService.ERROR";

	/**
	 * Results of the playlist manager's load, save and expand work, handled by
	 * PlaylistManagerReceiver.
	 */
	private static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev662530.app757573.Audio276265.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev662530.app757573.Audio276265.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev662530.app757573.Audio276265.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev662530.app757573.Audio276265.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR_BROADCAST_PLAYLIST = "com.mivorio.dev662530.app757573.Audio276265.PlaylistManager.broadcast.ERROR";

	// Permission request codes, one per kind of sound
	private static final int REQUEST_RINGTONE = 1;
	/**
	 * These codes are also the type value stored in pendingType and passed to
	 * ActivityCompat.requestPermissions, so onRequestPermissionsResult gets them back and maps
	 * each to a sound type.
	 */
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	// Sound types understood by SetRingtoneService
	private static final int SOUND_TYPE_RINGTONE = 1;
	/**
	 * The alarm request code is 3 but its sound type is 4, so request codes and sound types are
	 * translated by explicit switches in requestStoragePermission and onRequestPermissionsResult,
	 * never by passing one as the other.
	 */
	private static final int SOUND_TYPE_NOTIFICATION = 2;
	private static final int SOUND_TYPE_ALARM = 4;

	/**
	 * Request code for the system write-settings screen started in requestWriteSettingsPermission
	 * and checked in onActivityResult.
	 */
	private static final int WRITE_SETTINGS = 50;

	/**
	 * Each context-menu entry uses one of these as its group id and the row position as its item
	 * id, so onContextItemSelected switches on the group and treats the item id as the track
	 * index.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_ADD_TO_CACHE = 11;
	private static final int MENU_GROUP_SAVE_OFFLINE = 12;
	private static final int MENU_GROUP_REMOVE_FROM_CACHE = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_RESUME = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_RESTART = 18;
	private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * Start value of primaryColor and toolbarColor until applyThemeColors sets them.
	 */
	private static final int DEFAULT_COLOR = -536870913;

	private static boolean sReady = true;
	/**
	 * Used by isParentReachable to test whether the parent activity can be reached.
	 */
	private static MivorioActivity.ParentLookup sActivityHelper = new MivorioActivity.ParentLookup();

	/**
	 * Null while the playlist manager is loading or expanding. It is replaced by the service's own
	 * instance in onServiceConnected when both are the same list, and by the manager's list on
	 * LOADED or EXPANDED broadcasts.
	 */
	private Playlist playlist;
	/**
	 * Background colour applied to the music controls when a toolbar swatch arrives.
	 */
	private int secondaryColor;
	/**
	 * Mirrors the text last given to setTrackTitle so it can be saved and restored across
	 * recreation.
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. serviceBound is cleared on disconnect
	 * and in onStop, but playerService itself is kept until onDestroy.
	 */
	private AudioService playerService;
	private boolean serviceBound;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Set by cacheConnection when the cache service connects; most cache actions fall back to
	 * starting AudioCacheService with an intent while it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private CacheSession cacheSession;

	/**
	 * Non-null only between onStart and onStop; the null checks in onStart keep each receiver from
	 * being registered twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Looked up lazily and cached; updatePlayPauseButtons shows exactly one of the two.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	/**
	 * trackTitleView is set back to null in onStop and playTrackAt so the next lookup and
	 * refreshPlaybackUi write a fresh title.
	 */
	private TextView trackTitleView, currentTimeView, totalTimeView;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog's description. It is captured in
	 * onSaveInstanceState, reapplied in onPrepareDialog and reset to 0 whenever new info is
	 * loaded.
	 */
	int trackInfoScrollY;
	/**
	 * Item whose info is being fetched for the progress dialog. It is parcelled into the saved
	 * state, and a non-null value on restore makes onCreate load the saved playlist with a max age
	 * of 0.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running track-info task; cancelled when the progress dialog is cancelled and in onDestroy,
	 * and cleared when results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream uri whose info lookup last failed with error code -3 or -1; selecting info for a live
	 * stream with this same uri shows the empty result without starting a fetch.
	 */
	volatile String lastFailedUrl;
	/**
	 * True while the track-info dialog is up; the OK button and cancel clear it, and
	 * onPrepareDialog fills the dialog only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Resource id passed to DefaultNames.getName for the app name used in fallback share text.
	 */
	int fallbackNameRes = -1;
	/**
	 * playlistExpandable is true when the playlist comes from the manager service rather than
	 * straight from resources. autoPlayPending, when set, makes the next service connection or
	 * adapter setup start track 0.
	 */
	private boolean playlistExpandable, autoPlayPending;

	/**
	 * Cache reconciliation task; onStop cancels it.
	 */
	private Audio276265.CacheStatusTask cacheTask;

	/**
	 * Track and request type waiting on a permission step; -1 means none. They are set at the
	 * start of each request and reset to -1 on refusal, cancel or completion.
	 */
	private int pendingType = -1, pendingTrackIndex = -1;

	private Toast toast = null;
	private MenuItem refreshMenuItem;
	/**
	 * startProgressWhenReady remembers a request to show the refresh spinner made before the
	 * options menu existed. needRefreshAction keeps the refresh item in the menu.
	 */
	private boolean startProgressWhenReady, needRefreshAction;
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private int primaryColor = DEFAULT_COLOR;
	private int toolbarColor = DEFAULT_COLOR;

	/**
	 * True from the bindService call until onStop, so onStart does not bind again while a
	 * connection is still pending.
	 */
	private boolean serviceStarting = false;
	/**
	 * Gate the ringtone, notification, alarm and share context-menu entries and the share action
	 * item; each starts false.
	 */
	private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false, shareEnabled = false,
		shareMenuEnabled = false;

	/**
	 * Values shown in the track-info dialog rows; a null or empty value hides that row's heading,
	 * divider and text.
	 */
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoDescription, trackInfoShoutcast;

	/**
	 * Flipped on every blinker tick; decides whether the current time is shown or hidden on that
	 * tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Handler used to post dialog changes from track-info callbacks onto the thread that
	 * constructed the activity.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	/** Defines callbacks for player service binding, passed to bindService() */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder exposes the service through serviceReference; the cast assumes
			// AudioService is the service behind this connection.
			ServiceBinder binder = (ServiceBinder) service;

			playerService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Refreshes seek bar, times and buttons now that the service can be queried.
			refreshPlaybackUi();

			// Resumes blinking the current time if the service is paused on this activity's
			// playlist, matching what the Paused broadcast would have done.
			if (isPlayingThisPlaylist() && AudioService.PlaybackState.Paused == playerService
					.getPlaybackState())
			{
				startBlinking();
			}

			// If the service already holds a non-empty list that is the same as ours, its instance
			// is adopted so both share one current index and state. If the service has no list or
			// an empty one, ours is handed over. If it holds a different non-empty list, it is
			// left alone. In the first two cases auto-play is turned off and playback starts from
			// position 0.
			if (playlist != null && playerService != null)
			{
				Playlist servicePlaylist = playerService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// If the service is playing our playlist, adopt its instance
					if (playlist.isSameAs(servicePlaylist))
					{
						playlist = servicePlaylist;
						playerService.startPosition = 0;
						playerService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				}
				else
				{
					playerService.setPlaylist(playlist);
					playerService.startPosition = 0;
					playerService.setAutoPlay(false);
				}
				// A play requested before the service was bound starts here on track 0, once only.
				if (autoPlayPending)
				{
					Audio276265.this.playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Icons are recomputed from preferences after the playlist swap above.
			updateShuffleIcon( getShuffleMode() );
			updateRepeatIcon( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; playerService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * The item id carries the row position from onCreateItemContextMenu; an id of -1 or an unknown
	 * group goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		boolean handled = false;
		int id = item.getItemId();
		int track = -1;
		if (id != -1)
		{
			handled = true;
			track = id;
			switch (item.getGroupId())
			{
			// For all three sound kinds, the storage permission step runs straight away when
			// settings are writable; otherwise the write-settings request runs first and
			// onActivityResult continues to the storage step.
			case MENU_GROUP_RINGTONE:
			{
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(REQUEST_RINGTONE, track);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_RINGTONE, track);
					}
				}
			}
				break;

			case MENU_GROUP_NOTIFICATION:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(REQUEST_NOTIFICATION, track);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_NOTIFICATION, track);
					}
				}
			}
				break;

			case MENU_GROUP_ALARM:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(REQUEST_ALARM, track);
					}
					else
					{
						requestWriteSettingsPermission(REQUEST_ALARM, track);
					}
				}
			}
				break;

			case MENU_GROUP_SHARE:
			{
				// The share text comes from the selected row. buildNowPlayingText returns empty
				// only when the item has neither title nor uri, and the app name is then used
				// instead.
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem selected = playlist.getItem(track);
						if (selected != null)
						{
							String now_playing = buildNowPlayingText(selected);
							if (now_playing.length() == 0)
							{
								String app_name = DefaultNames.getName(this, fallbackNameRes);
								now_playing = getString(R.string.listening_to,
										app_name);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,
									now_playing);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
			}
				break;

			// Stores the chosen item and shows the progress dialog; onPrepareDialog picks the item
			// up and starts the matching info task.
			case MENU_GROUP_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(track);
					if (selected != null)
					{
						selected.source.isLiveStream();
						pendingTrackItem = selected;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			}
				break;

			case MENU_GROUP_ADD_TO_CACHE:
			{
				// Only downloadable, non-live items are queued. The bound service is called
				// directly; otherwise AudioCacheService is started with a DOWNLOAD intent. Both
				// paths pass the same auto-play flag, true here and false for save-offline.
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(track);
					if (selected != null && selected.isDownloadable() && !selected.source.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(selected.uri, false, true);
						}
						else
						{
							Intent serviceIntent = new Intent(
									"com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra(
									"com.mivorio.dev662530.app757573.extra.FROM_URI",
									selected.uri);
							serviceIntent.putExtra(
									"com.mivorio.dev662530.app757573.extra.AUTOPLAY", true);
							startService(serviceIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
			}
				break;

			// Same as add-to-cache except that the download is queued with auto-play false.
			case MENU_GROUP_SAVE_OFFLINE:
			{
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(track);
					if (selected != null && selected.isDownloadable() && !selected.source.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(selected.uri, false, false);
						}
						else
						{
							Intent serviceIntent = new Intent(
									"com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra(
									"com.mivorio.dev662530.app757573.extra.FROM_URI",
									selected.uri);
							serviceIntent.putExtra(
									"com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
							startService(serviceIntent);
						}
					}
				}
			}
				break;

			// Cancelling needs a bound cache service; there is no intent fallback.
			case MENU_GROUP_REMOVE_FROM_CACHE:
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem selected = playlist.getItem(track);
					if (selected != null)
					{
						cacheService.cancelDownload(selected.uri);
					}
				}
			}
				break;

			// Play and resume both go through playTrackAt, which selects the row and sends a play
			// request.
			case MENU_GROUP_PLAY:
			{
				playTrackAt(track);
				getEventName();
				getActivityTitleForAnalytics();
			}
				break;

			case MENU_GROUP_RESUME:
			{
				playTrackAt(track);
				getEventName();
				getActivityTitleForAnalytics();
			}
				break;

			// Pause and stop act only when the service holds this playlist and the chosen row is
			// its current track; for any other row nothing is sent.
			case MENU_GROUP_PAUSE:
			{
				if (playerService != null && playlist != null)
				{
					boolean playing = playlist
							.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(track);
					if (playing)
					{
						playerService.startPosition = 0;
						playerService.setAutoPlay(false);
						Intent serviceIntent = new Intent(playerService.getPauseAction(),
								null, this, playerService.getClass());
						startService(serviceIntent);
					}
				}
			}
				break;

			case MENU_GROUP_STOP:
			{
				if (playerService != null && playlist != null)
				{
					boolean playing = playlist
							.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(track);
					if (playing)
					{
						playerService.startPosition = 0;
						playerService.setAutoPlay(false);

						Intent serviceIntent = new Intent(playerService.getStopAction(),
								null, this, playerService.getClass());
						startService(serviceIntent);
					}
				}
			}
				break;

			// For the service's current track, playback seeks to 0 and the cached progress is
			// reset. For any other row only the cached progress is reset, which needs a bound
			// cache service. The list is redrawn when either happened.
			case MENU_GROUP_RESTART:
			{
				if (playerService != null && playlist != null)
				{
					boolean changed = false;
					boolean playing = playlist
							.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(track);
					if (playing)
					{
						playerService.startPosition = 0;
						playerService.setAutoPlay(false);
						playerService.seekTo(0);

						if (cacheService != null)
						{
							String src = playlist.getUri(track);
							cacheService.setProgress(src, 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						String src = playlist.getUri(track);
						cacheService.setProgress(src, 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
			}
				break;

			// Deletes the cached copy through the bound service or, if unbound, through a DELETE
			// intent to AudioCacheService.
			case MENU_GROUP_DELETE_FROM_CACHE:
			{
				if (playlist != null)
				{
					AudioItem selected = playlist.getItem(track);
					if (selected != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteItem(selected.uri);
						}
						else
						{
							Intent serviceIntent = new Intent(
									"com.mivorio.dev662530.app757573.AudioCache.action.DELETE", null,
									getApplicationContext(),
									AudioCacheService.class);
							serviceIntent.putExtra(
									"com.mivorio.dev662530.app757573.extra.FROM_URI",
									selected.uri);
							startService(serviceIntent);
						}
					}
				}
			}
				break;

			default:
				handled = super.onContextItemSelected(item);
				break;
			}

		}
		else
			handled = super.onContextItemSelected(item);

		return handled;
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// After connecting, the cache service is asked to save its state under this activity's
		// cache file name.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;

			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			cacheService.requestSave("Audio276265_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// cacheSession is dropped with the connection.
			cacheBound = false;
			cacheSession = null;
		}
	};

	/**
	 * Toggles the visibility of the current time while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		// Each tick shows the time if blinkVisible is set and hides it otherwise, then flips the
		// flag. Starting from false, the first tick hides the time, the second shows it, and so
		// on.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The play button hands this playlist to the service, replacing whatever list it had, and
	 * plays the playlist's current index (0 without a playlist). Prev and next go to the service
	 * only when it holds this playlist; otherwise they move the local cursor and redraw without
	 * playing.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			Intent playIntent = null;

			int id = v.getId();
			if (id == R.id.play)
			{
				if (playerService != null)
				{
					playerService.setPlaylist(playlist);
					playerService.startPosition = 0;
					playIntent = new Intent(playerService.getPlayAction(), null,
							this, playerService.getClass());
					playIntent.putExtra(EXTRA_TRACK_INDEX,
							(playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}

			}
			else
				if (id == R.id.pause)
				{
					if (playerService != null)
					{
						playIntent = new Intent(playerService.getPauseAction(),
								null, this, playerService.getClass());
						startService(playIntent);
					}

				}
				else
					if (id == R.id.stop)
					{
						if (playerService != null)
						{
							playIntent = new Intent(playerService.getStopAction(), null,
									this, playerService.getClass());
							startService(playIntent);
						}

					}
					else
						if (id == R.id.prev)
						{
							if (isPlayingThisPlaylist())
							{
								playIntent = new Intent(
										playerService.getPreviousAction(), null, this,
										playerService.getClass());
								startService(playIntent);
							}
							else
							{
								if (playlist != null)
								{
									playlist.previous();

									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null)
										adapter.notifyDataSetChanged();
								}
								else
								{
									Toast.makeText(this, R.string.error_no_playlist,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						else
							if (id == R.id.next)
							{
								if (isPlayingThisPlaylist())
								{
									playIntent = new Intent(
											playerService.getNextAction(), null, this,
											playerService.getClass());
									startService(playIntent);
								}
								else
								{
									if (playlist != null)
									{
										playlist.advance(Playlist.AdvanceReason.MANUAL);

										RecyclerView.Adapter adapter = recyclerView.getAdapter();
										if (adapter != null)
											adapter.notifyDataSetChanged();
									}
									else
									{
										Toast.makeText(this, R.string.error_no_playlist,
												Toast.LENGTH_LONG).show();
									}
								}
							}
							else
								if (id == R.id.indicator_shuffle)
								{
									// Shuffle toggles between two states, and the confirmation
									// text is shown as a toast.
									Playlist.ShuffleMode mode = getShuffleMode();
									if (mode == Playlist.ShuffleMode.SEQUENTIAL)
									{
										setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
									}
									else
									{
										setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
									}
								}
								else
									if (id == R.id.indicator_repeat)
									{
										// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to
										// OFF.
										Playlist.RepeatMode mode = getRepeatMode();
										switch (mode)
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

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio276265_activity_title);

		// The controls layout is inflated into the stub before the buttons are looked up below,
		// since the findViewById calls depend on it.
		ViewStub stub = (ViewStub)findViewById( R.id.music_controls );
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// The null checks keep any button reference that was cached earlier.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
		if (prevButton != null)
		{
			prevButton.setOnClickListener( this );
		}

		ImageButton nextButton = (ImageButton) findViewById( R.id.next );
		if (nextButton != null)
		{
			nextButton.setOnClickListener( this );
		}

		ImageButton modeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (modeButton != null)
		{
			modeButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// recreate becomes true when a track-info fetch was in progress when the state was saved.
		boolean recreate = false;
		if (savedInstanceState != null)
		{
			recreate = false;

			// The keys here must match those written in onSaveInstanceState.
			showingTrackInfo = savedInstanceState
					.getBoolean(KEY_SHOWING_TRACK_INFO);

			lastFailedUrl = savedInstanceState.getString("LastBad7Html");

			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if( pendingTrackItem != null )
			{
				recreate = true;
			}

			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_TV);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_TV);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_TV);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_TV);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_TV);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_TV);
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
					0);

			// A restored status text goes straight back into the title line.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (null != statusText)
				setTrackTitle(statusText);

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// A new instance never carries a pending auto-play from before.
		autoPlayPending = false;
		// Unless the manager is loading or expanding, the list is loaded or built here. Otherwise
		// playlist stays null until a LOADED or EXPANDED broadcast sets it, so code using playlist
		// must allow null.
		if (!Audio276265_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio276265_track_types, R.array.Audio276265_track_files);
			if( playlistExpandable )
			{
				// Use the saved playlist
				needRefreshAction = true;

				// One day is 1 × 24 × 60 × 60 × 1000 = 86,400,000 ms. It becomes 0 when the info
				// dialog was showing or a fetch was pending, and the value reaches the manager as
				// the MAX_AGE_MILLISECS extra.
				long maxAge = 1 * 24 * 60 * 60 * 1000; // 1 day
				if( showingTrackInfo || recreate )
					maxAge = 0;
				loadPlaylist( maxAge );
			}
			else
			{
				// Build the playlist directly from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_KEY;
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
					R.array.Audio276265_track_files, R.array.Audio276265_track_titles,
					R.array.Audio276265_track_descriptions, R.array.Audio276265_track_types);
				tracks.source = Playlist.PlaylistSource.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				setupAdapter();
			}
		}
		else
		{
			// On a recreate these flags came from the bundle; they are computed only on a fresh
			// launch.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio276265_track_types, R.array.Audio276265_track_files);
				needRefreshAction = playlistExpandable;
			}

			// The options menu does not exist yet, so showRefreshAction only sets
			// startProgressWhenReady, and onCreateOptionsMenu shows the spinner later.
			if (Audio276265_PlaylistManager.isExpanding(this))
			{
				// Expanding playlist
				showRefreshAction();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.showAd(this, adLayout);

		// The current rotation is kept in lastRotation.
		WindowManager windowService = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowService.getDefaultDisplay();
		if (defaultDisplay != null)
		{
			/* Find the screen's current rotation */
			lastRotation = defaultDisplay.getRotation();
		}

		// -1 makes applyThemeColors take colours from the toolbar theme until onToolbarSwatchReady
		// supplies a swatch colour.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
		// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
		// onSaveInstanceState can read its scroll position.
		case DIALOG_TRACK_INFO:
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			android.support.v7.app.AlertDialog.Builder builder =
					new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(
								DialogInterface dialogInterface, int i)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					});
			dialog = builder.create();
		}
			break;

		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog pdialog = new ProgressDialog(this);
			dialog = pdialog;

			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the running task and removes the dialog, so the
			// next show builds it fresh. Nothing happens if no task is running.
			pdialog.setOnCancelListener(
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							if (trackInfoTask != null)
							{
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
		}
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The share item is kept as an action when sharing is enabled and removed otherwise.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					int shareIcon = R.drawable.ic_share_black_24dp;
					share.setIcon(shareIcon);
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}
		// refreshMenuItem is stored so showRefreshAction and hideRefreshAction can expand or
		// collapse its action view. A spinner request made before this point is applied here.
		if( needRefreshAction )
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if( startProgressWhenReady )
				showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// The running info task is cancelled and the pending item dropped so no result reaches
		// this destroyed instance.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackItem = null;

		if (blinker != null)
			blinker.stop();

		playerService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;
		switch (item.getItemId())
		{
		// With a current track in the service, the text is the listening_to string with the
		// service's now-playing text, unless that text is the no_track string, followed by a space
		// and the uri for remote items. Otherwise the playlist's current item is used, and when
		// all else is empty the app name.
		case R.id.share:
		{
			String now_playing = "";
			if (playerService != null && playerService.hasTrack())
			{
				String trackName = playerService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track)))
				{
					now_playing = getString(R.string.listening_to, trackName);
				}
				AudioItem currentItem = playerService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote())
				{
					if (now_playing.length() > 0)
						now_playing = now_playing + " ";
					now_playing = now_playing + currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				now_playing = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (now_playing.length() == 0)
			{
				String app_name = DefaultNames.getName(this, fallbackNameRes);
				now_playing = getString(R.string.listening_to, app_name);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, now_playing);
			startActivity(shareIntent);

			result = true;
		}
			break;

		case R.id.stop:
		{
			if (playerService != null)
			{
				Intent serviceIntent = new Intent(playerService.getStopAction(),
						null, this, playerService.getClass());
				startService(serviceIntent);
			}
			result = true;
		}
			break;

		case R.id.goto_current_track:
		{
			// Only a toast is shown for this item.
			Toast.makeText( Audio276265.this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
			result = true;
		}
			break;

		case R.id.shuffle_mode_off:
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
			break;

		case R.id.shuffle_mode_on:
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
			break;

		// The repeat items take effect only with a playlist; otherwise result stays false and the
		// superclass gets the item.
		case R.id.repeat_mode_off:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		}
			break;

		case R.id.repeat_mode_single:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		}
			break;

		case R.id.repeat_mode_all:
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		}
			break;

		case R.id.refresh:
		{
			// The scroll position and current track are saved before the expansion replaces the
			// list.
			savePlaylistState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();

			result = true;
		}
			break;

		default:
			break;
		}

		return result || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saves the list scroll position and the playlist's current index and playback state each
		// time the activity pauses.
		savePlaylistState();

		retainingInstance  = false;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPrepareDialog(int, android.app.Dialog)
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Each info row (heading, divider line and text) is shown only when its value is
		// non-empty. The title row falls back to track_has_no_title.
		super.onPrepareDialog(id, dialog);

		if( id == DIALOG_TRACK_INFO )
		{
			if( showingTrackInfo && trackInfoView != null )
			{
				TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (title != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						title.setText(trackInfoTitle);
					else
						title.setText(getString(R.string.track_has_no_title));
				}

				View artist_heading = trackInfoView.findViewById(R.id.artist_heading);
				View artist_line = trackInfoView.findViewById(R.id.artist_line);
				TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artist_heading != null)
						artist_heading.setVisibility(View.VISIBLE);
					if (artist_line != null)
						artist_line.setVisibility(View.VISIBLE);
					if (artist != null)
					{
						artist.setText(trackInfoArtist);
						artist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artist_heading != null)
						artist_heading.setVisibility(View.GONE);
					if (artist_line != null)
						artist_line.setVisibility(View.GONE);
					if (artist != null)
						artist.setVisibility(View.GONE);
				}

				View album_heading = trackInfoView.findViewById(R.id.album_heading);
				View album_line = trackInfoView.findViewById(R.id.album_line);
				TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (album_heading != null)
						album_heading.setVisibility(View.VISIBLE);
					if (album_line != null)
						album_line.setVisibility(View.VISIBLE);
					if (album != null)
					{
						album.setText(trackInfoAlbum);
						album.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (album_heading != null)
						album_heading.setVisibility(View.GONE);
					if (album_line != null)
						album_line.setVisibility(View.GONE);
					if (album != null)
						album.setVisibility(View.GONE);
				}

				View year_heading = trackInfoView.findViewById(R.id.year_heading);
				View year_line = trackInfoView.findViewById(R.id.year_line);
				TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (year_heading != null)
						year_heading.setVisibility(View.VISIBLE);
					if (year_line != null)
						year_line.setVisibility(View.VISIBLE);
					if (year != null)
					{
						year.setText(trackInfoYear);
						year.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (year_heading != null)
						year_heading.setVisibility(View.GONE);
					if (year_line != null)
						year_line.setVisibility(View.GONE);
					if (year != null)
						year.setVisibility(View.GONE);
				}

				View shoutcast_heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcast_line = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcast_heading != null)
						shoutcast_heading.setVisibility(View.VISIBLE);
					if (shoutcast_line != null)
						shoutcast_line.setVisibility(View.VISIBLE);
					if (shoutcast != null)
					{
						shoutcast.setText(trackInfoShoutcast);
						shoutcast.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcast_heading != null)
						shoutcast_heading.setVisibility(View.GONE);
					if (shoutcast_line != null)
						shoutcast_line.setVisibility(View.GONE);
					if (shoutcast != null)
						shoutcast.setVisibility(View.GONE);
				}

				View description_heading = trackInfoView.findViewById(R.id.description_heading);
				View description_line = trackInfoView.findViewById(R.id.description_line);
				TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (description_heading != null)
						description_heading.setVisibility(View.VISIBLE);
					if (description_line != null)
						description_line.setVisibility(View.VISIBLE);
					if (description != null)
					{
						description.setText(trackInfoDescription);
						description.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the dialog has laid out the new
						// description text.
						final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (sv != null)
						{
							sv.post(new Runnable()
							{
								@Override
								public void run()
								{
									int x = 0;
									int y = trackInfoScrollY;
									sv.scrollTo(x, y);
								}
							});
						}
					}
				}
				else
				{
					if (description_heading != null)
						description_heading.setVisibility(View.GONE);
					if (description_line != null)
						description_line.setVisibility(View.GONE);
					if (description != null)
						description.setVisibility(View.GONE);
				}
			}
		}
		else
		if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Picks the task from the pending item's kind: live streams use the stream fetch,
			// assets are opened from the asset folder, and other items use the local-file task.
			AudioItem selected = pendingTrackItem;
			if( selected != null )
			{
				final AudioItem item = selected;
				// Live streams start a fetch task unless the uri equals lastFailedUrl, in which case
				// the empty result is shown at once.
				if( selected.source.isLiveStream() )
				{
					if( differsFromLastBadHtml(selected.uri) )
					{
						pendingTrackItem = selected;
						TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(new TrackInfoResultListener(this, item));
						trackInfoTask = fetchTask;
						fetchTask.execute(selected.uri);
					}
					else
					{
						onTrackInfoLoaded(selected, LoadResult.empty());
					}
				}
				else
				{
					pendingTrackItem = selected;
					TrackInfoListener listener = new TrackInfoDialogListener(this, item);
					if( selected.isAsset() )
					{
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try
						{
							// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
							// or empty folder leaves "a.mp3".
							String filename = selected.uri;
							String folder = playlist != null ? playlist.folder : null;
							String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
							assetTask.execute(getAssets().openFd(path));
						}
						catch (IOException e)
						{
							// Opening the asset failed, so the fetch state is cleared and the
							// progress dialog removal is posted, so it runs after this preparation
							// call returns.
							e.printStackTrace();

							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
						trackInfoTask = localTask;
						localTask.execute(selected.uri);
					}
				}
			}
			else
			{
				// With no pending item there is nothing to fetch, so the progress dialog is
				// removed.
				if( handler != null )
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the modes in preferences so the menu reflects the
		// saved state.
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null)
		{
			SubMenu sub = shuffle.getSubMenu();
			if (sub != null)
			{
				int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on;
				MenuItem item = sub.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null)
		{
			SubMenu sub = repeat.getSubMenu();
			if (sub != null)
			{
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch (mode)
				{
				case OFF:
					id = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
					id = R.id.repeat_mode_off;
					break;
				}
				MenuItem item = sub.findItem(id);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Callback received when a permissions request has been completed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		// Each granted request code is mapped to its sound type and applied to the track saved in
		// pendingTrackIndex; a refusal does nothing beyond clearing the pending values below.
		switch (requestCode)
		{
		case REQUEST_RINGTONE:
		{
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, SOUND_TYPE_RINGTONE);
			}
		}
			break;

		case REQUEST_NOTIFICATION:
		{
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, SOUND_TYPE_NOTIFICATION);
			}
		}
			break;

		case REQUEST_ALARM:
		{
			if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingTrackIndex, SOUND_TYPE_ALARM);
			}
		}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Cleared whatever the outcome, so a later request starts from none.
		pendingType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the instance is being recreated for a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// When the playlist is expandable, the manager's recorded status decides the work:
		// EXPANDED runs a fresh expansion, SAVED reloads the file with a one-day (86,400,000 ms)
		// max age, and other statuses do nothing.
		if( playlistExpandable )
		{
			AdManager.refresh();

			// The playlist is expandable. See if we should launch an expansion.
			PlaylistStatus status = Audio276265_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000L); // 1 day
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The pending item is written only when a fetch is in progress; onCreate uses its presence
		// to know a fetch was interrupted.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo",	pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The description scroll is captured only while the info dialog is showing.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scroller = trackInfoView.findViewById(R.id.scrollview);
			if (scroller != null)
			{
				trackInfoScrollY = scroller.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_TV, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_TV, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_TV, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_TV, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_TV, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_TV, trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The default play mode is reread on each start.
		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binding is skipped while a connection already exists or is pending; onServiceConnected
		// finishes the setup.
		if( !serviceBound && !serviceStarting )
		{
			serviceStarting = true;

			Intent serviceIntent = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null, this,
					AudioService.class);
			serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					BROADCAST_STATE_CHANGED);
			filter.addAction(
					BROADCAST_NOW_PLAYING_TEXT_CHANGED);
			filter.addAction(
					BROADCAST_POSITION_CHANGED);
			filter.addAction(
					BROADCAST_TRACK_CHANGED);
			filter.addAction(
					BROADCAST_ERROR);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Audio276265.AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					RINGTONE_SET_BROADCAST);
			filter.addAction(
					RINGTONE_ERROR_BROADCAST);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio276265.SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerAppReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
					PLAYLIST_LOADED_BROADCAST);
			filter.addAction(
					PLAYLIST_NOT_LOADED_BROADCAST);
			filter.addAction(
					PLAYLIST_SAVED_BROADCAST);
			filter.addAction(
					PLAYLIST_EXPANDED_BROADCAST);
			filter.addAction(
					ERROR_BROADCAST_PLAYLIST);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio276265.PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerAppReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date at once; if the service is not bound yet, the seek bar
		// stays disabled until onServiceConnected refreshes again.
		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved through the manager unless it is already saving or expanding.
		if( playlistExpandable )
		{
			if( !Audio276265_PlaylistManager.isSavingOrExpanding(this) )
				savePlaylist();
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		stopBlinking();

		// Unbinds when bound or while the bind is still pending, so onStart can bind afresh.
		if (serviceBound || serviceStarting)
		{
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarting = false;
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

		// Cached views are dropped so the next refresh looks them up again.
		trackTitleView = null;
		seekBar = null;

		// Collapses the refresh spinner and clears any pending spinner request.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int primary, int toolbar)
	{
		// -1 means no primary swatch colour; the controls keep their background and only the
		// toolbar colour is applied.
		if (primary != -1)
		{
			secondaryColor = primary;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(secondaryColor);
		}

		applyThemeColors(toolbar);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// Used as the analytics title and by handlers in this class.
		return getString(R.string.Audio276265_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent class names come from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return sActivityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public final void onItemClick(int pos)
	{
		// Negative positions are ignored; others select and play that row.
		if (pos >= 0)
		{
			playTrackAt( pos );

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Each entry's item id is the row position so onContextItemSelected knows the track. The
		// ringtone entry also needs telephony, and the track-info entry needs a non-null item.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem track = playlist.getItem(position);
			if (track != null)
			{
				menu.setHeaderTitle(track.title);

				menu.add(MENU_GROUP_TRACK_INFO,
						position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(MENU_GROUP_RINGTONE, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(MENU_GROUP_NOTIFICATION, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(MENU_GROUP_ALARM, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(MENU_GROUP_SHARE, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * BroadcastReceiver that handles playlist loading, saving and expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the playlist manager's results; all five actions are registered in onStart.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (PLAYLIST_LOADED_BROADCAST.equals(action))
			{
				// matches is computed against the old list before it is replaced: the service
				// holds no list, or holds one that is the same as ours.
				boolean matches = playerService != null && ((playerService.getPlaylist() != null &&
						playerService.getPlaylist().isSameAs(playlist)) || playerService.getPlaylist() == null);

				// The preference modes are read first and forced onto the loaded list, so saved
				// choices win over the file's values.
				Playlist.RepeatMode preferredRepeat = getRepeatMode();
				Playlist.ShuffleMode preferredShuffle = getShuffleMode();

				Playlist newPlaylist = Audio276265_PlaylistManager.getCurrentPlaylist();
				if( newPlaylist != null )
				{
					playlist = newPlaylist;

					playlist.repeatMode = preferredRepeat;
					playlist.shuffleMode = preferredShuffle;

					restorePlaylistPosition(playlist);

					setupAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// The loaded list goes back to the manager for saving once the position and
					// modes are restored.
					savePlaylist();

					if( matches )
					{
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}

					refreshPlaybackUi();

					if( playerService != null && isPlayingThisPlaylist()
							&& AudioService.PlaybackState.Paused == playerService.getPlaybackState() )
					{
						startBlinking();
					}
				}
			}
			else if (PLAYLIST_NOT_LOADED_BROADCAST.equals(action))
			{
				// Nothing could be loaded, so an expansion from resources is started instead.
				expandPlaylist();
			}
			else if (PLAYLIST_EXPANDED_BROADCAST.equals(action))
			{
				// Same handling as LOADED, but without a save here, since the expand intent
				// already asks the manager to save; the spinner is hidden at the end.
				boolean matches = playerService != null && ((playerService.getPlaylist() != null &&
						playerService.getPlaylist().isSameAs(playlist)) || playerService.getPlaylist() == null);

				Playlist.RepeatMode preferredRepeat = getRepeatMode();
				Playlist.ShuffleMode preferredShuffle = getShuffleMode();

				Playlist newPlaylist = Audio276265_PlaylistManager.getCurrentPlaylist();
				if( newPlaylist != null )
				{
					playlist = newPlaylist;

					playlist.repeatMode = preferredRepeat;
					playlist.shuffleMode = preferredShuffle;

					restorePlaylistPosition(playlist);

					setupAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if( matches )
					{
						playerService.setPlaylist(playlist);
						playerService.startPosition = 0;
					}
				}

				hideRefreshAction();
			}
			else if (PLAYLIST_SAVED_BROADCAST.equals(action))
			{
			}
			else if (ERROR_BROADCAST_PLAYLIST.equals(action))
			{
				// Only the ERROR_EXPANDING status has an effect: it hides the refresh spinner.
				String statusString = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
				if( statusString != null )
				{
					// A status name that isn't in PlaylistStatus is ignored.
					PlaylistStatus status;
					try
					{
						status = PlaylistStatus.valueOf(statusString);
					}
					catch (IllegalArgumentException e)
					{
						return;
					}
					switch( status )
					{
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * BroadcastReceiver for audio cache service events.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * BroadcastReceiver responsible for receiving remote changes
	 * from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Every action is ignored unless the service holds this activity's playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (isPlayingThisPlaylist())
			{
				if (BROADCAST_STATE_CHANGED
						.equals(action))
				{
					String state = intent
							.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");

					intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);

					// A null or unknown state name is ignored.
					if (state == null)
						return;
					AudioService.PlaybackState playbackState;
					try
					{
						playbackState = AudioService.PlaybackState.valueOf(state);
					}
					catch (IllegalArgumentException e)
					{
						return;
					}
					switch (playbackState)
					{
					// Preparing shows the pause button, stops blinking and resets the seek bar and
					// time to zero.
					case Preparing:
					{
						if (playerService != null)
							setTrackTitle(playerService.getNowPlayingText());
						updatePlayPauseButtons(true);

						stopBlinking();

						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
						break;

					// Stopped resets the position, shows the play button and blanks the title
					// unless it already shows the no_track text.
					case Stopped:
					{
						if( seekBar == null )
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");

						updatePlayPauseButtons(false);
						stopBlinking();

						if( statusText != null && !statusText.equals( getString(R.string.no_track) ) )
							setTrackTitle("");
					}
						break;

					// Playing refreshes the whole control area, which also restarts the progress
					// updater.
					case Playing:
					{
						refreshPlaybackUi();
						updatePlayPauseButtons(true);

						stopBlinking();
					}
						break;

					case Paused:
					{
						updatePlayPauseButtons(false);

						startBlinking();
					}
						break;

					default:
						break;
					}

					// The rows are redrawn after each state change so they show the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else if (BROADCAST_POSITION_CHANGED
						.equals(action))
				{
					if (seekBar != null)
					{
						// Position is read from the extra, with 0 when absent, and formatted for
						// the current time.
						int seekPos = intent.getIntExtra(
								"com.mivorio.dev662530.app757573.extra.SEEK_POSITION",
								0);
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
				}
				else if (BROADCAST_NOW_PLAYING_TEXT_CHANGED
						.equals(action))
				{
					String text = intent
							.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
					// Empty text shows no_track. While stopped, a real title is replaced with a
					// blank instead of the new text.
					if (null == text || 0 == text.length())
					{
						text = getString(R.string.no_track);
					}
					else if (playerService != null
							&& playerService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
					setTrackTitle(text);
				}
				else if (!BROADCAST_TRACK_CHANGED.equals(action)
						&& BROADCAST_ERROR.equals(action))
				{
					// Error broadcasts put their message in the title line; track-changed
					// broadcasts have no action here.
					String error = intent
							.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
					if (null != error)
						setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * BroadcastReceiver that will handle set ringtone events. These can be triggered
	 * from the context menu.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!RINGTONE_SET_BROADCAST.equals(action))
			{
				RINGTONE_ERROR_BROADCAST.equals(action);
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the player on a background thread. The activity
	 * field must be assigned before execute.
	 */
	final class CacheStatusTask extends AsyncTask<Object,Object,Object>
	{
		Audio276265 activity;

		@Override
		protected final Object doInBackground(Object... args)
		{
			// Set whenever any cache record changes; onPostExecute redraws the list only then.
			boolean publishProgress = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean autoDelete = CachePreferences.isAutoDelete();
				boolean autoAdd = CachePreferences.isAutoDownloadEnabled();
				if (activity.playerService != null)
				{
					boolean isPlaylistPlaying =
							activity.playlist.isSameAs(activity.playerService
									.getPlaylist());
					// When the service holds another list, the empty item stands for the playing
					// item, so no row counts as playing.
					AudioItem playingItem =
							isPlaylistPlaying ? activity.playerService
									.getCurrentItem() : AudioItem
									.empty();
					int count = activity.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isPlaying = item.isSameAs(playingItem);
							if (activity.cacheService.hasItem(uri))
							{
								CacheItem progress = activity.cacheService
										.getItem(uri);
								// Check mismatched completion flags
								if (progress.complete
										&& !(autoDelete && activity.hasCachedFile(uri)))
								{
									activity.cacheService.setComplete(uri, false);
									publishProgress = true;
								}

								CacheItem.CacheState state = progress.state;

								// With auto-download on, queued records for downloadable, non-live
								// items are handed to the downloader.
								if (autoAdd && state == CacheItem.CacheState.QUEUED)
								{
									// Queue up any items not already getting cached
									if (item.isDownloadable()
											&& !item.source.isLiveStream())
									{
										activity.cacheService.download(
												item.uri, false, false);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isPlaylistPlaying || !isPlaying))
								{
									// No longer being played
									activity.cacheService
											.setStatus(uri, CacheItem.CacheState.STOPPED);
									publishProgress = true;
								}
							}

							// The playing row's record follows the player: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused.
							if (isPlaylistPlaying && isPlaying)
							{
								// Check mismatched playing flags
								if (activity.playerService.isPlaying())
								{
									if( activity.playerService.isStreaming() )
									{
										activity.cacheService
												.setStatus(
														uri,
														CacheItem.CacheState.STREAMING);
										publishProgress = true;
									}
									else
									{
										activity.cacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
										publishProgress = true;
									}
								}
								else
									if (activity.playerService.isPaused())
									{
										activity.cacheService
												.setStatus(uri,
														CacheItem.CacheState.PAUSED);
										publishProgress = true;
									}

							}
						}
					}
				}
				else
				{
					// Without a player service only the completion flags are checked.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							// Check mismatched completion flags
							String uri = item.uri;
							if (activity.cacheService.hasItem(uri)
									&& activity.cacheService.getItem(uri).complete
									&& !(autoDelete && activity.hasCachedFile(uri)))
							{
								activity.cacheService.setComplete(uri, false);
								publishProgress = true;
							}
						}
					}
				}
			}

			// The Boolean result is unboxed in onPostExecute.
			return new Boolean(publishProgress);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean refresh = (Boolean) result;
			// A cancelled task or a missing list skips the redraw.
			if (!this.isCancelled() && refresh && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Applies theme colors to the music controls.
	 * @param toolbar Color from the toolbar swatch, or -1 to use the toolbar theme.
	 */
	private void applyThemeColors(int toolbar)
	{
		// With -1, the colour is the contrast colour of the toolbar theme's primary colour. If the
		// theme attribute is missing, primaryColor keeps its previous value.
		if (toolbar == -1)
		{
			int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, theme));
			}
		}
		else
		{
			primaryColor = toolbar;
		}

		// Set the toolbar icons, too
		toolbarColor = primaryColor;
		int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			int themeContext = ThemeUtils.getPrimaryColor(this, theme);
			int toolbarIcon = ThemeUtils.getInactiveColor(themeContext, primaryColor);
			toolbarColor = toolbarIcon;
		}

		// Apply the colors to the controls and indicators
		View view = (ImageView) findViewById(R.id.play);
		if (view != null)
		{
			((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
		{
			((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (TextView) findViewById(R.id.track_title);
		if (view != null)
		{
			int textColor = primaryColor;
			((TextView) view).setTextColor(textColor);
		}

		view = (TextView) findViewById(R.id.time_current);
		if (view != null)
		{
			int textColor = primaryColor;
			((TextView) view).setTextColor(textColor);
		}

		view = (ImageView) findViewById(R.id.prev);
		if (view != null)
		{
			((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.next);
		if (view != null)
		{
			((ImageView) view).setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_shuffle);
		if (view != null)
		{
			((ImageView) view).setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
		{
			((ImageView) view).setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}

		view = (TextView) findViewById(R.id.time_total);
		if (view != null)
		{
			int textColor = primaryColor;
			((TextView) view).setTextColor(textColor);
		}

	}

	/**
	 * The task state is cleared at once, and the dialog work is posted to the handler so it runs
	 * on the handler's thread whatever thread delivered the result.
	 */
	private void onTrackInfoLoaded(final AudioItem item,
		final LoadResult result
	)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// A null or empty result shows only the item title, and the blank shoutcast
					// text hides that row.
					if (null == result || result == LoadResult.empty())
					{
						Audio276265.this.trackInfoTitle = item.title;
						Audio276265.this.trackInfoShoutcast = "";
					}
					else
					{
						String EOL = System.getProperty("line.separator");

						// Example: item title "Radio" with song title "Tune" gives "Radio", two
						// line separators, then "Tune".
						if (result.getSongTitle().length() > 0)
						{
							Audio276265.this.trackInfoTitle = item.title + EOL + EOL
									+ result.getSongTitle();
						}
						else
						{
							Audio276265.this.trackInfoTitle = item.title;
						}

						// Five lines joined by the line separator: online or offline status,
						// current and unique listeners, peak listeners, max listeners and bitrate.
						Audio276265.this.trackInfoShoutcast = (result.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline))
								+ EOL
								+ getString(R.string.metadata_current_listeners,
										result.currentListeners, result.uniqueListeners)
								+ EOL
								+ getString(R.string.metadata_peak_listeners,
										result.peakListeners)
								+ EOL
								+ getString(R.string.metadata_max_listeners,
										result.maxListeners)
								+ EOL
								+ getString(R.string.metadata_bitrate,
										result.bitrate);

					}

					// Artist, album and year are blank for streams, so their rows are hidden.
					Audio276265.this.trackInfoArtist = "";
					Audio276265.this.trackInfoAlbum = "";
					Audio276265.this.trackInfoYear = "";
					Audio276265.this.trackInfoDescription = item.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Hands the new playlist to the player service, keeping the position of the
	 * track the service is currently on.
	 * @param newPlaylist
	 */
	private void restorePlaylistPosition(Playlist newPlaylist)
	{
		// Runs only with both a service and a new list.
		if( playerService != null && newPlaylist != null )
		{
			Playlist pendingList = playerService.getPlaylist();
			if( pendingList != null )
			{
				Playlist.reset();

				// When the service's list differs in content from the old local list but is the
				// same list as the new one, the new list takes the service's position. That is the
				// service list's current index if it still points at the service's current item;
				// otherwise the current item is looked up in the new list by item, then by uri. An
				// index that is not valid is not applied.
				if( !pendingList.contentEquals(playlist) )
				{
					if( !pendingList.isSameAs(newPlaylist) )
						return;

					// Try to put our position in the new list at the position from the
					// pending list
					int currentTrack = pendingList.getCurrentIndex();
					if( currentTrack == -1 || !AudioItem.isSameTrack(pendingList.getItem(currentTrack), playerService.getCurrentItem()) )
					{
						AudioItem currentItem = playerService.getCurrentItem();
						if( currentItem != null )
						{
							currentTrack = newPlaylist.indexOf(currentItem);
							if( currentTrack == -1 )
								currentTrack = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							currentTrack = -1;
					}
					if( newPlaylist.isValidIndex(currentTrack) )
						newPlaylist.setCurrentIndex( currentTrack );
				}
				// The new list takes the service's playback state, and the service is then given
				// the new list.
				newPlaylist.playbackState = playerService.getPlaybackState();
			}
			playerService.setPlaylist(newPlaylist);
			playerService.startPosition = 0;
		}
	}

	private boolean differsFromLastBadHtml(String uri)
	{
		// A null uri counts as not differing, so no fetch starts for it.
		return uri != null && !uri.equals(lastFailedUrl);
	}

	private boolean hasCachedFile(String uri)
	{
		// True only when a cache service is bound, the uri is non-empty and the cached file is on
		// disk.
		return cacheService != null && uri != null && uri.length() > 0
				&& new File(cacheService.getFilePath(uri)).exists();
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			// One Toast is reused, so repeated mode changes update its text instead of creating a
			// new toast each time.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the system write-settings screen, a granted permission moves on to the
		// storage step with the saved track; otherwise the pending request is dropped.
		if (requestCode == WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// We have the permission, so now see if we have file access
				if ((pendingType != -1) && (pendingTrackIndex != -1))
					requestStoragePermission(pendingType, pendingTrackIndex);
			}
			else
			{
				pendingType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void loadPlaylist(final long maxAge)
	{
		// The result arrives as a LOADED or NOT_LOADED broadcast to PlaylistManagerReceiver.
		Intent serviceIntent = new Intent("com.mivorio.dev662530.app757573.Audio276265.PlaylistManager.action.LOAD", null,
				this, Audio276265_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	private String getSoundTypeName(int type)
	{
		String name;
		// Any value other than the three sound-type constants throws IllegalArgumentException.
		switch (type)
		{
		case SOUND_TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;

		case SOUND_TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;

		case SOUND_TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void setupAdapter()
	{
		if (recyclerView != null)
		{
			// The adapter is created once and afterwards only given the new playlist, so the list
			// keeps its views.
			if( recyclerView.getAdapter() == null )
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio276265);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
					adapter.setPlaylist(playlist);
			}

			SharedPreferences lastState = getPreferences(Context.MODE_PRIVATE);
			if (lastState != null)
			{
				// Restores the scroll saved by savePlaylistState, or the top when none was saved.
				int scrollPos = lastState.getInt(PREF_LIST_INDEX, 0);
				if (layoutManager != null)
					layoutManager.scrollToPosition(scrollPos);
			}

			// A pending auto-play starts track 0 when the service is stopped, or paused on a
			// different list; in every case the request is then cleared.
			if (autoPlayPending && playlist != null && playerService != null)
			{
				boolean sameAsPlayer = playlist
						.isSameAs(playerService.getPlaylist());
				if (playerService.isStopped()
						|| (playerService.isPaused() && !sameAsPlayer))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}

		}
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode prefRepeat = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (settings != null)
		{
			// The stored name is parsed with valueOf, with OFF when nothing is stored. The
			// fallbacks below apply only if no preferences object is returned.
			prefRepeat = Playlist.RepeatMode.valueOf(
					settings.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (prefRepeat == null)
		{
			if (playlist != null)
			{
				prefRepeat = playlist.repeatMode;
			}
			else
				if (playerService != null)
				{
					prefRepeat = playerService.getRepeatMode();
				}
				else
				{
					prefRepeat = Playlist.RepeatMode.OFF;
				}
		}
		return prefRepeat;
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode prefShuffle = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (settings != null)
		{
			// Works like getRepeatMode, with SEQUENTIAL as the stored default and fallback.
			prefShuffle = Playlist.ShuffleMode.valueOf(
					settings.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (prefShuffle == null)
		{
			if (playlist != null)
			{
				prefShuffle = playlist.shuffleMode;
			}
			else
				if (playerService != null)
				{
					prefShuffle = playerService.getShuffleMode();
				}
				else
				{
					prefShuffle = Playlist.ShuffleMode.SEQUENTIAL;
				}
		}
		return prefShuffle;
	}

	/**
	 * Requests permission from the system to modify system settings.
	 * This permission is required to create ringtones.
	 * @param type The permission request code for the kind of sound.
	 * @param trackIndex Index of the track to be used.
	 */
	private void requestWriteSettingsPermission(final int type, final int trackIndex)
	{
		// The track and type are saved because the result comes back later in onActivityResult.
		pendingType = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface,
						int which
					)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Opens the system screen for this package's write-settings access;
							// onActivityResult picks up the result under WRITE_SETTINGS.
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
							startActivityForResult(intent, WRITE_SETTINGS);
						}
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						{
							pendingType = -1;
							pendingTrackIndex = -1;
						}
							break;

						default:
						{
							pendingType = -1;
							pendingTrackIndex = -1;
						}
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Requests permission from the system to write to the user's
	 * external storage.
	 * @param type The permission request code for the kind of sound.
	 * @param trackIndex Index of the track to be used.
	 */
	private void requestStoragePermission(final int type, final int trackIndex)
	{
		// The pending values are set first because the permission result comes back later in
		// onRequestPermissionsResult.
		pendingType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface,
							int which
						)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat
										.requestPermissions(
												Audio276265.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingType);
							}
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingType = -1;
								pendingTrackIndex = -1;
							}
								break;

							default:
							{
								pendingType = -1;
								pendingTrackIndex = -1;
							}
								break;
							}
						}
					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialogInterface)
						{
							pendingType = -1;
							pendingTrackIndex = -1;
						}
					});

			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}

		}
		else
		{
			// Already granted, so the request code maps straight to its sound type and the pending
			// values are cleared.
			switch (type)
			{
			case REQUEST_RINGTONE:
				setAsSound(trackIndex, SOUND_TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION:
				setAsSound(trackIndex, SOUND_TYPE_NOTIFICATION);
				break;

			case REQUEST_ALARM:
				setAsSound(trackIndex, SOUND_TYPE_ALARM);
				break;

			default:
				break;
			}
			pendingType = -1;
			pendingTrackIndex = -1;
		}
	}

	private void savePlaylistState()
	{
		if (layoutManager != null)
		{
			// The first fully visible row is saved; -1, meaning no row is fully visible, becomes
			// 0.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
				position = 0;

			SharedPreferences lastState = getPreferences(Context.MODE_PRIVATE);
			if (lastState != null)
			{
				SharedPreferences.Editor settings = lastState.edit();
				if (settings != null)
				{
					settings.putInt(PREF_LIST_INDEX, position);
					if (playlist != null)
					{
						settings.putString(PREF_PLAYER_STATE,
								playlist.playbackState.name());
						settings.putInt(PREF_CURRENT_TRACK,
								playlist.getCurrentIndex());
					}
					// commit writes synchronously before onPause returns.
					settings.commit();
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist()
	{
		// Checks only that the service holds this playlist, so it is true even while the service
		// is paused or stopped.
		return playerService != null && playlist != null &&
				playlist.isSameAs(playerService.getPlaylist());
	}

	/**
	 * Used by the context-menu share; the options-menu share uses it when the service has no
	 * current track.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			// Example: title "Song", artist "Band" and year "1999" give "Song (Band, 1999)"; an
			// album alone gives "Song (Album)". A remote item adds a space and its uri. Without a
			// title the uri is used alone. A non-empty result is wrapped in the listening_to
			// string; an empty one stays empty.
			if (item.title != null && item.title.length() > 0)
			{
				String title, artist, album, year;
				title = item.title;
				artist = item.artist;
				album = item.album;
				year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				boolean present =
						(hasArtist || hasAlbum || hasYear);
				text = title;
				if (present)
				{
					text += " (";
					if (hasArtist)
					{
						text += artist;
						if (hasAlbum)
							text += ", " + album;
						if (hasYear)
							text += ", " + year;
					}
					else
						if (hasAlbum)
						{
							text += album;
							if (hasYear)
								text += ", " + year;
						}
						else
							if (hasYear)
							{
								text += year;
							}
					text += ")";
				}
				if (item.isRemote())
				{
					if (text.length() > 0)
						text += " ";
					text += item.uri;
				}
			}
			else
				if (item.uri != null && item.uri.length() > 0)
				{
					text = item.uri;
				}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	private boolean canWriteSettings()
	{
		boolean result = true;
		// Before Android M, write-settings access needs no runtime grant, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!Settings.System.canWrite(this))
			{
				result = false;
			}
		}
		return result;
	}

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; devices whose phone type is NONE
		// do not.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener doOnClickListener,
		DialogInterface.OnCancelListener doOnCancelListener)
	{
		// One listener handles both buttons by their which value; the cancel listener covers back
		// or tapping outside.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, doOnClickListener)
				.setNegativeButton( android.R.string.cancel, doOnClickListener )
				.setOnCancelListener(doOnCancelListener);
		Dialog dialog = builder.create();
		dialog.show();
	}

	private void showRefreshAction()
	{
		// Expanding the action view shows the refresh spinner. Before the menu exists, the request
		// is remembered in startProgressWhenReady instead.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView( refreshMenuItem );
		startProgressWhenReady = false;
	}

	private void startBlinking()
	{
		// BlinkTimer runs the blinker runnable defined above.
		if (blinker != null)
			blinker.start();
	}

	private void stopBlinking()
	{
		// Stopping also makes the time visible again, in case a tick left it hidden; nothing
		// happens before currentTimeView has been found.
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void refreshPlaybackUi()
	{
		// The seek bar is looked up on each refresh because onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// The seek bar is enabled only while the service holds this playlist.
			if (playerService != null && isPlayingThisPlaylist())
			{
				seekBar.setEnabled(true);
				if (playerService.hasTrack())
				{
					// Set the seekBar range
					seekBar.setMax(playerService.getDuration());
					// The title is written here only when the cached view was cleared, as after
					// onStop or playTrackAt.
					if (trackTitleView == null)
						setTrackTitle(playerService.getNowPlayingText());

					int seekPos = playerService.getPosition();
					// A position or duration of -1 shows "0:00".
					if (seekPos != -1)
					{
						seekBar.setProgress(seekPos);
						setCurrentTime(TimeFormatter.format(seekPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = playerService.getDuration();
					if (duration != -1)
					{
						setTotalTime(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTime("0:00");
					}

					// The progress updater is started only while playing; it then reschedules
					// itself.
					if (playerService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					seekBar.setProgress(0);
				}
				// Listen for changes user makes to the seek bar
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser)
					{
						// Seek the player if this is user input
						if (fromUser && playerService != null)
						{
							if (isPlayingThisPlaylist())
								playerService.seekTo(progress);

							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				// The service is known to be non-null here because isPlayingThisPlaylist checked
				// it.
				updatePlayPauseButtons(playerService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Shows pause only when playing and the service holds this playlist; otherwise play is
		// shown.
		boolean isPlaying = playing && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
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
			pauseButton = (ImageButton) findViewById(R.id.pause);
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
	 * Background runnable for updating the seek position during playback.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		// Repeats every 1000 ms while the service is playing; it stops once playback stops or the
		// seek bar is gone.
		@Override
		public void run()
		{
			if( playerService != null )
			{
				if (seekBar != null)
				{
					int pos = playerService.getPosition();
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}

					if (playerService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private void setShuffleMode(Playlist.ShuffleMode mode, String text)
	{
		// The local list is reordered at once when shuffle is turned on.
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = playerService != null ? playerService.getPlaylist() : null;
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled only when its order differs from the local one or
				// there is no local list. A service holding the same order, such as the instance
				// adopted in onServiceConnected, is not shuffled a second time.
				if( (playlist != null && !servicePlaylist.hasSameOrder(playlist)) || playlist == null )
					servicePlaylist.shuffle();
			}
		}

		updateShuffleIcon(mode);

		// Save settings
		SharedPreferences settings = getSharedPreferences(PREFS_NAME,
				MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null)
			{
				// The mode is saved by name so getShuffleMode can parse it back.
				settingsEditor.putString(PLAYLIST_MODE, mode.name());
				settingsEditor.commit();
			}
		}
		if (text != null && text.length() > 0)
			showToast(text);
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		int id = R.drawable.ic_shuffle_black_24dp;
		ImageButton modeButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (modeButton != null)
		{
			// SHUFFLE is tinted with primaryColor. SEQUENTIAL and any other mode get the plain
			// icon in the dimmer toolbarColor.
			switch (mode)
			{
			case SEQUENTIAL:
			{
				modeButton.setImageDrawable(getResources().getDrawable(id));
				modeButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
			}
			break;

			case SHUFFLE:
			{
				modeButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}
			break;

			default:
			{
				modeButton.setImageDrawable(getResources().getDrawable(id));
				modeButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
			}
			break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeat, String text)
	{
		// The mode goes to both the service and the local list so they agree, then to preferences.
		if (playerService != null)
			playerService.setRepeatMode( repeat );
		if (playlist != null)
			playlist.repeatMode = repeat;

		updateRepeatIcon(repeat);

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor settingsEditor = settings.edit();
			if (settingsEditor != null)
			{
				settingsEditor.putString(REPEAT_MODE, repeat.name());
				settingsEditor.commit();
			}
		}
		if (text != null && text.length() > 0)
			showToast(text);
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		int id = R.drawable.ic_repeat_black_24dp;
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			// OFF uses the dim toolbar colour. ONE_TRACK switches to the repeat-one icon, and both
			// ONE_TRACK and ALL_TRACKS end up tinted with primaryColor.
			switch (mode)
			{
			case OFF:
			{
				repeatButton.setImageDrawable(getResources().getDrawable(id));
				repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
			}
			break;

			case ONE_TRACK:
			{
				id = R.drawable.ic_repeat_one_black_24dp;
				repeatButton.setImageDrawable(getResources().getDrawable(id));

				repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}
			break;

			case ALL_TRACKS:
			{
				repeatButton.setImageDrawable(getResources().getDrawable(id));

				repeatButton.setColorFilter(ThemeUtils.getAttrColor(this,
						R.attr.colorPrimary));
				repeatButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}
			break;

			default:
			{
				repeatButton.setImageDrawable(getResources().getDrawable(id));
				repeatButton.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
			}
			break;
			}
		}
	}

	private void expandPlaylist()
	{
		// Builds a list without calling addTracks and sets it as the manager's current playlist.
		// The intent then passes the four resource array ids, the file name and a save-after
		// request; completion arrives as an EXPANDED broadcast.
		Intent serviceIntent = new Intent("com.mivorio.dev662530.app757573.Audio276265.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio276265_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_KEY;
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio276265_PlaylistManager.setCurrentPlaylist(expander.build());

		serviceIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio276265_track_files);
		serviceIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio276265_track_titles);
		serviceIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio276265_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio276265_track_types);
		serviceIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		serviceIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		// Shows the spinner until EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.mivorio.dev662530.app757573.Audio276265.PlaylistManager.action.SAVE", null,
				this, Audio276265_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// The manager saves whatever list is set here, so it is set just before the SAVE intent
		// starts.
		Audio276265_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

	private void setCurrentTime(String time)
	{
		// Looked up lazily and cached for the activity's life.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
		{
			currentTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view cannot be found, so the text still survives
		// recreation.
		statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private void playTrackAt(int position)
	{
		if (playlist != null)
		{
			// The cursor moves even without a service, so the row selection shows the choice.
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		// Nothing is sent when the adapter has no item at that position or the service is not
		// bound.
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null && playerService != null)
		{
			playerService.setPlaylist(playlist);
			playerService.startPosition = 0;
			playerService.setAutoPlay(false);

			Intent serviceIntent = new Intent(
					playerService.getPlayAction(), null, this,
					playerService.getClass());
			serviceIntent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(serviceIntent);

			// Cleared so refreshPlaybackUi writes the new track's title.
			trackTitleView = null; // will be reset with the new path

			// Bind in order to send any other auxiliary requests related to the track following
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(serviceIntent, playerConnection,
						Context.BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	private void setTotalTime(String time)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
		{
			totalTimeView.setText(time);
		}
	}

	private void setAsSound(int trackIndex, int soundType)
	{
		// Requires mounted external storage, a playlist, a valid index and a non-live item. A
		// ringtone also needs telephony. Each failure shows its own toast.
		if( "mounted".equals(Environment.getExternalStorageState()) )
		{
			if( playlist != null )
			{
				AudioItem item = null;
				if( playlist.isValidIndex(trackIndex) )
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.source.isLiveStream())
					{
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
								Toast.LENGTH_LONG).show();
					}
					else
					{
						if (!hasTelephony() && soundType == SOUND_TYPE_RINGTONE)
						{
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
						else
						{
							// SetRingtoneService gets the item, the playlist folder and the sound
							// type; its outcome comes back as a RINGTONE_SET or ERROR broadcast.
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra(
									"com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM",
									item);
							serviceIntent
									.putExtra(
											"com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER",
											playlist.folder);
							serviceIntent
									.putExtra(
											"com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE",
											soundType);
							startService(serviceIntent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Passes live-stream lookup results to the activity; onTrackInfoLoaded then clears the task
	 * state and builds the dialog text.
	 */
	static final class TrackInfoResultListener implements AudioLoader.Listener {

		final Audio276265 owner;
		final AudioItem item;

		TrackInfoResultListener(Audio276265 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onResult(LoadResult results) {
			// The result is passed on with the item captured when the fetch started, not with the
			// activity's current pending item.
			owner.onTrackInfoLoaded(this.item, results);
		}

		@Override
		public final void onError(String streamUrl, int errorCode) {
			// Only error codes -3 and -1 keep the stream's URL on the owner; all other codes are
			// dropped.
			switch (errorCode) {
				case -3:
				case -1:
					owner.lastFailedUrl = streamUrl;
					break;
			}
		}

	}

	/**
	 * Receives metadata from the asset and local-file tasks and fills the dialog fields directly,
	 * then swaps the progress dialog for the info dialog.
	 */
	static final class TrackInfoDialogListener implements TrackInfoListener {

		final Audio276265 owner;
		final AudioItem item;

		TrackInfoDialogListener (Audio276265 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo (TrackInfo trackInfo) {
			owner.removeDialog(DIALOG_GETTING_TRACK_INFO);
			owner.pendingTrackItem = null;
			owner.trackInfoTitle = item.title;
			// A null result blanks artist, album and year, which hides those rows.
			if(trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist ="";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			// Stream statistics do not apply to these items, so that row stays hidden.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;		
			owner.trackInfoScrollY = 0;
			owner.showingTrackInfo = true;
			owner.trackInfoTask = null;
			owner.showDialog(DIALOG_TRACK_INFO);
		}

	}

}
