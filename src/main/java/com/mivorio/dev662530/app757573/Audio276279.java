/*
 * Runs a music screen that lists a playlist of audio tracks. It binds to AudioService for playback
 * and mirrors that service's state in a seek bar, play and pause buttons and a title line. The
 * playlist is either built in place from string-array resources or, when Playlist.isExpandable
 * says so, loaded or expanded by Audio276279_PlaylistManager, whose results come back as
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the service and registers three
 * receivers, and onStop unbinds and unregisters them, so service and view fields are re-acquired
 * on every start. Shuffle and repeat choices live in shared preferences and are pushed into both
 * the local and the service playlist. Context-menu actions set sounds through a write-settings
 * then storage permission chain, share track text, drive the cache service and open a track-info
 * dialog filled by background tasks.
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

public class Audio276279 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Vertical scroll offset of the track-info description. onSaveInstanceState saves it,
     * onPrepareDialog restores it with a posted scrollTo, and showTrackInfoDialog resets it to 0
     * for each newly shown dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog (dialog id 2). fillTrackInfo sets them, onPrepareDialog
     * hides the heading, divider and text of any that is null or empty, and all of them survive
     * recreation through the saved-instance bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info the progress dialog (id 3) is fetching. It is non-null while a fetch is
     * wanted or running and is saved under GettingTrackInfo, so a recreated activity treats the
     * info dialog as still in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch, kept so cancelling the progress dialog and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewUrl: a live stream whose uri equals it gets an empty result without a
     * network query. volatile makes a write from any thread visible to reads on the UI thread.
     */
    volatile String lastFailedUrl;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Index passed to DefaultNames.getName when a share text would otherwise be empty.
     */
    int defaultNameIndex = -1;
    /**
     * True from the moment the info dialog is requested until its OK button or a cancel; decides
     * whether onPrepareDialog fills the dialog and whether the scroll offset is saved.
     */
    boolean showingTrackInfo;
    private static boolean sFirstRun = true;
    /**
     * Shared by every instance; isParentReachable queries it.
     */
    private static MivorioActivity.ParentLookup parentLookup = new MivorioActivity.ParentLookup();
    /**
     * Background color for the controls bar, taken from onToolbarSwatchReady when it passes a
     * value other than -1.
     */
    private int toolbarColor;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the playlist comes from Audio276279_PlaylistManager rather than being built here;
     * it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the options menu keeps the refresh item; set alongside playlistExpandable.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh-animation request made before the refresh menu item existed, so
     * onCreateOptionsMenu can start it; saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Asks for track 0 to be played once both playlist and service are available; whichever of
     * onServiceConnected and refreshPlaylistView handles it first clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Last text passed to setTrackTitle, saved across recreation and compared with
     * R.string.no_track by the service receiver.
     */
    private String statusText;
    /**
     * The playlist this screen shows. It may be a different object from the service's playlist;
     * isPlaylistPlaying uses isSameAs to decide whether they describe the same list.
     */
    private Playlist playlist;
    /**
     * Blink phase for the paused-time display: each tick shows the time view when true, hides it
     * when false, then flips.
     */
    private boolean blinkVisible;
    private boolean cacheServiceBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop.
     */
    private Audio276279.CacheStateUpdateTask cacheStateTask;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private ServiceConnection audioServiceConnection;
    private boolean serviceBound;
    private ServiceConnection cacheServiceConnection;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View trackInfoView;
    private Toast toast;
    private MenuItem refreshMenuItem;
    /**
     * Menu type (1 ringtone, 2 notification, 3 alarm) and playlist index waiting on a permission
     * answer; -1 in both means nothing is pending. They carry the choice across the settings
     * screen and the permission dialog.
     */
    private int pendingRingtoneType;
    private int pendingPosition;
    /**
     * Active color for controls and indicators; dimIconColor is used for inactive shuffle and
     * repeat states. Both start at the same value and are recomputed in applyToolbarColors.
     */
    private int iconColor;
    private int dimIconColor;
    /**
     * True from bindService until onStop; together with serviceBound it keeps onStart from binding
     * twice and tells onStop that unbindService is needed.
     */
    private boolean serviceBinding;
    /**
     * Gates for the ringtone, notification, alarm and share context-menu entries and their
     * handlers; the constructor sets all of them to false.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareActionEnabled;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType;
    /**
     * Created in the constructor, so it posts to the looper of the thread that constructs the
     * activity. It defers dialog changes out of onPrepareDialog and task callbacks.
     */
    private final Handler handler;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation;
    /**
     * Blinks the current-time view while playback is paused.
     */
    private BlinkTimer refreshBlinker;
    /**
     * Self-rescheduling one-second tick that advances the seek bar while the service plays.
     */
    private Runnable progressUpdater;

    /**
     * Sets defaults and builds the callbacks once per instance. The same connection object must be
     * passed to bindService and unbindService, so it is stored in a field instead of being created
     * per call.
     */
    public Audio276279() {
        pendingRingtoneType = -1;
        pendingPosition = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        iconColor = 0xdfffffff;
        dimIconColor = 0xdfffffff;
        serviceBound = false;
        serviceBinding = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = false;
        shareActionEnabled = false;
        blinkVisible = false;
        handler = new Handler();
        displayRotation = -1;
        audioServiceConnection = new ServiceConnection() {
            // Runs on the main thread once bindService succeeds. It refreshes the seek bar,
            // restarts the blink for a paused service and then reconciles the local and service
            // playlists.
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                serviceBound = true;
                // Updated first so the controls reflect the service as soon as it is available.
                updateSeekBar();
                if (isPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (refreshBlinker != null) {
                        refreshBlinker.start();
                    }
                }
                // Three cases. If the service has no playlist it receives ours without autoplay.
                // If it holds the same list, this screen adopts the service's object so both share
                // current index and state, and the adapter is switched to it. Otherwise the
                // service keeps playing its different list untouched.
                if (playlist != null && audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // Cleared after the first play so a later reconnect does not restart track 0.
                    if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }
                updateShuffleIndicator(loadShuffleMode());
                updateRepeatIndicator(loadRepeatMode());
            }

            // Called by the system when the connection is lost; only serviceBound is cleared here.
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                serviceBound = false;
            }
        };
        cacheServiceConnection = new ServiceConnection() {
            // Stores the cache service from the binder and calls requestSave with this screen's
            // cache file name.
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                cacheServiceBound = true;
                audioCacheService.requestSave("Audio276279_cache.dat");
            }

            // The cache session is dropped together with the connection.
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                cacheServiceBound = false;
                cacheSession = null;
            }
        };
        refreshBlinker = new BlinkTimer(new Runnable() {
            // Each run flips the time view's visibility; the BlinkTimer decides when runs happen.
            @Override
            public final void run() {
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
        progressUpdater = new Runnable() {
            // Reschedules itself on the seek bar every 1000 ms only while the service reports
            // playing, so after a pause or stop the loop ends at its next tick. A position of -1
            // shows 0:00, and SeekBar clamps setProgress(-1) to 0.
            @Override
            public final void run() {
                if (audioService != null) {
                    int position;
                    if (seekBar != null) {
                        position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds a share text for one item. With a title and any metadata, the metadata goes in
     * parentheses joined by commas: title Song, artist A, no album and year 1999 give "Song (A,
     * 1999)". A remote item then gets its uri appended after a space. Without a title the uri
     * alone is used with no metadata. A non-empty result is wrapped in R.string.listening_to.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            trackTitle = audioItem.title;
            // A null item or one without title and source produces an empty text, not wrapped in
            // the listening_to string.
            if (trackTitle == null || trackTitle.length() <= 0) {
                trackTitle = audioItem.uri;
                if (trackTitle == null || trackTitle.length() <= 0) {
                    trackTitle = "";
                } else {
                    trackTitle = audioItem.uri;
                }
            } else {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackTitle += " (";
                    if (hasArtist) {
                        trackTitle += artist;
                        if (hasAlbum) {
                            trackTitle += ", " + album;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackTitle += album;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // Only titled items reach this point, so an untitled remote item shows its uri
                // once, not twice.
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            }
        }
        return trackTitle.length() > 0 ? getString(R.string.listening_to, trackTitle) : "";
    }

    /**
     * Records the pending choice, then explains and asks, asks directly, or sets the sound at once
     * when WRITE_EXTERNAL_STORAGE is already granted. The request code given to requestPermissions
     * is the menu type (1 to 3), which onRequestPermissionsResult maps back to a ringtone type.
     */
    private void requestStoragePermissionAndSetRingtone(final int type, final int index) {
        pendingRingtoneType = type;
        pendingPosition = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        // Any answer other than the positive button drops the pending request.
                        switch (which) {
                            default: {
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRingtoneType = -1;
                                pendingPosition = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the pending menu type, so
                                // onRequestPermissionsResult knows which sound to set when the
                                // answer arrives.
                                ActivityCompat.requestPermissions(Audio276279.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system dialog is shown at once; its answer
                // arrives in onRequestPermissionsResult with requestCode equal to type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is already granted, so the sound is set at once.
            // Menu type 3 becomes ringtone type 4, the value getRingtoneTypeName accepts for
            // alarms.
            switch (type) {
                case 1: {
                    setAsRingtone(index, 1);
                    break;
                }
                case 2: {
                    setAsRingtone(index, 2);
                    break;
                }
                case 3: {
                    setAsRingtone(index, 4);
                    break;
                }
            }
            // The sound was handed over synchronously above, so nothing is left waiting.
            pendingRingtoneType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks Audio276279_PlaylistManager to load the saved JSON playlist, passing ttl as the maximum
     * age in milliseconds. onCreate and onRestart pass 86400000, which is 24 hours; onCreate
     * passes 0 while an info dialog is being restored. PlaylistManagerReceiver handles the outcome
     * broadcasts.
     */
    private void loadPlaylistFromFile(final long ttl) {
        final Intent startIntent = new Intent("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.action.LOAD", null, this, Audio276279_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276279_playlist.json");
        startIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
        startService(startIntent);
    }

    /**
     * Fills the dialog texts from a metadata result. For a non-empty result the stream title is
     * added under the item title after two line separators, and the online state, listener counts,
     * peak, maximum and bitrate form the shoutcast section, with online != 0 choosing the online
     * string. Otherwise only title and description are shown. Artist, album and year are cleared
     * so their rows hide.
     */
    private void fillTrackInfo(final AudioItem audioItem, final LoadResult result) {
        if (result != null && result != LoadResult.empty()) {
            final String br = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + br + br + result.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = ((result.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + br + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + br + getString(R.string.metadata_peak_listeners, result.peakListeners) + br + getString(R.string.metadata_max_listeners, result.maxListeners) + br + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called when a fetch ends to swap the progress dialog for the info dialog. Clearing task and
     * item first marks the fetch as over, so onSaveInstanceState no longer stores
     * GettingTrackInfo. The swap is posted so it runs after the current callback, which can be
     * onPrepareDialog for dialog 3, has returned.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final LoadResult loadResult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, loadResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and any
     * other mode reset the drawable and use the dim color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imgView = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imgView != null) {
            switch (shuffleMode) {
                default: {
                    imgView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgView.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SEQUENTIAL: {
                    imgView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgView.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    imgView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist and then to the service's playlist. The service copy
     * is reshuffled only when hasSameOrder says its order differs from the local one, so a shared
     * list is not shuffled twice. The mode is then saved under PLAYLIST_MODE, and a toast is shown
     * only when toastMsg is non-empty; menu items pass null to stay silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((playlist != null) ? (!servicePlaylist.hasSameOrder(playlist)) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        final SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes to storage before returning.
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS use the active
     * color, while OFF and any other mode restore the plain repeat drawable with the dim color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imgView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imgView != null) {
            switch (repeatMode) {
                default: {
                    imgView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    imgView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgView.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    imgView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    imgView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    final int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    imgView.setColorFilter(primaryColor);
                    imgView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Repeat goes through the service's setter and the local playlist's field, then is saved under
     * REPEAT_MODE in the same preferences file as the shuffle mode.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        final SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * OK and Cancel call the same listener, which tells them apart by its which argument; back or
     * an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * When both buttons exist, exactly one is visible. Pause shows only when the service is
     * playing and it holds this screen's playlist; otherwise play shows. The views are looked up
     * once and then cached.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        final boolean showPause = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is connected, the uri is non-empty and a file exists at the
     * path the service gives for it. The check touches the disk, and CacheStateUpdateTask calls it
     * from its background pass.
     */
    private boolean hasCachedFile(final String sourceUri) {
        return audioCacheService != null && sourceUri != null && sourceUri.length() > 0
                && new File(audioCacheService.getFilePath(sourceUri)).exists();
    }

    /**
     * A null url is never new. Any other url is new unless it equals lastFailedUrl.
     */
    private boolean isNewUrl(final String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Explains the request, then opens the system write-settings screen for this package with
     * request code 50. onActivityResult continues with the storage step when the permission was
     * granted.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRingtoneType = type;
        pendingPosition = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    default: {
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRingtoneType = -1;
                        pendingPosition = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Hands a new playlist to a connected service while keeping the service's position in it. If
     * the service holds an unrelated list, the method returns without replacing it. Otherwise the
     * current index comes from the service list when that index still points at the service's
     * current item, else the current item is looked up in the new list, first as an item and then
     * by uri. An index of -1 leaves the new list's index unchanged.
     */
    private void attachPlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                // When the contents already match, the index search is skipped and only the
                // playback state is copied.
                if (!servicePlaylist.contentEquals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentUrlIndex = servicePlaylist.getCurrentIndex();
                    if (currentUrlIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentUrlIndex), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentUrlIndex = newPlaylist.indexOf(currentItem);
                            if (currentUrlIndex == -1) {
                                currentUrlIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentUrlIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentUrlIndex)) {
                        newPlaylist.setCurrentIndex(currentUrlIndex);
                    }
                }
                // The new list takes over the service's playback state so list rows show the right
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast, so a new message replaces the text of a showing one instead of queueing
     * another toast.
     */
    private void showToast(final String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * -1 means no text color was given. The active color is then derived as a contrast to the
     * toolbar theme's primary color, when the theme attribute resolves. As an ARGB int, -1 is also
     * opaque white, so a white text color takes the same path. The dim color starts equal to the
     * active one and becomes an inactive tint when the theme exists. Shuffle and repeat get the
     * dim color here; their indicator methods may change it later.
     */
    private void applyToolbarColors(final int inputToolbarTextColor) {
        if (inputToolbarTextColor == -1) {
            final int navTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (navTheme != 0) {
                iconColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, navTheme));
            }
        } else {
            iconColor = inputToolbarTextColor;
        }
        dimIconColor = iconColor;
        final int navTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (navTheme != 0) {
            dimIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, navTheme), iconColor);
        }
        final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleLabel = (TextView) this.findViewById(R.id.track_title);
        if (titleLabel != null) {
            titleLabel.setTextColor(iconColor);
        }
        final TextView currentTimeLabel = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeLabel != null) {
            currentTimeLabel.setTextColor(iconColor);
        }
        final ImageView previousIcon = (ImageView) this.findViewById(R.id.prev);
        if (previousIcon != null) {
            previousIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) this.findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIcon = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIcon = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(dimIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeLabel = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeLabel != null) {
            totalTimeLabel.setTextColor(iconColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position holds an
     * item, the item is not a live stream and, for type 1, that the device has telephony. The
     * first failed check shows a long toast. Otherwise SetRingtoneService is started with the
     * item, the playlist folder and the type. ringtoneType must be 1, 2 or 4, because
     * getRingtoneTypeName throws for other values when a toast needs the name.
     */
    private void setAsRingtone(final int position, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Marks the index current, then, if the adapter has an item there and the service is
     * connected, hands the playlist to the service and starts it with its play action and
     * TRACK_INDEX.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(trackIndex);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final String action = audioService.getPlayAction();
            final Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updateSeekBar read the now-playing text again.
            trackTitleView = null;
            // When not bound, onServiceConnected refreshes the controls after binding; when bound,
            // they are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lowercasing gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts ringtone types 1, 2 and 4 and throws IllegalArgumentException for anything else,
     * including menu type 3.
     */
    private String getRingtoneTypeName(final int type) {
        String ringtoneName = "";
        switch (type) {
            case 2: {
                ringtoneName = getString(R.string.notification_sound);
                break;
            }
            case 4: {
                ringtoneName = getString(R.string.alarm_sound);
                break;
            }
            case 1: {
                ringtoneName = getString(R.string.ringtone);
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return ringtoneName;
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState can keep the
     * text.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Seeds Audio276279_PlaylistManager's static slot with a playlist built from the expander,
     * carrying this screen's id, stored modes and owner class but no tracks added here. It then
     * asks the manager to expand it from the four track arrays and save the result. The refresh
     * animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent startIntent = new Intent("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio276279_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio276279/playlist_757573_662530_276279";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio276279_PlaylistManager.setLoadedPlaylist(expander.build());
        startIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID", R.array.Audio276279_track_files);
        startIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio276279_track_titles);
        startIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio276279_track_descriptions);
        startIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio276279_track_types);
        startIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276279_playlist.json");
        startIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist. It then scrolls to
     * the row saved by savePlaylistState, 0 when none was saved. A pending autoplay starts track 0
     * only when the service is stopped, or paused on a different playlist, and the request is
     * cleared either way.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio276279));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final int pos = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(pos);
                }
            }
            if (this.pendingAutoPlay && this.playlist != null && this.audioService != null) {
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !this.playlist.isSameAs(this.audioService.getPlaylist()))) {
                    this.playTrack(0);
                }
                this.pendingAutoPlay = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared file, defaulting to OFF's name. valueOf throws
     * IllegalArgumentException if the stored string is not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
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

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL's name; a stored string that is not a
     * ShuffleMode name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPref != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when the layout manager returns -1 because no
     * row is fully visible, plus the playlist's playback state name and current index. These go to
     * the activity's own preferences, not the shared file that holds the modes. Runs on pause and
     * before a manual refresh.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * True when the service holds a playlist that isSameAs this one, whatever its playback state;
     * callers combine it with isPlaying or getPlaybackState when the state matters.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime write-settings permission, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing manager
     * counts as having telephony.
     */
    private boolean hasTelephony() {
        boolean result = true;
        final TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            result = false;
        }
        return result;
    }

    /**
     * Expands the refresh action view. If the menu is not built yet, the request is remembered in
     * refreshPending for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.refreshPending = false;
        } else {
            this.refreshPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshPending = false;
    }

    /**
     * Looks the seek bar up again on each call and disables it when the service is missing or
     * holds another playlist. Otherwise max is the track duration, progress and both time labels
     * come from the service with -1 shown as 0:00, the tick loop starts if playing, and user drags
     * seek the service. Without a track the progress is only reset to 0.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !this.isPlaylistPlaying()) {
                this.seekBar.setEnabled(false);
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // trackTitleView doubles as a marker: playTrack and onStop null it so the
                    // now-playing text is read again here.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    int currentPosition = this.audioService.getPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        this.setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");
                    }
                    // The variable is reused for the duration; -1 shows 0:00.
                    currentPosition = this.audioService.getDuration();
                    if (currentPosition != -1) {
                        this.setTotalTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        this.setTotalTimeText("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // The tick loop's setProgress calls also arrive here with fromUser false
                        // and are ignored; only drags seek.
                        if (fromUser && Audio276279.this.audioService != null) {
                            if (Audio276279.this.isPlaylistPlaying()) {
                                Audio276279.this.audioService.seekTo(progress);
                            }
                            // The label follows the drag even when the service holds another
                            // playlist and no seek is made.
                            Audio276279.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Puts the current playlist in the manager's static slot and asks it to write
     * Audio276279_playlist.json. The slot is filled before startService so it is in place when the
     * request is handled.
     */
    private void savePlaylist() {
        final Intent startIntent = new Intent("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.action.SAVE", null, this, Audio276279_PlaylistManager.class);
        startIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276279_playlist.json");
        Audio276279_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(startIntent);
    }

    @Override
    public final void onItemClick(final int itemId) {
        // RecyclerView reports no position as -1, so negative ids are ignored.
        if (itemId >= 0) {
            this.playTrack(itemId);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), and item
     * ids carry the playlist index that onContextItemSelected reads back. Nothing is added for an
     * invalid index. The ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int itemId) {
        if (this.playlist != null && this.playlist.isValidIndex(itemId)) {
            final AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, itemId, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio276279_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static lookup with the key "material".
        return Audio276279.parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Request 50 is the return from the write-settings screen. Whether access was granted is
        // read from canWriteSettings rather than from resultCode. If granted and a choice is
        // pending, the storage-permission step runs next; if not, the choice is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingPosition != -1) {
                    this.requestStoragePermissionAndSetRingtone(this.pendingRingtoneType, this.pendingPosition);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the service this screen's playlist and starts its play action at the playlist's
     * current index, or 0 without a playlist. Prev and next go to the service when it holds this
     * playlist; otherwise they only move the local current index and redraw the list. Shuffle
     * toggles between its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final String action = this.audioService.getPlayAction();
                    final Intent intent = new Intent(action, null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    final String action = this.audioService.getPauseAction();
                    final Intent pauseIntent = new Intent(action, null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    final String action = this.audioService.getStopAction();
                    final Intent stopIntent = new Intent(action, null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlaylistPlaying()) {
                    final String action = this.audioService.getPreviousAction();
                    final Intent previousIntent = new Intent(action, null, this, this.audioService.getClass());
                    this.startService(previousIntent);
                } else if (this.playlist != null) {
                    // Without service playback only the highlighted row moves; nothing starts
                    // playing.
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlaylistPlaying()) {
                    final String action = this.audioService.getNextAction();
                    final Intent nextIntent = new Intent(action, null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                final Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    /**
     * The item id is the playlist position. A position of -1 and unknown groups go to super, and
     * every listed group reports handled even when its option is disallowed. Groups 1 to 3 first
     * ask for write-settings access when needed and then go through the storage step.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled = false;
        final int position = item.getItemId();
        if (position != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    if (this.ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSetRingtone(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSetRingtone(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSetRingtone(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }
                    handled = true;
                    break;
                }
                // The share text comes from the item; an item without title or uri falls back to
                // the default name.
                case 4: {
                    if (this.shareAllowed) {
                        String trackTitle = "";
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            final AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                trackTitle = this.buildNowPlayingText(audioItem);
                                if (trackTitle.length() == 0) {
                                    trackTitle = this.getString(R.string.listening_to, DefaultNames.getName(this, this.defaultNameIndex));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            this.startActivity(sendIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                // Opens the progress dialog; onPrepareDialog for id 3 starts the fetch for
                // trackInfoItem.
                case 6: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                // Starts a download through the connected cache service, or through a DOWNLOAD
                // intent to AudioCacheService when it is not connected. Both paths pass true in
                // their last flag or AUTOPLAY extra, where group 12 passes false. Live streams and
                // items that are not downloadable are skipped.
                case 11: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                            getEventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;
                }
                case 12: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Cancelling needs the connected cache service; no intent is sent otherwise.
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                // Groups 14 and 15 play the item the same way.
                case 14: {
                    this.playTrack(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                case 15: {
                    this.playTrack(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
                // Pauses only when this row is the current item of the service's playlist and that
                // playlist is this one; startPosition and autoplay are reset first.
                case 16: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        final String action = this.audioService.getPauseAction();
                        final Intent pauseIntent = new Intent(action, null, this, this.audioService.getClass());
                        this.startService(pauseIntent);
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        final String action = this.audioService.getStopAction();
                        final Intent stopIntent = new Intent(action, null, this, this.audioService.getClass());
                        this.startService(stopIntent);
                    }
                    handled = true;
                    break;
                }
                // For the item playing now, seeks the service to 0 and also zeroes its cached
                // progress. For any other item only the cached progress is zeroed, which needs the
                // cache service. The list is redrawn only when one of these happened.
                case 18: {
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                // Deletes the cached copy through the service, or through a DELETE intent to
                // AudioCacheService when the service is not connected.
                case 19: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * The controls stub is inflated before the buttons are looked up, and the recycler view gets
     * its layout manager before refreshPlaylistView can set an adapter. Saved state is restored
     * next, then the playlist is loaded, built or awaited.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio276279_activity_title);
        // The controls layout is inflated into the stub. The inflated layout keeps the id it
        // declares itself.
        final ViewStub controls = (ViewStub) this.findViewById(R.id.music_controls);   // Inflate the stub
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            final View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }
        // onClick dispatches on view id, so each control registers this activity as its listener.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean isShowingTrackInfoTask = false;
        // A saved GettingTrackInfo item means a fetch was under way, which counts as showing track
        // info when choosing the load's max age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                isShowingTrackInfoTask = true;
            } else {
                isShowingTrackInfoTask = showingTrackInfo;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is loaded from file with a one-day max
        // age, or 0 while an info dialog is being restored. A fixed playlist is built here from
        // the four resource arrays and shown at once.
        if (!Audio276279_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio276279_track_types, R.array.Audio276279_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                final long ttl = (!showingTrackInfo && !isShowingTrackInfoTask) ? 86400000L : 0L;
                this.loadPlaylistFromFile(ttl);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio276279/playlist_757573_662530_276279";
                final Playlist.PlaylistExpander builder = expander.addTracks(this, R.array.Audio276279_track_files, R.array.Audio276279_track_titles, R.array.Audio276279_track_descriptions, R.array.Audio276279_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            // A load or expansion is already running and its broadcast will deliver the playlist.
            // Only a fresh start recomputes the flags, and the spinner resumes while expanding.
            if (savedInstanceState == null) {
                needRefreshAction = (playlistExpandable = Playlist.isExpandable(this, R.array.Audio276279_track_types, R.array.Audio276279_track_files));
            }
            if (Audio276279_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Hardware volume keys control playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks for colors derived from the theme; onToolbarSwatchReady applies them again with
        // its own text color.
        this.applyToolbarColors(-1);
    }

    /**
     * Id 2 is the info dialog; its view is kept in trackInfoView for onPrepareDialog to fill, and
     * OK or cancel clear showingTrackInfo. Id 3 is an indeterminate progress dialog, and
     * cancelling it during a fetch cancels the task and removes the dialog, so the next
     * showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                final LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {
                        Audio276279.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        Audio276279.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                dialog = new ProgressDialog(this);
                final ProgressDialog pd = (ProgressDialog) dialog;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        if (Audio276279.this.trackInfoTask != null) {
                            Audio276279.this.trackInfoTask.cancel(true);
                            Audio276279.this.trackInfoTask = null;
                            Audio276279.this.trackInfoItem = null;
                            Audio276279.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Share is removed unless shareActionEnabled. Refresh is kept only when needRefreshAction, and
     * a refresh requested earlier starts now that the item exists. Without it the field is nulled
     * so start and stop requests have no item to act on.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // Share stays on the toolbar.
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running fetch after super; audioService is dropped so later callbacks find no
     * service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
    }

    /**
     * Repeat items report handled only when a playlist exists. Shuffle items do not set handled,
     * so they also reach super.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    final String action = this.audioService.getStopAction();
                    final Intent intent = new Intent(action, null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            // Prefers the service's now-playing text unless it is empty or equals the no-track
            // string, and appends a remote item's uri. Without a service track it uses the local
            // current item, and finally it falls back to the default name.
            case R.id.share: {
                String nowPlaying = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = this.getString(R.string.listening_to, DefaultNames.getName(this, this.defaultNameIndex));
                }
                // Launch the "share links" intent.
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                this.startActivity(sendIntent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Runs on every showDialog for an already created dialog. For id 2, each section (artist,
     * album, year, shoutcast, description) shows its heading, divider and text only when its text
     * is non-empty. For id 3 it starts the fetch for trackInfoItem, with separate tasks for live
     * streams, assets and other items, each reporting through a listener; with no item the
     * progress dialog is removed.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Contents are filled only while showingTrackInfo is true.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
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
                } else {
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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
                } else {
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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
                } else {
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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
                } else {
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted because the text was just set and layout has not run yet; an
                            // immediate scrollTo would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio276279.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                // Live streams are queried over the network unless the source equals lastFailedUrl,
                // in which case an empty result is shown at once.
                if (audioItem.source.isLiveStream()) {
                    if (this.isNewUrl(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        final TrackInfoFetchTask task = new TrackInfoFetchTask(new Audio276279MetadataListener(this, audioItem));
                        this.trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        this.showTrackInfoDialog(audioItem, LoadResult.empty());
                    }
                } else {
                    this.trackInfoItem = audioItem;
                    final TrackInfoListener listener = new Audio276279TrackInfoListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        try {
                            final String assetFilename = audioItem.uri;
                            // An asset uri is relative to the playlist folder when one is set:
                            // folder music and uri a.mp3 open music/a.mp3.
                            final String path = (this.playlist != null) ? this.playlist.folder : null;
                            String fullFilename;
                            if (path != null && !"".equals(path)) {
                                fullFilename = path + "/" + assetFilename;
                            } else {
                                fullFilename = assetFilename;
                            }
                            task.execute(this.getAssets().openFd(fullFilename));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Audio276279.this.removeDialog(3);
                                        if (Audio276279.this.showingTrackInfo) {
                                            Audio276279.this.showTrackInfoDialog(audioItem, LoadResult.empty());
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        final LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        this.trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else if (this.handler != null) {
                // With no item, the progress dialog is removed on a later loop turn rather than
                // inside onPrepareDialog.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio276279.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
     * are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                final Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
                final int shuffleItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                final MenuItem shuffleSubItem = shuffleMenu.findItem(shuffleItemId);
                if (shuffleSubItem != null) {
                    shuffleSubItem.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                final Playlist.RepeatMode repeatMode = this.loadRepeatMode();
                int repeatItemId;
                switch (repeatMode) {
                    default: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case OFF: {
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    }
                }
                final MenuItem repeatSubItem = repeatMenu.findItem(repeatItemId);
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the menu types from requestStoragePermissionAndSetRingtone, and code 3
     * maps to ringtone type 4. A denial sets nothing. The pending choice is cleared afterwards for
     * every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPosition, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPosition, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingPosition, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRingtoneType = -1;
        this.pendingPosition = -1;
    }

    /**
     * For expandable playlists, refreshes the ad and acts on the manager's last status: EXPANDED
     * starts a new expansion, SAVED reloads the file with a one-day max age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio276279_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being carried across a configuration change; onPause clears
        // the flag.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the dialog view only while the info dialog is showing.
     * Otherwise TrackInfoScrollY is not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service unless already bound or binding; the START intent is used here only
     * for binding. Registers receivers for service state, ringtone results and playlist manager
     * results, each only while its field is null. Ends with updateSeekBar so the controls reflect
     * any existing service state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev662530.app757573.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio276279.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.registerAppReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Audio276279.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.registerAppReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio276279.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.registerAppReceiver(this.playlistManagerReceiver, filter);
            }
        }
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task, unbinds, stops the blink with the time left visible and unregisters the
     * receivers. Nulling the receivers and cached views lets onStart register and look them up
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio276279_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheStateTask != null) {
            this.cacheStateTask.cancel(true);
            this.cacheStateTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        // onServiceConnected starts the blink again after the next start when playback is paused.
        if (this.refreshBlinker != null) {
            this.refreshBlinker.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * An actionBarColor of -1 leaves the controls background unchanged. The text color goes to
     * applyToolbarColors, where -1 means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int actionBarColor, final int inputToolbarTextColor) {
        if (actionBarColor != -1) {
            this.toolbarColor = actionBarColor;
            final LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(inputToolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with what the
     * service is playing. It returns true when any entry changed so onPostExecute redraws the
     * list. It reads owner's fields from the worker thread, so owner must be set before execute.
     */
    final class CacheStateUpdateTask extends AsyncTask {
        Audio276279 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean contentChanged = false;
            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                final boolean autoDelete = CachePreferences.isAutoDelete();
                final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // With a service, each item is also matched against the service's current item;
                // without one, only the complete flags are checked.
                if (this.owner.audioService != null) {
                    final boolean isCurrentPlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentPlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int n = this.owner.playlist.size();
                    int i = 0;
                    // The loop stops early once the task is cancelled, for example by onStop.
                    while (i < n && !this.isCancelled()) {
                        final AudioItem audioItem = this.owner.playlist.getItem(i);
                        if (audioItem != null) {
                            final String sourceUri = audioItem.uri;
                            final boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (this.owner.audioCacheService.hasItem(sourceUri)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getItem(sourceUri);
                                // A cached flag is kept only when
                                // CachePreferences.isAutoDelete() is true and the cached file
                                // exists on disk. In every other case the flag is cleared.
                                if (cacheItem.complete && !(autoDelete && this.owner.hasCachedFile(sourceUri))) {
                                    this.owner.audioCacheService.setComplete(sourceUri, false);
                                    contentChanged = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, a queued item that is downloadable and
                                // not live is started.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        this.owner.audioCacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.owner.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                    contentChanged = true;
                                }
                            }
                            // The current item then gets STREAMING, PLAYING or PAUSED from the
                            // service's state, and contentChanged becomes true each time, so a
                            // playing item makes every pass redraw the list.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                        contentChanged = true;
                                    } else {
                                        this.owner.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                        contentChanged = true;
                                    }
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                    contentChanged = true;
                                }
                            }
                        }
                        ++i;
                    }
                } else {
                    final int n = this.owner.playlist.size();
                    int j = 0;
                    while (j < n && !this.isCancelled()) {
                        final AudioItem item = this.owner.playlist.getItem(j);
                        if (item != null) {
                            final String sourceUri = item.uri;
                            if (this.owner.audioCacheService.hasItem(sourceUri) && this.owner.audioCacheService.getItem(sourceUri).complete && !(autoDelete && this.owner.hasCachedFile(sourceUri))) {
                                this.owner.audioCacheService.setComplete(sourceUri, false);
                                contentChanged = true;
                            }
                        }
                        ++j;
                    }
                }
            } else {
                if (this.owner.playlist != null) {
                    final AudioCacheService service = this.owner.audioCacheService;
                }
            }
            return contentChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the redraw is skipped when the task was cancelled or nothing
         * changed.
         */
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean contentChanged = (Boolean) result;
            if (!this.isCancelled() && contentChanged && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Handles broadcasts only while the service holds this screen's playlist. STATE_CHANGED
     * updates buttons, blink, seek bar and title by state and redraws the list. POSITION_CHANGED
     * moves the seek bar, NOW_PLAYING_TEXT_CHANGED sets the title and ERROR shows its message as
     * title. TRACK_CHANGED has no effect here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Audio276279.this.isPlaylistPlaying()) {
                if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                    // A STATE extra that is missing or not a PlaybackState name is ignored.
                    if (stateString == null) {
                        return;
                    }
                    final AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(stateString);
                    } catch (final IllegalArgumentException e) {
                        return;
                    }
                    switch (state) {
                        // Paused shows the play button and starts blinking the time.
                        case Paused: {
                            Audio276279.this.updatePlayPauseButtons(false);
                            if (Audio276279.this.refreshBlinker != null) {
                                Audio276279.this.refreshBlinker.start();
                                break;
                            }
                            break;
                        }
                        case Playing: {
                            Audio276279.this.updateSeekBar();
                            Audio276279.this.updatePlayPauseButtons(true);
                            if (Audio276279.this.refreshBlinker != null && Audio276279.this.currentTimeView != null) {
                                Audio276279.this.refreshBlinker.stop();
                                Audio276279.this.currentTimeView.setVisibility(View.VISIBLE);
                                break;
                            }
                            break;
                        }
                        // Preparing shows pause at once and resets progress and time to 0:00.
                        case Preparing: {
                            if (Audio276279.this.audioService != null) {
                                Audio276279.this.setTrackTitle(Audio276279.this.audioService.getNowPlayingText());
                            }
                            Audio276279.this.updatePlayPauseButtons(true);
                            if (Audio276279.this.refreshBlinker != null && Audio276279.this.currentTimeView != null) {
                                Audio276279.this.refreshBlinker.stop();
                                Audio276279.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio276279.this.seekBar != null) {
                                Audio276279.this.seekBar.setProgress(0);
                            }
                            Audio276279.this.setCurrentTimeText("0:00");
                            break;
                        }
                        // Stopped resets the position and clears the title, unless statusText is
                        // null or already shows no_track.
                        case Stopped: {
                            if (Audio276279.this.seekBar == null) {
                                Audio276279.this.seekBar = (SeekBar) Audio276279.this.findViewById(R.id.seekbar);
                            }
                            if (Audio276279.this.seekBar != null) {
                                Audio276279.this.seekBar.setProgress(0);
                            }
                            Audio276279.this.setCurrentTimeText("0:00");
                            Audio276279.this.updatePlayPauseButtons(false);
                            if (Audio276279.this.refreshBlinker != null && Audio276279.this.currentTimeView != null) {
                                Audio276279.this.refreshBlinker.stop();
                                Audio276279.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Audio276279.this.statusText != null && !Audio276279.this.statusText.equals(Audio276279.this.getString(R.string.no_track))) {
                                Audio276279.this.setTrackTitle("");
                                break;
                            }
                            break;
                        }
                    }
                    final RecyclerView.Adapter adapter = Audio276279.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio276279.this.seekBar != null) {
                        final int seekPosition = intent.getIntExtra("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);
                        Audio276279.this.seekBar.setProgress(seekPosition);
                        Audio276279.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track. A non-empty text that arrives while the
                    // service is stopped clears the title, unless statusText is null or shows
                    // no_track. Example: stopped with a track title shown gives an empty title.
                    String title = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = Audio276279.this.getString(R.string.no_track);
                    } else if (Audio276279.this.audioService != null && Audio276279.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio276279.this.statusText != null && !Audio276279.this.statusText.equals(Audio276279.this.getString(R.string.no_track))) {
                        title = "";
                    }
                    Audio276279.this.setTrackTitle(title);
                } else if (!"com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action)) {
                    final String title = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
                    if (title != null) {
                        Audio276279.this.setTrackTitle(title);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev662530.app757573.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED both install the manager's playlist, reapply the stored modes, hand it
     * to the service and refresh the list and indicators. LOADED also saves the list and refreshes
     * the seek bar and blink, while EXPANDED stops the refresh animation. NOT_LOADED falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field changes, so it compares against the previous
                // list: true when the service has no playlist or holds the one this screen showed
                // before.
                boolean pendingRestart = Audio276279.this.audioService != null && (Audio276279.this.audioService.getPlaylist() == null || Audio276279.this.audioService.getPlaylist().isSameAs(Audio276279.this.playlist));
                final Playlist.RepeatMode userRequestedMode = Audio276279.this.loadRepeatMode();
                final Playlist.ShuffleMode userRequestedOrder = Audio276279.this.loadShuffleMode();
                final Playlist newPlaylist = Audio276279_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio276279.this.playlist = newPlaylist;
                    // Stored preference modes override whatever the loaded file carried.
                    Audio276279.this.playlist.repeatMode = userRequestedMode;
                    Audio276279.this.playlist.shuffleMode = userRequestedOrder;
                    Audio276279.this.attachPlaylist(Audio276279.this.playlist);
                    Audio276279.this.refreshPlaylistView();
                    Audio276279.this.updateShuffleIndicator(Audio276279.this.loadShuffleMode());
                    Audio276279.this.updateRepeatIndicator(Audio276279.this.loadRepeatMode());
                    Audio276279.this.savePlaylist();
                    // When the service was idle or on the previous version of this list, it gets
                    // the new object with startPosition 0.
                    if (pendingRestart) {
                        Audio276279.this.audioService.setPlaylist(Audio276279.this.playlist);
                        Audio276279.this.audioService.startPosition = 0;
                    }
                    Audio276279.this.updateSeekBar();
                    if (Audio276279.this.audioService != null) {
                        final boolean mediaIsPlaying = Audio276279.this.isPlaylistPlaying();
                        if (mediaIsPlaying) {
                            if (Audio276279.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (Audio276279.this.refreshBlinker != null) {
                                    Audio276279.this.refreshBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources and saved.
                Audio276279.this.expandPlaylist();
            } else if ("com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean pendingRestart = Audio276279.this.audioService != null && (Audio276279.this.audioService.getPlaylist() == null || Audio276279.this.audioService.getPlaylist().isSameAs(Audio276279.this.playlist));
                final Playlist.RepeatMode userRequestedMode = Audio276279.this.loadRepeatMode();
                final Playlist.ShuffleMode userRequestedOrder = Audio276279.this.loadShuffleMode();
                final Playlist newPlaylist = Audio276279_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    Audio276279.this.playlist = newPlaylist;
                    Audio276279.this.playlist.repeatMode = userRequestedMode;
                    Audio276279.this.playlist.shuffleMode = userRequestedOrder;
                    Audio276279.this.attachPlaylist(Audio276279.this.playlist);
                    Audio276279.this.refreshPlaylistView();
                    Audio276279.this.updateShuffleIndicator(Audio276279.this.loadShuffleMode());
                    Audio276279.this.updateRepeatIndicator(Audio276279.this.loadRepeatMode());
                    if (pendingRestart) {
                        Audio276279.this.audioService.setPlaylist(Audio276279.this.playlist);
                        Audio276279.this.audioService.startPosition = 0;
                    }
                }
                // Stopped even when no playlist came back, so the spinner does not keep running.
                Audio276279.this.stopRefreshAnimation();
            } else if (!"com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev662530.app757573.Audio276279.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is received but ignored. An ERROR broadcast stops the refresh
                // animation only for ERROR_EXPANDING; an unknown status name is ignored.
                final String statusString = intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    final PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusString);
                    } catch (final IllegalArgumentException e) {
                        return;
                    }
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio276279.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}
