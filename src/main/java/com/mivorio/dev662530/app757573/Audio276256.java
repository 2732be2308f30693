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

public class Audio276256 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean firstRun = true;
    
	/**
	 * Set in playerConnection.onServiceConnected from the binder's serviceReference and cleared
	 * only in onDestroy, so after onStop unbinds it can still point at the last service.
	 */
	private AudioService audioService;
	/**
	 * Each of these receivers is created and registered in onStart only while its field is null,
	 * and onStop unregisters it and sets the field back to null, so it is registered at most once
	 * per start and stop cycle.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set by cacheConnection. While it is null, the download and delete menu actions fall back to
     * start intents sent to AudioCacheService, and the cache-only actions do nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled and cleared in onStop. Its worker reads the activity's playlist and services, so
     * it must not outlive the bound services.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Static, so every instance of this screen shares one lookup for isParentReachable.
     */
    private static ParentLookup parentNavigator = new ParentLookup();

    /**
     * Passed to DefaultNames.getName to get the name shared in "listening to" text when no track
     * text can be built, both in the share menu and in the share context action.
     */
    int shareFallbackId = -1;
    /**
     * The parked ringtone request, where 1 is ringtone, 2 is notification sound and 3 is alarm
     * sound, together with its track index. A value of -1 in both fields means nothing is pending.
     * The type also serves as the permission request code, which is how onRequestPermissionsResult
     * maps a grant back to a sound type.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Background color for the music controls bar, set in onToolbarSwatchReady when a toolbar
     * color is given.
     */
    private int toolbarColor;
    /**
     * Last text written to the title label by setTrackTitle, even when the label view is missing.
     * It is saved and restored across recreation and compared with R.string.no_track to decide
     * whether a stop clears the label.
     */
    private String statusText;
	private boolean serviceBound;
	/**
	 * Read from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the one on screen
	 * instead of queuing behind it.
	 */
	private Toast toast = null;
    /**
     * Tint for the player controls and text. It keeps this initial value unless applyToolbarColors
     * is given a color or finds a toolbar_theme attribute.
     */
    private int primaryColor = ~0x20000000;
    private int accentColor = ~0x20000000;

    /**
     * True from the bindService call until onStop. Together with serviceBound it keeps onStart
     * from binding again while an earlier bind is still connecting.
     */
    private boolean serviceStarting = false;

    /**
     * Gate the context menu entries and their handlers. Each entry is added in
     * onCreateItemContextMenu, and acted on in onContextItemSelected, only while its flag is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuEnabled = false;

    private boolean cacheBound = false;

    /**
     * View inflated for dialog 2 in onCreateDialog and filled in onPrepareDialog.
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Item whose track info is being fetched. It is set before showDialog(3), saved as a
     * parcelable across recreation, and cleared when the result dialog is shown or the fetch is
     * cancelled or fails.
     */
    AudioItem gettingTrackInfoItem;
	/**
	 * Running fetch for dialog 3. It is cancelled by the progress dialog's cancel listener and in
	 * onDestroy.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * These fields hold the content of the track info dialog. They are written by
	 * showTrackInfoDialog, read by onPrepareDialog, saved in onSaveInstanceState and restored in
	 * onCreate, so dialog 2 can be filled again after the activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Uri of a live stream whose info fetch failed. isNewHtml compares against it so that stream
	 * is not fetched again. Being volatile, a write made on any thread is visible to the UI thread
	 * that reads it.
	 */
	volatile String lastFailedUrl;
    /**
     * Playlist shown by the adapter. After onServiceConnected or a PlaylistManager broadcast it
     * can be the same instance the service holds, so changes to its index or modes can also reach
     * the service.
     */
    private Playlist playlist;
    /**
     * Result of Playlist.isExpandable for this screen's track resources. When true, the playlist
     * comes from Audio276256_PlaylistManager, the refresh action is shown, and onStop saves the
     * playlist.
     */
    private boolean playlistExpandable;
    /**
     * Only ever cleared here, when the cache service disconnects.
     */
    private CacheSession cacheSession;
    /**
     * Forced to false in onCreate. While true, onServiceConnected and refreshPlaylistView start
     * track 0 and then clear it.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu finds the refresh item. startRefreshAnimation falls back to
     * setting startProgressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a spinner is requested before the menu exists. onCreateOptionsMenu starts the
     * spinner when it sees this flag, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * These views are looked up lazily. onStop sets seekBar and trackTitleView to null so they are
     * found again after the next start, and a null trackTitleView makes updateSeekBar fetch the
     * title from the service again.
     */
    private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

	/**
	 * Built on the thread that constructs the activity, which is the main thread, so runnables
	 * posted to it from fetch callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each tick flips the current-time label. Because blinkVisible starts false, the first tick
	 * hides the label and the next one shows it. Nothing happens before the label has been found.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (Audio276256.this.currentTimeView != null) {
				if (Audio276256.this.blinkVisible) {
					Audio276256.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio276256.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				Audio276256.this.blinkVisible = !Audio276256.this.blinkVisible;
			}
		}
	});
	/**
	 * Visibility to apply on the next blink tick. The tick inverts it after use.
	 */
	private boolean blinkVisible = false;
    /**
     * True while the track info dialog is meant to be shown, and cleared by its OK button or by
     * cancelling. onCreate reads it to load the playlist with a max age of 0 instead of a day.
     */
    boolean showingTrackInfo;
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * Runs when the player service binds. It syncs the seek bar, settles which playlist instance
	 * the two sides share, runs a pending autoplay and refreshes the mode indicators.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder only carries a reference to the service, so the service is fetched from
			// serviceReference. This cast assumes the bound service hands out a ServiceBinder.
			Audio276256.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			Audio276256.this.serviceBound = true;

			// Runs first so that the seek bar's enabled state and the labels match the newly bound
			// service before any playlist change.
			Audio276256.this.updateSeekBar();

			// A player paused on this list makes the time label blink as soon as the activity binds.
			if (Audio276256.this.isPlaylistActive() && Audio276256.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				Audio276256.this.startBlinking();
			}

            // Settles which playlist instance both sides use. A service with no tracks takes this
            // playlist without autoplay. A service already holding a playlist that isSameAs this
            // one makes the activity and adapter switch to the service's instance, so both share
            // one current index and state. A service playing some other non-empty list is left
            // untouched.
            if (Audio276256.this.playlist != null && Audio276256.this.audioService != null) {
                Playlist servicePlaylist = Audio276256.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio276256.this.audioService.setPlaylist(Audio276256.this.playlist);
                    Audio276256.this.audioService.startPosition = 0;
                    Audio276256.this.audioService.setAutoPlay(false);
                }
                else if (Audio276256.this.playlist.isSameAs(servicePlaylist)) {
                    Audio276256.this.playlist = servicePlaylist;
                    Audio276256.this.audioService.startPosition = 0;
                    Audio276256.this.audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio276256.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Runs only after the playlist is settled, so track 0 refers to the list the
                // service now holds. The flag is cleared so a later rebind does not start playback
                // again.
                if (Audio276256.this.pendingAutoPlay) {
                    Audio276256.this.playTrack(0);
                    Audio276256.this.pendingAutoPlay = false;
                }
            }

            // Indicators are drawn from the stored preferences, not from either playlist.
            Audio276256.this.updateShuffleIndicator(Audio276256.this.getShuffleMode());
            Audio276256.this.updateRepeatIndicator(Audio276256.this.getRepeatMode());
        }

		// Only the bound flag is cleared here. audioService keeps its old reference until
		// onDestroy.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			Audio276256.this.serviceBound = false;
		}
	};

    /**
     * Keeps a reference to the cache service and asks it to save to Audio276256_cache.dat as soon
     * as it binds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio276256.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio276256.this.cacheBound = true;

            Audio276256.this.cacheService.requestSave("Audio276256_cache.dat");
        }

        // A disconnect also drops cacheSession, so no session outlives the connection.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            Audio276256.this.cacheBound = false;
            Audio276256.this.cacheSession = null;
        }
    };

	/**
	 * Pushes the service position into the seek bar and time label, then posts itself again after
	 * 1000 ms while the service is playing. Once playback stops, the chain ends after one last
	 * update. A position of -1 shows "0:00" and is handed to setProgress, which clamps it to the
	 * bar's minimum.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (Audio276256.this.audioService != null) {
				if (Audio276256.this.seekBar != null) {
					int position = Audio276256.this.audioService.getPosition();
					if (position != -1) {
						Audio276256.this.seekBar.setProgress(position);
						Audio276256.this.setCurrentTime(TimeFormatter.format(position));
					}
					else {
						Audio276256.this.seekBar.setProgress(position);
						Audio276256.this.setCurrentTime("0:00");
					}
					if (Audio276256.this.audioService.isPlaying()) {
						Audio276256.this.seekBar.postDelayed(Audio276256.this.progressUpdater, 1000);
					}
				}
			}
		}
	};

    /**
     * Builds the share text from the item. Title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)", and album alone gives "Song (B)". Streams append " " and the uri. With no title the
     * uri is used, and with neither an empty text. A non-empty result is wrapped in
     * R.string.listening_to; an empty one stays empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ", " + album;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                else {
                    nowPlayingText = title;
                }
                // Only titled items get the uri appended, because an untitled item's text is
                // already its uri.
                if (item.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else if ((nowPlayingText = item.uri) != null && nowPlayingText.length() > 0) {
                nowPlayingText = item.uri;
            }
            else {
                nowPlayingText = "";
            }
        }
        else {
            nowPlayingText = "";
        }
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    /**
     * Reachability of the parent screen is decided by the shared ParentLookup under the key
     * "material".
     */
    @Override
	protected boolean isParentReachable() {
		return parentNavigator.isReachable(this, "material");
	}

	/**
	 * Candidate parent activity class names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sets the track as ringtone, notification sound or alarm sound, first asking for the storage
	 * permission if it has not been granted yet.
	 *
	 * @param requestType The type of request (ringtone, notification sound, or alarm sound)
	 * @param trackIndex The track index for the ringtone
	 */
	private void setRingtoneWithPermission(final int requestType, final int trackIndex) {
		// The request is parked before the permission check, because both the rationale dialog and
		// the system permission prompt answer later, through callbacks that read these fields.
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;

		// Writing a track to shared storage needs WRITE_EXTERNAL_STORAGE. The write-settings step
		// was already handled by the caller in onContextItemSelected.
		int checkWriteExternalPermission = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (checkWriteExternalPermission != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a dialog explains it first. Its OK
            // button makes the real request, while its cancel button or a dismissal clears the
            // parked request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored pendingRequestType is used as the request
                                        // code, so onRequestPermissionsResult can map it back to
                                        // type 1, 2 or 3.
                                        ActivityCompat.requestPermissions(Audio276256.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio276256.this.pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                // Without a rationale the system prompt is shown directly. The type becomes the
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType);
            }
		}
		else {
			// permission has been granted, carry on 
			switch (requestType) {
				case 1: // ringtone
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2: // notification sound
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3: // alarm sound
					setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}

            // With the permission already granted, the request ran synchronously above, so nothing
            // stays pending. Any type outside 1 to 3 is dropped without action.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
		}
	}

    /**
     * Request codes 1 to 3 are the sound types used in setRingtoneWithPermission. Only a grant of
     * the first permission acts; a denial or empty grantResults does nothing. The track comes from
     * pendingTrackIndex, because the system callback carries no index.
     */
    @Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1: // ringtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // notification sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // alarm sound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOrSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

        // The parked request is cleared for every request code, including codes passed on to
        // super.
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
	}

	/**
	 * Request code 50 is the one showWriteSettingsPermission uses to open the system
	 * write-settings screen.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// The grant is checked again with canWriteSettings instead of trusting resultCode. If the
		// grant is there, the parked request continues into the storage-permission step; otherwise
		// it is dropped.
		if (requestCode == 50) {

			if (this.canWriteSettings()) {
				if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
					this.setRingtoneWithPermission(this.pendingRequestType, this.pendingTrackIndex);
				}
			}
			else {
                this.pendingRequestType = -1;
                this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * True on API levels below 23, where the write-settings permission is granted at install; on
	 * 23 and above it reflects Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		// 'Modify system settings' was added in SDK 23 (Marshmallow)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true; // Permission is not required (permissions are granted at installation instead of run time)
		}
	}

    /**
     * Asks Audio276256_PlaylistManager to load the saved Audio276256_playlist.json, passing maxAge
     * through as MAX_AGE_MILLISECS. The outcome arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
     * or ERROR broadcast, handled in PlaylistManagerReceiver.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {

        Intent i = new Intent("com.mivorio.dev662530.app757573.Audio276256.PlaylistManager.action.LOAD", null, this, Audio276256_PlaylistManager.class);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276256_playlist.json");
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }

    /**
     * Called with the result of a track info fetch. The fetch fields are cleared at once, and the
     * rest runs on the handler, which dismisses progress dialog 3, fills the trackInfo fields and
     * shows dialog 2.
     */
    void showTrackInfoDialog(final AudioItem item, final LoadResult result) {

        // Clearing these before the post means a recreation from here on does not restart the
        // fetch from the saved GettingTrackInfo item.
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio276256.this.removeDialog(3); // Dismiss modal dialog
                    // A null result, or the same object LoadResult.empty() returns (compared by
                    // reference), gives only the item title and no stream section.
                    if (result != null && result != LoadResult.empty()) {
                        String eol = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // A non-empty song title goes below the item title after one blank
                            // line.
                            Audio276256.this.trackInfoTitle = item.title + eol + eol + result.getSongTitle();
                        }
                        else {
                            Audio276256.this.trackInfoTitle = item.title;
                        }
                        // Any non-zero online value counts as online. The five stream lines are
                        // joined with the platform line separator.
                        String statusText = result.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        String currentListenersText = getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String peakListenersText = getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String maxListenersText = getString(R.string.metadata_max_listeners, result.maxListeners);
                        String bitrateText = getString(R.string.metadata_bitrate, result.bitrate);
                        Audio276256.this.trackInfoShoutcast = statusText + eol + currentListenersText + eol + peakListenersText + eol + maxListenersText + eol + bitrateText;
                    }
                    else {
                        Audio276256.this.trackInfoTitle = item.title;
                        Audio276256.this.trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared on this path, so onPrepareDialog
                    // hides those three sections.
                    Audio276256.this.trackInfoArtist = "";
                    Audio276256.this.trackInfoAlbum = "";
                    Audio276256.this.trackInfoYear = "";
                    Audio276256.this.trackInfoDescription = item.description;
                    Audio276256.this.trackInfoScrollY = 0;
                    Audio276256.this.showingTrackInfo = true;
                    Audio276256.this.showDialog(2);
                    Audio276256.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * path the cache service reports for that uri.
     */
    private boolean isCachedFile(String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, updates
     * the indicator, and stores the mode name under PLAYLIST_MODE, where getShuffleMode reads it
     * back. The toast appears only for non-empty text, so menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service's copy is handled separately because it can be a different instance from
        // this.playlist.
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's copy is shuffled only when there is no activity playlist, or when
            // hasSameOrder reports that its order differs from the activity's.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        // commit writes synchronously, so an immediate getShuffleMode sees the new value.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Shows shuffle as on or off by tint alone: SHUFFLE uses primaryColor, and any other mode
     * restores the shuffle drawable tinted with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same flow as setShuffleMode for the repeat mode: service, activity playlist, indicator, then
     * the REPEAT_MODE preference and an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in accentColor. ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS keeps the plain icon, both tinted primaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The same click listener serves both buttons, so it must switch on which. Back or an outside
     * touch reaches only cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * The pause button shows only when the caller reports playing and the service is on this
     * screen's playlist. While the service plays another list, this screen shows play.
     */
    private void updatePlayPauseButtons(boolean isPlayingCurrentPlaylist) {
        boolean isPlaying = isPlayingCurrentPlaylist && isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri that differs from lastFailedUrl. While lastFailedUrl is null,
     * every non-null uri counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastFailedUrl);
    }

    /**
     * Parks the request and asks before opening the system screen that grants write-settings
     * access to this package. The answer comes back to onActivityResult under request code 50.
     */
    private void showWriteSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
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
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands a newly loaded playlist to the service, keeping the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new list there is nothing to sync. When the service holds no
        // playlist, the new one is handed over as is, with no index or state copied.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // Both receiver callers have already set this.playlist to newPlaylist before
                // calling, so this compares the service's list with the new one. If their contents
                // differ and the new list is not isSameAs the service's, the method returns
                // without touching the service.
                if (!servicePlaylist.contentEquals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is reused unless it is -1 or no longer points at the
                    // service's current item. In that case the current item is looked up in the
                    // new list, first as an item and then by uri. For example, a current item
                    // found at position 4 makes 4 current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the adapter keeps
                // showing the track as playing or paused.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * intentColor of -1 means no color was given, and the primary color is then the contrast color
     * of the toolbar theme's primary. The accent starts equal to primary and becomes an inactive
     * shade when the theme attribute exists. Every control is then tinted with one of the two
     * colors.
     */
    private void applyToolbarColors(int intentColor) {
        // Without a given color, take the primary color from the toolbar theme
        if (intentColor == -1) {
            // A zero resource id means the theme sets no toolbar_theme, and primaryColor keeps its
            // current value.
            int overridePrimaryColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (overridePrimaryColor != 0) {
                this.primaryColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, overridePrimaryColor));
            }
        }
        else {
            this.primaryColor = intentColor;
        }

        // Accent color is secondary color falling back on primary color
        this.accentColor = this.primaryColor;
        int overrideSecondaryColor = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (overrideSecondaryColor != 0) {
            this.accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, overrideSecondaryColor), this.primaryColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio276256_activity_title);
	}

	/**
	 * Called by the MivorioActivity class when the toolbar colors are ready
	 *
	 * @param toolbarTheme The toolbar background color, or -1 if there is none
	 * @param textColor    The toolbar text color
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarTheme, int textColor) {

		// -1 means no toolbar color, and the controls bar keeps its background.
		if (toolbarTheme != -1) {
			this.toolbarColor = toolbarTheme;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		// The toolbar text color becomes the control tint, so controls stay readable on the bar
		// background. A textColor of -1 falls back to the theme.
		applyToolbarColors(textColor);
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The layout must contain the music_controls stub and the recycler view, because onCreate uses
	 * the recycler without a null check.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onItemClick(final int pos) {
		if (pos >= 0) {
            playTrack(pos);
			getAnalyticsEvent();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the track position, which is
	 * how onContextItemSelected recovers both. Nothing is added for an invalid position.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, final int pos) {

        if (this.playlist != null && this.playlist.isValidIndex(pos)) {
            AudioItem item = this.playlist.getItem(pos);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the item exists. A missing item gets only the
                // generic header.
                menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires isNonGsmPhone to be true.
            if (this.ringtoneEnabled) {
                if (isNonGsmPhone()) {
                    menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (this.notificationSoundEnabled) {
                menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, pos, 0, R.string.audio_context_menu_share);
            }
        }
	}

    /**
     * Reads the repeat mode stored under REPEAT_MODE, defaulting to OFF. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The playlist,
     * service and OFF fallbacks are reached only when getSharedPreferences returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String encodedMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(encodedMode);
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same
     * valueOf behavior on unknown names.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String encodedMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(encodedMode);
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves to the activity's own preferences, which are separate from the mode preferences file.
     * It stores the first fully visible row, which refreshPlaylistView scrolls back to, and, when
     * a playlist exists, its playback state name and current index. Nothing is saved before
     * layoutManager is set.
     */
    private void savePlaybackState() {

        if (this.layoutManager != null) {
            // -1 means no row is fully visible, for example in an empty list, so 0 is stored
            // instead.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is bound, a playlist is loaded and the service's playlist isSameAs
     * this one. Receivers and buttons use this to tell whether the player is working on this
     * screen's list.
     */
    private boolean isPlaylistActive() {
        boolean active = true;
        if (this.audioService == null || this.playlist == null || !this.playlist.isSameAs(this.audioService.getPlaylist())) {
            active = false;
        }
        return active;
    }

    /**
     * Starting the blink is left to BlinkTimer.
     */
    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * The label is made visible again after stopping, because the last tick may have left it
     * hidden. Nothing happens before the label has been found.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar if needed and puts both the bar and the current-time label back to
     * zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

	/**
	 * Dispatches the player control buttons. Playback controls go to the service as start intents
	 * built from its own action strings. Shuffle toggles between the two modes, and repeat cycles
	 * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View view) {

		if (view != null) {
			final int viewId = view.getId();

			// Play first hands the activity's playlist to the service, then asks it to play the
			// current index, or 0 without a playlist, with player type 0.
			if (viewId == R.id.play) {
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.startPosition = 0;
					Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					i.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
					i.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
					startService(i);

					getAnalyticsEvent();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (this.audioService != null) {
					Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
					startService(i);
				}
			}
			else if (viewId == R.id.stop) {
				if (this.audioService != null) {
					Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(i);
				}
			}
			else if (viewId == R.id.prev) {
                // When the service is on this list, the service moves the track. Otherwise only
                // the local playlist's cursor moves and the list is redrawn, with no playback.
                if (isPlaylistActive()) {
                    Intent i = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(i);
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
			}
			else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent i = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(i);
                }
                else {
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
			}
			else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
			}
			else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch  (currentMode) {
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
	 * Inflates the controls, wires the buttons, sets up the list, restores saved state, then
	 * either joins a playlist load or expand already in progress, starts a new load, or builds the
	 * playlist straight from resources. Finally it sets the volume stream, ad, rotation and
	 * colors.
	 */
	@Override
	public void onCreate(Bundle inState) {
		super.onCreate(inState);

        setToolbarTitle(R.string.Audio276256_activity_title);

		// Inflate music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With an inflated id of -1, the inflated root keeps the id defined in the
			// music_controls layout. If nothing is inflated, the stub is hidden.
			stub.setInflatedId(-1);
			View v = stub.inflate();
			if (v == null) {
				stub.setVisibility(View.GONE);
			}
		}

        // Each button gets this activity as its click listener; onClick tells them apart by view
        // id.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
 		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The recycler view must exist in the layout; it is used without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // needTrackInfo records that a fetch was under way when the activity was destroyed. Like
        // showingTrackInfo, it makes the playlist load with a max age of 0.
        boolean needTrackInfo = false;
        if (inState != null) {
            this.showingTrackInfo = inState.getBoolean("ShowingTrackInfo");
            // The failed-stream uri is restored from the "LastBad7Html" key written by
            // onSaveInstanceState.
            this.lastFailedUrl = inState.getString("LastBad7Html");
            this.gettingTrackInfoItem = inState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                needTrackInfo = true;
            }
            this.trackInfoTitle = inState.getString("TrackInfoTitle");
            this.trackInfoAlbum = inState.getString("TrackInfoAlbum");
            this.trackInfoArtist = inState.getString("TrackInfoArtist");
            this.trackInfoYear = inState.getString("TrackInfoYear");
            this.trackInfoShoutcast = inState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = inState.getString("TrackInfoDescription");
            this.trackInfoScrollY = inState.getInt("TrackInfoScrollY", 0);
            this.statusText = inState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            // The spinner and refresh flags are restored so onCreateOptionsMenu can rebuild the
            // same menu state.
            this.startProgressWhenReady = inState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = inState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = inState.getBoolean("PlaylistIsExpandable");
        }
        this.pendingAutoPlay = false;

        // When the manager is already loading or expanding, for example across a rotation, no
        // second request is sent and the pending broadcast delivers the list. Only a fresh start
        // computes the expandable flag here, and an expand in progress restarts the spinner.
        if (Audio276256_PlaylistManager.isLoadingOrExpanding(this)) {
            if (inState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio276256_track_types, R.array.Audio276256_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio276256_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            // With no manager work in progress, expandable resources are loaded from the saved
            // file, and the others are built directly.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio276256_track_types, R.array.Audio276256_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86400000 ms is 24 hours. It drops to 0 while a track info dialog is open or a
                // fetch was pending.
                long maxAge = (!this.showingTrackInfo && !needTrackInfo) ? 86400000 : 0;
                loadPlaylistWithMaxAge(maxAge);
            }
            else {
                // Non-expandable tracks are built from the four resource arrays into an AUTOMATIC
                // playlist with the stored modes and this class as owner, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio276256/playlist_757573_662530_276256";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio276256_track_files, R.array.Audio276256_track_titles, R.array.Audio276256_track_descriptions, R.array.Audio276256_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                this.playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }

		// Use the volume buttons to adjust the volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// The default display is used without a null check on the window manager.
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

        // Passing -1 takes the colors from the theme until onToolbarSwatchReady supplies a toolbar
        // text color.
        applyToolbarColors(-1);
	}

	/**
	 * Binds the player service and registers the three receivers. The order matters only in that
	 * updateSeekBar runs last and keeps the seek bar disabled until the bind completes.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// playerType is refreshed on every start from the stored default play mode.
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Binding with BIND_AUTO_CREATE creates the service if needed. The START action and
		// PLAYER_TYPE 0 travel in the bind intent.
		if (!this.serviceBound && !serviceStarting) {
            this.serviceStarting = true;
            Intent serviceIntent = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
            this.bindService(serviceIntent, this.playerConnection, BIND_AUTO_CREATE);
		}

		// The audio receiver takes state, now-playing text, position, track and error broadcasts.
		// The handler ignores all of them while the service plays another playlist.
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				registerAppReceiver(this.audioServiceReceiver, intentFilter);
			}
		}

		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				registerAppReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev662530.app757573.Audio276256.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276256.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276256.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev662530.app757573.Audio276256.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerAppReceiver(this.playlistReceiver, intentFilter);
            }
        }

		// Until the service is bound, this disables the seek bar.
		updateSeekBar();
	}

	/**
	 * Only for expandable playlists, and only on a restart from stopped. An EXPANDED status sends
	 * a new expand request, a SAVED status reloads the file with a one-day max age, and any other
	 * status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio276256_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000;
                loadPlaylistWithMaxAge(maxAge);
            }
        }
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	/**
	 * Saves the list position and playback state on every pause, and ends the retainingConfig
	 * window opened by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();

        this.retainingConfig = false;
	}

	/**
	 * Undoes onStart: saves an expandable playlist, cancels the cache sync, stops the blink,
	 * unbinds the player and unregisters the receivers.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        // The playlist is not saved while the manager is already saving or expanding. In the
        // expanding case the manager saves afterwards, because expandPlaylist passes
        // SAVE_AFTER_EXPANDING.
        if (this.playlistExpandable && !Audio276256_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

		// Cancel with true interrupts the worker, and the loop also checks isCancelled, so it
		// stops between tracks.
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// The blink timer is started again by onServiceConnected when the player is still paused.
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
			if (this.currentTimeView != null) {
				this.currentTimeView.setVisibility(View.VISIBLE);
			}
		}

       	if (this.serviceBound || this.serviceStarting) {
           	// The unbind happens before the fields are cleared, and serviceStarting is reset so
           	// the next onStart binds again. A bind still under way is undone too.
           	unbindService(this.playerConnection);
           	this.serviceBound = false;
            this.serviceStarting = false;
        }

       	// Receivers are unregistered here so that no broadcast reaches a stopped activity.
       	if (this.audioServiceReceiver != null) {
       		unregisterReceiver(this.audioServiceReceiver);
       		this.audioServiceReceiver = null;
       	}

       	if (this.setRingtoneReceiver != null) {
       		unregisterReceiver(this.setRingtoneReceiver);
       		this.setRingtoneReceiver = null;
       	}

       	if (this.playlistReceiver != null) {
       		unregisterReceiver(this.playlistReceiver);
       		this.playlistReceiver = null;
       	}

		// Clearing the cached views makes the next updateSeekBar find them again, and makes it set
		// the title from the service.
		this.trackTitleView = null;
		this.seekBar = null;

        // Collapses the refresh action view and clears the pending spinner flag.
        stopRefreshAnimation();
	}

	/**
	 * A running track info fetch is cancelled so its result is not delivered to a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

        this.gettingTrackInfoItem = null;
        this.audioService = null;
	}

	/**
	 * Managed dialogs: id 2 shows track info and id 3 shows a progress dialog while info is
	 * fetched. The Activity caches each dialog after creation until removeDialog, and
	 * onPrepareDialog runs before every show.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;

		switch(id) {
			case 2:
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach its fields and scroll view.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								Audio276256.this.showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								Audio276256.this.showingTrackInfo = false;
							}
						})
					.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch, forgets the item and removes the
				// dialog, so the next showDialog(3) builds a new one. Nothing happens when no task
				// is set.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audio276256.this.trackInfoTask != null) {
							Audio276256.this.trackInfoTask.cancel(true);
							Audio276256.this.trackInfoTask = null;
                            Audio276256.this.gettingTrackInfoItem = null;
                            Audio276256.this.removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * For dialog 2 it fills each section, hiding its heading, divider and text when empty. For
	 * dialog 3 it starts the fetch, so every showDialog(3) launches a new task for
	 * gettingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch(id) {
			case 2: // Track Info
				// The fields are written only while showingTrackInfo is true, so a reused dialog
				// is not refilled otherwise.
				if (this.showingTrackInfo && this.trackInfoView != null) {
					TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						// An empty or null title shows the no-title text instead of a blank line.
						if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
							titleText.setText(this.trackInfoTitle);
						}
						else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}
					View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
					if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(this.trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
					View albumLine = this.trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
					if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(this.trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
					View yearLine = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
					if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(this.trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
					if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(this.trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View summaryHeading = this.trackInfoView.findViewById(R.id.description_heading);
					View summaryLine = this.trackInfoView.findViewById(R.id.description_line);
					TextView summaryText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
					if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
						if (summaryHeading != null) {
							summaryHeading.setVisibility(View.VISIBLE);
						}
						if (summaryLine != null) {
							summaryLine.setVisibility(View.VISIBLE);
						}
						if (summaryText != null) {
							summaryText.setText(this.trackInfoDescription);
							summaryText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling at once could be limited by the old content height.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, Audio276256.this.trackInfoScrollY);
                                    }
                                });
                            }
						}
					}
					else {
						if (summaryHeading != null) {
							summaryHeading.setVisibility(View.GONE);
						}
						if (summaryLine != null) {
							summaryLine.setVisibility(View.GONE);
						}
						if (summaryText != null) {
							summaryText.setVisibility(View.GONE);
						}
					}
				}
				break;

			case 3:
				// Read into a local final because the failure runnable below still needs the item
				// after the field is cleared.
				final AudioItem item = this.gettingTrackInfoItem;
				if (item != null) {
					if (item.source.isLiveStream()) {
						// A live stream is fetched only when its uri differs from lastFailedUrl.
						// Otherwise the info dialog opens at once with the empty result, so it
						// shows the title and description only.
						if (isNewHtml(item.uri)) {
							// Live streams are fetched by uri through TrackInfoFetchTask, and the
							// result reaches showTrackInfoDialog by way of
							// Audio276256MetadataListener.
							this.gettingTrackInfoItem = item;
							TrackInfoFetchTask streamTask = new TrackInfoFetchTask(new Audio276256MetadataListener(this, item));
							this.trackInfoTask = streamTask;
							streamTask.execute(item.uri);
						}
						else {
                            showTrackInfoDialog(item, LoadResult.empty());
						}
					}
					else {
                        // Assets and local files share one listener, and only the task that reads
                        // them differs.
                        this.gettingTrackInfoItem = item;
						TrackInfoListener listener = new Audio276256TrackInfoListener(this, item);
						// Asset paths are prefixed with the playlist folder when one is set, so
						// uri "a.mp3" in folder "audio" opens "audio/a.mp3".
						if (item.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            this.trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                String folder = this.playlist != null ? this.playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                assetTask.execute(getAssets().openFd(fileName));
    						}
                            catch (IOException e) {
                                // A missing asset clears the fetch, and on the handler it
                                // dismisses the progress dialog and shows "file not found" with
                                // the uri.
                                e.printStackTrace();
                                this.trackInfoTask = null;
                                this.gettingTrackInfoItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            String eol = System.getProperty("line.separator");
                                            Audio276256.this.removeDialog(3); // Dismiss modal dialog
                                            String msg = getString(R.string.file_not_found) + eol + eol + item.uri;
                                            Toast toast = Toast.makeText(Audio276256.this, msg, Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    });
                                }
                            }
						}
						else {
							// Other tracks are read by uri through LocalTrackInfoTask.
							LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
							this.trackInfoTask = localTask;
							localTask.execute(item.uri);
						}
					}
				}
				else {
                    // Without an item to fetch, only an error toast is posted.
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(Audio276256.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    }
				}
				break;
		}
	}

	/**
	 * Checks the submenu entry that matches the stored shuffle mode and the one that matches the
	 * stored repeat mode.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemResource = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(menuItemResource);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode not in the switch leaves the OFF entry checked.
                int menuItemResource = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuItemResource = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemResource = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemResource = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuItemResource);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Keeps the share item as an always-shown action only when shareMenuEnabled, and keeps refresh
	 * only when needRefreshAction. A spinner requested before the menu existed starts as soon as
	 * refreshMenuItem is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (this.shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

		// The menu is inflated here, so the base class gets the already filled menu through its
		// three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * The repeat entries act only with a loaded playlist. The shuffle entries are applied but left
	 * unhandled, so the base class also receives them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = false;
	    switch (item.getItemId()) {
	        case R.id.repeat_mode_all:
	            if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Refresh saves the list position first, then asks the manager to expand the playlist
            // again; the result arrives as a PLAYLIST_EXPANDED broadcast.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
			case R.id.stop:
				if (this.audioService != null) {
					Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
					startService(i);
				}
                handled = true;
				break;
			// Builds plain "listening to" text and hands it to any app that handles ACTION_SEND.
			case R.id.share:
				String nowPlayingText = "";
				// With a track in the service, the service's now-playing text is used unless it is
				// the no-track text. A remote current item adds its uri. Without a service track,
				// the text is built from the playlist's current item.
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
				}
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
				// When no text could be built, the share falls back to the name from DefaultNames
				// for shareFallbackId.
				if (nowPlayingText.length() == 0) {
					String appName = DefaultNames.getName(this, this.shareFallbackId);
					nowPlayingText = getString(R.string.listening_to, appName);
				}
				Intent i = new Intent(Intent.ACTION_SEND);
				i.setType("text/plain");
				i.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(i);
                handled = true;
				break;
	    }

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The item id is the track position and the group id is the action, as set in
	 * onCreateItemContextMenu. Unknown groups and a position of -1 go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = item.getItemId();
		boolean handled = false;

        if (position != -1) {

            switch (item.getGroupId()) {
                // Groups 1 to 3 first make sure settings can be written, then go through the
                // storage-permission step. A disabled feature is still reported as handled.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            this.setRingtoneWithPermission(1, position);
                        }
                        else {
                            this.showWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;

                case 2:
                    if (this.notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            this.setRingtoneWithPermission(2, position);
                        }
                        else {
                            this.showWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;

                case 3:
                    if (this.alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            this.setRingtoneWithPermission(3, position);
                        }
                        else {
                            this.showWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;

                // Shares the text for this position's item, falling back to the name from
                // DefaultNames, or shows a toast when the item or playlist is missing.
                case 4:
                    if (this.shareEnabled) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    String appName = DefaultNames.getName(this, this.shareFallbackId);
                                    nowPlayingText = getString(R.string.listening_to, appName);
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                // Stores the item and shows progress dialog 3, whose onPrepareDialog starts the
                // fetch.
                case 6: // Track Info
                     if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            this.gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                // Only downloadable, non-live items are downloaded. Group 11 asks for autoplay and
                // group 12 does not: the third download argument and the AUTOPLAY extra carry the
                // same choice. Without a bound cache service the request goes out as a start
                // intent.
                case 11: // Download
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true);
                            }
                            else {
                                Intent i = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", true);
                                startService(i);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                case 12: // Background Download
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, false);
                            }
                            else {
                                Intent i = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                                i.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
                                startService(i);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs both a playlist and a bound cache service, because there is no
                // intent fallback.
                case 13: // Cancel Download
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both play the track at the position.
                case 14: // Play
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                case 15: // Play
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                // Pause and stop act only when the service is on this playlist and the position is
                // its current track. They also clear the service's start position and autoplay
                // first.
                case 16: // Pause
                    if (this.audioService != null) {
                        if (this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent i = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(i);
                        }
                    }
                    handled = true;
                    break;
                case 17: // Stop
                    if (this.audioService != null) {
                        if (this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            Intent i = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(i);
                        }
                    }
                    handled = true;
                    break;
                // On the track the service is playing, this seeks to 0 and resets the cached
                // progress. On any other track, only the cached progress is reset, which needs the
                // cache service. The list is redrawn when either happened.
                case 18: // Rewind to start
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) &&
                                this.playlist.isCurrentIndex(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        }
                        else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the item's cached copy, through the bound service or through a DELETE
                // start intent.
                case 19: // Delete from cache
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteItem(audioItem.uri);
                            }
                            else {
                                Intent i = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                                startService(i);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }

		// Anything not handled above goes to the base class.
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

    /**
     * Checks in order for mounted external storage, a playlist, an item at a valid index, a
     * non-live track and, for ringtones, isNonGsmPhone. It then passes the item, the playlist
     * folder and the type to SetRingtoneService. Each failed check shows its own toast.
     */
    private void setRingtoneOrSound(int trackIndex, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
				if (item != null) {
					if (!item.source.isLiveStream()) {
						// Notification and alarm sounds skip the phone check; only a ringtone
						// needs isNonGsmPhone to be true.
						if (isNonGsmPhone() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent i = new Intent(this, SetRingtoneService.class);
							i.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", item);
                            i.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
							i.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(i);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Maps the three RingtoneManager types to display names. Every caller in this class passes one
     * of those three, and any other value throws IllegalArgumentException.
     */
    private String getTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * True when no TelephonyManager is available or the device reports any phone type other than
     * PHONE_TYPE_NONE. It is false only when the device reports no phone radio.
     */
    private boolean isNonGsmPhone() {
		TelephonyManager manager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Expanding the refresh item's action view starts its spinner. Before the menu exists the
     * request is stored in startProgressWhenReady and carried out by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        }
        else {
            this.startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is cleared even when the menu item is missing, so a later
     * onCreateOptionsMenu does not start the spinner again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

	/**
	 * Saves the fetch item, the failed-stream uri and the dialog content, so onCreate can show the
	 * dialog or restart the fetch after recreation. It also saves the title and the menu flags.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (this.gettingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is saved only while the dialog is shown. Otherwise no value is stored,
		// and onCreate restores 0.
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				View view = this.trackInfoView.findViewById(R.id.scrollview);
				if (view != null) {
					this.trackInfoScrollY = view.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Marks that the activity is being kept across a configuration change. onPause clears the flag
	 * again.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * statusText is updated even when the label is missing, so the text can still be saved and
	 * compared later.
	 */
	private void setTrackTitle(String text) {
        this.statusText = text;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}
	
	/**
	 * Looks up the label on first use. A missing label leaves the text unwritten.
	 */
	private void setCurrentTime(String text) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}
	
	private void setTotalTime(String text) {
		if (this.totalTimeView == null) {
			this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts registered in onStart and does nothing with
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                // Nothing to do on success
            }
            else if ("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR".equals(intentAction)) {
                // Nothing to do on error
            }
        }
    }

    /**
     * Applies PlaylistManager results. Loaded and expanded lists replace the activity's playlist
     * and are synced to the service. Not loaded triggers an expand. An expand error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.mivorio.dev662530.app757573.Audio276256.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // This is decided before the playlist is replaced, so isSameAs compares against
                // the old list. The flag can only be true while audioService is non-null, which
                // the setPlaylist call below relies on.
                boolean autoPlayNewTracks = false;
                if (Audio276256.this.audioService != null) {
                    Playlist playingPlaylist = Audio276256.this.audioService.getPlaylist();
                    // The service only gets the new playlist if it plays none or this one
                    if (playingPlaylist == null || playingPlaylist.isSameAs(Audio276256.this.playlist)) {
                        autoPlayNewTracks = true;
                    }
                }
                // The modes are read from the preferences so that a loaded list does not bring
                // back modes from the file.
                Playlist.RepeatMode repeatMode = Audio276256.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio276256.this.getShuffleMode();
                // getCurrentPlaylist hands over the list the manager built. A null result leaves
                // the current playlist and the service untouched.
                Playlist newPlaylist = Audio276256_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The playlist is assigned before syncServicePlaylist, which compares the
                    // service's list with this.playlist.
                    Audio276256.this.playlist = newPlaylist;
                    Audio276256.this.playlist.repeatMode = repeatMode;
                    Audio276256.this.playlist.shuffleMode = shuffleMode;
                    Audio276256.this.syncServicePlaylist(Audio276256.this.playlist);

                    Audio276256.this.refreshPlaylistView();
                    Audio276256.this.updateShuffleIndicator(Audio276256.this.getShuffleMode());
                    Audio276256.this.updateRepeatIndicator(Audio276256.this.getRepeatMode());

                    // A loaded list is saved back at once through the manager.
                    Audio276256.this.savePlaylist();
                    // A service that was idle, or on the old version of this list, is handed the
                    // new one even if syncServicePlaylist returned early.
                    if (autoPlayNewTracks) {
                        Audio276256.this.audioService.setPlaylist(Audio276256.this.playlist);
                        Audio276256.this.audioService.startPosition = 0;
                    }
                    // Once the list is settled, the seek bar is refreshed, and a paused player
                    // restarts the blink.
                    Audio276256.this.updateSeekBar();
                    if (Audio276256.this.audioService != null && Audio276256.this.isPlaylistActive()) {
                        if (Audio276256.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            Audio276256.this.startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev662530.app757573.Audio276256.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                // Without a saved list, the manager is asked to expand the resources, and that
                // result comes back as PLAYLIST_EXPANDED.
                Audio276256.this.expandPlaylist();
            }
            else if ("com.mivorio.dev662530.app757573.Audio276256.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Same flow as PLAYLIST_LOADED without the save, because expandPlaylist already
                // asked the manager to save after expanding.
                boolean autoPlayNewTracks = false;
                if (Audio276256.this.audioService != null) {
                    Playlist playingPlaylist = Audio276256.this.audioService.getPlaylist();
                    // The service only gets the new playlist if it plays none or this one
                    if (playingPlaylist == null || playingPlaylist.isSameAs(Audio276256.this.playlist)) {
                        autoPlayNewTracks = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Audio276256.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio276256.this.getShuffleMode();
                Playlist newPlaylist = Audio276256_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Audio276256.this.playlist = newPlaylist;
                    Audio276256.this.playlist.repeatMode = repeatMode;
                    Audio276256.this.playlist.shuffleMode = shuffleMode;
                    Audio276256.this.syncServicePlaylist(Audio276256.this.playlist);

                    Audio276256.this.refreshPlaylistView();
                    Audio276256.this.updateShuffleIndicator(Audio276256.this.getShuffleMode());
                    Audio276256.this.updateRepeatIndicator(Audio276256.this.getRepeatMode());

                    if (autoPlayNewTracks) {
                        Audio276256.this.audioService.setPlaylist(Audio276256.this.playlist);
                        Audio276256.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager returned no playlist.
                Audio276256.this.stopRefreshAnimation();
            }
            else if ("com.mivorio.dev662530.app757573.Audio276256.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // Nothing to do on success
            }
            else if ("com.mivorio.dev662530.app757573.Audio276256.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String statusName = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // A name that is not a PlaylistStatus constant is ignored. Only
                    // ERROR_EXPANDING stops the refresh spinner.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusName);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING:
                            Audio276256.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

	/**
	 * Ignores every broadcast it receives.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			return;
		}
	}

	/**
	 * Mirrors the player's broadcasts into the controls. Every action is ignored while the service
	 * is on another playlist, so another list's playback does not touch this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // The check runs on each broadcast, so it reflects a playlist handed over after
            // registration.
            if (isPlaylistActive()) {
                if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                    // A missing STATE extra, or one that is not a PlaybackState constant name, is
                    // ignored.
                    if (stateName == null) {
                        return;
                    }
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateName);
                    } catch (IllegalArgumentException e) {
                        return;
                    }
                    // Playing refreshes the seek bar and stops the blink, and Paused starts it.
                    // Stopped resets progress and blanks the title, and Preparing shows the
                    // service's text with the time at zero. Each case leaves the list redrawn by
                    // the code that follows.
                    switch  (state) {
                        case Playing:
                            Audio276256.this.updateSeekBar();
                            Audio276256.this.updatePlayPauseButtons(true);
                            Audio276256.this.stopBlinking();
                            break;
                        case Paused:
                            Audio276256.this.updatePlayPauseButtons(false);
                            Audio276256.this.startBlinking();
                            break;
                        // The title is blanked only if it shows something other than the no-track
                        // text.
                        case Stopped:
                            Audio276256.this.resetProgress();
                            Audio276256.this.updatePlayPauseButtons(false);
                            Audio276256.this.stopBlinking();
                            if (Audio276256.this.statusText != null &&
                                    !Audio276256.this.statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Preparing already shows the pause button, before playback starts.
                        case Preparing:
                            if (Audio276256.this.audioService != null) {
                                Audio276256.this.setTrackTitle(Audio276256.this.audioService.getNowPlayingText());
                            }
                            Audio276256.this.updatePlayPauseButtons(true);
                            Audio276256.this.stopBlinking();
                            if (Audio276256.this.seekBar != null) {
                                Audio276256.this.seekBar.setProgress(0);
                            }
                            Audio276256.this.setCurrentTime("0:00");
                            break;
                        default:
                            break;
                    }
                    // The list is redrawn after every state change so rows can show the new state.
                    RecyclerView.Adapter adapter = Audio276256.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    // SEEK_POSITION defaults to 0 when the extra is missing.
                    if (Audio276256.this.seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);
                        Audio276256.this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals(intentAction)) {

                }
                else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    // An empty text shows the no-track string.
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else if (Audio276256.this.audioService != null &&
                            Audio276256.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            Audio276256.this.statusText != null &&
                            !Audio276256.this.statusText.equals(getString(R.string.no_track))) {
                        // A new title that arrives while the service is stopped and the label
                        // shows a real title blanks the label instead of showing that title.
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                }
                else if ("com.mivorio.dev662530.app757573.broadcast.ERROR".equals(intentAction)) {
                    // A non-null error message replaces the title. A null one is ignored.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
		}
	}

	/**
	 * Reconciles the cache service's entries with the files on disk and with what the player is
	 * doing, off the UI thread. It returns whether anything changed, so onPostExecute redraws the
	 * list only then. The activity field must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio276256 activity;
		/**
		 * With a service, the pass checks files, queues auto-downloads, marks stale playing or
		 * streaming entries as stopped, and copies the current track's state. Without a service,
		 * it only checks files.
		 */
		@Override
		protected Object doInBackground(Object[] objects) {
			boolean doneAnything = false;
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (this.activity.audioService != null) {
                    boolean hasSamePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
					// When the service is on another playlist, hasSamePlaylist is false, and that
					// alone keeps every row out of the current-track branches.
					AudioItem currentItem = hasSamePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = this.activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
							if (this.activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.complete) {
                                    // A complete entry is marked incomplete when its file no longer
                                    // exists on disk.
                                    if (!this.activity.isCachedFile(uri)) {
										this.activity.cacheService.setComplete(uri, false);
										doneAnything = true;
									}
								}
								CacheItem.CacheState state = cacheItem.state;
								// With auto-download on, a QUEUED entry for a downloadable,
								// non-live item starts a background download without autoplay.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.source.isLiveStream()) {
										this.activity.cacheService.download(item.uri, false, false);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // An entry left as PLAYING or STREAMING is set to STOPPED
                                    // unless it is the current track of the service's playlist.
                                    if (!hasSamePlaylist || !isCurrentTrack) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        doneAnything = true;
                                    }
                                }
							}
							// For the current track, the service state decides the entry state:
							// STREAMING or PLAYING while playing, PAUSED while paused. A stopped
							// service leaves the entry as it is.
							if (hasSamePlaylist && isCurrentTrack) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
										doneAnything = true;
									}
									else {
										this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
										doneAnything = true;
									}
								}
								else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									doneAnything = true;
								}
							}
						}
					}
				}
				else {
					// Update cache flags when service is not running
					int size = this.activity.playlist.size();
					// The isCancelled check in the loop condition lets cancel stop the pass
					// between tracks.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = this.activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = this.activity.cacheService.getItem(uri);
								if (cacheItem.complete) {
									if (!this.activity.isCachedFile(uri)) {
										this.activity.cacheService.setComplete(uri, false);
										doneAnything = true;
									}
								}
							}
						}
					}
				}
			}
			// The flag is boxed because the task is a raw AsyncTask.
			return new Boolean(doneAnything);
		}

		/**
		 * Redraws the list when the pass changed something, skipping the redraw for a cancelled
		 * task.
		 */
		@Override
		protected void onPostExecute(Object result) {

			Boolean doneAnything = (Boolean) result;

			if (!isCancelled()) {
				if (doneAnything) {
					if (this.activity.recyclerView != null) {
						RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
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

    /**
     * Plays the track at index through the service. The playlist cursor moves first even if
     * nothing plays. Playback starts only when the adapter has an item at that index and a service
     * is bound.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        // The adapter's item decides whether the index is valid, so an index outside the list only
        // moves the cursor.
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            Intent i = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            i.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", index);
            startService(i);
            // Clearing the label makes updateSeekBar set the title from the service again.
            this.trackTitleView = null;
            // Without a bound service, the same play intent is used to bind, and
            // onServiceConnected then refreshes the seek bar.
            if (!this.serviceBound) {
                this.serviceStarting = true;
                bindService(i, this.playerConnection, BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays and save it to
     * Audio276256_playlist.json afterwards. An empty expander carrying the id, source, modes and
     * owner is set as the manager's current playlist before the request is sent. The result
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev662530.app757573.Audio276256.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio276256_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio276256/playlist_757573_662530_276256";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio276256_PlaylistManager.setCurrentPlaylist(expander.build());
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276256_track_files);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276256_track_titles);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276256_track_descriptions);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276256_track_types);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276256_playlist.json");
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);
        // The spinner stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or in
        // onStop.
        startRefreshAnimation();
    }

    /**
     * Shows this.playlist in the list, scrolls back to the saved position, and runs a pending
     * autoplay.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {

            // The adapter is created once, with this activity as click and context-menu listener.
            // Later calls only swap its playlist, so its other state is kept.
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio276256);
                this.recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // restore list scroll position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // listIndex comes from savePlaybackState and defaults to 0.
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.pendingAutoPlay && this.playlist != null && this.audioService != null) {
                boolean playlistIsSame = this.playlist.isSameAs(this.audioService.getPlaylist());
                // A pending autoplay starts track 0 only when the service is stopped, or is
                // paused on another playlist. The flag is cleared either way.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playlistIsSame)) {
                    playTrack(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Finds the seek bar again and syncs it with the service. It stays disabled unless the service
	 * is on this playlist. When a track is loaded, it sets the max, the position and both time
	 * labels, and starts progressUpdater while playing. It then attaches the drag listener and
	 * updates the play and pause buttons.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
            if (this.audioService == null || !isPlaylistActive()) {
                this.seekBar.setEnabled(false);
            }
            else {
                this.seekBar.setEnabled(true);
				if (this.audioService.hasTrack()) {
					// The bar's range is the track duration, so progress values are positions in
					// the same unit the service reports.
					this.seekBar.setMax(this.audioService.getDuration());

					if (this.trackTitleView == null) {
						setTrackTitle(this.audioService.getNowPlayingText());
					}
					
					int position = this.audioService.getPosition();
					if (position != -1) {
						this.seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						this.seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
	    			
					int duration = this.audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					}
					else {
						setTotalTime("0:00");
					}	
			    	
			    	// Every call that finds the service playing posts another progressUpdater.
			    	if (this.audioService.isPlaying()) {
			    		this.seekBar.postDelayed(this.progressUpdater, 1000);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}

				// The listener is set on every enabled refresh. User drags seek only while this
				// playlist is active, but the time label follows the thumb either way.
				this.seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar vSeekBar, int vProgress, boolean fromUser) {
						
						// Only user drags seek, so programmatic setProgress calls do not cause a
						// seek.
						if (fromUser) {

							if (Audio276256.this.audioService != null) {
                                if (Audio276256.this.isPlaylistActive()) {
                                    Audio276256.this.audioService.seekTo(vProgress);
                                }
					        	
					        	Audio276256.this.setCurrentTime(TimeFormatter.format(vProgress));
                            }
						}
					}
		
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}
		
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

                // The buttons follow isPlaying here, with updatePlayPauseButtons checking the
                // active playlist again.
                updatePlayPauseButtons(this.audioService.isPlaying());
			} 
		}
	}

    /**
     * Saves this.playlist to Audio276256_playlist.json through the manager.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.mivorio.dev662530.app757573.Audio276256.PlaylistManager.action.SAVE", null, this, Audio276256_PlaylistManager.class);
        i.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276256_playlist.json");
        // The playlist is handed over through the manager's static holder before the SAVE request
        // is sent, so the service finds it when it handles the request.
        Audio276256_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(i);
    }
}
