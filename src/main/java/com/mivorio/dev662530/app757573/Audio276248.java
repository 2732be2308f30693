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
 * The activity is its own listener for the control buttons (onClick), for taps on playlist rows
 * (onItemClick) and for building row context menus (onCreateItemContextMenu), so all three entry
 * points work on the same fields.
 */
public class Audio276248 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * for the "material" style.
	 */
	private static MivorioActivity.ParentLookup parentCheckHelper = new MivorioActivity.ParentLookup();

	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;

	/**
	 * These three receivers are created and registered in onStart only while null, and
	 * unregistered and set back to null in onStop, so a null field means the receiver is not
	 * registered.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Assigned when playerConnection connects and cleared only in onDestroy, so it can still point
	 * at the service after onStop has unbound; serviceBound tracks the live connection.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Set before each bindService call so that onStart does not bind twice and onStop unbinds even
	 * when the connection callback has not arrived yet.
	 */
	private boolean bindingRequested = false;

	/**
	 * Mirror of the title text, kept even when the title view is missing; it is saved in the
	 * instance state and compared against the no_track string to decide whether a stop should
	 * blank the title.
	 */
	private String statusText;

	// Current playlist, for reference. The copy inside the AudioService is the
	// one that gets played. If this is updated from a saved playlist, we will
	// have to re-order and possibly update its PlayState, then update the
	// AudioService's copy.
	private Playlist playlist;

	// Whether the share action is shown in the options menu.
	private boolean shareMenuVisible = false;

	/**
	 * Only set while the menu keeps the refresh item; startProgressWhenReady remembers a request
	 * to show the refresh progress that came before the menu existed, and onCreateOptionsMenu
	 * replays it.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;

	/**
	 * Filled in by cacheConnection; while it is null the context-menu cache actions fall back to
	 * sending intents to AudioCacheService instead of calling it directly.
	 */
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheSession cacheSession;
	/**
	 * Cancelled and dropped in onStop; its doInBackground reads this activity's fields from a
	 * worker thread.
	 */
	private CacheStatusTask statusTask;

	// Posts track info results to the UI thread.
	private final Handler handler = new Handler();
	/**
	 * The running metadata fetch for the info dialog; it is cancelled when the progress dialog is
	 * cancelled or the activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	/**
	 * True while the info dialog (id 2) is open; onPrepareDialog fills that dialog only when this
	 * is set, and the flag survives recreation through the saved state together with the
	 * description scroll offset in trackInfoScrollY.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;

	/**
	 * Decides whether the refresh item stays in the options menu. refreshPending, when set, makes
	 * the next playlist refresh or service connection start track 0, and is then cleared.
	 */
	private boolean needRefreshAction;
	private boolean refreshPending;
	/**
	 * True when the playlist comes from the manager service rather than straight from the resource
	 * arrays; it gates reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Holds the display rotation read in onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	/**
	 * Resource key handed to DefaultNames.getName to build the share text when a track yields no
	 * description.
	 */
	int default_res = -1;

	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Tint for active controls and accent tint for inactive ones; applyColorTheme replaces both,
	 * and the icon updaters read them.
	 */
	private int primaryColor = -536870913;
	private int accentColor = -536870913;
	/**
	 * Background colour for the music controls, taken from the toolbar swatch in
	 * onToolbarSwatchReady.
	 */
	private int toolbarColor;

	// Related to requesting the write settings permission.
	private int pendingRequestType = -1;
	/**
	 * The track row that a pending ringtone, notification or alarm request applies to; -1 means no
	 * request is pending, and each path that ends a request resets both this and
	 * pendingRequestType to -1.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Each flag gates both adding its context-menu entry and acting on that entry in
	 * onContextItemSelected.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;

	private boolean shareAllowed = false;

	/**
	 * Created once and reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	/**
	 * Texts shown by the info dialog; each section is hidden when its string is null or empty.
	 * They are saved across recreation so a reopened dialog shows the same info.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose info the progress dialog should fetch; it is saved as a Parcelable, so a
	 * recreated activity restarts the fetch when dialog 3 is shown again.
	 */
	AudioItem pendingTrackItem;
	/**
	 * URL compared by isNewBadHtml to skip a metadata fetch; volatile, so a write from another
	 * thread is seen by the UI thread.
	 */
	volatile String lastFailedUrl;

	// Constant flags.
	private static boolean isPlaybackTraced() {
		return true;
	}

	private static boolean isSeekTraced() {
		return false;
	}

	private static boolean isTextTraced() {
		return true;
	}

	/**
	 * Its result is passed to audioService.setAutoPlay when the service connects, so auto-play
	 * stays off there; the other calls discard the result.
	 */
	private static boolean isCacheMode() {
		return false;
	}

	/**
	 * True only when the cache service is connected, the URI is non-empty and the file the cache
	 * maps it to exists on disk; it touches the file system and is called from CacheStatusTask's
	 * worker thread.
	 */
	private boolean isCachedFile(String uri) {
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Builds share text from the title, then album, artist and year in brackets joined by commas,
	 * skipping empty ones; for example title "Song", album "Live" and year "2001" give "Song
	 * (Live, 2001)". Remote items get a space and their URI appended. Without a title only the URI
	 * is used. The result is wrapped in the listening_to string, or is "" when nothing was found,
	 * which callers replace with a default name.
	 */
	private String describeTrack(AudioItem item) {
		String description = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					description = title + " (";
					if (hasAlbum) {
						description += album;
						if (hasArtist) {
							description += ", " + artist;
						}
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasArtist) {
						description += artist;
						if (hasYear) {
							description += ", " + year;
						}
					} else if (hasYear) {
						description += year;
					}
					description += ")";
				} else {
					description = title;
				}
				if (item.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					description = item.uri;
				}
			}
		}
		return (description.length() > 0) ? getString(R.string.listening_to, description) : "";
	}

	/**
	 * Returns "audio_event"; the callers here ignore the result.
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its label for error toasts; any other value throws
	 * IllegalArgumentException, so callers must pass one of the three types.
	 */
	private String getTypeName(int ringtoneType) {
		final String typeName;
		if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			typeName = getString(R.string.ringtone);
		} else if (ringtoneType == RingtoneManager.TYPE_NOTIFICATION) {
			typeName = getString(R.string.notification_sound);
		} else if (ringtoneType == RingtoneManager.TYPE_ALARM) {
			typeName = getString(R.string.alarm_sound);
		} else {
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	/**
	 * Storage step of setting a track as a system sound, entered once write-settings access is
	 * confirmed. The type and track are kept in fields because the answer can come back in a later
	 * callback, and the type doubles as the permission request code that
	 * onRequestPermissionsResult maps back to a sound type. When storage access is already granted
	 * the track is set at once and the pending fields are cleared.
	 */
	private void requestStoragePermission(int requestType, int selectedTrack) {
		pendingRequestType = requestType;
		pendingTrackIndex = selectedTrack;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When the platform asks for a rationale, the user sees it first and the system
			// request follows only the OK button; declining or cancelling forgets the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Both dialog buttons share this listener, so it switches on which button was
				// pressed.
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Audio276248.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestType = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelLIstener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						clickListener, cancelLIstener);
			} else {
				ActivityCompat
						.requestPermissions(
								this,
								new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
								requestType);
			}
		} else {
			// Request types 1 to 3 stand for ringtone, notification and alarm.
			switch (requestType) {
			case 1:
				setTrackAs(selectedTrack, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAs(selectedTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAs(selectedTrack, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Before API 23 the result is true without a check; from API 23 Settings.System.canWrite
	 * reports whether the user has granted write-settings access in system settings.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Explains the need for write-settings access and, on OK, opens the system screen for this
	 * package with request code 50. onActivityResult picks up that code, rechecks canWriteSettings
	 * and continues with requestStoragePermission using the stored type and track, so
	 * write-settings access is asked for before storage access.
	 */
	private void requestWriteSettingsPermission(int requestType,
			int selectedTrack) {
		pendingRequestType = requestType;
		pendingTrackIndex = selectedTrack;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingRequestType = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelLIstener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(this.getString(R.string.write_settings_permission_request),
				clickListener, cancelLIstener);
	}

	/**
	 * Asks the manager service to load the saved playlist JSON, passing maxAgeMillis on to it; the
	 * answer arrives as PLAYLIST_LOADED, which installs the playlist, or PLAYLIST_NOT_LOADED,
	 * which falls back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent(
				"com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.action.LOAD", null, this,
				Audio276248_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276248_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * True when the URL is non-null and differs from lastFailedUrl; while lastFailedUrl is null
	 * every non-null URL counts as new. onPrepareDialog uses this to choose between fetching
	 * stream metadata and opening the dialog at once.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * The reference comparison means only the exact object returned by LoadResult.empty()
	 * counts as no metadata. With metadata the title gains the song on the air, e.g.
	 * "Radio\n\nSong". A nonzero status counts as online. Artist, album and year are cleared
	 * because streams give none.
	 */
	private void fillTrackInfo(AudioItem item, LoadResult metadata) {
		if (metadata != null && metadata != LoadResult.empty()) {
			final String newLine = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			final String onlineStatus = metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			// Five lines: online state, current and unique listeners, peak, maximum and bitrate;
			// the dialog shows them under the shoutcast heading and hides that heading when the
			// text is empty.
			trackInfoShoutcast = onlineStatus + newLine
					+ getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newLine
					+ getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newLine
					+ getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine
					+ getString(R.string.metadata_bitrate, metadata.bitrate);
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Clears the task and pending item right away, then does the dialog work through the handler
	 * on the UI thread: it removes progress dialog 3, fills the info fields, resets the scroll to
	 * the top and opens dialog 2. The handler belongs to the thread that created the activity, so
	 * the posted work runs there whichever thread calls this method.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Starts a fresh expansion: an empty playlist with this activity's id, source, saved modes and
	 * owner class is handed to the manager through setCurrentPlaylist before the EXPAND intent is
	 * sent, so the service finds it when handling the request. The intent names the four track
	 * arrays and asks for the result to be saved; the refresh progress shows until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio276248_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio276248/playlist_757573_662530_276248";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio276248_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra(
				"com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio276248_track_files);
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio276248_track_titles);
		intent.putExtra(
				"com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio276248_track_descriptions);
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio276248_track_types);
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276248_playlist.json");
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
	 * row stored as listIndex by saveListPosition, or to row 0 when none was stored.
	 */
	private void refreshPlaylistView() {
		if (playlistView != null) {
			if (playlistView.getAdapter() == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
						playlist, R.layout.audio_list_row_audio276248);
				playlistView.setAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) playlistView
						.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// A pending refresh starts the first track when nothing from this
			// playlist is playing.
			if (refreshPending && playlist != null && audioService != null) {
				boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
				// For example, with the service stopped track 0 starts; paused on another playlist
				// also starts it; playing, or paused on this same playlist, leaves playback alone.
				// The flag is cleared once this check has run.
				if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
				refreshPending = false;
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared mode preferences, defaulting to OFF;
	 * Playlist.RepeatMode.valueOf throws IllegalArgumentException for a stored string that is not
	 * a constant name. The fallback to the local playlist, then the service, then OFF applies only
	 * when no preferences object is returned.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * Pushes the mode into the service and the local playlist, updates the icon and stores the
	 * name with commit, which writes synchronously. The toast appears only for a non-empty
	 * message, so the menu handlers, which pass null, stay silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String canReport) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (canReport != null && canReport.length() > 0) {
			showToast(canReport);
		}
	}

	/**
	 * Same pattern as loadRepeatMode, with key PLAYLIST_MODE and default SEQUENTIAL.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Setting SHUFFLE reshuffles the local playlist. The service's copy gets the mode too, but is
	 * shuffled again only when hasSameOrder reports a different order from the local one, or when
	 * there is no local playlist; when both references are the same object, the shuffle above has
	 * already reordered it. Switching back to SEQUENTIAL only changes the mode and reorders
	 * nothing here.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String canReport) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			boolean equalMaps = playlist != null ? !audioPlaylist.hasSameOrder(playlist) : true;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && equalMaps) {
				audioPlaylist.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (canReport != null && canReport.length() > 0) {
			showToast(canReport);
		}
	}

	/**
	 * OK and Cancel go to the same listener, which must switch on the button; dismissing with back
	 * or an outside touch goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
				this);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows pause only while something plays and the service plays this playlist; otherwise play
	 * is shown, so a track playing from another screen's playlist still shows play here. The
	 * buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playPlaylist = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL and unknown modes restore the plain shuffle drawable with the accent tint;
	 * SHUFFLE keeps the drawable and switches to the primary tint, so the colour marks the mode.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (view != null) {
			switch (shuffleMode) {
			case SEQUENTIAL:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_shuffle_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * OFF and unknown modes use the plain repeat drawable with the accent tint; ONE_TRACK switches
	 * to the single-repeat drawable and ALL_TRACKS to the plain one, both tinted with the primary
	 * colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (repeatMode) {
			case OFF:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				view.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_black_24dp));
				view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Found on first use and then kept for the life of the activity.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;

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
	 * seekBar and titleView are dropped in onStop, and titleView also in playTrack, so their next
	 * use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Stores the text in statusText even when no title view exists, so the saved instance state
	 * still holds it.
	 */
	private void setTitleText(String status) {
		statusText = status;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}

	/**
	 * On connection the service's playlist wins when it is the same playlist and not empty: the
	 * activity adopts that copy so its rows show the service's play state. An empty or missing
	 * service playlist is replaced by the local one, while a different non-empty playlist is left
	 * playing. A pending refresh then starts track 0, and the shuffle and repeat icons are set
	 * from the saved modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			isSeekTraced();
			// A paused track from this playlist makes the current time blink at once, the same cue
			// the Paused broadcast gives.
			if (isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(isCacheMode());
						isCacheMode();
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(isCacheMode());
				}
				isCacheMode();
				if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}

			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is told which file to save its state to; on disconnection
	 * the cache session is dropped.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			audioCacheService.requestSave("Audio276248_cache.dat");
			isCacheMode();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSession = null;
			isCacheMode();
		}
	};

	/**
	 * blinkOn flips on each tick, so the current-time label alternates between visible and
	 * invisible while playback is paused; stopBlinking makes it visible again.
	 */
	private boolean blinkOn = false;
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Every 1000 ms while the service plays, it copies the position into the seek bar and time
	 * label, then posts itself again; once playback stops it stops rescheduling, and updateSeekBar
	 * starts a new round when playback resumes. A position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int track_progress = audioService
							.getPosition();
					if (track_progress != -1) {
						seekBar.setProgress(track_progress);
						setCurrentTimeText(TimeFormatter
								.format(track_progress));
					} else {
						seekBar.setProgress(track_progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(
								progressUpdater, 1000);
					}
				} else {
					isSeekTraced();
				}
			}
		}
	};

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Stops the timer only when the time view exists, and then forces the label visible so it
	 * cannot stay hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Used when playback stops: looks the seek bar up if needed, moves it to 0 and shows "0:00".
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Re-finds the seek bar on each call and enables it only while the service plays this
	 * playlist. With a track loaded it sets the maximum to the duration, fills in the title if the
	 * title view was dropped, shows position and total (0:00 for -1) and starts progressUpdater
	 * while playing. The listener is set again on each call; only user changes seek, and only
	 * while this playlist plays, though the time label follows the drag either way.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int track_maxint = audioService.getDuration();
					seekBar.setMax(track_maxint);
					if (titleView == null) {
						setTitleText(audioService
								.getNowPlayingText());
					}
					int track_progress = audioService
							.getPosition();
					if (track_progress != -1) {
						seekBar.setProgress(track_progress);
						setCurrentTimeText(TimeFormatter
								.format(track_progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int track_total = audioService.getDuration();
					if (track_total != -1) {
						setTotalTimeText(TimeFormatter.format(track_total));
					} else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater,
								1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar zBar,
							int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter
									.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar zBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar zBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Installs newPlaylist in the service while keeping the track the service is on. Callers pass
	 * the field playlist itself, so contentEquals compares the service copy with the new list. If
	 * the contents differ and the service plays some other playlist, it returns without touching
	 * the service. Otherwise the current index is kept when it still points at the played item,
	 * else that item is looked up by item, then by URI; if "b.mp3" was at index 3 and the new
	 * order puts it at 5, index 5 becomes current.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();
				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The service's play state is carried over onto the new list whether or not the
				// index was remapped.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Acts only while the service plays this playlist, so broadcasts about another playlist leave
	 * this screen alone. STATE_CHANGED maps the state name to buttons, title, progress and
	 * blinking, then redraws the rows; POSITION_CHANGED moves the seek bar;
	 * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent
							.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
					intent.getIntExtra(
							"com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
					// A missing state extra, or one that is not a PlaybackState name, is ignored.
					if (stateName == null) {
						return;
					}
					final AudioService.PlaybackState playerState;
					try {
						playerState = AudioService.PlaybackState
								.valueOf(stateName);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (playerState) {
					case Preparing:
						if (audioService != null) {
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					// Stopping clears the progress and the title, except when the title already
					// reads no_track, so that text stays visible.
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							setTitleText("");
						}
						break;
					case Playing:
						isPlaybackTraced();
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// A pause switches back to the play button and blinks the current time instead
					// of resetting the progress.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}
					// Rows show play state, so each recognised state name redraws the whole list.
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int newPosition = intent
								.getIntExtra("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);
						seekBar.setProgress(newPosition);
						setCurrentTimeText(TimeFormatter
								.format(newPosition));
					} else {
						isSeekTraced();
					}
				} else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					isTextTraced();
					String title = intent
							.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track. A non-empty text is blanked while the
					// service is stopped unless the title shows no_track; for example "Song"
					// arriving after a stop while the title reads "Other" becomes "".
					if (title == null || title.length() == 0) {
						title = (getString(R.string.no_track));
					} else {
						if (audioService != null
								&& (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
								&& statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
					setTitleText(title);
				} else if (!"com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action)) {
					String error_message = intent
							.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
					if (error_message != null) {
						setTitleText(error_message);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isCacheMode();
		}
	}

	/**
	 * Handles the manager's answers. On LOADED and EXPANDED, link_player is worked out before the
	 * field is replaced, because afterwards isSameAs would compare against the new list; it is
	 * true when the service has no playlist or plays the old one. The new list then takes the
	 * saved modes, is synced into the service, shown and, if linked, set as the service's
	 * playlist. NOT_LOADED falls back to expanding; an ERROR carrying ERROR_EXPANDING hides the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				boolean link_player = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio276248_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					// Only a loaded list is saved back here; the expand request already carries
					// SAVE_AFTER_EXPANDING.
					savePlaylist();
					if (link_player) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isPlaybackTraced();
					updateSeekBar();
					isSeekTraced();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCacheMode();
				}
			} else if ("com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean link_player = audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				Playlist newPlaylist = Audio276248_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());
					if (link_player) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isCacheMode();
				}
				// The refresh progress is hidden even when no expanded playlist was returned.
				hideRefreshAction();
			} else if (!"com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					// A status that is not a PlaylistStatus name is ignored.
					PlaylistStatus status;
					try {
						status = PlaylistStatus.valueOf(stateName);
					} catch (IllegalArgumentException e) {
						return;
					}
					switch (status) {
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
	 * The test for whether the service's state belongs to this screen: true only with a service
	 * reference and a local playlist that isSameAs the service's one.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Stores the first fully visible row (0 when none is) in this activity's own preferences, plus
	 * the playlist's play state and current index; nothing is stored before the layout manager
	 * exists. refreshPlaylistView scrolls back to the stored row.
	 */
	private void saveListPosition() {
		int index = 0;
		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editPrefs = prefs.edit();
				if (editPrefs != null) {
					editPrefs.putInt("listIndex", index);
					if (playlist != null) {
						editPrefs.putString("playerState", playlist.playbackState.name());
						editPrefs.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editPrefs.commit();
				}
			}
		}
	}

	/**
	 * The playlist reaches the manager through its static setCurrentPlaylist before the SAVE
	 * intent goes out, since the intent carries only the file name.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent(
				"com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.action.SAVE",
				null,
				this,
				Audio276248_PlaylistManager.class
		);
		intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276248_playlist.json");
		Audio276248_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it records the
	 * request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the recorded request in both cases, so a later menu creation does not restart the
	 * progress.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * True when the device reports a phone type, and also when no TelephonyManager is available; a
	 * false result hides the ringtone entry and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null
				|| telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Ignores null or empty text and reuses the single Toast.
	 */
	private void showToast(String canReport) {
		if (canReport != null && canReport.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(canReport);
				toast.show();
			}
		}
	}

	/**
	 * A colour of -1 means derive it: the contrast colour of the toolbar theme's primary colour,
	 * keeping the current value when no toolbar theme is set. The accent for the shuffle and
	 * repeat icons is then computed from the toolbar primary and the new colour, or equals the
	 * primary when there is no theme. The rest tints the play, pause, previous and next buttons
	 * and colours the title and time texts.
	 */
	private void applyColorTheme(int primaryColor) {
		if (primaryColor == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				this.primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, toolbarTheme));
			}
		} else {
			this.primaryColor = primaryColor;
		}
		accentColor = this.primaryColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			accentColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getPrimaryColor(this, toolbarTheme),
					this.primaryColor);
		}
		ImageView buttonView = (ImageView) findViewById(R.id.play);
		if (buttonView != null) {
			buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.pause);
		if (buttonView != null) {
			buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
		buttonView = (ImageView) findViewById(R.id.prev);
		if (buttonView != null) {
			buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.next);
		if (buttonView != null) {
			buttonView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (buttonView != null) {
			buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		buttonView = (ImageView) findViewById(R.id.indicator_repeat);
		if (buttonView != null) {
			buttonView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid row, a non-live
	 * track, and telephony for ringtones; each failure ends in a long toast. When all pass,
	 * SetRingtoneService gets the item, the playlist folder and the sound type.
	 */
	private void setTrackAs(int selectedTrack, int ringtoneType) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			AudioItem trackItem = null;
			if (playlist != null) {
				if (playlist.isValidIndex(selectedTrack)) {
					trackItem = playlist.getItem(selectedTrack);
				}
				if (trackItem != null) {
					if (trackItem.source.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent setRing = new Intent(this, SetRingtoneService.class);
							setRing.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", trackItem);
							setRing.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRing.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRing);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Brings the cache records in line with the playlist and player on a worker thread. The
	 * activity field is set by no constructor and must be filled in before execute. The loops
	 * check isCancelled on each row, so a cancel from onStop ends the scan early. The result says
	 * whether any record changed, and onPostExecute then redraws the list unless the task was
	 * cancelled.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
		Audio276248 activity;

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean needsUpdate = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// With this flag false, every complete record the loop reaches is marked
				// incomplete, because cached then needs the flag as well as the file on disk.
				boolean cachingEnabled = CachePreferences.isAutoDelete();
				boolean downloadingEnabled = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem audioItem = playingThisPlaylist ?
							activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistLength = activity.playlist.size();
					for (int index = 0; index < playlistLength && !this.isCancelled(); ++index) {
						AudioItem audioSource = activity.playlist.getItem(index);
						if (audioSource != null) {
							String audioSourceUri = audioSource.uri;
							boolean playSource = audioSource.isSameAs(audioItem);
							if (activity.audioCacheService.hasItem(audioSourceUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioSourceUri);
								if (cacheItem.complete) {
									boolean cached = cachingEnabled && activity.isCachedFile(audioSourceUri);
									if (!cached) {
										activity.audioCacheService.setComplete(audioSourceUri, false);
										needsUpdate = true;
									}
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// Queued downloads start only with auto-download on and for
								// downloadable, non-live tracks; a PLAYING or STREAMING record
								// that is not the track the service is on is set to STOPPED.
								if (downloadingEnabled && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioSource.isDownloadable() && !audioSource.source.isLiveStream()) {
										activity.audioCacheService.download(audioSource.uri, false, false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING) ||
										(cacheState == CacheItem.CacheState.STREAMING)) {
									if (!playingThisPlaylist || !playSource) {
										activity.audioCacheService.setStatus(audioSourceUri, CacheItem.CacheState.STOPPED);
										needsUpdate = true;
									}
								}
							}
							// The current track's record mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED when paused; other states leave it as set
							// above.
							if (playingThisPlaylist && playSource) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setStatus(audioSourceUri, CacheItem.CacheState.STREAMING);
										needsUpdate = true;
									} else {
										activity.audioCacheService.setStatus(audioSourceUri, CacheItem.CacheState.PLAYING);
										needsUpdate = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setStatus(audioSourceUri, CacheItem.CacheState.PAUSED);
									needsUpdate = true;
								}
							}
						}
					}
				} else {
					// No player service, only a cache.
					int playlistLength = activity.playlist.size();
					for (int index = 0; index < playlistLength && !this.isCancelled(); ++index) {
						AudioItem audioSource = activity.playlist.getItem(index);
						if (audioSource != null) {
							String audioSourceUri = audioSource.uri;
							if (activity.audioCacheService.hasItem(audioSourceUri)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(audioSourceUri);
								if (cacheItem.complete) {
									boolean cached = cachingEnabled && activity.isCachedFile(audioSourceUri);
									if (!cached) {
										activity.audioCacheService.setComplete(audioSourceUri, false);
										needsUpdate = true;
									}
								}
							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					@SuppressWarnings("unused")
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}
			return new Boolean(needsUpdate);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean updateRequired) {
			if (!this.isCancelled()) {
				if (updateRequired && activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Marks the row as current in the local playlist, then reads the item through the adapter;
	 * nothing more happens without an item or a service reference. The service gets this playlist
	 * with auto-play off and a play intent carrying the row index. titleView is dropped so
	 * updateSeekBar fetches the new title, and the service is bound first if not yet bound, else
	 * the seek bar is updated directly.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			titleView = null;
			if (!serviceBound) {
				bindingRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		if (position >= 0) {
			playTrack(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * The group id selects the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the row position, which onContextItemSelected reads back as the track
	 * index. Nothing is added for a position outside the playlist, and the ringtone entry also
	 * needs telephony.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		boolean playSource = playlist != null && playlist.isValidIndex(position);
		if (playSource) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds the screen, restores saved dialog and title state, then obtains the playlist. If the
	 * manager is idle and the playlist is expandable, the saved copy is requested and arrives by
	 * broadcast; if it is not expandable, it is built here from the four resource arrays. If the
	 * manager is busy no request is sent, since the running one answers later. Finally volume keys
	 * are tied to the music stream, an ad is placed and colours are derived from the toolbar
	 * theme.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio276248_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id set in its own layout file.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The layout must provide this RecyclerView; later code calls playlistView.getAdapter()
		// without a null check.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// True when the saved state shows an info dialog open or a fetch under way; it changes the
		// load age below.
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitleText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}
		refreshPending = false;
		if (!Audio276248_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio276248_track_types,
					R.array.Audio276248_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A fresh start accepts a saved playlist up to 86400000 ms, one day, old; with an
				// info dialog open or pending, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio276248/playlist_757573_662530_276248";
				Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
						R.array.Audio276248_track_files,
						R.array.Audio276248_track_titles,
						R.array.Audio276248_track_descriptions,
						R.array.Audio276248_track_types);
				trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				trackExpander.shuffleMode = loadShuffleMode();
				trackExpander.repeatMode = loadRepeatMode();
				trackExpander.ownerClassName = getClass().getName();
				playlist = trackExpander.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start the flags are recomputed, while a recreated activity keeps the
				// values read from the saved state.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio276248_track_types,
						R.array.Audio276248_track_files);
			}
			// Only an expansion in progress shows the refresh progress; a load in progress does
			// not.
			if (Audio276248_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		applyColorTheme(-1);
	}

	/**
	 * Dialog 3 is an indeterminate progress dialog for the info fetch; cancelling it cancels the
	 * task and removes the dialog, so a later showDialog(3) builds it anew. Dialog 2 is the info
	 * dialog; its view is kept in trackInfoView for onPrepareDialog to fill, and OK or cancel
	 * clears showingTrackInfo.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
		case 3:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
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
		case 2:
			LayoutInflater binder = LayoutInflater.from(this);
			trackInfoView = binder.inflate(R.layout.audio_track_info, null);
			dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Runs each time a managed dialog is shown, including when the activity re-shows it after
	 * recreation. For dialog 2 it copies the stored texts into the view, hiding the heading,
	 * divider and text of each empty section. For dialog 3 it starts the fetch for
	 * pendingTrackItem, so a restored pending item restarts its fetch.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(this.getString(R.string.track_has_no_title));
					}
				}
				View defaultHeading = trackInfoView.findViewById(R.id.artist_heading);
				View defaultLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (defaultHeading != null) {
						defaultHeading.setVisibility(View.VISIBLE);
					}
					if (defaultLine != null) {
						defaultLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (defaultHeading != null) {
						defaultHeading.setVisibility(View.GONE);
					}
					if (defaultLine != null) {
						defaultLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				defaultHeading = trackInfoView.findViewById(R.id.album_heading);
				defaultLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (defaultHeading != null) {
						defaultHeading.setVisibility(View.VISIBLE);
					}
					if (defaultLine != null) {
						defaultLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (defaultHeading != null) {
						defaultHeading.setVisibility(View.GONE);
					}
					if (defaultLine != null) {
						defaultLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				defaultHeading = trackInfoView.findViewById(R.id.year_heading);
				defaultLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (defaultHeading != null) {
						defaultHeading.setVisibility(View.VISIBLE);
					}
					if (defaultLine != null) {
						defaultLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (defaultHeading != null) {
						defaultHeading.setVisibility(View.GONE);
					}
					if (defaultLine != null) {
						defaultLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				defaultHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				defaultLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (defaultHeading != null) {
						defaultHeading.setVisibility(View.VISIBLE);
					}
					if (defaultLine != null) {
						defaultLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (defaultHeading != null) {
						defaultHeading.setVisibility(View.GONE);
					}
					if (defaultLine != null) {
						defaultLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				defaultHeading = trackInfoView.findViewById(R.id.description_heading);
				defaultLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (defaultHeading != null) {
						defaultHeading.setVisibility(View.VISIBLE);
					}
					if (defaultLine != null) {
						defaultLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Posted so the new text is laid out before the saved scroll offset is
						// applied.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (defaultHeading != null) {
						defaultHeading.setVisibility(View.GONE);
					}
					if (defaultLine != null) {
						defaultLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Live streams go to TrackInfoFetchTask unless the URL equals lastFailedUrl, in which
			// case the dialog opens at once with empty metadata. Other tracks are read by
			// AssetTrackInfoTask from the app's assets, with the playlist folder prefixed to the
			// path, or by LocalTrackInfoTask from the URI.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.source.isLiveStream()) {
					if (isNewBadHtml(item.uri)) {
						pendingTrackItem = item;
						TrackInfoFetchTask trackTask = new TrackInfoFetchTask(new Audio276248MetadataListener(this, item));
						trackInfoTask = trackTask;
						trackTask.execute(item.uri);
					} else {
						showTrackInfo(item, LoadResult.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoListener listener = new Audio276248TrackInfoListener(this, item);
					if (item.isAsset()) {
						AssetTrackInfoTask meta = new AssetTrackInfoTask(listener);
						trackInfoTask = meta;
						try {
							String path = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							if (folder != null && !"".equals(folder)) {
								path = folder + "/" + path;
							}
							AssetFileDescriptor afd = getAssets().openFd(path);
							meta.execute(afd);
						} catch (IOException ex) {
							// An asset that cannot be opened leads to the info dialog with null
							// metadata, which fillTrackInfo treats like no metadata.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								});
							}
						}
					} else {
						LocalTrackInfoTask meta = new LocalTrackInfoTask(listener);
						trackInfoTask = meta;
						meta.execute(item.uri);
					}
				}
			} else {
				// Without a pending item there is nothing to fetch, so the progress dialog is
				// removed in a posted runnable.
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
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio276248_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Parent screens are read from a string array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources()
				.getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentCheckHelper.isReachable(this, "material");
	}

	/**
	 * The share action is kept only while shareMenuVisible, shown as an icon; otherwise it is
	 * removed. The refresh item stays only when needRefreshAction is set, and a progress request
	 * recorded by showRefreshAction before the menu existed is replayed here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem showItem = menu.findItem(R.id.share);
			if (showItem != null) {
				showItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (showItem != null) {
					showItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					showItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The parent's three-argument overload does the final menu setup.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The item id is the track row and the group id the action, as set in onCreateItemContextMenu;
	 * for example group 2 on row 4 asks for write-settings access if missing and otherwise
	 * continues with requestStoragePermission(2, 4). An id of -1 or an unknown group goes to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = true;

		int selectedTrack = item.getItemId();
		if (selectedTrack != -1) {
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, selectedTrack);
					} else {
						requestWriteSettingsPermission(1, selectedTrack);
					}
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, selectedTrack);
					} else {
						requestWriteSettingsPermission(2, selectedTrack);
					}
				}
				break;
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, selectedTrack);
					} else {
						requestWriteSettingsPermission(3, selectedTrack);
					}
				}
				break;
			case 4:
				// Share the selected track.
				if (shareAllowed) {
					Intent shareIntent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(selectedTrack);
						if (audioItem != null) {
							String description = describeTrack(audioItem);
							if (description.length() == 0) {
								description = getString(
										R.string.listening_to,
										DefaultNames.getName(this, default_res)
								);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, description);
						} else {
							Toast.makeText(this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG
							).show();
						}
					} else {
						Toast.makeText(this,
							R.string.error_no_playlist,
							Toast.LENGTH_LONG
						).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			case 6:
				// Track info.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(selectedTrack);
					if (audioItem != null) {
						audioItem.source.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download and play.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(selectedTrack);
					// Only downloadable, non-live tracks are fetched; with the cache service
					// connected it is called directly, otherwise a DOWNLOAD intent with AUTOPLAY
					// true starts it.
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.uri, false, true);
						} else {
							Intent intent = new Intent(
								"com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class
							);
							intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", true);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				// Download only.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(selectedTrack);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.uri, false, false);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", trackItem.uri);
							intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(selectedTrack);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.uri);
					}
				}
				break;
			case 14:
				playTrack(selectedTrack);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				playTrack(selectedTrack);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause.
				if (audioService != null && playlist != null) {
					// Pause and stop reach the service only when it plays this playlist and the
					// chosen row is its current track.
					boolean inPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack);
					if (inPlaylist) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				// Stop.
				if (audioService != null && playlist != null) {
					boolean inPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack);
					if (inPlaylist) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// Rewind the track to its start.
				if (audioService != null && playlist != null) {
					// With the row playing, the service seeks to 0 and the cache progress is reset
					// if a cache service is connected; for any other row only the cache progress
					// is reset. The list is redrawn when something changed.
					boolean inPlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(selectedTrack);
					boolean changed;
					if (inPlaylist) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							String fromUri = playlist.getUri(selectedTrack);
							audioCacheService.setProgress(fromUri, 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						String fromUri = playlist.getUri(selectedTrack);
						audioCacheService.setProgress(fromUri, 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				// Delete the cached file.
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(selectedTrack);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(trackItem.uri);
						} else {
							Intent intent = new Intent(
									"com.mivorio.dev662530.app757573.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", trackItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		} else {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean handled;
		String stringErrorMessage = null;
		switch (item.getItemId()) {
		case R.id.refresh:
			// The row position is stored before re-expanding, so the refreshed list can scroll
			// back to it.
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.share:
			String description = "";
			// Share text comes from the service's now-playing text when it has a track (skipped
			// when it equals no_track), with the URI appended for remote items; otherwise from the
			// local current track through describeTrack; an empty result falls back to the default
			// name.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					description = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (description.length() > 0) {
						description += " ";
					}
					description += audioItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				description = describeTrack(playlist.getCurrentItem());
			}
			if (description.length() == 0) {
				description = getString(
						R.string.listening_to,
						DefaultNames.getName(this, default_res)
				);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, description);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.shuffle_mode_off:
			handled = false;
			// stringErrorMessage is null, so these mode changes show no toast; handled stays
			// false, so the superclass also sees the item.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, stringErrorMessage);
			break;
		case R.id.shuffle_mode_on:
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, stringErrorMessage);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.OFF, stringErrorMessage);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, stringErrorMessage);
			} else {
				handled = false;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				handled = true;
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, stringErrorMessage);
			} else {
				handled = false;
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		default:
			handled = false;
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Only for manager-driven playlists: an EXPANDED status triggers a new expansion and a SAVED
	 * status a load of a copy up to one day old; any other status leaves the playlist as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus state = Audio276248_PlaylistManager.readStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (state == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the visible row on each pause so refreshPlaylistView can return to it.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Undoes onStart: the playlist is saved unless the manager is already saving or expanding, the
	 * status task is cancelled, the player is unbound if bound or requested, blinking stops with
	 * the time visible, receivers are unregistered and nulled so onStart registers them again, and
	 * the cached title and seek bar views are dropped.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio276248_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (statusTask != null) {
			statusTask.cancel(true);
			statusTask = null;
		}
		if (serviceBound || bindingRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindingRequested = false;
		}
		if (blinker != null) {
			blinker.stop();
			if (currentTimeView != null) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Cancels a running info fetch and drops the pending item and the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Code 50 is the return from the write-settings screen opened by
	 * requestWriteSettingsPermission; with access now granted and a request still pending, the
	 * flow continues with the storage step, otherwise the pending request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
					requestStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Keys match the reads in onCreate. The info dialog's scroll offset is taken from the live
	 * view only while the dialog shows, and the pending item is stored only when present.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
					pendingTrackItem);
		}
		savedInstanceState.putString("LastBad7Html", lastFailedUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View v = trackInfoView.findViewById(R.id.scrollview);
			if (v != null) {
				trackInfoScrollY = v.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription",
				trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player with a START action and player type 0 unless a binding exists or was asked
	 * for, and registers the three receivers if onStop removed them. updateSeekBar runs last;
	 * while audioService is still null the bar stays disabled until onServiceConnected calls it
	 * again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !bindingRequested) {
			bindingRequested = true;
			Intent intent = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED"
			);
			intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerAppReceiver(audioReceiver, intentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerAppReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276248.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerAppReceiver(playlistReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	/**
	 * A background of -1 leaves the controls' background as it is; the control colour is applied
	 * in every case, and -1 there makes applyColorTheme derive it from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyColorTheme(controlColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Checks the submenu items that match the saved shuffle and repeat modes each time the menu is
	 * prepared.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				MenuItem checkedItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off :
					R.id.shuffle_mode_on
				);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId;
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(itemId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 are the request types used in requestStoragePermission; a grant sets the stored
	 * track as the matching sound. Other codes go to the superclass, and the pending request is
	 * cleared after every result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			final String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if ((grantResults.length > 0)
					&& (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Previous and next go to the service while it plays this playlist; otherwise they move the
	 * local cursor and redraw the rows. The shuffle button toggles between SEQUENTIAL and SHUFFLE,
	 * and the repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				// Play the current track or the first one in this playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
					// With no playlist, index 0 is sent.
					int track_index = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", track_index);
					intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this,
							audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = loadShuffleMode();
				String canReport;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					canReport = getString(R.string.audio_shuffle_is_on);
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					canReport = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(shuffleMode, canReport);
			} else if (id == R.id.indicator_repeat) {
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

}
