/*
 * An activity that lists audio tracks and drives a bound AudioService, with play, pause, seek,
 * previous and next controls and shuffle and repeat toggles. The shuffle and repeat modes are kept
 * in shared preferences. The playlist comes from one of two paths. It is built directly from
 * resource arrays, or, when those arrays need expanding, it is loaded or expanded by the
 * Audio276242_PlaylistManager service. That service answers with broadcasts, and
 * PlaylistManagerReceiver adopts the resulting list and passes it to the player through
 * syncServicePlaylist. onStart binds the player and registers three receivers, and onStop saves
 * the playlist, unbinds and unregisters, so the two must stay paired. AudioServiceReceiver turns
 * player broadcasts into seek bar, time label and button updates, and track info is fetched behind
 * a progress dialog and then shown in its own dialog.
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
 * Handles both the player buttons and the playlist rows. Row clicks arrive through onItemClick,
 * and long presses arrive through onCreateItemContextMenu. The selected context entry then comes
 * back to onContextItemSelected, where its group id picks the action and its item id carries the
 * row position.
 */
public class Audio276242 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * These ids are passed to showDialog and removeDialog. onCreateDialog and onPrepareDialog
     * branch on the same values, so each id must stay unique and must stay matched in all of those
     * places.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_INFO_PENDING = 3;

    private static boolean clearCache = true;
    /**
     * This lookup is static, so every instance of the activity shares it. isParentReachable asks
     * it whether the "material" parent can be reached from here.
     */
    private static MivorioActivity.ParentLookup parentLookup = new MivorioActivity.ParentLookup();

    /**
     * Holds the title colour from the last toolbar swatch. onToolbarSwatchReady also paints the
     * music controls bar with it, but only when the swatch gives a colour other than -1.
     */
    private int toolbarColor;
    /**
     * Holds the last text passed to setTrackTitle, stored even when the title view is not found.
     * It is saved and restored with the instance state, and it is compared with the no_track
     * string before the title gets blanked.
     */
    private String statusText;
    /**
     * Taken from the player binder in onServiceConnected and nulled in onDestroy. An unbind in
     * onStop does not clear it, so code that uses it checks for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the download and delete context actions fall back to starting
     * AudioCacheService with an intent that carries the item URI, instead of calling the service
     * directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A background cache reconciliation pass. onStop cancels it, and its loop checks for
     * cancellation on every item, so a cancelled pass stops early.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated when the track info dialog is created. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll view to save the scroll offset.
     */
    private View trackInfoView;
    /**
     * The vertical scroll offset of the track info text. It is saved across recreation and
     * restored by a posted scrollTo, and it is reset to 0 whenever freshly loaded info is shown.
     */
    int scrollY;
    /**
     * Along with the next fields, this holds the text of the track info dialog. setTrackInfo fills
     * them, the instance state carries them across recreation, and onPrepareDialog shows them. A
     * null or empty value hides its section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String shoutcastText;
    String trackDescription;
    /**
     * The item whose info is being fetched. Context group 6 sets it before the pending dialog is
     * shown, and a finished or cancelled fetch clears it. It is saved as a parcelable, so that
     * after recreation onPrepareDialog starts the fetch again.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch. Cancelling the progress dialog cancels it, and onDestroy cancels it
     * too.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml. A live stream whose URL equals this value is not queried for
     * metadata again. It is volatile, so every thread reads the latest value written. It is saved
     * under the key "LastBad7Html".
     */
    volatile String lastFailedUrl;
    /**
     * True when the track resources must be expanded by the playlist manager rather than built
     * inline. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once a playlist and the service are both present.
     * onServiceConnected or refreshPlaylistView consumes it, whichever runs when both are ready,
     * and then resets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose expanded action view shows progress. It is null before the
     * options menu exists and when needRefresh removed the item.
     */
    private MenuItem refreshItem;
    /**
     * Set when the refresh animation was asked for before the menu existed. onCreateOptionsMenu
     * then starts it. The flag is saved in the instance state, so the request also survives
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh entry in the options menu. It is set only for expandable playlists and is
     * saved with the instance state.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be open. It is saved so that after recreation the
     * dialog contents are rebuilt, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own list. It may be a different object from the service's queue.
     * onServiceConnected replaces it with the service's instance when both describe the same list,
     * so that both then share one index and one state.
     */
    private Playlist playlist;
    private CacheSession cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The name id passed to DefaultNames.getName when the share text comes out empty, so that a
     * share always carries some listening_to text.
     */
    int fallbackStringId = -1;
    /**
     * Together with pendingItemIndex, this remembers a ringtone request while permission dialogs
     * or the write settings screen are open. -1 means nothing is pending. The value is the request
     * code 1, 2 or 3, not the ringtone type.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused, so a new message replaces the text of the toast already on screen
     * instead of queueing a second toast.
     */
    private Toast toast = null;
    /**
     * Both colours are replaced in onCreate by applyToolbarColor. The shuffle and repeat
     * indicators are tinted with the active colour when a mode is on and with the inactive colour
     * when it is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * True from onServiceConnected until a disconnect or the unbind in onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set the moment bindService is called, before any connection arrives, so that onStart does
     * not bind twice. onStop unbinds when either this or serviceBound is set.
     */
    private boolean bindRequested = false;
    /**
     * Together with the next three flags, this gates which context menu entries
     * onCreateItemContextMenu adds. onContextItemSelected checks the same flags again before
     * acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean showShareAction = false;
    /**
     * The visibility phase of the current time label. Each blink tick shows or hides the label
     * according to it, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that builds the activity. Runnables posted to it therefore run on that
     * thread's looper, which is how fetch results reach the dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the display rotation recorded in onCreate, or -1 when no display was returned.
     */
    private int rotation = -1;

    //===========================================================================

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The binder holds a reference to its service, and this cast assumes the bound service
            // is an AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Now that the service is known, this enables the seek bar and shows the time and
            // title when the service holds this list.
            refreshPlaybackControls();
            // A paused player on connect stops the time label from blinking. The same is done by
            // the Paused state broadcast.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }

            // Reconciles the two playlists. If the service holds a non-empty list describing the
            // same playlist, the activity adopts the service's instance. If the service holds
            // nothing, it is given the activity's list. A different non-empty list in the service
            // is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // If the service is playing our list, use its playlist.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // From here on, the adapter shows the service's own object, so the current
                        // track and state seen by both stay in step.
                        playlist = audioServicePlaylist;
                        // Clearing the start position and auto-play means that handing over or
                        // adopting a list does not begin playback by itself.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // If there is no playlist, always set one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // An auto-play request made before the service connected is run here, once, and
                // then cleared.
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the modes saved in preferences, not the service's modes.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService still refers to the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Stores the cache service so the context actions can call it directly, instead of
            // sending it intents.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // As soon as the connection is made, the cache service is asked to save its state
            // under this activity's own file name.
            cacheService.requestSave("Audio276242_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropping the session together with the flag means nothing keeps using cache state
            // from a service that is gone.
            cacheSession = null;
        }
    };

    /**
     * Each tick toggles the current time label between visible and invisible. The Preparing,
     * Stopped and Playing states start the timer, and Paused stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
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
     * Moves the seek bar to the service position. It posts itself again one second later for as
     * long as the service reports playing, so it ends by itself once playback stops. A position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 is the service's value for an unknown position.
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

    //===========================================================================

    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", album "LP", no artist and year "1999" give "Song (LP, 1999)". A
        // stream item then gets a space and its URI appended. Without a title the URI alone is
        // used, and without either an empty string. A non-empty result passes through the
        // listening_to format.
        String nowPlaying;
        if (item != null) {
            nowPlaying = item.title;
            if (nowPlaying != null && nowPlaying.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part lists only the fields that are present, in the order
                // album, artist, year. For example, artist "A" with year "2001" and no album gives
                // "Song (A, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // Only remote items get their URI appended, so a local file is described by its
                // title and tags alone.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                } else {
                    nowPlaying = "";
                }
            }
        } else {
            nowPlaying = "";
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * Records the request, then asks for storage permission. If a rationale is due, a dialog is
     * shown first. Otherwise the system request is made directly, with ringtoneType as its request
     * code, and onRequestPermissionsResult finishes the job. If permission is already held, the
     * ringtone is set at once.
     */
    private void requestStoragePermission(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK button asks the system. Cancel, the back key, or any other
            // button clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored type is reused as the request code, so
                                // onRequestPermissionsResult can map it back to a ringtone type
                                // with the same table as below.
                                ActivityCompat.requestPermissions(Audio276242.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // The request code is 1, 2 or 3. The item index travels in pendingItemIndex, not
                // in the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Request codes 1, 2 and 3 map to ringtone, notification and alarm types 1, 2 and 4.
            switch (ringtoneType) {
                case 1:
                    setAsRingtone(itemIndex, 1);
                    break;
                case 2:
                    setAsRingtone(itemIndex, 2);
                    break;
                case 3:
                    setAsRingtone(itemIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, subject to a maximum age.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second
     * one leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.action.LOAD",
                null, this, Audio276242_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276242_playlist.json");
        // The maximum age is given in milliseconds. onCreate passes a day, or 0 when track info is
        // being shown or restored.
        intent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the dialog text from the item and the fetch result. With a non-empty result, an item
     * title "Radio" and a song "Tune" give "Radio", two line breaks, then "Tune". Then five stat
     * lines are built: status, current and unique listeners, peak, maximum and bitrate. Artist,
     * album and year are cleared, so those sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        String eol = System.getProperty("line.separator");
        // The shared empty result is compared by identity. Any other result object, even one
        // without content, takes the stats branch.
        if (result != null && result != LoadResult.empty()) {
            if (result.getSongTitle().length() > 0) {
                trackTitle = item.title + eol + eol + result.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            // The online field picks online or offline status, with any non-zero value meaning
            // online. Each line is joined with the platform line separator.
            shoutcastText =
                    (result.online != 0 ? getString(R.string.metadata_status_online) : getString(
                            R.string.metadata_status_offline))
                            + eol
                            + getString(R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners)
                            + eol
                            + getString(R.string.metadata_peak_listeners,
                            result.peakListeners)
                            + eol
                            + getString(R.string.metadata_max_listeners, result.maxListeners)
                            + eol
                            + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackTitle = item.title;
            shoutcastText = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Can be reached from fetch listeners. It clears the task state straight away, then posts the
     * switch from the pending dialog to the info dialog onto the handler's thread.
     */
    void onTrackInfoLoaded(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingInfoItem = null;
        // The handler is a final field created when the activity is, so this check always passes.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The pending dialog is removed, not just dismissed, so that the next
                    // showDialog builds a fresh one and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_INFO_PENDING);
                    setTrackInfo(item, result);
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Only SHUFFLE is tinted with the active colour. It keeps whatever drawable the button already
     * has, while the other modes reset the drawable and use the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's queue, reshuffling both when it
     * is SHUFFLE. The mode is then saved and, if a message is given, shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's queue is updated separately because it may be a different object from the
        // activity's list.
        Playlist audioServicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // If the queue already has the same order as the freshly shuffled list, it is not
                // shuffled again. That covers the case where both refer to one adopted instance,
                // so both stay in one order.
                if (playlist == null || !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);
        // commit writes synchronously. loadShuffleMode reads this key back for the toggle, the
        // menu checks and new playlists.
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
     * drawable, told apart only by the inactive or active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and to the activity's list, updates the icon and saves it
     * under REPEAT_MODE. Each step is skipped when its target is missing. The toast appears only
     * for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers dismissal by the back key.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause is shown only when playback is active and
     * the service holds this activity's list. The button views are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Another list playing in the service still shows play here, because this activity's list
        // is not the one playing.
        boolean currentPlaying = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBadHtml(String url) {
        // True for any non-null URL other than lastFailedUrl. Null never counts as new.
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Explains the request, then opens the system screen for modifying system settings.
     * onActivityResult, with request code 50, continues with the storage permission while the
     * pending values are still set.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = index;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        // The screen targets this app's package through a "package:" URI, so it
                        // opens on this app's own entry.
                        Intent settingsIntent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev662530.app757573"));
                        startActivityForResult(settingsIntent, 50);
                        break;

                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    // Hands the newly loaded playlist to the service, keeping its current track where possible.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new list exist. With no queue in the
        // service, the new list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist currentQueue = audioService.getPlaylist();
            if (currentQueue != null) {
                Playlist.reset();
                // A queue with the same content as the old list is replaced as it is. A queue for
                // some other playlist is left untouched by returning early. Otherwise, the new
                // list takes over the queue's current track.
                if (!currentQueue.contentEquals(playlist)) {
                    if (!currentQueue.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The queue index is trusted only if its item matches the service's current
                    // item. Otherwise the current item is searched for in the new list, first as
                    // an item and then by URI. For example, a track moved from row 3 to row 5
                    // gives index 5.
                    int index = currentQueue.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.isSameTrack(currentQueue.getItem(index),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found leaves the new list's own current index as it is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the service's playback state, so rows and controls keep
                // showing playing or paused after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The start position is reset so that handing over a list does not resume from an old
            // offset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created with empty text and filled in below. Reusing it means repeated
            // messages replace each other.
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
     * -1 means no swatch colour. The active colour is then the contrast colour of the toolbar
     * theme's primary colour. If that theme attribute is missing, the active colour keeps its
     * previous value.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                activeColor = ThemeUtils.getContrastColor(ThemeUtils.getPrimaryColor(this, attrId));
            }
        } else {
            activeColor = toolbarColor;
        }
        // The inactive colour falls back to the active colour and is derived from the primary
        // colour only when the toolbar theme is found.
        inactiveColor = activeColor;
        int attrId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getPrimaryColor(this, attrId), activeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators start with the inactive tint. updateShuffleIcon and updateRepeatIcon
        // switch them to active when a mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * ringtoneType is the platform ringtone type: 1 for a ringtone, 2 for a notification sound, 4
     * for an alarm. External storage must be mounted, the index valid and the item not a live
     * stream. A ringtone also needs phone hardware. Then SetRingtoneService does the work, and
     * every failure shows a long toast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    // getTypeLabel takes only 1, 2 or 4, and every caller here passes one of
                    // those.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The service gets the item, the playlist folder used to resolve asset
                        // paths, and the type.
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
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
     * Makes index the current track of the activity's list and gives that list to the service.
     * Nothing is played if the adapter has no item at that index or the service is not yet
     * connected.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is read through the adapter, so the index is checked against the list that is
        // shown.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Dropping the cached title view makes refreshPlaybackControls look it up again and
            // load the service's now-playing text.
            titleView = null;

            // While unbound, a bind is requested, and onServiceConnected refreshes the controls
            // when it arrives. While bound, they are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackControls();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The result is the lower-cased prompt with "_event" added, which gives "audio_event".
     */
    private static String getEventName() {
        String prompt = "Audio";
        return prompt.toLowerCase() + "_event";
    }

    /**
     * Maps a platform ringtone type to its label for the toast messages. Any value other than 1, 2
     * or 4 throws.
     */
    private String getTypeLabel(int ringtoneType) {
        String typeString;
        switch (ringtoneType) {
            case 1:
                typeString = getString(R.string.ringtone);
                break;
            case 2:
                typeString = getString(R.string.notification_sound);
                break;
            case 4:
                typeString = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeString;
    }

    /**
     * The text is kept in statusText even if the view is missing, so it can still be saved and
     * compared.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Sets up the manager's current playlist from a builder with this list's id, saved modes and
     * owner, without adding tracks. It then asks the manager to fill the list from the resource
     * arrays and save the result. The manager answers with PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent loadIntent =
                new Intent("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.action.EXPAND",
                        null,
                        getApplicationContext(),
                        Audio276242_PlaylistManager.class);

        // The id must match the one used in onCreate, so that both build paths describe the same
        // playlist.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio276242/playlist_757573_662530_276242";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio276242_PlaylistManager.setCurrentPlaylist(builder.build());

        loadIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio276242_track_files);
        loadIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio276242_track_titles);
        loadIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio276242_track_descriptions);
        loadIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio276242_track_types);
        loadIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276242_playlist.json");
        // Because the manager saves after expanding, the EXPANDED handler does not call
        // savePlaylist itself.
        loadIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(loadIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist. It scrolls to
     * the position saved by savePlaybackState and runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio276242));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // "listIndex" is the first fully visible row written in onPause. It defaults to 0.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int restoreIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(restoreIndex);
                }
            }

            // Auto-play starts only when the service is stopped, or paused on another list. A
            // paused or playing session of this list is left as it is.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean currentIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !currentIsPlaying)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads REPEAT_MODE from the shared preferences and defaults to OFF. The fallbacks, which are
     * the list's mode, then the service's mode, then OFF, are used only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode saveMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            saveMode = Playlist.RepeatMode.valueOf(name);
        }
        if (saveMode == null) {
            if (playlist != null) {
                saveMode = playlist.repeatMode;
            } else if (audioService != null) {
                saveMode = audioService.getRepeatMode();
            } else {
                saveMode = Playlist.RepeatMode.OFF;
            }
        }
        return saveMode;
    }

    /**
     * Mirrors loadRepeatMode, reading PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode saveMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev662530.app757573.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            saveMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (saveMode == null) {
            if (playlist != null) {
                saveMode = playlist.shuffleMode;
            } else if (audioService != null) {
                saveMode = audioService.getShuffleMode();
            } else {
                saveMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return saveMode;
    }

    private void savePlaybackState() {
        // Save the list position and the player state.
        if (layoutManager != null) {
            // When no row is fully visible, the value -1 is returned, and it is saved as 0.
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            int selectedIndex = first != -1 ? first : 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", selectedIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks only that the service holds this list, as judged by isSameAs, and not that audio is
     * actually playing.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API level 23 there is no runtime grant for writing settings, so the permission is
     * treated as held.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony manager counts as having phone service. Only PHONE_TYPE_NONE means no
     * phone.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view is what shows the progress.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // The menu is not ready yet; start once it is created.
            startProgressWhenReady = true;
        }
    }

    /**
     * The pending flag is always cleared, even without a menu, so a later menu creation does not
     * restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on each call, because onStop drops the cached reference.
     */
    private void refreshPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only while the service holds this list. Otherwise the seek bar
            // is disabled and the time labels are left as they are.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's range is the track duration, so its progress and the service's
                    // positions share one unit.
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed only after the cached view was dropped, for example
                    // by playTrackAt or onStop, so broadcast text is not overwritten on every
                    // call.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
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
                    // Starts the once-per-second updater only while playing. The updater stops by
                    // itself when playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh. It seeks only for touches made by the
                // user, and it checks again that the service still holds this list at the moment
                // of the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Hands the activity's list to the manager through its static current playlist, then starts
     * the save. The PLAYLIST_SAVED reply is ignored.
     */
    private void savePlaylist() {
        Intent saveIntent =
                new Intent("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.action.SAVE",
                        null, this,
                        Audio276242_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.FILENAME", "Audio276242_playlist.json");
        // This must come before the service starts, because the save writes whatever list is
        // current in the manager.
        Audio276242_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's -1 for no position, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for rows that have an item. A null item gets the
                // generic header and no info entry.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs phone hardware, matching the check in setAsRingtone.
            if (canSetRingtone && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio276242_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared static lookup for "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentLookup.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // 50 is the request code of the write settings screen.
        if (request == 50) {
            if (canWriteSystemSettings()) {
                // After the settings screen, the flow goes on to the storage permission with the
                // values stored before leaving. If the permission was refused, the pending request
                // is dropped.
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    requestStoragePermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(request, result, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service as intents. Previous and
     * next go to the service only when it holds this list, and otherwise just move this list's
     * cursor. Shuffle and repeat toggle from the saved modes.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this list to the service and plays its current index, or 0
                    // when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev662530.app757573.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // Without this list in the service, previous only moves the list's cursor and
                // redraws rows. Nothing starts playing.
                if (isCurrentPlaylistPlaying()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, so it stays correct even when no list or
                // service exists yet.
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each click moves one step through the cycle OFF, ONE_TRACK, ALL_TRACKS, then
                // back to OFF, with a toast for the new mode.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches on the entry's group id, using its item id as the row position. Groups 1 to 19
     * count as handled once they run, even when a guard skips the action. Any other group, or an
     * item id of -1, is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean itemHandled;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 first make sure system settings can be written, then ask for
                // storage. The group number becomes the request code, which maps to ringtone types
                // 1, 2 and 4.
                case 1:
                    if (canSetRingtone) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if (canSetNotification) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if (canSetAlarm) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                // Shares the row's description as plain text. An empty description falls back to
                // listening_to with the default name.
                case 4:
                    if (canShare) {
                        String nowPlaying;
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                nowPlaying = buildNowPlayingText(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to,
                                            DefaultNames.getName(this, fallbackStringId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;

                // Only shows the pending dialog. Its onPrepareDialog picks the fetch method for
                // the item and starts it.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // Set before showDialog, because onPrepareDialog reads it to decide
                            // what to fetch.
                            pendingInfoItem = audioItem;
                            showDialog(DIALOG_INFO_PENDING);
                        }
                    }
                    break;

                // Downloads with auto-play. Groups 11 and 12 differ only in the auto-play value
                // sent through the service call or the intent. Live streams and items that cannot
                // be downloaded are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            boolean useService = cacheService != null;
                            if (useService) {
                                // The service call's third argument matches the AUTOPLAY extra of
                                // the intent fallback below: true here and false in group 12.
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            boolean useService = cacheService != null;
                            if (useService) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev662530.app757573.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service. No intent fallback is used.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the row.
                case 14:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause, and stop in group 17, act only when the row is the current track of the
                // list held by the service. Other rows do nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean same =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);
                        if (same) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent =
                                    new Intent(audioService.getPauseAction(),
                                            null, this,
                                            audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean same =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);
                        if (same) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent =
                                    new Intent(audioService.getStopAction(),
                                            null, this,
                                            audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Restarts a track from 0. For the row now playing, the player seeks to 0 and its
                // cached progress is reset. For any other row, only the cached progress is reset,
                // and only when the cache service is bound. Rows are redrawn only if something
                // changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean done = false;
                        boolean same =
                                playlist.isSameAs(audioService.getPlaylist()) &&
                                        playlist.isCurrentIndex(index);
                        if (same) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            done = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                done = true;
                            }
                        }
                        if (done) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the row's cached file, either directly or through an AudioCacheService
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean useService = cacheService != null;
                            if (useService) {
                                cacheService.deleteItem(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev662530.app757573.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev662530.app757573.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            itemHandled = true;
        } else {
            itemHandled = super.onContextItemSelected(item);
        }
        return itemHandled;
    }

    /**
     * Sets up the controls and the list, restores saved state, and then gets a playlist. If the
     * manager is idle, an expandable playlist is loaded through it, and any other playlist is
     * built from the resource arrays at once. If the manager is busy, its broadcast will deliver
     * the list. Finally, the controls are coloured from the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio276242_activity_title);

        // The control bar is inflated from a stub. It is hidden if inflation returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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

        // The recycler view is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress counts as restoring track info, just like a dialog already open.
            restoringTrackInfo = pendingInfoItem != null ? true : showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            shoutcastText = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These flags survive recreation. An expandable list restored while the manager is
            // busy keeps its refresh entry and animation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Auto-play is cleared here, so no pending playback carries over into a new instance.
        autoPlayPending = false;

        if (!Audio276242_PlaylistManager.isLoading(this)) {
            // The expandable check looks at the track type and file arrays.
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio276242_track_types,
                            R.array.Audio276242_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Reload right away while track info is being shown, else accept a day-old playlist.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // The same id as in expandPlaylist identifies this list to the service's isSameAs
                // checks.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio276242/playlist_757573_662530_276242";
                builder = builder.addTracks(this,
                        R.array.Audio276242_track_files, R.array.Audio276242_track_titles,
                        R.array.Audio276242_track_descriptions, R.array.Audio276242_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is already busy, the flags are computed only on a fresh start.
            // Otherwise they came from the saved state.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio276242_track_types,
                                R.array.Audio276242_track_files);
            }
            // An expansion still running resumes its refresh animation. startRefreshAnimation
            // defers it until the menu exists.
            if (Audio276242_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady supplies swatch colours.
        applyToolbarColor(-1);
    }

    /**
     * DIALOG_TRACK_INFO inflates the info layout into an alert dialog. DIALOG_INFO_PENDING builds
     * an indeterminate progress dialog. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag on OK or cancel keeps the dialog from being refilled
                        // after the next recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_INFO_PENDING:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling acts only while a fetch is running. It cancels the task and removes
                // the dialog, so a later request builds and starts a fresh one.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_INFO_PENDING);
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
     * Keeps share as an action only when showShareAction is set, and keeps refresh only for
     * expandable lists. refreshItem is recorded here so that the animation can start once the menu
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
        // A refresh animation requested before the menu existed is started now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any fetch, so no result arrives for a destroyed activity. Clearing audioService
     * makes later callbacks skip service work.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Handled items return true. Unhandled ones, including the shuffle items that report false,
     * also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position and playback state before re-expanding, so
            // refreshPlaylistView can restore them.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat menu items act only when a list exists. Otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The service's now-playing text is preferred, except for the no_track placeholder. A
            // remote current item adds its URI. Without a service track, this list's current item
            // is described by buildNowPlayingText. If everything is empty, listening_to is used
            // with the default name.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = nowPlaying.length() == 0
                        ? getString(R.string.listening_to, DefaultNames.getName(this, fallbackStringId))
                        : nowPlaying;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The shuffle items apply the mode but report not handled, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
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

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * For the info dialog, fills the title and shows or hides each optional section according to
     * its text. For the pending dialog, starts the fetch suited to the item. This runs on every
     * showDialog, which is why removing the pending dialog makes the next request start a new
     * fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        textView.setText(trackTitle);
                    } else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Each optional section has a heading, a divider line and a text view, and all
                // three are shown or hidden together.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (shoutcastText != null && shoutcastText.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(shoutcastText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout through a posted
                        // runnable, because scrolling before layout would have no effect.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the scroll position once the view is laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_INFO_PENDING) {
            final AudioItem item = pendingInfoItem;
            if (item != null) {
                // Live streams fetch stream metadata. Assets and other local items read tags
                // through different tasks, and all of them report to listeners that end in
                // onTrackInfoLoaded.
                if (item.source.isLiveStream()) {
                    // A live stream whose URL equals lastFailedUrl is not queried again and gets an
                    // empty result at once.
                    if (isNewBadHtml(item.uri)) {
                        pendingInfoItem = item;
                        TrackInfoFetchTask task = new TrackInfoFetchTask(new Audio276242MetadataListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        onTrackInfoLoaded(item, LoadResult.empty());
                    }
                } else {
                    pendingInfoItem = item;
                    TrackInfoListener listener = new Audio276242TrackInfoListener(this, item);
                    // Asset URIs are relative to the playlist folder. For example, folder "audio"
                    // and item "a.mp3" open "audio/a.mp3", while an empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String uri = item.uri;
                            String assetFolder = playlist != null ? playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                uri = assetFolder + "/" + item.uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(afd);
                        } catch (IOException e) {
                            // A failed open still ends the pending state. Posting an empty result
                            // switches to an info dialog that shows just the item's own fields.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        onTrackInfoLoaded(item, LoadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // Items that are neither live streams nor assets are read from their URI.
                        LocalTrackInfoTask task = new LocalTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // A missing item still completes the flow with empty info, so the progress dialog
                // does not stay open.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        onTrackInfoLoaded(AudioItem.empty(), LoadResult.empty());
                    }
                });
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the saved modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int menuItemId =
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off :
                                R.id.shuffle_mode_on;
                subMenuItem = subMenu.findItem(menuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        subMenuItem = menu.findItem(R.id.repeat_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuItemId;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }
                subMenuItem = subMenu.findItem(menuItemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage request made by requestStoragePermission. Codes 1, 2 and 3 set types 1, 2
     * and 4 for the stored item index, but only when permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared whatever the result, including for codes passed to the
        // superclass.
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * When the activity returns from being stopped, an expandable list is refreshed from the
     * manager. An EXPANDED status expands again, and a SAVED status reloads the saved file if it
     * is under a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio276242_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that the activity is being retained across a configuration change. onPause clears
        // the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the fetch, dialog, title and menu state under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastFailedUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the last value is kept but not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", shoutcastText);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player unless a bind is already requested. It registers the player, ringtone and
     * playlist receivers only when they are not already registered, then refreshes the controls.
     * onStop undoes each of these.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // bindRequested blocks a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playerIntent = new Intent("com.mivorio.dev662530.app757573.audio.action.START",
                    null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Listens for player state, now-playing text, position, track and error broadcasts.
        // AudioServiceReceiver handles them only while the service holds this list.
        if (audioReceiver == null) {
            IntentFilter audioFilter =
                    new IntentFilter("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev662530.app757573.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerAppReceiver(audioReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter =
                    new IntentFilter("com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.mivorio.dev662530.app757573.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerAppReceiver(ringtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter =
                    new IntentFilter("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerAppReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Before the connection arrives, this works with whatever audioService reference is left,
        // or disables the seek bar when there is none.
        refreshPlaybackControls();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache pass, unbinds,
     * and unregisters the three receivers. Cached views are dropped so that the next start looks
     * them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio276242_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are cleared, so the next onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        stopRefreshAnimation();
    }

    /**
     * A title colour of -1 leaves the control bar background unchanged. The body colour goes to
     * applyToolbarColor, where -1 means colours derived from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, int bodyColor) {
        if (titleColor != -1) {
            toolbarColor = titleColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(bodyColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ---------------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev662530.app757573.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev662530.app757573.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    //---------------------------------------------------------------------------

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * LOADED and EXPANDED adopt the manager's current playlist, apply the saved modes and pass
         * it to the service. LOADED also saves it again, while the expanded list was already saved
         * by the manager. NOT_LOADED falls back to expanding, and ERROR may stop the refresh
         * animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided before the list is replaced. The check is true when the service holds no
                // list or the old list, and the list is then handed over again below.
                boolean currentIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The list comes from the manager's static current playlist, not from the
                // broadcast.
                Playlist newPlaylist = Audio276242_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing first keeps the service's current track. The later setPlaylist
                    // repeats the handover only when the service was already on this list or had
                    // none.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Saving after a load writes the list back, now with the saved modes applied.
                    savePlaylist();

                    if (currentIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackControls();
                    // A paused player on this list keeps the time label steady instead of
                    // blinking.
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }

            } else if ("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The same capture and handover as LOADED, without the save, because this
                // expansion was saved by the manager.
                boolean currentIsPlaying = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                Playlist newPlaylist = Audio276242_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (currentIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Expanding is finished; stop the refresh animation.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No need to do anything here
            } else if ("com.mivorio.dev662530.app757573.Audio276242.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr =
                        intent.getStringExtra("com.mivorio.dev662530.app757573.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // A STATUS that names no PlaylistStatus constant is ignored. Only a failed
                    // expansion is acted on, by stopping the animation.
                    PlaylistStatus status;
                    try {
                        status = PlaylistStatus.valueOf(statusStr);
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

    //---------------------------------------------------------------------------

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //---------------------------------------------------------------------------

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Updates the controls from the player's broadcasts. STATE_CHANGED sets buttons, time,
         * title and blinking, then redraws rows. POSITION_CHANGED moves the seek bar,
         * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only react when the service plays this activity's playlist.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev662530.app757573.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr =
                        intent.getStringExtra("com.mivorio.dev662530.app757573.extra.STATE");
                intent.getIntExtra("com.mivorio.dev662530.app757573.extra.PLAYER_TYPE", 0);
                // A missing STATE, or one that holds no PlaybackState name, is ignored.
                if (stateStr == null) {
                    return;
                }
                AudioService.PlaybackState playbackState;
                try {
                    playbackState = AudioService.PlaybackState.valueOf(stateStr);
                } catch (IllegalArgumentException e) {
                    return;
                }
                switch (playbackState) {
                    // Preparing shows pause, resets the position to 0:00 and starts the blinking
                    // label while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and time, shows play, and blanks the title unless it
                    // already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing refreshes the controls, which restarts the once-per-second updater.
                    case Playing:
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so the current row's indicator
                // follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev662530.app757573.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION counts as 0.
                if (seekBar != null) {
                    int seekPosition =
                            intent.getIntExtra("com.mivorio.dev662530.app757573.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev662530.app757573.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. While the player is stopped, new text
                // blanks the title instead, unless it already shows no_track, so a stopped player
                // shows no stale track name.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev662530.app757573.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev662530.app757573.broadcast.ERROR".equals(action)) {
                // An error without a message leaves the title unchanged.
                String message = intent.getStringExtra("com.mivorio.dev662530.app757573.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------

    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist, services and list the task reads. It is dereferenced
         * straight away, so it must be set before execute.
         */
        Audio276242 activity;

        /**
         * Runs on a background thread and brings cache entries into line with the playlist and
         * player. It returns whether any entry changed, and onPostExecute uses that to redraw
         * rows.
         */
        @Override
        protected final Object doInBackground(Object[] params) {

            boolean treeChanged;
            // Without both a playlist and a cache service, nothing is checked and the result is
            // false.
            if (activity.playlist != null && activity.cacheService != null) {

                boolean autoDelete = CachePreferences.isAutoDelete();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    // When the service holds another list, the current item is the empty item, so
                    // no row is marked as playing.
                    boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playerItem = playlistIsCurrent ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int childCount = activity.playlist.size();
                    treeChanged = false;
                    // Cancellation is checked before each item, so a cancel from onStop ends the
                    // loop early.
                    for (int i = 0; i < childCount && !isCancelled(); ++i) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(playerItem);

                            if (activity.cacheService.hasItem(uri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                // A complete entry is checked against its cached file, and the
                                // flag is cleared when the check fails.
                                if (cacheItem.complete) {
                                    boolean exists =
                                            (autoDelete && activity.cacheService != null &&
                                                    uri != null && uri.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(uri)).exists());
                                    if (!exists) {
                                        activity.cacheService.setComplete(uri, false);
                                        treeChanged = true;
                                    }
                                }

                                CacheItem.CacheState viewState = cacheItem.state;
                                // With auto-download on, queued entries start downloading in the
                                // background, except live streams and items that cannot be
                                // downloaded.
                                if (autoDownload && viewState == CacheItem.CacheState.QUEUED) {
                                    // Start queued downloads now that auto-download is on.
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (viewState == CacheItem.CacheState.PLAYING ||
                                        viewState == CacheItem.CacheState.STREAMING) {
                                    // Only the player's current row may stay PLAYING or STREAMING.
                                    // Any other row in those states is set back to STOPPED.
                                    if (!playlistIsCurrent || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        treeChanged = true;
                                    }
                                }
                            }

                            // The player's current row gets STREAMING, PLAYING or PAUSED from the
                            // live service state, and each of these counts as a change.
                            if (playlistIsCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        treeChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        treeChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    treeChanged = true;
                                }
                            }
                        }
                    }
                } else {

                    // Without a player, only the complete flags are checked.
                    int childCount = activity.playlist.size();
                    treeChanged = false;
                    for (int i = 0; i < childCount && !isCancelled(); ++i) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {

                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {

                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.complete) {
                                    boolean exists =
                                            (autoDelete && activity.cacheService != null &&
                                                    uri != null && uri.length() > 0 &&
                                                    new File(activity.cacheService.getFilePath(uri)).exists());
                                    if (!exists) {
                                        activity.cacheService.setComplete(uri, false);
                                        treeChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
                treeChanged = false;
            }

            // The flag is boxed because the untyped AsyncTask returns an Object.
            return new Boolean(treeChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean treeChanged = (Boolean) result;
            // Rows are redrawn only for a pass that changed something and was not cancelled, and
            // only while the list view exists.
            if (!isCancelled() && treeChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
