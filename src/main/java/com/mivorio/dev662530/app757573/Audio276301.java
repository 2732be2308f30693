/*
 * Shows one fixed audio playlist, built from resource arrays, and controls its playback through a
 * bound AudioService. onCreate either builds the playlist directly or asks
 * Audio276301_PlaylistManager to load or expand it, and the answer comes back as a broadcast to
 * PlaylistManagerReceiver. onStart binds the service and registers three receivers, and onStop
 * saves, unbinds and unregisters them. Service broadcasts update the seek bar, play/pause buttons,
 * blinking time and title, but only while the service holds this activity's playlist. Context-menu
 * actions set a track as a system sound after a permission chain, share it, show track info
 * through dialogs 3 and 2, or drive the audio cache; shuffle and repeat modes persist in shared
 * preferences.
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

public class Audio276301 extends MivorioActivity implements 
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	
	private static boolean firstStart = true;

	/**
	 * Static, so every instance shares one lookup; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static MivorioActivity.ParentLookup parentChecker = new MivorioActivity.ParentLookup();

	private int toolbarColor;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;

	private Playlist playlist;

	private AudioService audioService;

	private AudioCacheService cacheService;

	private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheRefreshTask cacheTask;
	private CacheSession cacheSession;

    /**
     * Together with pendingRingtoneType, this keeps a "set as sound" request alive across
     * permission dialogs and the system settings screen; -1 in either means nothing is pending.
     * Codes 1, 2 and 3 are ringtone, notification and alarm, matching the context-menu group ids.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds a playlist position, not a RingtoneManager type: requestStoragePermission and
     * requestWriteSettingsPermission store their position argument here, and
     * onRequestPermissionsResult passes it back to setAsSound as the position.
     */
    private int pendingRingtoneType = -1;
	private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
	/**
	 * Placeholder until applyThemeColors replaces both colors from the theme or the toolbar
	 * swatch.
	 */
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound is set only in onServiceConnected; bindingInProgress marks that bindService was
	 * already called. onStart checks both so a second start does not bind twice, and onStop
	 * unbinds when either is set, because the connection is registered even before the callback
	 * arrives.
	 */
	private boolean serviceBound = false;
	private boolean bindingInProgress = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = false;
	private boolean shareActionVisible = false;
	/**
	 * Records a refresh-progress request made before the options menu created refreshItem;
	 * onCreateOptionsMenu replays it. Saved and restored across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * When false, onCreateOptionsMenu removes the refresh item; it is set only for playlists that
	 * need loading or expanding.
	 */
	private boolean needRefreshAction;
	/**
	 * True when Playlist.isExpandable reports that the track resources need expanding; onStop and
	 * onRestart then save, reload or re-expand through the playlist manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Visibility phase of the blinking time view; the blinker runnable flips it on each tick.
	 */
	private boolean blinkOn = false;
	/**
	 * Last text passed to setTitleText. It is saved in instance state and compared against the
	 * no_track string before the title is cleared on a stop.
	 */
	private String statusText;
	/**
	 * When set, refreshList and onServiceConnected start track 0 once both a playlist and the
	 * service exist, then clear it; onCreate starts with it false.
	 */
	private boolean playlistPending;
	
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
	
	// Blinks the current time while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run()
        {
            // currentTimeView is found lazily and nulled elsewhere, so a tick can arrive before
            // the view exists.
            if (currentTimeView != null)
            {
                if (blinkOn)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The next tick shows the opposite state, so the time alternates between shown and
                // hidden.
                blinkOn = !blinkOn;
            }
        }
    });

	/**
	 * -1 means unset; onCreate replaces it with DefaultNames.getNavigationIndex, and the share
	 * fallback passes it to DefaultNames.getName.
	 */
	int themeColor = -1;
	private int lastRotation;
	
    /**
     * Background pass that reconciles the cache service's entries with this playlist and with the
     * service's playback state. The activity field is never set by a constructor, so it must be
     * assigned before execute, because doInBackground reads it at once. The result is a Boolean
     * telling onPostExecute whether any entry changed.
     */
    final class CacheRefreshTask extends AsyncTask
	{
        Audio276301 activity;

		@Override
		protected Object doInBackground(Object[] params) {
            // Stays false unless some cache entry is modified, so the list is redrawn only when
            // needed.
            boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null)
			{
				boolean deleteUnused = CachePreferences.isAutoDelete();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				
				if (activity.audioService != null)
				{
					// currentPlaying is true only when the service holds this playlist; otherwise
					// AudioItem.empty() stands in as the current song for the comparisons below.
					boolean currentPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentSong = currentPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int numItems = activity.playlist.size();
					
					// isCancelled is checked on every item so that onStop's cancel(true) ends the
					// pass early on a long playlist.
					for (int i = 0; i < numItems && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							boolean itemIsCurrentSong = item.isSameAs(currentSong);
							if (activity.cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								// A complete entry is marked incomplete unless auto-delete is on
								// and the cached file still exists on disk, as checked by
								// isCached.
								if (cacheItem.complete) {
									if (!(deleteUnused && activity.isCached(fromUri))) {
										// Remove from cache
										activity.cacheService.setComplete(fromUri, false);
										changed = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto download on, a QUEUED entry for a downloadable,
								// non-live item starts downloading; the last argument false
								// matches the plain Download menu action, while Download and play
								// passes true.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// Can't be playing or streaming unless (1) current playlist is showing, and (2) it is the current song
									if (!currentPlaying || !itemIsCurrentSong) {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current song's entry then mirrors the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. In any other service
							// state its status is left as it is.
							if (currentPlaying && itemIsCurrentSong) {
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no service bound there is no playback state to mirror, so only the
					// completeness rule runs.
					int numItems = activity.playlist.size();
					
					for (int i = 0; i < numItems && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String fromUri = item.uri;
							if (activity.cacheService.hasItem(fromUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(fromUri);
								if (cacheItem.complete) {
									if (!(deleteUnused && activity.isCached(fromUri))) {
										// Remove from cache
										activity.cacheService.setComplete(fromUri, false);
										changed = true;
									}
								}
							}
						}
					}
				}
			}
            return new Boolean(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changedResult = (Boolean)result;
			// A pass cancelled in onStop must not touch the adapter of a stopped activity.
			if (!isCancelled()) {
                if (changedResult) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
			}
		}

		@Override
		protected void onCancelled() {
		}

	}
	
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	volatile String lastFailedUrl;
    private View trackInfoView;

	/**
	 * Gives the display name for a sound type in error toasts. Cases 1, 2 and 4 are the values of
	 * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, which setAsSound passes in;
	 * any other value throws IllegalArgumentException, so new types need a case here first.
	 */
	private String getSoundTypeName(int soundType)
	{
		String soundTypeName;
		switch (soundType)
		{
		case 1:
			soundTypeName = getString(R.string.ringtone);
			break;
		case 2:
			soundTypeName = getString(R.string.notification_sound);
			break;
		case 4:
			soundTypeName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return soundTypeName;
	}
	
    @Override
	protected void onStart() {
		super.onStart();
		
		// Read on every start so that a changed preference takes effect on return to the activity.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Binds once per start/stop cycle; BIND_AUTO_CREATE creates the service if needed, and
		// onServiceConnected then fills audioService.
		if (!serviceBound && !bindingInProgress)
		{
			bindingInProgress = true;
			Intent audioIntent = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null,
					this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Each receiver is registered only while its field is null; onStop unregisters it and
		// nulls the field, so every start registers exactly one of each.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				registerAppReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerAppReceiver(playlistReceiver, filter);
			}
		}

		// If the service is not yet connected this only disables the seek bar; onServiceConnected
		// calls it again once audioService is set.
		updateSeekBar();
	}

	/**
	 * Builds the "listening to" share text. For title "Intro", artist "Band" and album "Live" the
	 * inner text is "Intro (Band, Live)". The item URI is appended when it can be shared. Only a
	 * non-empty text is wrapped; a null item, or one with no title and no URI, gives "".
	 */
	private String formatTrackTitle(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				// Only show artist, album or year if there is a title
				// Otherwise the description will contain that information
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					text = title + " (";
					if (haveArtist) {
						text += artist;
						if (haveAlbum) {
							text += ", " + album;
						}
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveAlbum) {
						text += album;
						if (haveYear) {
							text += ", " + year;
						}
					} else if (haveYear) {
						text += year;
					}
					text += ")";
				} else {
					text = title;
				}
				// Remote items get their URI appended after a space so the recipient of the share
				// can open the stream.
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else {
				// No title, just use the URI
				title = item.uri;
				if (title != null && title.length() > 0)
				{
					text = item.uri;
				}
			}
		}
		// Wraps the text in the listening_to format string; an empty text stays empty so callers
		// can substitute their own default.
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}
	
    /**
     * Entry point of the "set as sound" chain once write-settings access exists. The pending
     * fields are stored first so that the rationale dialog and onRequestPermissionsResult know
     * which sound and position to use. If storage access is already granted, request codes 1, 2
     * and 3 map straight to RingtoneManager types and the pending state is cleared; otherwise the
     * system request uses the same code, and the answer arrives in onRequestPermissionsResult.
     */
    private void requestStoragePermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which)
								{
								// OK re-issues the request with the stored code; any other button
								// clears the pending state so that a later permission result does
								// nothing stale.
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio276301.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Cancelled, stop setting ringtone
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Dialog cancelled, stop setting ringtone
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {

				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Permission has already been granted
			switch (requestCode)
			{
			case 1:
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			// Unknown codes do nothing, but the pending state below is still cleared.
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Explains the write-settings requirement, and on OK opens the system screen for this package
	 * with request code 50. onActivityResult then checks canWriteSettings again and, if a request
	 * is still pending, continues with requestStoragePermission. Cancel, back or any other button
	 * clears the pending state.
	 */
	private void requestWriteSettingsPermission(int requestCode, int position)
	{
		pendingRequestCode = requestCode;
		pendingRingtoneType = position;
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
						{
							// Open the system screen for the write settings permission
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							// The package URI must name this app's package for the settings screen
							// to show its toggle.
							intent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Start expanding the playlist.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio276301_PlaylistManager.class);

		// Settings common to playlist expander and loader
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same id string as the playlist built directly in onCreate.
		expander.id = "Audio276301/playlist_757573_662530_276301";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = this.getClass().getName();
		Audio276301_PlaylistManager.setPlaylist(expander.build());

		// Settings specific to playlist expander
		expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio276301_track_files);
		expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio276301_track_titles);
		expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio276301_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio276301_track_types);
		expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME",
				"Audio276301_playlist.json");
		expandIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);

		// Await the playlist manager's broadcast
		startService(expandIntent);

		showRefreshProgress();
	}

	/**
	 * Load the expanded playlist from a file.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.action.LOAD", null,
				this, Audio276301_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276301_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Final step of the track-info flow started by dialog 3. It clears the task and item, then on
	 * the handler removes the progress dialog, fills the trackInfo fields and opens dialog 2,
	 * which onPrepareDialog populates. Artist, album and year are always emptied here, so those
	 * rows stay hidden; a null or empty metadata result leaves only the title and description.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult metadata)
    {
		trackInfoItem = null;
		trackInfoTask = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					String lineEnd = System.getProperty("line.separator");
					// For stream metadata the song title follows the item title after a blank
					// line, and trackInfoShoutcast lists, one per line, online status, current and
					// unique listeners, peak, maximum and bitrate.
					if (metadata != null && metadata != LoadResult.empty())
					{
						if (metadata.getSongTitle().length() > 0)
						{
							trackInfoTitle = item.title + lineEnd + lineEnd +
								metadata.getSongTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}
						String status = metadata.online != 0 ?
								getString(R.string.metadata_status_online) :
								getString(R.string.metadata_status_offline);
						trackInfoShoutcast = status + lineEnd +
								getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners) + lineEnd +
								getString(R.string.metadata_peak_listeners,
										metadata.peakListeners) + lineEnd +
								getString(R.string.metadata_max_listeners,
										metadata.maxListeners) + lineEnd +
								getString(R.string.metadata_bitrate,
										metadata.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// A fresh dialog starts at the top; only a restored dialog reuses a saved
					// scroll offset.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewHtml(item.uri);
				}
			});
		}
    }

	/**
	 * SEQUENTIAL and any unknown mode show the plain icon in the inactive color; SHUFFLE keeps the
	 * current drawable and only switches to the active color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton icon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			switch (mode)
			{
				case SEQUENTIAL:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both the local playlist and the service's playlist. The service copy is
	 * reshuffled only when its order differs from the local playlist just shuffled, or when there
	 * is no local playlist, so two handles to the same playlist are not shuffled twice. The mode
	 * is persisted under PLAYLIST_MODE, where getShuffleMode reads it; a null or empty message
	 * skips the toast.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
	{
		// Update current playlists
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
			{
				servicePlaylist.shuffle();
			}
		}

		// Update UI
		updateShuffleIndicator(mode);

		// Save preference
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so a getShuffleMode call right after already sees
				// the new value.
				editor.commit();
			}
		}

		// Show toast
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

    /**
     * Each repeat mode picks icon and tint; ONE_TRACK switches to the repeat-one drawable so it
     * can be told apart from ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			switch (mode)
			{
				case OFF:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// setColorFilter replaces any earlier filter, so the active-color call on the
					// next line decides the final tint.
					icon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service is updated before the local playlist, then the indicator, then the REPEAT_MODE
	 * preference that getRepeatMode reads.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Update current playlists
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Update UI
		updateRepeatIndicator(mode);

		// Save preference
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// Show toast
		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back and outside taps.
	 */
	private void showPermissionDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this).setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	/**
	 * Shows exactly one of play and pause. Pause appears only when playing is true and the service
	 * holds this playlist, so playback from another playlist still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		// May have been playing when service launched
		boolean localPlay = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
		{
	        playButton = (ImageButton) findViewById(R.id.play);
		}
        if (playButton != null)
        {
	        if (localPlay)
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
	        if (localPlay)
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
	 * An entry counts as cached only when the cache service is bound, the URI is non-empty and the
	 * file at the service's path exists.
	 */
	private boolean isCached(String fromUri)
	{
		return cacheService != null && fromUri != null && fromUri.length() > 0
				&& new File(cacheService.getFilePath(fromUri)).exists();
	}

    /**
     * True for any non-null URL other than lastFailedUrl; onPrepareDialog uses it to skip the
     * metadata fetch for that URL.
     */
    private boolean isNewHtml(String url) {
    	return url != null && !url.equals(lastFailedUrl);
    }

	/**
	 * Hand the new playlist to the service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// If the service has no playlist yet, the new one is handed over directly. If its content
		// already equals this playlist, only the playback state is copied across. Otherwise a
		// different playlist in the service stays untouched; for the same playlist the service's
		// index is kept while it still points at the current item, else the item is looked up in
		// the new list, first by item and then by URI. Example: index 3 no longer matches, the
		// current item sits at 5, so index 5 is selected.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.reset();
				if (!servicePlaylist.contentEquals(playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							index = newPlaylist.indexOf(currentItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(currentItem.uri);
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
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			// Zero so that the new list is not started from a leftover offset.
			audioService.startPosition = 0;
		}
	}

	/**
	 * One Toast is reused, so quick successive messages replace the text instead of queueing.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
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

	/**
	 * -1 means no explicit color: the active color becomes the contrast color of the toolbar
	 * theme's primary color. The inactive color is derived from that primary and the active color,
	 * or equals the active color when there is no toolbar theme. Shuffle and repeat start inactive
	 * until updateModeIndicators sets their real state.
	 */
	private void applyThemeColors(int defaultThemeColor)
	{
		if (defaultThemeColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarThemeId));
			}
		} else {
			activeColor = defaultThemeColor;
		}
		
		inactiveColor = activeColor;
		int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, toolbarThemeId), activeColor);
		}
		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView)findViewById(R.id.track_title);
		if (titleText != null)
		{
			titleText.setTextColor(activeColor);
		}
		TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
		{
			currentTimeText.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(activeColor);
		}
	}

	/**
	 * Last step of the "set as sound" chain. In order it rejects missing external storage, no
	 * playlist, an invalid position or null item, live streams, and ringtones on a device without
	 * telephony; otherwise SetRingtoneService gets the item, the playlist folder and the type.
	 * ringtoneType must be 1, 2 or 4 because the error toasts call getSoundTypeName.
	 */
	private void setAsSound(int position, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				
				if (item != null)
				{
					if (item.source.isLiveStream())
			        {
		            	Toast.makeText(this,
		            			getString(R.string.unable_to_set_live_stream,
		            					getSoundTypeName(ringtoneType)),
		            					Toast.LENGTH_LONG).show();
			        }
					else if (!hasPhoneService()
							&& ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
					else
					{
						// Schedule to set ringtone
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM",
								item);
						ringtoneIntent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						ringtoneIntent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE",
								ringtoneType);
						startService(ringtoneIntent);
					}
				}
				else
				{
		        	Toast.makeText(this,
		        			getString(R.string.error_could_not_get_selected_item),
		        			Toast.LENGTH_LONG).show();
				}
			}
			else
			{
	        	Toast.makeText(this,
	        			getString(R.string.error_no_playlist),
	        			Toast.LENGTH_LONG).show();
			}
		}
		else
		{
        	Toast.makeText(this,
        			getString(R.string.unable_to_set_no_external_storage,
        					getSoundTypeName(ringtoneType)),
        					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

    /**
     * Start playing a track
     */
    private void playTrackAt(int index)
    {
    	if (playlist != null)
    	{
    		playlist.setCurrentIndex(index);
    	}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem currentItem = adapter != null ? adapter.getItem(index) : null;
		if (currentItem != null && audioService != null)
		{
			audioService.setPlaylist(this.playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent nextIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			nextIntent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", index);
			startService(nextIntent);
			
            // Assign views to null so they are properly re-initialized
			titleView = null;

            // If the service is not yet bound, bind with the same intent; onServiceConnected then
            // refreshes the seek bar.
            if (!serviceBound) {
            	bindingInProgress = true;
            	bindService(nextIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
            	updateSeekBar();
            }
		}
    }

	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private static String getAnalyticsEvent()
	{
		return "Audio".toLowerCase() + "_event";
	}

	private void setTitleText(String text)
	{
		// Recorded even when the view is missing, so the text survives recreation through
		// onSaveInstanceState.
		statusText = text;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	/**
	 * Creates the adapter on first use, with this activity as click and context-menu listener, and
	 * later only swaps its playlist. The list then scrolls to listIndex saved by savePosition. A
	 * pending start plays track 0 only when the service is stopped, or paused on a different
	 * playlist.
	 */
	private void refreshList() {
		
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null)
			{
				// Create an adapter for the RecyclerView
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
						R.layout.audio_list_row_audio276301));
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				int firstVisible = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(firstVisible);
				}
			}

	        if (playlistPending && playlist != null && audioService != null)
	        {
				boolean playlistSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistSame)) {
                	playTrackAt(0);
                }
                playlistPending = false;
	        }
		}
	}

	/**
	 * The fallback below runs only when getSharedPreferences returns null: with a stored or
	 * default name, valueOf either returns a constant or throws IllegalArgumentException for an
	 * unknown name.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;

		// Get preference
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeStr);
		}
		if (mode == null)
		{
			// Get from playlist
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

	/**
	 * Same lookup as getRepeatMode, with SEQUENTIAL as the default name under PLAYLIST_MODE.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;

		// Get preference
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			String modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeStr);
		}
		if (mode == null)
		{
			// Get from playlist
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
	 * Stores the first fully visible row, or 0 when none is fully visible, in the activity's own
	 * preference file, apart from the shared file that holds the modes. With a playlist it also
	 * stores the playback state name and the current index.
	 */
	private void savePosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}

			// Save list position in case app is backgrounded or killed
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);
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
	 * True whenever the bound service holds this playlist, whatever its playback state.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist
				.isSameAs(audioService.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Below API 23, write-settings access needs no runtime check and is treated as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// On marshmallow need to request write system settings permission
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			// Forced visible so that stopping mid-blink never leaves the time hidden.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE reports none.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void showRefreshProgress()
	{
		// Before the options menu exists, the request is deferred through startProgressWhenReady.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	void hideRefreshProgress()
	{
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
        // Cleared in both cases so that a later menu creation does not restart the spinner.
        startProgressWhenReady = false;
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
	        seekBar.setProgress(0);
		}
        setCurrentTimeText("0:00");
	}

	private void updateSeekBar() {
		// Looked up again on every call because onStop nulls seekBar.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Only enabled while the service holds this playlist; otherwise the bar is inert.
			if (audioService != null && isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					
					if (titleView == null)
					{
						setTitleText(audioService.getNowPlayingText());
					}
					
					int seekPosition = audioService.getPosition();
					// A position or duration of -1 is shown as 0:00.
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int seekLength = audioService.getDuration();
					if (seekLength != -1) {
						setTotalTimeText(TimeFormatter.format(seekLength));
					} else {
						setTotalTimeText("0:00");
					}
					// progressUpdater runs once per second while playing and stops rescheduling
					// itself when playback ends.
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only user drags seek, and only on this playlist in the service; the time
						// text follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
                            setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * The playlist is handed over statically before the SAVE intent, mirroring expandPlaylist; the
	 * manager confirms with PLAYLIST_SAVED.
	 */
	private void savePlaylist()
	{
		// Save current position in playlist
		Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.action.SAVE", null,
				this, Audio276301_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME",
				"Audio276301_playlist.json");
		Audio276301_PlaylistManager.setPlaylist(playlist);
		
		startService(intent);
	}

	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	private void updateModeIndicators()
	{
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions are ignored.
		if (position >= 0)
		{
			// Select and play track
			playTrackAt(position);
			
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

    @Override
	public void onCreateItemContextMenu(ContextMenu menu,
			int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasPhoneService())
			{
	        	menu.add(1, position, 0,
	        			R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
	        	menu.add(2, position, 0,
	        			R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
	        	menu.add(3, position, 0,
	        			R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
	        	menu.add(4, position, 0,
	        			R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio276301_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the request code for the write-settings screen opened by
		// requestWriteSettingsPermission. If access now exists and a request is pending, the chain
		// moves on to the storage permission; otherwise the pending state is dropped.
		if (requestCode == 50) {
	        if (canWriteSettings()) {
	        	if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
	        		requestStoragePermission(pendingRequestCode, pendingRingtoneType);
	        	}
	        } else {
        		pendingRequestCode = -1;
        		pendingRingtoneType = -1;
	        }
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v == null)
		{
			return;
		}
		int viewId = v.getId();
		if (viewId == R.id.play)
		{
			if (audioService != null)
			{
				// Always play the current track of the current playlist
				audioService.setPlaylist(this.playlist);
				audioService.startPosition = 0;
				Intent nextIntent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				nextIntent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				nextIntent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
				startService(nextIntent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (viewId == R.id.pause)
		{
			if (audioService != null)
			{
				// Service must be running to do this
				Intent playIntent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(playIntent);
			}
		}
		else if (viewId == R.id.stop)
		{
			if (audioService != null)
			{
				// Service must be running to do this
				Intent playIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(playIntent);
			}
		}
		else if (viewId == R.id.prev)
		{
			// With this playlist in the service, prev and next go through the service; otherwise
			// only the local selection moves and the list redraws, without starting playback.
			if (isCurrentPlaylistPlaying()) {
				// Service must be running to do this
				Intent playIntent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(playIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.next)
		{
			if (isCurrentPlaylistPlaying()) {
				// Service must be running to do this
				Intent playIntent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(playIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (viewId == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (viewId == R.id.indicator_repeat)
		{
			// Each tap cycles the repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS, then OFF.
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id holds the position of the track in the playlist
		int position = item.getItemId();
		// -1 marks an entry not created by onCreateItemContextMenu.
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId())
		{
			case 1:
				// Set as ringtone
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case 2:
				// Set as notification sound
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case 3:
				// Set as alarm sound
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case 4:
				// Share track
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem placeItem = playlist.getItem(position);
						if (placeItem != null)
						{
							// Formulate and send a sharable message
							String message = formatTrackTitle(placeItem);
							// With nothing to format, the share text names the default name chosen
							// by themeColor.
							if (message.length() == 0) {
								message = getString(R.string.listening_to, DefaultNames.getName(this, themeColor));
							}
					
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(
									Intent.EXTRA_TEXT, message);
						}
						else
						{
                        	Toast.makeText(this,
                        			getString(R.string.error_could_not_get_selected_item),
                        			Toast.LENGTH_LONG).show();
						}
					}
					else
					{
                    	Toast.makeText(this,
                    			getString(R.string.error_no_playlist),
                    			Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        trackInfoItem = audioItem;
                        // Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch
                        // for trackInfoItem.
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download and play
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // A bound cache service downloads directly; otherwise AudioCacheService is
                        // started with an intent whose AUTOPLAY extra matches the third download
                        // argument.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri,
                                    false, true);
                        }
                        else
                        {
                            // Start the service to manage caching of the audio file
                            Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", true);
                            startService(intent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri,
                                    false, false);
                        }
                        else
                        {
                            // Start the service to manage caching of the audio file
                            Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Delete local copy
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        cacheService.deleteItem(audioItem.uri);
                    }
                }
                break;
			case 14:
			case 15:
				// Play
				playTrackAt(position);
				
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause the current track
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
				break;
			case 17:
				// Stop the current track
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				break;
			case 18:
				// Rewind to the start
				if (audioService != null && playlist != null)
				{
					boolean changed;
					// For the playing track the service seeks to 0 and the cached progress is
					// reset; for any other row only the cached progress is reset, and only with a
					// bound cache service.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(position), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(position), 0);
						changed = true;
					}
					else
					{
						changed = false;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteItem(audioItem.uri);
						}
						else
						{
							// Start the service to manage caching of the audio file
							Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DELETE",
									null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group returns true, even when its preconditions skipped the action.
		return true;
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio276301_activity_title);
		
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep their own root id.
            stub.setInflatedId(-1);
            View content = stub.inflate();
            if (content == null)
            {
                stub.setVisibility(View.GONE);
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
        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null)
        {
        	previousButton.setOnClickListener(this);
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
        
		// recyclerView is dereferenced here and in later handlers without checks, so the layout
		// must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = DefaultNames.getNavigationIndex(this);
		}

		boolean restoredState = false;
		// The keys read here match those written in onSaveInstanceState. A saved trackInfoItem
		// means a track-info fetch was under way.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
			{
				restoredState = true;
			}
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		playlistPending = false;
		// If the manager is already loading or expanding, nothing new starts; the result arrives
		// by broadcast and, while expanding, the progress spinner is shown.
		if (!Audio276301_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio276301_track_types,
				R.array.Audio276301_track_files);
			if (playlistExpandable)
			{
				// Expand or load the playlist
				needRefreshAction = true;
				long maxAge = 86400000; // 24 hours
				if (showingTrackInfo || restoredState) {
					// Track info is showing or being fetched, don't download yet
					maxAge = 0;
				}
				// The answer, PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, reaches
				// PlaylistManagerReceiver after onStart registers it.
				loadPlaylist(maxAge);
			}
			else
			{
				// Build and load the playlist
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio276301/playlist_757573_662530_276301";
				expander = expander.addTracks(this, R.array.Audio276301_track_files, R.array.Audio276301_track_titles,
						R.array.Audio276301_track_descriptions, R.array.Audio276301_track_types);
				expander.source = Playlist.PlaylistSource.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = this.getClass().getName();
				// A non-expandable playlist is complete at once, so the list is filled without a
				// round trip to the manager.
				playlist = expander.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio276301_track_types,
						R.array.Audio276301_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio276301_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}
		
		// Use streaming music volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		AdManager.showAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 derives colors from the theme until onToolbarSwatchReady supplies a real default.
		applyThemeColors(-1);
	}

    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id)
    	{
    	// Dialog 2 shows track info. Its views are kept in trackInfoView so onPrepareDialog can
    	// fill them and onSaveInstanceState can read the scroll offset; OK and cancel both clear
    	// showingTrackInfo.
    	case 2:
    		trackInfoView = LayoutInflater.from(this)
                    .inflate(R.layout.audio_track_info, null);

    		dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						showingTrackInfo = false;
    					}
    				})
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
    					@Override
    					public void onCancel(DialogInterface dialog) {
    						showingTrackInfo = false;
    					}
    				})
                    .create();
    		break;
		case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				
				// Cancelling needs to go through the removeDialog path
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Only a running fetch is cancelled; removeDialog discards the dialog, so
						// the next showDialog(3) recreates it and onPrepareDialog starts a new
						// fetch.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;

							removeDialog(3);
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
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        
        if (shareActionVisible)
        {
	        MenuItem shareItem = menu.findItem(R.id.share);
	        if (shareItem != null)
	        {
	        	shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	if (shareItem != null)
	        	{
	        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        		shareItem.setIcon(R.drawable.ic_share_black_24dp);
	        	}
	        }
        }
        else
        {
        	menu.removeItem(R.id.share);
        }
        
		// The refresh item is kept only for playlists that go through the manager; a deferred
		// progress request is replayed now that the item exists.
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A fetch still running would otherwise call back into a destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId())
		{
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The list position is saved before the expansion replaces the playlist, so
			// refreshList can scroll back to it.
			savePosition();
			expandPlaylist();
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			else
			{
				handled = false;
			}
			break;
		case R.id.share:
			{
				String message = "";
				// The share text prefers the service's now-playing text, skipping the no_track
				// placeholder, and appends the URI of a remote current item. Otherwise it formats
				// the local current item, and at the end falls back to the default name.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (message.length() > 0)
						{
							message += " ";
						}
						message += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					message = formatTrackTitle(playlist.getCurrentItem());
				}
				if (message.length() == 0)
				{
					message = getString(R.string.listening_to, DefaultNames.getName(this, themeColor));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				handled = true;
			}
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// Reported as unhandled, so super.onOptionsItemSelected also receives the shuffle
			// items.
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		savePosition();
		retainingConfig = false;
	}

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each optional section, with its heading, rule and text, shows only when its text is
		// non-empty; an empty title shows track_has_no_title.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (artistText != null) artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (albumText != null) albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (yearText != null) yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						// Restore the scroll position once the layout has been done
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll runs after layout, once the description has a
							// height to scroll within.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null) descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams fetch metadata unless the URL equals lastFailedUrl, in which case
				// info is shown at once without metadata. Asset tracks open a file descriptor
				// under the playlist folder; any other track is read by its URI.
				if (item.source.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						// This is getting live stream info
						trackInfoItem = item;
						TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(new Audio276301MetadataListener(this, item));
						trackInfoTask = fetchTask;
						fetchTask.execute(item.uri);
					} else {
						showTrackInfo(item, LoadResult.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoListener listener = new Audio276301TrackInfoListener(this, item);
					if (item.isAsset()) {
						// The file is in the apk
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;
						try {
							String fileName = item.uri;
							String subFolder = playlist != null ? playlist.folder : null;
							if (subFolder != null && !"".equals(subFolder))
							{
								fileName = subFolder + "/" + fileName;
							}
							AssetFileDescriptor descriptor = getAssets().openFd(fileName);
							assetTask.execute(descriptor);
						} catch (IOException e) {
							// If the asset cannot be opened, the progress dialog is removed and
							// the info is shown without metadata.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(3);
										showTrackInfo(item, LoadResult.empty());
									}
								});
							}
						}
					} else {
						LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
						trackInfoTask = localTask;
						localTask.execute(item.uri);
					}
				}
			} else {
				// Without an item there is nothing to fetch, so the progress dialog is removed.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});				
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				// Checks the radio entries that match the stored modes each time the menu opens.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				int checkedId;
				switch (getRepeatMode())
				{
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// Cleared after every result, granted or not, so a stale position is never reused.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// After returning, an expanded playlist is expanded again, while a saved one is reloaded
		// if it is under 24 hours old.
		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus status = Audio276301_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read live from the open dialog, since it is not tracked while the
		// user scrolls.
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

    @Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding, which would
		// overwrite it.
		if (playlistExpandable)
		{
			// Unless the playlist is being reloaded
			if (!Audio276301_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		if (blinker != null)
		{
			blinker.stop();
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		
		// Both flags are cleared so that the next onStart binds again.
		if (serviceBound || bindingInProgress) {
			unbindService(audioConnection);
			serviceBound = false;
			bindingInProgress = false;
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
		
		// Nulled so they are looked up again after restart.
		titleView = null;
        seekBar = null;
		
		hideRefreshProgress();
	}

	@Override
    protected void onToolbarSwatchReady(int color, int defaultColor) {
    	// -1 means no swatch color: the controls keep their background, but the theme colors are
    	// still applied with the default color.
    	if (color != -1) {
    		toolbarColor = color;
    		LinearLayout mediaControls = (LinearLayout)findViewById(R.id.music_controls);
    		if (mediaControls != null)
    		{
    			mediaControls.setBackgroundColor(toolbarColor);
    		}
    	}
        applyThemeColors(defaultColor);
    }

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Created with the activity on its thread; showTrackInfo and onPrepareDialog post dialog work
	 * to it.
	 */
	private final Handler handler = new Handler();

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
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
	 * LOADED and EXPANDED both adopt the manager's playlist, give it the saved repeat and shuffle
	 * modes, sync it to the service and redraw. Only LOADED saves it again and restores the seek
	 * bar and blinking; only EXPANDED hides the progress spinner. NOT_LOADED falls back to
	 * expansion, and SAVED needs no reaction.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Replace current and restore current position
				boolean playlistSame = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio276301_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();

					// A service that was showing the old playlist is always moved to the new one,
					// even where syncServicePlaylist returned early.
					if (playlistSame) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBar();
					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
				}				
			}
			else if ("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Expand playlist and/or start downloading
				expandPlaylist();
			}
			else if ("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistSame = audioService != null &&
						(audioService.getPlaylist() == null ||
						audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio276301_PlaylistManager.getPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();

					if (playlistSame) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
                }
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev662530.app757573.Audio276301.PlaylistManager.broadcast.ERROR".equals(action)) {
				// A status string that names no PlaylistStatus constant is ignored. Only
				// ERROR_EXPANDING needs a reaction, to stop the spinner.
				String statusStr = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					PlaylistStatus status;
					try {
						status = PlaylistStatus.valueOf(statusStr);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * All service broadcasts are dropped unless the service holds this activity's playlist, so
	 * playback of another playlist never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}
			if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action))
			{
				String stateStr = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
				intent.getIntExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
				// A missing or unknown STATE extra is ignored.
				if (stateStr == null)
				{
					return;
				}
				AudioService.PlaybackState state;
				try {
					state = AudioService.PlaybackState.valueOf(stateStr);
				} catch (IllegalArgumentException e) {
					return;
				}
				
				// Paused shows play and blinks the time; Playing and Preparing show pause and stop
				// blinking, and Preparing also resets the time to 0:00 and takes the title from
				// the service. Stopped resets the seek bar and clears the title unless it already
				// reads no_track.
				switch (state)
				{
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				case Playing:
					updateSeekBar();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Preparing:
					if (audioService != null)
					{
						setTitleText(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					stopBlinking();

					if (seekBar != null)
					{
				        seekBar.setProgress(0);
					}
                    setCurrentTimeText("0:00");
			    	break;
				case Stopped:
					// The service has been stopped or has encountered an error
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						setTitleText("");
					}
					break;
				default:
					break;
				}

				// Every state change redraws the list so row icons follow the playback state.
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
					int position = intent.getIntExtra("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);
			        seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingMessage = intent
						.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. A non-empty text is blanked while the service is
				// stopped and the title is not already no_track.
				if (nowPlayingMessage == null ||
					nowPlayingMessage.length() == 0)
				{
					nowPlayingMessage = getString(R.string.no_track);
				}
				else if (audioService != null &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
						statusText != null && !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingMessage = "";
				}
				setTitleText(nowPlayingMessage);
			}
			else if ("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals(action))
			{
				// No customized handling here
			}
			else if ("com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTitleText(errorMessage);
				}
			}
		}
    }

    /**
     * On connect, a service with no or an empty playlist receives this one without auto-play. If
     * it already holds this playlist, the activity adopts the service's instance so both share one
     * object, and the adapter is pointed at it. A pending start then plays track 0, and the mode
     * indicators are refreshed.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
            	startBlinking();
            }
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
                if (playlistPending) {
                    playTrackAt(0);
                    playlistPending = false;
                }
			}
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;
            // The cache is loaded from its data file as soon as the service is connected.
            cacheService.loadCache("Audio276301_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

	/**
	 * Reschedules itself once per second only while the service is playing; a position of -1 shows
	 * 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null)
			{
			    // Update time
			    if (seekBar != null) {
					int seekPosition = audioService.getPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}
				    if (audioService.isPlaying())
				    {
						seekBar.postDelayed(progressUpdater, 1000);
				    }
			    }
			}
		}
	};

}
