/*
 * Shows a fixed audio playlist in a RecyclerView, with play, pause, previous, next, seek, shuffle
 * and repeat controls that drive a separately running AudioService. Commands go to the service as
 * start-service intents. Progress and state come back through broadcasts and polling while the
 * service is bound. The playlist is either built directly from resource arrays, or loaded or
 * expanded by Audio276247_PlaylistManager, which answers with broadcasts and a static playlist
 * hand-off; each result is pushed into the service when it plays this list. onStart binds the
 * service and registers the receivers, and onStop undoes both, so everything that touches
 * audioService or the views expects to run between those two calls. Shuffle and repeat modes are
 * kept in a private SharedPreferences file, and the context menu leads to sharing, track-info
 * dialogs and a chain of settings and storage permission requests before a ringtone is set.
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

public class Audio276247
extends MivorioActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean verbose = true;

	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * screen can be reached.
	 */
	private static MivorioActivity.ParentLookup parentLookup = new MivorioActivity.ParentLookup();

	/**
	 * Inflated content of the track-info dialog (id 2), created in onCreateDialog; onPrepareDialog
	 * fills it and onSaveInstanceState reads its scroll offset from it.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, saved across re-creation and reapplied after
	 * layout when a description is shown; showTrackInfo resets it to 0 for a new track.
	 */
	int trackInfoScrollY;
	/**
	 * Text fields shown by the track-info dialog; showTrackInfo fills them, and
	 * onSaveInstanceState and onCreate carry them across re-creation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched while the progress dialog (id 3) is up; it is saved as
	 * a parcelable so onCreate can tell that the dialog was pending, and it is cleared when the
	 * fetch ends or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata fetch. The progress dialog's cancel listener and onDestroy cancel it,
	 * and showTrackInfo drops the reference once results arrive.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by hasNewErrorText: a live stream's status page is fetched only when its URI
	 * differs from this value. It is volatile because fetch results may arrive on another thread,
	 * and it is saved under its own key in the instance state.
	 */
	volatile String lastFailedUrl;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing so it survives
	 * re-creation; the Stopped and now-playing handlers compare it with the no_track string.
	 */
	private String statusText;
	/**
	 * True when the track arrays need Audio276247_PlaylistManager to expand them; it decides
	 * whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once both the playlist and the service are ready;
	 * onServiceConnected or refreshTrackList clears it after acting.
	 */
	private boolean pendingAutoScroll;
	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
	 * onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action from the options menu; it stays null until onCreateOptionsMenu runs, or
	 * when that action is removed.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation requested before the menu existed, so that onCreateOptionsMenu
	 * can start it; it is also saved across re-creation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh menu action is kept; it is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog (id 2) is open; its OK and cancel handlers clear it, and
	 * onCreate uses it to force a fresh playlist load.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;
	/**
	 * Starts at -1; it is passed to DefaultNames.getName when a share label has to fall back to a
	 * default name.
	 */
	int contextItemIndex = -1;
	private CacheSession cacheSession;
	/**
	 * The context menu group (1 ringtone, 2 notification, 3 alarm) and the track index waiting on
	 * a permission grant or the write-settings screen; -1 in both means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	private AudioService audioService;
	/**
	 * Overwritten in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private CacheStateTask cacheTask;
	private Toast toast = null;
	/**
	 * Both colours are replaced by applyThemeColor, which onCreate and onToolbarSwatchReady call,
	 * before the indicators are tinted.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound turns true once onServiceConnected runs. bindRequested is set before
	 * bindService, so onStart and playTrackAt do not bind twice while a connection is pending;
	 * onStop unbinds if either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Each starts false. The matching context menu entries, and the share item in the options
	 * menu, are offered only when the flag is true.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = false;
	private boolean shareMenuEnabled = false;
	/**
	 * Visibility the blink runnable applies on its next tick; it flips on every tick.
	 */
	private boolean blinkVisible = false;
	private int toolbarSwatchColor;
	/**
	 * Created when the activity is constructed, so posted runnables run on the UI thread; dialog
	 * changes that must wait until the current callback returns are posted here.
	 */
	private final Handler handler = new Handler();
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set by cacheConnection. When audioCacheService is null, the download and delete paths send
	 * intents to AudioCacheService instead of calling it directly.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * Display rotation read in onCreate; -1 until then, or if no display is available.
	 */
	private int rotation = -1;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Registered in onStart for SetRingtoneService's success and error actions; neither branch
	 * acts on the broadcast.
	 */
	public class SetRingtoneReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is the only part of the intent that is read.
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Handles broadcasts from the AudioService
	public class AudioServiceReceiver
	extends BroadcastReceiver {
		/**
		 * Turns AudioService broadcasts into updates of the title, buttons, seek bar and blink
		 * state.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is dropped unless the service's playlist is this activity's
			// playlist, so playback started from another screen leaves these controls alone.
			if (isServicePlayingPlaylist()) {
				if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
					intent.getIntExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
					// A missing state extra, or one that is not a PlaybackState constant name, is
					// ignored.
					if (stateString == null) {
						return;
					}
					AudioService.PlaybackState state;
					try {
						state = AudioService.PlaybackState.valueOf(stateString);
					} catch (IllegalArgumentException e) {
						return;
					}
					// valueOf above guarantees state is a real constant, so only these four cases
					// change the UI.
					switch (state) {
					// Preparing resets progress to 0:00 and shows the pause button before the
					// duration is known.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								// Stop blinking and show the current time again
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						// Update track info and progress
						updateSeekBar();
						updatePlayPauseButtons(true);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								// Stop blinking and show the current time again
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused keeps the buttons in the play state and makes the current time blink
					// until playback resumes or stops.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					// seekBar is looked up again here because onStop clears the cached reference.
					case Stopped:
						// Reset play, pause buttons and track progress.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null) {
							if (currentTimeView != null) {
								// Stop blinking and show the current time again
								blinkTimer.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
						}
						// The title is blanked on stop, except when it already shows the no_track
						// message, which stays visible.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					default:
						break;
					}
					// Refresh list to show updated title and play state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED".equals(action)) {
					// Update the track progress
					if (seekBar != null) {
						// The position is in the same units as the seek bar maximum set from
						// getDuration, so it can be applied directly and formatted for the label.
						int seekPosition = intent.getIntExtra("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// A null or empty text becomes the no_track message. Any other text is blanked
					// while the service is stopped and the title shows something other than
					// no_track, which matches the Stopped handler above.
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else {
						if (audioService != null &&
								audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
								statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action)) {
					// Error broadcasts replace the title with the message; a broadcast without a
					// message is ignored.
					String message = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
	}

	/**
	 * Ignores every broadcast it receives.
	 */
	public class AudioCacheServiceReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Receives Audio276247_PlaylistManager results. Loaded and expanded playlists replace the
	 * field and are pushed to the service; a missing saved playlist starts an expansion.
	 */
	public class PlaylistManagerReceiver
	extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares against the old list: true
				// when the service has no playlist or plays the one being replaced, and in that
				// case the service is switched to the new list below.
				boolean transferState = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Carry over the saved playlist modes.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode listMode = loadShuffleMode();
				// The manager passes the result through a static slot, not the intent; a null
				// there leaves the current playlist untouched.
				Playlist loadedPlaylist = Audio276247_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = listMode;
					// playlist already holds the new list here, so syncServicePlaylist's
					// comparison against the field compares the service's list with the new one.
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					// Save the new playlist.
					savePlaylist();
					if (transferState) {
						// Make it the current playlist and reset position.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Seek bar, title and buttons are refreshed against the new list, and blinking
					// resumes if the service is paused on it.
					updateSeekBar();
					if (audioService != null && isServicePlayingPlaylist() &&
							audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No playlist is saved yet.
				expandPlaylist();
			} else if ("com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same hand-over as PLAYLIST_LOADED, without savePlaylist, because expandPlaylist
				// already asks the manager to save after expanding; the refresh animation stops
				// whether or not a playlist came back.
				boolean transferState = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// Carry over the saved playlist modes.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode listMode = loadShuffleMode();
				Playlist loadedPlaylist = Audio276247_PlaylistManager.getPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = listMode;
					syncServicePlaylist(playlist);
					refreshTrackList();
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					if (transferState) {
						// Make it the current playlist and reset position.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, ending the refresh animation; a missing or
				// unknown status is ignored.
				String statusName = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// A status extra that is not a PlaylistStatus constant name is ignored.
					PlaylistStatus status;
					try {
						status = PlaylistStatus.valueOf(statusName);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			// The binder carries a reference to the service object, and get() on it yields the
			// service that later calls talk to directly.
			audioService = (AudioService) ((ServiceBinder) localBinder).serviceReference.get();
			serviceBound = true;

			// The seek bar needs the service, so it is brought up to date as soon as the
			// connection exists.
			updateSeekBar();

			// If the current track is paused, start the blink timer.
			if (isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Update playlist from service.
			if (playlist != null && audioService != null) {
				// An empty service takes this playlist without autoplay. A service already on an
				// equal playlist lends its instance, so both share the current index and state,
				// and the adapter is pointed at it. A service on a different playlist is left
				// alone.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Set our playlist to make it current
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// An auto-play requested before the service connected is carried out now, starting
				// from the first track.
				if (pendingAutoScroll) {
					playTrackAt(0);
					pendingAutoScroll = false;
				}
			}

			updateShuffleIndicator(loadShuffleMode());
			updateRepeatIndicator(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// audioService keeps its last value here; only the flag records the loss of the
			// connection.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder localBinder) {
			// Once connected, the cache service is asked to save its state under this activity's
			// cache file name.
			audioCacheService = (AudioCacheService) ((ServiceBinder) localBinder).serviceReference.get();
			cacheBound = true;
			audioCacheService.requestSave("Audio276247_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// cacheSession is dropped with the connection.
			cacheBound = false;
			cacheSession = null;
		}
	};

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		// Runs once per BlinkTimer tick and alternates the current-time label between visible and
		// invisible; stopping the timer elsewhere is always followed by forcing it visible.
		@Override public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Starts the track at index. The local current index is set first even when nothing else
	 * happens. Playing requires both an adapter item at that index and a bound service; the
	 * playlist is then pushed to the service and a play intent carries the index.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			// Make sure the playlist is current
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(index) : null);
		if (item != null && audioService != null) {
			// Propagate playlist to service and reset position
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			// The service's own play action and class are used, so the intent reaches the same
			// service instance the activity is bound to.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			// Indicate which track should start playing
			intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached view makes updateSeekBar refresh the title from the service,
			// because it sets the title only when this reference is null.
			trackTitleView = null;
			// If the service is not bound yet, binding uses the same intent and onServiceConnected
			// later calls updateSeekBar; otherwise the seek bar is refreshed right away.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Expanding the refresh item's action view shows the progress animation. Without a menu yet,
	 * the request is remembered and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also drops any remembered request, so a later menu creation does not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Builds the event name "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Without a title the URI is used alone, with no metadata or remote suffix. With a title,
	 * present metadata is joined. For example, title "Song", artist "A", year "1999" and remote
	 * URI "u" give "Song (A, 1999) u". A non-empty label is wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item) {
		// Result for a null item, or for an item with neither title nor URI, which makes the
		// method return "".
		String trackLabel = "";
		if (item != null) {
			String title = item.title;
			// Without a title the URI stands alone; metadata and the remote suffix apply only in
			// the titled branch.
			if (title == null || title.length() <= 0) {
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					trackLabel = item.uri;
				}
			} else {
				trackLabel = title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasArtist || hasAlbum || hasYear) {
					trackLabel += " (";
					// Present parts are joined with ", " in the order artist, album, year; for
					// example, album "B" and year "2000" with no artist give "Title (B, 2000)".
					if (hasArtist) {
						trackLabel += artist;
						if (hasAlbum) {
							trackLabel += ", " + album;
						}
						if (hasYear) {
							trackLabel += ", " + year;
						}
					} else {
						if (hasAlbum) {
							trackLabel += album;
							if (hasYear) {
								trackLabel += ", " + year;
							}
						} else {
							if (hasYear) {
								trackLabel += year;
							}
						}
					}
					trackLabel += ")";
				}
				// Remote items also carry their URI, so the shared text points to the stream.
				if (item.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += item.uri;
				}
			}
		}
		// Any label is wrapped in the listening_to format; an empty label stays empty so callers
		// can choose a default.
		return (trackLabel.length() > 0) ? getString(R.string.listening_to, trackLabel) : "";
	}

	/**
	 * Ignores null or empty messages and reuses one Toast, so a new message updates the same
	 * toast.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and then retitled for each message.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The label is looked up lazily and cached; if the layout lacks it, the call does nothing.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. The bar is enabled
	 * only while the service plays this playlist. A position or duration of -1 shows 0:00, and
	 * while playing it starts the once-a-second progressUpdater loop.
	 */
	private void updateSeekBar() {
		// Looked up on every call because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				// Without a current track the bar stays enabled but empty, and its maximum is left
				// unchanged.
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						// Show the current track.
						setTrackTitle(audioService.getNowPlayingText());
					}
					// For example, a position of 65000 with a duration of 180000 sets progress to
					// 65000 of a 180000 maximum, and the labels come from TimeFormatter.
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A fresh listener is installed on each call; it reads audioService when it fires,
				// not when it is installed.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only drags by the user seek, so the setProgress calls made by broadcasts
						// and polling do not feed back into seekTo; the label follows the drag
						// even when the service plays another list.
						if (fromUser && audioService != null) {
							if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				// Buttons follow the service's real playing state rather than a broadcast.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Polls the position once a second and reposts itself only while the service reports playing,
	 * so the loop ends by itself on pause or stop, or when seekBar has been cleared.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Each run schedules at most one follow-up.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * True only when a service is bound, a playlist exists and Playlist.isSameAs matches them;
	 * almost every control decision depends on this check.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Asks the cache service for the file path of uri and checks that the file exists on disk;
	 * false when the cache service is unbound or uri is null or empty.
	 */
	private boolean isCachedFilePresent(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0 &&
				new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Exactly one of play and pause is visible. Pause is shown only when isPlaying is true and the
	 * service is playing this playlist, so playback of another list shows play.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingLocalPlaylist = isPlaying && isServicePlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingLocalPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingLocalPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes, which the adapter can report for no position, are ignored.
		if (index >= 0) {
			playTrackAt(index);
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onBackPressed() {
		// Default back behaviour.
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// Routes clicks from the control bar. Play, pause and stop act only while the service is
		// bound. Previous and next fall back to moving the local playlist when the service plays
		// something else.
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				// Play first pushes this playlist to the service, so the index sent below refers
				// to the right list.
				if (audioService != null) {
					// Propagate playlist to service to ensure they are in sync.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Indicate which track should start playing
					int index = 0;
					// With no playlist the index stays 0, so the first track is requested.
					if (playlist != null) {
						index = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", index);
					// The player type extra is always 0 here; playerType is not consulted.
					intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				// Pause and stop go to the service even when it is playing another playlist.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this list it moves to the previous track itself;
				// otherwise only the local index moves and the list is redrawn, without starting
				// playback.
				if (isServicePlayingPlaylist()) {
					// Go to previous track
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					// Update the recyclerView to show the new track
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
				}
			} else if (id == R.id.next) {
				if (isServicePlayingPlaylist()) {
					// Go to next track
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					// Skip to next track
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					// Update the recyclerView to show the new track
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The toggle reads the saved mode rather than the playlist field, so it flips
				// whatever was last persisted.
				Playlist.ShuffleMode mode = loadShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS and back to OFF, with a toast
				// for each step.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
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
	 * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
	 * indicator, persists the mode and shows an optional toast. Turning shuffle off only changes
	 * the mode and leaves the current order as it is.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled again only when its order differs from the local
				// one, so a shared or identically ordered list is not shuffled twice.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		// Track the setting across restarts
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
		// Stored under PLAYLIST_MODE as the constant name, which loadShuffleMode parses with
		// valueOf; commit writes synchronously.
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		// Options-menu callers pass null, which skips the toast.
		if (message != null && message.length() > 0) showToast(message);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Updates the service, the local playlist, the indicator and the saved REPEAT_MODE value;
		// a null message means no toast.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		// Track the setting across restarts
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Active shuffle is tinted with primaryColor and inactive with secondaryColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			// The SHUFFLE case only retints, keeping the drawable already on the button.
			case SHUFFLE:
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS uses the normal icon in the active
	 * colour, and OFF uses it in the inactive colour.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			// The OFF name is the default when nothing is saved. valueOf needs the stored text to
			// be a RepeatMode constant name, which is all setRepeatMode writes.
			repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		// Without a saved setting, carry over the playlist's or service's setting.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode listMode = null;
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			// Parsed the same way as REPEAT_MODE, with SEQUENTIAL as the default when the key is
			// missing.
			listMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// Without a saved setting, carry over the playlist's or service's setting.
		if (listMode == null) {
			if (playlist != null) {
				listMode = playlist.shuffleMode;
			} else if (audioService != null) {
				listMode = audioService.getShuffleMode();
			} else {
				listMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return listMode;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		// Invalid indexes produce an empty menu. The item id of each entry carries the track
		// index, and the group id encodes the action, which onContextItemSelected decodes.
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Group 6 opens the track-info flow.
				menu.add(6, index, Menu.NONE,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also requires a phone; hasTelephony treats a missing
			// TelephonyManager as having one.
			if (ringtoneEnabled && hasTelephony()) {
				// Show the phone ringtone option
				menu.add(1, index, Menu.NONE,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				// Show the notification sound option
				menu.add(2, index, Menu.NONE,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				// Show the alarm sound option
				menu.add(3, index, Menu.NONE,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				// Show the share option
				menu.add(4, index, Menu.NONE,
						R.string.audio_context_menu_share);
			}
		}
	}

	private void requestWriteSettingsPermission(int type, int index) {
		// Remembers the action and track, then asks the user. Confirming opens the system
		// write-settings screen with request code 50, which onActivityResult uses to resume the
		// chain; declining or cancelling clears the pending state.
		pendingRequestCode = type;
		pendingItemIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// Show settings to allow the user to give us permission
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
							// The result arrives in onActivityResult, which rechecks the
							// permission before going on to the storage request.
							startActivityForResult(intent, 50);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
	}

	private boolean canWriteSettings() {
		// Always available below API 23.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Any phone type except PHONE_TYPE_NONE counts as telephony.
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		// The item id is the track index set in onCreateItemContextMenu; -1 goes straight to the
		// superclass.
		int index = item.getItemId();
		if (index != -1) {
			int groupId = item.getGroupId();
			// Groups 1 to 3 set sounds, 4 shares, 6 shows track info, 11 to 13 manage downloads,
			// 14 and 15 play, 16 to 18 pause, stop or restart, and 19 deletes from the cache.
			switch (groupId) {
			case 1:
				// Ringtone requested
				if (ringtoneEnabled) {
					// Setting a sound needs the write-settings permission first; once it is
					// granted, storage permission is requested next, and setRingtone runs at the
					// end of that chain.
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
						break;
					}
					requestWriteSettingsPermission(1, index);
				}
				break;
			case 2:
				// Notification sound requested
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
						break;
					}
					requestWriteSettingsPermission(2, index);
				}
				break;
			case 3:
				// Alarm sound requested
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
						break;
					}
					requestWriteSettingsPermission(3, index);
				}
				break;
			case 4:
				// Share requested
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem contextItem = playlist.getItem(index);
						if (contextItem != null) {
							String trackLabel = buildTrackLabel(contextItem);
							// An empty label falls back to a default name, so the share text is
							// never empty.
							if (trackLabel.length() == 0) {
								// Use our default name if there isn't a label.
								trackLabel = getString(R.string.listening_to,
										DefaultNames.getName(this, contextItemIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						// Show track info.
						pendingTrackItem = audioItem;
						// Showing dialog 3 makes onPrepareDialog start the metadata fetch for
						// pendingTrackItem.
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download to phone and start playing.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					// Only downloadable, non-live items are fetched. A bound cache service is
					// called directly; otherwise a DOWNLOAD intent with the same URI and autoplay
					// flag starts AudioCacheService.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, true);
						} else {
							Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", true);
							startService(intent);
						}
						analyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// Download to cache only.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						// Same path as group 11, but with autoplay off, so the file is only
						// cached.
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri, false, false);
						} else {
							Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				playTrackAt(index);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrackAt(index);
				analyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only when the chosen row is the current track of the list the
				// service is playing.
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean update = false;
					// For the current track, playback restarts at 0 and its cache progress resets.
					// For another track only the cache progress resets, which needs the cache
					// service. The list redraws when anything changed.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						// Restart the current track from the beginning.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							// Reset the cache progress.
							audioCacheService.setProgress(playlist.getUri(index), 0);
						}
						update = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(index), 0);
							update = true;
						}
					}
					if (update) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						// Remove the audio from the cache and local storage.
						if (audioCacheService != null) {
							// Deletion uses the bound service, or otherwise a DELETE intent naming
							// the same URI.
							audioCacheService.deleteItem(audioItem.uri);
						} else {
							Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups return the superclass result directly and skip the handled flag
				// below.
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		// The request codes are the context menu groups 1 to 3. The track comes from
		// pendingItemIndex, because the callback returns only the code; an empty result array
		// means the request was cancelled.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case 3: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// Pending state is cleared after every result, granted or not.
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// The result code from the settings screen is not consulted; write permission is rechecked
		// directly, and the chain continues only if it is granted and a request is still pending.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingItemIndex != -1) {
					requestStoragePermission(pendingRequestCode, pendingItemIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void requestStoragePermission(int requestCode, int index) {
		// Stored before any dialog, so the confirm listener and onRequestPermissionsResult can
		// find the action and track.
		pendingRequestCode = requestCode;
		pendingItemIndex = index;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user; the request is made
				// if the user agrees.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						case DialogInterface.BUTTON_POSITIVE:
							// The stored request code is reused as the permission request code, so
							// onRequestPermissionsResult can tell which sound type to set.
							ActivityCompat.requestPermissions(Audio276247.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingRequestCode);
							break;
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingItemIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			// Already granted: the sound is set at once and the pending state is cleared, with no
			// callback involved.
			switch (requestCode) {
			case 1:
				setRingtone(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(index, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestCode = -1;
			pendingItemIndex = -1;
		}
	}

	private void setRingtone(int index, int type) {
		// Sets the sound only when external storage is mounted, the index is valid and the item is
		// not a live stream; a ringtone also needs telephony. Every refusal shows a toast naming
		// the sound type.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem contextItem = null;
				if (playlist.isValidIndex(index)) {
					contextItem = playlist.getItem(index);
				}
				if (contextItem != null) {
					if (contextItem.source.isLiveStream()) {
						// Unable to set live streams
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The work runs in SetRingtoneService, which gets the item, the playlist
						// folder and the RingtoneManager type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", contextItem);
						intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The same click listener handles both buttons and tells them apart by its which argument;
	 * back or outside taps go to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelByBackOrOutside) {
		// The listeners reset the pending request if the user declines
		// or cancels the dialog.
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, onClickListener)
		.setNegativeButton(android.R.string.cancel, onClickListener)
		.setOnCancelListener(onCancelByBackOrOutside)
		.create().show();
	}

	private String ringtoneTypeName(int type) {
		String s = null;
		switch(type) {
		case RingtoneManager.TYPE_RINGTONE:
			s = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			s = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			s = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types handled above are accepted.
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return s;
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Get the latest copy of the playlist.
		Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.action.LOAD",
				null, this, Audio276247_PlaylistManager.class);
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. A maxAgeMillis of 0
		// forces a reload, while 86400000 accepts a saved copy up to a day old.
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME",
				"Audio276247_playlist.json");
		// Specify the maximum acceptable age of the playlist.
		// Zero forces a reload.
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio276247_PlaylistManager.class);
		// An empty playlist with this activity's id, owner and saved modes is placed in the
		// manager's static slot before startService is called, and the intent names the resource
		// arrays to expand.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio276247/playlist_757573_662530_276247";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		// Playlist modes come from the user's saved settings.
		builder.shuffleMode = loadShuffleMode();
		builder.repeatMode = loadRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio276247_PlaylistManager.setPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio276247_track_files);
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio276247_track_titles);
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio276247_track_descriptions);
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio276247_track_types);
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME",
				"Audio276247_playlist.json");
		// The manager saves after expanding, which is why the PLAYLIST_EXPANDED handler does not
		// call savePlaylist.
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(intent);
		startRefreshAnimation();
	}

	// Hands a newly loaded playlist to the service, keeping the current track if possible.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. When the service already has a list
		// that is neither equal in content to the playlist field nor the same playlist as
		// newPlaylist, it returns early and the service keeps its list.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				// Equal content means the current index can stay as it is; only the playback state
				// is copied below.
				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is trusted only if it still points at the item the
					// service is playing. For example, if index 3 holds another track and the
					// current item sits at 5 in the new list, the index becomes 5, found first by
					// item and then by URI.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// Find the index of the current track by searching using the current track
						// object and URI
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index that was not found (-1) leaves the new list's current index
					// unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list inherits the service's playback state so rows show the right play
				// state.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Set or refresh the service's playlist.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void refreshTrackList() {
		// The adapter is created once and later only swapped to the current playlist. The scroll
		// position saved by saveListPosition is restored from the activity's own preferences,
		// which are separate from the file that holds the modes.
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
						playlist,
						R.layout.audio_list_row_audio276247));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				int listIndex = sharedPreferences.getInt(
						"listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingAutoScroll && playlist != null && audioService != null) {
				boolean matchesLoaded = playlist.isSameAs(audioService.getPlaylist());
				// A pending auto-play starts track 0 only when the service is stopped, or paused
				// on another list; the request is cleared either way.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !matchesLoaded)) {
					playTrackAt(0);
				}
				pendingAutoScroll = false;
			}
		}
	}

	private void applyThemeColor(int swatchColor) {
		// -1 means no swatch colour, so the contrast colour of the toolbar theme's primary colour
		// is used; when the theme attribute is missing, primaryColor keeps its previous value.
		if (swatchColor == -1) {
			// Use the toolbar theme's color.
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
			}
		} else {
			primaryColor = swatchColor;
		}
		// secondaryColor is an inactive shade derived from the theme and primaryColor, used to
		// tint shuffle and repeat when they are off.
		secondaryColor = primaryColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, toolbarTheme), primaryColor);
		}
		// Buttons and time labels use primaryColor. The indicators start in secondaryColor until
		// update*Indicator retints them.
		ImageView icon = (ImageView) findViewById(R.id.play);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
		icon = (ImageView) findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		icon = (ImageView) findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(primaryColor);
		}
	}

	private void setTrackTitle(String title) {
		// Recorded before the view lookup, so the text is saved even without a title view.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the controls, restores saved dialog and status state, then either loads the
		// playlist through the manager or builds it directly from the track arrays.
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio276247_activity_title);

		// The control bar is inflated from a ViewStub; if nothing is inflated, the stub is hidden.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own root id.
			viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if (inflatedView == null) {
				// Hide the stub if its layout can't be inflated.
				viewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		// Assumes the layout contains R.id.recycler.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			// Show track info dialog if it was being displayed before the
			// device configuration change.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Restored under the key that onSaveInstanceState writes.
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			// Reopen the getting track info dialog if it was showing.
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// Either a pending fetch or an open track-info dialog counts as restoring, which
			// forces a fresh playlist load below.
			restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			// The title is restored right away, before the service reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Auto-play is cleared on every creation.
		pendingAutoScroll = false;

		// If the manager is already busy, its result broadcast is awaited instead of starting
		// another request.
		if (!Audio276247_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio276247_track_types,
					R.array.Audio276247_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86400000 ms; a 0 age forces a reload when the track-info
				// dialog was open or pending.
				long maxAgeMillis = 0;
				if (!showingTrackInfo && !restoringTrackInfo) {
					// Accept a saved playlist up to a day old.
					maxAgeMillis = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// A playlist that needs no expansion is built from the arrays on the spot and
				// shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Audio276247/playlist_757573_662530_276247";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
						R.array.Audio276247_track_files,
						R.array.Audio276247_track_titles,
						R.array.Audio276247_track_descriptions,
						R.array.Audio276247_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = loadShuffleMode();
				trackBuilder.repeatMode = loadRepeatMode();
				trackBuilder.ownerClassName = getClass().getName();
				playlist = trackBuilder.build();
				refreshTrackList();
			}
		} else {
			// Playlist is loading or expanding. Wait.
			if (savedInstanceState == null) {
				// The expandable flag is recomputed only on a first launch; after re-creation the
				// saved value is kept.
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio276247_track_types,
						R.array.Audio276247_track_files);
				needRefreshAction = playlistExpandable;
			}
			// A running expansion restarts the refresh animation, deferred until the menu exists
			// if needed.
			if (Audio276247_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)
				getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// Colours start from the toolbar theme until onToolbarSwatchReady supplies a swatch.
		applyThemeColor(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Binds the service and registers three receivers, each only if not already done, then
		// refreshes the seek bar. onStop undoes all of this and nulls the receiver fields so the
		// next onStart registers again.
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
			// The START action with player type 0 is used only for binding; BIND_AUTO_CREATE
			// creates the service if needed.
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerAppReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerAppReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerAppReceiver(playlistManagerReceiver, filter);
			}
		}

		// Before the bind completes this leaves the seek bar disabled; onServiceConnected runs the
		// same refresh again.
		updateSeekBar();
	}

	/**
	 * Background pass that brings cache items in line with the disk and with playback. It returns
	 * a Boolean telling onPostExecute whether the list must redraw. activity must be set before
	 * execute because doInBackground dereferences it.
	 */
	final class CacheStateTask
	extends AsyncTask {

		Audio276247 activity;

		@Override
		protected final Object doInBackground(Object... parm) {
			// Returns true if the adapter should be notified.
			boolean notifyDataSetChanged;

			// With no playlist or no bound cache service, nothing is checked and no redraw is
			// asked for.
			if (activity.playlist != null && activity.audioCacheService != null) {
				// isCaching takes CachePreferences.isAutoDelete(), and isAutoDownloading takes
				// isAutoDownloadEnabled().
				boolean isCaching = CachePreferences.isAutoDelete();
				boolean isAutoDownloading = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean currentTrackInPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another playlist, serviceItem is AudioItem.empty()
					// rather than the service's item.
					AudioItem serviceItem = currentTrackInPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// Update items to reflect current state.
					int size = activity.playlist.size();
					notifyDataSetChanged = false;
					// Each loop stops early once the task is cancelled, for example by onStop.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameAs(serviceItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(uri);
								// If the file is supposed to be downloaded but isn't
								// on the device, update the downloaded flag.
								if (cacheItem.complete && !(isCaching && activity.isCachedFilePresent(uri))) {
									// A complete item keeps its flag only if isCaching is true and
									// its file exists; with isCaching false, every complete item
									// is marked incomplete.
									activity.audioCacheService.setComplete(uri, false);
									notifyDataSetChanged = true;
								}
								// Queued items start downloading when auto-download is on and the
								// item is downloadable and not live; PLAYING or STREAMING marks on
								// a track the service is not playing are reset to STOPPED.
								CacheItem.CacheState itemState = cacheItem.state;
								// Start downloading
								if (isAutoDownloading && itemState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri, false, false);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
										&& (!currentTrackInPlaylist || !isCurrentTrack)) {
									// Marked as playing but not the current track.
									activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
									notifyDataSetChanged = true;
								}
							}
							// The current track is marked STREAMING or PLAYING while playing, or
							// PAUSED while paused; a stopped current track keeps its state.
							if (currentTrackInPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.STREAMING);
										notifyDataSetChanged = true;
									} else {
										activity.audioCacheService.setStatus(uri,
												CacheItem.CacheState.PLAYING);
										notifyDataSetChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(uri,
											CacheItem.CacheState.PAUSED);
									notifyDataSetChanged = true;
								}
							}
						}
					}
				} else {
					// Just update download status.
					int size = activity.playlist.size();
					notifyDataSetChanged = false;
					// Without the audio service, only the complete flags are checked, using the
					// same rule as above.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri)
									&& activity.audioCacheService.getItem(uri).complete
									&& !(isCaching && activity.isCachedFilePresent(uri))) {
								activity.audioCacheService.setComplete(uri, false);
								notifyDataSetChanged = true;
							}
						}
					}
				}
			} else {
				notifyDataSetChanged = false;
			}

			// The flag is boxed for the raw AsyncTask result type.
			return new Boolean(notifyDataSetChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object parm) {
			// Runs on the UI thread; the list redraws only if the task was not cancelled and
			// something changed.
			Boolean notifyDataSetChanged = (Boolean) parm;
			if (!isCancelled() && notifyDataSetChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	protected void onResume() {
		// Default resume behaviour.
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to an expandable list, EXPANDED status triggers a new expansion and SAVED
		// reloads with a one-day age limit; any other status does nothing.
		if (playlistExpandable) {
			// An update might be ready.
			AdManager.refresh();
			PlaylistStatus status = Audio276247_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the scroll position on every pause, so refreshTrackList can restore it.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when expandable and not already being saved by the manager.
		if (playlistExpandable &&
				!Audio276247_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}
		// Cancelling stops the background loop at its next isCancelled check and suppresses the
		// redraw.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinds if a bind was requested or completed and resets both flags, so onStart binds
		// again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Blinking stops and the time is left visible while the screen is hidden.
		if (blinkTimer != null) {
			blinkTimer.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		// Receivers are unregistered and nulled, which lets onStart register fresh ones.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clear view references.
		trackTitleView = null;
		// updateSeekBar and setTrackTitle look these views up again after a restart.
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * True for any non-null text that differs from lastFailedUrl, and false for null.
	 */
	private boolean hasNewErrorText(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the dialog, track-info and status state that onCreate reads back.
		super.onSaveInstanceState(outState);
		// Saved only while a fetch is pending; onCreate treats its presence as a pending progress
		// dialog.
		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// Scroll is read only while the track-info dialog is showing; otherwise the last stored
		// offset is not written.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Only called for a configuration change.
		retainingInstance = true;
		// Signals that the instance is being recreated for a configuration change.
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {
		// Do nothing.
	}

	@Override
	protected boolean isParentReachable() {
		// Uses the shared lookup with the key "material".
		return parentLookup.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of possible parent activities, read from a string array resource.
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		// Inflates this screen's main layout.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio276247_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
		// A swatch colour of -1 leaves the control bar background unchanged, and a title colour of
		// -1 makes applyThemeColor fall back to the toolbar theme.
		if (swatchColor != -1) {
			toolbarSwatchColor = swatchColor;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}
		applyThemeColor(swatchTitleColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share item is kept and shown as an action with an icon only when shareMenuEnabled is
		// set. The refresh item is kept only when needRefreshAction is set, and a remembered
		// refresh animation is started now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				// Resume the progress animation in case the expansion
				// started before the menu was created.
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The superclass overload receives the inflater, the menu and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onDestroy() {
		// A running metadata fetch is cancelled and references to the item and the service are
		// dropped.
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// Dialog 2 shows track info and clears showingTrackInfo when closed. Dialog 3 is an
		// indeterminate progress dialog whose cancellation stops the fetch and removes it.
		Dialog dialog = null;
		switch(dialogId) {
		case 2:
			// Track info
			trackInfoView = LayoutInflater.from(this)
			.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			// Getting track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// removeDialog is used rather than dismiss, so the next showDialog(3) builds a fresh
			// dialog and runs onPrepareDialog again.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		// For dialog 2, the fields are filled from the trackInfo strings. For dialog 3, the fetch
		// for pendingTrackItem starts, so each showDialog(3) launches a new fetch.
		super.onPrepareDialog(dialogId, dialog);
		switch(dialogId) {
		case 2:
			// The fields are filled only while the dialog is flagged as showing.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView =
							(TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}
					View headingView = trackInfoView.findViewById(R.id.artist_heading);
					View lineView = trackInfoView.findViewById(R.id.artist_line);
					textView =
							(TextView) trackInfoView.findViewById(R.id.artist_text);
					// Artist, album, year, status and description each show their heading, rule
					// line and text only when non-empty, and otherwise hide all three.
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.album_heading);
					lineView = trackInfoView.findViewById(R.id.album_line);
					textView =
							(TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.year_heading);
					lineView = trackInfoView.findViewById(R.id.year_line);
					textView =
							(TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineView = trackInfoView.findViewById(R.id.shoutcast_line);
					textView =
							(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					headingView = trackInfoView.findViewById(R.id.description_heading);
					lineView = trackInfoView.findViewById(R.id.description_line);
					textView =
							(TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingView != null) {
							headingView.setVisibility(View.VISIBLE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// The scroll is applied in a posted runnable, after the text has been
							// laid out, so the saved offset can be reached.
							final ScrollView scrollView =
									(ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(
										new Runnable() {
											@Override
											public void run() {
												scrollView.scrollTo(0, trackInfoScrollY);
											}
										});
							}
						}
					} else {
						if (headingView != null) {
							headingView.setVisibility(View.GONE);
						}
						if (lineView != null) {
							lineView.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
			break;
		case 3:
			// A null item means nothing to fetch; the dialog is removed in a posted runnable,
			// after this prepare call returns.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					// Load the stream's status page.
					boolean newHtml = hasNewErrorText(item.uri);
					// A live stream's status page is fetched only when its URI differs from
					// lastFailedUrl; otherwise the dialog opens with an empty result.
					if (newHtml) {
						pendingTrackItem = item;
						TrackInfoFetchTask task = new TrackInfoFetchTask(new Audio276247MetadataListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, LoadResult.empty());
					}
				} else {
					// Non-live items read tags locally, from an asset descriptor for assets or
					// from the URI for local files, and report back through
					// Audio276247TrackInfoListener.
					pendingTrackItem = item;
					TrackInfoListener listener = new Audio276247TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try {
							// Asset paths are prefixed with the playlist folder; for example,
							// folder "music" and URI "a.mp3" open "music/a.mp3".
							String uri = item.uri;
							String path = playlist != null ? playlist.folder : null;
							if (path != null && !"".equals(path)) {
								uri = path + "/" + uri;
							}
							AssetFileDescriptor fd = getAssets().openFd(uri);
							task.execute(fd);
						} catch (IOException e) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// dialog opens with an empty result on the next handler turn.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, LoadResult.empty());
									} });
							}
						}
					} else {
						LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						} });
				}
			}
			break;
		}
	}

	void showTrackInfo(final AudioItem item, final LoadResult result) {
		// The fetch state is cleared at once. The UI work is posted to the handler, since the
		// listeners may call this from another thread.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// Can't use a newline in a resource.
					String lineSeparator = System.getProperty("line.separator");
					// An empty or null result gives only the item title and blank stream status. A
					// real result adds the song after a blank line; for example, title "Radio" and
					// song "Tune" show "Radio", two line separators, then "Tune".
					if (result != null && result != LoadResult.empty()) {
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = item.title +
									lineSeparator + lineSeparator +
									result.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// An online value of 0 gives the offline text and any other value gives
						// the online text, followed by lines for listeners, peak, maximum and
						// bitrate.
						trackInfoShoutcast = "";
						// online 0 selects the offline text. Any other value counts as
						// online.
						String onlineStatusString = getString(
								result.online == 0 ?
										R.string.metadata_status_offline :
											R.string.metadata_status_online
								);
						trackInfoShoutcast += onlineStatusString + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
								getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
								getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
								getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared on every call, and the description comes
					// from the playlist item.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Dialog 2 opens with the scroll reset to the top.
					showingTrackInfo = true;
					showDialog(2);
					hasNewErrorText(item.uri);
				} });
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unhandled items, including the two shuffle items that leave handled false, are also
		// passed to the superclass.
		boolean handled = false;
		switch (item.getItemId()) {
		// Only shows a toast; it does not scroll the list.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first, so refreshTrackList returns to the same place
			// after the expansion.
			saveListPosition();
			expandPlaylist();
			analyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_off:
			// Repeat items need a playlist; without one they fall through to the superclass.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.share: {
			String trackLabel = "";
			// Get the current track, if there is one.
			if (audioService != null &&
					audioService.hasTrack()) {
				// With a service track, the label is the now-playing text unless it is the
				// no_track message, followed by the URI for remote items. Otherwise the playlist's
				// current item is described by buildTrackLabel.
				String trackTitle = audioService.getNowPlayingText();
				if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
					trackLabel = getString(R.string.listening_to, trackTitle);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (trackLabel.length() > 0) {
						trackLabel += " ";
					}
					trackLabel += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackLabel = buildTrackLabel(playlist.getCurrentItem());
			}
			// A default name keeps the shared text from being empty.
			if (trackLabel.length() == 0) {
				// Use our default name if there isn't a label.
				trackLabel = getString(R.string.listening_to,
						DefaultNames.getName(this, contextItemIndex));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			// Stop is reported as handled even without a bound service.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entries that match the saved shuffle and repeat modes, not the
		// playlist fields.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode listMode = loadShuffleMode();
				MenuItem subMenuItem;
				if (listMode == Playlist.ShuffleMode.SEQUENTIAL) {
					subMenuItem = submenu.findItem(R.id.shuffle_mode_off);
				} else {
					subMenuItem = submenu.findItem(R.id.shuffle_mode_on);
				}
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				MenuItem subMenuItem = null;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int subMenuItemId;
				switch (repeatMode) {
				case OFF:
					subMenuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					subMenuItemId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					subMenuItemId = R.id.repeat_mode_all;
					break;
				default:
					subMenuItemId = R.id.repeat_mode_off;
					break;
				}
				subMenuItem = submenu.findItem(subMenuItemId);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private void saveListPosition() {
		// The first fully visible row is stored; NO_POSITION, for example in an empty list, is
		// stored as 0.
		if (layoutManager != null) {
			// Remember the first child that is completely visible.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// The playlist's playback state and current index are stored alongside the
					// position.
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously before onPause returns.
					editor.commit();
				}
			}
		}
	}

	private void savePlaylist() {
		// The manager reads the playlist from its static slot, so it is set just before the SAVE
		// request is started; a null playlist is handed over as null.
		Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276247.PlaylistManager.action.SAVE", null, this, Audio276247_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME",
				"Audio276247_playlist.json");
		Audio276247_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

}
